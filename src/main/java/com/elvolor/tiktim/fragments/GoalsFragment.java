/*
 * Shows a list of goals that switches between an in-process list and an achieved list, and lets
 * the user add, sort and open them. Lifecycle order matters: onCreate captures the context,
 * resources and settings, onCreateView inflates a cached root view, and onViewCreated binds the
 * toolbar, the database and the listeners before starting the first LoadGoalsTask. Each load
 * queries GoalDao on a background thread, then builds a fresh GoalListAdapter on the UI thread,
 * and that adapter keeps the empty-state view in step. Opening a goal hands off to
 * ShowGoalFragment, and when this view is created again its static resultCode is applied to the
 * adapter.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.dialog.UpgradeDialog;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.notify.ReminderNotifier;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

public class GoalsFragment extends Fragment {
    /**
     * Static, so it is shared by every instance of this fragment; true means the in-process list
     * is shown, and the archive menu title and toolbar subtitle are kept opposite and equal to it
     * respectively.
     */
    public static boolean showingCurrent;
    /**
     * Guards the one-time setup block in onViewCreated.
     */
    public boolean initialized = false;
    private Context context;
    /**
     * Written by LoadGoalsTask on its background thread and read in onPostExecute on the UI thread
     * to build the adapter.
     */
    private List<Routine> goals;
    private GoalListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private ListView listView;
    /**
     * -1 means no row is selected; set on item click and read in onViewCreated to apply the result
     * from ShowGoalFragment to the same row.
     */
    private int selectedPosition;
    private GoalDao goalDatabase;
    private Menu menu;
    /**
     * False from the moment a LoadGoalsTask is constructed until its onPostExecute runs; the add
     * action is refused while it is false because the adapter may not exist yet.
     */
    private boolean loaded;
    private PreferenceHub account;
    private SettingsActivity settings;
    private Resources resources;
    private AppCompatActivity activity;
    /**
     * Cached so that repeated onCreateView calls return the same hierarchy instead of inflating a
     * new one.
     */
    private View rootView;
    private Toolbar toolbar;
    /**
     * Kept alongside selectedPosition so a deleted goal can be removed by object rather than by
     * index.
     */
    private Routine selectedGoal;

    /**
     * Needs rootView and context already set; it runs before the first LoadGoalsTask because
     * onPostExecute uses listView and swipeRefresh.
     */
    private void initViews() {
        listView = rootView.findViewById(R.id.listView);

        emptyView = rootView.findViewById(R.id.tvGoals);

        swipeRefresh = rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * Only reached from the add menu item after a load has finished, so adapter is non-null when
     * OK saves the new goal.
     */
    private void showAddGoalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(resources.getString(R.string.addGoal));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_edit_text, null);

        final EditText titleInput = layout.findViewById(R.id.etTitle);
        titleInput.setHint(resources.getString(R.string.goal));

        builder.setView(layout);

        builder.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Routine goal = new Routine();
                goal.setTitle(titleInput.getText().toString());
                adapter.saveGoal(goal);

                // The keyboard toggle and hide run after a 150 ms DelayedTask rather than directly
                // inside the button handler; Cancel does the same.
                new DelayedTask(150L) {

                    @Override
                    public void onDelayElapsed() {
                        AH.toggleKeyboard();
                        AH.hideKeyboard();
                    }
                }.execute();
            }
        });

        builder.setNegativeButton(resources.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Auto Hide Keyboard
                        new DelayedTask(150L) {

                            @Override
                            public void onDelayElapsed() {
                                AH.toggleKeyboard();
                                AH.hideKeyboard();
                            }
                        }.execute();
                    }
                });

        // Touching outside cannot dismiss the dialog, so it closes only through OK or Cancel,
        // which are the two paths that hide the keyboard.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // initially disable the ok button
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        titleInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before,
                                      int count) {

                try {
                    // A lone leading space is cleared, so typing " " leaves "" and OK stays
                    // disabled; when the text is deleted to length 0, charAt(0) throws and the
                    // catch swallows it.
                    if ((start == 0 && cs.charAt(0) == ' ') && cs.length() == 1) {
                        titleInput.setText(null);
                        cs = "";
                    }
                } catch (Exception e) { /*ignored*/ }
                // OK is enabled for any non-empty text, for example "a", and disabled for "".
                if (TextUtils.isEmpty(cs))
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                else
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // Auto Show Keyboard
        titleInput.post(new Runnable() {
            @Override
            public void run() {
                AH.showKeyboard();
            }
        });
    }

    /**
     * Updates the UI in response to empty adapter
     *
     * @param count number of goals
     */
    private void updateEmptyView(int count) {
        // If the views are not bound yet, the resulting exception is swallowed and visibility is
        // left unchanged.
        try {
            if (count == 0) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) { /*ignored*/ }
    }

    // switches to the in-process list; returns false if it is already shown
    public boolean showCurrentGoals() {
        // Also relabels the archive item to offer the achieved list, so menu and toolbar must
        // already be set by onCreateOptionsMenu and onViewCreated.
        if (!showingCurrent) {
            showingCurrent = true;
            new LoadGoalsTask(true).execute();

            menu.findItem(R.id.archive).setTitle(resources.getString(R.string.achieved));
            toolbar.setSubtitle(resources.getString(R.string.inProcess));
            return true;
        }
        return false;
    }

    /**
     * Inflates the root container view hierarchy
     *
     * @param inflater LayoutInflater to inflate
     * @param container the parent layout to add
     * @return inflated root view
     */
    public View inflateRootView(LayoutInflater inflater, ViewGroup container) {
        // Inflates with attachToRoot false; the Fragment framework adds the returned view to the
        // container.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pages_fragment_show_goals_main, container, false);
        }
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        inflateRootView(inflater, container);
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                   MenuInflater inflater) {
        // The menu is stored so showCurrentGoals can relabel the archive item later.
        this.menu = menu;
        inflater.inflate(R.menu.act_show_goals, menu);
        // The archive title names the list that is not shown; onOptionsItemSelected reads this
        // title to decide which way to switch.
        if (showingCurrent)
            menu.findItem(R.id.archive).setTitle(resources.getString(R.string.achieved));
        else
            menu.findItem(R.id.archive).setTitle(resources.getString(R.string.inProcess));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // resultCode is static and set by ShowGoalFragment; 2 means the goal was updated and 3
        // means it was deleted, and on first creation it is 0 from onCreate, so no branch runs
        // before the adapter exists.
        switch (ShowGoalFragment.resultCode) {
            case 2: // result for update action
                if (GoalsFragment.showingCurrent) {
                    // In the in-process list the updated goal replaces the row in place; in the
                    // achieved list setOrRemoveGoal is used instead.
                    adapter.replaceGoal(selectedPosition, ShowGoalFragment.goal);
                } else {
                    adapter.setOrRemoveGoal(selectedPosition, ShowGoalFragment.goal);
                }
                break;
            case 3: // result from delete
                if (selectedPosition != -1) {
                    adapter.removeGoal(selectedGoal);
                }
                break;
        }
        // Both values are reset so a later recreation of the view does not apply the same result
        // again.
        selectedPosition = -1;
        ShowGoalFragment.resultCode = 0;

        if (!initialized) {
            toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setTitle(getResources().getString(R.string.goals));
            activity.setSupportActionBar(toolbar);

            if (showingCurrent) {
                toolbar.setSubtitle(getResources().getString(R.string.inProcess));
            } else
                toolbar.setSubtitle(getResources().getString(R.string.achieved));

            // Created before the first LoadGoalsTask, whose doInBackground uses it.
            goalDatabase = new GoalDao(context);

            selectedPosition = -1;

            new ReminderNotifier(activity, toolbar.getChildAt(0)).notifyGoal();

            // The back arrow follows the layout direction, so a left-to-right layout gets the
            // left-pointing arrow.
            if (settings.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
            } else {
                toolbar.setNavigationIcon(R.drawable.ic_arrow_right);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });

            initViews();

            // onCreate sets showingCurrent to true, so the first load shows listCurrentGoals.
            new GoalsFragment.LoadGoalsTask(showingCurrent).execute();

            swipeRefresh
                    .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // Reloads whichever list is currently selected, and onPostExecute
                            // stops the refresh indicator.
                            new GoalsFragment.LoadGoalsTask(showingCurrent)
                                    .execute();
                        }
                    });

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // position indexes the adapter's own list, so the goal passed to
                    // ShowGoalFragment is the one shown on that row.
                    selectedPosition = position;
                    selectedGoal = adapter.getGoals().get(position);
                    Bundle data = new Bundle();
                    // The goal's id is passed under the key "id".
                    data.putLong("id", adapter.getGoals().get(position).getId());
                    ShowGoalFragment showGoalFragment = new ShowGoalFragment();
                    showGoalFragment.setArguments(data);
                    AH.showFragment(showGoalFragment);
                }
            });
        }
    }

    /**
     * Unlike the dialog path, the title is first cut by SettingsActivity.truncateToLimit; adapter
     * must already exist.
     */
    public void addGoal(String title) {
        Routine goal = new Routine();
        goal.setTitle(SettingsActivity.truncateToLimit(title));
        adapter.saveGoal(goal);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                if (loaded) {
                    // Premium accounts can always add; others can add only while the stored goal
                    // count is below getRetryLimit, otherwise the upgrade prompt opens.
                    if (account.getLogin().isPremium() || this.goalDatabase.countGoals() < new SettingsActivity().getRetryLimit())
                        showAddGoalDialog();
                    else {
                        UpgradeDialog.showUpgradePrompt(context, 4);
                    }
                } else {
                    Toast.makeText(context, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.date:
                // The sort order is stored in the config before the adapter re-sorts. Before the
                // first load ends there is no adapter yet; the load sorts by the stored order.
                account.getConfig().setGoalSortOrder("date");
                if (adapter != null)
                    adapter.sortAndRefresh();
                break;
            case R.id.name:
                account.getConfig().setGoalSortOrder("name");
                if (adapter != null)
                    adapter.sortAndRefresh();
                break;
            case R.id.archive:
                // When the title reads achieved, the achieved list is loaded and the title flips
                // to inProcess; otherwise the reverse, keeping showingCurrent, title and subtitle
                // in step.
                if (item.getTitle().equals(resources.getString(R.string.achieved))) {
                    showingCurrent = false;
                    new GoalsFragment.LoadGoalsTask(showingCurrent).execute();
                    item.setTitle(resources.getString(R.string.inProcess));
                    toolbar.setSubtitle(resources.getString(R.string.achieved));
                } else {
                    showingCurrent = true;
                    new GoalsFragment.LoadGoalsTask(showingCurrent).execute();
                    item.setTitle(resources.getString(R.string.achieved));
                    toolbar.setSubtitle(resources.getString(R.string.inProcess));
                }

                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // context, activity and resources are captured here and used by every later method, so
        // they are available only after onCreate.
        context = getContext();
        activity = (AppCompatActivity) getActivity();

        // showingCurrent is static, so each new fragment resets it and starts on the current goals.
        showingCurrent = true;

        resources = context.getResources();
        settings = new SettingsActivity(context);
        account = PreferenceHub.getInstance(context);

        // Language and digit settings are copied from the stored config into the settings object.
        settings.setLanguage(account.getConfig().getLanguage());
        settings.setUseLatinDigits(account.getConfig().isLatinDigitsEnabled());

        // Resets selection and result state so a new instance starts with nothing to apply in
        // onViewCreated.
        loaded = false;
        selectedPosition = -1;
        ShowGoalFragment.resultCode = 0;
    }

    /**
     * Loads Goals From DB
     */
    private class LoadGoalsTask extends AsyncTask<Object, Object, Object> {
        /**
         * Captured at construction, so switching lists while a load runs does not change which
         * query this task performs.
         */
        private final boolean showCurrent;


        /**
         * Runs on the calling UI thread, so loaded turns false immediately, before the background
         * work starts.
         */
        LoadGoalsTask(boolean showCurrent) {
            this.showCurrent = showCurrent;
            loaded = false;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The query is bracketed by initialize and release on the same background thread.
            goalDatabase.initialize();
            if (showCurrent)
                goals = goalDatabase.listCurrentGoals();
            else
                goals = goalDatabase.listExpiredGoals();
            goalDatabase.release();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Each load replaces the adapter with a new one over the freshly loaded list; the
            // refresh indicator is stopped whether the load came from a swipe, the menu or setup.
            adapter = new GoalListAdapter(context, R.layout.adapter_list_view_goal, goals);
            listView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            loaded = true;
        }
    }

    private class GoalListAdapter extends com.elvolor.tiktim.adapter.GoalAdapter {
        GoalListAdapter(Context mContext, int layoutResourceId, List<Routine> routines) {
            super(mContext, layoutResourceId, routines);
        }

        /**
         * Every change routed through notifyDataSetChanged, such as save, remove or re-sort, also
         * re-checks the count, so an empty list shows the empty view.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateEmptyView(getCount());
        }
    }
}

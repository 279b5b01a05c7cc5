/*
 * Lists the Schedule items that belong to one goal id and lets the user add, open, select, delete
 * and sort them. On first setup, onViewCreated binds the views, attaches the listeners and starts
 * a LoadTasksTask, which reads the rows through GoalDao off the main thread and installs a fresh
 * TaskListAdapter. Every adapter data change refreshes the empty label and the toolbar subtitle.
 * Edits made in ShowTaskFragment come back through its static resultCode and currentTask, which
 * onViewCreated applies at selectedIndex. The text typed in the input is saved as a draft in
 * onStop and restored on the next setup.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.adapter.TaskAdapter;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.dialog.UpgradeDialog;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.views.TiktimListView;

import java.util.ArrayList;
import java.util.List;

public class SubGoalFragment extends Fragment {

    /**
     * Static, so it holds the mode from the most recent onCreateActionMode, and finishActionMode
     * can end it from listeners that don't receive the mode.
     */
    private static ActionMode actionMode;
    private TextView emptyLabel;
    
    private View rootView;
    private EditText taskInput;
    private FrameLayout taskPanel;
    private FrameLayout voiceButton;
    private FloatingActionButton addButton;
    private TiktimListView taskList;
    private TaskListAdapter adapter;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * The one-time setup in onViewCreated runs only while this is false. Because rootView is
     * reused, views are bound and listeners attached once.
     */
    public boolean toolbarReady = false;

    /**
     * Read from the "goalId" argument in onCreate, or 0 when it is absent. It is used both for
     * loading rows and for stamping new ones.
     */
    private long goalId;
    /**
     * Position of the last tapped row. onViewCreated uses it for result codes 2 and 3, so it must
     * still match that row when the fragment's view returns.
     */
    private int selectedIndex;
    /**
     * True only while onViewCreated writes the saved draft into taskInput, so that restoring the
     * draft does not open the keyboard.
     */
    private boolean suppressTextEvents;

    public static boolean initialized = false;

    private PreferenceHub prefs;
    private SettingsActivity formatter;

    private Context context;
    private AppCompatActivity activity;

    /**
     * Must run before setListeners and setupMultiChoice, which dereference these fields.
     */
    private void bindViews() {
        taskInput = rootView.findViewById(R.id.etNewTask);
        taskPanel = rootView.findViewById(R.id.viewTask);
        taskList = rootView.findViewById(R.id.lvSubGoals);
        emptyLabel = rootView.findViewById(R.id.tvInbox);
        swipeRefresh = rootView.findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary));
        addButton = rootView.findViewById(R.id.fabAddTask);
        voiceButton = rootView.findViewById(R.id.addTaskByVoice);
        // The add panel starts disabled and half transparent. The text watcher turns it on once
        // the input holds text.
        taskPanel.setEnabled(false);
        taskPanel.setAlpha(0.5f);
    }

    private void setListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each refresh builds a new task and, on completion, a new adapter, so any current
                // selection is dropped.
                new LoadTasksTask(goalId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Initial load. Until it completes, adapter is null.
        new LoadTasksTask(goalId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        taskPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the config's add lock is set, a tap only clears the lock and adds nothing,
                // so the next tap adds.
                if (!prefs.getConfig().isAddLocked()) {
                    addTask(taskInput.getText().toString(), false);
                    finishActionMode();
                } else {
                    prefs.getConfig().setAddLocked(false);
                }
            }
        });

        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press-and-hold: ACTION_DOWN starts recognition and ACTION_UP stops it. Returning
                // true for every event keeps the later events of the gesture coming to this
                // listener.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        AH.speechRecognizer.startListening(AH.speechIntent);
                        voiceButton.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        voiceButton.setPressed(false);
                        // Stopping is delayed by 500 ms after release, so the end of the speech is
                        // still captured.
                        new DelayedTask(500L) {
                            @Override
                            public void onDelayElapsed() {
                                AH.speechRecognizer.stopListening();
                            }
                        }.execute();
                        break;
                }
                return true;
            }
        });

        taskInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles any editor action id. fromKeyboard is true so the keyboard stays open
                // for the next entry.
                addTask(taskInput.getText().toString(), true);
                finishActionMode();
                return true;
            }
        });

        taskInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActionMode();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 is the same value addTask passes when it opens ShowTaskFragment for an
                // empty name.
                Bundle bundle = new Bundle();
                bundle.putLong("id", 0);
                bundle.putLong("goalId", goalId);
                ShowTaskFragment fragment = new ShowTaskFragment();
                fragment.setArguments(bundle);
                AH.showFragment(fragment);
            }
        });

        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                Bundle bundle = new Bundle();
                // The row's id is passed as "id". selectedIndex is kept so the returned
                // result can update this row.
                bundle.putLong("id", adapter.getItems().get(selectedIndex).getId());
                bundle.putLong("goalId", goalId);
                ShowTaskFragment fragment = new ShowTaskFragment();
                fragment.setArguments(bundle);
                AH.showFragment(fragment);
            }
        });

        taskInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The panel state follows the text length: non-empty enables it at full opacity,
                // empty disables it at 0.5. The enabled check means the keyboard is shown only on
                // the transition to non-empty.
                if (s.toString().length() > 0) {
                    if (!taskPanel.isEnabled()) {
                        taskPanel.setEnabled(true);
                        taskPanel.setAlpha(1.0f);
                        if (!suppressTextEvents) {
                            AH.showKeyboard();
                        }
                    }
                } else if (taskPanel.isEnabled()) {
                    taskPanel.setEnabled(false);
                    taskPanel.setAlpha(0.5f);
                }
                try {
                    // A single space typed into an empty field is cleared, so a name cannot start
                    // with a space. With empty text and before 0, charAt(0) throws and the catch
                    // swallows it. The setText(null) call fires this watcher again with empty
                    // text, which disables the panel.
                    if (before == 0 && s.charAt(0) == ' ' && s.length() == 1) {
                        taskInput.setText(null);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Free accounts stop at the count from getSpacingDp() and get the upgrade prompt. A non-empty
     * name is inserted with the goal id put through setGoalId. An empty name opens
     * ShowTaskFragment from the panel, and does nothing from the keyboard action.
     */
    private void addTask(String taskName, boolean fromKeyboard) {
        // The limit counts every row in the adapter. For example, if getSpacingDp() returns 10 and
        // the list has 10 rows, a non-premium user gets the prompt and nothing is inserted.
        if (!prefs.getLogin().isPremium() && adapter.getCount() >= new SettingsActivity().getSpacingDp()) {
            UpgradeDialog.showUpgradePrompt(context, 1);
        } else if (!taskName.equals("")) {
            Schedule schedule = new Schedule();
            schedule.setGoalId(goalId);
            schedule.setTitle(taskName);
            // New rows get a due time of 0 millis.
            schedule.getDueTime().setMillis(0L);
            adapter.insertItem(schedule);
            taskInput.setText(null);
            // The keyboard is hidden only for panel taps. Keyboard actions leave it open.
            if (!fromKeyboard) {
                AH.hideKeyboard();
            }
        } else if (!fromKeyboard) {
            ShowTaskFragment fragment = new ShowTaskFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("id", 0);
            bundle.putLong("goalId", goalId);
            fragment.setArguments(bundle);
            AH.showFragment(fragment);
        }
    }

    /**
     * In the contextual action mode, the adapter keeps its own selection, in step with the list's
     * checked rows. The mode title shows the localized selected count.
     */
    private void setupMultiChoice() {
        taskList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu needs no update.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clears the adapter selection whenever the mode ends, whether through finish(),
                // Select All on a full selection, or deletion.
                adapter.clearSelection();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.list_view_multi_selected, menu);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.selectAll:
                        // Select All works as a toggle: a partial selection becomes full, and a
                        // full selection is cleared and the mode closes.
                        if (!adapter.isAllSelected()) {
                            // The list's own checks follow, so a later tap unchecks a selected row.
                            for (int i = 0; i < adapter.getCount(); i++)
                                taskList.setItemChecked(i, true);
                            adapter.selectAll();
                        } else {
                            adapter.clearSelection();
                            mode.finish();
                        }
                        mode.setTitle(formatter.localizeNumber(adapter.getSelectedCount()) + "  " + context.getResources().getString(R.string.selected));
                        break;
                    case R.id.delete:
                        confirmDelete(mode);
                        break;
                }
                // Returns false for every item, including the two handled here.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Toggles rather than sets, so the adapter's selection flips on each change the
                // list reports for that position.
                adapter.toggleSelection(position);
                mode.setTitle(formatter.localizeNumber(adapter.getSelectedCount()) + "  " + context.getResources().getString(R.string.selected));
            }
        });
    }

    /**
     * Before any action mode exists, actionMode is null. The exception is swallowed, so callers
     * need no check.
     */
    private void finishActionMode() {
        try {
            actionMode.finish();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Called from TaskListAdapter.notifyDataSetChanged. The label depends on the total count and
     * the subtitle on the undone count, so a list of only completed rows hides the label and shows
     * nothingToDo.
     */
    private void updateEmptyState(int totalCount, int undoneCount) {
        if (totalCount == 0) {
            emptyLabel.setVisibility(View.VISIBLE);
        } else {
            emptyLabel.setVisibility(View.GONE);
        }
        updateSubtitle(undoneCount);
    }

    /**
     * The No button does nothing and leaves the selection and mode open. Only Yes deletes and ends
     * the mode.
     */
    private void confirmDelete(final ActionMode mode) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(context.getResources().getString(R.string.areYouSure));
        alert.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                adapter.deleteSelected();
                mode.finish();
            }
        });
        alert.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // ignore
            }
        });
        alert.create().show();
    }

    /**
     * Three cases: 0 gives nothingToDo alone, 1 gives the singular string, and any other count
     * uses the plural, e.g. 4 becomes the localized "4" + " " + thingsToDo.
     */
    private void updateSubtitle(int undoneCount) {
        String subtitle;
        if (undoneCount == 0) {
            subtitle = context.getResources().getString(R.string.nothingToDo);
        } else if (undoneCount == 1) {
            subtitle = formatter.localizeNumber(1) + " " + context.getResources().getString(R.string.thingToDo);
        } else {
            subtitle = formatter.localizeNumber(undoneCount) + " " + context.getResources().getString(R.string.thingsToDo);
        }
        toolbar.setSubtitle(subtitle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    /**
     * Inflates once and returns the same rootView on later calls. The fragment's state survives
     * view recreation, which is why onViewCreated guards its setup with toolbarReady.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pages_fragment_show_sub_goals_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_add_sub_goal, menu);
        // The first item is titled from the saved show-completed setting, so the label offers the
        // opposite of the current state.
        MenuItem item = menu.getItem(0);
        if (prefs.getConfig().isShowCompleted()) {
            item.setTitle(context.getResources().getString(R.string.hideCompletedTasks));
        } else {
            item.setTitle(context.getResources().getString(R.string.showCompletedTasks));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the result left by ShowTaskFragment: 1 appends currentTask, 2 removes the row at
        // selectedIndex, 3 replaces it with currentTask. Any other value changes nothing.
        switch (ShowTaskFragment.resultCode) {
            case 1:
                adapter.addItem(ShowTaskFragment.currentTask);
                break;
            case 2:
                adapter.removeItem(selectedIndex);
                break;
            case 3:
                adapter.replaceItem(selectedIndex, ShowTaskFragment.currentTask);
                break;
        }
        // Reset so the same result is not applied again the next time the view is created.
        ShowTaskFragment.resultCode = 0;
        if (!toolbarReady) {
            toolbarReady = true;
            toolbar = rootView.findViewById(R.id.toolbar);
            // The title comes from the static ShowGoalFragment.goal, which must be set before this
            // fragment's first view.
            toolbar.setTitle(ShowGoalFragment.goal.getTitle());
            activity.setSupportActionBar(toolbar);
            // The back arrow points left in LTR layouts and right otherwise.
            if (formatter.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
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
            // Order matters: views are bound first, then listeners (which also start the load),
            // then multi-choice mode.
            bindViews();
            setListeners();
            setupMultiChoice();
            suppressTextEvents = true;
            taskInput.setText(prefs.getConfig().getDraftTask());
            suppressTextEvents = false;
            // The add panel is shown only while the soft keyboard is open. Otherwise the voice
            // button takes its place, and the cursor is shown only with the keyboard.
            net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(activity, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    taskInput.setCursorVisible(isOpen);
                    if (isOpen) {
                        taskPanel.setVisibility(View.VISIBLE);
                        voiceButton.setVisibility(View.GONE);
                    } else {
                        taskPanel.setVisibility(View.GONE);
                        voiceButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        
    }

    /**
     * Unlike addTask, this does not clear the input or touch the keyboard. It accepts empty text
     * and applies the same free-account limit.
     */
    public void addTaskFromText(String text) {
        if (!prefs.getLogin().isPremium() && adapter.getCount() >= new SettingsActivity().getSpacingDp()) {
            UpgradeDialog.showUpgradePrompt(context, 1);
        } else {
            Schedule schedule = new Schedule();
            schedule.setGoalId(goalId);
            schedule.getDueTime().setMillis(0L);
            // long text gets a shortened name and is kept in full
            if (text.length() > 64) {
                // For example, a 100-character text gets the title from truncateToLimit and keeps
                // all 100 characters as the description. Text of exactly 64 characters is used as
                // the title unchanged.
                schedule.setTitle(SettingsActivity.truncateToLimit(text));
                schedule.setDescription(text);
            } else {
                schedule.setTitle(text);
            }
            adapter.insertItem(schedule);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort items store the chosen key in the config before re-sorting, so sortItems and
        // later adapters read the new order.
        switch (item.getItemId()) {
            case R.id.showCompletedTasks:
                if (adapter.isShowingDone()) {
                    adapter.hideDone();
                    item.setTitle(context.getResources().getString(R.string.showCompletedTasks));
                } else {
                    adapter.showCompleted();
                    item.setTitle(context.getResources().getString(R.string.hideCompletedTasks));
                }
                break;
            case R.id.date:
                prefs.getConfig().setTaskSortOrder("date");
                adapter.sortItems();
                break;
            case R.id.name:
                prefs.getConfig().setTaskSortOrder("name");
                adapter.sortItems();
                break;
            case R.id.priority:
                prefs.getConfig().setTaskSortOrder("priority");
                adapter.sortItems();
                break;
        }
        // Returns true for every item, including unhandled ones.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Context, activity, prefs and formatter are cached here, before any view callback uses
        // them.
        setHasOptionsMenu(true);
        context = getContext();
        activity = (AppCompatActivity) getActivity();
        prefs = PreferenceHub.getInstance(context);
        formatter = new SettingsActivity(context);
        formatter.setLanguage(prefs.getConfig().getLanguage());
        // getArguments() must be non-null; a fragment created without arguments fails here.
        goalId = getArguments().getLong("goalId", 0);
        initialized = true;
        // Clears any result left from an earlier ShowTaskFragment so the first onViewCreated does
        // not apply it to this list.
        ShowTaskFragment.resultCode = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the current input text as the draft that onViewCreated restores during first
        // setup.
        prefs.getConfig().setDraftTask(taskInput.getText().toString());
    }

    /**
     * Overrides notifyDataSetChanged so every data change also refreshes the empty label and the
     * subtitle.
     */
    private class TaskListAdapter extends TaskAdapter {
        TaskListAdapter(Context context, int resource, List<Schedule> schedules) {
            super(context, resource, schedules);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            updateEmptyState(getCount(), getUndoneCount());
        }
    }

    /**
     * goalId is captured when the task is constructed and shadows the fragment field.
     */
    private class LoadTasksTask extends AsyncTask {
        private final long goalId;
        private List<Schedule> tasks;

        LoadTasksTask(long goalId) {
            this.goalId = goalId;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Rows are read through a new GoalDao, which is initialized before listing and
            // released after.
            tasks = new ArrayList<>();
            GoalDao goalDao = new GoalDao(context);
            goalDao.initialize();
            tasks = goalDao.listTasksOfGoal(goalId);
            goalDao.release();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. The fragment's adapter is replaced, not updated, so
            // references to the old one go stale.
            adapter = new TaskListAdapter(context, R.layout.adapter_list_view_tasks_goal, tasks);
            taskList.setAdapter(adapter);
            // Stops the refresh spinner for both swipe refreshes and the initial load.
            swipeRefresh.setRefreshing(false);
        }
    }
}

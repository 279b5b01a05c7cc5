/*
 * Shows a list of unscheduled tasks with a text field for adding new ones, multi-select deletion,
 * sorting and voice input. onCreate gathers the context, resources, preferences and number
 * formatter. onViewCreated first applies any result left in ShowTaskFragment's static fields, then
 * wires the views once and starts LoadClipboardsTask. That task reads the rows off the main thread
 * and installs a fresh ClipboardAdapter, whose notifyDataSetChanged keeps the empty message and
 * toolbar subtitle in step with the row count. Until the first load finishes the adapter is null,
 * so adds and sorts only show a wait message.
 */
package com.elvolor.tiktim.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.adapter.TaskListAdapter;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.UpgradeDialog;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.notify.ReminderNotifier;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.elvolor.tiktim.views.TiktimListView;

import java.util.List;

public class ClipboardsFragment extends android.support.v4.app.Fragment {

    /**
     * Static flag set to true in onCreate and never reset here.
     */
    public static boolean isCreated;
    /**
     * Static, so it holds the multi-select mode most recently started by the list. It stays null
     * until the first selection begins, which is why finishActionMode guards the call.
     */
    private static ActionMode actionMode;
    private ClipboardAdapter adapter;
    /**
     * List position of the last tapped row, so the edit or delete result can be applied to that
     * row when the view comes back.
     */
    private int selectedIndex;
    /**
     * True only while the saved draft is written into the input, so that text change does not pop
     * up the keyboard.
     */
    private boolean updatingInput;
    /**
     * Guards the one-time setup in onViewCreated; it outlives the cached rootView across view
     * recreations.
     */
    public boolean viewsReady = false;
    private TiktimListView listView;
    private TextView emptyView;
    private EditText newTaskInput;
    private FrameLayout voiceButton;
    private Toolbar toolbar;
    private PreferenceHub appState;
    /**
     * Used for number localization and the layout direction, configured with the saved language
     * and digit setting in onCreate.
     */
    private SettingsActivity formatter;
    private Context context;
    private android.support.v7.app.AppCompatActivity activity;
    private Resources resources;
    private SwipeRefreshLayout refreshLayout;

    private View rootView;

    /**
     * Inflates the layout only on the first call and returns the same view tree afterwards.
     * Reusing it keeps the listeners and state wired in the one-time block of onViewCreated,
     * instead of leaving a fresh, unwired layout.
     */
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pages_fragment_show_clipboards_main,
                    container, false);
        }
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateView(inflater, container);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the inbox menu: the inbox item is hidden and the date sort is retitled as date
        // created. It relies on context having been set in onCreate.
        inflater.inflate(R.menu.act_in_box, menu);
        menu.findItem(R.id.inbox).setVisible(false);
        menu.findItem(R.id.date).setTitle(context.getResources().getString(R.string.dateCreated));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) { //what to do when fragment recreates view
        super.onViewCreated(view, savedInstanceState);

        // REFRESH LIST IF ITEMS ARE CHANGED

        switch (ShowTaskFragment.resultCode) {
            case 1:
                adapter.add(ShowTaskFragment.currentTask);
                break;
            case 2:
                adapter.removeAt(selectedIndex);
                break;
            case 3:
                adapter.updateItem(selectedIndex, ShowTaskFragment.currentTask);
                break;
            default:
                break;
        }

        // Both statics are cleared so the same result is not applied a second time when the view
        // is recreated again.
        ShowTaskFragment.resultCode = 0;
        ShowTaskFragment.currentTask = null;

        // LOAD VIEWS

        // load views once (but not onCreate)
        if (!viewsReady) {
            viewsReady = true;

            // SETUP TOOLBAR

            toolbar = rootView.findViewById(R.id.toolbar);
            toolbar.setTitle(resources.getString(R.string.clipboards));
            activity.setSupportActionBar(toolbar);

            // The notifier gets the toolbar's first child view as its anchor, so it must run after
            // the title and action bar are set.
            new ReminderNotifier(activity, toolbar.getChildAt(0)).notifyClipboard();

            //Determine RTL or LTR
            if ((new SettingsActivity(context)).getLayoutDirection() == View.LAYOUT_DIRECTION_LTR)
                toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
            else
                toolbar.setNavigationIcon(R.drawable.ic_arrow_right);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onBackPressed();
                }
            });

            // GET VIEWS

            listView = rootView.findViewById(R.id.lvTasks);
            emptyView = rootView.findViewById(R.id.tvInbox);
            newTaskInput = rootView.findViewById(R.id.etNewTask);
            final FrameLayout viewTask = rootView.findViewById(R.id.viewTask);
            voiceButton = rootView.findViewById(R.id.addTaskByVoice);
            // The send button starts disabled and half transparent; the text watcher below enables
            // it once the input has any text.
            viewTask.setEnabled(false);
            viewTask.setAlpha(0.5f);
            refreshLayout = rootView.findViewById(R.id.swipe);
            refreshLayout.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary));
            refreshLayout.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            // A swipe reload builds a new adapter from the database. The refresh
                            // spinner is stopped in onPostExecute.
                            new LoadClipboardsTask()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });

            // SETUP VIEWS

            viewTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While the add lock is set, one click only clears the lock and adds nothing;
                    // the next click adds the typed text.
                    if (!appState.getConfig().isAddLocked()) {
                        addNewTask(newTaskInput.getText().toString(), false);
                        finishActionMode();
                    } else {
                        appState.getConfig().setAddLocked(false);
                    }
                }
            });
            newTaskInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Passing true keeps the keyboard open after an add. With empty text,
                    // addNewTask then does nothing, whereas the button opens an empty detail
                    // screen.
                    addNewTask(newTaskInput.getText().toString(), true);
                    finishActionMode();
                    return true;
                }
            });
            newTaskInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishActionMode();
                }
            });
            newTaskInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Enabling is done only on the disabled to enabled transition, so the keyboard
                    // is requested once per start of typing, not on every key.
                    if (s.toString().length() > 0) {
                        if (!viewTask.isEnabled()) {
                            viewTask.setEnabled(true);
                            viewTask.setAlpha(1);
                            if (!updatingInput)
                                AH.showKeyboard();
                        }
                    } else {
                        if (viewTask.isEnabled()) {
                            viewTask.setEnabled(false);
                            viewTask.setAlpha(0.5f);
                        }
                    }

                    // a lone space typed first is cleared
                    try {
                        // For empty text, charAt(0) throws, and the catch turns that into a no-op.
                        // With a single space typed into an empty field (before 0, length 1) the
                        // field is cleared again.
                        if (before == 0 && s.charAt(0) == ' ' && s.length() == 1)
                            newTaskInput.setText(null);
                    } catch (Exception ignored) {
                    }
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Remembered so the result handling in onViewCreated can remove or update this
                    // row on return.
                    selectedIndex = i;
                    Bundle args = new Bundle();
                    // The detail screen gets the row's id plus the clipboard flag; addNewTask
                    // opens it with id 0 for an empty new entry.
                    args.putLong("id", adapter.getItems().get(i).getId());
                    args.putBoolean("isClipboard", true);

                    ShowTaskFragment showTaskFragment = new ShowTaskFragment();
                    showTaskFragment.setArguments(args);
                    AH.showFragment(showTaskFragment);
                }
            });
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            confirmDelete(mode);
                            break;
                        case R.id.selectAll:
                            // Select all acts as a toggle: when every row is already selected it
                            // clears the selection and closes the mode.
                            if (adapter.isAllSelected()) {
                                adapter.clearSelection();
                                mode.finish();
                            } else {
                                // The list's own checks follow, so a later tap unchecks a selected row.
                                for (int i = 0; i < adapter.getCount(); i++)
                                    listView.setItemChecked(i, true);
                                adapter.selectAll();
                            }
                            // The title is rebuilt from the adapter's count, e.g. five selected
                            // rows give the localized "5", two spaces, then the selected label.
                            mode.setTitle(formatter.localizeNumber(
                                    adapter.getSelectedCount()) + "  "
                                    + resources
                                    .getString(R.string.selected));
                            break;
                        default:
                            break;
                    }
                    // Returning false tells the framework the click was not consumed here; the
                    // actions above have already run.
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Stored in the static field so finishActionMode can close it after an add or
                    // an input tap.
                    actionMode = mode;
                    mode.getMenuInflater().inflate(R.menu.list_view_multi_selected, menu);
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Runs however the mode ends (delete, toggle off or back), so the adapter's
                    // selection never outlives the mode.
                    adapter.clearSelection();
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                      boolean checked) {
                    // The adapter keeps its own selection set, toggled per row, and the title
                    // count is read from it.
                    adapter.toggleSelection(position);
                    mode.setTitle(formatter.localizeNumber(adapter.getSelectedCount()) + "  "
                            + resources
                            .getString(R.string.selected));
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // False means the menu inflated in onCreateActionMode needs no update.
                    return false;
                }
            });

            // WHEN KEYBOARD SHOWS, CHANGE INBOX FAB TO SAVE FAB
            net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(activity, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    // The cursor is shown only while the keyboard is open. The send button and the
                    // voice button swap places, so only one is visible at a time.
                    newTaskInput.setCursorVisible(isOpen);
                    if (isOpen) {
                        viewTask.setVisibility(View.VISIBLE);
                        voiceButton.setVisibility(View.GONE);
                    } else {
                        voiceButton.setVisibility(View.VISIBLE);
                        viewTask.setVisibility(View.GONE);
                    }
                }
            });

            // LOAD UNFINISHED TASK
            updatingInput = true;
            // Restores the text saved in onStop. The flag around it stops the text watcher from
            // opening the keyboard during the restore.
            newTaskInput.setText(appState.getConfig().getDraftTask());
            updatingInput = false;

            // VOICE BUTTON
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Press starts speech recognition and release stops it after the delay given
                    // to DelayedTask. Returning true for every event keeps the touch stream here,
                    // so the release reaches this listener.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            AH.speechRecognizer.startListening(AH.speechIntent);
                            voiceButton.setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            voiceButton.setPressed(false);
                            new DelayedTask(500) {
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

            // RENDER TASKS
            new LoadClipboardsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // ACTION MODE

    private void confirmDelete(final ActionMode mode) {
        // Deletion happens only on the positive button. It removes the adapter's selected rows and
        // then ends the mode, which also clears the selection.
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(context);
        dialog.setMessage(resources.getString(R.string.areYouSure));
        dialog.setPositiveButton(resources.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        adapter.deleteSelected();
                        mode.finish();
                    }
                }
        );

        dialog.setNegativeButton(resources.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    // Dismissing leaves both the selection and the action mode as they were.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        dialog.create().show();
    }

    private void finishActionMode() {
        try {
            // Throws while no multi-select mode has started yet because the field is null; the
            // catch makes that case a no-op.
            actionMode.finish(); // ends ActionMode from ListView selection
        } catch (Exception ignored) {
        }
    }

    // UPDATE TOOLBAR AND EMPTY MESSAGE

    private void setEmptyVisible(int size) {
        if (size == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the subtitle by count: 0 gives the nothing-to-do text, 1 gives the localized "1" with
     * the singular label, and for example 7 gives "7" with the plural label.
     */
    private void updateSubtitle(int size) {
        String subtitle;
        if (size == 0) {
            subtitle = resources.getString(R.string.nothingToDo);
        } else {
            if (size == 1) {
                subtitle = formatter.localizeNumber(1) + " "
                        + resources.getString(R.string.thingToDo);
            } else {
                subtitle = formatter.localizeNumber(size) + " "
                        + resources.getString(R.string.thingsToDo);
            }
        }

        toolbar.setSubtitle(subtitle);
    }

    /**
     * Has three outcomes. A non-premium user whose row count has reached new
     * SettingsActivity().getSpacingDp() gets the upgrade prompt and nothing is added. Non-empty
     * text becomes a new row. Empty text from the button, not the keyboard, opens the detail
     * screen for a new entry.
     */
    private void addNewTask(String title, boolean fromKeyboard) {
        if (adapter == null) { // the first load has not finished
            Toast.makeText(context, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!appState.getLogin().isPremium()
                && adapter.getCount()
                >= new SettingsActivity().getSpacingDp()) {
            UpgradeDialog.showUpgradePrompt(context, 1);

        } else if (!title.equals("")) {
            Schedule schedule = new Schedule();
            schedule.setTitle(title);
            // New entries are stored as type 1 with a due time of 0 millis, the same as in
            // addClipboardText.
            schedule.setType(1);
            schedule.getDueTime().setMillis(0L);
            adapter.addItem(schedule);
            // clear fields to make room for more
            newTaskInput.setText(null);
            if (!fromKeyboard) {
                AH.hideKeyboard();
            }
        } else {
            if (!fromKeyboard) {
                ShowTaskFragment showTaskFragment = new ShowTaskFragment();
                Bundle args = new Bundle();
                args.putLong("id", 0);
                args.putBoolean("isClipboard", true);
                showTaskFragment.setArguments(args);
                AH.showFragment(showTaskFragment);
            }
        }
    }

    /**
     * Adds outside text as a row under the same wait and limit checks as addNewTask. Unlike
     * addNewTask, empty text is not rejected here.
     */
    public void addClipboardText(String text) {
        if (adapter == null) { // the first load has not finished
            Toast.makeText(context, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!appState.getLogin().isPremium()
                && adapter.getCount()
                >= new SettingsActivity().getSpacingDp()) {
            UpgradeDialog.showUpgradePrompt(context, 1);

        } else {
            Schedule schedule = new Schedule();
            // Text longer than 64 characters keeps its full content in the description and a
            // shortened title from truncateToLimit. For example, 100 characters give both fields,
            // while exactly 64 fit in the title alone.
            if (text.length() > 64) {
                schedule.setTitle(SettingsActivity.truncateToLimit(text));
                schedule.setDescription(text);
            } else {
                schedule.setTitle(text);
            }
            schedule.setType(1);
            schedule.getDueTime().setMillis(0L);
            adapter.addItem(schedule);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) { //what to do when options menu item is selected
        // Returns true even while loading, so the menu item counts as handled and no sort is
        // attempted on a null adapter.
        if (adapter == null) { // the first load has not finished
            Toast.makeText(context, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
            return true;
        }
        // Each sort key is handed to the adapter as a string. Items without a case here fall
        // through and still return true.
        switch (item.getItemId()) {
            case R.id.date:
                adapter.setSortOrder("date");
                break;
            case R.id.name:
                adapter.setSortOrder("name");
                break;
            case R.id.priority:
                adapter.setSortOrder("priority");
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) { //what to do when fragment is instantiated
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Cached context, activity and resources are used by every later step, including the menu
        // and the loader, so they must be set before the view is created.
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();
        formatter = new SettingsActivity(context);
        appState = PreferenceHub.getInstance(context);
        // The formatter takes the saved language and digit choice, which affects every localized
        // count in titles and subtitles.
        formatter.setLanguage(appState.getConfig().getLanguage());
        formatter.setUseLatinDigits(appState.getConfig().isLatinDigitsEnabled());

        isCreated = true;
        resources = context.getResources();

        // Starts with no pending detail-screen result, so the first onViewCreated changes nothing
        // before the load.
        ShowTaskFragment.resultCode = 0;
        ShowTaskFragment.currentTask = null;

        isCreated = true;
    }

    @Override
    public void onStop() { //what to do when fragment stops or pauses
        super.onStop();

        // SAVE UNFINISHED TASK

        appState.getConfig().setDraftTask(newTaskInput.getText().toString());
    }

    /**
     * Runs the query off the main thread, and the swipe refresh uses it too. Each run replaces the
     * adapter, so the adapter is null until the first run finishes; adds and sorts wait for it.
     */
    private class LoadClipboardsTask extends AsyncTask {

        /**
         * Created with the loader, on the thread that builds the task, while the query itself runs
         * in doInBackground.
         */
        private TaskDao database = new TaskDao(context);
        private List<Schedule> clips;


        @Override
        protected Object doInBackground(Object[] args) {
            // Reopens the DAO before querying, reads the unscheduled tasks into clips, then calls
            // notifyPendingCount. None of these touch views, since this runs off the main thread.
            database.reopen();
            clips = database.listUnscheduledTasks();
            database.notifyPendingCount();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // Set ListView adapter
            adapter = new ClipboardAdapter(
                    context, R.layout.adapter_list_view_clipboards, clips);
            adapter.sort();
            listView.setAdapter(adapter);

            // Stops the swipe spinner. The initial load reaches this line too, where the call does
            // no harm.
            refreshLayout.setRefreshing(false);
        }

    }

    private class ClipboardAdapter extends TaskListAdapter {

        ClipboardAdapter(Context context, int layout, List<Schedule> tasks) {
            super(context, layout, tasks);
        }

        /**
         * Each data change also refreshes the empty message and the toolbar subtitle with the same
         * row count.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            try {
                // Any exception from these view updates is swallowed, so the data notification
                // itself still completes.
                setEmptyVisible(this.getCount());
                updateSubtitle(this.getCount());
            } catch (Exception ignored) {
            }
        }
    }

}

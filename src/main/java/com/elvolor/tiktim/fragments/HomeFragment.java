/*
 * Shows the tasks and events of the day picked in an embedded calendar, with a navigation drawer,
 * a text box and a hold-to-talk button for adding tasks, and multi-select deletion in both lists.
 * Data moves one way: TaskLoader reads the day's tasks and events off the main thread, builds
 * fresh TaskAdapter and EventAdapter objects, binds them to the list views and calls refreshLists,
 * which shows or hides each section. Views, adapters, repositories and the action mode sit in
 * static fields so the static nested classes and refreshLists can reach them without a fragment
 * reference. onCreate must run first to set the context, preferences and repositories;
 * onViewCreated then applies results that other screens left in their static fields, and on its
 * first run finds the views and wires every listener.
 */
package com.elvolor.tiktim.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.adapter.EventListAdapter;
import com.elvolor.tiktim.adapter.TodoListAdapter;
import com.elvolor.tiktim.auth.CalendarFragment;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.UpgradeDialog;
import com.elvolor.tiktim.download.DelayedTask;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.notify.ReminderNotifier;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the drawer's item listener itself, so every NavigationView selection arrives in
 * onNavigationItemSelected below.
 */
public class HomeFragment extends ThrottledFragment implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Guards the one-time wiring in onViewCreated; once true, later returns to the view only
     * re-attach the toolbar and drawer toggle. It is an instance field, so a new HomeFragment
     * object wires its views again.
     */
    public boolean toolbarReady = false;
    /**
     * Public static so other classes can read it without a HomeFragment reference.
     */
    public static boolean resumed;
    /**
     * Set by the today action view's click and read then cleared by
     * HomeCalendarFragment.onDayChanged, where it chooses the delayed reload path.
     */
    public static boolean todayClicked;
    /**
     * Checked by hasPermissions before the voice button starts speech recognition.
     */
    private final String[] voicePermissions = new String[]{Manifest.permission.RECORD_AUDIO};
    private View rootView;
    /**
     * Id of the calendar container, kept so onViewCreated can swap in a new HomeCalendarFragment
     * after the calendar setting changes.
     */
    private int calendarContainerId;
    private HomeCalendarFragment calendarFragment;
    /**
     * Time in milliseconds of the last back press that showed the exit toast. It starts at 0, so
     * the first press always lands in the toast branch because 0 + 2000 is far below the current
     * clock.
     */
    private long lastBackPress;
    /**
     * Set to 0 in onCreate and not changed elsewhere in this class; it is stamped on new tasks and
     * passed as "goalId" to ShowTaskFragment.
     */
    private long goalId;
    /**
     * True while setupListeners restores the saved draft, so the text watcher enables the add
     * button without showing the keyboard.
     */
    private boolean suppressTextWatcher;
    /**
     * Row index of the last opened task; onViewCreated uses it to remove or replace that row when
     * ShowTaskFragment reports a result.
     */
    private int taskClickedPosition;
    /**
     * Row index of the last opened event, used the same way for ShowEventFragment results.
     */
    private int eventClickedPosition;
    /**
     * Static so refreshLists, which is static, can toggle this section's visibility.
     */
    private static LinearLayout eventsContainer;
    private static LinearLayout tasksContainer;
    private FrameLayout addEventButton;
    private FrameLayout addTaskButton;
    private static LinearLayout contentContainer;
    /**
     * Static so TaskLoader.onPostExecute and the adapters can bind and resize it.
     */
    private static ListView taskListView;
    private static ListView eventListView;
    private EditText newTaskInput;
    private FrameLayout voiceButton;
    private static TextView tasksHeader;
    private InputMethodManager inputMethodManager;
    private static ScrollView motherScroll;
    private static TextView emptyView;
    private PreferenceHub preferenceHub;
    /**
     * Captured in onCreate; the static helpers and TaskLoader build dialogs, toasts and
     * repositories from it.
     */
    private static Context appContext;
    private TextView navHeaderText;
    private static TextView todayText;
    /**
     * Null until the first TaskLoader finishes, then replaced with a new adapter on every load.
     */
    private static EventAdapter eventAdapter;
    /**
     * Null until the first load; onOptionsItemSelected checks this field to tell whether data is
     * ready.
     */
    private static TaskAdapter taskAdapter;
    /**
     * Created in onCreate; TaskLoader creates it again if it is still null when the load runs.
     */
    private static TaskDao taskRepository;
    private static EventStore eventRepository;
    private static Toolbar toolbar;
    public static DrawerLayout drawer;
    private static SwipeRefreshLayout swipeRefresh;
    /**
     * SettingsActivity instance used here for number localization, layout direction and the event
     * limit from getPaddingDp.
     */
    private SettingsActivity dateFormatter;
    /**
     * Holds the selection mode of whichever list entered it last; both lists share this one field.
     */
    private static ActionMode actionMode;
    /**
     * Captured in onCreate; hasPermissions asks it for the permission and the back handling
     * finishes it.
     */
    private static AppCompatActivity activity;
    private static Resources resources;

    // ======================================== static methods ================================================================================

    private static boolean hasPermissions(Context context, String... permissions) {
        // Below Android 6.0 runtime permissions do not exist, so the loop is skipped and true is
        // returned; a null context or permission array also yields true. On the first permission
        // not granted, the record-audio permission is requested from the activity and false is
        // returned at once, because the answer arrives later through the activity; the current
        // press then shows the insufficient-permissions toast instead of listening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 112);
                    return false;
                }
            }
        }
        // Reached when every listed permission is granted or the check was skipped.
        return true;
    }

    // ============================= utility methods =================================================================

    private void findViews() {
        // Needs rootView inflated by createContentView; every lookup writes a field that later
        // code reads without null checks.
        taskListView = rootView.findViewById(R.id.lvTasks);
        eventListView = rootView.findViewById(R.id.lvEvents);
        eventsContainer = rootView.findViewById(R.id.llEvents);
        tasksContainer = rootView.findViewById(R.id.llTasks);
        motherScroll = rootView.findViewById(R.id.linearLayoutMother);
        addTaskButton = rootView.findViewById(R.id.viewTask);
        addEventButton = rootView.findViewById(R.id.viewAddEvent);
        newTaskInput = rootView.findViewById(R.id.etNewTask);
        swipeRefresh = rootView.findViewById(R.id.swipe);
        // Uses appContext, so onCreate must have run before this.
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(appContext, R.color.colorPrimary));
        emptyView = rootView.findViewById(R.id.tvPic);
        contentContainer = rootView.findViewById(R.id.llContent);
        tasksHeader = rootView.findViewById(R.id.tvTasks);
        voiceButton = rootView.findViewById(R.id.addTaskByVoice);
        // The add button starts disabled at half opacity; the text watcher in setupListeners
        // enables it once the input holds text, including a restored draft.
        addTaskButton.setEnabled(false);
        addTaskButton.setAlpha(0.5f);
    }

    /**
     * Wires the hold-to-talk button and the new-task text box; onViewCreated calls it once, after
     * findViews, because it reads those view fields.
     */
    @SuppressLint("CommitTransaction")
    private void setupListeners() {
        // tap and hold

        // initialize custom listener
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // switch action
                switch (event.getAction()) {
                    // button pressed
                    case MotionEvent.ACTION_DOWN:
                        // The pressed look is set by hand because this listener consumes the whole
                        // gesture.
                        voiceButton.setPressed(true);
                        // A denied permission triggers a request inside hasPermissions and falls
                        // to the toast below, so the user must press again after granting.
                        if (hasPermissions(appContext, voicePermissions)) {
                            // The first press after install shows the voice hint, records that it
                            // was shown and returns without listening; only later presses start
                            // recognition.
                            if (!preferenceHub.getConfig().isVoiceHintShown()) {
                                // show warning and return
                                new ReminderNotifier(activity, voiceButton).notifyVoiceAssistant();
                                preferenceHub.getConfig().setVoiceHintShown(true);
                                return true;
                            }
                            // start listening
                            AH.speechRecognizer.startListening(AH.speechIntent);
                        } else
                            Toast.makeText(appContext, appContext.getResources().getString(R.string.insufficientPermissions), Toast.LENGTH_SHORT).show();
                        // Listening continues while the finger is down; only ACTION_UP stops it.
                        break;

                    // button released
                    case MotionEvent.ACTION_UP:
                        // release button
                        voiceButton.setPressed(false);

                        // stop listening
                        new DelayedTask(500) {
                            // Stopping is deferred through DelayedTask, so the recognizer keeps
                            // listening for 500 ms after the finger lifts.
                            @Override
                            public void onDelayElapsed() {
                                AH.speechRecognizer.stopListening();
                            }
                        }.execute();

                        // Other actions reach the final return true, which marks the touch
                        // handled, so the view's own click handling never runs for this button.
                        break;
                }
                // done
                return true;
            }
        });

        // ---------------------   new task input box   ---------------------

        // read line
        suppressTextWatcher = true;
        // Restores the draft that onPause() saved from this input.
        newTaskInput.setText(preferenceHub.getConfig().getDraftTask());
        // setText fires onTextChanged before returning, so the flag is still true during that
        // call. For example, a restored draft "buy milk" enables the add button but does not show
        // the keyboard.
        suppressTextWatcher = false;

        // onEdit callback
        newTaskInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Enabling and disabling happen only on the edge between empty and non-empty, because
            // each branch first checks the button's current state; the keyboard is therefore
            // requested only when the text goes from empty to non-empty.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // switch length
                if (s.toString().length() > 0) {
                    if (!addTaskButton.isEnabled()) {
                        addTaskButton.setEnabled(true);
                        addTaskButton.setAlpha(1.0f);

                        // show keyboard
                        if (!suppressTextWatcher)
                            AH.showKeyboard();
                    }
                } else if (addTaskButton.isEnabled()) {
                    addTaskButton.setEnabled(false);
                    addTaskButton.setAlpha(0.5f);
                }

                // delete white spaces
                try {
                    // before == 0 means characters were inserted without replacing any. If the
                    // whole text is then a single space it is cleared, so " " typed into an empty
                    // box is removed while "a " is kept. Clearing fires this callback again with
                    // before == 1, so the check does not loop, and the catch absorbs charAt(0) on
                    // an empty sequence.
                    if (before == 0) {
                        if (s.charAt(0) == ' ' && s.length() == 1)
                            newTaskInput.setText(null);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Asks for confirmation before deleting the tasks selected in the action mode; the negative
     * button does nothing beyond closing the dialog.
     */
    private void confirmDeleteTasks() {
        // create dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        alertDialog.setMessage(resources.getString(R.string.areYouSure));
        alertDialog.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deleting comes before finishActionMode because ending the mode runs
                // onDestroyActionMode, which clears the adapter's selection; in the other order
                // nothing would be left to delete.
                taskAdapter.deleteSelected();
                finishActionMode();
                refreshLists();
            }
        });

        alertDialog.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // show dialog
        alertDialog.create().show();
    }

    /**
     * Same confirmation flow as confirmDeleteTasks, applied to the selected events.
     */
    private void confirmDeleteEvents() {
        // create dialog
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
        alertDialog.setMessage(resources.getString(R.string.areYouSure));
        alertDialog.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes before ending the mode, since the event list's onDestroyActionMode
                // clears the selection.
                eventAdapter.deleteSelected();
                finishActionMode();
                refreshLists();
            }
        });

        alertDialog.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // show dialog
        alertDialog.create().show();
    }

    /**
     * actionMode stays null until a list first enters selection mode; any exception from finish,
     * including that null case, is swallowed, so callers may call this whenever they like.
     */
    private void finishActionMode() {
        try {
            actionMode.finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Makes three independent decisions from the adapter counts: the empty picture or the
     * scrolling content, the tasks section with its header, and the events section. It needs both
     * adapters to exist, which is why the adapters' notifyDataSetChanged overrides wrap the call
     * in a try. For example, 0 events and 3 tasks show the scroll view and tasks section and hide
     * the events section.
     */
    private static void refreshLists() {
        // check if list is empty
        if (eventAdapter.getCount() == 0 && taskAdapter.getCount() == 0) {
            motherScroll.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            contentContainer.setBackground(ContextCompat.getDrawable(appContext, R.drawable.bg_gradient));
        } else {
            motherScroll.setVisibility(View.VISIBLE);
            contentContainer.setBackground(ContextCompat.getDrawable(appContext, R.drawable.bg_gradient_fill));
            emptyView.setVisibility(View.GONE);
        }

        // check if tasks are empty
        if (taskAdapter.getCount() == 0) {
            tasksContainer.setVisibility(View.GONE);
            // Both branches start a CalendarFragment.BackgroundEventsTask on the thread pool, so
            // every call to refreshLists launches one whatever the task count.
            new CalendarFragment.BackgroundEventsTask(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            tasksContainer.setVisibility(View.VISIBLE);
            // The header reads completedU when getFirstDonePos() returns 0, and tasksU otherwise.
            if (taskAdapter.getFirstDonePos() == 0)
                tasksHeader.setText(resources.getString(R.string.completedU));
            else
                tasksHeader.setText(resources.getString(R.string.tasksU));
            new CalendarFragment.BackgroundEventsTask(appContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // check if events are empty
        if (eventAdapter.getCount() == 0)
            eventsContainer.setVisibility(View.GONE);
        else
            eventsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The limit check runs before the empty-title check, so a non-premium user at the limit sees
     * the upgrade prompt with code 1 even for an empty title. A non-empty title becomes a new task
     * on the selected date; an empty title from the button opens ShowTaskFragment with id 0, while
     * an empty title from the keyboard action does nothing.
     */
    private void addTask(String title, boolean byOnEditorListener) {
        // check availability of the task
        if (!preferenceHub.getLogin().isPremium() && taskRepository.countAllTasks() >= new SettingsActivity().getSpacingDp())
            UpgradeDialog.showUpgradePrompt(appContext, 1);
        else if (!title.equals("")) {
            // create empty task
            Schedule newTask = new Schedule();
            // Carries this fragment's goalId, which is 0 as set in onCreate.
            newTask.setGoalId(goalId);

            // check length of title
            if (title.length() > 64) {
                // Titles over 64 characters are cut by truncateToLimit and the full text is kept
                // as the description; an 80-character entry keeps all 80 characters in the
                // description, and a 64-character one stays whole as the title.
                newTask.setTitle(SettingsActivity.truncateToLimit(title));
                newTask.setDescription(title);
            } else
                newTask.setTitle(title);
            // The task is due on the day currently selected in the calendar.
            newTask.getDueTime().setJulianDay(CalendarFragment.selectedDate);

            // add task to list
            taskAdapter.insertItem(newTask);

            // reset task input
            newTaskInput.setText(null);

            // update list view
            refreshLists();

            // hide keyboard
            if (!byOnEditorListener)
                AH.hideKeyboard();
        } else if (!byOnEditorListener) {
            // Id 0 together with the selected date and goalId is what this class sends when no
            // existing task is meant.
            ShowTaskFragment taskFragment = new ShowTaskFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("id", 0);
            bundle.putLong("goalId", goalId);
            bundle.putInt("date", CalendarFragment.selectedDate);
            taskFragment.setArguments(bundle);
            AH.showFragment(taskFragment);
        }
    }

    /**
     * Adds a task from text supplied by the caller rather than the input box. Unlike addTask it
     * has no empty-title check and sets no goalId, reopens the task repository before inserting
     * and calls notifyPendingCount after, and neither clears the input nor hides the keyboard.
     */
    public void addQuickTask(String title) {
        // check availability of the task
        if (!preferenceHub.getLogin().isPremium() &&
                taskRepository.countAllTasks() >= new SettingsActivity().getSpacingDp())
            UpgradeDialog.showUpgradePrompt(appContext, 1);
        else {
            // create empty task
            Schedule newTask = new Schedule();

            // set time and day
            newTask.getDueTime().setJulianDay(CalendarFragment.selectedDate);

            // check length of title
            if (title.length() > 64) {
                // Same 64-character split as addTask: truncated title, full text kept as the
                // description.
                newTask.setTitle(SettingsActivity.truncateToLimit(title));
                newTask.setDescription(title);
            } else
                newTask.setTitle(title);

            // add task to list
            taskRepository.reopen();
            // Runs after reopen, so the insert goes through a freshly reopened task repository.
            taskAdapter.insertItem(newTask);
            // Called after the insert, so the count it reports includes the new task.
            taskRepository.notifyPendingCount();

            // update list view
            refreshLists();
        }
    }

    // ============================= initialization methods ==========================================================

    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        // inflate the layout for this fragment
        if (rootView == null)
            rootView = inflater.inflate(R.layout.pages_fragment_home_main, container, false);
        // done
        return rootView;
    }

    /**
     * createContentView inflates only once and hands back the same rootView on later calls, so the
     * views found on the first onViewCreated stay valid and the toolbarReady guard can skip
     * re-wiring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater, container);
    }

    /**
     * Runs whenever the menu is prepared: the show-completed item's title follows the stored
     * preference, and a new today action view is inflated each time, replacing the static
     * todayText reference.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // show completed tasks
        if (preferenceHub.getConfig().isShowCompleted())
            menu.findItem(R.id.showCompletedTasks).setTitle(resources.getString(R.string.hideCompletedTasks));
        else
            menu.findItem(R.id.showCompletedTasks).setTitle(resources.getString(R.string.showCompletedTasks));

        // inflate widget layout
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Java assertions are off unless enabled, so this line does not stop a null inflater at
        // run time.
        assert inflater != null;
        View abActionBar = inflater
                .inflate(R.layout.ment_item_today, null);

        // todayText is static, so onViewCreated updates whichever today view was inflated last.
        todayText = abActionBar.findViewById(R.id.textView);
        FrameLayout todayLayout = abActionBar.findViewById(R.id.frameLayout);
        // The day number shown comes from a fresh CalendarDate, read directly for calendar type 0
        // and through toPersianDate otherwise.
        CalendarDate calendarDate = new CalendarDate();

        // initialize
        if (preferenceHub.getConfig().getCalendarType() == 0) // 0 -> مسیحی
            todayText.setText(dateFormatter.localizeNumber(calendarDate.getDay()));
        else // 1 -> شمسی
            todayText.setText(dateFormatter.localizeNumber(calendarDate.toPersianDate().getDay()));

        // The flag is set before refreshCalendar so HomeCalendarFragment.onDayChanged sees it on
        // the next day change and takes its delayed reload path.
        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                todayClicked = true;
                calendarFragment.refreshCalendar();
            }
        });
        // The inflated layout replaces the today item's default view.
        menu.findItem(R.id.today).setActionView(abActionBar);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called because onCreate turned on setHasOptionsMenu.
        inflater.inflate(R.menu.act_home, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs each time the view comes back. It first applies and clears the results other screens
     * left in static fields, then handles setting, sign-out, nickname and language changes,
     * re-attaches the toolbar, and on the first run only wires every view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set the resumed flag
        resumed = true;

        // apply changes from the task page
        switch (ShowTaskFragment.resultCode) {
            // The detail page created a task, which is appended to the adapter.
            case 1:
                // add task and refresh view
                taskAdapter.addItem(ShowTaskFragment.currentTask);
                break;
            // The detail page deleted the task opened at taskClickedPosition.
            case 2:
                // remove task and refresh view
                taskAdapter.removeItem(taskClickedPosition);
                break;
            // The detail page edited the task, which replaces the row at taskClickedPosition.
            case 3:
                // replace task
                taskAdapter.replaceItem(taskClickedPosition, ShowTaskFragment.currentTask);
                break;
        }
        // Cleared so the same result is not applied again on the next return. onCreate zeroes
        // these as well, so on the first onViewCreated, before taskAdapter exists, no case runs.
        ShowTaskFragment.resultCode = 0;
        ShowTaskFragment.currentTask = null;

        // apply changes from the event page
        switch (ShowEventFragment.saveResult) {
            // Event results follow the same codes: 1 adds, 2 removes, 3 replaces at
            // eventClickedPosition.
            case 1:
                // add event and refresh view
                eventAdapter.addEvent(ShowEventFragment.currentEvent);
                break;
            case 2:
                // remove event and refresh view
                eventAdapter.removeAt(eventClickedPosition);
                break;
            case 3:
                // save event
                eventAdapter.updateEvent(eventClickedPosition, ShowEventFragment.currentEvent);
                break;
        }
        // Cleared for the same reason as the task result above.
        ShowEventFragment.saveResult = 0;
        ShowEventFragment.currentEvent = null;

        // check if settings are changed
        if (SettingsFragment.calendarChanged) {
            // setup day view
            CalendarDate calendarDate = new CalendarDate();
            // After a calendar setting change the today number is rewritten with the new calendar
            // type and the calendar child is rebuilt.
            if (preferenceHub.getConfig().getCalendarType() == 0) // 0 -> مسیحی
                todayText.setText(dateFormatter.localizeNumber(calendarDate.getDay()));
            else // 1 -> شمسی
                todayText.setText(dateFormatter.localizeNumber(calendarDate.toPersianDate().getDay()));

            // set calendar
            calendarFragment = new HomeCalendarFragment();
            // Replaces the old calendar in the same container under the same tag.
            getActivity().getSupportFragmentManager().beginTransaction().replace(calendarContainerId, calendarFragment, "TAG").commit();
            // reset value
            SettingsFragment.calendarChanged = false;
        }

        // check if home views needs to be updated
        if (InboxFragment.isCreated || SubGoalFragment.initialized || ClipboardsFragment.isCreated) {
            // Only the sub-goal and clipboard flags also invalidate the options menu; any of the
            // three flags triggers a reload of the selected day on the serial executor.
            if (SubGoalFragment.initialized || ClipboardsFragment.isCreated)
                activity.supportInvalidateOptionsMenu();
            // refresh data
            new TaskLoader(appContext, CalendarFragment.selectedDate)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            // reset values
            InboxFragment.isCreated = false;
            SubGoalFragment.initialized = false;
        }
        // All three flags are cleared whether or not the branch ran, so each return triggers at
        // most one reload from them.
        InboxFragment.isCreated = false;
        SubGoalFragment.initialized = false;
        ClipboardsFragment.isCreated = false;

        // check if user is signed in or out
        if (ProfileFragment.signingOut) {
            // reset data
            new TaskLoader(appContext, CalendarFragment.selectedDate)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            // reset home activity values
            ProfileFragment.signingOut = false;
        }

        // refresh textView if necessary
        if (ProfileFragment.nickNameChanged) {
            // navHeaderText is set during the first wiring below, so this update relies on that
            // run having happened earlier.
            navHeaderText.setText(preferenceHub.getLogin().getNickName());
            // reset home activity values
            ProfileFragment.nickNameChanged = false;
        }
        // Cleared unconditionally so stale values never carry over to the next return.
        ProfileFragment.signingOut = false;
        ProfileFragment.nickNameChanged = false;

        // check if language has changed
        if (SettingsFragment.languageChanged) {
            // The voice button starts recognition with AH.speechIntent, so the intent is rebuilt
            // with the new speech language.
            SettingsFragment.languageChanged = false;
            // reset speech intent
            AH.speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            AH.speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, preferenceHub.getConfig().getSpeechLanguage());
        }

        // Home's toolbar is made the action bar, with the drawer toggle on it, each time the view
        // comes back, as another screen may have made its own toolbar the action bar meanwhile.
        final AppCompatActivity host = (AppCompatActivity) getActivity();
        toolbar = rootView.findViewById(R.id.toolbar);
        host.setSupportActionBar(toolbar);
        drawer = rootView.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                host, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // set drawer listener and sync toggle button
        drawer.setDrawerListener(toggle);
        // setDrawerListener swaps in this call's toggle; the keyboard-hiding listener below is
        // added once with addDrawerListener.
        toggle.syncState();

        // initialize views
        if (!toolbarReady) {
            // Set first, so everything below runs only once per HomeFragment object.
            toolbarReady = true;

            NavigationView navigationView = rootView.findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // get nav header
            View headerLayout = navigationView.getHeaderView(0);
            navHeaderText = headerLayout.findViewById(R.id.textView);
            // Logged-in users see their nickname; others see the app name string.
            if (preferenceHub.getLogin().isLoggedIn())
                navHeaderText.setText(preferenceHub.getLogin().getNickName());
            else
                navHeaderText.setText(resources.getString(R.string.tiktim));

            // set nav header click listener
            navHeaderText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The drawer closes before the profile or login page is shown, chosen by login
                    // state.
                    drawer.closeDrawer(GravityCompat.START);

                    if (preferenceHub.getLogin().isLoggedIn())
                        AH.showFragment(new ProfileFragment());
                    else
                        AH.showFragment(new LoginFragment());
                }
            });

            // check for updates
            Menu menu = navigationView.getMenu();
            // The update item is visible only when the stored latest version code is greater than
            // 16.
            if (16 < preferenceHub.getConfig().getLatestVersionCode())
                menu.findItem(R.id.update).setVisible(true);
            else
                menu.findItem(R.id.update).setVisible(false);

            // set layout direction
            if (dateFormatter.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                // A scaleX of -1 mirrors the header layout horizontally in right-to-left mode.
                headerLayout.findViewById(R.id.linearLayout).setScaleX(-1);
            }

            // set event listeners
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {
                    // Any drawer state change, such as starting a drag, hides the soft keyboard.
                    inputMethodManager.hideSoftInputFromWindow(drawer.getWindowToken(), 0);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }
            });
            // findViews must come before setupListeners and every listener below, since they all
            // use the fields it fills.
            findViews();
            setupListeners();

            // attach a keyboard listener
            net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(host, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
                @Override
                public void onVisibilityChanged(boolean isOpen) {
                    // check if keyboard opens up
                    if (isOpen) {
                        // With the keyboard open the add button replaces the voice button.
                        addTaskButton.setVisibility(View.VISIBLE);
                        voiceButton.setVisibility(View.GONE);
                    } else {
                        // Closing the keyboard clears the input's focus and brings the voice
                        // button back.
                        newTaskInput.clearFocus();
                        addTaskButton.setVisibility(View.GONE);
                        voiceButton.setVisibility(View.VISIBLE);
                    }
                }
            });

            // set calendar fragment
            calendarContainerId = rootView.findViewById(R.id.fragmentHomeCalender).getId();
            // The first calendar child is committed here; later ones come only from the
            // calendar-change branch.
            calendarFragment = new HomeCalendarFragment();
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(calendarContainerId, calendarFragment, "TAG")
                    .commit();

            // ---------------------   buttons   ---------------------

            // add task button
            addTaskButton.setOnClickListener(new View.OnClickListener() {
                // The first press after install shows the task hint and clears the flag without
                // adding; later presses add the text and end any selection mode.
                @Override
                public void onClick(View view) {
                    // add task to list
                    if (!preferenceHub.getConfig().shouldShowTaskHint()) {
                        // add task
                        addTask(newTaskInput.getText().toString(), false);

                        // finish action mode
                        finishActionMode();
                    } else {
                        // show warning
                        new ReminderNotifier(host, view).notifyTask();
                        preferenceHub.getConfig().setShowTaskHint(false);
                    }
                }
            });

            // add event button
            addEventButton.setOnClickListener(new View.OnClickListener() {
                // Also hint-first. Non-premium users reach the upgrade prompt with code 2 once
                // countEvents() is at or above getPaddingDp(); otherwise ShowEventFragment opens
                // with id 0, the selected date and the typed text as title, and the input is
                // cleared before the page is shown.
                @Override
                public void onClick(View view) {
                    // add event
                    if (!preferenceHub.getConfig().shouldShowEventHint()) {
                        // check availability of the event
                        if (!preferenceHub.getLogin().isPremium() &&
                                eventRepository.countEvents() >= dateFormatter.getPaddingDp())
                            UpgradeDialog.showUpgradePrompt(appContext, 2);
                        else {
                            // create options
                            Bundle bundle = new Bundle();
                            bundle.putLong("id", 0);
                            bundle.putInt("date", CalendarFragment.selectedDate);
                            bundle.putString("title", newTaskInput.getText().toString());
                            // reset input
                            newTaskInput.setText(null);
                            ShowEventFragment eventFragment = new ShowEventFragment();
                            eventFragment.setArguments(bundle);
                            AH.showFragment(eventFragment);
                        }

                        // finish action mode
                        finishActionMode();
                    } else {
                        // show warning
                        new ReminderNotifier(host, view).notifyEvent();
                        preferenceHub.getConfig().setShowEventHint(false);
                    }
                }
            });

            // insert task
            newTaskInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // actionId is not checked, so any editor action adds the task. Passing true makes
                // an empty box do nothing and leaves the keyboard open; returning true marks the
                // action handled.
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    // insert task
                    addTask(newTaskInput.getText().toString(), true);

                    // finish action mode
                    finishActionMode();
                    return true;
                }
            });

            // finish action mode
            newTaskInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the input ends any selection mode in either list.
                    finishActionMode();
                }
            });

            // ---------------------   task list view (listeners)   ---------------------

            // set multi choice listener
            taskListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                // Any earlier mode, possibly the event list's, is finished before this one is
                // stored, so the shared static field tracks one mode at a time; finishing it
                // clears that list's selection.
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // close previous action mode
                    finishActionMode();
                    HomeFragment.actionMode = actionMode;

                    // inflate action mode
                    actionMode.getMenuInflater().inflate(R.menu.list_view_multi_selected, menu);
                    return true;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                    // handle check / uncheck event
                    taskAdapter.toggleSelected(position);
                    actionMode.setTitle(dateFormatter.localizeNumber(taskAdapter.getSelectedCount()) +
                            "  " + resources.getString(R.string.selected));
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    // handle menu click events
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            confirmDeleteTasks();
                            break;

                        case R.id.selectAll:
                            // Select all works as a toggle: when every row is already selected it
                            // clears the selection and closes the mode, otherwise it checks every
                            // row and selects all.
                            if (taskAdapter.isAllSelected()) {
                                taskAdapter.clearSelection();
                                actionMode.finish();
                            } else {
                                // The list's own checks follow, so a later tap unchecks a selected row.
                                for (int i = 0; i < taskAdapter.getCount(); i++)
                                    taskListView.setItemChecked(i, true);
                                taskAdapter.selectAll();
                            }
                            actionMode.setTitle(dateFormatter.localizeNumber(taskAdapter.getSelectedCount()) +
                                    "  " + resources.getString(R.string.selected));
                            break;
                    }
                    // The mode stays open after delete, because confirmDeleteTasks finishes it
                    // only when the user confirms.
                    return false;
                }

                // Returning false tells the mode its menu was not changed.
                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // do nothing
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // clear selection
                    taskAdapter.clearSelection();
                }
            });

            // set item click listener
            taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // Records the row so onViewCreated can apply the detail page's result to it, ends
                // any selection mode, and opens ShowTaskFragment with the task's id and goalId but
                // no date.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // create new reference
                    taskClickedPosition = position;

                    // finish action
                    finishActionMode();

                    // show fragment
                    ShowTaskFragment taskFragment = new ShowTaskFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", taskAdapter.getItems().get(position).getId());
                    bundle.putLong("goalId", goalId);
                    taskFragment.setArguments(bundle);
                    AH.showFragment(taskFragment);
                }
            });

            // ---------------------   event list view (listeners)   ---------------------

            // set multi choice listener
            eventListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    // close previous action mode
                    finishActionMode();
                    // Shares the static field with the task list, so starting one mode closes the
                    // other.
                    HomeFragment.actionMode = actionMode;

                    // inflate action mode
                    actionMode.getMenuInflater().inflate(R.menu.list_view_multi_selected, menu);
                    return true;
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
                    // handle check / uncheck event
                    eventAdapter.toggleSelection(position);
                    actionMode.setTitle(dateFormatter.localizeNumber(eventAdapter.getSelectedCount()) +
                            "  " + resources.getString(R.string.selected));
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    // handle menu click events
                    switch (menuItem.getItemId()) {
                        case R.id.delete:
                            confirmDeleteEvents();
                            break;

                        case R.id.selectAll:
                            // Same select-all toggle as the task list, using the event adapter and
                            // list view.
                            if (eventAdapter.isAllSelected()) {
                                eventAdapter.clearSelection();
                                actionMode.finish();
                            } else {
                                for (int i = 0; i < eventAdapter.getCount(); i++)
                                    eventListView.setItemChecked(i, true);
                                eventAdapter.selectAll();
                            }
                            actionMode.setTitle(dateFormatter.localizeNumber(eventAdapter.getSelectedCount()) +
                                    "  " + resources.getString(R.string.selected));
                            break;
                    }
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // do nothing
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // clear selection
                    eventAdapter.clearSelection();
                }
            });

            // create item click listener
            eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Records the row for onViewCreated, ends any selection mode, and opens
                // ShowEventFragment with the event's id and the selected date.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // create new reference
                    eventClickedPosition = position;

                    // finish action
                    finishActionMode();

                    // create options
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", eventAdapter.getEvents().get(position).getId());
                    bundle.putInt("date", CalendarFragment.selectedDate);

                    // show event activity
                    ShowEventFragment eventFragment = new ShowEventFragment();
                    eventFragment.setArguments(bundle);
                    AH.showFragment(eventFragment);
                }
            });

            // set swipe refresh listener
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // execute() runs the loader on AsyncTask's default serial executor; its
                    // onPostExecute stops the refresh spinner.
                    new TaskLoader(appContext, CalendarFragment.selectedDate).execute();
                }
            });
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        // check back-press
        boolean didClose = false;
        // An open drawer is closed first. Otherwise two presses within 2000 ms exit. For example,
        // a press at 10000 ms followed by one at 11500 ms finishes the activity. A second press at
        // 12500 ms only shows the toast again and restarts the window. Returns true only when the
        // drawer was closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            didClose = true;
        } else if (lastBackPress + 2000 > System.currentTimeMillis()) {
            // finish host activity
            activity.finish();
        } else {
            // show press more
            Toast.makeText(appContext, appContext.getResources().getString(R.string.pressAgainToExit), Toast.LENGTH_SHORT).show();
            lastBackPress = System.currentTimeMillis();
        }

        // check state
        return didClose;
    }

    /**
     * Each drawer item opens its screen, with profile choosing between profile and login pages by
     * login state. The update item opens a market link, and any exception, such as no app to
     * handle the link, shows the error toast. The drawer then closes without animation.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // check item
        switch (item.getItemId()) {
            case R.id.profile:
                if (preferenceHub.getLogin().isLoggedIn())
                    AH.showFragment(new ProfileFragment());
                else
                    AH.showFragment(new LoginFragment());
                break;
            case R.id.clipboards:
                AH.showFragment(new ClipboardsFragment());
                break;
            case R.id.inBox:
                AH.showFragment(new InboxFragment());
                break;
            case R.id.goals:
                AH.showFragment(new GoalsFragment());
                break;
            case R.id.priorities:
                AH.showFragment(new PrioritiesFragment());
                break;
            case R.id.setting:
                AH.showFragment(new SettingsFragment());
                break;
            case R.id.update:
                try {
                    // get market page
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=YOUR_APP_PACKAGE")));
                } catch (Exception e) {
                    // show error
                    Toast.makeText(appContext, resources.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                break;
        }

        // end transition
        drawer.closeDrawer(GravityCompat.START, false);
        // Returning true marks the chosen item as handled.
        return true;
    }

    /**
     * Every item returns true, including ids not listed in the switch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (taskAdapter == null) { // the first load has not finished
            Toast.makeText(appContext, resources.getString(R.string.pleaseWait), Toast.LENGTH_SHORT).show();
            return true;
        }
        // check item
        switch (item.getItemId()) {
            case R.id.showCompletedTasks:
                // Toggles done items in the adapter and sets the menu title to the opposite
                // action; refreshLists updates the header and section visibility for the new
                // count.
                if (taskAdapter.isShowingDone()) {
                    taskAdapter.hideDoneItems();
                    item.setTitle(resources.getString(R.string.showCompletedTasks));
                    refreshLists();
                } else {
                    taskAdapter.addDoneItems();
                    refreshLists();
                    item.setTitle(resources.getString(R.string.hideCompletedTasks));
                }
                break;
            case R.id.date:
                // The sort items only pass a key to setSortOrder; no refreshLists call follows
                // here.
                taskAdapter.setSortOrder("date");
                break;
            case R.id.name:
                taskAdapter.setSortOrder("name");
                break;
            case R.id.priority:
                taskAdapter.setSortOrder("priority");
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up everything later callbacks assume: the context, preferences, repositories, the
        // input manager and the host activity. It also zeroes the static flags of the other
        // screens, so values left from an earlier HomeFragment are not applied to this one.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // initialize variables
        appContext = getContext();
        // The language from preferences is set right after construction, before anything is
        // formatted with it.
        dateFormatter = new SettingsActivity(appContext);
        preferenceHub = PreferenceHub.getInstance(appContext);
        dateFormatter.setLanguage(preferenceHub.getConfig().getLanguage());
        resumed = true;
        goalId = 0;
        taskClickedPosition = 0;
        eventClickedPosition = 0;
        taskRepository = new TaskDao(appContext);
        eventRepository = new EventStore(appContext);
        inputMethodManager = (InputMethodManager) appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        resources = appContext.getResources();
        // Stored statically for hasPermissions, the back handling and the menu invalidation in
        // onViewCreated.
        activity = (AppCompatActivity) getActivity();
        todayClicked = false;
        // Clearing these flags keeps the first onViewCreated switch from touching taskAdapter
        // while it is still null.
        ShowTaskFragment.resultCode = 0;
        ShowTaskFragment.currentTask = null;
        ShowEventFragment.saveResult = 0;
        ShowEventFragment.currentEvent = null;
        SettingsFragment.calendarChanged = false;
        InboxFragment.isCreated = false;
        SubGoalFragment.initialized = false;
        ClipboardsFragment.isCreated = false;
        ProfileFragment.signingOut = false;
        ProfileFragment.nickNameChanged = false;
    }

    // ============================= overridden callbacks ============================================================

    @Override
    public void onPause() {
        // The draft saved here is restored by setupListeners on the next wiring.
        super.onPause();
        // save line
        preferenceHub.getConfig().setDraftTask(newTaskInput.getText().toString());
    }

    @Override
    public void onStop() {
        // resumed is set true in onCreate() and onViewCreated and cleared only here.
        super.onStop();
        // reset flag
        resumed = false;
    }

    // ======================================== inner class ===========================================================================================

    public static class HomeCalendarFragment extends CalendarFragment {

        // ============================= callbacks =======================================================================

        @Override
        public void onDayChanged(final int index, final String dayName) {
            // set day string
            toolbar.setTitle(dayName);

            // finish action mode
            try {
                // Ends the shared action mode directly; this static class cannot call the instance
                // method finishActionMode, and the catch covers a null mode.
                actionMode.finish();
            } catch (Exception ignored) {
            }

            // check if coming from go-to-today click event
            if (HomeFragment.todayClicked) {
                // After a today click the reload waits 200 ms and the title is set only once;
                // otherwise the reload starts at once and the same title is set again 200 ms
                // later.
                new DelayedTask(200) {
                    @Override
                    public void onDelayElapsed() {
                        // getContext is read when the delay ends, not when the day changed.
                        new TaskLoader(HomeCalendarFragment.this.getContext(), CalendarFragment.selectedDate).execute();
                    }
                }.execute();
            } else {
                // refresh lists
                new TaskLoader(getContext(), CalendarFragment.selectedDate).execute();

                // set day again after a delay
                new DelayedTask(200) {
                    @Override
                    public void onDelayElapsed() {
                        // Sets the same day name a second time, 200 ms after the first.
                        toolbar.setTitle(dayName);
                    }
                }.execute();
            }

            // reset var
            HomeFragment.todayClicked = false;
        }

        /**
         * Shows the calendar's title on the home toolbar.
         */
        @Override
        public void onTitleChanged(final String title) {
            // set title
            toolbar.setTitle(title);
        }
    }

    /**
     * After every data change the task list's height is recomputed and the sections refreshed; any
     * exception from refreshLists, such as from a still-null eventAdapter, is swallowed.
     */
    private static class TaskAdapter extends TodoListAdapter {
        TaskAdapter(Context context, int layoutResourceId, List<Schedule> data) {
            super(context, layoutResourceId, data);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // set list height
            SettingsActivity.fitListViewHeight(taskListView);

            // refresh lists
            try {
                refreshLists();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same as TaskAdapter for events: height recomputed and sections refreshed after every change.
     */
    private static class EventAdapter extends EventListAdapter {
        EventAdapter(Context context, int resource, int selectedDay, List<Plan> objects) {
            super(context, resource, selectedDay, objects);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // set list height
            SettingsActivity.fitListViewHeight(eventListView);

            // refresh lists
            try {
                refreshLists();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The second constructor argument is the selected date, stored as selectedDay. It selects both the
     * day's tasks and events and is handed to EventAdapter.
     */
    public static class TaskLoader extends AsyncTask {
        /**
         * The day to load, fixed at construction, so a later calendar change does not alter a load
         * already started.
         */
        private final int selectedDay;
        private Context context;
        private List<Schedule> tasks;
        private List<Plan> events;

        /**
         * Both lists start empty and are replaced by doInBackground.
         */
        public TaskLoader(Context context, int selectedDay) {
            this.tasks = new ArrayList<>();
            this.events = new ArrayList<>();
            this.selectedDay = selectedDay;
            this.context = context;
        }

        // ============================= callbacks =======================================================================

        @Override
        protected Object doInBackground(Object[] objects) {
            // check if repo objects exist
            if (taskRepository == null)
                taskRepository = new TaskDao(appContext);
            // The repositories are rebuilt from appContext, not from this loader's context, when
            // still null.
            if (eventRepository == null)
                eventRepository = new EventStore(appContext);

            // fill variables
            taskRepository.reopen();
            // The event store is opened for the two queries and closed once they finish.
            eventRepository.open();
            tasks = taskRepository.listTasksForDay(selectedDay);
            events = eventRepository.listEventsOn(selectedDay);

            // Runs after the day's tasks are read, still off the main thread.
            taskRepository.notifyPendingCount();
            eventRepository.close();
            return null;
        }

        /**
         * Runs on the main thread, so the views can be touched. New adapters replace the static
         * ones on each load, which drops any earlier selection and clicked positions.
         */
        @Override
        protected void onPostExecute(Object object) {
            // initialize data
            taskAdapter = new TaskAdapter(context, R.layout.adapter_list_view_tasks_home, tasks);
            // selectedDay is handed to the event adapter as well.
            eventAdapter = new EventAdapter(context, R.layout.adapter_list_view_event, selectedDay, events);

            // set adapters to list views
            taskListView.setAdapter(taskAdapter);
            eventListView.setAdapter(eventAdapter);

            // refresh lists
            refreshLists();

            // set list height
            SettingsActivity.fitListViewHeight(taskListView);
            // Both lists are resized after refreshLists has set the sections' visibility.
            SettingsActivity.fitListViewHeight(eventListView);

            // stop refreshing
            swipeRefresh.setRefreshing(false);
        }
    }
}

/*
 * Edits one task, which may be new, made from a quick note, due today or already stored, and
 * writes it back when the screen stops. onCreate must run before onCreateView because it sets up
 * the context, activity, settings and number formatter that every later step reads. onCreateView
 * reads the arguments, builds or loads the static currentTask and snapshots it into originalTask,
 * then binds and fills the views and attaches listeners. The picker dialogs and the menu change
 * currentTask directly and refresh the views. onStop calls saveTask, which inserts or updates
 * through TaskDao and records the outcome in the static resultCode. Clipboard mode holds an entry
 * with no due date; "add to calendar" leaves that mode and the discard menu item returns to it.
 */
package com.elvolor.tiktim.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.DatePickerDialog;
import com.elvolor.tiktim.dialog.GoalDialog;
import com.elvolor.tiktim.dialog.PriorityDialog;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

/**
 * Views are looked up in bindViews; the task's state lives in currentTask. Back navigation is
 * allowed only once isPastStartupDelay reports true.
 */
public class ShowTaskFragment extends ThrottledFragment {

    /**
     * The title, description and location fields are copied into currentTask only by
     * saveTextFields, which runs from saveTask and before sharing. Typing alone does not change
     * the task.
     */
    private EditText titleInput;
    /**
     * Static, so it stays readable after this fragment is gone. It is reset to 0 each time the
     * view is built, then set to 1 after an insert, 3 after an update (a task inserted on this
     * screen stays at 1) and 2 after a delete.
     */
    public static int resultCode;
    private EditText locationInput;
    private EditText descriptionInput;
    /**
     * The day name, day of month and month texts and equalText are recoloured together by
     * setTextColors. Grey shows the task has no due date and the primary colour shows it has one.
     */
    private TextView dueDayText;

    private TextView dueDayOfMonthText;
    private TextView equalText;

    private TextView dueMonthText;
    private TextView hourText;
    private TextView minuteText;
    private TextView priorityText;

    /**
     * Shown and hidden together with reminderLayout, so the separator appears only while a
     * reminder is on.
     */
    private TextView commaText;
    private TextView addReminderText;
    private TextView goalText;

    /**
     * Clicking this text reopens RepeatPicker at the current repeat end day.
     */
    private TextView dailyRepetitionText;
    /**
     * Tapping this text leaves clipboard mode and shows the date, reminder and goal section.
     */
    private TextView addToCalendarText;
    private GridLayout dueDateGrid;
    private LinearLayout reminderLayout;
    private CheckBox doneCheckBox;

    private LinearLayout goalLayout;
    private LinearLayout addReminderLayout;
    private LinearLayout mainLayout;
    private LinearLayout dailyRepetitionLayout;
    private View rootView;
    /**
     * The background switches between bell_off while a reminder is set, when a tap removes it, and
     * ic_bell while none is set.
     */
    private View bellView;
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * Indexed directly by priority in populateViews and PriorityPicker, so every priority value
     * must be a valid index into the arrayABCD resource.
     */
    private String[] priorityNames;
    /**
     * Starts from the "isClipboard" argument, is cleared by the add-to-calendar click and is set
     * again by the discard menu item. The keyboard listener uses it to decide which section to
     * hide.
     */
    private boolean clipboardMode;

    /**
     * 0 means a new task, and 12345 and 8462375 are handled as unsaved tasks built in
     * onCreateView. Any other value is a stored id. saveTask replaces it with the inserted row's
     * id, so a later stop updates that row instead of inserting a second one.
     */
    private long taskId;
    public static Schedule currentTask;
    /**
     * The baseline for saveTask's isSameAs check. It is copied after setup in onCreateView and
     * again after each insert, so a stop with no edits writes nothing.
     */
    private Schedule originalTask;
    private TaskDao taskDao;
    /**
     * When true, the goal row only shows a toast. onCreate resets it to false, and a non-zero
     * goalId argument sets it.
     */
    private boolean goalLocked;
    private ScrollView scrollView;
    private PreferenceHub settings;
    /**
     * Loaded in populateViews. The click and keyboard listeners that start it run only after that.
     */
    private Animation upAnimation;
    private Context context;
    /**
     * Used here only to localise numbers and read the layout direction. Its digit style is set in
     * onCreate from the Latin-digits preference.
     */
    private SettingsActivity timeFormatter;
    /**
     * Null until onCreateOptionsMenu runs. Many listeners and pickers call findItem on it, so they
     * depend on the menu having been created.
     */
    private Menu optionsMenu;

    /**
     * Must run after rootView is inflated and after currentTask is built, because the clipboard
     * branch below changes currentTask.
     */
    private void bindViews() {
        titleInput = rootView.findViewById(R.id.etTitle);
        locationInput = rootView.findViewById(R.id.etLocation);
        descriptionInput = rootView.findViewById(R.id.etDescription);
        dueDayText = rootView.findViewById(R.id.tvDueDay);
        dueDayOfMonthText = rootView.findViewById(R.id.tvDueDayOfMonth);
        dueMonthText = rootView.findViewById(R.id.tvDueMonth);
        hourText = rootView.findViewById(R.id.tvHourOfDay);
        minuteText = rootView.findViewById(R.id.tvMinute);
        priorityText = rootView.findViewById(R.id.tvPriority);
        reminderLayout = rootView.findViewById(R.id.llTime);
        dueDateGrid = rootView.findViewById(R.id.glDueDate);
        doneCheckBox = rootView.findViewById(R.id.cbDone);
        equalText = rootView.findViewById(R.id.tvEqual);
        commaText = rootView.findViewById(R.id.tvComma);
        goalText = rootView.findViewById(R.id.tvGoal);
        addReminderText = rootView.findViewById(R.id.tvAddReminder);
        mainLayout = rootView.findViewById(R.id.linearLayout);
        goalLayout = rootView.findViewById(R.id.llGoal);
        addReminderLayout = rootView.findViewById(R.id.llAddReminder);
        scrollView = rootView.findViewById(R.id.scrollView);
        bellView = rootView.findViewById(R.id.viewBell);
        dailyRepetitionLayout = rootView.findViewById(R.id.llDaily);
        dailyRepetitionText = rootView.findViewById(R.id.tvToday);
        addToCalendarText = rootView.findViewById(R.id.tvAddToCalender);

        if (taskId == 0) {
            // A new task opens with the cursor in the title. showKeyboard posts its work so the
            // keyboard is requested once the view is attached.
            titleInput.requestFocus();
            showKeyboard();
        }

        // A clipboard entry carries no due date: its due time millis is zeroed, its type is
        // forced to 1, and the date row is greyed and disabled.
        if (clipboardMode) {
            addToCalendarText.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
            dueDateGrid.setEnabled(false);
            setTextColors(R.color.darker_gray);
            doneCheckBox.setEnabled(false);
            currentTask.setType(1);
            currentTask.getDueTime().setMillis(0);
        }

    }

    /**
     * Stores done as 1 or 0. It is attached after populateViews, so checking the box for a task
     * loaded as done does not fire it. Later setChecked calls, such as the one in
     * updateDailyRepetitionText, do fire it.
     */
    private void setupDoneListener() {
        doneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Only for a new task (taskId 0) that repeats daily. Marking it done switches
                    // the repetition off, using the same marker value as removeFromCalendar and the
                    // menu handler, and resets the menu title to match.
                    if (taskId == 0 && currentTask.isRepeating()) {
                        // 2440588 marks the repetition as switched off
                        currentTask.getRepeatUntil().setJulianDay(2440588);
                        optionsMenu.findItem(R.id.dailyRepetition).setTitle(context.getResources().getString(R.string.dailyRepetition));
                        dailyRepetitionLayout.setVisibility(View.GONE);
                    }
                    currentTask.setDone(1);
                } else {
                    currentTask.setDone(0);
                }
            }
        });
    }

    /**
     * Colours only the date texts. The hour and minute texts keep their own colour.
     */
    private void setTextColors(int colorRes) {
        dueDayText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, colorRes));
        dueDayOfMonthText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, colorRes));
        dueMonthText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, colorRes));
        equalText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, colorRes));

    }

    private void setupPriorityListener() {

        priorityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts on the current priority. Its onPrioritySelected writes the
                // choice back.
                new PriorityPicker(context, currentTask.getPriority()).showPriorities();
            }
        });
    }

    /**
     * Maps priority 0 to red, 1 to purple and 2 to the primary colour. Any other value is grey, so
     * priority 3 shows grey.
     */
    private void updatePriorityColor() {
        switch (currentTask.getPriority()) {
            case 0:
                priorityText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.red));
                break;
            case 1:
                priorityText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.holo_purple));
                break;
            case 2:
                priorityText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary));
                break;
            default:
                priorityText.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.darker_gray));
                break;
        }
    }

    private void pickReminderTime() {
        // The picker opens at the current time when there is no reminder (reminder 0), otherwise
        // at the stored reminder time.
        CalendarDate mCalendarDate;
        if (currentTask.getReminder() == 0)
            mCalendarDate = new CalendarDate();
        else mCalendarDate = currentTask.getDueTime();

        // onTimeSet stores the time and switches the bell and texts. ReminderTimePicker.onClick
        // then refreshes the hour and minute texts from the stored values.
        new ReminderTimePicker(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                // With no due date yet (millis 0), the due time is first seeded from the created
                // moment, so the picked hour and minute land on a real day.
                if (currentTask.getDueTime().getMillis() == 0) {
                    currentTask.getDueTime().copyFrom(currentTask.getCreatedMoment());
                }
                commaText.setVisibility(View.VISIBLE);
                reminderLayout.setVisibility(View.VISIBLE);
                bellView.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.bell_off));
                addReminderText.setText(context.getResources().getString(R.string.removeReminder));
                // Only hour and minute are replaced, so the day already in the due time, or the
                // one just seeded from the created moment, stays.
                currentTask.getDueTime().setHour(hourOfDay);
                currentTask.getDueTime().setMinute(minute);
                currentTask.setReminder(1);
            }
        }, mCalendarDate.getHour(), mCalendarDate.getMinute(), true).show();
    }

    /**
     * Copies the three fields as typed, so empty fields become empty strings and are not nulls.
     */
    private void saveTextFields() {
        currentTask.setTitle(titleInput.getText().toString());
        currentTask.setDescription(descriptionInput.getText().toString());
        currentTask.setLocation(locationInput.getText().toString());
    }

    /**
     * A new task with both title and description empty is not stored. An empty title is replaced
     * by the truncated description; once inserted the task counts as existing. An existing task is
     * written only if it differs from the snapshot, and a blanked title falls back to the original
     * one; a task just deleted (resultCode 2) is not written back. The DAO is reopened before every
     * write.
     */
    private void saveTask() {
        // Text fields are read first, so the empty-title and isSameAs checks below see what the
        // user typed.
        saveTextFields();
        // The three ids for tasks not yet in the database.
        if (taskId == 0 || taskId == 12345 || taskId == 8462375) {
            if (currentTask.getTitle().equals("") && currentTask.getDescription().equals(""))
                return;

            if (currentTask.getTitle().equals("")) {
                currentTask.setTitle(SettingsActivity.truncateToLimit(currentTask.getDescription()));
            }
            taskDao.reopen();
            // An existing-task stop that follows updates the same row. For example, a new task
            // with an empty title and description "Buy milk" is inserted with the truncated
            // description as title, resultCode becomes 1 and taskId becomes the new row id.
            taskDao.insertTask(currentTask);
            taskDao.notifyPendingCount();
            resultCode = 1;
            // From here on the stored task is edited, as if opened from the list: a later stop
            // updates it.
            taskId = currentTask.getId();
            // currentTask is swapped for the reloaded object, so anything still holding the old
            // reference no longer sees later edits.
            currentTask = taskDao.findTaskWithGoal(taskId);
            originalTask.copyFrom(currentTask);
        } else {
            // Reached for stored tasks, and for new ones after their first insert.
            if (resultCode != 2 && !currentTask.isSameAs(originalTask)) {
                if (currentTask.getTitle().equals("")) {
                    currentTask.setTitle(originalTask.getTitle());
                }

                taskDao.reopen();
                taskDao.updateTask(currentTask);
                taskDao.notifyPendingCount();
                // A task inserted on this screen stays reported as inserted.
                if (resultCode != 1)
                    resultCode = 3;
            }
        }
    }

    /**
     * The picker starts on the due day, or on the created day when there is no due date (millis
     * 0). DueDatePicker.onValueChanged checks the chosen day and stores it.
     */
    private void setupDueDateListener() {
        dueDateGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (currentTask.getDueTime().getMillis() == 0) {
                    new DueDatePicker(context, currentTask.getCreatedMoment().toJulianDay(), settings.getConfig().getCalendarType()).open();
                } else {
                    new DueDatePicker(context, currentTask.getDueTime().toJulianDay(), settings.getConfig().getCalendarType()).open();
                }
            }
        });
    }

    /**
     * Answering yes only drops the reminder (reminder 0). The due date, goal and repetition are
     * kept, unlike removeFromCalendar.
     */
    private void confirmRemoveReminder() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.removeReminderQ));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                currentTask.setReminder(0);
                reminderLayout.setVisibility(View.GONE);
                commaText.setVisibility(View.GONE);
                addReminderText.setText(context.getResources().getString(R.string.addReminder));
                bellView.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_bell));
            }
        });
        // "No" only closes the dialog and leaves the reminder as it is.
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.create().show();
    }

    /**
     * Builds "daily, until  <day> <month name>" and appends the year only when the end
     * year differs from the due date's year. Calendar type 0 uses Gregorian dates and any other
     * value uses Persian. A new task's done box is unchecked whenever this runs with repetition
     * on.
     */
    private void updateDailyRepetitionText() {
        String text;
        if (currentTask.isRepeating()) {
            dailyRepetitionLayout.setVisibility(View.VISIBLE);
            // The two spaces after "until" are part of the built text.
            text = context.getResources().getString(R.string.daily) + context.getResources().getString(R.string.comma) + " " + context.getResources().getString(R.string.until) + "  ";

            if (settings.getConfig().getCalendarType() != 0) {

                text += timeFormatter.localizeNumber(currentTask.getRepeatUntil().toLocalizedPersian(context).getDay())
                        + " " + currentTask.getRepeatUntil().toLocalizedPersian(context).getMonthName();

                // The year is added only when the repeat end falls in a different year from the
                // due date. For example, an end one year after the due year shows day, month and
                // year, while an end in the same year shows only day and month.
                if (currentTask.getRepeatUntil().getYear() != currentTask.getDueTime().getYear())
                    text += " " + timeFormatter.localizeNumber(currentTask.getRepeatUntil().toLocalizedPersian(context).getYear());

            } else {
                text += timeFormatter.localizeNumber(currentTask.getRepeatUntil().toLocalizedGregorian(context).getDay())
                        + " " + currentTask.getRepeatUntil().toLocalizedGregorian(context).getMonthName();
                if (currentTask.getRepeatUntil().getYear() != currentTask.getDueTime().getYear())
                    text += " " + timeFormatter.localizeNumber(currentTask.getRepeatUntil().toLocalizedGregorian(context).getYear());
            }
            // Unchecking fires the done listener, so a new repeating task is reset to done 0 here.
            if (taskId == 0)
                doneCheckBox.setChecked(false);
            dailyRepetitionText.setText(text);
        } else {
            dailyRepetitionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With a goal set, this clears the due date, repetition and reminder, greys the date row and
     * hides its own menu item. The item is made visible only when the task has a goal.
     */
    private void removeFromCalendar() {
        if (currentTask.getGoalId() == 0) {
        } else {
            currentTask.getDueTime().setMillis(0);
            // Repetition needs a due date, so it is switched off with the same marker day used
            // elsewhere.
            if (currentTask.isRepeating()) {
                currentTask.getRepeatUntil().setJulianDay(2440588);
                dailyRepetitionLayout.setVisibility(View.GONE);
                optionsMenu.findItem(R.id.dailyRepetition).setTitle(context.getResources().getString(R.string.dailyRepetition));
            }
            currentTask.setReminder(0);
            setTextColors(R.color.darker_gray);
            reminderLayout.setVisibility(View.GONE);
            commaText.setVisibility(View.GONE);
            optionsMenu.findItem(R.id.removeFromCalender).setVisible(false);
            addReminderText.setText(context.getResources().getString(R.string.addReminder));
            bellView.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_bell));
        }
    }

    private void showKeyboard() {

        // Posting defers the focus and keyboard request until the view is laid out. The null check
        // covers a missing input method service.
        titleInput.post(new Runnable() {
            @Override
            public void run() {
                titleInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(titleInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pages_fragment_show_task_main, container, false);

        // Reset on every build, so resultCode only reflects what happens on this screen.
        resultCode =0;
        Bundle bundle = getArguments();
        // Arguments must be set; getLong and getBoolean are called on the bundle without a null
        // check.
        taskId = bundle.getLong("id", 0);
        long goal_id = bundle.getLong("goalId", 0);
        // The default is computed eagerly, so today's Julian day is used when no "date" argument
        // is given.
        int initialDate = bundle.getInt("date", new CalendarDate().toJulianDay());

        clipboardMode = bundle.getBoolean("isClipboard", false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (clipboardMode) {
            // Four titles: new or existing, clipboard entry or task.
            if (taskId == 0)
                toolbar.setTitle(context.getResources().getString(R.string._newClipboard));
            else
                toolbar.setTitle(context.getResources().getString(R.string.clipboard));
        } else {
            if (taskId == 0)
                toolbar.setTitle(context.getResources().getString(R.string.newTask));
            else
                toolbar.setTitle(context.getResources().getString(R.string.task));
        }
        activity.setSupportActionBar(toolbar);
        // The back arrow points left in left-to-right layouts and right otherwise.
        if (timeFormatter.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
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

        // Loaded before populateViews, which indexes it by priority.
        priorityNames = context.getResources().getStringArray(R.array.arrayABCD);
        originalTask = new Schedule();

        taskDao = new TaskDao(context);
        // The DAO is opened here because the stored-task branch below reads from it.
        taskDao.reopen();


        // A new task takes its due date from the "date" argument, which defaults to today's Julian
        // day. With a non-zero goalId it starts without a due date, the goal is locked, and
        // ShowGoalFragment.goal must already be set. The last setGoalId wins, so the task ends
        // up holding the id of ShowGoalFragment.goal.
        if (taskId == 0) {

            currentTask = new Schedule();
            currentTask.getDueTime().setJulianDay(initialDate);
            currentTask.setGoalId(goal_id);
            if (currentTask.getGoalId() != 0) {
                goalLocked = true;
                currentTask.getDueTime().setMillis(0);
                currentTask.setGoalStart(ShowGoalFragment.goal.getStartDate());
                currentTask.setGoalEnd(ShowGoalFragment.goal.getEndDate());
                currentTask.setGoalId(ShowGoalFragment.goal.getId());
            }

        } else if (taskId == 12345) {
            // task created from the quick note
            currentTask = new Schedule();
            currentTask.copyFromRecord(QuickNoteFragment.currentNote);

        } else if (taskId == 8462375) {
            // new task due today
            currentTask = new Schedule();
            currentTask.getDueTime().setJulianDay(new CalendarDate().toJulianDay());

        } else {
            // A stored task is loaded with its goal data from the DAO.
            currentTask = taskDao.findTaskWithGoal(taskId);
            if (goalLocked) {
                currentTask.setGoalStart(ShowGoalFragment.goal.getStartDate());
                currentTask.setGoalEnd(ShowGoalFragment.goal.getEndDate());
            }
        }

        // Any non-zero goalId argument locks the goal row, also for a stored task.
        if (goal_id != 0) {
            goalLocked = true;
        }

        // Snapshot taken after every branch above has adjusted currentTask, so saveTask treats
        // those adjustments as the starting state rather than edits. The clipboard-mode changes
        // made later in bindViews (type 1, due date cleared) do count as edits.
        originalTask.copyFrom(currentTask);

        // Order matters: views must be bound before populateViews fills them, and the done
        // listener is attached after filling so that the initial check state does not change the
        // task.
        bindViews();
        populateViews();
        setupDoneListener();
        setupDueDateListener();
        setupPriorityListener();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Kept in optionsMenu for the listeners and pickers that show or hide items later.
        inflater.inflate(R.menu.act_show_task, menu);
        optionsMenu = menu;

        // "Remove from calendar" is offered only for a task that has both a goal and a due date.
        if (currentTask.getGoalId() == 0 || currentTask.getDueTime().getMillis() == 0)
            menu.findItem(R.id.removeFromCalender).setVisible(false);

        // A task that is not stored yet, new or made from a note, has nothing to delete or share.
        if (taskId == 0 || taskId == 12345 || taskId == 8462375) {
            menu.findItem(R.id.delete).setVisible(false);
            menu.findItem(R.id.share).setVisible(false);
        }

        // A clipboard entry cannot repeat. The add-to-calendar click shows the item again.
        if (clipboardMode)
            menu.findItem(R.id.dailyRepetition).setVisible(false);

        // The item toggles: its title reads "off" while a repetition is set.
        if (currentTask.isRepeating())
            menu.findItem(R.id.dailyRepetition).setTitle(context.getResources().getString(R.string.dailyRepetitionOff));
        else
            menu.findItem(R.id.dailyRepetition).setTitle(context.getResources().getString(R.string.dailyRepetition));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Visibility is checked again on each selection, because pickers may have cleared the goal
        // or the due date since the menu was built.
        if (currentTask.getGoalId() == 0 || currentTask.getDueTime().getMillis() == 0)
            optionsMenu.findItem(R.id.removeFromCalender).setVisible(false);
        switch (item.getItemId()) {
            case R.id.dailyRepetition: {
                // Repetition needs a due date. If one is set, the item either switches repetition
                // off or opens RepeatPicker at the due day.
                if (currentTask.getDueTime().getMillis() == 0) {
                    Toast.makeText(context, getResources().getString(R.string.pleaseAssignADueDateOnThisTask), Toast.LENGTH_SHORT).show();
                } else if (currentTask.isRepeating()) {
                    currentTask.getRepeatUntil().setJulianDay(2440588);
                    item.setTitle(context.getResources().getString(R.string.dailyRepetition));
                    dailyRepetitionLayout.setVisibility(View.GONE);
                } else {
                    new RepeatPicker(context, currentTask.getDueTime().toJulianDay(), settings.getConfig().getCalendarType()).open();
                }
                break;
            }
            case R.id.share: {
                // Text fields are copied first, so the subject and summary include unsaved typing.
                // Sharing is hidden for unsaved tasks.
                saveTextFields();
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, currentTask.getTitle());
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, Schedule.buildSummary(context, currentTask));
                startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));
                break;
            }

            case R.id.delete:
                confirmDelete();
                break;
            case R.id.discard: {
                // Cursors are hidden only when the keyboard is closed. While it is open, the
                // keyboard listener shows them.
                if (!net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.isKeyboardVisible(activity)) {
                    titleInput.setCursorVisible(false);
                    descriptionInput.setCursorVisible(false);
                    locationInput.setCursorVisible(false);
                }
                // Discard turns the task back into a clipboard entry of type 1 with no reminder,
                // goal, repetition or due date. The done box is unchecked, which sets done 0
                // through its listener, and then disabled. The item hides itself until the
                // add-to-calendar click shows it again.
                item.setVisible(false);
                currentTask.getRepeatUntil().setJulianDay(2440588);
                clipboardMode = true;
                currentTask.setType(1);

                currentTask.setReminder(0);
                reminderLayout.setVisibility(View.GONE);
                commaText.setVisibility(View.GONE);
                addReminderText.setText(context.getResources().getString(R.string.addReminder));
                bellView.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_bell));

                goalText.setText(context.getResources().getString(R.string.none));
                goalText.setAlpha(0.5f);
                currentTask.setGoalId(0);
                optionsMenu.findItem(R.id.removeFromCalender).setVisible(false);

                dailyRepetitionLayout.setVisibility(View.GONE);
                currentTask.setReminder(0);
                currentTask.setGoalId(0);
                doneCheckBox.setChecked(false);
                currentTask.getDueTime().setMillis(0);

                doneCheckBox.setEnabled(false);
                dueDateGrid.setEnabled(false);
                mainLayout.setVisibility(View.GONE);
                setTextColors(R.color.darker_gray);
                optionsMenu.findItem(R.id.dailyRepetition).setVisible(false);
                mainLayout.setVisibility(View.GONE);

                addToCalendarText.setVisibility(View.VISIBLE);
                // After the section is hidden, the add-to-calendar text slides in and the view
                // scrolls to the top once the layout has changed.
                addToCalendarText.startAnimation(upAnimation);
                addToCalendarText.post(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);

                    }
                });
            }
            break;

            case R.id.removeFromCalender:

                removeFromCalendar();
                break;
        }

        // Returns true for every item, including ids that no case handles.
        return true;
    }

    /**
     * Fills every view from currentTask and attaches the remaining listeners. The shown date is
     * the due date, or the greyed created moment when there is none.
     */
    private void populateViews() {

        titleInput.setText(currentTask.getTitle());
        priorityText.setText(priorityNames[currentTask.getPriority()]);
        locationInput.setText(currentTask.getLocation());
        descriptionInput.setText(currentTask.getDescription());
        // bindViews made addToCalendarText visible. A new clipboard entry hides it again, because
        // the keyboard opens for the title at once.
        if (clipboardMode) {
            mainLayout.setVisibility(View.GONE);
            if (taskId == 0)
                addToCalendarText.setVisibility(View.GONE);
            else
                addToCalendarText.setVisibility(View.VISIBLE);
        }

        addToCalendarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving clipboard mode offers discard as the way back and reverses the greying
                // and disabling that clipboard mode applies.
                optionsMenu.findItem(R.id.discard).setVisible(true);

                view.setVisibility(View.GONE);
                clipboardMode = false;
                doneCheckBox.setEnabled(true);
                dueDateGrid.setEnabled(true);
                mainLayout.setVisibility(View.VISIBLE);
                mainLayout.startAnimation(upAnimation);
                setTextColors(R.color.colorPrimary);
                optionsMenu.findItem(R.id.dailyRepetition).setVisible(true);
                mainLayout.post(new Runnable() {
                                    public void run() {
                                        scrollView.fullScroll(View.FOCUS_UP);
                                    }
                                }
                );

                currentTask.getDueTime().setMillis(currentTask.getId());

            }
        });


        // Loaded before any listener above can run, since those run only on clicks.
        upAnimation = AnimationUtils.loadAnimation(context, R.anim.up);

        final CalendarDate mCalendarDate;
        // A copy is made, so the hour and minute texts below come from the due time or, without
        // one, from the created moment.
        if (currentTask.getDueTime().getMillis() == 0) {
            mCalendarDate = new CalendarDate(currentTask.getCreatedMoment());
            setTextColors(R.color.darker_gray);
        } else
            mCalendarDate = new CalendarDate(currentTask.getDueTime());

        // The time row and its comma appear only when reminder is 1.
        if (currentTask.getReminder() == 1) {
            commaText.setVisibility(View.VISIBLE);
            reminderLayout.setVisibility(View.VISIBLE);
        }

        if (currentTask.getGoalId() != 0) {
            goalText.setText(currentTask.getGoalTitle());
            goalText.setAlpha(1f);
        } else {
            goalText.setText(context.getResources().getString(R.string.none));
            goalText.setAlpha(0.5f);
        }

        if (currentTask.isRepeating()) {
            dailyRepetitionLayout.setVisibility(View.VISIBLE);
        } else
            dailyRepetitionLayout.setVisibility(View.GONE);

        dailyRepetitionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RepeatPicker(context, currentTask.getRepeatUntil().toJulianDay(), settings.getConfig().getCalendarType()).open();
            }
        });

        // Sets the repetition text. It is called again by RepeatPicker whenever the end day
        // changes.
        updateDailyRepetitionText();


        if (currentTask.getReminder() == 1) {
            bellView.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.bell_off));
            addReminderText.setText(context.getResources().getString(R.string.removeReminder));
        } else {
            bellView.setBackground(android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.ic_bell));
            addReminderText.setText(context.getResources().getString(R.string.addReminder));
        }
        updatePriorityColor();

        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickReminderTime();
            }
        });

        // Hour and minute are filled even when no reminder is set, while the row stays hidden.
        hourText.setText(timeFormatter.localizeNumberPadded(mCalendarDate.getHour()));
        minuteText.setText(timeFormatter.localizeNumberPadded(mCalendarDate.getMinute()));

        // Calendar type 0 shows Gregorian names and any other value shows Persian ones, matching
        // DueDatePicker.
        if (settings.getConfig().getCalendarType() == 0) {
            final LocalizedGregorianDate gregorian = mCalendarDate.toLocalizedGregorian(context);
            dueDayText.setText(gregorian.getLocalizedDayName(settings));
            dueDayOfMonthText.setText(timeFormatter.localizeNumber(gregorian.getDay()));
            dueMonthText.setText(gregorian.getMonthName());
        } else {
            final LocalizedPersianDate persian = mCalendarDate.toLocalizedPersian(context);
            dueDayText.setText(persian.getLocalizedDayName(settings));
            dueDayOfMonthText.setText(timeFormatter.localizeNumber(persian.getDay()));
            dueMonthText.setText(persian.getMonthName());
        }

        // Only a done task is checked here. The listener attached later keeps done in step with
        // the box.
        if (currentTask.getDone() == 1) {
            doneCheckBox.setChecked(true);
        }

        // One button toggles the reminder: it adds one through the time picker or asks before
        // removing it.
        addReminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentTask.getReminder() == 0) {

                    pickReminderTime();

                } else {
                    confirmRemoveReminder();
                }
            }
        });

        goalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A goal fixed by the goalId argument cannot be changed on this screen.
                if (goalLocked) {
                    Toast.makeText(context, context.getResources().getString(R.string.canNotChangeGoal), Toast.LENGTH_SHORT).show();
                    return;
                }

                new GoalPicker(context, currentTask.getGoalId()).showGoals();
            }
        });

        titleInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Clears the title when a lone space is typed into an empty title. charAt on empty
            // text throws, and the empty catch absorbs it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    if (before == 0 && s.charAt(0) == ' ' && s.length() == 1) {
                        titleInput.setText(null);
                    }
                } catch (Exception e) {
                }
            }
        });

        // While the keyboard is open, the lower section is hidden to leave room for the fields.
        // When it closes, the section slides back and the view scrolls to the top. In clipboard
        // mode the add-to-calendar text does this instead, except for new entries (taskId 0),
        // where it stays hidden.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(activity, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                titleInput.setCursorVisible(visible);
                descriptionInput.setCursorVisible(visible);
                locationInput.setCursorVisible(visible);
                if (!clipboardMode) {
                    if (visible)
                        mainLayout.setVisibility(View.GONE);
                    else {
                        mainLayout.setVisibility(View.VISIBLE);
                        mainLayout.startAnimation(upAnimation);
                        mainLayout.post(new Runnable() {
                                            public void run() {
                                                scrollView.fullScroll(ScrollView.FOCUS_UP);

                                            }
                                        }
                        );
                    }
                } else {
                    if (visible)
                        addToCalendarText.setVisibility(View.GONE);
                    else {
                        if (taskId != 0) {
                            addToCalendarText.setVisibility(View.VISIBLE);
                            addToCalendarText.startAnimation(upAnimation);
                            addToCalendarText.post(new Runnable() {
                                                       public void run() {
                                                           scrollView.fullScroll(ScrollView.FOCUS_UP);

                                                       }
                                                   }
                            );

                        }
                    }
                }
            }
        });

    }

    /**
     * Runs before onCreateView and sets the context, activity, formatter and settings that all
     * later code reads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();
        timeFormatter = new SettingsActivity(context);
        settings = PreferenceHub.getInstance(context);
        timeFormatter.setUseLatinDigits(settings.getConfig().isLatinDigitsEnabled());
        goalLocked = false;
    }

    /**
     * Deletes after a yes. resultCode 2 keeps the following onStop from writing the deleted task
     * back, and onBackPressed then leaves the screen.
     */
    public void confirmDelete() {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.areYouSure));
        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                taskDao.deleteTask(currentTask);
                taskDao.notifyPendingCount();
                resultCode =2;

                activity.onBackPressed();
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });


        builder.create().show();
    }

    private class DueDatePicker extends DatePickerDialog {

        /**
         * The two false flags separate this picker from RepeatPicker, which passes true for the
         * first one.
         */
        DueDatePicker(Context context, int julianDay, int mode) {
            super(context, julianDay, mode, false, false);
        }

        /**
         * Without a goal (goal id 0) any day is accepted. With a goal the day must lie in the
         * inclusive range from getGoalStart to getGoalEnd. For example, with 2459000 to 2459010 both
         * ends are accepted and 2459011 is refused with a toast, leaving the due date and the
         * texts unchanged.
         */
        @Override
        public void onValueChanged(int julianDay) {

            boolean valueAccepted = true;

            if (currentTask.getGoalId() == 0) {
                currentTask.getDueTime().setJulianDay(julianDay);
                setTextColors(R.color.colorPrimary);
            } else {

                if (julianDay >= currentTask.getGoalStart().toJulianDay() &&
                        julianDay <= currentTask.getGoalEnd().toJulianDay()) {
                    currentTask.getDueTime().setJulianDay(julianDay);
                    setTextColors(R.color.colorPrimary);
                    // A due day within the goal range makes "remove from calendar" available.
                    optionsMenu.findItem(R.id.removeFromCalender).setVisible(true);
                } else {
                    Toast.makeText(context, context.getResources().getString(R.string.taskDueDateCanNotBeOutOfGoalsIntervalOfTime), Toast.LENGTH_LONG).show();
                    valueAccepted = false;
                }
            }

            // A refused day leaves the shown texts untouched. An accepted one redraws the day
            // name, zero-padded day and month in the configured calendar.
            if (valueAccepted) {
                if (settings.getConfig().getCalendarType() == 0) {
                    LocalizedGregorianDate currentGregorianDate = currentTask.getDueTime().toLocalizedGregorian(context);
                    dueDayText.setText(currentGregorianDate.getLocalizedDayName(settings));
                    dueDayOfMonthText.setText(timeFormatter.localizeNumberPadded(currentGregorianDate.getDay()));
                    dueMonthText.setText(currentGregorianDate.getMonthName());

                } else {
                    LocalizedPersianDate currentPersianDate = currentTask.getDueTime().toLocalizedPersian(context);
                    dueDayText.setText(currentPersianDate.getLocalizedDayName(settings));
                    dueDayOfMonthText.setText(timeFormatter.localizeNumberPadded(currentPersianDate.getDay()));
                    dueMonthText.setText(currentPersianDate.getMonthName());
                }
            }

        }

    }

    private class PriorityPicker extends PriorityDialog {

        PriorityPicker(final Context context, int priorityIndex) {
            super(context, priorityIndex, false);
        }

        @Override
        public void onPrioritySelected(final int priorityIndex) {
            // Stored and shown together. updatePriorityColor reads the new priority back from
            // currentTask.
            currentTask.setPriority(priorityIndex);
            priorityText.setText(priorityNames[priorityIndex]);
            updatePriorityColor();
        }
    }

    private class GoalPicker extends GoalDialog {

        GoalPicker(Context context, long goalId) {

            // Starts with the task's current goal id, which is 0 when the task has none.
            super(context, goalId, false, false);
        }

        @Override
        public void onGoalSelected(Routine selectedGoal) {
            // A selected goal with timestamp 0 means "none". Clearing the goal while there is no
            // due date gives the task a due date from its created moment and shows the date row as active.
            if (selectedGoal.getId() != 0) {
                // A real goal stores its start and end, which DueDatePicker then uses as the
                // allowed range. A due date already outside that range is not moved.
                goalText.setText(selectedGoal.getTitle());
                goalText.setAlpha(1f);
                currentTask.setGoalId(selectedGoal.getId());
                optionsMenu.findItem(R.id.removeFromCalender).setVisible(true);
                currentTask.setGoalStart(selectedGoal.getStartDate());
                currentTask.setGoalEnd(selectedGoal.getEndDate());
            } else {
                goalText.setText(context.getResources().getString(R.string.none));
                goalText.setAlpha(0.5f);
                currentTask.setGoalId(0);
                optionsMenu.findItem(R.id.removeFromCalender).setVisible(false);
                // Without a goal, the task still needs a day to show, so the created day becomes
                // its due date.
                if (currentTask.getDueTime().getMillis() == 0) {
                    currentTask.getDueTime().setJulianDay(currentTask.getCreatedMoment().toJulianDay());
                    setTextColors(R.color.colorPrimary);
                }
            }
        }
    }

    private class ReminderTimePicker extends TimePickerDialog {

        ReminderTimePicker(Context context, OnTimeSetListener listener, int hour, int minute, boolean is24Hour) {
            // Opened from pickReminderTime with the stored time or the current time, in 24-hour
            // mode.
            super(context, listener, hour, minute, is24Hour);

        }

        /**
         * super.onClick runs the OnTimeSetListener first, which writes hour and minute into the
         * due time. The hour and minute texts below read those values back, so this call must stay
         * ahead of them.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {

            super.onClick(dialog, which);

            // The texts are refreshed only after the positive button. Other buttons leave the task
            // and the texts as they were.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                reminderLayout.setVisibility(View.VISIBLE);
                currentTask.setReminder(1);
                hourText.setText(timeFormatter.localizeNumberPadded(currentTask.getDueTime().getHour()));
                minuteText.setText(timeFormatter.localizeNumberPadded(currentTask.getDueTime().getMinute()));
                setTextColors(R.color.colorPrimary);
                // A goal task now has a due time, so "remove from calendar" becomes available.
                if (currentTask.getGoalId() != 0) {
                    optionsMenu.findItem(R.id.removeFromCalender).setVisible(true);
                }
            }

        }

    }

    private class RepeatPicker extends DatePickerDialog {
        RepeatPicker(Context context, int julianDay, int mode) {
            // The first flag is true here and false for DueDatePicker. This dialog also reports
            // onForeverSelected.
            super(context, julianDay, mode, true, false);


        }

        @Override
        public void onValueChanged(int julianDay) {

            // The end day must come strictly after the due day. For example, with a due day of
            // 2459000, an end of 2459000 shows the error toast and 2459001 is stored.
            super.onValueChanged(julianDay);

            if (julianDay > currentTask.getDueTime().toJulianDay()) {
                currentTask.getRepeatUntil().setJulianDay(julianDay);
                optionsMenu.findItem(R.id.dailyRepetition).setTitle(context.getResources().getString(R.string.dailyRepetitionOff));
                updateDailyRepetitionText();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The day passed here is stored without the comparison against the due day that
         * onValueChanged makes.
         */
        @Override
        public void onForeverSelected(int julianDay) {


            super.onForeverSelected(julianDay);
            currentTask.getRepeatUntil().setJulianDay(julianDay);
            optionsMenu.findItem(R.id.dailyRepetition).setTitle(context.getResources().getString(R.string.dailyRepetitionOff));
            updateDailyRepetitionText();
        }
    }

    @Override
    public boolean allowsBackNavigation() {
        // Leaving the screen is allowed only after ThrottledFragment's startup delay has passed.
        return isPastStartupDelay();
    }

    @Override
    public void onStop() {
        // The save runs on every stop, including when the app goes to the background, not only
        // when the user leaves the screen. saveTask's checks keep repeated stops from inserting or
        // rewriting the same task again.
        super.onStop();
        saveTask();
    }

}

/*
 * Shows one goal and lets the user edit its title and dates. onCreate reads the goal id from the
 * arguments and sets up the settings, formatter and database objects. onCreateView then loads the
 * goal, snapshots it into originalGoal and fills the views. The title field and the date pickers
 * change only the in-memory static goal; onStop calls saveGoal, which writes to the database only
 * when the goal differs from the snapshot. Two pie charts show elapsed time and task progress and
 * are redrawn after each date change. The options menu deletes the goal after a confirmation and
 * records that in resultCode.
 */
package com.elvolor.tiktim.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.DatePickerDialog;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.github.mikephil.charting.charts.PieChart;

import java.util.ArrayList;
import java.util.List;

public class ShowGoalFragment extends android.support.v4.app.Fragment {

    // 2 after the goal was updated, 3 after it was deleted
    public static int resultCode;
    /**
     * Working copy edited by the title field and the date pickers; it is static and public, so it
     * outlives this instance and is replaced each time onCreateView reloads it from the database.
     */
    public static Routine goal;
    /**
     * Snapshot copied from goal in onCreateView; saveGoal compares against it, and applyTitle
     * takes its title back when the field is left empty.
     */
    public static Routine originalGoal;
    /**
     * Set in onCreate from the "id" argument, defaulting to 0; it selects the goal to load,
     * filters the overdue count, and 0 hides the delete menu item.
     */
    private static long goalId;
    private EditText titleInput;
    private TextView startDayText;
    private TextView startDayOfMonthText;
    private TextView startMonthText;
    private TextView endDayText;
    private TextView endDayOfMonthText;
    private TextView endMonthText;
    private PieChart timePie;
    private PieChart progressPie;
    private TextView completedText;
    private TextView overdueText;
    private TextView allText;
    private TextView goToTasksText;
    private View rootView;
    private Animation slideAnimation;
    private android.support.v7.app.AppCompatActivity activity;
    private Context context;
    private GoalDao goalDatabase;
    private GridLayout startDateGrid;
    private GridLayout endDateGrid;
    /**
     * Hidden while the soft keyboard is open and slid back in when it closes.
     */
    private FrameLayout keyboardPanel;
    private PreferenceHub appSettings;
    private SettingsActivity formatter;

    /**
     * Must run after rootView is inflated and before populateViews, which reads every field
     * assigned here.
     */
    private void bindViews() {
        titleInput = rootView.findViewById(R.id.etTitle);
        startDayText = rootView.findViewById(R.id.tvStartDay);
        startDayOfMonthText = rootView.findViewById(R.id.tvStartDayOfMonth);
        startMonthText = rootView.findViewById(R.id.tvStartMonth);
        endDayText = rootView.findViewById(R.id.tvEndDay);
        endDayOfMonthText = rootView.findViewById(R.id.tvEndDayOfMonth);
        endMonthText = rootView.findViewById(R.id.tvEndMonth);
        startDateGrid = rootView.findViewById(R.id.glStartDate);
        endDateGrid = rootView.findViewById(R.id.glEndDate);
        timePie = rootView.findViewById(R.id.pcTime);
        progressPie = rootView.findViewById(R.id.pcPro);
        goToTasksText = rootView.findViewById(R.id.tvGoToTasks);
        keyboardPanel = rootView.findViewById(R.id.frameLayout);
        completedText = rootView.findViewById(R.id.tvCompleted);
        overdueText = rootView.findViewById(R.id.tvOverdue);
        allText = rootView.findViewById(R.id.tvAll);
    }

    /**
     * Fills the title and both date blocks, wires the title, tasks link and keyboard listeners,
     * then draws both charts and styles them.
     */
    private void populateViews() {
        titleInput.setText(goal.getTitle());
        // Calendar type 0 takes the Gregorian branch; any other value shows the same six labels in
        // Persian form.
        if (appSettings.getConfig().getCalendarType() == 0) {
            LocalizedGregorianDate gregorianStartDate = goal.getStartDate().toLocalizedGregorian(context);
            LocalizedGregorianDate gregorianEndDate = goal.getEndDate().toLocalizedGregorian(context);
            startDayText.setText(gregorianStartDate.getLocalizedDayName(appSettings));
            startDayOfMonthText.setText(formatter.localizeNumber(gregorianStartDate.getDay()));
            startMonthText.setText(gregorianStartDate.getMonthName());
            endDayText.setText(gregorianEndDate.getLocalizedDayName(appSettings));
            endDayOfMonthText.setText(formatter.localizeNumber(gregorianEndDate.getDay()));
            endMonthText.setText(gregorianEndDate.getMonthName());


        } else {
            LocalizedPersianDate persianStartDate = goal.getStartDate().toLocalizedPersian(context);
            LocalizedPersianDate persianEndDate = goal.getEndDate().toLocalizedPersian(context);
            startDayText.setText(persianStartDate.getLocalizedDayName(appSettings));
            startDayOfMonthText.setText(formatter.localizeNumber(persianStartDate.getDay()));
            startMonthText.setText(persianStartDate.getMonthName());
            endDayText.setText(persianEndDate.getLocalizedDayName(appSettings));
            endDayOfMonthText.setText(formatter.localizeNumber(persianEndDate.getDay()));
            endMonthText.setText(persianEndDate.getMonthName());
        }

        // The watcher clears the field when an insertion leaves it holding a single space, so a
        // title cannot begin as a lone space.
        titleInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // before is 0 for a pure insertion; an empty text reaching charAt would throw,
                    // and the catch below ignores that.
                    if (before == 0) {
                        if (s.charAt(0) == ' ' && s.length() == 1) {
                            titleInput.setText(null);
                        }
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        // Opens the task list for this goal, passing the id under the key "goalId".
        goToTasksText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putLong("goalId", goal.getId());
                SubGoalFragment subGoalFragment = new SubGoalFragment();
                subGoalFragment.setArguments(args);
                AH.showFragment(subGoalFragment);
            }
        });

        // The cursor is shown only while the keyboard is open.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(activity, new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {

            @Override
            public void onVisibilityChanged(boolean isOpen) {
                titleInput.setCursorVisible(isOpen);
            }
        });

        // Charts are filled first, and the calls below then remove the description and legend and
        // turn off tap highlighting on the same chart objects.
        updateProgressChart();
        updateTimeChart();
        updateCounts();
        progressPie.setDescription(null);
        progressPie.getLegend().setEnabled(false);
        progressPie.setHighlightPerTapEnabled(false);
        progressPie.setUsePercentValues(false);

        timePie.setDescription(null);
        timePie.getLegend().setEnabled(false);
        timePie.setHighlightPerTapEnabled(false);
        timePie.setUsePercentValues(false);

        // Registered with the same activity as the listener above; it toggles the panel when the
        // keyboard opens or closes.
        net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent.setEventListener(getActivity(), new net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener() {

            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (isOpen) {
                    keyboardPanel.setVisibility(View.GONE);
                } else {
                    keyboardPanel.setVisibility(View.VISIBLE);
                    keyboardPanel.startAnimation(slideAnimation);
                }
            }
        });
    }

    /**
     * Draws elapsed days against remaining days. For example, start 100, end 110 and today 104
     * give daysLeft 6, totalDuration 10 and daysPassed 4, so 40% in holo_green_dark. If today is
     * 95, daysPassed is clamped to 0 and the chart shows 0%; if today is 120, daysLeft is clamped
     * to 0, daysPassed is 20 and the percentage is capped to 100.
     */
    private void updateTimeChart() {
        List<Integer> pieColors = new ArrayList<>();
        int daysLeft = goal.getEndDate().toJulianDay() - new CalendarDate().toJulianDay();
        int daysPassed;

        int totalDuration = goal.getEndDate().toJulianDay() - goal.getStartDate().toJulianDay();
        daysPassed = totalDuration - daysLeft;

        if (daysPassed < 0) // when first timestamp is in future
            daysPassed = 0;
        if (daysLeft < 0) // when the end date is in past
            daysLeft = 0;

        // Happens when start, end and today are the same day; giving one remaining day keeps the
        // pie from having only zero slices.
        if (daysLeft == 0 && daysPassed == 0) {
            daysPassed = 0;
            daysLeft = 1;
        }

        // With totalDuration 0 this float division yields NaN (today on the end day) or Infinity
        // (today after it). NaN fails every comparison below, takes the primary color and casts to
        // 0; Infinity is capped to 100.
        float percentage = ((float) daysPassed / totalDuration) * 100;
        if (percentage > 100)
            percentage = 100;

        // At 100% the color depends on whether getTaskCount() equals getDoneTaskCount(), the counts shown as
        // all and completed: equal is green, otherwise red. Below 100: 85 and up is red, 65 and up
        // orange, 30 and up green, and anything lower the primary color.
        if (percentage == 100) {
            if (goal.getTaskCount() - goal.getDoneTaskCount() == 0)  //Goal is over but fully completed
                pieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.green_white_2));
            else //Goal is over with unfinished tasks
                pieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.red));
        } else if (percentage >= 85)
            pieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.red));
        else if (percentage >= 65)
            pieColors.add(android.support.v4.content.ContextCompat.getColor(context, android.R.color.holo_orange_dark));
        else if (percentage >= 30)
            pieColors.add(android.support.v4.content.ContextCompat.getColor(context, android.R.color.holo_green_dark));
        else
            pieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary));

        // setColors applies colors in entry order, so the first color fills the passed slice and
        // this one fills the remaining slice.
        pieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.green_white)); //Background color

        timePie.setCenterTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));

        List<com.github.mikephil.charting.data.PieEntry> values = new ArrayList<>();
        // The second constructor arguments are only data tags on each entry; the slice sizes come
        // from the first.
        values.add(new com.github.mikephil.charting.data.PieEntry(daysPassed, 1));
        values.add(new com.github.mikephil.charting.data.PieEntry(daysLeft, 0));

        com.github.mikephil.charting.data.PieDataSet dataPieSet = new com.github.mikephil.charting.data.PieDataSet(values, "");
        dataPieSet.setColors(pieColors);
        dataPieSet.setDrawValues(false);

        // Clearing first drops the previous data set, since this runs again after each date
        // change.
        timePie.clear();
        timePie.setData(new com.github.mikephil.charting.data.PieData(dataPieSet));

        // The cast truncates, so 66.7 shows as 66%.
        timePie.setCenterText(formatter.localizeNumber((int) percentage) + "%");
        timePie.setCenterTextSize(15);
    }

    private void saveGoal() {
        applyTitle();
        // applyTitle runs first so that edits in the text field count in this comparison. An
        // unchanged goal, or one just deleted (resultCode 3), causes no database write and leaves
        // resultCode as it was.
        if (resultCode != 3 && !goal.matches(originalGoal)) {
            // The DAO is opened and released around each use, as in onCreateView and the delete
            // handler.
            goalDatabase.initialize();
            goalDatabase.updateGoal(goal);
            goalDatabase.release();
            resultCode = 2;
        }
    }

    /**
     * Each click builds a new picker opened at the goal's current start day in the configured
     * calendar.
     */
    private void setupStartDateClick() {
        startDateGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StartDatePicker(context, goal.getStartDate().toJulianDay(), appSettings.getConfig().getCalendarType()).open();
            }
        });
    }

    private void setupEndDateClick() {
        endDateGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EndDatePicker(context, goal.getEndDate().toJulianDay(), appSettings.getConfig().getCalendarType()).open();
            }
        });
    }

    /**
     * Shows the total and done counts; the overdue label is set by updateProgressChart.
     */
    public void updateCounts() {
        allText.setText(formatter.localizeNumber(goal.getTaskCount()));
        completedText.setText(formatter.localizeNumber(goal.getDoneTaskCount()));
    }

    /**
     * Splits the tasks into completed, overdue and in-progress slices. For example, 10 tasks with
     * 4 done and 2 overdue give unfinished 6 and in-progress 4, and the center shows 40%.
     */
    public void updateProgressChart() {
        List<Integer> proPieColors = new ArrayList<>();
        progressPie.setCenterTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));

        proPieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.colorPrimary)); //Goal completed task color
        proPieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.holo_red_light));
        proPieColors.add(android.support.v4.content.ContextCompat.getColor(context, R.color.green_white)); //Background color

        // This holds getTaskCount() minus getDoneTaskCount(), the tasks not yet completed, not the total count.
        int unfinishedTasksCount = goal.getTaskCount() - goal.getDoneTaskCount();
        int completedTasksCount = goal.getDoneTaskCount();

        // A fresh TaskDao is opened for every call to count overdue tasks of goalId, then closed.
        TaskDao tasksDatabase = new TaskDao(context);
        tasksDatabase.reopen();
        int overdueTasksCount = tasksDatabase.countOverdueTasks(goalId);
        tasksDatabase.close();
        overdueText.setText(formatter.localizeNumber((overdueTasksCount)));

        int progressTasksCount = unfinishedTasksCount - overdueTasksCount;

        // When nothing is done or in progress, for example a goal with no tasks, one in-progress
        // unit is drawn so the pie is not empty.
        if (progressTasksCount == 0 && completedTasksCount == 0) {
            completedTasksCount = 0;
            progressTasksCount = 1;
        }

        List<com.github.mikephil.charting.data.PieEntry> values = new ArrayList<>();
        values.add(new com.github.mikephil.charting.data.PieEntry(completedTasksCount, 0));
        values.add(new com.github.mikephil.charting.data.PieEntry(overdueTasksCount, 1));
        values.add(new com.github.mikephil.charting.data.PieEntry(progressTasksCount, 2));

        com.github.mikephil.charting.data.PieDataSet dataPieSet = new com.github.mikephil.charting.data.PieDataSet(values, "");
        progressPie.clear();
        dataPieSet.setColors(proPieColors);
        dataPieSet.setDrawValues(false);

        progressPie.setData(new com.github.mikephil.charting.data.PieData(dataPieSet));
        float percentage = 0;
        try {
            // With 0 tasks, 0f/0f gives NaN rather than throwing, and the int cast below turns it
            // into 0%.
            percentage = ((float) goal.getDoneTaskCount() / (float) goal.getTaskCount()) * 100;
        } catch (Exception ignore) {
        }

        progressPie.setCenterText(formatter.localizeNumber(((int) percentage)) + "%");
        progressPie.setCenterTextSize(15);
    }

    /**
     * rootView is inflated only once and reused, but each call reloads the goal from the database
     * and resets originalGoal, so later change checks compare against the state read here.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                         Bundle savedInstanceState) {

        if (rootView == null)
            rootView = inflater.inflate(R.layout.pages_fragment_show_goal_main, container,
                    false);
        // goalDatabase and goalId come from onCreate, which must run before this.
        goalDatabase.initialize();
        goal = goalDatabase.findGoalById(goalId);
        goalDatabase.release();

        originalGoal = new Routine();
        originalGoal.copyFrom(goal);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(context.getResources().getString(R.string.goal));
        activity.setSupportActionBar(toolbar);

        // The back arrow points toward the start edge of the current layout direction.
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

        //Start Main functions
        bindViews();
        // populateViews needs the fields set by bindViews, so the two must stay in this order.
        populateViews();
        setupStartDateClick();
        setupEndDateClick();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_create_goal, menu);
        // Id 0 is the default when no "id" argument was given, and then there is no stored goal to
        // delete.
        if (goalId == 0) {
            menu.findItem(R.id.delete).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Copies the field into goal; an empty field restores the original title, so a goal never gets
     * an empty title from here.
     */
    public void applyTitle() {
        goal.setTitle(titleInput.getText().toString());
        if (goal.getTitle().equals("")) {
            goal.setTitle(originalGoal.getTitle());
        }
    }

    /**
     * Asks for confirmation and then deletes the goal and its tasks right away.
     */
    public void confirmDelete() {
        android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(context);

        alertDialog.setMessage(context.getResources().getString(R.string.areYouSure) + "\n" +
                context.getResources().getString(R.string.allTasksInThisGoalWillBeDeleted));

        // Setting PosButton
        alertDialog.setPositiveButton(context.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goalDatabase.initialize();
                        goalDatabase.deleteGoal(goal);
                        goalDatabase.release();
                        // resultCode is set before leaving the screen so that saveGoal, which runs
                        // in onStop, skips writing the deleted goal back.
                        resultCode = 3;
                        activity.onBackPressed();
                    }
                });

        // Setting NegButton
        alertDialog.setNegativeButton(context.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    // No action; the dialog closes and the goal is kept.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        alertDialog.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete item is handled, but true is returned for every item, so the selection
        // is treated as consumed.
        switch (item.getItemId()) {
            case R.id.delete:
                confirmDelete();
                break;
        }
        return true;
    }

    /**
     * Sets up context, formatter, settings and DAO for onCreateView; getArguments must not be null
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        activity = (android.support.v7.app.AppCompatActivity) getActivity();
        formatter = new SettingsActivity(context);
        appSettings = PreferenceHub.getInstance(context);
        // The language is applied before any number is localized for the views.
        formatter.setLanguage(appSettings.getConfig().getLanguage());
        goalId = getArguments().getLong("id", 0);
        goalDatabase = new GoalDao(context);
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.up);
        // Records this goal's id in the shared config.
        appSettings.getConfig().setCurrentGoalId(goalId);
    }

    @Override
    public void onStop() {
        super.onStop();
        saveGoal();
    }

    /**
     * Sets the goal's start day, when it is not after the end day, and refreshes the time chart and
     * start labels. The database is untouched until saveGoal.
     */
    private class StartDatePicker extends DatePickerDialog {

        StartDatePicker(Context context, int julianDay, int calendarType) {
            super(context, julianDay, calendarType, false, false);
        }

        @Override
        public void onValueChanged(int julianDay) {
            // The start day may equal the end day but not follow it. A later day only shows a
            // toast and leaves the goal unchanged.
            if (julianDay > goal.getEndDate().toJulianDay()) {
                Toast.makeText(context, context.getResources().getString(R.string.err_matching_dates),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            goal.getStartDate().setJulianDay(julianDay);
            updateTimeChart();
            updateCounts();
            if (appSettings.getConfig().getCalendarType() == 0) {
                LocalizedGregorianDate gregorianDate = goal.getStartDate().toLocalizedGregorian(context);
                startDayText.setText(gregorianDate.getLocalizedDayName(appSettings));
                startDayOfMonthText.setText(formatter.localizeNumberPadded(gregorianDate.getDay()));
                startMonthText.setText(gregorianDate.getMonthName());
            } else {
                LocalizedPersianDate persianDate = goal.getStartDate().toLocalizedPersian(context);
                startDayText.setText(persianDate.getLocalizedDayName(appSettings));
                startDayOfMonthText.setText(formatter.localizeNumberPadded(persianDate.getDay()));
                startMonthText.setText(persianDate.getMonthName());
            }
        }
    }

    /**
     * Sets the goal's end day when it is not before the start day and refreshes the time chart and
     * end labels; an earlier day only shows the error toast. As with the start picker, nothing is
     * saved until saveGoal.
     */
    private class EndDatePicker extends DatePickerDialog {

        EndDatePicker(Context context, int julianDay, int calendarType) {
            super(context, julianDay, calendarType, false, false);
        }

        @Override
        public void onValueChanged(int julianDay) {
            // Equal start and end days are allowed, matching the start picker's check.
            if (julianDay >= goal.getStartDate().toJulianDay()) {
                goal.getEndDate().setJulianDay(julianDay);
                updateTimeChart();
                updateCounts();
                if (appSettings.getConfig().getCalendarType() == 0) {
                    LocalizedGregorianDate gregorianDate = goal.getEndDate().toLocalizedGregorian(context);
                    endDayText.setText(gregorianDate.getLocalizedDayName(appSettings));
                    endDayOfMonthText.setText(formatter.localizeNumberPadded(gregorianDate.getDay()));
                    endMonthText.setText(gregorianDate.getMonthName());
                } else {
                    LocalizedPersianDate persianDate = goal.getEndDate().toLocalizedPersian(context);
                    endDayText.setText(persianDate.getLocalizedDayName(appSettings));
                    endDayOfMonthText.setText(formatter.localizeNumberPadded(persianDate.getDay()));
                    endMonthText.setText(persianDate.getMonthName());
                }

            } else {
                Toast.makeText(context, context.getResources().getString(R.string.err_matching_dates),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}

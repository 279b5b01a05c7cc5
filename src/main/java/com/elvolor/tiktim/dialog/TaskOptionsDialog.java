/*
 * Presents an action menu for one task and writes the user's choice straight into that Schedule
 * object. The choices are: move the task to today, tomorrow or a picked day; change its priority;
 * set a reminder time; attach a goal; set when repeating ends; or delete it. populate is the entry
 * point: it calls showOptions to show the menu, marks options as disabled, greyed or dimmed from
 * the task's current state, then wires each option to a handler. Handlers change the task directly
 * or open a nested picker whose callback changes it, and each successful change ends in refresh or
 * deleteTask, which close the menu.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.settings.PreferenceHub;

public class TaskOptionsDialog {
    private final Context context;
    private final Schedule task;
    /**
     * The task's list position, passed unchanged to refresh and deleteTask.
     */
    private final int position;
    /**
     * Only MODE_GOAL alters behavior here: it disables the goal option in populate.
     */
    private final int mode;
    /**
     * Set by showOptions. refresh and deleteTask dismiss it, so showOptions must have run before
     * any handler fires.
     */
    private AlertDialog dialog;
    private View dialogView;
    /**
     * Values accepted as the mode argument of the constructor.
     */
    public static int MODE_HOME = 4;
    public static int MODE_ALARM = 10;
    public static int MODE_GOAL = 11;


    public TaskOptionsDialog(Context context, Schedule task, int position, int mode) {

        this.context = context;
        this.task = task;
        this.position = position;
        this.mode = mode;
    }

    /**
     * Opens a 24-hour picker. It starts at the current time when no reminder is set (reminder 0),
     * otherwise at the task's own time.
     */
    private void showTimePicker() {

        CalendarDate pickerStart;

        // reminder 0: no reminder set yet, start from the current time
        if (this.task.getReminder() == 0) {
            pickerStart = new CalendarDate();
        } else {
            pickerStart = this.task.getDueTime();
        }

        // Uses TimePickerSaveDialog rather than a plain TimePickerDialog so that confirming the
        // time also closes the options menu.
        TimePickerDialog timePicker = new TimePickerSaveDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // A zero due time has no day yet. It is seeded from the task's id (its creation time) so
                // the hour and minute land on that day.
                if (task.getDueTime().getMillis() == 0) {
                    task.getDueTime().setMillis(task.getId());
                }
                task.getDueTime().setHour(hourOfDay);
                task.getDueTime().setMinute(minute);
                task.setReminder(1);
            }
        }, pickerStart.getHour(), pickerStart.getMinute(), true);

        timePicker.show();
    }

    /**
     * Inner class so that its button handler can reach the enclosing task, position and refresh.
     */
    private class TimePickerSaveDialog extends TimePickerDialog {
        TimePickerSaveDialog(Context context, OnTimeSetListener callBack, int hour, int minute, boolean is24HourView) {
            super(context, callBack, hour, minute, is24HourView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // super.onClick runs first. On the positive button it delivers the picked time to the
            // OnTimeSetListener, so the due time is already updated when refresh closes the menu.
            super.onClick(dialog, which);
            // Any other button leaves the task unchanged and the options menu open.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                task.setReminder(1);
                refresh(task, position);
            }
        }
    }

    /**
     * Creates and shows the menu and stores both the dialog and its root view in fields. The menu
     * has no buttons, so it is closed through refresh, deleteTask or the dialog's normal
     * dismissal.
     */
    @SuppressLint("InflateParams")
    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_task_option_home, null);
        builder.setView(dialogView);

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Called after each successful change. It only dismisses the menu, because the task object has
     * already been changed in place.
     */
    public void refresh(Schedule updatedTask, int position) {
        dialog.dismiss();
    }

    public void populate() {
        // Must run first: every findViewById below reads dialogView, which showOptions sets. The
        // views are updated after the dialog is already on screen.
        showOptions();
        TextView priorityText = dialogView.findViewById(R.id.tvPriority);

        int greyColor = ContextCompat.getColor(context, R.color.darker_gray);
        int colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
        int redColor = ContextCompat.getColor(context, R.color.red);
        int purpleColor = ContextCompat.getColor(context, R.color.holo_purple);

        FrameLayout todayOption = dialogView.findViewById(R.id.frameLayoutToday);
        FrameLayout tomorrowOption = dialogView.findViewById(R.id.frameLayoutTomorrow);
        FrameLayout pickDate = dialogView.findViewById(R.id.frameLayoutPickDate);
        FrameLayout pickPriority = dialogView.findViewById(R.id.frameLayoutSetPriority);
        FrameLayout setAlarm = dialogView.findViewById(R.id.frameLayoutSetAlarm);
        FrameLayout setGoal = dialogView.findViewById(R.id.frameLayoutSetGoal);
        FrameLayout setRepeat = dialogView.findViewById(R.id.frameLayoutDailyRepetition);
        FrameLayout deleteTask = dialogView.findViewById(R.id.frameLayoutDelete);

        // Priorities 0 to 2 map to the A, B and C strings in red, purple and the primary color.
        // Any other value, such as 3 or -1, falls through to grey D.
        switch (task.getPriority()) {
            case 0:
                priorityText.setTextColor(redColor);
                priorityText.setText(context.getResources().getString(R.string.A));
                break;
            case 1:
                priorityText.setTextColor(purpleColor);
                priorityText.setText(context.getResources().getString(R.string.B));
                break;
            case 2:
                priorityText.setTextColor(colorPrimary);
                priorityText.setText(context.getResources().getString(R.string.C));
                break;
            default:
                priorityText.setTextColor(greyColor);
                priorityText.setText(context.getResources().getString(R.string.D));
                break;
        }

        // In goal mode the goal option is disabled and its icon greyed. The tint is applied only
        // from Lollipop up, because setBackgroundTintList exists only from that API level.
        if (mode == MODE_GOAL) {
            View goal = dialogView.findViewById(R.id.viewGoal);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                goal.setBackgroundTintList(context.getResources().getColorStateList(R.color.grayLight));
            }
            setGoal.setEnabled(false);
        }

        // regular stays true only when the task has a due time. It later decides whether the
        // repeat option is dimmed.
        boolean regular = true;
        // A zero due time has no day, and RepeatPicker opens at the due day, so the repeat option
        // is disabled and greyed.
        if (task.getDueTime().getMillis() == 0) {
            setRepeat.setEnabled(false);
            regular = false;
            View repeatIcon = dialogView.findViewById(R.id.viewRep);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                repeatIcon.setBackgroundTintList(context.getResources().getColorStateList(R.color.grayLight));
            }
        }

        // Options that are usable but not yet set are dimmed to a quarter of full opacity instead
        // of disabled, so they stay clickable. This one applies to a task without a reminder.
        if (task.getReminder() == 0) {
            setAlarm.setAlpha((float) 0.25);
        }

        // Dims the goal option when no goal is attached, except in goal mode, where it is already
        // disabled and greyed.
        if (task.getGoalId() == 0 && mode != MODE_GOAL) {
            setGoal.setAlpha((float) 0.25);
        }

        // Compares day numbers rather than times, so a due time at any hour today matches. This
        // blocks moving the task to the day it already has.
        if (task.getDueTime().toJulianDay() == new CalendarDate().toJulianDay()) {
            todayOption.setEnabled(false);
            View today = dialogView.findViewById(R.id.viewToday);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                today.setBackgroundTintList(context.getResources().getColorStateList(R.color.grayLight));
            }
        }

        // The same check for the next day: today's Julian day plus 1, for example 2459001 when
        // today is 2459000.
        if (task.getDueTime().toJulianDay() == new CalendarDate().toJulianDay() + 1) {
            tomorrowOption.setEnabled(false);
            View tomorrow = dialogView.findViewById(R.id.viewTomorrow);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tomorrow.setBackgroundTintList(context.getResources().getColorStateList(R.color.grayLight));
            }
        }

        // Dims the option only when it is still enabled. A task without a due time already has it
        // disabled and tinted.
        if (regular && !task.isRepeating()) {
            setRepeat.setAlpha((float) 0.25);
        }


        todayOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the due day with today's day number, then closes the menu through
                // refresh.
                task.getDueTime().setJulianDay(new CalendarDate().toJulianDay());
                refresh(task, position);
            }
        });

        tomorrowOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                task.getDueTime().setJulianDay(new CalendarDate().toJulianDay() + 1);
                refresh(task, position);
            }
        });

        // The picker opens at the task's current day in the configured calendar type;
        // DueDatePicker writes the chosen day back.
        pickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DueDatePicker(context, task.getDueTime().toJulianDay(), PreferenceHub.getInstance(context).getConfig().getCalendarType()).open();
            }
        });

        pickPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PriorityPicker(context, task.getPriority()).showPriorities();
            }
        });

        setAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        setGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GoalPicker(context, task.getGoalId(), true).showGoals();
            }
        });

        // Opens at the due day. RepeatPicker accepts only a later day as the end of repeating.
        setRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RepeatPicker(context, task.getDueTime().toJulianDay(), PreferenceHub.getInstance(context).getConfig().getCalendarType()).open();
            }
        });

        // Deleting asks for confirmation in a separate dialog. Only the yes button reaches
        // deleteTask; no closes just the confirmation and leaves the menu open.
        deleteTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.areYouSure));
                builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTask(task, position);
                    }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

    }

    /**
     * Reached only from the yes button of the delete confirmation, and it closes the options menu.
     */
    public void deleteTask(Schedule task, int position) {
        dialog.dismiss();


    }

    /**
     * Differs from RepeatPicker only in passing false as the first flag to DatePickerDialog.
     */
    private class DueDatePicker extends DatePickerDialog {
        DueDatePicker(Context context, int startDay, int calendarMode) {
            super(context, startDay, calendarMode, false, false);
        }

        @Override
        public void onValueChanged(int julianDay) {
            // The super call runs first. Then the chosen day replaces the due day and the menu
            // closes.
            super.onValueChanged(julianDay);
            task.getDueTime().setJulianDay(julianDay);
            refresh(task, position);
        }
    }

    /**
     * Passes true as the first flag, unlike DueDatePicker, and also handles onForeverSelected.
     */
    private class RepeatPicker extends DatePickerDialog {
        RepeatPicker(Context context, int startDay, int calendarMode) {
            super(context, startDay, calendarMode, true, false);
        }

        @Override
        public void onValueChanged(int julianDay) {
            super.onValueChanged(julianDay);
            // The end day must be strictly after the due day. With a due day of 2459000, picking
            // 2459000 or earlier shows the error toast and leaves repeatUntil and the menu as they
            // were; picking 2459001 is stored.
            if (julianDay > task.getDueTime().toJulianDay()) {
                task.getRepeatUntil().setJulianDay(julianDay);
                refresh(task, position);
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onForeverSelected(int julianDay) {
            // The forever choice skips the later-than-due check and stores whatever day the picker
            // passes.
            super.onForeverSelected(julianDay);
            task.getRepeatUntil().setJulianDay(julianDay);
            refresh(task, position);
        }
    }

    /**
     * The selected index is written as the task's priority, using the same 0-based meaning as the
     * switch in populate.
     */
    private class PriorityPicker extends PriorityDialog {
        PriorityPicker(Context context, int priorityIndex) {
            super(context, priorityIndex, false);
        }

        @Override
        public void onPrioritySelected(int priorityIndex) {
            super.onPrioritySelected(priorityIndex);
            task.setPriority(priorityIndex);
            refresh(task, position);
        }
    }

    /**
     * A goal chooser in compact form whose selection becomes the task's goal id.
     */
    private class GoalPicker extends GoalDialog {
        GoalPicker(Context context, long goalId, boolean compact) {
            super(context, goalId, compact, false);
        }

        @Override
        public void onGoalSelected(Routine task) {
            super.onGoalSelected(task);
            // The callback parameter named task is a Routine that shadows the outer field, so the
            // Schedule has to be reached through TaskOptionsDialog.this.
            TaskOptionsDialog.this.task.setGoalId(task.getId());
            refresh(TaskOptionsDialog.this.task, position);
        }
    }
}

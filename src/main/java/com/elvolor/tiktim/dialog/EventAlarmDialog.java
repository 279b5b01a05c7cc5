/*
 * Offers a list of alarm times for an event and reports the pick through overridable hooks.
 * showAlarmChoices shows a list dialog whose first five rows map to fixed minutes-before values
 * and whose later rows open a custom date-and-time flow. A preset that no existing alarm already
 * uses is written into chosenAlarm and passed to onAlarmChosen; the custom flow chains a
 * DatePickerDialog subclass and a TimePickerDialog, filling chosenAlarm's time and occurrence time
 * before calling onAlarmSaved. AlarmAdapter checks the rows whose minutes already exist in the
 * alarms list.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.fragments.ShowEventFragment;
import com.elvolor.tiktim.model.Session;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

public class EventAlarmDialog {
    /**
     * Existing alarms: read for conflict checks and row highlighting, never changed here.
     */
    private final List<Session> alarms;
    /**
     * One Session per dialog, reused by both paths, so onAlarmChosen and onAlarmSaved receive the
     * same object the dialog keeps writing to.
     */
    private Session chosenAlarm = new Session(0L);

    private final Context context;

    private AlertDialog dialog;
    private View view;

    public EventAlarmDialog(Context context, List<Session> alarms) {
        this.context = context;
        this.alarms = alarms;
    }

    /**
     * Example: if an existing alarm uses 15, tapping the 15 row sets chosenAlarm's minutes to 15
     * but calls no hook and leaves the dialog open.
     */
    private void applyAlarm(int alarm) {
        boolean isConflict = false;
        chosenAlarm.setMinutesBefore(alarm);
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).getMinutesBefore() == alarm) {
                isConflict = true;
                break;
            }
        }
        if (!isConflict) {
            onAlarmChosen(chosenAlarm);
            dialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    private void showAlarmDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        view = inflater.inflate(R.layout.dialog_set_priority, null);

        builder.setView(view);
        builder.setTitle(context.getResources().getString(R.string.addEvent));
        builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //cancel
            }
        });

        dialog = builder.create();
        dialog.show();
        onDialogShown();
    }

    private void onDialogShown(){}

    /**
     * Starts at ShowEventFragment.originalStartDay in the configured calendar type, without the
     * forever button and not as a system overlay.
     */
    private void showCustomTime() {
        new DateTimeDialog(context).open();
    }

    /**
     * showAlarmDialog must run first, since it inflates the view searched for the list.
     */
    public void showAlarmChoices() {
        showAlarmDialog();

        ListView listView = view.findViewById(R.id.lv);
        AlarmAdapter alarmAdapter = new AlarmAdapter(context, alarms);
        listView.setAdapter(alarmAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 to 4 map to 0, 5, 15, 30 and 60 minutes, matching highlightSelected;
                // any later row opens the custom flow.
                switch (position) {
                    case 0:
                        applyAlarm(0);
                        break;

                    case 1:
                        applyAlarm(5);
                        break;

                    case 2:
                        applyAlarm(15);
                        break;

                    case 3:
                        applyAlarm(30);
                        break;

                    case 4:
                        applyAlarm(60);
                        break;

                    default:
                        // custom
                        showCustomTime();
                        // The date picker is its own dialog, so closing the list does not close
                        // it.
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Default does nothing; called only for a preset with no conflict.
     */
    public void onAlarmChosen(Session alarm) {}

    /**
     * Default does nothing; called after the custom time picker is confirmed.
     */
    public void onAlarmSaved(Session alarm) {}

    private class DateTimeDialog extends DatePickerDialog {

        DateTimeDialog(Context context) {
            super(context, ShowEventFragment.originalStartDay, PreferenceHub.getInstance(context).getConfig().getCalendarType(),
                    false, false);
        }

        @Override
        public void onValueChanged(int selectedValue) {
            super.onValueChanged(selectedValue);
            // Example: originalStartDay 100 and picked day 97 give daysDiff 3, so the alarm's time
            // day becomes baseStartDay minus 3, keeping the same shift from the base day, while
            // the occurrence time takes the picked day itself.
            int daysDiff = ShowEventFragment.originalStartDay - selectedValue;
            int endValue = ShowEventFragment.baseStartDay - daysDiff;
            chosenAlarm.getTime().setJulianDay(endValue);
            chosenAlarm.getOccurrenceTime().setJulianDay(selectedValue);
            // The time picker opens at the current event's start hour and minute in 24-hour form.
            TimePickerDialog timePickerDialog = new ConfirmTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Time and occurrence time get the same hour and minute; only their days
                    // differ.
                    chosenAlarm.getTime().setHour(hourOfDay);
                    chosenAlarm.getTime().setMinute(minute);
                    chosenAlarm.setMinutesBefore(-1);
                    chosenAlarm.getOccurrenceTime().setHour(hourOfDay);
                    chosenAlarm.getOccurrenceTime().setMinute(minute);
                }
            }, ShowEventFragment.currentEvent.getStartTime().getHour(),
                    ShowEventFragment.currentEvent.getStartTime().getMinute(), true);
            timePickerDialog.show();
        }
    }

    /**
     * Adds a hook on the positive button while keeping TimePickerDialog's behaviour.
     */
    private class ConfirmTimePickerDialog extends TimePickerDialog {
        private ConfirmTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
            super(context, listener, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Calling super first lets TimePickerDialog deliver onTimeSet, so chosenAlarm holds
            // the picked time before onAlarmSaved sees it.
            super.onClick(dialog, which);
            if (which == AlertDialog.BUTTON_POSITIVE) {
                onAlarmSaved(chosenAlarm);
            }
        }
    }

    /**
     * The row count equals the arrayEventAlarms string array; rows are inflated fresh on each
     * getView, with no view reuse.
     */
    private class AlarmAdapter extends BaseAdapter {
        private final String[] alarmLabels;
        private final LayoutInflater inflater;
        private final Context context;
        /**
         * Point at the row currently being built, so highlightSelected must run inside the same
         * getView call.
         */
        private RadioButton radioButton;
        private TextView textView;
        private final List<Session> alarms;

        AlarmAdapter(Context context, List<Session> alarms) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            alarmLabels = context.getResources().getStringArray(R.array.arrayEventAlarms);
            this.alarms = alarms;
        }

        @Override
        public int getCount() {
            return alarmLabels.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Checks the radio button and darkens the label when any existing alarm uses that minutes
         * count; otherwise the row keeps its inflated look.
         */
        private void highlightSelected(int alarm) {
            for (int i = 0; i < alarms.size(); i++) {
                if (alarms.get(i).getMinutesBefore() == alarm) {
                    radioButton.setChecked(true);
                    textView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.black));
                    break;
                }
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View row = inflater.inflate(R.layout.dialog_set_event_alarm_list_view_alarms_adapter, null);
            textView = row.findViewById(R.id.textView);
            radioButton = row.findViewById(R.id.rb);
            textView.setText(alarmLabels[i]);
            switch (i) {
                case 0:
                    highlightSelected(0);
                    break;

                case 1:
                    highlightSelected(5);
                    break;

                case 2:
                    highlightSelected(15);
                    break;

                case 3:
                    highlightSelected(30);
                    break;

                case 4:
                    highlightSelected(60);
                    break;

                // Rows past index 4 are never marked as chosen.
                default:
                    break;
            }
            return row;
        }
    }
}

/*
 * Asks how often an event repeats and, for a repeating choice, until which day.
 * showRepetitionChoices shows a six-row list whose rows map to 0, 1, 7, 14, 30 and 365 days.
 * Picking 0 dismisses the dialog and calls onRepetitionCleared. Any other row dismisses it and
 * opens a CustomRepetitionDialog date picker, whose callbacks pass the stored repetitionDays and
 * the picked day to onRepetitionChanged. repetitionDays and selectedIndex are shared by the list
 * listener, the picker and getRepetitionLabel.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.fragments.ShowEventFragment;
import com.elvolor.tiktim.settings.PreferenceHub;

/**
 * The type Event repetition dialog.
 */
public class EventRepetitionDialog {
    private final Context context;
    private final String[] repetitionLabels;
    /**
     * Starts as the value passed in and is overwritten with the tapped row's day count; the picker
     * reads it when it reports.
     */
    private int repetitionDays;
    private View dialogView;
    /**
     * Stays 0 until a row is tapped, so getRepetitionLabel returns the first label before then.
     */
    private int selectedIndex;
    private AlertDialog dialog;

    /**
     * Instantiates a new Event repetition dialog.
     *
     * @param context the context
     * @param days    the days
     */
    public EventRepetitionDialog(Context context, int days) {
        this.context = context;
        this.repetitionDays = days;
        // Indexed by list position. Its order must match the switch in showRepetitionChoices and dayValues in
        // RepetitionAdapter.
        repetitionLabels = context.getResources().getStringArray(R.array.arrayEventRepetition);
    }

    @SuppressLint("InflateParams")
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.repetition));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_set_event_repetition, null);
        builder.setView(dialogView);

        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Show repetition choices.
     */
    public void showRepetitionChoices() {
        // showDialog must run first so that dialogView exists for the ListView lookup.
        showDialog();
        ListView listView = dialogView.findViewById(R.id.lv);
        // The adapter gets the days value held when the list is built, so the checked row reflects
        // the value the dialog opened with.
        RepetitionAdapter adapter = new RepetitionAdapter(context, repetitionDays);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Maps the row position to a day count in the same order as dayValues; for
                // example, position 3 sets 14. The adapter has six rows, so no other position
                // reaches this switch.
                switch (position) {
                    case 0:
                        repetitionDays = 0;
                        break;
                    case 1:
                        repetitionDays = 1;
                        break;
                    case 2:
                        repetitionDays = 7;
                        break;
                    case 3:
                        repetitionDays = 14;
                        break;
                    case 4:
                        repetitionDays = 30;
                        break;
                    case 5:
                        repetitionDays = 365;
                        break;
                }
                // The list dialog is dismissed first, so for a repeating choice only the date
                // picker stays open.
                dialog.dismiss();
                if (repetitionDays == 0)
                    onRepetitionCleared();
                else
                    new CustomRepetitionDialog(context).open();
            }
        });
    }

    /**
     * On repetition changed.
     *
     * @param intervalDays the repetition interval in days
     * @param untilDay   the Julian day picked as the end
     */
    public void onRepetitionChanged(int intervalDays, int untilDay) {
    }

    /**
     * On repetition cleared.
     */
    public void onRepetitionCleared() {
    }

    /**
     * Gets repetition label.
     *
     * @return the repetition label
     */
    protected String getRepetitionLabel() {
        // Needs the label array to hold at least selectedIndex + 1 entries, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        return repetitionLabels[selectedIndex];
    }

    /**
     * Shows one row per entry of dayValues, labelled from the same string array as
     * repetitionLabels, so that array needs at least six entries.
     */
    private class RepetitionAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final int selectedDays;
        private final int dayValues[] = {0, 1, 7, 14, 30, 365};
        private final String[] labels;

        RepetitionAdapter(Context contxt, int days) {
            this.selectedDays = days;
            inflater = (LayoutInflater) contxt.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            labels = contxt.getResources().getStringArray(R.array.arrayEventRepetition);
        }

        public int getCount() {
            return dayValues.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.dialog_set_event_repetition_list_view_adapter,
                    null);
            TextView textView1 = view.findViewById(R.id.tv);
            RadioButton radioButton = view.findViewById(R.id.rb);
            textView1.setText(labels[position]);
            // Checks only the row whose day count equals the value given to the constructor; for
            // example, 7 checks position 2. A value not in dayValues, such as 10, leaves every row
            // unchecked. Rows are inflated anew on each call, so the other rows keep the layout's
            // default state.
            if (dayValues[position] == selectedDays) {
                radioButton.setChecked(true);
                textView1.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
                        R.color.darker_gray));
            }
            return view;
        }
    }

    private class CustomRepetitionDialog extends DatePickerDialog {

        CustomRepetitionDialog(Context contxt) {
            // Opens the picker at ShowEventFragment.originalStartDay, using the calendar type from
            // the stored config.
            super(contxt, ShowEventFragment.originalStartDay,
                    PreferenceHub.getInstance(contxt).getConfig().getCalendarType(), true, false);
        }

        @Override
        public void onValueChanged(int untilDay) {
            // The picked day and the forever choice report the same way, each with the day count
            // chosen in the list.
            onRepetitionChanged(repetitionDays, untilDay);
        }

        @Override
        public void onForeverSelected(int untilDay) {
            onRepetitionChanged(repetitionDays, untilDay);
        }

    }

}

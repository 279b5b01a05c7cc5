/*
 * Lets the user pick one of four priority levels and reports the row position, 0 to 3, through
 * onPrioritySelected. showPriorities shows the dialog through showDialog and binds a
 * PrioritySelectAdapter. Its rows pair a label from arrayABCD with one from arrayPriorityLevel and
 * check the row equal to the given priority. A choice arrives either from the row click listener
 * or from a radio button becoming checked, and both call onPrioritySelected and then dismiss the
 * dialog.
 */
package com.elvolor.tiktim.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvolor.tiktim.R;

/**
 * The type Priority dialog.
 */
public class PriorityDialog {
    private final Context context;
    /**
     * The row position to check; it is handed to the adapter once and never changes.
     */
    private final int priority;
    private View dialogView;
    private AlertDialog dialog;
    private boolean overlay = false;

    /**
     * Instantiates a new Priority dialog.
     *
     * @param context  the context
     * @param priority the priority
     * @param overlay  the overlay
     */
    public PriorityDialog(Context context, int priority, boolean overlay) {
        this.context = context;
        this.priority = priority;
        this.overlay = overlay;
    }

    @SuppressLint("InflateParams")
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_set_priority, null);
        builder.setView(dialogView);

        builder.setTitle(context.getResources().getString(R.string.priority));
        builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        dialog = builder.create();

        // With overlay set, the window type is changed before show(): TYPE_APPLICATION_OVERLAY
        // from API 26 (O) on, TYPE_SYSTEM_ALERT before it.
        if (overlay) {
            int type;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            dialog.getWindow().setType(type);
            dialog.show();
        } else
            dialog.show();
    }

    /**
     * Show priorities.
     */
    public void showPriorities() {
        // showDialog must run first, because the ListView is looked up in the dialogView it
        // inflates.
        showDialog();
        PriorityDialog.PrioritySelectAdapter adapter = new PriorityDialog.PrioritySelectAdapter
                (context, priority);
        ListView listView = dialogView.findViewById(R.id.lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is passed as the level itself, with no lookup.
                onPrioritySelected(position);
                dialog.dismiss();
            }
        });
    }

    /**
     * On priority selected.
     *
     * @param level the level
     */
    public void onPrioritySelected(int level) {
    }

    /**
     * Its onItemSelected is empty, so a radio button that becomes checked does nothing unless a
     * subclass overrides the method, as PrioritySelectAdapter does.
     */
    private class PriorityAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final String[] abcdLabels;
        private final String[] priorityLabels;
        private final int selectedPriority;

        PriorityAdapter(Context contxt, int pri) {
            inflater = (LayoutInflater) contxt.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            abcdLabels =
                    contxt.getResources().getStringArray(R.array.arrayABCD);
            priorityLabels =
                    contxt.getResources().getStringArray
                            (R.array.arrayPriorityLevel);
            selectedPriority = pri;
        }

        /**
         * On item selected.
         *
         * @param position the position
         */
        public void onItemSelected(int position) {
        }

        public int getCount() {
            // Fixed at four rows, so both label arrays need at least four entries.
            return 4;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.dialog_set_priority_list_view_adapter,
                    null);
            TextView textViewABCD = view.findViewById(R.id.tv1);
            TextView textViewPriority =
                    view.findViewById(R.id.tv2);
            RadioButton radioButton = view.findViewById(R.id.rb);
            // setChecked runs before the listener is attached below, so marking the current
            // priority does not report a choice.
            if (position == selectedPriority)
                radioButton.setChecked(true);
            textViewABCD.setText(abcdLabels[position]);
            textViewPriority.setText(priorityLabels[position]);

            // Fires only when a button turns checked. A radio button that is already checked stays
            // checked when tapped, so for the current priority only the row click reports the
            // choice.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        onItemSelected(position);
                }
            });
            return view;
        }
    }

    /**
     * Sends PriorityAdapter's radio-button callback to this dialog's hook.
     */
    private class PrioritySelectAdapter extends PriorityDialog.PriorityAdapter {

        PrioritySelectAdapter(Context contxt, int pri) {
            super(contxt, pri);
        }

        @Override
        public void onItemSelected(int position) {
            // Radio-button path. It mirrors the row click in showPriorities.
            onPrioritySelected(position);
            dialog.dismiss();
        }

    }

}

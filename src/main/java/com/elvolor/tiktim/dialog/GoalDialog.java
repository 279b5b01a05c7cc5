/*
 * Lets the user pick one goal, or none, from a list in an AlertDialog and reports it through
 * onGoalSelected. showGoals shows the dialog through showDialog, loads the current goals from
 * GoalDao and sorts them by first character. It then puts a "none" row with id 0 at the top and
 * binds the list to GoalAdapter. The goals list and selectedGoalId are shared by the click
 * listener and the adapter; a row click and a row's radio button both record the id, call the hook
 * and dismiss the dialog.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.model.Routine;

import java.util.List;

/**
 * The type Goal dialog.
 */
public class GoalDialog {
    private final boolean compact;
    private final Context context;
    private List<Routine> goals;
    private View dialogView;
    private AlertDialog dialog;
    /**
     * Compared with each goal's getId(). A value of 0 matches the "none" row.
     */
    private long selectedGoalId = 0;
    private boolean overlay;

    /**
     * Instantiates a new Goal dialog.
     *
     * @param context the context
     * @param goalId  the goal id
     * @param compact the compact
     * @param overlay the overlay
     */
    public GoalDialog(Context context, long goalId, boolean compact, boolean overlay) {
        this.context = context;
        this.selectedGoalId = goalId;
        this.compact = compact;
        this.overlay = overlay;
    }

    @SuppressLint("InflateParams")
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.goals));
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        dialogView = inflater.inflate(R.layout.dialog_show_goals, null);
        builder.setView(dialogView);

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

    // Bubble sort by the first character of each name
    private void sortGoals() {
        // Compares only the first char codes and swaps only on strict greater, so equal first
        // letters keep their order. For example, ["Run", "Read", "Gym"] becomes ["Gym", "Run",
        // "Read"], because 'R' (82) > 'G' (71) while Run and Read never swap. A null or empty
        // title throws inside the try, and that pair stays unswapped.
        Routine goal;
        for (int i = 0; i < goals.size(); i++) {
            for (int j = 0; j < goals.size() - i - 1; j++) {
                goal = goals.get(j);
                try {
                    if (goal.getTitle().charAt(0) > goals.get(j + 1).getTitle().charAt(0)) {
                        goals.set(j, goals.get(j + 1));
                        goals.set(j + 1, goal);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Show goals.
     */
    public void showGoals() {
        // showDialog must run first, because it inflates the dialogView read by findViewById
        // below.
        showDialog();
        GoalDao goalDao = new GoalDao(context);
        goalDao.initialize();
        // The returned list must be mutable, because the sort swaps entries with set and add(0,
        // ...) inserts the none row.
        goals = goalDao.listCurrentGoals();
        sortGoals();
        // The DAO is released once the list is loaded; the rows keep using the Routine objects
        // already read.
        goalDao.release();
        // The none row is added after sorting, so it stays at position 0 whatever its title. Its
        // id 0 matches a goalId of 0 passed to the constructor, which checks it.
        Routine noneGoal = new Routine();
        noneGoal.setTitle(context.getResources().getString(R.string.none));
        noneGoal.setId(0L);
        goals.add(0, noneGoal);
        ListView listView = dialogView.findViewById(R.id.lv);
        GoalAdapter adapter = new GoalAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads by position because getItemId returns 0 for every row. Choosing none
                // passes the placeholder Routine with id 0.
                selectedGoalId = goals.get(position).getId();
                onGoalSelected(goals.get(position));
                dialog.dismiss();
            }
        });
    }

    /**
     * On goal selected.
     *
     * @param goal the goal
     */
    public void onGoalSelected(Routine goal) {
    }

    private class GoalAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        GoalAdapter() {
            inflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return goals.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.dialog_show_goals_adapter,
                    null);
            TextView goalTextView = view.findViewById(R.id.tvTitle);
            RadioButton radioButton = view.findViewById(R.id.radioButton);
            goalTextView.setText(goals.get(position).getTitle());
            // The row whose id equals selectedGoalId is checked with darker_gray text, and the
            // rest are unchecked in black. Rows are inflated anew, so each one is set in full on
            // every call.
            if (goals.get(position).getId() == selectedGoalId) {
                radioButton.setChecked(true);
                goalTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
                        R.color.darker_gray));
            } else {
                radioButton.setChecked(false);
                goalTextView.setTextColor(android.support.v4.content.ContextCompat.getColor(context,
                        R.color.black));
            }

            // Radio-button path. It mirrors the row click in showGoals.
            radioButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedGoalId = goals.get(position).getId();
                    onGoalSelected(goals.get(position));
                    dialog.dismiss();
                }
            });
            return view;
        }
    }
}

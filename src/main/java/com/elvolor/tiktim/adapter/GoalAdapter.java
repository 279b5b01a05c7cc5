/*
 * Backs a list of goals with one row per Routine, drawing a progress pie, a phrase for open tasks
 * and the localized end day. The adapter keeps its own goals list, which is the caller's list
 * object, and the base ArrayAdapter is given no items, so getCount, getItem, add and remove are
 * overridden to work on goals. Every change that keeps or adds a goal ends in sortAndRefresh,
 * which picks name or start-date order from PreferenceHub and then notifies the list view.
 * Removals only notify, since taking an item out leaves the rest in order.
 */
package com.elvolor.tiktim.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.settings.PreferenceHub;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.ArrayList;
import java.util.List;

public class GoalAdapter extends ArrayAdapter {

    private final Context context;
    private final int primaryColor;
    private final int redColor;
    private final int greenColor;
    private final int blackColor;
    private final int transparentColor;
    /**
     * Read once in the constructor, so a calendar change in settings shows only in an adapter
     * built afterwards.
     */
    private final int calendarType;
    private final LayoutInflater inflater;
    private final GoalDao goalDatabase;
    /**
     * The same list object the caller passed in, so sorts and removals here also change the
     * caller's list.
     */
    private List<Routine> goals;
    private final SettingsActivity formatter;
    private final PreferenceHub settings;

    private SparseBooleanArray selectedItems = new SparseBooleanArray();

    public GoalAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId);
        this.context = context;
        formatter = new SettingsActivity(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.goals = objects;
        goalDatabase = new GoalDao(context);
        settings = PreferenceHub.getInstance(context);
        calendarType = settings.getConfig().getCalendarType();
        formatter.setLanguage(settings.getConfig().getLanguage());
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        redColor = ContextCompat.getColor(context, R.color.holo_red_light);
        greenColor = ContextCompat.getColor(context, R.color.green_white);
        blackColor = ContextCompat.getColor(context, R.color.black);
        transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        // Sorting here means the caller's list is already reordered by the time the constructor
        // returns.
        sortAndRefresh();
    }

    /**
     * Orders by start date, earliest first. It is a bubble sort
     * that swaps only on strictly greater, so goals with equal start times keep their relative
     * order.
     */
    private void sortByStartDate() {
        for (int i = 0; i < goals.size(); i++) {
            for (int j = 0; j < goals.size() - i - 1; j++) {
                Routine goal = goals.get(j);
                if (goal.getStartDate().getMillis() > goals.get(j + 1).getStartDate().getMillis()) {
                    goals.set(j, goals.get(j + 1));
                    goals.set(j + 1, goal);
                }
            }
        }
    }

    /**
     * Orders by the first character of each title only, compared as char values, so titles sharing
     * a first letter count as equal and keep their order. A pair with an empty or null title
     * throws inside the try and is left unswapped, and the pass goes on.
     */
    private void sortByName() {
        for (int i = 0; i < goals.size(); i++) {
            for (int j = 0; j < goals.size() - i - 1; j++) {
                Routine goal = goals.get(j);
                try {
                    if (goal.getTitle().charAt(0) > goals.get(j + 1).getTitle().charAt(0)) {
                        // Swapping
                        goals.set(j, goals.get(j + 1));
                        goals.set(j + 1, goal);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    public Routine getGoal(int position) {
        return goals.get(position);
    }

    public List<Routine> getGoals() {
        return goals;
    }

    /**
     * An active goal overwrites the slot and the list is re-sorted, so the goal may move. An
     * inactive one is dropped from the list instead, and only a notify is needed because removal
     * keeps the rest in order.
     */
    public void replaceGoal(int position, Routine goal) {
        if (goal.isActive()) {
            goals.set(position, goal);
            sortAndRefresh();
        } else {
            goals.remove(position);
            notifyDataSetChanged();
        }
    }

    public void removeGoal(Routine goal) {
        goals.remove(goal);
        notifyDataSetChanged();
    }

    @Override
    public void add(Object object) {
        this.addGoalIfDone((Routine) object);
    }

    @SuppressWarnings("ConstantConditions")
    public void sortAndRefresh() {
        // Any stored value other than "name", including an unknown one, falls to start-date order.
        switch (settings.getConfig().getGoalSortOrder()) {
            case "name":
                sortByName();
                break;
            default:
                sortByStartDate();
        }
        notifyDataSetChanged();
    }

    /**
     * Uses the reverse test of replaceGoal: an inactive goal is written back and re-sorted, while
     * an active one is taken out of the list.
     */
    public void setOrRemoveGoal(int position, Routine goal) {
        if (!goal.isActive()) {
            goals.set(position, goal);
            sortAndRefresh();
        } else {
            goals.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Goals that are not active are ignored, so add(Object) does nothing for them.
     */
    public void addGoalIfDone(Routine goal) {
        if (goal.isActive()) {
            goals.add(goal);
            sortAndRefresh();
        }
    }

    /**
     * Unlike addGoalIfDone, this adds the goal to the list whatever its active state, after
     * writing it through initialize, insertGoal and release on the DAO.
     */
    public void saveGoal(Routine goal) {
        goalDatabase.initialize();
        goalDatabase.insertGoal(goal);
        goalDatabase.release();
        goals.add(goal);
        sortAndRefresh();
    }

    private class GoalViewHolder {
        private TextView titleView;
        private TextView startDateView;
        private TextView endDateView;
        private TextView tasksView;
        private PieChart progressChart;
        private View divider;
    }

    /**
     * The base class holds no items here, so the count must come from goals or the list view would
     * show no rows.
     */
    @Override
    public int getCount() {
        return goals.size();
    }

    @Override
    public Object getItem(int position) {
        return getGoal(position);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        Routine goal = goals.get(position);
        GoalViewHolder holder;

        // Only a fresh row inflates the layout and looks up its views; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            holder = new GoalViewHolder();
            convertView = inflater.inflate(R.layout.adapter_list_view_goal, null);
            holder.titleView = convertView.findViewById(R.id.tvTitle);
            holder.startDateView = convertView.findViewById(R.id.tvStartDate);
            holder.endDateView = convertView.findViewById(R.id.tvEndDate);
            holder.tasksView = convertView.findViewById(R.id.tvTasks);
            holder.progressChart = convertView.findViewById(R.id.pieChart);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        } else {
            holder = (GoalViewHolder)convertView.getTag();
        }

        // Recycled rows keep their old divider state, so both branches must set it; only the last
        // row hides its divider.
        if (position == getCount() - 1)
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        holder.progressChart.setCenterTextColor(blackColor);

        List<Integer> colors = new ArrayList<>();
        // The done slice turns red once the end date is before now while tasks remain, and uses
        // the primary color otherwise. The second color, green, goes to the pending slice.
        if (goal.getEndDate().getMillis() < new CalendarDate().getMillis() && goal.getDoneTaskCount() < goal.getTaskCount())
            colors.add(redColor);
        else
            colors.add(primaryColor);
        colors.add(greenColor);

        int openTasks = goal.getTaskCount() - goal.getDoneTaskCount();
        List<PieEntry> pieEntries = new ArrayList<>();
        int pendingSlice = openTasks;
        // A goal without any tasks still draws one slice
        if (openTasks == 0 && goal.getDoneTaskCount() == 0)
            pendingSlice = 1;

        // Example: 5 tasks with 2 done gives slices of 2 and 3. With 0 tasks the slices are 0 and
        // 1, so the whole ring takes the pending color.
        pieEntries.add(new PieEntry(goal.getDoneTaskCount(), 0));
        pieEntries.add(new PieEntry(pendingSlice, 1));

        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        dataSet.setColors(colors);
        dataSet.setDrawValues(false);

        // Drops the data left over from a recycled row before the new settings and data are
        // applied.
        holder.progressChart.clear();
        holder.progressChart.setDescription(null);
        holder.progressChart.getLegend().setEnabled(false);
        holder.progressChart.setHighlightPerTapEnabled(false);
        holder.progressChart.setUsePercentValues(false);
        holder.progressChart.setHoleColor(transparentColor);
        holder.progressChart.setData(new PieData(dataSet));
        float percent = 0.0f;
        try {
            // Float division does not throw on zero tasks: 0/0 gives NaN, which the int cast below
            // turns into 0, so the center reads 0%. With 2 of 3 done, 66.66 is cut down to 66.
            percent = ((float)goal.getDoneTaskCount() / (float)goal.getTaskCount()) * 100.0f;
        } catch (Exception ignored) {}
        holder.progressChart.setCenterText(formatter.localizeNumber((int) percent) + "%");
        holder.progressChart.setCenterTextSize(12.0f);

        holder.titleView.setText(goal.getTitle());

        String tasksLeft;
        // Three wordings: the all-done string, a singular phrase for one open task, and a plural
        // one with the localized count.
        if (openTasks == 0)
            tasksLeft = context.getResources().getString(R.string.allTasksDone);
        else if (openTasks == 1)
            tasksLeft = formatter.localizeNumber(1) + " " + context.getResources().getString(R.string.thingToDo);
        else
            tasksLeft = formatter.localizeNumber(openTasks) + " " + context.getResources().getString(R.string.thingsToDo);

        // Builds the open-task phrase, a spaced dash and the until string, then appends the day
        // and month name below. The result is written to startDateView.
        String completeDateMessage = tasksLeft + "  -  " + context.getResources().getString(R.string.until) + "  ";

        // A calendarType of 0 shows the end date in Gregorian form, and any other value shows it in
        // Persian. Only the day and month name are shown, without a year.
        if (calendarType == 0) {
            LocalizedGregorianDate gregorianDate = goal.getEndDate().toLocalizedGregorian(context);
            completeDateMessage += formatter.localizeNumber(gregorianDate.getDay()) + " " + gregorianDate.getMonthName();
        } else {
            LocalizedPersianDate persianDate = goal.getEndDate().toLocalizedPersian(context);
            completeDateMessage += formatter.localizeNumber(persianDate.getDay()) + " " + persianDate.getMonthName();
        }
        holder.startDateView.setText(completeDateMessage);

        return convertView;
    }

    @Override
    public void remove(Object object) {
        this.removeGoal((Routine) object);
    }
}

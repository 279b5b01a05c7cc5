/*
 * Shows the tasks for a selected day as rows, with done tasks either kept in a trailing block or
 * set aside in a separate list. If done tasks are hidden, the constructor moves them out before
 * the first sort. applySort orders by the chosen key and then moves done tasks to the end. The
 * overridden notifyDataSetChanged then recomputes where that done block starts, so getView can
 * draw a completed header and hide the divider above it. The row checkbox, the options dialog and
 * the public add and delete methods all change the shared list and write through TaskDao.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.auth.CalendarFragment;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.TaskOptionsDialog;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.ArrayList;
import java.util.List;

public class TodoListAdapter extends ArrayAdapter {

    private final String[] priorityLabels;
    private final int transparentColor;
    private final int grayColor;
    private final int primaryColor;
    private final int redColor;
    private final int greenColor;
    private final int purpleColor;
    private final SettingsActivity dateFormatter;
    private final int calendarType;
    private final int itemLayout;
    private final LayoutInflater inflater;
    private final PreferenceHub settings;
    private final int todayDay;
    private final TaskDao db;
    /**
     * Index of the first done task in items, or -1 when there is none; recomputed on every
     * notifyDataSetChanged call.
     */
    private int firstDonePos = -1;
    private Context context;
    private List<Schedule> items;
    private SparseBooleanArray selected;
    /**
     * Done tasks taken out of items while done tasks are hidden; addDoneItems appends them back.
     */
    private List<Schedule> doneItems;
    private boolean showDone;
    private String sortOrder;
    private String todayLabel;
    private String yesterdayLabel;
    private String tomorrowLabel;

    /**
     * Wraps the caller's list directly, so every sort and removal here also changes the list the
     * caller passed in. showDone is true while done items are kept in the list; it starts from the
     * stored show-done flag.
     */
    public TodoListAdapter(Context context, int itemLayoutId, List tasks) {
        super(context, itemLayoutId, tasks);
        this.context = context;
        this.items = tasks;
        this.itemLayout = itemLayoutId;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selected = new SparseBooleanArray();
        this.priorityLabels =  context.getResources().getStringArray(R.array.arrayABCD);
        this.db = new TaskDao(context);
        this.settings = PreferenceHub.getInstance(context);
        this.showDone = settings.getConfig().isShowCompleted();
        this.sortOrder = settings.getConfig().getTaskSortOrder();
        this.doneItems = new ArrayList<>();
        this.dateFormatter = new SettingsActivity(context);
        //Localize dates
        dateFormatter.setLanguage(settings.getConfig().getLanguage());

        CalendarDate date = new CalendarDate();
        // Captured once at construction, so the today, tomorrow and yesterday labels stay relative
        // to that day.
        todayDay = date.toJulianDay();
        this.calendarType = settings.getConfig().getCalendarType();
        this.todayLabel =  context.getResources().getString(R.string.today);
        this.yesterdayLabel =  context.getResources().getString(R.string.yesterday);
        this.tomorrowLabel =  context.getResources().getString(R.string.tomorrow);
        this.grayColor = ContextCompat.getColor(context, R.color.darker_gray);
        this.transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        this.primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        this.redColor = ContextCompat.getColor(context, R.color.red);
        this.purpleColor = ContextCompat.getColor(context, R.color.holo_purple);
        this.greenColor = ContextCompat.getColor(context, R.color.green_white_2);

        // Hiding runs before the sort, so the first sort only sees open tasks.
        if (!showDone)
            hideDoneItems();

        applySort();


    }

    private void updateStatus(int position, int newCode) {
        changeStatus(position, newCode);
    }

    private void setSelectedState(int position, boolean isSelected) {
        if (isSelected) {
            selected.put(position, true);
        } else {
            selected.delete(position);
        }
        notifyDataSetChanged();
    }


    /**
     * Records the new state and saves it before any reordering. When done items are shown, a
     * re-sort moves the task into or out of the done block. When they are hidden, a task just
     * marked done (newCode 1) leaves the list for doneItems. Unmarking cannot happen in that mode
     * because done tasks are not shown.
     */
    private void changeStatus(int index, int newCode) {
        items.get(index).setDone(newCode);
        db.reopen();
        db.setTaskDone(items.get(index));
        db.notifyPendingCount();
        if (showDone)
            applySort();
        else {
            if (newCode == 1) {
                doneItems.add(items.get(index));
                items.remove(index);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes by object rather than position. It does nothing while done tasks are shown or when
     * the task is open.
     */
    private void moveToDone(Schedule item) {
        if (!showDone && item.getDone() == 1) {
            doneItems.add(item);
            items.remove(item);
        }
    }

    /**
     * Loads the task again by id from the store, so the dialog gets the stored version with its
     * goal, then opens the dialog for that row position.
     */
    private void showItemMenu(int index) {
        db.reopen();
        Schedule item = db.findTaskWithGoal(items.get(index).getId());
        db.notifyPendingCount();
        this.new ItemMenuDialog(getContext(), item, index).populate();
    }

    /**
     * Order matters here: the key sort runs first and the stable done sort second, so done tasks
     * end up last while each block keeps the key order. An unknown order string skips the key sort
     * but still groups the done tasks.
     */
    private void applySort() {
        switch (sortOrder) {
            case "date":
                sortByDate();
                break;
            case "priority":
                sortByPriority();
                break;
            case "name":
                sortByName();
                break;
        }
        sortByDone();
        notifyDataSetChanged();
    }

    /**
     * Moves every task with done 1 behind those with 0. For done values [1,0,1,0] the result is
     * [0,0,1,1], and each group keeps its previous order.
     */
    private void sortByDone() {
        Schedule schedule;
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.size() - 1 - i; j++) {
                if (items.get(j).getDone() > items.get(j + 1).getDone()) {
                    schedule = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, schedule);
                }
            }
        }
    }

    /**
     * Scans from the front and stops at the first done task. Because sortByDone puts done tasks
     * last, this is where the done block begins: done values [0,0,1] give 2.
     */
    private void updateFirstDonePos() {

        firstDonePos = -1;

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getDone() == 1) {
                firstDonePos = i;
                break;
            }
        }
    }

    /**
     * Stable bubble sort with the lowest priority number first.
     */
    private void sortByPriority() {
        Schedule schedule;
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.size() - 1 - i; j++) {
                if (items.get(j).getPriority() > items.get(j + 1).getPriority()) {
                    schedule = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, schedule);
                }
            }
        }
    }

    /**
     * Two stages: tasks with a larger reminder come first (descending), then only that leading
     * non-zero block is ordered by time. Tasks with reminder 0 keep their relative order at the end.
     */
    private void sortByDate() {
        Schedule schedule;
        int count = items.size();
        //Items with a non-zero mode first
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count - 1 - i; j++) {
                if (items.get(j).getReminder() < items.get(j + 1).getReminder()) {
                    schedule = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, schedule);
                }
            }
        }

        int timedCount = 0;

        if (count > 0) {

            // Counts the leading run of non-zero reminders, stopping at the first zero. After the
            // first stage this is the number of timed tasks: reminders [1,1,0] give 2.
            for (int j = 0; j < count && items.get(j).getReminder() != 0; j++) {
                timedCount = j + 1;
            }
        }
        //Sort those items by time
        for (int i = 0; i < timedCount; i++) {
            for (int j = 0; j < timedCount - 1 - i; j++) {
                if (items.get(j).getDueTime().getMillis() > items.get(j + 1).getDueTime().getMillis()) {
                    schedule = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, schedule);
                }
            }
        }
    }

    /**
     * Compares only the first character's code and keeps ties in order. A title that makes the
     * comparison throw leaves that pair unswapped.
     */
    private void sortByName() {
        Schedule schedule;
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.size() - 1 - i; j++) {
                try {
                    if (items.get(j).getTitle().charAt(0) > items.get(j + 1).getTitle().charAt(0)) {
                        schedule = items.get(j);
                        items.set(j, items.get(j + 1));
                        items.set(j + 1, schedule);
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Turns on showing done tasks and persists that, appends the set-aside tasks, and resorts so
     * they join the done block at the end.
     */
    public void addDoneItems() {
        showDone = true;
        settings.getConfig().setShowCompleted(true);
        items.addAll(doneItems);
        applySort();
    }

    /**
     * Removes only from the list; the store is not touched here.
     */
    public void removeItem(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    public void replaceItem(int index, Schedule item) {
        //Keep the item only while it stays on the selected date
        if (CalendarFragment.selectedDate == item.getDueTime().toJulianDay()) {
            items.set(index, item);
        } else
            items.remove(index);
        // Runs after the keep-or-drop step, so a task just marked done moves to doneItems while
        // done tasks are hidden.
        moveToDone(item);
        applySort();
    }

    /**
     * Tasks with zero due millis are ignored; all others are sorted into place.
     */
    public void addItem(Schedule item) {
        if (item.getDueTime().getMillis() != 0) {
            items.add(item);
            applySort();
        }
    }

    public void setSortOrder(String order) {
        sortOrder = order;
        settings.getConfig().setTaskSortOrder(order);
        applySort();
    }

    /**
     * Routes ArrayAdapter.add through addItem, so added tasks are filtered and sorted like the
     * rest.
     */
    @Override
    public void add(Object item) {
        this.addItem((Schedule) item);
    }

    public Schedule getItemAt(int position) {
        return (Schedule) super.getItem(position);

    }

    /**
     * Persists the hidden state and rebuilds doneItems from scratch. After each removal i steps
     * back, so the task that slid into that index is checked too: done values [1,1,0] lose both
     * done tasks, leaving [0].
     */
    public void hideDoneItems() {
        showDone = false;
        settings.getConfig().setShowCompleted(false);
        doneItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getDone() == 1) {
                doneItems.add(items.get(i));
                items.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds the task to both the list and the store, then sorts it into place.
     */
    public void insertItem(Schedule item) {
        db.reopen();
        items.add(item);
        db.insertTask(item);
        db.notifyPendingCount();
        applySort();
    }

    public void deleteSelected() {

        db.reopen();
        // Keys are visited from the highest position down, so each removal leaves the lower
        // selected positions unchanged. ArrayAdapter.remove takes the task out of the same list
        // that items refers to.
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                db.deleteTask(items.get(selected.keyAt(i)));
                this.remove(items.get(selected.keyAt(i)));
            }
        }
        db.notifyPendingCount();
        notifyDataSetChanged();
    }

    public void toggleSelected(int index) {
        // A missing key reads as false, so an unselected row becomes selected.
        setSelectedState(index, !selected.get(index));
        notifyDataSetChanged();
    }

    public List<Schedule> getItems() {
        return items;
    }

    public void clearSelection() {
        selected = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectAll() {
        selected = new SparseBooleanArray();
        for (int i = 0; i < items.size(); i++)
            selected.put(i, true);
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Schedule item = getItems().get(position);
        ItemViewHolder holder;

        // First use inflates the row and stores the holder as the view's tag; recycled rows reuse
        // it.
        if (convertView == null) {
            holder = new ItemViewHolder();

            convertView = inflater.inflate(itemLayout, null);
            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.done = convertView.findViewById(R.id.cbDone);
            holder.container = convertView.findViewById(R.id.ll);
            holder.priority = convertView.findViewById(R.id.tvPriority);
            holder.completedContainer = convertView.findViewById(R.id.llComp);
            holder.goalView = convertView.findViewById(R.id.viewGoal);
            holder.menuView = convertView.findViewById(R.id.frameLayoutMenu);
            holder.repView = convertView.findViewById(R.id.viewRep);
            holder.date = convertView.findViewById(R.id.tvDate);
            holder.divider = convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        holder.title.setText(item.getTitle());
        holder.priority.setText(priorityLabels[item.getPriority()]);

        // While any row is selected, a tap on the menu is ignored.
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Dont show item menu on selection mode
                if (selected.size() == 0)
                    showItemMenu(position);
            }
        });

        if (item.isRepeating())
            holder.repView.setVisibility(View.VISIBLE);
        else
            holder.repView.setVisibility(View.GONE);

        if (position == this.getCount() - 1)
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        switch (item.getPriority()) {
            case 0:
                holder.priority.setTextColor(redColor);
                break;
            case 1:
                holder.priority.setTextColor(purpleColor);
                break;
            case 2:
                holder.priority.setTextColor(primaryColor);
                break;
            default:
                holder.priority.setTextColor(grayColor);
                break;
        }

        // The row just above the first done task drops its divider because the completed header
        // follows it; with firstDonePos at -1 no position matches. Other rows get the divider back
        // unless they are last.
        if (position == firstDonePos - 1)
            holder.divider.setVisibility(View.GONE);
        else if (position != this.getCount() - 1)
            holder.divider.setVisibility(View.VISIBLE);

        // The completed header appears above the first done row only when open tasks come before
        // it. If done tasks fill the list from index 0, no header is drawn.
        if (position == firstDonePos && firstDonePos != 0)
            holder.completedContainer.setVisibility(View.VISIBLE);
        else
            holder.completedContainer.setVisibility(View.GONE);

        // Tasks without a reminder show a day label, or the day and month. Tasks with one show
        // only the zero-padded hour and minute.
        if (item.getReminder() == 0) {
            if (todayDay == item.getDueTime().toJulianDay()) {
                holder.date.setText(todayLabel);
            } else if ((item.getDueTime().toJulianDay() - 1) == todayDay)
                holder.date.setText(tomorrowLabel);
            else if ((item.getDueTime().toJulianDay() + 1) == todayDay)
                holder.date.setText(yesterdayLabel);
            else {
                String dateText;
                // Calendar type 0 formats the date as Gregorian; any other value formats it as
                // Persian.
                if(calendarType == 0) {
                    LocalizedGregorianDate date = item.getDueTime().toLocalizedGregorian(context);
                    dateText = dateFormatter.localizeNumber(date.getDay()) + "  " + date.getMonthName();
                }
                else {
                    LocalizedPersianDate date = item.getDueTime().toLocalizedPersian(context);
                    dateText = dateFormatter.localizeNumber(date.getDay()) + "  " + date.getMonthName();
                }
                holder.date.setText(dateText);
            }
        } else {
            String timeText = dateFormatter.localizeNumberPadded(item.getDueTime().getHour()) + ":" + dateFormatter.localizeNumberPadded(item.getDueTime().getMinute());
            holder.date.setText(timeText);
        }

        if(item.getGoalId() == 0)
            holder.goalView.setVisibility(View.GONE);
        else
            holder.goalView.setVisibility(View.VISIBLE);

        if (item.getDone() == 1) {
            holder.done.setChecked(true);
            // Drawing a done row also overwrites the repeat-until day on the task object itself.
            item.getRepeatUntil().setJulianDay(2440588);
        } else
            holder.done.setChecked(false);

        if (selected.get(position))
            holder.container.setBackgroundColor(greenColor);
        else
            holder.container.setBackgroundColor(transparentColor);

        // A tap flips the done state this row was drawn with: a done task goes to 0 and an open
        // task to 1.
        holder.done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.getDone() == 1)
                    updateStatus(position, 0);
                else
                    updateStatus(position, 1);
            }
        });

        return convertView;
    }

    public int getFirstDonePos() {
        return firstDonePos;
    }

    public boolean isAllSelected() {
        return items.size() == selected.size();
    }

    public boolean isShowingDone() {
        return showDone;
    }


    /**
     * Each refresh recomputes firstDonePos, so the header and divider logic in getView follows the
     * current order.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateFirstDonePos();
    }

    /**
     * Caches a row's child views, including the completed header container.
     */
    private final class ItemViewHolder {
        private TextView title;
        private TextView priority;
        private TextView date;
        private CheckBox done;
        private LinearLayout container;
        private LinearLayout completedContainer;
        private View goalView;
        private View menuView;
        private View repView;
        private View divider;
    }

    /**
     * Dialog whose callbacks apply an edit or a deletion to this list and to the store.
     */
    private class ItemMenuDialog extends TaskOptionsDialog {

        ItemMenuDialog(Context ctx, Schedule item, int position) {
            super(ctx, item, position, TaskOptionsDialog.MODE_HOME);
        }

        /**
         * replaceItem decides whether the task stays, moves to doneItems or leaves the list, and
         * the edit is then saved.
         */
        @Override
        public void refresh(Schedule item, int position) {
            super.refresh(item, position);
            replaceItem(position, item);
            db.reopen();
            db.updateTask(item);
            db.notifyPendingCount();
            notifyDataSetChanged();
        }

        /**
         * Drops the row first, then deletes the task from the store.
         */
        @Override
        public void deleteTask(Schedule item, int position) {
            super.deleteTask(item, position);
            removeItem(position);
            db.reopen();
            db.deleteTask(item);
            db.notifyPendingCount();
            notifyDataSetChanged();
        }
    }

}

/*
 * Shows a list of task schedules as compact rows and keeps that list, its selection and the task
 * store in step. The constructor reads display settings and colours once, records today's Julian
 * day, then sorts the list by the stored sort order. Later changes (replace, complete, delete)
 * edit the same list and then sort or refresh it; completion and deletion also write through
 * TaskDao. Selection is a SparseBooleanArray keyed by list position, so it refers to positions
 * rather than tasks. getView fills a cached view holder, wires the checkbox to completeItem, and
 * wires the menu to a task options dialog whose callbacks lead back into replaceItem and
 * removeItem.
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
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.dialog.TaskOptionsDialog;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

public class TodoCompactAdapter extends ArrayAdapter {

    private final Context context;
    private final String[] priorityLabels;
    private final int transparentColor;
    private final int grayColor;
    private final int tertiaryTextColor;
    private final int primaryColor;
    private final int redColor;
    private final int greenColor;
    private final int purpleColor;
    private final SettingsActivity dateFormatter;
    private final int itemLayout;
    private final LayoutInflater inflater;
    private final PreferenceHub settings;
    private final int todayDay;
    private final int calendarType;
    private final TaskDao db;
    /**
     * items and allItems both point at the caller's list, so sorting and removal here change that
     * list too.
     */
    private List<Schedule> items;
    private List<Schedule> allItems;
    /**
     * Holds only true entries, because setSelectedState deletes a key rather than storing false.
     * So size() equals the number of selected rows.
     */
    private SparseBooleanArray selected;
    private String sortOrder;
    private String commaLabel;
    private String todayLabel;
    private String yesterdayLabel;
    private String tomorrowLabel;

    public TodoCompactAdapter(Context context, int itemLayoutId, List tasks) {
        super(context, itemLayoutId, tasks);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = tasks;
        this.allItems = tasks;
        this.selected = new SparseBooleanArray();
        this.dateFormatter = new SettingsActivity(context);
        this.priorityLabels = context.getResources().getStringArray(R.array.arrayABCD);
        this.itemLayout = itemLayoutId;
        this.db = new TaskDao(context);
        this.settings = PreferenceHub.getInstance(context);
        this.calendarType = settings.getConfig().getCalendarType();
        CalendarDate date = new CalendarDate();
        // Computed once, so rows drawn after midnight still compare against the day the adapter
        // was built.
        todayDay = date.toJulianDay();
        dateFormatter.setLanguage(settings.getConfig().getLanguage());
        this.sortOrder = settings.getConfig().getTaskSortOrder();
        this.grayColor = ContextCompat.getColor(context, R.color.darker_gray);
        this.transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        this.primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        this.redColor = ContextCompat.getColor(context, R.color.holo_red_light);
        this.purpleColor = ContextCompat.getColor(context, R.color.holo_purple);
        this.greenColor = ContextCompat.getColor(context, R.color.green_white_2);
        this.tertiaryTextColor = ContextCompat.getColor(context, android.R.color.tertiary_text_dark);
        this.commaLabel = context.getResources().getString(R.string.comma);
        this.todayLabel = context.getResources().getString(R.string.today);
        this.tomorrowLabel = context.getResources().getString(R.string.tomorrow);
        this.yesterdayLabel = context.getResources().getString(R.string.yesterday);

        // Sorts the caller's list in place before the first draw.
        applySort();
    }

    /**
     * Stores a true entry or deletes the key, then redraws so the row background matches.
     */
    private void setSelectedState(int position, boolean isSelected) {
        if (isSelected) {
            selected.put(position, true);
        } else {
            selected.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Bubble sort ascending by priority number. It swaps only on strictly greater, so equal
     * priorities keep their order: priorities [2,0,2,1] become [0,1,2,2].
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
     * Same bubble sort keyed on due time in milliseconds, earliest first, and stable for equal
     * times.
     */
    private void sortByDate() {
        Schedule schedule;
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.size() - 1 - i; j++) {
                if (items.get(j).getDueTime().getMillis() > items.get(j + 1).getDueTime().getMillis()) {
                    schedule = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, schedule);
                }
            }
        }
    }

    /**
     * Compares only the first character of each title by its char code, so titles sharing a first
     * letter keep their relative order and uppercase letters sort before lowercase ones.
     */
    private void sortByName() {
        Schedule schedule;
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < items.size() - 1 - i; j++) {
                // An empty or null title makes this comparison throw. The exception is swallowed
                // and that pair is left as it was, so the pass continues.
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
     * Any order string other than date, priority or name leaves the list in its current order, but
     * the view is refreshed either way.
     */
    public void applySort() {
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
        notifyDataSetChanged();
    }

    /**
     * Removes by position without touching the store; callers that need persistence write to
     * TaskDao first.
     */
    public void removeItem(int position) {
        long id = items.get(position).getId();
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Keeps the edited task only while it still has a due time (non-zero millis) and is not done;
     * otherwise its row disappears. The list is resorted afterwards since the edit may have
     * changed its sort key.
     */
    public void replaceItem(int position, Schedule item) {
        if (item.getDueTime().getMillis() != 0 && item.getDone() != 1)
            items.set(position, item);
        else
            removeItem(position);
        applySort();
    }

    /**
     * Persists the choice to settings before sorting, so a later adapter starts with it.
     */
    public void setSortOrder(String order) {
        sortOrder = order;
        //Save
        settings.getConfig().setTaskSortOrder(order);
        applySort();
    }

    /**
     * Walks selected keys from largest to smallest, so each removal only shifts rows after those
     * still to be handled. Each task is deleted from the store and then removed from the list by
     * object, which takes the first equal element.
     */
    public void deleteSelected() {
        db.reopen();
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                db.deleteTask(items.get(selected.keyAt(i)));
                items.remove(items.get(selected.keyAt(i)));
            }
        }
        // The pending count is refreshed once after all deletions rather than once per task.
        db.notifyPendingCount();
        notifyDataSetChanged();
    }

    /**
     * Marks the task done, saves that state, then drops the row.
     */
    public void completeItem(int position) {
        items.get(position).setDone(1);
        db.reopen();
        db.setTaskDone(items.get(position));
        db.notifyPendingCount();
        removeItem(position);
    }

    /**
     * Reads through ArrayAdapter, which was built with the same list as items, so positions line
     * up.
     */
    public Schedule getItemAt(int position) {
        return (Schedule) super.getItem(position);
    }

    public List<Schedule> getItems() {
        return items;
    }

    public void clearSelection() {
        selected = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void toggleSelected(int index) {
        // A missing key reads as false, so an unselected row becomes selected.
        setSelectedState(index, !selected.get(index));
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

    /**
     * True when the number of selected entries equals the list size; an empty list with no
     * selection also counts as all selected.
     */
    public boolean isAllSelected() {
        return items.size() == selected.size();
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
        CompactViewHolder holder;

        // A new row is inflated and its child views are looked up once. The holder stored as the
        // view's tag lets recycled rows skip the lookups.
        if (convertView == null) {
            holder = new CompactViewHolder();

            convertView = inflater.inflate(itemLayout, null);
            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.done = convertView.findViewById(R.id.cbDone);
            holder.container = convertView.findViewById(R.id.ll);
            holder.priority = convertView.findViewById(R.id.tvPriority);
            holder.date = convertView.findViewById(R.id.tvDate);
            holder.divider = convertView.findViewById(R.id.divider);
            holder.menuView = convertView.findViewById(R.id.frameLayoutMenu);
            holder.goalView = convertView.findViewById(R.id.viewGoal);
            holder.repView = convertView.findViewById(R.id.viewRep);

            convertView.setTag(holder);
        } else {
            holder = (CompactViewHolder) convertView.getTag();
        }

        holder.title.setText(item.getTitle());
        // Priority is used directly as an index into the label array, so it must fall within that
        // array's bounds.
        holder.priority.setText(priorityLabels[item.getPriority()]);

        // The last row hides its divider; every other row shows it again, which matters for
        // recycled views.
        if (position == this.getCount() - 1)
            holder.divider.setVisibility(View.GONE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        if (item.getDone() == 1)
            holder.done.setChecked(true);
        else
            holder.done.setChecked(false);

        // Priorities 0, 1 and 2 get red, purple and the primary colour; any other value is gray.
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

        // Due days before today are shown in red as overdue.
        if (item.getDueTime().toJulianDay() < todayDay)
            holder.date.setTextColor(redColor);
        else
            holder.date.setTextColor(tertiaryTextColor);

        if(item.getGoalId() != 0)
            holder.goalView.setVisibility(View.VISIBLE);
        else
            holder.goalView.setVisibility(View.GONE);

        if (item.isRepeating())
            holder.repView.setVisibility(View.VISIBLE);
        else
            holder.repView.setVisibility(View.GONE);

        // Tasks due today, tomorrow or yesterday get a label, found by comparing Julian days (a
        // due day of todayDay + 1 gives the tomorrow label). Any other day shows the localized day
        // number and month name, with calendar type 0 selecting Gregorian and any other value
        // Persian.
        String dateText;
        if (todayDay == item.getDueTime().toJulianDay()) {
            dateText = todayLabel;
        } else if ((item.getDueTime().toJulianDay() - 1) == todayDay)
            dateText = tomorrowLabel;
        else if ((item.getDueTime().toJulianDay() + 1) == todayDay)
            dateText = yesterdayLabel;
        else {
            if (calendarType == 0) {
                LocalizedGregorianDate date = item.getDueTime().toLocalizedGregorian(context);
                dateText = dateFormatter.localizeNumber(date.getDay()) + "  " + date.getMonthName();
            } else {
                LocalizedPersianDate date = item.getDueTime().toLocalizedPersian(context);
                dateText = dateFormatter.localizeNumber(date.getDay()) + "  " + date.getMonthName();
            }
        }


        // A reminder of 1 appends the due hour and minute, each zero-padded, after the comma
        // label.
        if (item.getReminder() == 1)
            dateText += " " + commaLabel + " " + dateFormatter.localizeNumberPadded(item.getDueTime().getHour()) + ":" + dateFormatter.localizeNumberPadded(item.getDueTime().getMinute());

        holder.date.setText(dateText);

        // Selected rows get a green background; the else branch resets recycled rows to
        // transparent.
        if (selected.get(position))
            holder.container.setBackgroundColor(greenColor);
        else
            holder.container.setBackgroundColor(transparentColor);

        // The listener is set on each bind, so it acts on the position this row was last drawn
        // for.
        holder.done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completeItem(position);
            }
        });

        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                db.reopen();
                // The dialog receives a fresh copy of the task, loaded from the store by id,
                // instead of the list's instance.
                Schedule item = db.findTaskWithGoal(items.get(position).getId());
                db.notifyPendingCount();

                //Open dialog
                new ItemMenuDialog(context, item, position, TaskOptionsDialog.MODE_HOME).populate();

            }
        });

        return convertView;
    }

    /**
     * Task options dialog whose callbacks apply the dialog's outcome to this adapter's list and to
     * the store.
     */
    private class ItemMenuDialog extends TaskOptionsDialog {

        ItemMenuDialog(Context ctx, Schedule item, int position, int mode) {
            super(ctx, item, position , mode);
        }

        /**
         * After the dialog edits a task, replaceItem keeps or drops the list entry and the task is
         * then saved.
         */
        @Override
        public void refresh(Schedule item, int position){
            super.refresh(item, position);
            replaceItem(position, item);
            db.reopen();
            db.updateTask(item);
            db.notifyPendingCount();
            notifyDataSetChanged();
        }

        /**
         * Deletes the task from the store first, then removes the row at the position the dialog
         * was opened for.
         */
        @Override
        public void deleteTask(Schedule item, int position){
            super.deleteTask(item, position);
            db.reopen();
            db.deleteTask(item);
            db.notifyPendingCount();
            removeItem(position);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views so recycled rows can be filled without searching the layout
     * again.
     */
    private final class CompactViewHolder {
        private TextView title;
        private TextView priority;
        private TextView date;
        private CheckBox done;
        private LinearLayout container;
        private View menuView;
        private View goalView;
        private View repView;
        private View divider;
    }

}

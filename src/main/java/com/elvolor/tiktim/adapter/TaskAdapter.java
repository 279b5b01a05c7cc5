/*
 * Keeps a list of Schedule tasks for a list view. It sorts them by the configured order (date,
 * priority or name), then moves done tasks behind undone ones, and draws each row with its title,
 * priority letter, due-date text and selection highlight. When completed tasks are hidden, done
 * rows are kept aside in doneItems, and showCompleted puts them back. Status changes, inserts,
 * edits and deletions are also written through TaskDao, each after reopen() and followed by
 * notifyPendingCount(). The overridden notifyDataSetChanged recomputes firstDoneIndex and
 * undoneCount, so every refresh keeps the "completed" header and dividers in step with the list.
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

import java.util.ArrayList;
import java.util.List;

/**
 * Array adapter over Schedule rows. The list passed in is kept both here and in the superclass, so
 * getItems() edits and ArrayAdapter.remove() act on the same list. A row whose done is 1
 * counts as done.
 */
public class TaskAdapter extends ArrayAdapter {

    /**
     * Kept for converting due dates to localized Gregorian or Persian dates and for opening the
     * per-row options dialog.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * Indexed directly by getPriority() in getView, so every task priority must be a valid index
     * into this array.
     */
    private final String[] priorityNames;

    /**
     * Julian day taken once at construction; the today, tomorrow and yesterday labels compare
     * against this value, not the current clock.
     */
    private final int today;
    /**
     * 0 selects Gregorian month names in getView; any other value selects Persian.
     */
    private final int calendarType;

    private final int darkGrayColor;
    private final int transparentColor;
    private final int primaryColor;
    private final int redColor;
    private final int lightRedColor;
    private final int purpleColor;
    private final int selectedColor;
    private final int tertiaryTextColor;

    /**
     * The same list reference given to the superclass, so both adapters' views of the data change
     * together.
     */
    private List<Schedule> items;
    /**
     * Done tasks taken out of items while showDone is false; showCompleted appends them back.
     */
    private List<Schedule> doneItems;

    /**
     * Re-read from the config on every sortItems call, so a changed preference takes effect on the
     * next sort.
     */
    private String sortOrder;
    private boolean showDone;
    /**
     * Keys are list positions, not tasks; only true values are stored, so size() equals the number
     * of selected rows.
     */
    private SparseBooleanArray selected;
    private final TaskDao database;
    private PreferenceHub settings;
    private String todayText;
    private String tomorrowText;
    private String yesterdayText;
    private String commaText;

    /* Positions derived from the sorted list */
    private int undoneCount;
    /**
     * -1 when the list has no done row; recomputed by findFirstDone on every notifyDataSetChanged.
     */
    private int firstDoneIndex = -1;
    /**
     * Under date sort, the position of the first row with a nonzero due time; -1 for the other
     * sort orders.
     */
    private int dateSeparatorIndex = -1;
    /**
     * Used to turn day, hour and minute numbers into localized digits, Latin or not according to
     * the config.
     */
    private final SettingsActivity dateFormatter;

    public TaskAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = objects;
        this.selected = new SparseBooleanArray();
        dateFormatter = new SettingsActivity(context);
        priorityNames = context.getResources().getStringArray(R.array.arrayABCD);
        this.layoutResId = textViewResourceId;
        this.database = new TaskDao(context);
        this.settings = PreferenceHub.getInstance(context);
        this.showDone = settings.getConfig().isShowCompleted();
        this.sortOrder = settings.getConfig().getTaskSortOrder();
        calendarType = settings.getConfig().getCalendarType();
        today = new CalendarDate().toJulianDay();
        dateFormatter.setUseLatinDigits(settings.getConfig().isLatinDigitsEnabled());
        this.doneItems = new ArrayList<>();
        darkGrayColor = ContextCompat.getColor(context, R.color.darker_gray);
        transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        redColor = ContextCompat.getColor(context, R.color.red);
        lightRedColor = ContextCompat.getColor(context, R.color.holo_red_light);
        purpleColor = ContextCompat.getColor(context, R.color.holo_purple);
        selectedColor = ContextCompat.getColor(context, R.color.green_white_2);
        tertiaryTextColor = ContextCompat.getColor(context, android.R.color.tertiary_text_dark);
        todayText = context.getResources().getString(R.string.today);
        tomorrowText = context.getResources().getString(R.string.tomorrow);
        yesterdayText = context.getResources().getString(R.string.yesterday);
        commaText = context.getResources().getString(R.string.comma);

        // Done rows are moved out before sorting, so hidden done tasks never take part in the
        // first sort.
        if (!showDone) hideDone();
        sortItems();
    }

    /**
     * Unchecking deletes the key instead of storing false, which keeps getSelectedCount and
     * isAllSelected counting only selected rows.
     */
    private void setItemSelected(int pos, boolean checked) {
        if (checked)
            selected.put(pos, true);
        else
            selected.delete(pos);
        notifyDataSetChanged();
    }

    /**
     * The status is set before the database write, so the stored row carries the new done. The
     * row is removed from the list last, because every earlier step looks it up by position.
     */
    private void changeStatus(int position, int newCode) {
        getItems().get(position).setDone(newCode);
        // Every database call in this adapter is preceded by reopen().
        database.reopen();
        database.setTaskDone(getItems().get(position));
        database.notifyPendingCount();
        // When an item with isRepeating() true is marked done, its repeat-until is overwritten with a
        // fixed Julian day.
        if (getItems().get(position).isRepeating() && newCode == 1) {
            getItems().get(position).getRepeatUntil().setJulianDay(2440588);
        }
        // With done rows visible, a re-sort moves the row into the done or undone group. With them
        // hidden, a newly done row goes to doneItems and leaves the list.
        if (showDone) {
            sortItems();
        } else {
            if (newCode == 1) {
                doneItems.add(getItems().get(position));
                getItems().remove(position);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Acts only while done rows are hidden and the task is done. List.remove(Object) removes the
     * first element equal to the task.
     */
    private void moveToDone(Schedule schedule) {
        if (!showDone) {
            if (schedule.getDone() == 1) {
                doneItems.add(schedule);
                getItems().remove(schedule);
            }
        }
    }

    // Moves done items behind the undone ones
    private void sortByDone() {
        // Bubble sort: each pass settles the largest remaining value at the end, so the inner
        // range shrinks by one. Swapping only on strictly greater keeps it stable, so the order
        // from the earlier primary sort survives inside each group. Example: done flags [1,0] swap
        // at j=0 to give [0,1].
        int lastIndex = 1;
        for (int i = 0; i < getItems().size(); i++) {
            for (int j = 0; j < getItems().size() - lastIndex; j++) {
                if (getItems().get(j).getDone() > getItems().get(j + 1).getDone()) {
                    Schedule schedule = getItems().get(j);
                    getItems().set(j, getItems().get(j + 1));
                    getItems().set(j + 1, schedule);
                }
            }
            lastIndex++;
        }
        // The date separator is recomputed after done rows have moved to the end.
        findDateIndex();
    }

    /**
     * Counts rows until the first done one. With done rows sorted last, this is the number of
     * undone rows. Example: flags [0,0,1,1] give undoneCount 2 and firstDoneIndex 2; all undone
     * gives -1 and the full size.
     */
    private void findFirstDone() {
        firstDoneIndex = -1;
        undoneCount = 0;
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).getDone() == 1) {
                firstDoneIndex = i;
                break;
            } else {
                undoneCount++;
            }
        }
    }

    private void findDateIndex() {
        // Reads the order from the config rather than the sortOrder field.
        if (settings.getConfig().getTaskSortOrder().equals("date")) {
            for (int i = 0; i < getItems().size(); i++) {
                if (getItems().get(i).getDueTime().getMillis() != 0) {
                    dateSeparatorIndex = i;
                    break;
                }
            }
        } else dateSeparatorIndex = -1;
    }

    /**
     * Ascending priority value, so priority 0, drawn red in getView, comes first; ties keep their
     * previous order.
     */
    private void sortByPriority() {
        int lastIndex = 1;
        for (int i = 0; i < getItems().size(); i++) {
            for (int j = 0; j < getItems().size() - lastIndex; j++) {
                if (getItems().get(j).getPriority() > getItems().get(j + 1).getPriority()) {
                    Schedule schedule = getItems().get(j);
                    getItems().set(j, getItems().get(j + 1));
                    getItems().set(j + 1, schedule);
                }
            }
            lastIndex++;
        }
        dateSeparatorIndex = -1;
    }

    /**
     * Ascending by due time millis, so undated rows (millis 0) come before dated ones with
     * positive millis. dateSeparatorIndex then marks the first dated row.
     */
    private void sortByDate() {
        int lastIndex = 1;
        for (int i = 0; i < getItems().size(); i++) {
            for (int j = 0; j < getItems().size() - lastIndex; j++) {
                if (getItems().get(j).getDueTime().getMillis() > getItems().get(j + 1).getDueTime().getMillis()) {
                    Schedule schedule = getItems().get(j);
                    getItems().set(j, getItems().get(j + 1));
                    getItems().set(j + 1, schedule);
                }
            }
            lastIndex++;
        }
        // Undated rows sort first, so the first nonzero millis found marks where the dated rows
        // begin.
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).getDueTime().getMillis() != 0) {
                dateSeparatorIndex = i;
                break;
            }
        }
    }

    /**
     * Compares only the first UTF-16 character, so titles sharing a first letter keep their
     * previous relative order, and uppercase sorts before lowercase ('Z' is 90, 'a' is 97). An
     * empty or null title throws inside the try, and that pair is left unswapped.
     */
    private void sortByName() {
        int lastIndex = 1;
        for (int i = 0; i < getItems().size(); i++) {
            for (int j = 0; j < getItems().size() - lastIndex; j++) {
                try {
                    if (getItems().get(j).getTitle().charAt(0) > getItems().get(j + 1).getTitle().charAt(0)) {
                        Schedule schedule = getItems().get(j);
                        getItems().set(j, getItems().get(j + 1));
                        getItems().set(j + 1, schedule);
                    }
                } catch (Exception ignored) {
                }
            }
            lastIndex++;
        }
        dateSeparatorIndex = -1;
    }

    /**
     * Stores the choice in the config, appends the set-aside rows and re-sorts so they land after
     * the undone rows.
     */
    public void showCompleted() {
        showDone = true;
        settings.getConfig().setShowCompleted(true);
        getItems().addAll(doneItems);
        sortItems();
    }

    /**
     * Removes by position and shifts the date separator back by one.
     */
    public void removeItem(int position) {
        getItems().remove(position);
        dateSeparatorIndex--;
        notifyDataSetChanged();
    }

    public void updateStatus(int position, int newCode) {
        changeStatus(position, newCode);
    }

    /**
     * Calling moveToDone before sorting makes a task that has been edited to done leave the list
     * while done rows are hidden.
     */
    public void replaceItem(int position, Schedule schedule) {
        getItems().set(position, schedule);
        moveToDone(schedule);
        sortItems();
    }

    public void addItem(Schedule schedule) {
        getItems().add(schedule);
        sortItems();
    }

    /**
     * Routes ArrayAdapter.add through addItem, so added objects are sorted in and must be Schedule
     * instances.
     */
    @Override
    public void add(Object object) {
        addItem((Schedule) object);
    }

    public int getUndoneCount() {
        return undoneCount;
    }

    /**
     * Goes through the superclass, which reads the same shared list.
     */
    public Schedule getTaskAt(int position) {
        return (Schedule) super.getItem(position);
    }

    /**
     * The task joins the list and the database before the re-sort places it.
     */
    public void insertItem(Schedule schedule) {
        database.reopen();
        getItems().add(schedule);
        database.insertTask(schedule);
        database.notifyPendingCount();
        sortItems();
    }

    /**
     * Rebuilds doneItems from scratch. The loop steps i back after each removal because later rows
     * shift down one place. Example: flags [1,1,0]: index 0 is removed twice, then index 0 holds
     * the undone row and stays.
     */
    public void hideDone() {
        showDone = false;
        settings.getConfig().setShowCompleted(false);
        doneItems = new ArrayList<>();
        for (int i = 0; i < getItems().size(); i++) {
            if (getItems().get(i).getDone() == 1) {
                doneItems.add(getItems().get(i));
                getItems().remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * SparseBooleanArray.get returns false for a missing key, so an unselected row toggles to
     * selected.
     */
    public void toggleSelection(int position) {
        setItemSelected(position, !selected.get(position));
        notifyDataSetChanged();
    }

    /**
     * While done rows are hidden, a restored done task goes only into doneItems, with no refresh,
     * because it would not be shown.
     */
    public void restoreItem(Schedule schedule) {
        if (showDone) {
            getItems().add(schedule);
            sortItems();
        } else {
            if (schedule.getDone() == 1)
                doneItems.add(schedule);
            else {
                getItems().add(schedule);
                sortItems();
            }
        }
    }

    /**
     * An unknown sort order skips the primary sort. The done-last pass always runs, and the final
     * notify recomputes firstDoneIndex.
     */
    public void sortItems() {
        sortOrder = settings.getConfig().getTaskSortOrder();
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
     * SparseBooleanArray keys are in ascending order, so looping from the end removes higher
     * positions first, and lower selected positions stay valid. Example: selected {1,3} removes
     * row 3, then row 1. ArrayAdapter.remove acts on the same shared list.
     */
    public void deleteSelected() {
        database.reopen();
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (selected.valueAt(i)) {
                database.deleteTask(getItems().get(selected.keyAt(i)));
                remove(getItems().get(selected.keyAt(i)));
            }
        }
        findDateIndex();
        database.notifyPendingCount();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; callers that change it must notify afterwards.
     */
    public List<Schedule> getItems() {
        return items;
    }

    public void clearSelection() {
        selected = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getTaskAt(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder listViewHolder;
        final Schedule item = this.getItems().get(position);
        if (convertView == null) {
            listViewHolder = new ViewHolder();
            convertView = inflater.inflate(layoutResId, null);
            listViewHolder.title = convertView.findViewById(R.id.tvTitle);
            listViewHolder.checkBox = convertView.findViewById(R.id.cbDone);
            listViewHolder.container = convertView.findViewById(R.id.ll);
            listViewHolder.priority = convertView.findViewById(R.id.tvPriority);
            listViewHolder.completedLayout = convertView.findViewById(R.id.llComp);
            listViewHolder.dateText = convertView.findViewById(R.id.tvDate);
            listViewHolder.divider = convertView.findViewById(R.id.divider);
            listViewHolder.menuFrame = convertView.findViewById(R.id.frameLayoutMenu);
            listViewHolder.repeatView = convertView.findViewById(R.id.viewRep);
            convertView.setTag(listViewHolder);
        } else {
            listViewHolder = (ViewHolder) convertView.getTag();
        }

        listViewHolder.title.setText(item.getTitle());
        listViewHolder.priority.setText(priorityNames[item.getPriority()]);
        listViewHolder.completedLayout.setVisibility(View.GONE);

        if (item.isRepeating()) {
            listViewHolder.repeatView.setVisibility(View.VISIBLE);
        } else {
            listViewHolder.repeatView.setVisibility(View.GONE);
        }

        // A due time of 0 millis means no date, so the date text is cleared.
        if (item.getDueTime().getMillis() == 0) {
            listViewHolder.dateText.setText("");
        } else {
            String timeText = "";
            // An undone row dated before today is drawn light red; every other row uses the
            // tertiary text color.
            if (item.getDueTime().toJulianDay() < today && item.getDone() == 0) {
                listViewHolder.dateText.setTextColor(lightRedColor);
            } else {
                listViewHolder.dateText.setTextColor(tertiaryTextColor);
            }

            // Relative labels come from Julian-day differences. Example: today 2460000 and due
            // 2460001 give the tomorrow text, and due 2459999 gives yesterday.
            if (today == item.getDueTime().toJulianDay()) {
                timeText = todayText;
            } else if (item.getDueTime().toJulianDay() - 1 == today) {
                timeText = tomorrowText;
            } else if (item.getDueTime().toJulianDay() + 1 == today) {
                timeText = yesterdayText;
            } else {
                if (calendarType == 0) {
                    LocalizedGregorianDate date = item.getDueTime().toLocalizedGregorian(context);
                    timeText = dateFormatter.localizeNumber(date.getDay()) + "  " + date.getMonthName();
                } else {
                    LocalizedPersianDate date = item.getDueTime().toLocalizedPersian(context);
                    timeText = dateFormatter.localizeNumber(date.getDay()) + "  " + date.getMonthName();
                }
            }
            // A reminder value of 1 appends the comma text and a zero-padded hour:minute, for
            // example "Today , 09:05".
            if (item.getReminder() == 1) {
                timeText += " " + commaText + " ";
                timeText += dateFormatter.localizeNumberPadded(item.getDueTime().getHour())
                        + ":" + dateFormatter.localizeNumberPadded(item.getDueTime().getMinute());
            }
            listViewHolder.dateText.setText(timeText);
        }

        // Priorities 0, 1 and 2 get red, purple and primary; any other value gets dark gray.
        switch (item.getPriority()) {
            case 0:
                listViewHolder.priority.setTextColor(redColor);
                break;
            case 1:
                listViewHolder.priority.setTextColor(purpleColor);
                break;
            case 2:
                listViewHolder.priority.setTextColor(primaryColor);
                break;
            default:
                listViewHolder.priority.setTextColor(darkGrayColor);
                break;
        }

        // The divider is hidden on the last row and on the row just before the first done row,
        // where the completed header follows.
        if (position == getCount() - 1 || position == firstDoneIndex - 1) {
            listViewHolder.divider.setVisibility(View.GONE);
        } else {
            listViewHolder.divider.setVisibility(View.VISIBLE);
        }
        // The completed header shows above the first done row, except at position 0, when every
        // visible row is done.
        if (position == firstDoneIndex && position != 0) {
            listViewHolder.completedLayout.setVisibility(View.VISIBLE);
        } else {
            listViewHolder.completedLayout.setVisibility(View.GONE);
        }
        if (item.getDone() == 1)
            listViewHolder.checkBox.setChecked(true);
        else
            listViewHolder.checkBox.setChecked(false);

        if (selected.get(position))
            listViewHolder.container.setBackgroundColor(selectedColor);
        else
            listViewHolder.container.setBackgroundColor(transparentColor);

        // Listeners are set again on each bind, capturing this bind's position and item, because
        // recycled views would otherwise keep an old row's.
        listViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (item.getDone() == 1) updateStatus(position, 0);
                else updateStatus(position, 1);
            }
        });

        // Loads a fresh copy of the task by id from the database before opening the options dialog
        // for this position.
        listViewHolder.menuFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                database.reopen();
                Schedule schedule = database.findTaskWithGoal(getItems().get(position).getId());
                database.notifyPendingCount();
                new ItemMenu(context, schedule, position).populate();
            }
        });

        return convertView;
    }

    /**
     * Marks every current position, replacing any earlier selection.
     */
    public void selectAll() {
        selected = new SparseBooleanArray();
        for (int i = 0; i < getItems().size(); i++) {
            selected.put(i, true);
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * Compares list size with the number of stored selections, which holds only true entries.
     */
    public boolean isAllSelected() {
        return items.size() == selected.size();
    }

    public boolean isShowingDone() {
        return showDone;
    }

    /**
     * Every refresh, including the ones from sorting and ArrayAdapter.remove, recomputes the first
     * done position and undone count.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        findFirstDone();
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated.
     */
    private final class ViewHolder {

        private TextView title;
        private CheckBox checkBox;
        private LinearLayout container;
        private TextView priority;
        private LinearLayout completedLayout;
        private TextView dateText;
        private View divider;
        private View menuFrame;
        private View repeatView;

    }

    /**
     * Options dialog whose callbacks apply the user's change to this adapter's list and then to
     * the database.
     */
    private class ItemMenu extends TaskOptionsDialog {

        ItemMenu(Context context, Schedule schedule, int position) {
            super(context, schedule, position, TaskOptionsDialog.MODE_HOME);
        }

        @Override
        public void refresh(Schedule schedule, int position) {
            super.refresh(schedule, position);
            replaceItem(position, schedule);
            database.reopen();
            database.updateTask(schedule);
            database.notifyPendingCount();
            notifyDataSetChanged();
        }

        @Override
        public void deleteTask(Schedule schedule, int position) {
            super.deleteTask(schedule, position);
            removeItem(position);
            database.reopen();
            database.deleteTask(schedule);
            database.notifyPendingCount();
            notifyDataSetChanged();
        }
    }
}

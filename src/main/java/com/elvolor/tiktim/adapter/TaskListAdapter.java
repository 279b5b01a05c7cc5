/*
 * Shows Schedule tasks in a list, each row with a title and a priority label colored by priority.
 * The list is kept sorted by the order stored in the preferences (priority, first letter of the
 * title, or creation time) and is re-sorted after each add or update. Additions and batch
 * deletions are written to TaskDao, which is then told to update its pending count. Row selection
 * is held in a sparse array of positions that deleteSelected reads.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

/*
 * Adapter for the task list
 * */
public class TaskListAdapter extends ArrayAdapter {
    private final TaskDao database;
    private final LayoutInflater inflater;
    private final int colorTransparent;
    private final int colorPrimary;
    private final int colorSelected;
    private final int colorRed;
    private final int colorPurple;
    private final int colorDarkGray;
    private final int layoutResId;
    /**
     * Labels indexed by priority, so each task's priority must be a valid index into this array.
     */
    private final String[] priorityLabels;
    /**
     * Same List object the caller passed in; sorting and edits change it in place.
     */
    private List<Schedule> items;
    /**
     * Keys are row positions; deselection deletes the key, so size() counts only selected rows.
     */
    private SparseBooleanArray selectedPositions;
    /**
     * One of "priority", "name" or "date"; any other value leaves the list in its current order.
     */
    private String sortOrder;
    private PreferenceHub preferences;

    public TaskListAdapter(Context context, int layoutResId, List list) {
        super(context, layoutResId, list);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
        items = list;
        selectedPositions = new SparseBooleanArray();

        priorityLabels = context.getResources().getStringArray(R.array.arrayABCD);

        database = new TaskDao(context);
        preferences = PreferenceHub.getInstance(context);
        sortOrder = preferences.getConfig().getTaskSortOrder();

        this.colorDarkGray = ContextCompat.getColor(context, R.color.darker_gray);
        this.colorTransparent =  ContextCompat.getColor(context, android.R.color.transparent);
        this.colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
        this.colorRed = ContextCompat.getColor(context, R.color.holo_red_light);
        this.colorPurple = ContextCompat.getColor(context, R.color.holo_purple);
        this.colorSelected = ContextCompat.getColor(context, R.color.green_white_2);

        // Sorts the caller's list in place right away, using the saved order.
        sort();
    }

    /**
     * Sets the selection state of the item in list
     *
     * @param position position of item
     */
    private void setSelected(int position, boolean selectionState) {
        if (selectionState) {
            selectedPositions.put(position, true);
        }else {
            selectedPositions.delete(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Sorts list by priority
     */
    private void sortByPriority() {
        // Bubble sort with the lower priority number first; equal priorities keep their order
        // because only a strict > swaps.
        for (int i = 0, n = 1; i < items.size(); i++, n++) {
            for (int j = 0; j < items.size() - n; j++) {
                if (items.get(j).getPriority() > items.get(j + 1).getPriority()) {
                    Schedule temp = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, temp);
                }
            }
        }
    }

    /**
     * Same bubble sort, oldest creation time first.
     */
    private void sortByDate() {
        for (int i = 0, n = 1; i < items.size(); i++, n++) {
            for (int j = 0; j < items.size() - n; j++) {
                if (items.get(j).getCreatedMoment().getMillis() > items.get(j + 1).getCreatedMoment().getMillis()) {
                    Schedule temp = items.get(j);
                    items.set(j, items.get(j + 1));
                    items.set(j + 1, temp);
                }
            }
        }
    }

    /**
     * Compares only the first character by its UTF-16 code, so titles sharing a first letter keep
     * their order and uppercase sorts before lowercase, since 'B' is 66 and 'a' is 97.
     */
    private void sortByName() {
        for (int i = 0, n = 1; i < items.size(); i++, n++) {
            for (int j = 0; j < items.size() - n; j++) {
                try {
                    if (items.get(j).getTitle().charAt(0) > items.get(j + 1).getTitle().charAt(0)) {
                        Schedule temp = items.get(j);
                        items.set(j, items.get(j + 1));
                        items.set(j + 1, temp);
                    }
                } catch (Exception e) {
                    // items with empty names stay where they are
                }
            }
        }
    }

    /**
     * Sorts list by the current sort order
     */
    public void sort() {
        // sortOrder must not be null, because a String switch on null throws NullPointerException.
        switch (sortOrder) {
            case "priority":
                sortByPriority();
                break;
            case "name":
                sortByName();
                break;
            case "date":
                sortByDate();
                break;
            default:
                break;
        }
        // The adapter is notified even when the order is unknown and nothing moved.
        notifyDataSetChanged();
    }

    /**
     * Removing one entry keeps the remaining order, so no re-sort follows.
     */
    public void removeAt(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }

    public void updateItem(int position, Schedule newItem){
        // A task whose due time is nonzero is dropped from this list; one with a zero due time
        // replaces the entry at position.
        if(newItem.getDueTime().getMillis() != 0){
            items.remove(position);
        }else {
            items.set(position, newItem);
        }
        // Re-sorting covers a replaced task whose priority, title or creation time changed.
        sort();
    }

    /**
     * The task is added to the list and stored in the database, the pending count is refreshed,
     * and sorting then moves it into place.
     */
    public void addItem(Schedule task) {
        database.reopen();
        items.add(task);
        database.insertTask(task);
        database.notifyPendingCount();
        sort();
    }

    /**
     * Sets the sort order ("date", "priority" or "name"), saves it and sorts the data
     * @param sortOrder order of sorted data
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
        // Stored in the config that the constructor reads the order from.
        preferences.getConfig().setTaskSortOrder(sortOrder);
        sort();
    }

    public Schedule getTask(int position) {
        return (Schedule) super.getItem(position);
    }

    /**
     * Deletes every selected task from the database and from the list, then refreshes the pending
     * count.
     */
    public void deleteSelected() {
        database.reopen();

        // Keys are in ascending order, so walking backwards removes higher positions first and the
        // lower keys still index the right tasks.
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            if (selectedPositions.valueAt(i)) {
                database.deleteTask(items.get(selectedPositions.keyAt(i)));
                remove(items.get(selectedPositions.keyAt(i)));
            }
        }

        database.notifyPendingCount();
        notifyDataSetChanged();
    }

    public List<Schedule> getItems() {
        return items;
    }

    /**
     * Selects / Deselects an item in list
     * @param position position of selected item
     */
    public void toggleSelection(int position) {
        setSelected(position, !selectedPositions.get(position));
        notifyDataSetChanged();
    }

    /**
     * Clear selection on all items
     */
    public void clearSelection() {
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Starting from a fresh array drops keys left over from a longer, earlier list, so
        // getSelectedCount ends up equal to items.size().
        selectedPositions = new SparseBooleanArray();

        for (int i = 0; i < items.size(); i++) {
            selectedPositions.put(i, true);
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public boolean isAllSelected() {
        return items.size() == selectedPositions.size();
    }

    @Override
    public int getCount() {
        return (items.size());
    }

    @Override
    public Object getItem(int position) {
        return getTask(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Schedule task = getItems().get(position);
        ViewHolder vh;

        if (view == null) {
            vh = new ViewHolder();
            // Rows come from the layout id given to the constructor, which must contain tvTitle,
            // ll, tvPriority and view.
            view = inflater.inflate(layoutResId, null);
            vh.titleView = view.findViewById(R.id.tvTitle);
            vh.container = view.findViewById(R.id.ll);
            vh.priorityView = view.findViewById(R.id.tvPriority);
            vh.divider = view.findViewById(R.id.view);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        vh.titleView.setText(task.getTitle());
        // A priority outside the label array's range throws here.
        vh.priorityView.setText(priorityLabels[task.getPriority()]);

        // The last row hides its divider.
        if (position == getCount() - 1) {
            vh.divider.setVisibility(View.GONE);
        } else {
            vh.divider.setVisibility(View.VISIBLE);
        }

        // Priority 0 is red, 1 purple, 2 the primary color, and any other value dark gray.
        switch (task.getPriority()) {
            case 0:
                vh.priorityView.setTextColor(colorRed);
                break;
            case 1:
                vh.priorityView.setTextColor(colorPurple);
                break;
            case 2:
                vh.priorityView.setTextColor(colorPrimary);
                break;
            default:
                vh.priorityView.setTextColor(colorDarkGray);
                break;
        }

        // Highlight selected items
        if (selectedPositions.get(position)) {
            vh.container.setBackgroundColor(colorSelected);
        } else {
            vh.container.setBackgroundColor(colorTransparent);
        }

        return view;
    }

    /**
     * Holds a row's child views in its tag so recycled rows skip the findViewById calls.
     */
    private final class ViewHolder {
        private TextView priorityView;
        private TextView titleView;
        private LinearLayout container;
        private View divider;
    }
}

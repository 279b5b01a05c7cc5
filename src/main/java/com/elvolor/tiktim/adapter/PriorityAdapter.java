/*
 * Shows a list of Record notes with title, description and creation day, and lets the user select
 * rows and delete them from both the list and the PriorityDao store. The list given to the
 * constructor is shared by the base ArrayAdapter, the notes field and the caller, so every sort
 * and removal changes that one list. selectedItems maps row positions to true and drives the row
 * background in getView; selectAll, toggleSelection and clearSelection change it, and
 * deleteSelected reads it. Each add, replace or sort-key change ends in applySort, which reorders
 * by the stored key and notifies the view.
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
import com.elvolor.tiktim.database.PriorityDao;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

public class PriorityAdapter extends ArrayAdapter {

    private final Context context;
    private final int primaryColor;
    private final int redColor;
    private final int grayColor;
    private final int selectedColor;
    private final int transparentColor;
    private final String[] priorityLabels;
    private final LayoutInflater inflater;
    private final SettingsActivity formatter;
    private final int purpleColor;
    private final int calendarType;
    private List<Record> notes = null;
    private PriorityDao noteDao;
    /**
     * The stored preference value; only "date", "priority", "color" and "name" cause a sort.
     */
    private String sortKey;
    /**
     * Keys are list positions, not records, so they describe rows in the current order.
     */
    private SparseBooleanArray selectedItems = null;
    private PreferenceHub settings;

    /**
     * The same list goes to the base class and to notes. That is why super.remove in removeNote
     * also shrinks notes. Sorts reorder the caller's list in place.
     */
    public PriorityAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.notes = objects;
        formatter = new SettingsActivity(context);
        selectedItems = new SparseBooleanArray();
        priorityLabels = context.getResources().getStringArray(R.array.arrayABCD);
        noteDao = new PriorityDao(context);
        settings = PreferenceHub.getInstance(context);
        formatter.setLanguage(settings.getConfig().getLanguage());
        // A calendar type of 0 draws the Gregorian day
        // and month in getView; anything else draws the Persian ones.
        calendarType = settings.getConfig().getCalendarType();
        sortKey = settings.getConfig().getPrioritySortOrder();
        redColor = ContextCompat.getColor(context, R.color.red);
        purpleColor = ContextCompat.getColor(context, R.color.holo_purple);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);
        grayColor = ContextCompat.getColor(context, R.color.darker_gray);
        selectedColor = ContextCompat.getColor(context, R.color.green_white_2);
        transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
        applySort();
    }

    /**
     * Deleting the key instead of storing false keeps size() equal to the number of selected rows,
     * which getSelectedCount and isAllSelected depend on.
     */
    private void setSelected(int position, boolean selected) {
        if (selected)
            this.selectedItems.put(position, true);
        else
            this.selectedItems.delete(position);
        this.notifyDataSetChanged();
    }

    /**
     * Ascending priority number, so a lower value comes first. The bubble sort swaps only on
     * strictly greater, so equal priorities keep their order, and the date, color and title sorts
     * below use the same loop shape.
     */
    private void sortByPriority() {
        for (int i = 0; i < notes.size(); i++) {
            for (int j = 0; j < notes.size() - i - 1; j++) {
                if (notes.get(j).getPriority() > notes.get(j + 1).getPriority()) {
                    Record note = notes.get(j);
                    // Swapping
                    notes.set(j, notes.get(j + 1));
                    notes.set(j + 1, note);
                }
            }
        }
    }

    /**
     * Earliest creation time first, compared in milliseconds.
     */
    private void sortByDate() {
        for (int i = 0; i < notes.size(); i++) {
            for (int j = 0; j < notes.size() - i - 1; j++) {
                if (notes.get(j).getCreatedMoment().getMillis() > notes.get(j + 1).getCreatedMoment().getMillis()) {
                    Record note = notes.get(j);
                    // Swapping
                    notes.set(j, notes.get(j + 1));
                    notes.set(j + 1, note);
                }
            }
        }
    }

    /**
     * Ascending by the integer color value.
     */
    private void sortByColor() {
        for (int i = 0; i < notes.size(); i++) {
            for (int j = 0; j < notes.size() - i - 1; j++) {
                if (notes.get(j).getColor() > notes.get(j + 1).getColor()) {
                    Record note = notes.get(j);
                    // Swapping
                    notes.set(j, notes.get(j + 1));
                    notes.set(j + 1, note);
                }
            }
        }
    }

    /**
     * Compares the first character only, in raw char order. An empty or null title throws inside
     * the try, and that pair is left as it is.
     */
    private void sortByTitle() {
        for (int i = 0; i < notes.size(); i++) {
            for (int j = 0; j < notes.size() - i - 1; j++) {
                try {
                    if (notes.get(j).getTitle().charAt(0) > notes.get(j + 1).getTitle().charAt(0)) {
                        Record note = notes.get(j);
                        // Swapping
                        notes.set(j, notes.get(j + 1));
                        notes.set(j + 1, note);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void applySort() {
        // An unknown key matches no case and leaves the order unchanged, but the view is still
        // notified.
        switch (sortKey) {
            case "date":
                sortByDate();
                break;
            case "priority":
                sortByPriority();
                break;
            case "color":
                sortByColor();
                break;
            case "name":
                sortByTitle();
                break;
        }
        this.notifyDataSetChanged();
    }

    public List<Record> getNotes() {
        return notes;
    }

    /**
     * get returns false for an absent key, so an unselected position becomes selected and a
     * selected one is cleared.
     */
    public void toggleSelection(int pos) {
        this.setSelected(pos, !selectedItems.get(pos));
        this.notifyDataSetChanged();
    }

    /**
     * The note is written to the database before it joins the list, and the sort that follows may
     * move it anywhere.
     */
    public void addNote(Record note) {
        noteDao.initialize();
        noteDao.insertPriority(note);
        notes.add(note);
        noteDao.release();
        applySort();
    }

    /**
     * After the re-sort, the note need not remain at this position.
     */
    public void replaceNote(Record note, int position) {
        notes.set(position, note);
        applySort();
    }

    /**
     * Writes the key into the shared config as well as this adapter, then re-sorts.
     */
    public void setSortKey(String sortKey) {
        settings.getConfig().setPrioritySortOrder(sortKey);
        this.sortKey = sortKey;
        applySort();
    }

    /**
     * A fresh array with every position from 0 to size-1 marked, which makes isAllSelected return
     * true.
     */
    public void selectAll() {
        selectedItems = new SparseBooleanArray();
        for (int i = 0; i < notes.size(); i++)
            selectedItems.put(i, true);
        this.notifyDataSetChanged();
    }

    /**
     * super.remove takes the record out of the shared list, which is notes itself. The database is
     * not touched here.
     */
    public void removeNote(Record note) {
        super.remove(note);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selectedItems = new SparseBooleanArray();
        this.notifyDataSetChanged();
    }

    /**
     * Each selected record is looked up by position, removed from the list and deleted in the DAO,
     * all between one initialize and release. With positions 1 and 3 selected, 3 goes first, so
     * position 1 still names the record the user picked.
     */
    public void deleteSelected() {
        noteDao.initialize();
        // Highest positions first so the lower ones stay valid
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (selectedItems.valueAt(i)) {
                Record record = notes.get(selectedItems.keyAt(i));
                notes.remove(record);
                noteDao.deletePriority(record);
            }
        }
        noteDao.release();
        this.notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Compares counts only; equal sizes mean every row is selected as long as each key is a valid
     * position.
     */
    public boolean isAllSelected() {
        return notes.size() == selectedItems.size();
    }

    private final class PriorityViewHolder {
        private TextView titleView;
        private TextView dayView;
        private TextView monthView;
        private TextView descriptionView;
        private LinearLayout rowLayout;
        private View divider;
    }

    @Override
    public int getCount() {
        return notes.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    @SuppressLint({"NewApi", "InflateParams"})
    public View getView(int position, View convertView, ViewGroup parent) {
        PriorityViewHolder holder;
        Record note = notes.get(position);

        // Only a fresh row inflates the layout and finds its views; a recycled row takes its
        // holder from the tag.
        if (convertView == null) {
            holder = new PriorityViewHolder();
            convertView = inflater.inflate(R.layout.adapter_list_view_priority, null);
            holder.titleView = convertView.findViewById(R.id.tvTitle);
            holder.dayView = convertView.findViewById(R.id.tvDayOfMonth);
            holder.monthView = convertView.findViewById(R.id.tvMonth);
            holder.descriptionView = convertView.findViewById(R.id.tvDescription);
            holder.rowLayout = convertView.findViewById(R.id.linearLayout);
            holder.divider = convertView.findViewById(R.id.view);
            convertView.setTag(holder);
        } else {
            holder = (PriorityViewHolder)convertView.getTag();
        }

        holder.titleView.setText(note.getTitle());
        holder.descriptionView.setText(note.getDescription());
        // An empty description shows three dots instead of a blank line, replacing the text set
        // just above.
        if (note.getDescription().equals(""))
            holder.descriptionView.setText("...");

        // Recycled rows need the background reset either way, or a selected color would carry over
        // to an unselected row.
        if (selectedItems.get(position))
            holder.rowLayout.setBackgroundColor(selectedColor);
        else
            holder.rowLayout.setBackgroundColor(transparentColor);

        // The day number goes through localizeNumber, while the short month name comes from the
        // localized date object.
        if (this.calendarType == 0) {
            holder.dayView.setText(formatter.localizeNumber(note.getCreatedMoment().toGregorianDate().getDay()));
            holder.monthView.setText(note.getCreatedMoment().toLocalizedGregorian(context).getShortMonthName());
        } else {
            holder.dayView.setText(formatter.localizeNumber(note.getCreatedMoment().toPersianDate().getDay()));
            holder.monthView.setText(note.getCreatedMoment().toLocalizedPersian(context).getShortMonthName());
        }

        // The last row hides its divider but keeps its space, since INVISIBLE still takes part in
        // layout.
        if (position == getCount() - 1)
            holder.divider.setVisibility(View.INVISIBLE);
        else
            holder.divider.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void remove(Object object) {
        this.removeNote((Record) object);
    }
}

/*
 * Shows Plan events for one Julian day in a list, each row with a title, icons for location,
 * description, repetition and reminder, a start label and an end or duration label. The
 * constructor sorts the caller's list in place by start time, and adds, updates and deletes
 * re-sort it, so rows follow start order. Adding or updating keeps an event only while its day
 * span covers CalendarFragment.selectedDate. Row selection lives in a sparse array of positions,
 * which deleteSelected reads to remove events from both the store and the list.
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
import com.elvolor.tiktim.auth.CalendarFragment;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.List;

/**
 * Adapter for the event list
 */
public class EventListAdapter extends ArrayAdapter {
    /**
     * Opened only for the span of deleteSelected.
     */
    private final EventStore eventDao;
    /**
     * Julian day this list shows; getView compares it with each event's start and end day to
     * choose the labels.
     */
    private final int currentDay;
    private final int colorSelected;
    private final int colorTransparent;
    private final int colorEnded;
    private final int colorPrimary;

    private final LayoutInflater inflater;
    /**
     * Same List object the caller passed in, so sorting and edits through this field change the
     * caller's list too.
     */
    private List<Plan> events;
    /**
     * Keys are row positions; deselection deletes the key instead of storing false, so size()
     * counts selected rows only.
     */
    private SparseBooleanArray selectedPositions;
    private final Context context;
    /**
     * Formats hours, minutes and counts, with Latin digits when the preference asks for them.
     */
    private final SettingsActivity formatter;

    /**
     * Keeps a row's child views in the row's tag so recycled rows skip the findViewById calls.
     */
    private class EventViewHolder {
        private LinearLayout container;
        private TextView titleView;
        private TextView beginView;
        private TextView endView;
        private View locationIcon;
        private View alarmIcon;
        private View descriptionIcon;
        private View repetitionIcon;
        private View divider;
    }

    public EventListAdapter(Context context, int layoutResId, int currentDay, List list) {
        super(context, layoutResId, list);

        this.context = context;
        this.events = list;
        formatter = new SettingsActivity(context);
        formatter.setUseLatinDigits(PreferenceHub.getInstance(context).getConfig().isLatinDigitsEnabled());

        selectedPositions = new SparseBooleanArray();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        eventDao = new EventStore(context);

        this.currentDay = currentDay;
        this.colorSelected = ContextCompat.getColor(context, R.color.green_white_2);
        this.colorTransparent = ContextCompat.getColor(context, android.R.color.transparent);
        this.colorEnded = ContextCompat.getColor(context, R.color.holo_red_light);
        this.colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);

        // Sorting here puts rows in start order even before any edit.
        sortByStart();
    }

    /**
     * Updates the selected status of an item
     * @param position item which status change
     */
    private void setSelected(int position, boolean selectionState) {
        if (selectionState){
            selectedPositions.put(position, true);
        }else {
            // Removing the key keeps the array holding only selected positions, which
            // getSelectedCount and isAllSelected rely on.
            selectedPositions.delete(position);
        }

        notifyDataSetChanged();
    }

    /**
     * Bubble sort by start millisecond: after pass n the last n items are in their final place, so
     * the inner loop stops one earlier each pass. The strict > keeps events with equal starts in
     * their current order. Example with starts 30, 10, 20: pass one gives 10, 30, 20 and then 10,
     * 20, 30.
     */
    private void sortByStart() {
        for (int i = 0, n = 1; i < events.size(); i++, n++) {
            for (int j = 0; j < events.size() - n; j++) {
                if (events.get(j).getStartTime().getMillis() > events.get(j + 1).getStartTime().getMillis()) {
                    Plan temp = events.get(j);
                    events.set(j, events.get(j + 1));
                    events.set(j + 1, temp);
                }
            }
        }

        notifyDataSetChanged();
    }

    public Plan getEvent(int position) {
        return (Plan) super.getItem(position);
    }

    public void refresh() {}

    /**
     * Events whose day span does not include the selected day are ignored. Example: an event from
     * Julian day 100 to 102 is added when selectedDate is 100, 101 or 102, both ends inclusive.
     */
    public void addEvent(Plan event) {
        if (event.getStartTime().toJulianDay() <= CalendarFragment.selectedDate && CalendarFragment.selectedDate <= event.getEndTime().toJulianDay()) {
            events.add(event);
            sortByStart();
            refresh();
        }
    }

    /**
     * position must index the old entry. An edit that moves the event off the selected day removes
     * it instead of replacing it; either way the list is re-sorted, since the start time may have
     * changed.
     */
    public void updateEvent(int position, Plan event) {
        if (event.getStartTime().toJulianDay() <= CalendarFragment.selectedDate && CalendarFragment.selectedDate <= event.getEndTime().toJulianDay()) {
            events.set(position, event);
        } else {
            events.remove(position);
        }

        sortByStart();
        refresh();
    }

    /**
     * Routes ArrayAdapter.add through addEvent so its day check and sorting apply; anything that
     * is not a Plan fails the cast.
     */
    @Override
    public void add(Object object) {
        addEvent((Plan) object);
    }

    public List<Plan> getEvents() {
        return events;
    }

    /**
     * Selects / deselects an item
     * @param position item position
     */
    public void toggleSelection(int position) {
        setSelected(position,!selectedPositions.get(position));
        notifyDataSetChanged();
    }

    /**
     * Clears the selection
     */
    public void clearSelection() {
        // A fresh array drops every selected key at once.
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Removes the event at specified position from the list
     * @param position position of item to remove
     */
    public void removeAt(int position) {
        // No re-sort is needed, since removing one entry keeps the rest in start order.
        events.remove(position);

        notifyDataSetChanged();
        refresh();
    }

    /**
     * Marks positions 0 to size-1 as selected.
     */
    public void selectAll() {
        for (int i = 0; i < events.size(); i++) {
            selectedPositions.put(i, true);
        }

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public void deleteSelected() {
        eventDao.open();

        // SparseBooleanArray keeps keys in ascending order, so walking it backwards removes the
        // highest positions first and the lower keys still point at the right events.
        for (int i = selectedPositions.size() - 1; i >= 0; i--) {
            if (selectedPositions.valueAt(i)) {
                Plan event = events.get(selectedPositions.keyAt(i));
                // Passes the event to the store with change code 2 before it leaves the list.
                eventDao.applyChange(event, 2);
                remove(event);
            }
        }

        eventDao.close();
        sortByStart();
        refresh();
    }

    public boolean isAllSelected() {
        // Relies on selectedPositions holding only true entries for positions inside the list.
        return events.size() == selectedPositions.size();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return getEvent(position);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A holder is built here, but on recycled views the holder from the tag replaces it.
        EventViewHolder vh = new EventViewHolder();
        Plan event = events.get(position);

        if (view == null) {
            view = inflater.inflate(R.layout.adapter_list_view_event, null);
            vh.titleView = view.findViewById(R.id.tvTitle);
            vh.container = view.findViewById(R.id.linearLayout);
            vh.beginView = view.findViewById(R.id.tvBegin);
            vh.endView = view.findViewById(R.id.tvEnd);
            vh.alarmIcon = view.findViewById(R.id.icAlarm);
            vh.locationIcon = view.findViewById(R.id.icLocation);
            vh.descriptionIcon = view.findViewById(R.id.icDescription);
            vh.repetitionIcon = view.findViewById(R.id.icRepetition);
            vh.divider = view.findViewById(R.id.view);
            view.setTag(vh);
        } else {
            vh = (EventViewHolder) view.getTag();
        }

        // The last row hides its divider.
        if (position == events.size() - 1) {
            vh.divider.setVisibility(View.GONE);
        } else {
            vh.divider.setVisibility(View.VISIBLE);
        }

        if (selectedPositions.get(position)) {
            vh.container.setBackgroundColor(colorSelected);
        } else {
            vh.container.setBackgroundColor(colorTransparent);
        }

        // INVISIBLE keeps the icon's space in the layout, unlike GONE; the same holds for the
        // three icons below.
        if(event.getLocation().length()!=0){
            vh.locationIcon.setVisibility(View.VISIBLE);
        }else{
            vh.locationIcon.setVisibility(View.INVISIBLE);
        }

        if(event.getDescription().length()!=0){
            vh.descriptionIcon.setVisibility(View.VISIBLE);
        }else{
            vh.descriptionIcon.setVisibility(View.INVISIBLE);
        }

        // Any nonzero repetition or reminder value shows the matching icon.
        if(event.getRepetition()!=0){
            vh.repetitionIcon.setVisibility(View.VISIBLE);
        }else{
            vh.repetitionIcon.setVisibility(View.INVISIBLE);
        }

        if(event.getReminder()!=0){
            vh.alarmIcon.setVisibility(View.VISIBLE);
        }else{
            vh.alarmIcon.setVisibility(View.INVISIBLE);
        }

        vh.titleView.setText(event.getTitle());

        int eventStartDay = event.getStartTime().toJulianDay();
        int eventEndDay = event.getEndTime().toJulianDay();

        // beginTime stays empty and newStartTime keeps its default value when no branch below
        // applies.
        String beginTime = "";
        CalendarDate newStartTime = new CalendarDate();

        // For all-day events the start label is the all-day text on every day; the duration is
        // measured from the event start on its first day and from this day's midnight on middle
        // days.
        if (event.getAllDay() == 1) {
            beginTime = context.getResources().getString(R.string.allDayU);

            if (currentDay == eventStartDay) {
                newStartTime = event.getStartTime();
            } else if (currentDay > eventStartDay && currentDay < eventEndDay) {
                newStartTime = new CalendarDate(currentDay, 0);
                newStartTime.setHour(0);
                newStartTime.setMinute(0);
                newStartTime.setSecond(0);
                newStartTime.setMillisecond(0);
            }
        } else {
            // Timed events: the first day shows the start clock time, middle days the all-day text
            // measured from midnight, and the last day the ENDS text; other days leave the label
            // empty.
            if (eventStartDay == currentDay) {
                newStartTime = event.getStartTime();
                beginTime = formatter.localizeNumberPadded(event.getStartTime().getHour()) + ":" + formatter.localizeNumberPadded(event.getStartTime().getMinute());
            } else if (currentDay > eventStartDay && currentDay < eventEndDay) {
                newStartTime = new CalendarDate(currentDay, 0);
                newStartTime.setHour(0);
                newStartTime.setMinute(0);
                newStartTime.setSecond(0);
                newStartTime.setMillisecond(0);
                beginTime = context.getResources().getString(R.string.allDayU);
            } else if (currentDay == eventEndDay) {
                beginTime = context.getResources().getString(R.string.ENDS);
            }
        }

        // Seconds from newStartTime to the event end, split into whole days, remaining hours and
        // remaining minutes. Example: 90061 seconds gives 90061/60/60/24 = 1 day, 90061/3600 - 24
        // = 1 hour and 1501 - 1440 - 60 = 1 minute.
        int secondsUntil = event.getEndTime().getUnixTime() - newStartTime.getUnixTime();

        int days = secondsUntil / 60 / 60 / 24;
        int hours = secondsUntil / 60 / 60 - days * 24;
        int minutes = secondsUntil / 60 - days * 24 * 60 - hours * 60;


        String eventDuration = "";

        // All-day events add one to the day count; Math.abs shows negative parts without a sign.
        if (days != 0) {
            if (event.getAllDay() == 1) {
                eventDuration += formatter.localizeNumber(Math.abs(days + 1)) + context.getResources().getString(R.string.dL);
            } else {
                eventDuration += formatter.localizeNumber(Math.abs(days)) + context.getResources().getString(R.string.dL);
            }
        }

        // Hours appear only for timed events.
        if (hours != 0 && event.getAllDay() == 0) {
            if (!eventDuration.equals("")) {
                eventDuration += " ";
            }

            eventDuration += formatter.localizeNumber(Math.abs(hours)) + context.getResources().getString(R.string.hL);
        }

        // Minutes appear only for spans under one day with fewer than 12 hours, so 2h 30m shows
        // both parts while 13h 20m shows only the hours.
        if (days == 0 && minutes != 0 && hours < 12) {
            if (!eventDuration.equals("")) {
                eventDuration += " ";
            }

            eventDuration += formatter.localizeNumber(Math.abs(minutes)) + context.getResources().getString(R.string.mL);
        }

        // The end label defaults to the duration text; on the event's last day it becomes the end
        // clock time, or one day for all-day events.
        String endTime = eventDuration;

        if (eventEndDay == currentDay) {
            if (event.getAllDay() == 1) {
                endTime = formatter.localizeNumber(1) + context.getResources().getString(R.string.dL);
            } else {
                endTime = formatter.localizeNumberPadded(event.getEndTime().getHour()) + ":" + formatter.localizeNumberPadded(event.getEndTime().getMinute());
            }
        }

        // Events that start and end on this day show the duration instead of the end time, and
        // all-day ones show one day.
        if (eventEndDay == currentDay && eventStartDay == currentDay) {
            endTime = eventDuration;
        }

        if (eventEndDay == currentDay && currentDay == eventStartDay && event.getAllDay() == 1) {
            endTime = formatter.localizeNumber(1) + context.getResources().getString(R.string.dL);
        }

        vh.beginView.setText(beginTime);
        vh.endView.setText(endTime);

        // ENDS labels are drawn in the ended color and all others in the primary color.
        if(beginTime.equals(context.getResources().getString(R.string.ENDS))){
            vh.beginView.setTextColor(colorEnded);
        }else{
            vh.beginView.setTextColor(colorPrimary);
        }

        return view;
    }
}

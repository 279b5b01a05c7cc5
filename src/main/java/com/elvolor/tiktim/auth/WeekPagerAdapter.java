/*
 * Builds week pages for a ViewPager over a continuous run of Julian days, in Gregorian or Persian
 * reckoning. The run starts at the week holding the first day of the year before the current one
 * and ends at the week holding the last day of the year two after it. initDays fills the flat days
 * list once, reversed for right-to-left layout. Each page then takes seven consecutive entries and
 * gives them to a WeekSelectAdapter for its GridView. The last three day adapters sit in a
 * rotating three-slot array so a tap redraws across neighbouring pages, and the selection lives in
 * the static CalendarFragment.selectedDate. computeWeekOffset and scrollToPage let a caller jump
 * to the week of a given day.
 */
package com.elvolor.tiktim.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.model.Progress;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.ArrayList;
import java.util.List;

/**
 * create an adapter that controls ViewPager
 */
class WeekPagerAdapter extends PagerAdapter {

    private final int calendarType;
    private final Context context;
    /**
     * Number of pages: the day span of the range divided by seven using integer division.
     */
    private int weekCount;
    /**
     * Page holding today, mirrored for right-to-left layout. scrollToCurrent returns to it.
     */
    private int currentPage;
    /**
     * Julian day of the range's first cell, from which computeWeekOffset measures. instantiateItem
     * declares a local of the same name that shadows this field.
     */
    private int firstDay;
    /**
     * Index of the page built last, compared with the next build to tell the move direction.
     */
    private int lastPosition = 0;
    /**
     * Consecutive day numbers, one per cell. They run in reverse order when layoutDirection is 1.
     */
    private List<Integer> days;
    /**
     * Counts page builds since construction or since the last pageShift reset. The first three
     * builds fill the slots.
     */
    private int pagesCreated = 0;
    /**
     * Net count of slot rotations. computeWeekOffset overwrites it with a page distance, and the
     * scroll methods reset it once it passes two.
     */
    private int pageShift;
    /**
     * Day adapters of the three most recently placed pages, redrawn together by refreshAdapters. A
     * slot stays null until filled.
     */
    private WeekSelectAdapter[] adapters;
    /**
     * A View layout-direction constant, read once from the formatter, that decides both the list
     * order and the page mirroring.
     */
    private final int layoutDirection;
    private final LayoutInflater inflater;
    private final SettingsActivity formatter;

    WeekPagerAdapter(Context context, int calendarType) {
        this.context = context;
        this.calendarType = calendarType;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.days = new ArrayList<>();
        this.formatter =new SettingsActivity(context);
        this.formatter.setLanguage(PreferenceHub.getInstance(context).getConfig().getLanguage());
        this.adapters = new WeekSelectAdapter[3];
        // initDays depends on layoutDirection, so it must be assigned first.
        layoutDirection= formatter.getLayoutDirection();
        initDays();
    }

    private void initDays() {
        LocalizedGregorianDate currentGregorian = new LocalizedGregorianDate(CalendarFragment.todayDate);
        int startJulianDay, endJulianDay;
        // calendar type 0 is the Gregorian calendar
        if (calendarType == 0) {
            LocalizedGregorianDate yearStart = new LocalizedGregorianDate(currentGregorian.getYear() - 1, 1, 1);
            // Backs the start up to the first day of its week. If the year's first day is weekday
            // 4, the range starts three days before it.
            startJulianDay = yearStart.getJulianDay() - (yearStart.getDayOfWeek() - 1);
            firstDay = startJulianDay;
            LocalizedGregorianDate yearEnd = new LocalizedGregorianDate(currentGregorian.getYear() + 2, 12, 31);
            // Extends the end to the last day of its week. A final day on weekday 5 adds two days.
            endJulianDay = yearEnd.getJulianDay() + (7 - yearEnd.getDayOfWeek());
        } else {
            LocalizedPersianDate currentPersian = new LocalizedPersianDate();
            LocalizedPersianDate yearStart = new LocalizedPersianDate(currentPersian.getYear() - 1, 1, 1);
            // The Julian day comes through the Gregorian form of the Persian date, while the
            // weekday comes from the Persian date itself.
            startJulianDay = (new LocalizedGregorianDate(yearStart)).getJulianDay() - (yearStart.getDayOfWeek() - 1);
            firstDay = startJulianDay;
            // The last Persian month has 29 days, or 30 in a leap year.
            LocalizedPersianDate yearEnd = new LocalizedPersianDate(currentPersian.getYear() + 2, 12, 29);
            if (yearEnd.isLeapYear()) {
                yearEnd.setDay(30);
            }
            endJulianDay = (new LocalizedGregorianDate(yearEnd)).getJulianDay() + (7 - yearEnd.getDayOfWeek());
        }
        // Integer division of the span gives the page count. With start 0 and end 20, weekCount is
        // 20 / 7 = 2.
        weekCount = (endJulianDay - startJulianDay) / 7;
        // Today's zero-based week counted in ascending order. A day 17 days after the start is on
        // page 17 / 7 = 2.
        currentPage = (CalendarFragment.todayDate - startJulianDay) / 7;
        if(layoutDirection == View.LAYOUT_DIRECTION_RTL){
            // With layoutDirection 1, pages are counted from the far end, so today's index is mirrored.
            currentPage = weekCount - currentPage;
        }
        // The forward walk runs from start to end - 1. The reverse walk runs from end down to
        // start + 1, so its index 0 is the latest day.
        if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            for (int i = startJulianDay; i < endJulianDay; i++) {
                days.add(i);
            }
        }
        else {
            for (int i = endJulianDay; i >startJulianDay; i--) {
                days.add(i);
            }
        }

    }
    
    @Override
    public int getCount() {
        return weekCount;
    }

    @Override
    public int getItemPosition(Object object) {

        // Keeps PagerAdapter's default result, under which existing pages are not rebuilt when the
        // pager is notified of a data change.
        return super.getItemPosition(object);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final View viewContainer = this.inflater.inflate(R.layout.fragment_home_calender_week, container, false);
        final GridView gridView = viewContainer.findViewById(R.id.gridLayout);
        List<Integer> dayValues = new ArrayList<>();

        // Page p takes entries 7p through 7p + 6, so page 2 takes indexes 14 to 20.
        for (int i = 7 * position; i < 7 * (position + 1); i++) {
            dayValues.add(days.get(i));
        }

        // Write cursor for the reversal below, counting down from the last column.
        byte cell = 6;
        // With layoutDirection 1 the slice arrives in descending order. Writing it back from index 6
        // down to 0 restores ascending order inside the row.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            for (int i = 7 * (position); i < 7 * (position + 1); i++) {
                dayValues.set(cell, days.get(i));
                cell--;
            }
        }
        WeekSelectAdapter weekDayAdapter = new WeekSelectAdapter(
                context,
                R.layout.xml_my_calender_text_view_adapter,
                calendarType,
                dayValues
        );
        gridView.setAdapter(weekDayAdapter);
        // The first three pages fill slot 1, then slot 0, then slot 2. After that, the direction
        // branches below rotate the slots.
        switch (pagesCreated) {
            case 0:
                adapters[1] = weekDayAdapter;
                break;
            case 1:
                adapters[0] = weekDayAdapter;
                break;
            case 2:
                adapters[2] = weekDayAdapter;
                break;
        }
        pagesCreated++;

        // A page built at the same or a lower index than the last one counts as a backward move.
        boolean forwardMove = position > lastPosition;
        lastPosition = position;
        // This local shadows the field, so the range start that computeWeekOffset relies on is
        // left untouched.
        int firstDay;
        if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
            if (forwardMove) {
                if (pagesCreated > 3) {
                    pageShift++;
                    adapters[0] = adapters[1];
                    adapters[1] = adapters[2];
                    adapters[2] = weekDayAdapter;
                }
                // Reports the week before the page just built. A page whose first cell is day 1000
                // reports 993.
                firstDay = dayValues.get(0) - 7;
            } else {
                if (pagesCreated > 3) {
                    pageShift--;
                    adapters[2] = adapters[1];
                    adapters[1] = adapters[0];
                    adapters[0] = weekDayAdapter;
                }
                // Reports the week after the page just built, so a first cell of day 1000 reports
                // 1007.
                firstDay = dayValues.get(0) + 7;
            }
        } else {
            // With layoutDirection 1 a forward move goes to earlier dates, so the direction cases are
            // swapped.
            if (!forwardMove) {
                if (pagesCreated > 3) {
                    pageShift--;
                    adapters[2] = adapters[1];
                    adapters[1] = adapters[0];
                    adapters[0] = weekDayAdapter;
                }
                firstDay = dayValues.get(0) - 7;
            } else {
                if (pagesCreated > 3) {
                    pageShift++;
                    adapters[0] = adapters[1];
                    adapters[1] = adapters[2];
                    adapters[2] = weekDayAdapter;
                }
                firstDay = dayValues.get(0) + 7;
            }

        }
        // Fires on every page build, before the view is attached to the container.
        onWeekChanged(firstDay);

        container.addView(viewContainer);
        return viewContainer;
    }

    public void onWeekChanged(int firstDay) {

    }

    /**
     * Jumps to today's page and reports today to onDaySelected, swallowing any exception the hook
     * throws. It refreshes the slots only once events are loaded, and it leaves the stored
     * selection unchanged.
     */
    void scrollToCurrent(ViewPager pager) {
        if (Math.abs(pageShift) > 2) {
            pageShift = pageShift > 0 ? 1 : -1;
            pagesCreated = 0;
        }
        pager.setCurrentItem(currentPage);
        if (CalendarFragment.eventsLoaded) {
            refreshAdapters();
        }

        try {
            onDaySelected(CalendarFragment.todayDate);
        } catch (Exception ignore) {
        }
    }

    /**
     * Jumps straight to a page without the scroll animation, redraws the live cells and reports
     * the current selection. A caller can obtain the page from computeWeekOffset, which also sets
     * the pageShift checked here.
     */
    void scrollToPage(ViewPager pager, int page) {
        if (Math.abs(pageShift) > 2) {
            // Resets pageShift to one step in its direction, as scrollToCurrent does, and clears
            // pagesCreated so the slots refill from scratch.
            pageShift = pageShift > 0 ? 1 : -1;
            pagesCreated = 0;
        }
        pager.setCurrentItem(page, false);
        refreshAdapters();
        onDaySelected(CalendarFragment.selectedDate);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the root view that instantiateItem returned for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its root view.
        return view == object;
    }

    /**
     * Empty here. An overriding subclass receives a tapped day, today from scrollToCurrent, or the
     * stored selection from scrollToPage.
     */
    public void onDaySelected(int julianDay) {
    }

    public int getCalendarType() {
        return calendarType;
    }

    /**
     * Page index of a day, mirrored when layoutDirection is 1. Also records the distance from the
     * current page in pageShift.
     */
    int computeWeekOffset(int julianDay) {
        // With firstDay 1000 and julianDay 1020, the offset for left-to-right layout is 20 / 7 =
        // 2. If currentPage is 5, pageShift becomes 2 - 5 = -3.
        int weekOffset;
        if (layoutDirection == View.LAYOUT_DIRECTION_LTR)
            weekOffset = (julianDay - firstDay) / 7;
        else
            weekOffset = weekCount - (julianDay - firstDay) / 7;
        pageShift = weekOffset - currentPage;

        return weekOffset;

    }

    /**
     * Redraws all three slots. A slot that is still null throws, which ends the sequence at that
     * slot, and the catch swallows the exception.
     */
    void refreshAdapters() {
        try {
            adapters[0].notifyDataSetChanged();
            adapters[1].notifyDataSetChanged();
            adapters[2].notifyDataSetChanged();

        } catch (Exception ignore) {
        }
    }

    int getCurrentPage() {
        return currentPage;
    }

    /**
     * Draws the seven day cells of one week, highlighting the selected day and today and marking
     * days that have an event. Unlike a month page, it has no shading for cells outside a range.
     */
    private class WeekDayAdapter extends ArrayAdapter<Integer> {

        private final List<Integer> days;
        private final LayoutInflater inflater;
        private final int calendarType;
        private final Drawable taskDoneBackground;
        private final Drawable taskBackground;
        private final int todayValue;
        private final int todayColor;
        private final int currentSelectedColor;
        private final int defaultForeColor;
        private final int defaultBackColor;
        /**
         * Shared by every cell of this adapter. getView sets it to the cell's Julian day before
         * reading the day number from it.
         */
        private final CalendarDate dateHelper;

        private class WeekDayViewHolder {
            private TextView dayText;
            private View taskView;
            private GridLayout gridLayout;
        }

        WeekDayAdapter(Context context, LayoutInflater inflater, int layoutId,
                       int calendarType, List<Integer> days) {
            super(context, layoutId, calendarType, days);
            this.inflater = inflater;
            this.calendarType = calendarType;
            this.days = days;
            dateHelper = new CalendarDate();
            currentSelectedColor = ContextCompat.getColor(context, R.color.white);
            defaultForeColor = ContextCompat.getColor(context, R.color.black);
            defaultBackColor = ContextCompat.getColor(context, android.R.color.transparent);
            taskBackground = ContextCompat.getDrawable(context, R.drawable.calender_bg_task);
            taskDoneBackground = ContextCompat.getDrawable(context, R.drawable.bg_calender_task_done);
            todayColor = ContextCompat.getColor(context,R.color.colorPrimary);
            // Read once at construction from a fresh CalendarDate and compared with each cell's
            // Julian day.
            todayValue = dateHelper.toJulianDay();
        }

        @Override
        public int getCount() {
            // Matches the seven-entry slice built by instantiateItem.
            return 7; // seven columns
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int julianDay = days.get(position);
            WeekDayViewHolder holder;

            /*
             * use a view holder to minimize performance penalty
             * of recreating cells each time they are scrolled in and out of the view
             */
            if (convertView == null) {
                holder = new WeekDayViewHolder();
                convertView = this.inflater.inflate(R.layout.xml_my_calender_text_view_adapter, null);
                holder.dayText = convertView.findViewById(R.id.tvDay);
                holder.taskView = convertView.findViewById(R.id.viewTask);
                holder.gridLayout = convertView.findViewById(R.id.gridLayout);
                convertView.setTag(holder);
            } else {
                holder = (WeekDayViewHolder) convertView.getTag();
            }

            // Must come before the day lookups below, which read from this shared helper.
            dateHelper.setJulianDay(julianDay);
            if (calendarType == 0) {
                holder.dayText.setText(formatter.localizeNumber(dateHelper.getDay()));
            } else {
                // The Persian day of the month comes from converting the helper's current date.
                holder.dayText.setText(formatter.localizeNumber(dateHelper.toPersianDate().getDay()));
            }

            // The selection outranks today's colour. Both branches set background and text, which
            // resets reused cells.
            if (julianDay == CalendarFragment.selectedDate) {
                holder.dayText.setBackgroundResource(R.drawable.calender_item_background_);
                holder.dayText.setTextColor(currentSelectedColor);
            } else {
                holder.dayText.setBackgroundColor(defaultBackColor);
                holder.dayText.setTextColor(defaultForeColor);

                if (todayValue == julianDay) {
                    holder.dayText.setTextColor(todayColor);
                }
            }
            // Cleared first, because the cell view may be a reused one still showing another day's
            // marker.
            holder.taskView.setBackgroundColor(defaultBackColor);
            if (CalendarFragment.eventsLoaded) {
                // only the first event of the day decides the marker
                for (Progress event : CalendarFragment.events) {
                    if (event.getJulianDay() == julianDay) {
                        if (event.isComplete()) {
                            // A completed event shows its marker only when showHolidays is set; an
                            // incomplete event always shows one.
                            if (CalendarFragment.showHolidays) {
                                holder.taskView.setBackground(taskDoneBackground);
                            }
                        } else {
                            holder.taskView.setBackground(taskBackground);
                        }
                        break;
                    }
                }
            }
            // Recreated on each bind so it captures this cell's position. After the hook runs,
            // this adapter redraws itself to move the highlight.
            holder.gridLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarFragment.selectedDate = days.get(position);
                    onDayClick(CalendarFragment.selectedDate);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * Empty here; WeekSelectAdapter overrides it.
         */
        public void onDayClick(int selectedDate) {
        }
    }

    /**
     * Routes a day tap to the pager's onDaySelected, then redraws all three live pages so the old
     * highlight clears on them as well.
     */
    private class WeekSelectAdapter extends WeekDayAdapter {

        WeekSelectAdapter(Context context, int layoutId, int calendarType, List<Integer> days) {
            super(context, WeekPagerAdapter.this.inflater, layoutId, calendarType, days);
        }

        @Override
        public void onDayClick(int selectedDay) {
            WeekPagerAdapter.this.onDaySelected(selectedDay);
            refreshAdapters();
        }
    }
}

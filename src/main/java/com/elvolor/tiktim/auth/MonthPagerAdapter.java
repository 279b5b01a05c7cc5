/*
 * Builds the pages of a month calendar for a ViewPager, in Gregorian or Persian reckoning chosen
 * by calendarType. There are 48 pages, covering four years that start one year before the current
 * one. instantiateItem turns a page index into a year and month, fills a six-week grid of Julian
 * day numbers and hands it to a MonthSelectAdapter for the page's GridView. The last three day
 * adapters built sit in a rotating three-slot array, so a tap can redraw the highlight on
 * neighbouring pages too. The selection lives in the static CalendarFragment.selectedDate: cells
 * read it when they draw and taps write it. onYearMonthChanged and onDaySelected are empty hooks
 * that an overriding subclass receives.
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
public class MonthPagerAdapter extends PagerAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    private final int calendarType;

    /**
     * Counts pages built since construction or since the last reset in scrollToCurrent. The first
     * three builds fill the adapter slots and later builds rotate them.
     */
    private int pagesCreated = 0;
    /**
     * Index of the page built last, compared with the next build to tell a forward move from a
     * backward one.
     */
    private int lastPosition;
    /**
     * Year of page 0, one before the current year in the chosen calendar.
     */
    private int baseYear;
    /**
     * Net count of slot rotations, plus for forward and minus for backward. scrollToCurrent cuts
     * it to one step once it passes two in either direction.
     */
    private int pageShift;
    private int currentPosition;
    private int displayMonth;
    private int displayYear;
    /**
     * Day adapters of the three most recently placed pages, redrawn together by refreshAdapters. A
     * slot stays null until enough pages have been built to fill it.
     */
    private MonthSelectAdapter[] adapters = new MonthSelectAdapter[3];
    /**
     * Used by the cells to write day numbers in the configured language.
     */
    private final SettingsActivity formatter;

    protected MonthPagerAdapter(Context context, int calendarType) {
        this.context = context;
        this.calendarType = calendarType;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.formatter =new SettingsActivity(context);
        this.formatter.setLanguage(PreferenceHub.getInstance(context).getConfig().getLanguage());
        // Runs after the final fields are assigned because it reads calendarType.
        initRange();
    }

    private void initRange() {
        // Building the pager also resets the shared selection to today.
        CalendarFragment.selectedDate = CalendarFragment.todayDate;
        LocalizedGregorianDate currentGregorian = new LocalizedGregorianDate(CalendarFragment.todayDate);
        // calendar type 0 is the Gregorian calendar
        if (calendarType == 0) {
            // With page 0 a year back, today's month m lands on page 11 + m. For March (3) that is
            // page 14, which maps back through pos 15 to year offset 1 and month 3.
            baseYear = currentGregorian.getYear() - 1;
            currentPosition = 11 + currentGregorian.getMonth();
        } else {
            // The Persian branch takes its year and month from a fresh LocalizedPersianDate rather
            // than from todayDate.
            LocalizedPersianDate currentPersian = new LocalizedPersianDate();
            baseYear = currentPersian.getYear() - 1;
            currentPosition = 11 + currentPersian.getMonth();
        }
    }

    @Override
    public int getCount() {
        // Four years of twelve months, so page indexes run from 0 to 47.
        return 4 * 12;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View viewContainer = this.inflater.inflate(R.layout.fragment_home_calender_week, container, false);
        final GridView gridView = viewContainer.findViewById(R.id.gridLayout);
        ArrayList<Integer> dayValues = new ArrayList<>();

        int pos = position + 1; // position numbering starts at 0
        // Counts whole years before this page, where a multiple of 12 still belongs to the year it
        // ends. pos 12 gives offset 0 and month 12, while pos 13 gives offset 1 and month 1.
        int yearOffset = pos % 12 == 0 ? pos / 12 - 1 : pos / 12;
        int monthOfYear = pos - yearOffset * 12;
        if (monthOfYear == 0)
            monthOfYear = 12;
        int year = yearOffset + baseYear;

        // daysInMonth and the weekday come from the page's own calendar. The Julian day of the 1st
        // always comes through the Gregorian form of the date.
        int daysInMonth;
        int monthStartWeekday;
        int defaultStart;
        if (calendarType == 0) {
            LocalizedGregorianDate gregorianDate = new LocalizedGregorianDate(year, monthOfYear, 1);
            daysInMonth = gregorianDate.getDaysInMonth();
            defaultStart = gregorianDate.getJulianDay();
            monthStartWeekday = gregorianDate.getFirstWeekday();
        } else {
            LocalizedPersianDate persianDate = new LocalizedPersianDate(year, monthOfYear, 1);
            daysInMonth = persianDate.getDaysInMonth();
            LocalizedGregorianDate gregorianDate = new LocalizedGregorianDate(persianDate);
            defaultStart = gregorianDate.getJulianDay();
            monthStartWeekday = persianDate.getFirstWeekday();
        }
        // Backs up to the start of the 1st's week. If the 1st falls on weekday 3, the grid begins
        // two days earlier and cell 2 holds the 1st.
        int startDay = defaultStart - (monthStartWeekday - 1);

        // The grid always has 42 cells, six rows of seven. Cells before the 1st and after the
        // month's last day hold days of the neighbouring months.
        for (int i = 0; i < 6 * 7; i++) {
            dayValues.add(startDay);
            startDay++;
        }

        MonthSelectAdapter monthDayAdapter = new MonthSelectAdapter(
                context,
                R.layout.xml_my_calender_text_view_adapter,
                calendarType,
                monthStartWeekday,
                daysInMonth,
                dayValues
        );


        gridView.setAdapter(monthDayAdapter);
        // The first three pages fill slot 1, then slot 0, then slot 2. From the fourth page on,
        // the direction branches below rotate the slots instead.
        switch (pagesCreated) {
            case 0:
                adapters[1] = monthDayAdapter;
                break;
            case 1:
                adapters[0] = monthDayAdapter;
                break;
            case 2:
                adapters[2] = monthDayAdapter;
                break;
        }
        pagesCreated++;

        // A page built at the same or a lower index than the last one counts as a backward move.
        boolean forwardMove = position > lastPosition;
        lastPosition = position;
        if (forwardMove) {
            if (pagesCreated > 3) {
                pageShift++;
                adapters[0] = adapters[1];
                adapters[1] = adapters[2];
                adapters[2] = monthDayAdapter;
            }
            // Reports the month before the page just built, wrapping January back to December of
            // the previous year.
            switch (monthOfYear) {
                case 1:
                    displayMonth = 12;
                    displayYear = year - 1;
                    break;

                default:
                    displayYear = year;
                    displayMonth = monthOfYear - 1;

            }
        } else {
            if (pagesCreated > 3) {
                pageShift--;
                adapters[2] = adapters[1];
                adapters[1] = adapters[0];
                adapters[0] = monthDayAdapter;
            }

            // Reports the month after the page just built, wrapping December forward to January of
            // the next year.
            switch (monthOfYear) {
                case 12:
                    displayMonth = 1;
                    displayYear = year + 1;
                    break;

                default:
                    displayMonth = monthOfYear + 1;
                    displayYear = year;
            }
        }
        // Fires on every page build, before the view is attached to the container.
        onYearMonthChanged(displayYear,displayMonth);
        container.addView(viewContainer);

        return viewContainer;


    }

    public void onYearMonthChanged(int displayYear, int displayMonth) {

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its root view, which is what instantiateItem returns.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Empty here. An overriding subclass receives the Julian day of a tapped cell, and today's day
     * from scrollToCurrent.
     */
    public void onDaySelected(int julianDay) {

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

    /**
     * Page of today's month, where the pager opens.
     */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Resets the selection to today, jumps to today's month page and redraws the live cells. If
     * pageShift has drifted past two in either direction, it is cut to one step and pagesCreated
     * is cleared, so the next builds refill the slots as they did at startup.
     */
    void scrollToCurrent(ViewPager pager) {
        CalendarFragment.selectedDate = CalendarFragment.todayDate;
        if (Math.abs(pageShift) > 2) {
            pageShift = pageShift > 0 ? 1 : -1;
            pagesCreated = 0;
        }
        pager.setCurrentItem(currentPosition);
        refreshAdapters();
        onDaySelected(CalendarFragment.todayDate);
    }

    /**
     * Draws the 42 day cells of one month page. It greys cells outside the month, highlights the
     * selected day and today, and marks days that have an event.
     */
    private class MonthDayAdapter extends ArrayAdapter<Integer> {

        /**
         * Zero-based cell indexes of the 1st and of the month's last day. Cells between them,
         * inclusive, belong to the month.
         */
        private final int monthStart;
        private final int monthEnd;
        private final List<Integer> days;
        private final LayoutInflater inflater;
        private final int calendarType;
        private final Drawable taskDoneBackground;
        private final Drawable taskBackground;
        private final int todayValue;
        private final int todayColor;
        private final int currentSelectedColor;
        private final int defaultForeColor;
        private final int grayForeColor;
        private final int defaultBackColor;
        private CalendarDate dateHelper;

        private class DayViewHolder {
            private TextView dayText;
            private View taskView;
            private GridLayout gridLayout;
        }

        MonthDayAdapter(Context context, LayoutInflater inflater, int layoutId, int calendarType, int monthStart, int monthDays, List<Integer> days) {
            super(context, layoutId, calendarType, days);
            this.inflater = inflater;
            this.calendarType = calendarType;
            this.days = days;
            // With the 1st on weekday 3 and 31 days, monthStart is 2 and monthEnd is 3 + 31 - 2 =
            // 32, which spans 31 cells.
            this.monthStart = monthStart - 1;
            this.monthEnd = monthStart + monthDays - 2;
            dateHelper = new CalendarDate();
            this.defaultForeColor = ContextCompat.getColor(context, R.color.black);
            this.currentSelectedColor = ContextCompat.getColor(context, R.color.white);
            this.grayForeColor = ContextCompat.getColor(context, R.color.grayLight);
            this.defaultBackColor = ContextCompat.getColor(context, android.R.color.transparent);

            // Read once at construction from a fresh CalendarDate and compared with each cell's
            // Julian day.
            todayValue = dateHelper.toJulianDay();
              todayColor=ContextCompat.getColor(context,R.color.colorPrimary);

            taskBackground = ContextCompat.getDrawable(context, R.drawable.calender_bg_task);
            taskDoneBackground = ContextCompat.getDrawable(context, R.drawable.bg_calender_task_done);

        }

        @Override
        public int getCount() {
            // This is 42 for every page, from the list built by instantiateItem.
            return days.size();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int julianDay = days.get(position);
            DayViewHolder holder;

            /*
             * use a view holder to minimize performance penalty
             * of recreating cells each time they are scrolled in and out of the view
             */
            if (convertView == null) {
                holder = new DayViewHolder();
                convertView = this.inflater.inflate(R.layout.xml_my_calender_text_view_adapter, null);
                holder.dayText = convertView.findViewById(R.id.tvDay);
                holder.taskView = convertView.findViewById(R.id.viewTask);
                holder.gridLayout = convertView.findViewById(R.id.gridLayout);
                convertView.setTag(holder);
            } else {
                holder = (DayViewHolder) convertView.getTag();
            }

            boolean outsideMonth = false;
            dateHelper.setJulianDay(julianDay);
            if (calendarType == 0) {
                holder.dayText.setText(formatter.localizeNumber(CalendarDate.julianDayToGregorianDay(julianDay)));
            } else {
                holder.dayText.setText(formatter.localizeNumber(CalendarDate.julianDayToPersianDay(julianDay)));
            }
            // Membership in the month is decided by cell index against monthStart..monthEnd, not
            // by date.
            if (position >= monthStart && position <= monthEnd)
                holder.dayText.setTextColor(defaultForeColor);
            else {
                holder.dayText.setTextColor(grayForeColor);
                outsideMonth = true;
            }

            // The selection outranks every other colouring. Today's colour applies only to an
            // unselected day inside the month.
            if (julianDay == CalendarFragment.selectedDate) {
                holder.dayText.setBackgroundResource(R.drawable.calender_item_background_);
                holder.dayText.setTextColor(currentSelectedColor);

            } else {
                holder.dayText.setBackgroundColor(defaultBackColor);
                if (!outsideMonth) {
                    holder.dayText.setTextColor(defaultForeColor);

                    if (todayValue == julianDay) {
                        holder.dayText.setTextColor(todayColor);
                    }
                }
            }
            // Clears the marker first, because the cell view may be a reused one still showing
            // another day's marker.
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

            // The listener is recreated on each bind so it captures this cell's position. After
            // the hook runs, this adapter redraws itself to move the highlight.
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
         * Empty here; MonthSelectAdapter overrides it.
         */
        public void onDayClick(int selectedDate) {

        }

    }


    /**
     * Routes a day tap to the pager's onDaySelected, then redraws all three live pages so the old
     * highlight clears on them as well.
     */
    private class MonthSelectAdapter extends MonthDayAdapter {

        MonthSelectAdapter(
                Context context,
                int layoutId,
                int calendarType,
                int monthStart,
                int monthDays,
                List<Integer> days
        ) {
            super(context, MonthPagerAdapter.this.inflater, layoutId, calendarType, monthStart, monthDays, days);
        }

        @Override
        public void onDayClick(int selectedDay) {
            MonthPagerAdapter.this.onDaySelected(selectedDay);
            refreshAdapters();

        }

    }



}

/*
 * Shows a calendar with two stacked pagers, a one-week strip and a full month grid, above a row of
 * weekday names. A toggle view switches between them by swapping the pagers' alpha and resizing
 * the month pager. The selected day and today are kept as Julian day numbers in static fields, and
 * the calendar type picks Gregorian (0) or Persian labels. The two pager adapters keep each other
 * in step through shared flags: scrollingFromPager and skipNextScroll mark scrolls made by code so
 * a move in one pager doesn't echo back, and currentPosition holds the week page to open when week
 * mode is entered. Events are read from DayStore on a background task, and an adapter is refreshed
 * when the read finishes. onCreate must run before onCreateView, because the setup reads the
 * context, language and calendar type that onCreate stores.
 */
package com.elvolor.tiktim.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.DayStore;
import com.elvolor.tiktim.model.Progress;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.ArrayList;
import java.util.List;

public class CalendarFragment extends Fragment {

    private Context context;
    private View rootView;
    private View modeToggle;
    private ViewPager weekPager;
    private ViewPager monthPager;
    private RelativeLayout.LayoutParams monthLayoutParams;

    /**
     * Static, so it is shared with the static BackgroundEventsTask and across fragment instances;
     * setupCalendar sets it to true and the toggle flips it.
     */
    private static boolean isWeekMode = false;
    /**
     * Static so BackgroundEventsTask.onPostExecute can refresh whichever adapter is showing; each
     * setupCalendar call replaces both adapters.
     */
    private static WeekPagerAdapter weekAdapter;
    private static MonthPagerAdapter monthAdapter;

    /**
     * currentPosition is the week pager page to open the next time week mode is entered; the month
     * adapter's callbacks and the switch to month mode update it.
     */
    private int calendarType, currentPosition;
    public static boolean showHolidays, eventsLoaded;
    /**
     * Replaced as a whole by each load from DayStore rather than appended to; it is empty from
     * onCreate until the first load finishes, which also sets eventsLoaded.
     */
    public static List<Progress> events;

    /**
     * Julian day number of the selected day; the week adapter writes it and the month adapter
     * reads it to build its title.
     */
    public static int selectedDate = 0;
    public static int todayDate;
    private String headerTitle, language;

    /**
     * True while one pager is moved by code on behalf of the other, so the month adapter's
     * onYearMonthChanged doesn't recompute currentPosition for that move.
     */
    private boolean scrollingFromPager = false;
    /**
     * Set once the month pager has already moved (a month swipe or a day pick in month mode), so
     * the week adapter's next month crossing only clears it and doesn't move the month pager a
     * second time.
     */
    private boolean skipNextScroll = false;
    private SettingsActivity localeHelper;


    @SuppressLint("StaticFieldLeak")
    public CalendarFragment() {
    }

    /**
     * Must run after rootView is inflated; monthLayoutParams is kept so the toggle can change the
     * month pager's height in place.
     */
    private void initViews() {
        modeToggle = rootView.findViewById(R.id.view);
        weekPager = rootView.findViewById(R.id.viewPagerWeek);
        monthPager = rootView.findViewById(R.id.viewPagerMonth);
        monthLayoutParams = (RelativeLayout.LayoutParams) monthPager.getLayoutParams();
    }

    private void setupCalendar() {
        GridView dayNamesGrid = rootView.findViewById(R.id.gvDays);
        // Gregorian weekday names for calendarType 0, Persian ones otherwise.
        dayNamesGrid.setAdapter(new DayNamesAdapter(context, calendarType));

        modeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Week mode keeps the height at 0, collapsing the month pager; only the switch to
                // month mode sets 264.
                int heightDp = 0;
                if (isWeekMode) {
                    monthPager.setAlpha(1);
                    weekPager.setAlpha(0);
                    isWeekMode = false;
                    heightDp = 264;
                    modeToggle.setRotation(180);
                    // Stores the selected day's week, so returning to week mode lands on it rather
                    // than on the week the strip was left at.
                    currentPosition = weekAdapter.computeWeekOffset(selectedDate);
                } else {
                    monthPager.setAlpha(0);
                    weekPager.setAlpha(1);
                    isWeekMode = true;
                    modeToggle.setRotation(360);
                    weekAdapter.scrollToPage(weekPager, currentPosition);
                    // The flag covers only the jump just made, also when it stayed in one month.
                    skipNextScroll = false;
                }
                // Converts scaled pixels to pixels with the display metrics; for example, 264 sp
                // at a scaled density of 2 gives 528 pixels, while 0 stays 0.
                monthLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, heightDp, getResources().getDisplayMetrics());
                monthPager.setLayoutParams(monthLayoutParams);
                onModeChanged(isWeekMode);
            }
        });

        weekAdapter = new WeekPagerAdapter(context, calendarType);
        monthAdapter = new MonthPagerAdapter(context, calendarType);
        // Starts in week mode, so the first toggle click switches to month mode.
        isWeekMode = true;
        weekPager.setAdapter(weekAdapter);
        monthPager.setAdapter(monthAdapter);
        // The month pager scrolls first, and its overridden scrollToCurrent copies the week
        // adapter's current page; currentPosition is read again below once the week pager has
        // scrolled too.
        monthAdapter.scrollToCurrent(monthPager);
        weekAdapter.scrollToCurrent(weekPager);
        currentPosition = weekAdapter.getCurrentPage();
        // Loads events off the main thread; its onPostExecute refreshes only the week adapter.
        new EventsLoadTask().execute();
    }

    /**
     * Returns both pagers to today's week and month, without treating either jump as a move made
     * by the user.
     */
    public void refreshCalendar() {

        // Both flags are raised around the two programmatic scrolls so the cross-pager sync in the
        // adapters ignores them. skipNextDaySelection makes the month adapter skip its next onDaySelected.
        skipNextScroll = true;
        scrollingFromPager = true;
        monthAdapter.skipNextDaySelection = true;
        // The week pager scrolls first, so the month adapter's scrollToCurrent override then
        // copies the page just set into currentPosition.
        weekAdapter.scrollToCurrent(weekPager);
        monthAdapter.scrollToCurrent(monthPager);
        scrollingFromPager = false;
        skipNextScroll = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the container adds the returned view.
        rootView = inflater.inflate(R.layout.fragment_home_calender, container, false);

        initViews();
        setupCalendar();

        return rootView;
    }

    // callbacks for calendar changes, empty by default
    public void onModeChanged(boolean isWeekView) {
    }

    /**
     * julianDay is the selected Julian day number; title is the localized month-and-year header
     * built for it.
     */
    public void onDayChanged(int julianDay, String title) {
    }

    public void onTitleChanged(String title) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here for every adapter and task that onCreateView builds later.
        context = getContext();
        localeHelper = new SettingsActivity(context);
        localeHelper.setLanguage(PreferenceHub.getInstance(context).getConfig().getLanguage());
        // Both are set to today's Julian day, so each new fragment resets the shared static
        // selection to today.
        todayDate = selectedDate = new CalendarDate().toJulianDay();
        calendarType = PreferenceHub.getInstance(context).getConfig().getCalendarType();
        events = new ArrayList<>();
        eventsLoaded = false;
        language = PreferenceHub.getInstance(context).getConfig().getLanguage();
        showHolidays = PreferenceHub.getInstance(context).getConfig().isShowHolidays();
    }

    /**
     * Extends the package's WeekPagerAdapter and turns its day and week callbacks into header
     * titles and month pager moves.
     */
    private class WeekPagerAdapter extends com.elvolor.tiktim.auth.WeekPagerAdapter {

        /**
         * previousMonth and previousDay keep the previous call's month and Monday. Comparing them
         * with the current call detects a month crossing and its direction.
         */
        private int previousMonth, currentDay, currentMonth, previousDay;
        /**
         * Counts onWeekChanged calls; the first three neither notify the title hook nor move the
         * month pager.
         */
        private int updateCount = 0;

        WeekPagerAdapter(Context context, int calendarType) {
            super(context, calendarType);
        }

        @Override
        public void onDaySelected(int julianDay) {
            // The picked day becomes the shared selection that the month adapter reads.
            selectedDate = julianDay;
            LocalizedGregorianDate ref = new LocalizedGregorianDate(selectedDate);
            currentDay = ref.getJulianDay();

            // calendarType 0 builds the title from the Gregorian date; any other value converts it
            // to a Persian date first.
            if (calendarType == 0) {
                ref.setContext(context);

                if (language.equals("en")) {
                    // The year and the month name swap order when language is "en".
                    headerTitle = localeHelper.localizeNumber(ref.getYear()) + " " + ref.getMonthName();
                } else {
                    headerTitle = ref.getMonthName() + " " + localeHelper.localizeNumber(ref.getYear());
                }

                currentMonth = ref.getMonth();
            } else {
                LocalizedPersianDate persianDate = new LocalizedPersianDate(ref);
                persianDate.setContext(context);

                if (language.equals("en")) {
                    headerTitle = localeHelper.localizeNumber(persianDate.getYear()) + " " + persianDate.getMonthName();
                } else {
                    headerTitle = persianDate.getMonthName() + " " + localeHelper.localizeNumber(persianDate.getYear());
                }

                currentMonth = persianDate.getMonth();
            }

            onDayChanged(selectedDate, headerTitle);
        }

        @Override
        public void onWeekChanged(int julianMonday) {
            updateCount = updateCount + 1;
            currentDay = julianMonday;
            LocalizedGregorianDate ref = new LocalizedGregorianDate(currentDay);

            // Reads getCalendarType() from the base adapter, while the other callbacks read the
            // fragment's calendarType field.
            if (getCalendarType() == 0) {
                ref.setContext(context);
                currentMonth = ref.getMonth();

                // In month mode the header belongs to the month adapter, so only currentMonth is
                // updated here.
                if (isWeekMode) {

                    if (language.equals("en")) {
                        headerTitle = localeHelper.localizeNumber(ref.getYear()) + " " + ref.getMonthName();
                    } else {
                        headerTitle = ref.getMonthName() + " " + localeHelper.localizeNumber(ref.getYear());
                    }
                }
            } else {
                LocalizedPersianDate persianDate = new LocalizedPersianDate(ref);
                persianDate.setContext(context);
                currentMonth = persianDate.getMonth();

                if (isWeekMode) {
                    if (language.equals("en")) {
                        headerTitle = localeHelper.localizeNumber(persianDate.getYear()) + " " + persianDate.getMonthName();
                    } else {
                        headerTitle = persianDate.getMonthName() + " " + localeHelper.localizeNumber(persianDate.getYear());
                    }
                }
            }

            // The title is pushed only in week mode; in month mode onYearMonthChanged pushes its
            // own.
            if (isWeekMode && updateCount > 3) {
                onTitleChanged(headerTitle);
            }

            try {
                // When the week lands in a different month, the month pager is given the item
                // after its current one if the Monday moved later, or the item before if it moved
                // earlier. For example, the Monday rising by 7 with the month changing moves it
                // forward, with scrollingFromPager raised for the month pager's callback only.
                // While skipNextScroll is set (week mode opening), a month change only clears it,
                // as the month pager has moved already. Exceptions are swallowed so the bookkeeping
                // below still runs.
                if (updateCount > 3 && currentMonth != previousMonth && currentDay > previousDay && !skipNextScroll) {
                    scrollingFromPager = true;
                    skipNextScroll = false;
                    monthPager.setCurrentItem(monthPager.getCurrentItem() + 1, false);
                    scrollingFromPager = false;
                } else if (updateCount > 3 && currentMonth != previousMonth && currentDay < previousDay && !skipNextScroll) {
                    scrollingFromPager = true;
                    skipNextScroll = false;
                    monthPager.setCurrentItem(monthPager.getCurrentItem() - 1, false);
                    scrollingFromPager = false;
                } else if (updateCount > 3 && currentMonth != previousMonth) {
                    skipNextScroll = false;
                }
            } catch (Exception ignored) {
            }

            // Stored after the sync, so the next call compares against this week; they are updated
            // even when the sync threw.
            previousMonth = currentMonth;
            previousDay = currentDay;
        }
    }

    /**
     * Extends the package's MonthPagerAdapter and keeps the week pager's target page and the
     * header title in step with the month grid.
     */
    private class MonthPagerAdapter extends com.elvolor.tiktim.auth.MonthPagerAdapter {

        /**
         * Starts true, so the first onDaySelected call is skipped; refreshCalendar raises it again
         * before its scrolls.
         */
        public boolean skipNextDaySelection = true;
        /**
         * A counter separate from the week adapter's; only month callbacks after the third can
         * move currentPosition for a month change.
         */
        private int updateCount = 0;

        MonthPagerAdapter(Context context, int calendarType) {
            super(context, calendarType);
        }

        @Override
        public void onDaySelected(int julianDay) {
            // The first call after skipNextDaySelection becomes true is skipped. Later calls rebuild the title
            // from the shared selectedDate and set skipNextScroll, so the week pager following
            // along does not push the month pager again.
            if (!skipNextDaySelection) {
                // Built from the shared selectedDate, not from the julianDay argument.
                CalendarDate target = new CalendarDate(selectedDate, 0);
                if (calendarType == 0) {

                    if (language.equals("en")) {
                        headerTitle = localeHelper.localizeNumber(target.getYear()) + " " + target.toLocalizedGregorian(context).getMonthName();
                    } else {
                        headerTitle = target.toLocalizedGregorian(context).getMonthName() + " " + localeHelper.localizeNumber(target.getYear());
                    }
                } else {

                    if (language.equals("en")) {
                        headerTitle = localeHelper.localizeNumber(target.toPersianDate().getYear()) + " " + target.toLocalizedPersian(context).getMonthName();
                    } else {
                        headerTitle = target.toLocalizedPersian(context).getMonthName() + " " + localeHelper.localizeNumber(target.toPersianDate().getYear());
                    }
                }

                onDayChanged(selectedDate, headerTitle);
                skipNextScroll = true;
                // Week mode will open on the week that holds the day just picked.
                currentPosition = weekAdapter.computeWeekOffset(selectedDate);
            }
            skipNextDaySelection = false;
        }

        @Override
        void scrollToCurrent(ViewPager pager) {
            super.scrollToCurrent(pager);
            // currentPosition follows the week pager's current page after each return to today.
            currentPosition = weekAdapter.getCurrentPage();
        }

        @Override
        public void onYearMonthChanged(int year, int month) {
            updateCount = updateCount + 1;
            // ref is the first day of the shown month and selection is the selected day; both are
            // compared below.
            LocalizedGregorianDate ref = new LocalizedGregorianDate(year, month, 1);
            LocalizedGregorianDate selection = new LocalizedGregorianDate(selectedDate);
            if (calendarType == 0) {
                ref.setContext(context);
                if (!isWeekMode) {
                    if (language.equals("en")) {
                        headerTitle = localeHelper.localizeNumber(ref.getYear()) + " " + ref.getMonthName();
                    } else {
                        headerTitle = ref.getMonthName() + " " + localeHelper.localizeNumber(ref.getYear());
                    }
                }
                // Only a move not made by the week adapter (scrollingFromPager false) counts, so
                // the week target becomes the week holding the first of the new month; for
                // example, a swipe to the next month targets the week of its day 1, unless the
                // selected day lies in that month.
                if (updateCount > 3 && !scrollingFromPager) {
                    skipNextScroll = true;
                    scrollingFromPager = false;
                    currentPosition = weekAdapter.computeWeekOffset(ref.getJulianDay());
                }
            } else {
                LocalizedPersianDate persianDate = new LocalizedPersianDate(year, month, 1);
                persianDate.setContext(context);

                if (!isWeekMode) {
                    if (language.equals("en")) {
                        headerTitle = localeHelper.localizeNumber(persianDate.getYear()) + " " + persianDate.getMonthName();
                    } else {
                        headerTitle = persianDate.getMonthName() + " " + localeHelper.localizeNumber(persianDate.getYear());
                    }
                }
                if (updateCount > 3 && !scrollingFromPager) {
                    skipNextScroll = true;
                    scrollingFromPager = false;
                    // The Persian first of the month is converted to a Gregorian date to get the
                    // Julian day that computeWeekOffset takes.
                    currentPosition = weekAdapter.computeWeekOffset(new LocalizedGregorianDate(persianDate).getJulianDay());
                }
            }

            // If the shown month is the selected day's month (year and month in the calendar in
            // use), the selected day's week replaces the first-of-month week.
            LocalizedPersianDate persianSelection = new LocalizedPersianDate(selection);
            boolean selectedMonthShown = calendarType == 0
                    ? selection.getYear() == year && selection.getMonth() == month
                    : persianSelection.getYear() == year && persianSelection.getMonth() == month;
            if (selectedMonthShown && updateCount > 3) {
                currentPosition = weekAdapter.computeWeekOffset(selectedDate);
            }

            // The header is pushed only in month mode; in week mode the week adapter owns it.
            if (!isWeekMode) {
                onTitleChanged(headerTitle);
            }
        }
    }

    /**
     * Fixed seven-cell adapter for the weekday header row.
     */
    private class DayNamesAdapter extends BaseAdapter {
        private final String[] dayNames;
        private final LayoutInflater inflater;

        DayNamesAdapter(Context context, int calendarType) {
            super();

            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            if (calendarType == 0) {
                dayNames = context.getResources().getStringArray(R.array.arrayDaysGregorian);
            } else {
                dayNames = context.getResources().getStringArray(R.array.arrayDaysShamsi);
            }
        }

        @Override
        public int getCount() {
            // Always seven, so dayNames must hold at least seven entries.
            return 7;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            // Every cell reports the same id 0.
            return 0;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            DayViewHolder holder;
            // A cell is inflated only when no recycled view is offered; a reused view carries its
            // holder in its tag.
            if (convertView == null) {
                holder = new DayViewHolder();
                convertView = inflater.inflate(R.layout.adapter_contect_act_home_calender_days, null);

                holder.dayText = convertView.findViewById(R.id.tvDay);

                convertView.setTag(holder);
            } else {
                holder = (DayViewHolder) convertView.getTag();
            }

            holder.dayText.setText(dayNames[i]);

            return convertView;
        }

        private class DayViewHolder {
            private TextView dayText;
        }
    }

    /**
     * Static task that reloads events through a Context the caller supplies; it refreshes through
     * the static adapters, so setupCalendar must have run first.
     */
    public static class BackgroundEventsTask extends AsyncTask {
        private Context context;

        public BackgroundEventsTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Opens the store, reads all stats and closes it on the background thread; the result
            // replaces the static events list.
            DayStore eventsLoader = new DayStore(context);
            eventsLoader.open();
            events = eventsLoader.getAllStats();
            eventsLoader.close();

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread and refreshes only the adapter for the current mode.
            if (isWeekMode) {
                weekAdapter.refreshAdapters();
            } else {
                monthAdapter.refreshAdapters();
            }
        }
    }

    private class EventsLoadTask extends AsyncTask {
        private DayStore eventsLoader;

        @Override
        protected Object doInBackground(Object[] objects) {
            eventsLoader.open();
            events = eventsLoader.getAllStats();
            eventsLoader.close();
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Marks events as loaded before refreshing; the week adapter is refreshed whichever
            // mode is showing.
            eventsLoaded = true;
            weekAdapter.refreshAdapters();
        }

        @Override
        protected void onPreExecute() {

            // Created in onPreExecute, which runs on the main thread before doInBackground, so the
            // store exists when the background read starts.
            eventsLoader = new DayStore(context);
        }
    }
}

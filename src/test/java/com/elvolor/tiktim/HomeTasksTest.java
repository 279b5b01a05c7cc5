/*
 * Drives the AH activity under Robolectric the way a person would: tapping calendar cells, list
 * rows, toolbar and drawer items and dialog buttons. Each test then checks both what the screen
 * shows and the rows left in the SQLite tables. The action helpers end in settle(), which pumps
 * the main looper, gives background threads time, and lays out and draws the activity held in
 * shown. home() sets shown before settling, and a test that builds AH itself assigns it too. Rows
 * are seeded through the app's own DAOs, with ids from the shared nextId counter, and read back
 * flat with query().
 */
package com.elvolor.tiktim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.GoalDao;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.fragments.ClipboardsFragment;
import com.elvolor.tiktim.fragments.HomeFragment;
import com.elvolor.tiktim.fragments.InboxFragment;
import com.elvolor.tiktim.fragments.ShowTaskFragment;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.settings.ConfigPrefs;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Issue 3, one test a job: Home's calendar, quick add and list, the task editor, the row menu, the
 * inbox and the clipboards, each reached from AH's start the way a person does.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTasksTest {
    /**
     * Shared id counter for seeded rows, also used by HomeTasksRulesTest. It is incremented before
     * each use, so the first id handed out is 1000000000001 and no id repeats within a run.
     */
    static long nextId = 1000000000000L;

    /**
     * The activity that settle() lays out and draws. home() sets it, and so does a test that
     * builds AH directly, so settling redraws the screen under test rather than an earlier one.
     */
    private static AH shown;

    /** Lets the background loads finish and the screen draw its frames (animations included). */
    static void settle() throws Exception {
        // Runs eight rounds. The real sleep gives background threads time to finish their loads.
        // idleFor moves the main looper's clock 80 ms, so posted and delayed work and animations
        // run. Drawing the decor view into a 480x800 bitmap makes the views run their draw code.
        // In all that is 640 ms of looper time.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(70);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            if (shown != null) {
                layout(shown);
                shown.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            }
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ConfigPrefs config() {
        return PreferenceHub.getInstance(app()).getConfig();
    }

    static int today() {
        // Today's Julian day number; every seeded due date in these tests is an offset from it.
        return new CalendarDate().toJulianDay();
    }

    /** AH started on an empty database. */
    static AH fresh() throws Exception {
        reset();
        return home();
    }

    /** An empty database, the Gregorian calendar, no sort order, completed tasks hidden. */
    static void reset() {
        clean();
        config().setCalendarType(0);
        config().setTaskSortOrder("");
        config().setShowCompleted(false);
    }

    static AH home() throws Exception {
        // a returning user: first run and the one-time tips are behind him
        config().setFirstRun(false);
        config().setShowTaskHint(false);
        config().setShowEventHint(false);
        // The activity comes from AppStartTest.start(). It is put in shown before settle(), so the
        // first frames are drawn for it and not for an earlier test's activity.
        AH activity = AppStartTest.start();
        shown = activity;
        settle();
        layout(activity);
        return activity;
    }

    static void clean() {
        // Empties the four tables the tests assert on; preferences are left to reset().
        db().execSQL("delete from tasks");
        db().execSQL("delete from days");
        db().execSQL("delete from goals");
        db().execSQL("delete from events");
    }

    static void layout(AH activity) {
        View root = activity.getWindow().getDecorView();
        // Measures the window at exactly 480x800 and lays it out from the origin, so lists, grids
        // and pagers create and place their children. cell(), row() and titles() only see children
        // that exist after this.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static SQLiteDatabase db() {
        // The raw SQL of query() and clean() runs on the writable database that the app's
        // DatabaseHelper hands out.
        return DatabaseHelper.getInstance(app()).getWritableDb();
    }

    /** Rows as "a,b;c,d;". */
    static String query(String sql) {
        // Reads every column as a string, joins columns with "," and ends each row with ";". Two
        // rows (A,0) and (B,1) give "A,0;B,1;", and no rows give "".
        Cursor c = db().rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++)
                rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        }
        c.close();
        return rows.toString();
    }

    /** A task stored through the app's own store, as an earlier session would have left it. */
    static Schedule seed(String name, int day, int priority) {
        // The task gets the next shared id, a due Julian day and a priority, and goes in through
        // TaskDao. That way the store's own bookkeeping, such as the days counts, runs as it does
        // for any task.
        Schedule task = new Schedule();
        task.setId(++nextId);
        task.setTitle(name);
        task.getDueTime().setJulianDay(day);
        task.setPriority(priority);
        TaskDao dao = new TaskDao(app());
        // Every TaskDao in these tests is reopened before it is used.
        dao.reopen();
        dao.insertTask(task);
        return task;
    }

    static long seedGoal(String name, int firstDay, int lastDay) {
        // The goal runs from firstDay to lastDay, the last day included, and is stored through
        // GoalDao after initialize(). The returned id is what a task's goal_id is compared with.
        Routine goal = new Routine();
        goal.setId(++nextId);
        goal.setTitle(name);
        goal.getStartDate().setJulianDay(firstDay);
        goal.getEndDate().setJulianDay(lastDay);
        GoalDao dao = new GoalDao(app());
        dao.initialize();
        dao.insertGoal(goal);
        return goal.getId();
    }

    /** The screen AH shows in its frame. */
    static Class<?> screen(AH activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_mjk).getClass();
    }

    static View view(AH activity, int id) {
        // Every lookup goes through the fragment currently in frameLayout_mjk, so it follows
        // screen changes.
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_mjk).getView().findViewById(id);
    }

    /** The calendar cell of a day in a week or month pager. */
    static View cell(AH activity, int pagerId, int day) {
        layout(activity);
        ViewPager pager = (ViewPager) view(activity, pagerId);
        // Searches only the pages the pager has created. Each GridView's adapter items are day
        // numbers, and the item for child j sits at the first visible position plus j.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView page = (GridView) pager.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++)
                if (page.getAdapter().getItem(page.getFirstVisiblePosition() + j).equals(day))
                    return page.getChildAt(j);
        }
        // Throwing AssertionError instead of returning null stops the test at the lookup itself.
        throw new AssertionError("no cell for day " + day);
    }

    static boolean marked(View cell) {
        // A day counts as marked when its viewTask background was inflated from calender_bg_task;
        // a null background means no marker.
        return cell.findViewById(R.id.viewTask).getBackground() != null
                && shadowOf(cell.findViewById(R.id.viewTask).getBackground()).getCreatedFromResId() == R.drawable.calender_bg_task;
    }

    /** Drags a calendar pager on by one page, as a finger does, and lets it settle. */
    static void swipeOn(AH activity, int pagerId) throws Exception {
        swipe(activity, pagerId, -1);
    }

    /** Drags a calendar pager by one page, back for 1 and on for -1, and lets it settle. */
    static void swipe(AH activity, int pagerId, int direction) throws Exception {
        layout(activity);
        ViewPager pager = (ViewPager) view(activity, pagerId);
        pager.beginFakeDrag();
        // Drags by 70 percent of the width, which is 336 px at the 480 px layout. A negative
        // direction drags the content left.
        pager.fakeDragBy(direction * 0.7f * pager.getWidth());
        pager.endFakeDrag();
        settle();
    }

    /** The button that switches Home's calendar between week and month view. */
    static View calendarToggle(AH activity) {
        // Finds the toggle two levels above the month pager under id view, so this depends on that
        // nesting in Home's layout.
        return ((View) view(activity, R.id.viewPagerMonth).getParent().getParent()).findViewById(R.id.view);
    }

    /** The days of the calendar pager's page on screen. */
    static java.util.List<Object> shownDays(AH activity, int pagerId) {
        layout(activity);
        ViewPager pager = (ViewPager) view(activity, pagerId);
        java.util.List<Object> days = new java.util.ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                GridView page = (GridView) pager.getChildAt(i);
                for (int j = 0; j < page.getAdapter().getCount(); j++)
                    days.add(page.getAdapter().getItem(j));
            }
        return days;
    }

    /** The Julian day of a day in this month, months from now. */
    static int dayOfMonthFromNow(int months, int day) {
        java.time.LocalDate now = java.time.LocalDate.now();
        // Adds to today's day number the days from now to the given day of the month, that many
        // months ahead. plusMonths clamps to the month's end first, so on January 31 the call (1,
        // 1) gives February 1, one day later. withDayOfMonth throws for a day the month lacks, so
        // callers pass 28 or less.
        return today() + (int) java.time.temporal.ChronoUnit.DAYS.between(now, now.plusMonths(months).withDayOfMonth(day));
    }

    /** The titles of the rows a list shows, top to bottom. */
    static String titles(AH activity, int listId) {
        layout(activity);
        ListView list = (ListView) view(activity, listId);
        StringBuilder shown = new StringBuilder();
        // A list hidden itself or through a parent reads as empty, whatever its adapter holds.
        // Otherwise only rows that have child views are read, so rows scrolled out of view are not
        // included.
        if (!list.isShown())
            return "";
        for (int i = 0; i < list.getChildCount(); i++)
            shown.append(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText()).append(";");
        return shown.toString();
    }

    static View row(AH activity, int listId, String title) {
        layout(activity);
        ListView list = (ListView) view(activity, listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString().equals(title))
                return list.getChildAt(i);
        throw new AssertionError("no row " + title + " in " + titles(activity, listId));
    }

    static void open(AH activity, int listId, String title) throws Exception {
        ListView list = (ListView) view(activity, listId);
        View row = row(activity, listId, title);
        // Clicks at the row's adapter position with its item id, the same values a tap on the row
        // would report.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
        layout(activity);
    }

    static void quickAdd(AH activity, String text) throws Exception {
        EditText input = (EditText) view(activity, R.id.etNewTask);
        input.setText(text);
        ((ViewGroup) input.getParent()).findViewById(R.id.viewTask).performClick();
        settle();
    }

    static void menu(AH activity, int id) throws Exception {
        Toolbar toolbar = (Toolbar) view(activity, R.id.toolbar);
        // performIdentifierAction reports whether the item was found and its action ran, so a
        // missing toolbar item fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        settle();
    }

    static void drawer(AH activity, int id) throws Exception {
        NavigationView navigation = (NavigationView) view(activity, R.id.nav_view);
        // Unlike menu(), this does not assert the drawer item's result.
        navigation.getMenu().performIdentifierAction(id, 0);
        settle();
        layout(activity);
    }

    static void back(AH activity) throws Exception {
        activity.onBackPressed();
        settle();
        layout(activity);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void answer(int button) throws Exception {
        Dialog dialog = dialog();
        // The latest dialog must be either a support or a platform AlertDialog; any other type
        // fails the cast.
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        settle();
    }

    /** Picks a day in the open date picker dialog and confirms it. */
    static void pickDay(int day) throws Exception {
        // Settling first lets the picker dialog open before it is read.
        settle();
        Dialog dialog = dialog();
        View root = dialog.getWindow().getDecorView();
        // Measures the dialog window 480 wide and at most 800 high, then lays it out to its
        // measured height, so its pager creates pages and cells.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 480, root.getMeasuredHeight());
        ViewPager pager = root.findViewById(R.id.viewPager);
        View found = null;
        for (int i = 0; i < pager.getChildCount() && found == null; i++) {
            GridView page = (GridView) pager.getChildAt(i);
            // Takes a cell's adapter item at its child index, which matches only while the page
            // shows its items from position 0.
            for (int j = 0; j < page.getChildCount(); j++)
                if (page.getAdapter().getItem(j).equals(day))
                    found = page.getChildAt(j);
        }
        assertNotNull("day " + day + " in the picker", found);
        found.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void pickTime(int hour, int minute) throws Exception {
        // Expects a platform TimePickerDialog; the time is set directly and then confirmed.
        android.app.TimePickerDialog picker = (android.app.TimePickerDialog) dialog();
        picker.updateTime(hour, minute);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void pickListItem(int position) throws Exception {
        ListView list = dialog().findViewById(R.id.lv);
        // Clicks by position alone, with no view and id 0.
        list.performItemClick(null, position, 0);
        settle();
    }

    // ================================ job 1: the calendar ================================

    @Test
    public void calendarMarksTaskDaysLoadsThePickedDayAndTodayReturns() throws Exception {
        // The event is stored before home() starts AH, so it is already in the store when Home
        // first loads.
        reset();
        int today = today();
        Plan concert = new Plan();
        concert.setTitle("Concert");
        // A one-day event for tomorrow: its start, end and repeat end are all today + 1.
        concert.getStartTime().setJulianDay(today + 1);
        concert.getEndTime().setJulianDay(today + 1);
        concert.getRepeatUntil().setJulianDay(today + 1);
        EventStore events = new EventStore(app());
        events.open();
        events.insertEvent(concert);
        AH activity = home();
        Toolbar toolbar = (Toolbar) view(activity, R.id.toolbar);

        // Selecting tomorrow shows its event and no tasks. The quick add then files Dentist on the
        // selected day rather than today, marks the cell, and sets the toolbar title to that day's
        // year and month name.
        cell(activity, R.id.viewPagerWeek, today + 1).performClick();
        settle();
        assertEquals("Concert;", titles(activity, R.id.lvEvents));
        assertEquals("", titles(activity, R.id.lvTasks));
        quickAdd(activity, "Dentist");
        assertEquals("Dentist," + (today + 1) + ";", query("select title, _due_date from tasks"));
        assertTrue(marked(cell(activity, R.id.viewPagerWeek, today + 1)));
        CalendarDate tomorrow = new CalendarDate(today + 1, 0);
        assertEquals(tomorrow.getYear() + " " + tomorrow.toLocalizedGregorian(app()).getMonthName(), toolbar.getTitle().toString());

        // the arrow opens the month pager, where the marked day loads its task
        calendarToggle(activity).performClick();
        settle();
        // The pagers switch by alpha: after the toggle the month pager is fully opaque and the
        // week pager fully transparent.
        assertEquals(1f, view(activity, R.id.viewPagerMonth).getAlpha(), 0);
        assertEquals(0f, view(activity, R.id.viewPagerWeek).getAlpha(), 0);
        cell(activity, R.id.viewPagerMonth, today).performClick();
        settle();
        assertEquals("", titles(activity, R.id.lvTasks) + titles(activity, R.id.lvEvents));
        // With both lists empty tvPic is visible; it goes once the day has a task or an event.
        assertEquals(View.VISIBLE, view(activity, R.id.tvPic).getVisibility());
        assertTrue(marked(cell(activity, R.id.viewPagerMonth, today + 1)));
        cell(activity, R.id.viewPagerMonth, today + 1).performClick();
        settle();
        assertEquals("Dentist;", titles(activity, R.id.lvTasks));
        assertEquals("Concert;", titles(activity, R.id.lvEvents));
        assertEquals(View.GONE, view(activity, R.id.tvPic).getVisibility());

        // the "today" item shows today's number and goes back to today
        View todayItem = toolbar.getMenu().findItem(R.id.today).getActionView();
        assertEquals(String.valueOf(new CalendarDate().getDay()), ((TextView) todayItem.findViewById(R.id.textView)).getText().toString());
        // Tapping the item's frame moves the selection back to today, so the next quick add lands
        // on today.
        todayItem.findViewById(R.id.frameLayout).performClick();
        settle();
        assertEquals("", titles(activity, R.id.lvTasks));
        quickAdd(activity, "Gym");
        assertEquals("Dentist," + (today + 1) + ";Gym," + today + ";", query("select title, _due_date from tasks order by title"));

        // the Persian calendar, as set
        config().setCalendarType(1);
        // home() starts AH again without reset(), so the tasks stay while the Persian setting
        // takes effect. Today's week cell then shows the Persian day number.
        activity = home();
        CalendarDate now = new CalendarDate();
        assertEquals(String.valueOf(now.toPersianDate().getDay()),
                ((TextView) cell(activity, R.id.viewPagerWeek, today).findViewById(R.id.tvDay)).getText().toString());
        cell(activity, R.id.viewPagerWeek, today).performClick();
        settle();
        assertEquals(now.toPersianDate().getYear() + " " + now.toLocalizedPersian(app()).getMonthName(),
                ((Toolbar) view(activity, R.id.toolbar)).getTitle().toString());
        assertEquals("Gym;", titles(activity, R.id.lvTasks));
    }

    @Test
    public void monthAndWeekPagersFollowEachOtherAfterSwipesAcrossMonthsAndYears() throws Exception {
        reset();
        AH activity = home();
        View toggle = calendarToggle(activity);
        // The toggle starts in week view, so this first click opens month view and each later
        // click flips back.
        toggle.performClick();
        settle();
        // a year of months on: week mode opens at the week of that month's first day, not at the selected day's
        for (int month = 0; month < 12; month++)
            swipeOn(activity, R.id.viewPagerMonth);
        toggle.performClick();
        settle();
        assertTrue(shownDays(activity, R.id.viewPagerWeek).contains(dayOfMonthFromNow(12, 1)));

        // six weeks on, the month pager has followed them out of that month
        for (int week = 0; week < 6; week++)
            swipeOn(activity, R.id.viewPagerWeek);
        toggle.performClick();
        settle();
        // Item 14 of the month page is taken as a day inside the month that page shows. Six weeks
        // after day 1 of month 12, it must lie past day 1 of month 13.
        assertTrue((Integer) shownDays(activity, R.id.viewPagerMonth).get(14) > dayOfMonthFromNow(13, 1));

        // a month swiped after that is where week mode opens
        swipeOn(activity, R.id.viewPagerMonth);
        int middle = (Integer) shownDays(activity, R.id.viewPagerMonth).get(14);
        toggle.performClick();
        settle();
        // Subtracting the day of month less one gives that month's 1st: a middle on the 17th minus
        // 16 days is the 1st.
        assertTrue(shownDays(activity, R.id.viewPagerWeek).contains(middle - new CalendarDate(middle, 0).getDay() + 1));
    }

    @Test
    public void weekSwipesMoveTheMonthPagerAfterADayOfThisMonthWasTappedInMonthView() throws Exception {
        reset();
        AH activity = home();
        View toggle = calendarToggle(activity);
        toggle.performClick();
        settle();
        // a day of this month in another week than today's, whose week begins in this month too
        EventsTest.tapDay(activity.findViewById(R.id.viewPagerMonth),
                dayOfMonthFromNow(0, java.time.LocalDate.now().getDayOfMonth() < 15 ? 22 : 8));
        settle();
        toggle.performClick();
        settle();
        // Direction 1 drags back, so this moves five weeks back from the tapped day's week.
        // Afterwards the month pager must show a month before this one.
        for (int week = 0; week < 5; week++)
            swipe(activity, R.id.viewPagerWeek, 1);
        toggle.performClick();
        settle();
        assertTrue((Integer) shownDays(activity, R.id.viewPagerMonth).get(14) < dayOfMonthFromNow(0, 1));
    }

    // ================================ job 2: quick add ================================

    @Test
    public void quickAddFilesTheTaskOnTheSelectedDayKeepsTheDraftAndHoldsTheFreeLimit() throws Exception {
        AH activity = fresh();
        int today = today();
        // Adds one task through the add control and one through the keyboard's done action. Both
        // go on today, show in the list and leave the field empty.
        quickAdd(activity, "Call mom");
        EditText input = (EditText) view(activity, R.id.etNewTask);
        input.setText("Pay rent");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("Call mom," + today + ";Pay rent," + today + ";", query("select title, _due_date from tasks order by title"));
        assertEquals("Call mom;Pay rent;", titles(activity, R.id.lvTasks));
        assertEquals("", input.getText().toString());

        // the draft outlives a visit elsewhere and a new start
        input.setText("Half typed");
        // Leaving for the inbox and starting AH again keeps the half-typed draft.
        drawer(activity, R.id.inBox);
        activity = home();
        assertEquals("Half typed", ((EditText) view(activity, R.id.etNewTask)).getText().toString());

        // a free account at 45 tasks gets the upgrade prompt and no 46th task
        for (int i = 0; i < 43; i++)
            seed("Filler " + i, today + 3, 3);
        quickAdd(activity, "One too many");
        assertEquals(app().getString(R.string.sorryTask), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("45;", query("select count(*) from tasks"));
    }

    // ================================ job 3: the Home list ================================

    @Test
    public void homeListCompletesShowsHidesSortsMultiDeletesAndReloads() throws Exception {
        reset();
        int today = today();
        // Priorities 0, 2 and 1 give a priority order of Beta, Gamma, Alpha. Gamma also gets a
        // reminder at hour 23 through updateTask before Home loads.
        seed("Beta", today, 0);
        seed("Alpha", today, 2);
        Schedule gamma = seed("Gamma", today, 1);
        gamma.setReminder(1);
        gamma.getDueTime().setHour(23);
        TaskDao dao = new TaskDao(app());
        dao.reopen();
        dao.updateTask(gamma);
        AH activity = home();

        // Each sort item reorders the list at once: name sorts alphabetically, priority by
        // ascending value, and date puts Gamma first.
        menu(activity, R.id.name);
        assertEquals("Alpha;Beta;Gamma;", titles(activity, R.id.lvTasks));
        menu(activity, R.id.priority);
        assertEquals("Beta;Gamma;Alpha;", titles(activity, R.id.lvTasks));
        menu(activity, R.id.date);
        assertEquals("Gamma;Beta;Alpha;", titles(activity, R.id.lvTasks));

        // Ticking Gamma stores done = 1. Because reset() hides completed tasks, Gamma drops out of
        // the list; the show-completed item brings it back and hides it again.
        row(activity, R.id.lvTasks, "Gamma").findViewById(R.id.cbDone).performClick();
        settle();
        assertEquals("1;", query("select done from tasks where title = 'Gamma'"));
        assertEquals("Beta;Alpha;", titles(activity, R.id.lvTasks));
        menu(activity, R.id.showCompletedTasks);
        assertEquals("Beta;Alpha;Gamma;", titles(activity, R.id.lvTasks));
        menu(activity, R.id.showCompletedTasks);
        assertEquals("Beta;Alpha;", titles(activity, R.id.lvTasks));

        // long press starts the selection; select all, delete, confirm
        ListView list = (ListView) view(activity, R.id.lvTasks);
        // Checking a row in code starts the selection mode that a long press would. Select all
        // then covers only the rows the list holds, so the hidden, done Gamma is not deleted.
        list.setItemChecked(0, true);
        settle();
        actionItem(activity, R.id.lvTasks, R.id.selectAll);
        actionItem(activity, R.id.lvTasks, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Gamma;", query("select title from tasks"));
        assertEquals("", titles(activity, R.id.lvTasks));

        // swipe down reloads what another part of the app stored meanwhile
        seed("Delta", today, 3);
        // The task stored behind the list's back appears only after the refresh.
        pullToRefresh(view(activity, R.id.swipe));
        assertEquals("Delta;", titles(activity, R.id.lvTasks));
    }

    /** Clicks an item of the selection bar a long press opened over a list. */
    static void actionItem(AH activity, int listId, int id) throws Exception {
        // Reaches the selection bar through AbsListView's private field mChoiceActionMode and runs
        // the item from that mode's menu. A platform without that field makes getDeclaredField
        // throw.
        java.lang.reflect.Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) field.get(view(activity, listId));
        mode.getMenu().performIdentifierAction(id, 0);
        settle();
    }

    static void pullToRefresh(View swipe) throws Exception {
        // Reads the layout's private mListener and calls onRefresh() directly, without a drag
        // gesture. getDeclaredField only looks in the layout's own class, not in its superclasses.
        java.lang.reflect.Field field = swipe.getClass().getDeclaredField("mListener");
        field.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) field.get(swipe)).onRefresh();
        settle();
    }

    // ================================ job 4: the task editor ================================

    @Test
    public void editorChangesEveryFieldOfATaskAndLeavingSavesIt() throws Exception {
        AH activity = fresh();
        int today = today();
        quickAdd(activity, "Plan trip");
        // Opening the row replaces Home with ShowTaskFragment.
        open(activity, R.id.lvTasks, "Plan trip");
        assertEquals(ShowTaskFragment.class, screen(activity));

        ((EditText) view(activity, R.id.etTitle)).setText("Plan the trip");
        ((EditText) view(activity, R.id.etDescription)).setText("Train or car");
        ((EditText) view(activity, R.id.etLocation)).setText("Lisbon");
        view(activity, R.id.tvPriority).performClick();
        // Item 1 of the priority list shows as B and is stored as priority 1.
        pickListItem(1);
        assertEquals("B", ((TextView) view(activity, R.id.tvPriority)).getText().toString());
        view(activity, R.id.glDueDate).performClick();
        // Moves the due date two days ahead, then sets a reminder at 18:30.
        pickDay(today + 2);
        view(activity, R.id.llAddReminder).performClick();
        pickTime(18, 30);
        assertEquals("18", ((TextView) view(activity, R.id.tvHourOfDay)).getText().toString());
        menu(activity, R.id.dailyRepetition);
        // The repetition dialog's neutral answer turns daily repetition on, which llDaily shows.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, view(activity, R.id.llDaily).getVisibility());
        // Going back saves every edit: the texts, priority 1, reminder 1, due day today + 2, and a
        // _target_date 999 days after it.
        back(activity);

        assertEquals(HomeFragment.class, screen(activity));
        assertEquals("Plan the trip,Train or car,Lisbon,1,1," + (today + 2) + "," + (today + 2 + 999) + ";",
                query("select title, description, location, priority, reminder, _due_date, _target_date from tasks"));
        // Read back through CalendarDate, the stored _due keeps the 18:30 reminder time.
        CalendarDate due = new CalendarDate(Integer.parseInt(query("select _due from tasks").replace(";", "")), 1);
        assertEquals(18, due.getHour());
        assertEquals(30, due.getMinute());
        // Home still shows today, and the task is no longer there.
        assertEquals("", titles(activity, R.id.lvTasks));

        // reminder removed, done ticked, repetition off: saved again on leaving
        cell(activity, R.id.viewPagerWeek, today + 2).performClick();
        settle();
        open(activity, R.id.lvTasks, "Plan the trip");
        // Tapping the set reminder and confirming removes it. The repetition item then turns daily
        // repetition off, and cbDone ticks the task.
        view(activity, R.id.llAddReminder).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        menu(activity, R.id.dailyRepetition);
        view(activity, R.id.cbDone).performClick();
        back(activity);
        assertEquals("0,1,2440588;", query("select reminder, done, _target_date from tasks"));
    }

    @Test
    public void aNewTaskIsStoredOnceThoughTheAppIsLeftTwiceWhileItIsOpen() throws Exception {
        reset();
        seedGoal("Family", today(), today() + 3);
        home();
        // A second AH is built from a launcher intent and put in shown, so settle() draws it
        // instead of the one home() started.
        ActivityController<AH> app = Robolectric.buildActivity(AH.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AH activity = shown = app.get();
        settle();
        // A quick add with empty text opens the editor on a new task, whose title field is filled
        // next.
        quickAdd(activity, "");
        ((EditText) view(activity, R.id.etTitle)).setText("Call mum");
        view(activity, R.id.llGoal).performClick();
        pickListItem(1);
        // The app is left twice with the editor open, with an edit in between, and must still
        // store one task. That task carries the final title and is counted once in its goal's
        // tasks.
        app.pause().stop().restart().resume();
        settle();
        ((EditText) view(activity, R.id.etTitle)).setText("Call mum and dad");
        app.pause().stop().restart().resume();
        back(activity);
        assertEquals("Call mum and dad;1;", query("select title from tasks") + query("select tasks from goals"));
        assertEquals("Call mum and dad;", titles(activity, R.id.lvTasks));
    }

    @Test
    public void editorKeepsTheDueDateInsideTheGoalRangeSharesDeletesAndRemovesFromCalendar() throws Exception {
        AH activity = fresh();
        int today = today();
        long goal = seedGoal("Exam", today, today + 3);
        quickAdd(activity, "Revise");
        open(activity, R.id.lvTasks, "Revise");
        // Item 1 of the goal list is the seeded Exam goal, which runs from today to today + 3.
        view(activity, R.id.llGoal).performClick();
        pickListItem(1);
        assertEquals("Exam", ((TextView) view(activity, R.id.tvGoal)).getText().toString());
        view(activity, R.id.glDueDate).performClick();
        // Today + 5 lies outside the goal and brings the toast. Today + 3, the goal's last day, is
        // then picked and kept.
        pickDay(today + 5);
        assertEquals(app().getString(R.string.taskDueDateCanNotBeOutOfGoalsIntervalOfTime), ShadowToast.getTextOfLatestToast());
        view(activity, R.id.glDueDate).performClick();
        pickDay(today + 3);

        menu(activity, R.id.share);
        // Share starts a chooser whose wrapped intent carries the title as the subject and inside
        // the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Revise", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Revise"));
        back(activity);
        assertEquals("Revise," + (today + 3) + ";", query("select title, _due_date from tasks where goal_id != 0"));

        // remove from calendar: the task stays in its goal without a date
        cell(activity, R.id.viewPagerWeek, today + 3).performClick();
        settle();
        open(activity, R.id.lvTasks, "Revise");
        // Remove from calendar sets _due to 0, keeps goal_id, and takes the task off Home's list.
        menu(activity, R.id.removeFromCalender);
        back(activity);
        assertEquals("0;", query("select _due from tasks where goal_id != 0"));
        assertEquals("", titles(activity, R.id.lvTasks));

        // a new task, from the goal's own task list: stored on leaving when it has a title
        drawer(activity, R.id.goals);
        open(activity, R.id.listView, "Exam");
        view(activity, R.id.tvGoToTasks).performClick();
        settle();
        view(activity, R.id.fabAddTask).performClick();
        // A new task left with no title is not stored. The second one, given a title, is stored in
        // the goal with no date and listed among its tasks.
        settle();
        back(activity);
        view(activity, R.id.fabAddTask).performClick();
        settle();
        ((EditText) view(activity, R.id.etTitle)).setText("Read chapter 3");
        back(activity);
        assertEquals("Read chapter 3,0;Revise,0;", query("select title, _due from tasks where goal_id = " + goal + " order by title"));
        assertTrue(titles(activity, R.id.lvSubGoals).contains("Read chapter 3;"));
        // Three backs lead from the goal's task list back to Home.
        back(activity);
        back(activity);
        back(activity);
        assertEquals(HomeFragment.class, screen(activity));

        // delete, after confirming
        quickAdd(activity, "Throw away");
        open(activity, R.id.lvTasks, "Throw away");
        // Delete asks first; confirming removes only this task and returns to Home.
        menu(activity, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeFragment.class, screen(activity));
        assertEquals("Read chapter 3;Revise;", query("select title from tasks order by title"));
        assertEquals("", titles(activity, R.id.lvTasks));
    }

    @Test
    public void aTaskIsSharedWithItsDayMonthAndYearInEitherCalendar() throws Exception {
        AH activity = fresh();
        quickAdd(activity, "Revise");
        open(activity, R.id.lvTasks, "Revise");
        menu(activity, R.id.share);
        // The due date is today, because the quick add used the selected day.
        CalendarDate due = new CalendarDate();
        String text = ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The Gregorian text gives weekday name, month name, day and year, then a blank line and
        // the title.
        assertTrue(text, text.startsWith("Date= " + due.toLocalizedGregorian(app()).getDayName() + ", "
                + due.toLocalizedGregorian(app()).getMonthName() + " " + due.getDay() + " " + due.getYear() + "\n\nRevise"));
        back(activity);

        config().setCalendarType(1);
        activity = home();
        // Under the Persian calendar the day number comes before the month name.
        cell(activity, R.id.viewPagerWeek, today()).performClick();
        settle();
        open(activity, R.id.lvTasks, "Revise");
        menu(activity, R.id.share);
        text = ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Date= " + due.toLocalizedPersian(app()).getDayName() + ", " + due.toPersianDate().getDay()
                + " " + due.toLocalizedPersian(app()).getMonthName() + " " + due.toPersianDate().getYear() + "\n\nRevise"));
    }

    @Test
    public void aTaskEditedThenDeletedIsNotWrittenBackOnLeaving() throws Exception {
        AH activity = fresh();
        // The task is made on tomorrow, then edited and given a 9:00 reminder, and finally deleted
        // from inside the editor.
        int tomorrow = today() + 1;
        cell(activity, R.id.viewPagerWeek, tomorrow).performClick();
        settle();
        quickAdd(activity, "Old plan");
        String id = query("select _id from tasks").replace(";", "");
        open(activity, R.id.lvTasks, "Old plan");
        ((EditText) view(activity, R.id.etTitle)).setText("New plan");
        view(activity, R.id.llAddReminder).performClick();
        pickTime(9, 0);
        menu(activity, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeFragment.class, screen(activity));
        // No task row and no sync row for its id remain, and RemindersTest.alarms(12) is empty, so
        // leaving after the delete wrote nothing back.
        assertEquals("", query("select title from tasks") + query("select operation from sync where _id = " + id));
        assertEquals(0, RemindersTest.alarms(12).size());
        assertEquals("", titles(activity, R.id.lvTasks));
    }

    @Test
    public void aTaskMadeFromANoteOffersNoDeleteBeforeItIsStored() throws Exception {
        AH activity = fresh();
        // The priorities drawer item leads to the screen with the clipboard add button. The new
        // note is turned into a task with addToCalender.
        drawer(activity, R.id.priorities);
        view(activity, R.id.fabAddClipboard).performClick();
        settle();
        ((EditText) view(activity, R.id.etTitle)).setText("Call the bank");
        menu(activity, R.id.addToCalender);
        assertEquals(ShowTaskFragment.class, screen(activity));
        // Until the task is stored, the editor hides its delete item; going back then stores the
        // task.
        assertFalse(((Toolbar) view(activity, R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        back(activity);
        assertEquals("Call the bank;", query("select title from tasks"));
    }

    // ================================ job 5: the row menu ================================

    @Test
    public void rowMenuMovesPrioritisesRemindsGoalsRepeatsAndDeletes() throws Exception {
        AH activity = fresh();
        int today = today();
        long goal = seedGoal("Health", today, today + 30);
        quickAdd(activity, "Run");
        quickAdd(activity, "Swim");

        // Each row action goes through the row's menu dialog. Moving Swim to tomorrow drops it
        // from today's list.
        row(activity, R.id.lvTasks, "Swim").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutTomorrow).performClick();
        settle();
        assertEquals("" + (today + 1) + ";", query("select _due_date from tasks where title = 'Swim'"));
        assertEquals("Run;", titles(activity, R.id.lvTasks));

        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutSetPriority).performClick();
        // Run gets priority 0, the Health goal, daily repetition until today + 4 and a due day of
        // today + 2, all checked in one row below.
        pickListItem(0);
        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutSetGoal).performClick();
        pickListItem(1);
        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutDailyRepetition).performClick();
        pickDay(today + 4);
        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutPickDate).performClick();
        pickDay(today + 2);
        assertEquals("0," + goal + "," + (today + 4) + "," + (today + 2) + ";",
                query("select priority, goal_id, _target_date, _due_date from tasks where title = 'Run'"));
        assertEquals("", titles(activity, R.id.lvTasks));

        cell(activity, R.id.viewPagerWeek, today + 2).performClick();
        settle();
        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        // An alarm at 7:15 sets reminder = 1 and schedules the next AlarmManager alarm for 7
        // o'clock on today + 2. The row shows the time as 07:15.
        dialog().findViewById(R.id.frameLayoutSetAlarm).performClick();
        pickTime(7, 15);
        assertEquals("1;", query("select reminder from tasks where title = 'Run'"));
        CalendarDate alarm = new CalendarDate(shadowOf((android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().triggerAtTime);
        assertEquals(today + 2, alarm.toJulianDay());
        assertEquals(7, alarm.getHour());
        assertEquals("07:15", ((TextView) row(activity, R.id.lvTasks, "Run").findViewById(R.id.tvDate)).getText().toString());

        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        // The today action brings Run back to today. There the delete, once confirmed, removes it
        // and leaves only Swim.
        dialog().findViewById(R.id.frameLayoutToday).performClick();
        settle();
        assertEquals("" + today + ";", query("select _due_date from tasks where title = 'Run'"));
        cell(activity, R.id.viewPagerWeek, today).performClick();
        settle();
        row(activity, R.id.lvTasks, "Run").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Swim;", query("select title from tasks"));
        assertEquals("", titles(activity, R.id.lvTasks));
    }

    // ================================ job 6: the inbox ================================

    @Test
    public void inboxFiltersByTheSavedRangeCompletesOpensAndBackClosesTheDrawerFirst() throws Exception {
        AH activity = fresh();
        int today = today();
        seed("Late", today - 2, 3);
        seed("Soon", today + 3, 3);
        seed("Later", today + 10, 1);
        seed("Much later", today + 40, 0);
        // Range 0 lists every open dated task, and date order gives Late, Soon, Later, Much later.
        config().setInboxRange(0);
        config().setTaskSortOrder("date");
        drawer(activity, R.id.inBox);
        assertEquals(InboxFragment.class, screen(activity));
        assertEquals("Late;Soon;Later;Much later;", titles(activity, R.id.lvTasks));
        menu(activity, R.id.priority);
        // Priority order is 0, then 1, then the two 3s, with Late ahead of Soon.
        assertEquals("Much later;Later;Late;Soon;", titles(activity, R.id.lvTasks));

        ListView ranges = (ListView) view(activity, R.id.lvCategories);
        // Range item 1 keeps only the overdue Late and is saved as -1. Item 3, the next two weeks,
        // keeps the priority order, Later (1) before Soon (3), and names the range in the toolbar
        // title.
        ranges.performItemClick(null, 1, 0);
        settle();
        assertEquals("Late;", titles(activity, R.id.lvTasks));
        assertEquals(-1, config().getInboxRange());
        ranges.performItemClick(null, 3, 0);
        settle();
        assertEquals("Later;Soon;", titles(activity, R.id.lvTasks));
        assertEquals(app().getString(R.string.inBox) + " - " + app().getString(R.string.next2Week),
                ((Toolbar) view(activity, R.id.toolbar)).getTitle().toString());

        // Ticking Soon done hides it; Later is then moved to tomorrow through its row menu.
        row(activity, R.id.lvTasks, "Soon").findViewById(R.id.cbDone).performClick();
        settle();
        assertEquals("1;", query("select done from tasks where title = 'Soon'"));
        assertEquals("Later;", titles(activity, R.id.lvTasks));
        row(activity, R.id.lvTasks, "Later").findViewById(R.id.frameLayoutMenu).performClick();
        dialog().findViewById(R.id.frameLayoutTomorrow).performClick();
        settle();
        assertEquals("" + (today + 1) + ";", query("select _due_date from tasks where title = 'Later'"));

        // Back on item 0, the first two rows in priority order, Much later and Later, are selected
        // and deleted. That leaves Late on screen and the done Soon in the table, and the saved
        // range is 0 again.
        ranges.performItemClick(null, 0, 0);
        settle();
        ListView list = (ListView) view(activity, R.id.lvTasks);
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        settle();
        actionItem(activity, R.id.lvTasks, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Late;", titles(activity, R.id.lvTasks));
        assertEquals("Late;Soon;", query("select title from tasks order by title"));
        assertEquals(0, config().getInboxRange());

        open(activity, R.id.lvTasks, "Late");
        assertEquals(ShowTaskFragment.class, screen(activity));
        back(activity);

        DrawerLayout drawer = (DrawerLayout) view(activity, R.id.drawer_layout);
        // The inbox toolbar item opens the drawer. The first back only closes it and stays in the
        // inbox; the next back returns to Home.
        menu(activity, R.id.inbox);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        back(activity);
        assertEquals(InboxFragment.class, screen(activity));
        assertTrue(!drawer.isDrawerOpen(Gravity.START));
        back(activity);
        assertEquals(HomeFragment.class, screen(activity));
    }

    @Test
    public void inboxSelectAllThenATapOnTheFirstRowDeselectsOnlyThatRow() throws Exception {
        AH activity = fresh();
        int today = today();
        seed("Late", today - 2, 3);
        seed("Soon", today + 3, 3);
        seed("Later", today + 10, 1);
        config().setInboxRange(0);
        config().setTaskSortOrder("date");
        drawer(activity, R.id.inBox);
        ListView list = (ListView) view(activity, R.id.lvTasks);
        // In date order the rows are Late, Soon, Later. After select all, tapping Late unchecks
        // only Late, so the delete removes Soon and Later.
        list.setItemChecked(0, true);
        settle();
        actionItem(activity, R.id.lvTasks, R.id.selectAll);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle();
        actionItem(activity, R.id.lvTasks, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Late;", titles(activity, R.id.lvTasks));
        assertEquals("Late;", query("select title from tasks"));
    }

    @Test
    public void homeAndInboxSortsPickedWhileTheirListsStillLoadAskToWait() throws Exception {
        reset();
        seed("Beta", today(), 3);
        seed("Alpha", today(), 3);
        // a fresh process: Home has not loaded its list yet
        org.robolectric.util.ReflectionHelpers.setStaticField(HomeFragment.class, "taskAdapter", null);
        java.util.List<Runnable> held = AppStartTest.holdBackgroundWork();
        AH activity = home();
        int toasts = ShadowToast.shownToastCount();
        menu(activity, R.id.name);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app().getString(R.string.pleaseWait), ShadowToast.getTextOfLatestToast());
        // Once the work is released and settled, the same sort works.
        AppStartTest.releaseBackgroundWork(held);
        settle();
        menu(activity, R.id.name);
        assertEquals("Alpha;Beta;", titles(activity, R.id.lvTasks));

        config().setInboxRange(0);
        ((NavigationView) view(activity, R.id.nav_view)).getMenu().performIdentifierAction(R.id.inBox, 0);
        // The hold is taken after navigating but before settling, so the inbox's own load is held
        // as well and a sort gets one toast.
        held = AppStartTest.holdBackgroundWork();
        settle();
        assertEquals(InboxFragment.class, screen(activity));
        toasts = ShadowToast.shownToastCount();
        menu(activity, R.id.priority);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        AppStartTest.releaseBackgroundWork(held);
        settle();
        menu(activity, R.id.name);
        assertEquals("Alpha;Beta;", titles(activity, R.id.lvTasks));
    }

    // ================================ job 7: the clipboards ================================

    @Test
    public void clipboardsAddOpenSortDeleteAndAnItemGivenADateLeaves() throws Exception {
        AH activity = fresh();
        // the editor's "move to clipboard" takes a task off the calendar into this list
        quickAdd(activity, "Someday");
        open(activity, R.id.lvTasks, "Someday");
        // Discard moves the task off the calendar, so it leaves Home and appears in the
        // clipboards.
        menu(activity, R.id.discard);
        back(activity);
        assertEquals("", titles(activity, R.id.lvTasks));
        drawer(activity, R.id.clipboards);
        assertEquals(ClipboardsFragment.class, screen(activity));
        assertEquals("Someday;", titles(activity, R.id.lvTasks));
        quickAdd(activity, "Zebra idea");
        quickAdd(activity, "Apple idea");
        // Clipboard quick adds are stored with type 1 and _due 0, like the discarded task.
        assertEquals("Apple idea,1,0;Someday,1,0;Zebra idea,1,0;", query("select title, type, _due from tasks order by title"));
        menu(activity, R.id.name);
        assertEquals("Apple idea;Someday;Zebra idea;", titles(activity, R.id.lvTasks));
        menu(activity, R.id.date);
        // By date, the order is the order the items were added: Someday, Zebra idea, Apple idea.
        assertEquals("Someday;Zebra idea;Apple idea;", titles(activity, R.id.lvTasks));

        open(activity, R.id.lvTasks, "Someday");
        assertEquals(app().getString(R.string.clipboard), ((Toolbar) view(activity, R.id.toolbar)).getTitle().toString());
        // Adding Someday to the calendar gives it a date, so it has left the clipboards on return.
        view(activity, R.id.tvAddToCalender).performClick();
        back(activity);
        assertEquals("Zebra idea;Apple idea;", titles(activity, R.id.lvTasks));
        assertEquals("0;", query("select count(*) from tasks where title = 'Someday' and _due = 0"));

        ListView list = (ListView) view(activity, R.id.lvTasks);
        // Row 1 is Apple idea. Deleting it leaves Zebra idea on screen and the now-dated Someday
        // in the table.
        list.setItemChecked(1, true);
        settle();
        actionItem(activity, R.id.lvTasks, R.id.delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Zebra idea;", titles(activity, R.id.lvTasks));
        assertEquals("Someday;Zebra idea;", query("select title from tasks order by title"));
    }

    @Test
    public void clipboardsAddAndSortWhileTheListStillLoadsAskToWait() throws Exception {
        AH activity = fresh();
        ((NavigationView) view(activity, R.id.nav_view)).getMenu().performIdentifierAction(R.id.clipboards, 0);
        // the list's load, started when the screen comes up, waits until released below
        java.util.List<Runnable> held = AppStartTest.holdBackgroundWork();
        settle();
        assertEquals(ClipboardsFragment.class, screen(activity));
        // While the load is held, a quick add only shows pleaseWait and keeps the typed text.
        // After release, the same text is added as the only item.
        quickAdd(activity, "Early idea");
        assertEquals(app().getString(R.string.pleaseWait), ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.name);
        AppStartTest.releaseBackgroundWork(held);
        settle();
        assertEquals("Early idea", ((EditText) view(activity, R.id.etNewTask)).getText().toString());
        quickAdd(activity, "Early idea");
        assertEquals("Early idea;", titles(activity, R.id.lvTasks));
    }
}

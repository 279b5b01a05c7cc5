/*
 * Drives the app (AH) under Robolectric from its launcher start to check events: creating one from
 * Home's input, changing its fields through time, date and list dialogs, leaving to save it, then
 * reading the result back from the database with raw SQL and from Home's calendar and event list.
 * Static stores and preferences are forgotten before and after each test, and home() sets config
 * flags before the launch. step and settle advance the paused main looper, and settle also sleeps
 * so background work can finish. The last tests call EventStore directly and read AlarmManager's
 * shadow to check occurrence arithmetic and armed alarms.
 */
package com.elvolor.tiktim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.DatabaseHelper;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.fragments.ShowEventFragment;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Session;
import com.elvolor.tiktim.settings.ConfigPrefs;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 4: events, their repetition and alarms, from AH's start. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Julian day number of the current date, taken once when the class loads; tests add days to
     * it, so TODAY + 2 is the day after tomorrow.
     */
    static final int TODAY = new CalendarDate().toJulianDay();

    /** The app keeps its database, stores and preferences in statics, which outlive a test. */
    @Before
    @After
    public void freshApp() throws Exception {
        // Waits for background tasks, then nulls the non-final static reference fields of the
        // store and preference classes. Running it both before and after a test means no test
        // inherits a database or preferences, and none leaves them behind.
        AppStartTest.forgetStaticState();
    }

    /**
     * Six rounds, each a 40 ms real sleep followed by 100 ms of looper time. The sleep lets
     * AsyncTask pool threads run on real time; the looper advance delivers what they post back. In
     * total that is about 240 ms real and 600 ms simulated.
     */
    static void settle() throws Exception {
        for (int i = 0; i < 6; i++) {
            Thread.sleep(40);
            // idleFor moves the paused looper's clock forward and runs every message that falls
            // due, including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the screen run what a tap posted (and the clock move on, as between two taps). */
    static void step() {
        // Only the looper clock moves, with no real sleep, so step suits reactions that stay on
        // the main thread, such as a dialog appearing; work on pool threads needs settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    static AH home() throws Exception {
        // The config is changed before start so the launch sees it. With firstRun false, the
        // introduction that AppStartTest shows on a first start is skipped. Latin digits let the
        // fields read back be compared with strings built from Java ints, such as "0930".
        ConfigPrefs config = PreferenceHub.getInstance(RuntimeEnvironment.getApplication()).getConfig();
        config.setFirstRun(false);
        config.setShowEventHint(false);
        config.setLatinDigitsEnabled(true);
        // AppStartTest.start also starts the replacement server and idles the main looper once;
        // settle then gives Home's own loads time to finish.
        AH activity = AppStartTest.start();
        settle();
        return activity;
    }

    /** Types the title into Home's input and taps "add event". */
    static View newEvent(AH activity, String title) throws Exception {
        ((EditText) activity.findViewById(R.id.etNewTask)).setText(title);
        // The tap posts its work, which settle lets run. The cast then assumes the tap opened
        // ShowEventFragment; the ten-event test shows a case where it opens a prompt instead, so
        // that test taps directly.
        activity.findViewById(R.id.viewAddEvent).performClick();
        settle();
        return ((ShowEventFragment) activity.currentFragment()).getView();
    }

    /** Taps an item of the page's toolbar menu. */
    static void menu(View page, int id) throws Exception {
        ((android.support.v7.widget.Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // performIdentifierAction runs the item's handler as a tap on the toolbar menu would; step
        // lets the UI work it posted run.
        step();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Day of the month of the given Julian day, as text, for comparing with the page's day fields
     * and the calendar cells.
     */
    static String day(int julianDay) {
        return "" + new CalendarDate(julianDay, 0).getDay();
    }

    /**
     * Two-digit form of an hour or minute: 9 gives "09" and 14 gives "14". The hour and minute
     * fields are compared concatenated, for example "09" + "30".
     */
    static String pad(int n) {
        return n < 10 ? "0" + n : "" + n;
    }

    /** Taps a day cell wherever a calendar grid under root shows that day. */
    static void tapDay(View root, int julianDay) throws Exception {
        // The grid used is the first one found depth-first that holds the day, so when a pager
        // keeps several months as children, the cell comes from whichever comes first in child
        // order.
        GridView grid = findGrid(root, julianDay);
        assertNotNull("no calendar cell for day " + julianDay, grid);
        Adapter cells = grid.getAdapter();
        for (int i = 0; i < cells.getCount(); i++)
            if (cells.getItem(i).equals(julianDay)) {
                // getView with no convert view builds a fresh cell, and performClick runs that
                // view's own listener. The grid's item-click listener is not involved, so the tap
                // only has an effect if the adapter gives the cell a listener.
                cells.getView(i, null, grid).performClick();
                break;
            }
    }

    /**
     * Recursive depth-first search. A GridView is returned only if its adapter lists the day.
     * Because of the else-if, a GridView's children are never searched, even though it is a
     * ViewGroup. Returns null when no grid holds the day.
     */
    static GridView findGrid(View v, int julianDay) {
        if (v instanceof GridView) {
            Adapter cells = ((GridView) v).getAdapter();
            // The null check skips grids that have no adapter yet.
            for (int i = 0; cells != null && i < cells.getCount(); i++)
                if (cells.getItem(i).equals(julianDay)) return (GridView) v;
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GridView g = findGrid(((ViewGroup) v).getChildAt(i), julianDay);
                if (g != null) return g;
            }
        }
        return null;
    }

    static Dialog dialog() {
        // This is the last dialog shown in the test. It stays the same when a tap opens nothing,
        // which the five-alarm test relies on with assertSame.
        return ShadowDialog.getLatestDialog();
    }

    /** In the date dialog now shown: taps the day and OK. */
    static void pickDate(int julianDay) throws Exception {
        // The first step lets the dialog that the previous tap posted appear before it is read.
        step();
        // Assumes the date dialog is an AlertDialog whose decor view contains a calendar grid that
        // holds the day.
        AlertDialog date = (AlertDialog) dialog();
        tapDay(date.getWindow().getDecorView(), julianDay);
        // OK applies the tapped day; the step afterwards lets the page redraw its date fields.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
    }

    static void pickTime(int hour, int minute) throws Exception {
        step();
        TimePickerDialog time = (TimePickerDialog) dialog();
        // updateTime sets the picker as scrolling would. OK then hands the hour and minute to the
        // dialog's listener.
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        step();
    }

    /** Taps row position of the list in the dialog now shown. */
    static void chooseRow(int position) throws Exception {
        step();
        // The dialog's layout must hold a ListView with id lv. performItemClick calls the list's
        // OnItemClickListener with the position, as a tap on the row would.
        ListView list = dialog().findViewById(R.id.lv);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        step();
    }

    static String query(String sql) {
        // Reads through the app's own DatabaseHelper instance, so it sees exactly what the app
        // wrote.
        Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDb().rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        // Columns are joined with "," and each row ends with ";". Two rows of one column holding 5
        // and 7 give "5;7;", and no rows give "". A SQL NULL comes back from getString as null and
        // is appended as "null".
        while (c.moveToNext())
            for (int i = 0; i < c.getColumnCount(); i++)
                b.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
        c.close();
        return b.toString();
    }

    /** Taps the day in Home's calendar and reads the titles its event list then shows. */
    static String eventsOn(AH activity, int julianDay) throws Exception {
        // Tapping a day in the month pager selects it; settle lets the day's event list load
        // before the titles are read.
        tapDay(activity.findViewById(R.id.viewPagerMonth), julianDay);
        settle();
        return titles(activity);
    }

    static String titles(AH activity) {
        ListView list = activity.findViewById(R.id.lvEvents);
        String titles = "";
        // Each row's title is read from a freshly built row view and followed by ";". The result
        // is "" when the list has no adapter or no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            titles += text(list.getAdapter().getView(i, null, list), R.id.tvTitle) + ";";
        return titles;
    }

    @Test
    public void newEventFromHomeIsSavedOnLeavingAndShowsOnItsDay() throws Exception {
        // Covers the default times, the location toggle, times and dates that are accepted or
        // rejected, all-day, and then saving on back, checked both in SQL and on Home's calendar.
        AH activity = home();
        View page = newEvent(activity, "Dentist");
        // A new event starts at the next whole hour and ends one hour later. At 14:20, for
        // example, start reads "1500" and end reads "1600". Only the hour is compared, so a start
        // that crosses midnight still passes.
        CalendarDate next = new CalendarDate();
        next.setMillis(next.getMillis() + 3600000L);
        assertEquals("Dentist", text(page, R.id.etTitle));
        assertEquals(pad(next.getHour()) + "00", text(page, R.id.tvStartHourOfDay) + text(page, R.id.tvStartMinute));
        next.setMillis(next.getMillis() + 3600000L);
        assertEquals(pad(next.getHour()) + "00", text(page, R.id.tvEndHourOfDay) + text(page, R.id.tvEndMinute));

        ((EditText) page.findViewById(R.id.etDescription)).setText("Bring the card");
        // The location field stays hidden until addLocation is toggled. After it is hidden and
        // shown again the field reads "", so hiding it dropped "Old street".
        assertEquals(View.GONE, page.findViewById(R.id.etLocation).getVisibility());
        menu(page, R.id.addLocation);
        assertEquals(View.VISIBLE, page.findViewById(R.id.etLocation).getVisibility());
        ((EditText) page.findViewById(R.id.etLocation)).setText("Old street");
        menu(page, R.id.addLocation);
        assertEquals(View.GONE, page.findViewById(R.id.etLocation).getVisibility());
        menu(page, R.id.addLocation);
        assertEquals("", text(page, R.id.etLocation));
        ((EditText) page.findViewById(R.id.etLocation)).setText("Main street");

        page.findViewById(R.id.glStartTime).performClick();
        // Moving the start to 09:30 moves the end to 10:30, keeping the one-hour length.
        pickTime(9, 30);
        assertEquals("0930", text(page, R.id.tvStartHourOfDay) + text(page, R.id.tvStartMinute));
        assertEquals("1030", text(page, R.id.tvEndHourOfDay) + text(page, R.id.tvEndMinute));

        int start = TODAY + 2;
        page.findViewById(R.id.glStartDate).performClick();
        // Picking the start date two days ahead moves the end date along with it.
        pickDate(start);
        assertEquals(day(start), text(page, R.id.tvStartDayOfMonth));
        assertEquals(day(start), text(page, R.id.tvEndDayOfMonth));

        page.findViewById(R.id.glEndTime).performClick();
        // An end time of 09:00 would come before the 09:30 start on the same day, so it is refused
        // and the end stays 10:30.
        pickTime(9, 0);
        assertEquals("1030", text(page, R.id.tvEndHourOfDay) + text(page, R.id.tvEndMinute));
        page.findViewById(R.id.glEndTime).performClick();
        pickTime(11, 15);
        assertEquals("1115", text(page, R.id.tvEndHourOfDay) + text(page, R.id.tvEndMinute));

        page.findViewById(R.id.glEndDate).performClick();
        // An end date before the start date shows the error toast and leaves the end date where it
        // was.
        pickDate(start - 1);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals(day(start), text(page, R.id.tvEndDayOfMonth));
        page.findViewById(R.id.glEndDate).performClick();
        pickDate(start + 1);
        assertEquals(day(start + 1), text(page, R.id.tvEndDayOfMonth));

        // All-day hides both time rows; the saved row then carries all_day_event 1.
        page.findViewById(R.id.cbAllDay).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.glStartTime).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.glEndTime).getVisibility());

        // Leaving with back saves the event. _begin is midnight of the start day as getUnixTime
        // gives it, and the end date is start + 1 as it was picked.
        activity.onBackPressed();
        settle();
        CalendarDate begin = new CalendarDate(start, 0);
        begin.setHour(0);
        begin.setMinute(0);
        begin.setSecond(0);
        begin.setMillisecond(0);
        assertEquals("Dentist,Bring the card,Main street,1," + start + "," + (start + 1) + "," + begin.getUnixTime() + ";",
                query("select title, description, location, all_day_event, _begin_date, _end_date, _begin from events"));
        // A two-day event is listed on its start day and the next day only. Days start - 1 and
        // start + 2 must show nothing; the message names each day's offset, from -1 to 2.
        for (int d = start - 1; d <= start + 2; d++) {
            assertEquals("day " + (d - start), d == start || d == start + 1 ? "Dentist;" : "", eventsOn(activity, d));
        }
    }

    @Test
    public void aNewEventIsStoredOnceThoughTheAppIsLeftTwiceWhileItIsOpen() throws Exception {
        // home() sets the config and the first launch. A second AH is then built through a
        // controller that is kept, so its lifecycle can be driven by hand.
        home();
        ActivityController<AH> app = Robolectric.buildActivity(AH.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        AH activity = app.get();
        View page = newEvent(activity, "Dentist");
        // The app is left and reopened twice while the new event's page is open, once before and
        // once after the title is edited.
        app.pause().stop().restart().resume();
        settle();
        ((EditText) page.findViewById(R.id.etTitle)).setText("Dentist at nine");
        app.pause().stop().restart().resume();
        settle();
        activity.onBackPressed();
        settle();
        // After all this there is one event row, carrying the title typed last, and one alarm row.
        // The EVENT row of _statics reads 1.
        assertEquals("Dentist at nine;1;", query("select title from events") + query("select count(*) from event_alarms"));
        assertEquals("1;", query("select num from _statics where object = 'EVENT'"));
    }

    @Test
    public void aWeeklyEventUntilADateShowsEachOccurrenceOnItsDayAndOpensWithItsDates() throws Exception {
        AH activity = home();
        int start = TODAY + 1;
        // Tapping tomorrow on Home selects it. The new event then starts on that day, as the
        // assertion two lines below checks.
        assertEquals("", eventsOn(activity, start));
        View page = newEvent(activity, "Gym");
        assertEquals(day(start), text(page, R.id.tvStartDayOfMonth));
        page.findViewById(R.id.llAddRepetition).performClick();
        // Row 2 of the repetition list is "Weekly". A date dialog then asks for the day the series
        // ends, here two weeks after the start.
        chooseRow(2);
        pickDate(start + 14);
        assertEquals("Weekly", text(page, R.id.tvRepetition));
        activity.onBackPressed();
        settle();
        assertEquals("Gym;", titles(activity));
        // Stored as a period of 7 days with _target_date at start + 14.
        assertEquals("7," + (start + 14) + ";", query("select repetition, _target_date from events"));

        // Occurrences fall on start + 7 and start + 14. Day start + 8 is free, and start + 21 lies
        // past the end date.
        assertEquals("Gym;", eventsOn(activity, start + 7));
        assertEquals("", eventsOn(activity, start + 8));
        assertEquals("Gym;", eventsOn(activity, start + 14));
        assertEquals("", eventsOn(activity, start + 21));
        // The tap on start + 7 selects that day again before its row is opened. The page then
        // shows the occurrence's own dates rather than the series' first day.
        eventsOn(activity, start + 7);
        ListView list = activity.findViewById(R.id.lvEvents);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        page = activity.currentFragment().getView();
        assertEquals("Gym", text(page, R.id.etTitle));
        assertEquals(day(start + 7), text(page, R.id.tvStartDayOfMonth));
        assertEquals(day(start + 7), text(page, R.id.tvEndDayOfMonth));
        assertEquals("Weekly", text(page, R.id.tvRepetition));
    }

    /** What AlarmManager holds: "first firing/repeat period;" in order. */
    static String armed(Context context) {
        List<String> armed = new ArrayList<>();
        // Each scheduled alarm is written as trigger time and interval, both in ms. The strings
        // are sorted as text, which follows numeric order while the trigger times have the same
        // number of digits, as current epoch milliseconds do.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            armed.add(alarm.getTriggerAtMs() + "/" + alarm.getIntervalMs() + ";");
        Collections.sort(armed);
        return String.join("", armed);
    }

    /** The alarms' stored _time (seconds) and what AlarmManager should hold for them, one-shot. */
    static String[] alarmsAt(long... times) {
        // A time of 1700000000000 ms gives "1700000000;" for the stored column and
        // "1700000000000/0;" for AlarmManager.
        String[] expected = {"", ""};
        for (long time : times) {
            expected[0] += time / 1000 + ";";
            expected[1] += time + "/0;";
        }
        return expected;
    }

    static String alarmRows(View page) {
        ListView list = page.findViewById(R.id.lvAlarms);
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row that shows tvBefore is a relative alarm and reads as that text. Any other row
            // is a fixed-time alarm and reads as "day hour:minute".
            rows += row.findViewById(R.id.tvBefore).getVisibility() == View.VISIBLE ? text(row, R.id.tvBefore)
                    : text(row, R.id.tvDay) + " " + text(row, R.id.tvHourOfDay) + ":" + text(row, R.id.tvMinute);
            rows += ";";
        }
        return rows;
    }

    @Test
    public void upToFiveAlarmsAreChosenEditedRemovedAndArmedWhenTheEventIsSaved() throws Exception {
        // Covers choosing alarms, refusing a duplicate or a late fixed time, the five-alarm limit,
        // changing and removing rows, and what is stored and armed after saving and after a second
        // edit.
        AH activity = home();
        View page = newEvent(activity, "Flight");
        int start = TODAY + 2;
        page.findViewById(R.id.glStartDate).performClick();
        pickDate(start);
        // A new event starts with one alarm at the event's time.
        assertEquals("At time of event;", alarmRows(page));
        View add = page.findViewById(R.id.llAddAlarm);
        add.performClick();
        // Row 2 is 15 minutes before and row 1 is 5 minutes before. Choosing row 1 a second time
        // adds nothing and leaves the dialog open, so the test dismisses it.
        chooseRow(2);
        add.performClick();
        chooseRow(1);
        add.performClick();
        chooseRow(1);
        assertTrue(dialog().isShowing());
        dialog().dismiss();
        assertEquals("At time of event;15 minutes before;5 minutes before;", alarmRows(page));

        add.performClick();
        // Row 5 is a fixed time, picked as a date and then a time. 08:00 on the day after the
        // start falls after the event, so the error toast shows and no row is added.
        chooseRow(5);
        pickDate(start + 1);
        pickTime(8, 0);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        add.performClick();
        chooseRow(5);
        // 20:45 on the day before the start is accepted and shows as "1 day before 20:45". Row 4
        // then adds 1 hour before, which makes five alarms.
        pickDate(start - 1);
        pickTime(20, 45);
        add.performClick();
        chooseRow(4);
        assertEquals("At time of event;15 minutes before;5 minutes before;1 day before 20:45;1 hour before;", alarmRows(page));
        // With five alarms, a sixth tap shows the sorryReminder toast and opens no dialog, so the
        // latest dialog stays the same object.
        Dialog last = dialog();
        add.performClick();
        step();
        assertEquals(activity.getString(R.string.sorryReminder), ShadowToast.getTextOfLatestToast());
        assertSame(last, dialog());

        ListView alarms = page.findViewById(R.id.lvAlarms);
        // Tapping row 1 (15 minutes) and choosing row 3 changes it to 30 minutes. The remove icon
        // of row 2 then drops the 5-minute alarm.
        alarms.performItemClick(alarms.getAdapter().getView(1, null, alarms), 1, 0);
        chooseRow(3);
        alarms.getAdapter().getView(2, null, alarms).findViewById(R.id.icRemove).performClick();
        step();
        assertEquals("At time of event;30 minutes before;1 day before 20:45;1 hour before;", alarmRows(page));

        // The start hour depends on the clock, so it is read from the page; its minute is 00
        // because the start time was never picked.
        String startText = text(page, R.id.tvStartHourOfDay);
        activity.onBackPressed();
        settle();
        CalendarDate begin = new CalendarDate(start, 0);
        begin.setHour(Integer.parseInt(startText));
        begin.setMinute(0);
        begin.setSecond(0);
        begin.setMillisecond(0);
        CalendarDate custom = new CalendarDate(start - 1, 0);
        custom.setHour(20);
        custom.setMinute(45);
        custom.setSecond(0);
        custom.setMillisecond(0);
        long at = begin.getMillis();
        // The values in ascending order: the fixed time, one hour before (3600000 ms), thirty
        // minutes before (1800000 ms), and the start itself. The query orders by _time and armed
        // sorts, so the expected strings must follow that order.
        String[] expected = alarmsAt(custom.getMillis(), at - 3600000, at - 1800000, at);
        assertEquals(expected[0], query("select _time from event_alarms order by _time"));
        assertEquals(expected[1], armed(activity));

        assertEquals("Flight;", eventsOn(activity, start));
        ListView list = activity.findViewById(R.id.lvEvents);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        page = activity.currentFragment().getView();
        assertEquals("At time of event;30 minutes before;1 day before 20:45;1 hour before;", alarmRows(page));
        alarms = page.findViewById(R.id.lvAlarms);
        // Reopening the saved event and removing its at-time alarm takes it out of both the table
        // and AlarmManager once the page is left.
        alarms.getAdapter().getView(0, null, alarms).findViewById(R.id.icRemove).performClick();
        activity.onBackPressed();
        settle();
        expected = alarmsAt(custom.getMillis(), at - 3600000, at - 1800000);
        assertEquals(expected[0], query("select _time from event_alarms order by _time"));
        assertEquals(expected[1], armed(activity));
    }

    @Test
    public void aDailySeriesIsSharedAndDeletedWholeAfterConfirming() throws Exception {
        AH activity = home();
        View page = newEvent(activity, "Standup");
        page.findViewById(R.id.llAddRepetition).performClick();
        // Row 1 of the repetition list is followed by a dialog; its neutral button leaves the
        // repetition set to "Daily".
        chooseRow(1);
        step();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        step();
        assertEquals("Daily", text(page, R.id.tvRepetition));
        activity.onBackPressed();
        settle();
        // A daily series is armed as one repeating alarm with a period of 86400000 ms, one day.
        assertTrue(armed(activity), armed(activity).matches("[0-9]+/86400000;"));

        int day = TODAY + 5;
        assertEquals("Standup;", eventsOn(activity, day));
        ListView list = activity.findViewById(R.id.lvEvents);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        page = activity.currentFragment().getView();
        menu(page, R.id.share);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Standup", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text begins with the opened occurrence's date, TODAY + 5, not the series'
        // first day, formatted in English as weekday, month name, day and year.
        String weekday = new java.text.SimpleDateFormat("EEEE, MMMM d yyyy", java.util.Locale.ENGLISH).format(new CalendarDate(day, 0).getMillis());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Begin= " + weekday));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nStandup\n"));

        // Delete asks first. The negative button keeps the event; the positive one removes the
        // whole series, so no later day lists it, its alarms are gone, and nothing stays armed.
        menu(page, R.id.delete);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        step();
        assertEquals("1;", query("select count(*) from events"));
        menu(page, R.id.delete);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("0;0;", query("select count(*) from events union all select count(*) from event_alarms"));
        assertEquals("", armed(activity));
        assertEquals("", eventsOn(activity, day));
        assertEquals("", eventsOn(activity, day + 1));
    }

    @Test
    public void anEventSharedInThePersianCalendarShowsItsDayMonthAndYear() throws Exception {
        // Calendar type 1 is set before the launch. The shared start date is then built from
        // toLocalizedPersian and toPersianDate: the day name, then the day, month name and year.
        PreferenceHub.getInstance(RuntimeEnvironment.getApplication()).getConfig().setCalendarType(1);
        AH activity = home();
        View page = newEvent(activity, "Standup");
        page.findViewById(R.id.glStartDate).performClick();
        pickDate(TODAY + 1);
        menu(page, R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        CalendarDate start = new CalendarDate(TODAY + 1, 0);
        String date = start.toLocalizedPersian(activity).getDayName() + ", " + start.toPersianDate().getDay() + " "
                + start.toLocalizedPersian(activity).getMonthName() + " " + start.toPersianDate().getYear();
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Begin= " + date));
    }

    @Test
    public void aStoredEventEditedThenDeletedIsNotWrittenBackOnLeaving() throws Exception {
        AH activity = home();
        View page = newEvent(activity, "Lunch");
        page.findViewById(R.id.glStartDate).performClick();
        pickDate(TODAY + 1);
        activity.onBackPressed();
        settle();
        // The event's _id, kept to look up its sync row after the delete.
        String id = query("select _id from events").replace(";", "");
        assertEquals("Lunch;", eventsOn(activity, TODAY + 1));
        ListView list = activity.findViewById(R.id.lvEvents);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settle();
        page = activity.currentFragment().getView();
        ((EditText) page.findViewById(R.id.etTitle)).setText("Dinner");
        menu(page, R.id.delete);
        ((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("0;0;", query("select count(*) from events union all select count(*) from event_alarms"));
        assertEquals("", query("select operation from sync where _id = " + id) + armed(activity));
        assertEquals("", eventsOn(activity, TODAY + 1));
    }

    @Test
    public void aFreeAccountAtTenEventsGetsTheUpgradePromptInsteadOfANewEvent() throws Exception {
        AH activity = home();
        EventStore store = new EventStore(activity);
        store.open();
        // Nine events go straight into the store and the tenth goes through the UI. The pause
        // between inserts gives each one its own clock-based id.
        for (int i = 1; i <= 9; i++) {
            Plan plan = new Plan();
            plan.setTitle("Event " + i);
            store.insertEvent(plan);
            Thread.sleep(5);
        }
        newEvent(activity, "Event 10");
        activity.onBackPressed();
        settle();
        assertEquals("10;", query("select count(*) from events"));

        ((EditText) activity.findViewById(R.id.etNewTask)).setText("Event 11");
        activity.findViewById(R.id.viewAddEvent).performClick();
        settle();
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) dialog();
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.sorryEvent), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.currentFragment() instanceof ShowEventFragment);
        assertEquals("10;", query("select count(*) from events"));
    }

    /** The start and end days of the occurrence of the titled event the store lists on a day. */
    static String listedOn(EventStore store, String title, int julianDay) {
        // Returns the start and end days of the first listed plan with that title, for example
        // "15-16", or "" when the day lists none.
        for (Plan plan : store.listEventsOn(julianDay))
            if (plan.getTitle().equals(title))
                return plan.getStartTime().toJulianDay() + "-" + plan.getEndTime().toJulianDay();
        return "";
    }

    @Test
    public void anOccurrenceIsTheSeriesShiftedByWholePeriodsWithinTheSeriesBounds() throws Exception {
        EventStore store = new EventStore(RuntimeEnvironment.getApplication());
        store.open();
        // Each period gets a series that starts on day s, lasts two days, and repeats until s + 2
        // × period, so its third occurrence is the last.
        int s = TODAY + 10;
        for (int period : new int[]{0, 1, 7, 14, 30, 365}) {
            Plan plan = new Plan();
            plan.setTitle("every " + period);
            plan.getStartTime().setJulianDay(s);
            plan.advance();
            plan.getEndTime().setJulianDay(s + 1);
            plan.setRepetition(period);
            plan.getRepeatUntil().setJulianDay(s + 2 * period);
            plan.reset();
            store.insertEvent(plan);
            Thread.sleep(5);
            String title = plan.getTitle();
            assertEquals(title, "", listedOn(store, title, s - 1));
            assertEquals(title, s + "-" + (s + 1), listedOn(store, title, s));
            // With period 0 there is no repetition: the event covers only s and s + 1.
            if (period == 0) {
                assertEquals(title, s + "-" + (s + 1), listedOn(store, title, s + 1));
                assertEquals(title, "", listedOn(store, title, s + 2));
                continue;
            }
            int second = s + period, last = s + 2 * period;
            assertEquals(title, second + "-" + (second + 1), listedOn(store, title, second));
            assertEquals(title, last + "-" + (last + 1), listedOn(store, title, last));
            // The occurrence after the last, at last + period, lies past the end date and is not
            // listed.
            assertEquals(title, "", listedOn(store, title, last + period));
            // With a period of 1 the two-day occurrences overlap, so day second + 1 belongs to the
            // next occurrence; the checks on the days after second are only made for longer
            // periods.
            if (period > 1) {
                assertEquals(title, second + "-" + (second + 1), listedOn(store, title, second + 1));
                assertEquals(title, "", listedOn(store, title, second + 2));
            }
            // Opening the occurrence that covers second + 1 returns a copy shifted by whole days
            // while its base start stays s. With period 7 it starts on s + 7, shifted 7 × 86400000
            // = 604800000 ms; with period 1 it starts on s + 2, shifted 2 × 86400000 ms.
            Plan opened = store.loadEventOccurrence(plan.getId(), second + 1, false);
            int expected = period > 1 ? second : second + 1;
            assertEquals(title, expected + "-" + (expected + 1) + " " + s + " " + (expected - s) * 86400000L,
                    opened.getStartTime().toJulianDay() + "-" + opened.getEndTime().toJulianDay() + " " + opened.getBaseStart().toJulianDay()
                            + " " + (opened.getStartTime().getMillis() - plan.getStartTime().getMillis()));
        }
    }

    @Test
    public void alarmsAreArmedAtTheirNextFiringAndThoseOfASeriesEveryPeriod() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EventStore store = new EventStore(app);
        store.open();
        // A one-off event that began yesterday; the expected string holds no alarm for it.
        Plan past = new Plan();
        past.getStartTime().setJulianDay(TODAY - 1);
        past.advance();
        past.reset();
        store.insertEvent(past);
        Thread.sleep(5);

        // Plans and alarms take their ids from the clock, so a few milliseconds pass between two.
        Plan weekly = new Plan();
        // The series began ten days ago with a weekly period. Its occurrence on TODAY - 3 has
        // passed, so the next one is on TODAY + 4, two weeks after the first.
        weekly.getStartTime().setJulianDay(TODAY - 10);
        weekly.advance();
        weekly.setRepetition(7);
        weekly.getRepeatUntil().setJulianDay(TODAY + 100);
        Thread.sleep(5);
        Session before = new Session(weekly.getId());
        before.setMinutesBefore(30);
        weekly.putAlarm(before, -1);
        Thread.sleep(5);
        Session custom = new Session(weekly.getId());
        // Minutes-before -1 together with an explicit time five hours before the start gives a
        // fixed-time alarm. It is armed every week at five hours before each occurrence.
        custom.setMinutesBefore(-1);
        custom.getTime().setMillis(weekly.getStartTime().getMillis() - 5 * 3600000L);
        weekly.putAlarm(custom, -1);
        weekly.reset();
        store.insertEvent(weekly);

        // Three alarms are armed, each repeating every 604800000 ms: the fixed one five hours
        // before, the one 30 minutes before, and one at the occurrence's own time.
        long week = 7 * 86400000L, next = weekly.getStartTime().getMillis() + 2 * week;
        assertEquals((next - 5 * 3600000L) + "/" + week + ";" + (next - 1800000L) + "/" + week + ";" + next + "/" + week + ";",
                armed(app));
    }
}

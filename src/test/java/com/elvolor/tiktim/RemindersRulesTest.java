/*
 * Checks the scheduling rules behind reminders: which task and event alarms a boot run arms, how a
 * repeating event alarm arms its next round or stops, and when the daily summary stays silent. The
 * task and event helpers insert rows straight through the DAOs. The armed helper reads alarms back
 * keyed by their "id" extra. Each test starts from the state RemindersTest.freshApp sets up, then
 * drives broadcasts, alarms and jobs with the static helpers shared from RemindersTest.
 */
package com.elvolor.tiktim;

import static com.elvolor.tiktim.RemindersTest.addTask;
import static com.elvolor.tiktim.RemindersTest.alarm;
import static com.elvolor.tiktim.RemindersTest.alarms;
import static com.elvolor.tiktim.RemindersTest.app;
import static com.elvolor.tiktim.RemindersTest.config;
import static com.elvolor.tiktim.RemindersTest.db;
import static com.elvolor.tiktim.RemindersTest.fire;
import static com.elvolor.tiktim.RemindersTest.idle;
import static com.elvolor.tiktim.RemindersTest.notification;
import static com.elvolor.tiktim.RemindersTest.number;
import static com.elvolor.tiktim.RemindersTest.query;
import static com.elvolor.tiktim.RemindersTest.reboot;
import static com.elvolor.tiktim.RemindersTest.runJobs;
import static com.elvolor.tiktim.RemindersTest.startApp;
import static com.elvolor.tiktim.RemindersTest.text;
import static com.elvolor.tiktim.RemindersTest.title;
import static com.elvolor.tiktim.RemindersTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.EventStore;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.prefs.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Map;
import java.util.TreeMap;

/**
 * Issue 9: the rules the reminder jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersRulesTest {
    /**
     * Both values are in milliseconds, the unit of due times, alarm triggers and AlarmManager
     * intervals.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    @Before
    public void freshApp() throws Exception {
        // Reuses RemindersTest's reset, so both test classes start every test from the same static
        // state and config URL.
        new RemindersTest().freshApp();
    }

    /**
     * Inserts one task and returns the id it was given. reminder and done are flags, due is in
     * milliseconds, and carryUntil is a julian day (0 for none).
     */
    static long task(String name, int reminder, long due, int done, int carryUntil) throws Exception {
        // Each insert happens at least two milliseconds after the one before it.
        Thread.sleep(2);
        Schedule task = new Schedule();
        task.setTitle(name);
        task.setReminder(reminder);
        task.getDueTime().setMillis(due);
        task.setDone(done);
        task.getRepeatUntil().setJulianDay(carryUntil);
        TaskDao tasks = new TaskDao(app());
        tasks.reopen();
        tasks.insertTask(task);
        return task.getId();
    }

    /**
     * Inserts a one-hour event repeating every everyDays days until the julian day untilDay. In
     * these tests 0 means it does not repeat. The Plan is returned so a test can read its id and
     * request code.
     */
    static Plan event(String name, long start, int everyDays, int untilDay) throws Exception {
        Thread.sleep(2);
        Plan event = new Plan();
        event.setTitle(name);
        event.getStartTime().setMillis(start);
        event.getEndTime().setMillis(start + HOUR);
        event.setRepetition(everyDays);
        event.getRepeatUntil().setJulianDay(untilDay);
        event.reset();
        EventStore events = new EventStore(app());
        events.open();
        events.insertEvent(event);
        return event;
    }

    /** "id" extra of each armed alarm of this kind -> its trigger time and interval. */
    static Map<Long, String> armed(int execType) {
        // Values are the trigger time in whole seconds, a slash, then the interval in
        // milliseconds. For example, a trigger of 1000000 ms with a daily repeat becomes
        // "1000/86400000". An alarm without an "id" extra is keyed 0, and a later alarm with the
        // same id overwrites the earlier one.
        Map<Long, String> found = new TreeMap<>();
        for (ScheduledAlarm alarm : alarms(execType))
            found.put(shadowOf(alarm.operation).getSavedIntent().getLongExtra("id", 0),
                    alarm.triggerAtTime / 1000 + "/" + alarm.interval);
        return found;
    }

    @Test
    public void bootRunArmsFutureAndMissedRemindersOnlyAndRollsOverdueTasksForward() throws Exception {
        // Rounded down to a whole second so the expected trigger strings, which divide by 1000,
        // match exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        int today = new CalendarDate().toJulianDay();
        long ahead = task("ahead", 1, now + 2 * HOUR, 0, 0);
        long missed = task("missed while off", 1, now + HOUR, 0, 0);
        // _due is shifted by 7200, which is two hours in seconds. The task is now an hour overdue
        // but still has its reminder flag set, so the boot run must arm it anyway.
        db().execSQL("update tasks set _due = _due - 7200 where _id = " + missed);
        // This task is also due an hour ago with a reminder, but it was inserted that way. The
        // asserts below expect it not to be armed.
        task("already shown", 1, now - HOUR, 0, 0);
        task("done", 1, now + HOUR, 1, 0);
        task("no reminder", 0, now + HOUR, 0, 0);
        // Overdue by two days with carry-over until three days from now. It is expected to keep
        // its old row and gain an open copy dated today.
        task("overdue", 0, now - 2 * DAY, 0, today + 3);
        Plan once = event("once ahead", now + 2 * DAY, 0, 0);
        // Starts one minute before today's midnight, so it is already over and must not be armed.
        event("once past", today(0, 0).getMillis() - 60000, 0, 0);
        // Started three days ago at an hour past now's time of day, so its next daily round is one
        // hour from now.
        Plan daily = event("daily", now - 3 * DAY + HOUR, 1, today + 10);
        // Its repetition ended yesterday, so nothing may be armed for it.
        event("ended", now - 3 * DAY + HOUR, 1, today - 1);
        // Clears every alarm and notification, so the asserts only see what the boot run arms.
        reboot();

        // Hands Receiver the et 5 broadcast directly; Receiver passes its work to the job service.
        app().sendBroadcast(new Intent(app(), Receiver.class).putExtra("et", 5));
        idle();
        runJobs();
        Map<Long, String> reminders = new TreeMap<>();
        reminders.put(ahead, (now + 2 * HOUR) / 1000 + "/0");
        reminders.put(missed, (now - HOUR) / 1000 + "/0");
        // Only the future reminder and the moved, missed one are armed (et 12). Both fire once, so
        // their interval is 0.
        assertEquals(reminders, armed(12));
        Map<Long, String> eventAlarms = new TreeMap<>();
        eventAlarms.put(once.getId(), (now + 2 * DAY) / 1000 + "/0");
        eventAlarms.put(daily.getId(), (now + HOUR) / 1000 + "/" + DAY);
        // Event alarms (et 1) exist only for the future one-off event and the daily event. The
        // daily one repeats every DAY.
        assertEquals(eventAlarms, armed(1));
        // Rows come back as "due|done;", sorted by due date.
        assertEquals((today - 2) + "|0;" + today + "|0;",
                query("select _due_date, done from tasks where title = 'overdue' order by _due_date"));
    }

    @Test
    public void repeatingEventAlarmArmsItsNextRoundAndTheLastRoundCancelsIt() throws Exception {
        startApp();
        // The next whole second, ten seconds ahead, so the first round is still in the future when
        // armed.
        long next = (System.currentTimeMillis() / 1000 + 10) * 1000;
        int today = new CalendarDate(next).toJulianDay();
        // Both events started two days ago and repeat daily. Their round at next is Standup's last
        // and Stretch's third of eight.
        Plan last = event("Standup", next - 2 * DAY, 1, today);
        Plan more = event("Stretch", next - 2 * DAY, 1, today + 5);
        // The running app arms the alarm as soon as the event is inserted.
        assertEquals(next / 1000 + "/" + DAY, armed(1).get(last.getId()));

        for (ScheduledAlarm alarm : alarms(1))
            fire(alarm);
        CalendarDate at = new CalendarDate(next);
        SettingsActivity digits = new SettingsActivity(app());
        // The expected notification text is the round's hour and minute, zero-padded in the app's
        // localized digits.
        String time = digits.localizeNumberPadded(at.getHour()) + ":" + digits.localizeNumberPadded(at.getMinute());
        assertEquals(time, text(notification(last.getRequestCode())));
        assertEquals(time, text(notification(more.getRequestCode())));
        // Firing the last round removes the event's alarm instead of arming another one.
        assertNull(armed(1).get(last.getId()));
        // The event that still has rounds left is re-armed exactly one day later with the same
        // daily interval.
        assertEquals((next + DAY) / 1000 + "/" + DAY, armed(1).get(more.getId()));
    }

    @Test
    public void dailySummaryCountsTodaysOpenTasksAndStaysSilentWithNone() throws Exception {
        config().setDailyReminderEnabled(true);
        config().setDailyReminderTime(today(8, 0).getUnixTime());
        startApp();
        // Fired with no tasks at all: no summary notification may appear.
        fire(alarm(2));
        assertNull(notification(RemindersTest.DAILY));

        addTask("Feed the cat", -1, 0);
        // A task that is done and a task due tomorrow must not be counted, so only the task added
        // through the popup is counted. One open task uses the singular thingToDo string.
        task("done today", 0, System.currentTimeMillis(), 1, 0);
        task("tomorrow", 0, System.currentTimeMillis() + DAY, 0, 0);
        fire(alarm(2));
        assertEquals(number(1) + "  " + app().getString(R.string.thingToDo), title(notification(RemindersTest.DAILY)));
        // After firing, there is still exactly one summary alarm, and it repeats daily.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(2).interval);
    }
}

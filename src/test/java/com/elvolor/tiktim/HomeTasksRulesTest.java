/*
 * Checks the date and task rules Home relies on, below the screens. The Julian day numbers that
 * CalendarDate, LocalizedGregorianDate and LocalizedPersianDate convert between are checked day by
 * day against java.util.Calendar. The store tests cover how TaskDao rolls overdue repeating tasks
 * forward, the per-day counts it keeps in the days table, and which tasks each inbox range
 * returns. Those tests share HomeTasksTest's helpers: each first empties the tables with clean(),
 * then seeds rows through TaskDao and reads them back as flat strings with query().
 */
package com.elvolor.tiktim;

import static com.elvolor.tiktim.HomeTasksTest.app;
import static com.elvolor.tiktim.HomeTasksTest.clean;
import static com.elvolor.tiktim.HomeTasksTest.query;
import static com.elvolor.tiktim.HomeTasksTest.seed;
import static com.elvolor.tiktim.HomeTasksTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.calendar.LocalizedGregorianDate;
import com.elvolor.tiktim.calendar.LocalizedPersianDate;
import com.elvolor.tiktim.database.TaskDao;
import com.elvolor.tiktim.model.Schedule;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;

/**
 * Issue 3, the rules under Home, the calendar and the task lists: day numbers and both calendars,
 * the roll-forward of repeating tasks, the per-day counts behind the calendar markers, the inbox
 * ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTasksRulesTest {

    /**
     * Builds year-month-day from CalendarDate's own fields with no zero padding, so it gives
     * 2024-2-29 rather than 2024-02-29. The loop below builds its expected strings from
     * java.util.Calendar the same way.
     */
    static String gregorian(int julianDay) {
        CalendarDate day = new CalendarDate(julianDay, 0);
        return day.getYear() + "-" + day.getMonth() + "-" + day.getDay();
    }

    /**
     * Goes from a Gregorian date to a day number and then to the Persian date, written unpadded as
     * year/month/day; for example 2023-3-21 gives 1402/1/1.
     */
    static String persian(int year, int month, int day) {
        LocalizedPersianDate persian = new CalendarDate(julianDay(year, month, day), 0).toPersianDate();
        return persian.getYear() + "/" + persian.getMonth() + "/" + persian.getDay();
    }

    /**
     * Month is 1 to 12 here; the first assert pins 2000-1-1 to day 2451545.
     */
    static int julianDay(int year, int month, int day) {
        return new LocalizedGregorianDate(year, month, day).getJulianDay();
    }

    @Test
    public void dayNumbersGregorianAndPersianDatesConvertBothWaysOverMonthEndsAndLeapYears() {
        assertEquals(2451545, julianDay(2000, 1, 1));
        // The day before March 1 is February 29 only in the leap year 2024; in 2023 it is February
        // 28.
        assertEquals("2024-2-29", gregorian(julianDay(2024, 3, 1) - 1));
        assertEquals("2023-2-28", gregorian(julianDay(2023, 3, 1) - 1));
        // Around the Persian new year: 2023-3-20 is the last day of 1401. Esfand of 1403 has a
        // 30th day, 2025-3-20, before 1404 begins.
        assertEquals("1401/12/29", persian(2023, 3, 20));
        assertEquals("1402/1/1", persian(2023, 3, 21));
        assertEquals("1403/1/1", persian(2024, 3, 20));
        assertEquals("1403/1/12", persian(2024, 3, 31));
        assertEquals("1403/1/13", persian(2024, 4, 1));
        assertEquals("1403/12/30", persian(2025, 3, 20));
        assertEquals("1404/1/1", persian(2025, 3, 21));
        assertEquals("1404/7/1", persian(2025, 9, 23));

        // every day of nine years: day number, weekday, Persian date and back, without gaps
        Calendar java = Calendar.getInstance();
        // clear() drops the current time fields, so the Calendar stands at the set date's midnight
        // and steps exactly one day per add.
        java.clear();
        java.set(2019, Calendar.JANUARY, 1);
        LocalizedPersianDate previous = null;
        for (int day = julianDay(2019, 1, 1); day <= julianDay(2027, 12, 31); day++) {
            String date = java.get(Calendar.YEAR) + "-" + (java.get(Calendar.MONTH) + 1) + "-" + java.get(Calendar.DAY_OF_MONTH);
            assertEquals(date, gregorian(day));
            assertEquals(day, new CalendarDate(day, 0).toJulianDay());
            LocalizedGregorianDate gregorian = new LocalizedGregorianDate(day);
            assertEquals(date, java.get(Calendar.DAY_OF_WEEK), gregorian.getDayOfWeek());
            LocalizedPersianDate persian = new LocalizedPersianDate(gregorian);
            assertEquals(date, day, new LocalizedGregorianDate(persian).getJulianDay());
            assertEquals(date, persian.getDay(), CalendarDate.julianDayToPersianDay(day));
            // Calendar counts Sunday as 1 and Saturday as 7. The shift maps Saturday to 7 % 7 + 1
            // = 1 and Sunday to 2, so Persian weekdays are numbered from Saturday.
            assertEquals(date, java.get(Calendar.DAY_OF_WEEK) % 7 + 1, persian.getDayOfWeek());
            if (previous != null) {
                // Two days in a row must either be the next day of the same Persian month, or the
                // 1st after the previous month's last day, where month 12 is followed by month 1
                // of the next year. A skipped day, a repeated day or a wrong month length fails
                // here.
                boolean nextDay = persian.getYear() == previous.getYear() && persian.getMonth() == previous.getMonth()
                        && persian.getDay() == previous.getDay() + 1;
                boolean nextMonth = persian.getDay() == 1 && previous.getDay() == previous.getDaysInMonth()
                        && (persian.getMonth() == previous.getMonth() + 1
                        || persian.getMonth() == 1 && previous.getMonth() == 12 && persian.getYear() == previous.getYear() + 1);
                assertTrue(date + " follows " + previous.getYear() + "/" + previous.getMonth() + "/" + previous.getDay(), nextDay || nextMonth);
            }
            previous = persian;
            java.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    @Test
    public void theEleventhOrTwelfthOfFarvardinTurnsBackIntoMarch31() {
        // By the asserts above, 2023-3-31 is 1402/1/11 and 2024-3-31 is 1403/1/12; each must map
        // back to March 31 of its own year.
        LocalizedGregorianDate common = new LocalizedGregorianDate(new CalendarDate(julianDay(2023, 3, 31), 0).toPersianDate());
        LocalizedGregorianDate leap = new LocalizedGregorianDate(new CalendarDate(julianDay(2024, 3, 31), 0).toPersianDate());
        assertEquals("2023-3-31 2024-3-31", common.getYear() + "-" + common.getMonth() + "-" + common.getDay() + " "
                + leap.getYear() + "-" + leap.getMonth() + "-" + leap.getDay());
    }

    @Test
    public void aJanuaryWeekdayOfALeapYearInThe1900sIsRight() {
        // these days' weekday sums came out at -1 and gave 0, no weekday at all
        Calendar java = Calendar.getInstance();
        // Checks the 7th, 14th, 21st and 28th of January in three leap years against Calendar's
        // weekday.
        for (int year : new int[]{1928, 1956, 1984})
            for (int day = 7; day <= 28; day += 7) {
                java.clear();
                java.set(year, Calendar.JANUARY, day);
                assertEquals(year + "-1-" + day, java.get(Calendar.DAY_OF_WEEK), new LocalizedGregorianDate(year, 1, day).getDayOfWeek());
            }
    }

    @Test
    public void aRepeatingTaskRollsForwardOnceAndADoneRepeatingTaskComesBackTomorrow() {
        clean();
        int today = today();
        // A daily task first due three days ago that repeats until five days from now, stored next
        // to a plain overdue task.
        Schedule daily = new Schedule();
        daily.setId(++HomeTasksTest.nextId);
        daily.setTitle("Stretch");
        daily.getDueTime().setJulianDay(today - 3);
        daily.getRepeatUntil().setJulianDay(today + 5);
        TaskDao dao = new TaskDao(app());
        dao.reopen();
        dao.insertTask(daily);
        seed("Overdue once", today - 3, 3);

        // Roll-over runs twice in a row and the second run must add nothing. The repeating task
        // ends up with its overdue original plus one copy due today, and the plain overdue task
        // stays on its day.
        dao.rollOverOverdueTasks();
        dao.rollOverOverdueTasks();
        assertEquals("Overdue once," + (today - 3) + ",0;Stretch," + (today - 3) + ",0;Stretch," + today + ",0;",
                query("select title, _due_date, done from tasks order by title, _due_date"));
        // Only the overdue original is checked here; its _target_date reads 2440588.
        assertEquals("2440588;", query("select _target_date from tasks where title = 'Stretch' and _due_date < " + today));

        // ticking today's copy done brings the next one tomorrow, up to the end of the repetition
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        TaskDao done = new TaskDao(app());
        done.reopen();
        // query() returns the id as "id;", so the separator is stripped before parsing.
        Schedule copy = done.findTaskById(Long.parseLong(query("select _id from tasks where title = 'Stretch' and _due_date = " + today).replace(";", "")));
        copy.setDone(1);
        // Ticking today's copy done stores it as done with _target_date 2440588. It also adds one
        // open copy due tomorrow that carries the repetition's end, today + 5.
        done.setTaskDone(copy);
        assertEquals(today + ",1," + 2440588 + ";" + (today + 1) + ",0," + (today + 5) + ";",
                query("select _due_date, done, _target_date from tasks where title = 'Stretch' and _due_date >= " + today + " order by _due_date"));
    }

    @Test
    public void dayCountsFollowInsertCompleteMoveAndDelete() {
        clean();
        int day = today() + 2;
        // Two tasks on one future day give a single days row that counts 2 tasks and 0 done.
        Schedule first = seed("First", day, 3);
        long secondId = seed("Second", day, 3).getId();
        assertEquals(day + ",2,0;", query("select _date, tasks, done_tasks from days"));

        TaskDao dao = new TaskDao(app());
        dao.reopen();
        Schedule second = dao.findTaskById(secondId);
        second.setDone(1);
        dao.setTaskDone(second);
        assertEquals(day + ",2,1;", query("select _date, tasks, done_tasks from days"));

        // Moving the done task to the next day moves both its count and its done count: day keeps
        // 1,0 and day + 1 gets 1,1.
        second.getDueTime().setJulianDay(day + 1);
        dao.updateTask(second);
        assertEquals(day + ",1,0;" + (day + 1) + ",1,1;", query("select _date, tasks, done_tasks from days order by _date"));

        second.setDone(0);
        dao.setTaskDone(second);
        assertEquals(day + ",1,0;" + (day + 1) + ",1,0;", query("select _date, tasks, done_tasks from days order by _date"));

        // Deleting the last task of a day removes that day's row entirely rather than leaving it
        // at 0,0.
        dao.deleteTask(dao.findTaskById(first.getId()));
        assertEquals((day + 1) + ",1,0;", query("select _date, tasks, done_tasks from days order by _date"));

        Schedule clip = new Schedule();
        clip.setTitle("Clip");
        // A task whose due millis are 0 has no date, so it adds no days row.
        clip.getDueTime().setMillis(0);
        dao.insertTask(clip);
        assertEquals((day + 1) + ",1,0;", query("select _date, tasks, done_tasks from days order by _date"));
    }

    @Test
    public void inboxRangesTakeOpenDatedTasksFromTodayToTheRangesEnd() {
        clean();
        int today = today();
        // Tasks run from yesterday to 32 days ahead, plus one done task tomorrow and one undated
        // type-1 task. The done task shows in no range, and the undated one shows only in the
        // unscheduled list.
        seed("Yesterday", today - 1, 3);
        seed("Today", today, 3);
        seed("In 7", today + 7, 3);
        seed("In 8", today + 8, 3);
        seed("In 31", today + 31, 3);
        seed("In 32", today + 32, 3);
        Schedule done = seed("Done", today + 1, 3);
        done.setDone(1);
        TaskDao dao = new TaskDao(app());
        dao.reopen();
        dao.setTaskDone(done);
        Schedule clip = new Schedule();
        clip.setTitle("Clip");
        clip.setType(1);
        clip.getDueTime().setMillis(0);
        dao.insertTask(clip);

        // Range -1 returns only overdue tasks. A positive range returns open tasks from today up
        // to that many days ahead, inclusive: 7 keeps In 7 and drops In 8, and 31 keeps In 31 and
        // drops In 32. Range 0 returns every open dated task, the overdue one first.
        assertEquals("Yesterday;", titles(dao.listTasksByRange(-1)));
        assertEquals("Today;In 7;", titles(dao.listTasksByRange(7)));
        assertEquals("Today;In 7;In 8;", titles(dao.listTasksByRange(14)));
        assertEquals("Today;In 7;In 8;In 31;", titles(dao.listTasksByRange(31)));
        assertEquals("Yesterday;Today;In 7;In 8;In 31;In 32;", titles(dao.listTasksByRange(0)));
        assertEquals("Clip;", titles(dao.listUnscheduledTasks()));
    }

    /**
     * Joins titles in list order, each followed by ";", so an empty list gives "".
     */
    static String titles(java.util.List<Schedule> tasks) {
        StringBuilder titles = new StringBuilder();
        for (Schedule task : tasks)
            titles.append(task.getTitle()).append(";");
        return titles.toString();
    }
}

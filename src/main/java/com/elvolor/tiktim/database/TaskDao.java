/*
 * Stores tasks in the SQLite tasks table and keeps other data in step with each write: per-goal
 * task and done counters in goals, a sync queue of create, update and delete entries keyed by
 * local and server id, and a day store. insertTask, updateTask, setTaskDone and the delete methods
 * also schedule or cancel exact AlarmManager broadcasts to Receiver for reminders. Completing a
 * repeating task inserts a fresh copy on a later day and stamps the finished row's _target_date,
 * and rollOverOverdueTasks does the same for past-due rows. Read methods build Schedule objects
 * from cursors or return counts. The Context-only constructor leaves db unset until reopen fetches
 * it from DatabaseHelper.
 */
package com.elvolor.tiktim.database;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.model.Schedule;
import com.elvolor.tiktim.notifications.QuickAddNotifier;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.ArrayList;
import java.util.List;

/**
 * The sync queue and day store are static, so every instance shares the ones built from
 * the first database handed to a constructor or to reopen.
 */
public class TaskDao {

    private static SyncQueue syncQueue;
    private static DayStore dayStore;
    private int nowUnixTime;
    private Context context;
    /**
     * Both flags are set to true by the write methods and cleared again by reopen.
     */
    private boolean goalChanged = false;
    private boolean changed = false;
    private SQLiteDatabase db;
    /**
     * Only the Context-only constructor sets dbHelper, so reopen, and countAllTasks which calls
     * it, need an instance built that way.
     */
    private DatabaseHelper dbHelper;

    public TaskDao(Context context) {
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
        // Every constructor sets nowUnixTime, which insertTaskSimple compares due times with.
        nowUnixTime = new CalendarDate().getUnixTime();
    }

    public TaskDao(Context context, SQLiteDatabase db) {
        this.context = context;
        this.db = db;
        nowUnixTime = new CalendarDate().getUnixTime();
        if (syncQueue == null)
            syncQueue = new SyncQueue(context, db);
        if (dayStore == null)
            dayStore = new DayStore(db);
    }

    /*
    * This constructor will not use syncQueue or dayStore when used then their value must be assigned first
    * */

    public TaskDao(SQLiteDatabase db) {
        this.db = db;
        nowUnixTime = new CalendarDate().getUnixTime();
    }

    /**
     * Sets an exact wake-up alarm at time, in epoch milliseconds, that broadcasts to Receiver with
     * the task id. rescheduleAllReminders uses it when only an id and a due time are read from the
     * database, without a Schedule.
     */
    private void scheduleAlarm(AlarmManager am, long taskId, long time) {
        Intent i = new Intent(context, Receiver.class);
        i.putExtra("id", taskId);
        i.putExtra("et", 12);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent per request code and replaces its extras.
        // Because AlarmManager replaces any alarm set with an equal PendingIntent, scheduling the
        // same task again moves its alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, toRequestCode(taskId), i, PendingIntent.FLAG_UPDATE_CURRENT);
        // setExactAndAllowWhileIdle can fire in Doze from API 23, setExact keeps exact timing from
        // API 19, and plain set is the fallback on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, time, pi);
        else
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
    }

    private int toRequestCode(long id) {
        // Keeps the id's remainder modulo one billion so it fits in an int. For example,
        // 1234567890123 / 1000000000 is 1234, and 1234567890123 - 1234000000000 gives 567890123.
        // Because Java division truncates toward zero, a negative id gives a negative remainder.
        return (int) (id - (id / 1000000000) * 1000000000);
    }

    private void scheduleReminder(Schedule mSchedule) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("et", 12);
        intent.putExtra("id", mSchedule.getId());
        // The request code comes from the Schedule itself, so cancelReminder can rebuild a
        // matching PendingIntent from the same object.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mSchedule.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mSchedule.getDueTime().getMillis(), pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, mSchedule.getDueTime().getMillis(), pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, mSchedule.getDueTime().getMillis(), pendingIntent);
    }

    private void cancelReminder(Schedule mSchedule) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Receiver.class);
        // A PendingIntent matches on request code and intent target, not on extras, so this bare
        // intent finds the one built in scheduleReminder with the same getRequestCode() code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, mSchedule.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * An alarm is kept only when the reminder flag is 1, the task is not done, and the due time is
     * now or later. Any other case cancels the alarm, so turning off a reminder, finishing a task
     * or moving it into the past all clear a pending alarm through this one call.
     */
    private void updateReminder(Schedule mSchedule) {
        if (mSchedule.getReminder() == 1 && mSchedule.getDone() == 0 &&
                mSchedule.getDueTime().getUnixTime() >= new CalendarDate().getUnixTime())
            scheduleReminder(mSchedule);
        else
            cancelReminder(mSchedule);
    }

    /**
     * Looks a task up by its server serial id. A missing row, or any other exception while reading
     * it, returns a Schedule from the no-arg constructor instead of null.
     */
    public Schedule findTaskBySerialId(int serial) {
        Cursor tCursor = null;
        Schedule schedule;
        try {
            tCursor = db.rawQuery("select * from tasks where _ser_id = " +
                    serial + " limit 1", null);
            tCursor.moveToFirst();
            schedule = new Schedule(tCursor);
            tCursor.close();
        } catch (Exception e) {
            if (tCursor != null)
                tCursor.close();
            schedule = new Schedule();
        }
        return schedule;
    }

    /**
     * The first query is outside the try, so a missing task row throws to the caller. Only the
     * goal lookup has its errors swallowed.
     */
    public Schedule findTaskWithGoal(long id) {
        Cursor cursor = db.rawQuery("select * from tasks where _id = " +
                id + " limit 1", null);
        cursor.moveToFirst();
        Schedule s = new Schedule(cursor);
        cursor.close();
        try {
            // A goal id of 0 means the task has no goal, so the goal title and dates are left as
            // the Schedule built them.
            if (s.getGoalId() != 0) {
                cursor = db.rawQuery("select title, _begin_date, _end_date from goals where _id = " +
                        s.getGoalId() + " limit 1", null);
                cursor.moveToFirst();
                s.setGoalTitle(cursor.getString(0));
                s.setGoalStart(new CalendarDate(cursor.getInt(1), 0));
                s.setGoalEnd(new CalendarDate(cursor.getInt(2), 0));
            }
            cursor.close();
        } catch (Exception e) {
        }
        return s;
    }

    // reopen the database and reset the change flags

    public void reopen() {
        // If the static queue and store already exist, they keep the handle they were built with
        // and do not take this new one.
        db = dbHelper.getWritableDb();
        if (syncQueue == null)
            syncQueue = new SyncQueue(context, db);
        if (dayStore == null) {
            dayStore = new DayStore(db);
        }
        goalChanged = false;
        changed = false;
    }

    public void close() {
    }

    /**
     * A negative limit deletes every task of the goal, because SQLite treats a negative LIMIT as
     * no limit.
     */
    public void deleteTasksByGoal(long goalId, int limit) {
        Schedule s = new Schedule();
        // limit caps how many tasks are removed. One Schedule is reused for every row and carries
        // only the id and due day, which is all the index and reminder calls get. Goal counters
        // are left unchanged.
        Cursor c = db.rawQuery("select _id, _ser_id, _due_date from tasks where goal_id = " + goalId + " limit " + limit, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            s.setId(c.getLong(0));
            s.getDueTime().setJulianDay(c.getInt(2));
            s.setSavedDueDay(s.getDueTime().toJulianDay());
            // For each row, the method deletes it, lowers the task counter, queues a delete under
            // both the local and the server id, takes it out of the day store and cancels its
            // alarm. The sync entry needs _ser_id from the cursor, because the reused Schedule
            // does not carry it.
            db.delete("tasks", "_id = " + c.getLong(0), null);
            StaticsUpdater.decrementCount(db, StaticsUpdater.TASK);
            syncQueue.queueDelete(StaticsUpdater.TASK, s.getId(), c.getInt(1));
            dayStore.removeTask(s);
            cancelReminder(s);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Inserts a task that the user created locally. Unlike insertTaskSimple, it stamps
     * _last_modified with the current time, leaves _ser_id out of the row and queues a create for
     * sync.
     */
    public void insertTask(Schedule mSchedule) {
        ContentValues cv = new ContentValues();
        // A due time already in the past is stored as notified, so rescheduleAllReminders does not
        // raise an alarm for it. For a future due time the column is not written here.
        if (mSchedule.getDueTime().getMillis() < new CalendarDate().getMillis())
            cv.put("notified", 1);
        cv.put("_id", mSchedule.getId());
        cv.put("goal_id", mSchedule.getGoalId());
        cv.put("type", mSchedule.getType());
        cv.put("priority", mSchedule.getPriority());
        cv.put("reminder", mSchedule.getReminder());
        cv.put("done", mSchedule.getDone());
        cv.put("title", mSchedule.getTitle());
        cv.put("location", mSchedule.getLocation());
        cv.put("description", mSchedule.getDescription());
        cv.put("_due_date", mSchedule.getDueTime().toJulianDay());
        cv.put("_due", mSchedule.getDueTime().getUnixTime());
        cv.put("_done", mSchedule.getDoneTime().getUnixTime());
        cv.put("_last_modified", new CalendarDate().getUnixTime());
        cv.put("_target_date", mSchedule.getRepeatUntil().toJulianDay());
        db.insert("tasks", String.valueOf(mSchedule.getId()), cv);
        // The order is the row first, then the task counter, sync queue, day store and alarm. Each
        // of these later steps refers to the row that has just been inserted.
        StaticsUpdater.incrementCount(db, StaticsUpdater.TASK);
        syncQueue.queueCreate(StaticsUpdater.TASK, mSchedule.getId());
        dayStore.addTask(mSchedule);
        updateReminder(mSchedule);
        changed = true;
        // A task that joins a goal raises that goal's tasks by 1 and its done_tasks by the task's
        // done value, 0 or 1. The goal is then queued for sync under its server id.
        if (mSchedule.getGoalId() != 0) {
            goalChanged = true;
            int goalServerId;
            Cursor cursor = db.rawQuery("select _ser_id from goals where _id = " +
                    mSchedule.getGoalId() + " limit 1", null);
            cursor.moveToFirst();
            // If no goals row matches, getInt on the empty cursor throws after the task row and
            // counters have already been written.
            goalServerId = cursor.getInt(0);
            cursor.close();
            db.execSQL("update goals set tasks = tasks+1, done_tasks = done_tasks + " + mSchedule.getDone() +
                    " where _id = " + mSchedule.getGoalId());
            syncQueue.queueUpdate(StaticsUpdater.GOAL, mSchedule.getGoalId(), goalServerId);
        }
        mSchedule.markSaved();
    }

    /**
     * Same lookup as findTaskBySerialId, but by local id. Any failure likewise returns an empty
     * Schedule.
     */
    public Schedule findTaskById(long id) {
        Cursor tCursor = null;
        Schedule schedule;
        try {
            tCursor = db.rawQuery("select * from tasks where _id = " + id, null);
            tCursor.moveToFirst();
            schedule = new Schedule(tCursor);
            tCursor.close();
        } catch (Exception e) {
            if (tCursor != null)
                tCursor.close();
            schedule = new Schedule();
        }
        return schedule;
    }

    public List<Schedule> listTasksForDay(int today) {
        List<Schedule> tasks = new ArrayList<>();
        Cursor mCursor, cursor;
        mCursor = db.rawQuery("select tasks from days where _date = " + today + " limit 1", null);
        // The days row for the date decides whether anything is listed. When it is missing, the
        // list is empty even if tasks rows have that due date. Its tasks count also caps the rows
        // read: with days.tasks 3 and four matching rows, only three come back.
        if (mCursor.getCount() != 0) {
            mCursor.moveToFirst();
            cursor = db.rawQuery("select _id, title, done, _due, priority, reminder, _ser_id, goal_id, _target_date, " +
                    "_due from tasks where _due_date = " + today + " order by _due_date limit " + mCursor.getInt(0), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tasks.add(new Schedule(0, cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        mCursor.close();
        return tasks;
    }

    public void notifyPendingCount() {
        try {
            // Shows today's count of tasks not yet done. Any exception from the count or the
            // notifier is dropped, so this call never throws.
            new QuickAddNotifier(context).refresh(countTodayTasks());
        } catch (Exception e) {
        }
    }

    /**
     * Inserts a task row as given, keeping its server id and its own last-modified time. It queues
     * nothing for sync, does not touch goal counters or the change flags, and does not call
     * markSaved.
     */
    public void insertTaskSimple(Schedule mSchedule) {
        ContentValues cv = new ContentValues();
        cv.put("_id", mSchedule.getId());
        cv.put("goal_id", mSchedule.getGoalId());
        cv.put("type", mSchedule.getType());
        cv.put("priority", mSchedule.getPriority());
        cv.put("reminder", mSchedule.getReminder());
        // The check uses the time captured when this instance was built, not the current clock.
        // After a long-lived instance, a task that is due between that moment and now is stored
        // with notified 0.
        if (mSchedule.getDueTime().getUnixTime() < nowUnixTime)
            cv.put("notified", 1);
        else
            cv.put("notified", 0);
        cv.put("done", mSchedule.getDone());
        cv.put("title", mSchedule.getTitle());
        cv.put("location", mSchedule.getLocation());
        cv.put("_ser_id", mSchedule.getServerId());
        cv.put("description", mSchedule.getDescription());
        cv.put("_due_date", mSchedule.getDueTime().toJulianDay());
        cv.put("_due", mSchedule.getDueTime().getUnixTime());
        cv.put("_done", mSchedule.getDoneTime().getUnixTime());
        cv.put("_last_modified", mSchedule.getLastModified().getUnixTime());
        cv.put("_target_date", mSchedule.getRepeatUntil().toJulianDay());
        db.insert("tasks", String.valueOf(mSchedule.getId()), cv);
        StaticsUpdater.incrementCount(db, StaticsUpdater.TASK);
        updateReminder(mSchedule);
        dayStore.addTask(mSchedule);
    }

    /**
     * Counts the goal's open tasks that have a due time and fall on a day before today. Tasks due
     * later today are not counted.
     */
    public int countOverdueTasks(long goalId) {
        int i;
        int today = new CalendarDate().toJulianDay();
        Cursor cursor = db.rawQuery("select count(*) from tasks where goal_id = " + goalId +
                " and _due != 0 and _due_date < " + today +
                " and done = 0", null);
        cursor.moveToFirst();
        i = cursor.getInt(0);
        cursor.close();
        return i;
    }

    @SuppressLint("Recycle")
    public List<Schedule> listUnscheduledTasks() {
        List<Schedule> tasks = new ArrayList<>();
        // Selects type 1 tasks that have no due time and no goal, reading only id, title and
        // priority into each Schedule.
        Cursor cursor = db.rawQuery("select _id, title, priority from tasks " +
                "where type = 1 and _due = 0 and goal_id = 0", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tasks.add(new Schedule(3, cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return tasks;
    }

    public List<Schedule> listTasksByRange(int range) {
        Cursor myCursor;
        List<Schedule> myTasks = new ArrayList<>();
        int today = new CalendarDate().toJulianDay();
        int to = today + range;
        // range is a day count from today. For -1, to is today-1, so the bound to+1 keeps every
        // open dated task before today. For 0, there is no date bound at all. For any other value,
        // the bounds run from today through today+range inclusive, so 7 gives eight days. Other
        // negative values such as -3 give an empty list, because to is below today.
        switch (range) {
            case -1:
                myCursor = db.rawQuery("select _id, title, _due, priority, reminder, _ser_id, goal_id, _target_date from tasks " +
                        "where done = 0 and _due !=0 and _due_date < " + (to + 1), null);
                break;
            case 0:
                myCursor = db.rawQuery("select _id, title, _due, priority, reminder, _ser_id, goal_id, _target_date from tasks " +
                        "where done = 0 and _due !=0", null);
                break;
            default:
                myCursor = db.rawQuery("select _id, title, _due, priority, reminder, _ser_id, goal_id, _target_date from tasks " +
                        "where done = 0 and _due !=0 and _due_date <= " + to +
                        " and _due_date >= " + today, null);
                break;
        }
        myCursor.moveToFirst();
        while (!myCursor.isAfterLast()) {
            myTasks.add(new Schedule(1, myCursor));
            myCursor.moveToNext();
        }
        myCursor.close();
        return myTasks;
    }

    public void deleteTask(Schedule mSchedule) {
        long taskId = mSchedule.getId();
        // The server id, goal and done state are read from the stored row, not from mSchedule, so
        // the goal counters fall by what was actually saved. A missing row makes getInt throw
        // before anything is deleted.
        Cursor cursor = db.rawQuery("select _ser_id, goal_id, done from tasks where _id = " + taskId + " limit 1", null);
        cursor.moveToFirst();
        int serialId = cursor.getInt(0);
        int state = cursor.getInt(2);
        long goalId = cursor.getLong(1);
        cursor.close();
        db.delete("tasks", "_id = " + taskId, null);
        StaticsUpdater.decrementCount(db, StaticsUpdater.TASK);
        syncQueue.queueDelete(StaticsUpdater.TASK, taskId, serialId);
        dayStore.removeTask(mSchedule);
        changed = true;
        cancelReminder(mSchedule);
        // The goal update and its sync entry run after the task is already gone. An error here is
        // swallowed, so the deletion stands even if the goal counters were not changed.
        if (goalId != 0) {
            try {
                String query;
                int goalServerId;
                if (state == 1) {
                    query = "update goals set tasks = tasks-1 ";
                    query += ", done_tasks = done_tasks-1 ";
                } else {
                    query = "update goals set tasks = tasks-1 ";
                }
                query += "where _id = " + goalId;
                db.execSQL(query);
                goalChanged = true;
                cursor = db.rawQuery("select _ser_id from goals where _id = " + goalId + " limit 1", null);
                cursor.moveToFirst();
                goalServerId = cursor.getInt(0);
                cursor.close();
                syncQueue.queueUpdate(StaticsUpdater.GOAL, goalId, goalServerId);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts today's tasks with done = 0. notifyPendingCount passes this count on.
     */
    public int countTodayTasks() {
        Cursor s = db.rawQuery("select count(*) from tasks where _due_date = "
                + new CalendarDate().toJulianDay() + " and done = 0", null);
        s.moveToFirst();
        int i = s.getInt(0);
        s.close();
        return i;
    }

    public String titleOfTaskAt(int position) {
        String taskTitle = null;
        int level = 1;
        int today = new CalendarDate().toJulianDay();
        Cursor cursor = db.rawQuery("select tasks, done_tasks from days where _date = " + today + " limit 1", null);
        cursor.moveToFirst();
        if (cursor.getCount() != 0) {
            // Open tasks are days.tasks minus days.done_tasks for today, not a count taken from
            // the tasks table.
            int tasksOfDay = cursor.getInt(0) - cursor.getInt(1);
            cursor.close();
            // position is 1-based among today's open tasks by priority. With days.tasks 5
            // and 2 done, 1 to 3 are valid; anything larger, or no open tasks, becomes 0 and the
            // method returns null.
            if (position > tasksOfDay || tasksOfDay == 0)
                position = 0;
            // The chosen position, or 0, is saved as the shown task position only when a days row
            // exists for today.
            PreferenceHub.getInstance(context).getConfig().setShownTaskPosition(position);
            if (position != 0) {
                cursor = db.rawQuery("select title from tasks where done = 0 and _due_date = "
                        + today + " order by priority limit " + tasksOfDay, null);
                cursor.moveToFirst();
                // Walks the rows in ascending priority order, with level counting from 1. The
                // title of the row whose level equals position is returned. If fewer rows exist
                // than position, the result stays null.
                while (!cursor.isAfterLast()) {
                    if (position == level) {
                        taskTitle = cursor.getString(0);
                        break;
                    }
                    level++;
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return taskTitle;
    }

    /**
     * Writes every editable column of mSchedule back to its row and then settles the follow-on
     * effects: a repeat copy, the sync entry, the day store, the alarm and goal counters. The goal
     * steps compare current values against the saved ones, so markSaved must stay last.
     */
    public void updateTask(Schedule mSchedule) {
        ContentValues cv = new ContentValues();
        cv.put("priority", mSchedule.getPriority());
        cv.put("reminder", mSchedule.getReminder());
        cv.put("goal_id", mSchedule.getGoalId());
        cv.put("done", mSchedule.getDone());
        cv.put("title", mSchedule.getTitle());
        cv.put("location", mSchedule.getLocation());
        cv.put("type", mSchedule.getType());
        cv.put("description", mSchedule.getDescription());
        cv.put("_due_date", mSchedule.getDueTime().toJulianDay());
        cv.put("_due", mSchedule.getDueTime().getUnixTime());
        cv.put("_done", mSchedule.getDoneTime().getUnixTime());
        cv.put("_last_modified", new CalendarDate().getUnixTime());
        cv.put("_target_date", mSchedule.getRepeatUntil().toJulianDay());
        // notified is reset only for a reminder-on, open task that is due strictly later than now,
        // which lets the alarm fire again after a reschedule. In every other case the stored value
        // stays as it was.
        if (mSchedule.getReminder() == 1 && mSchedule.getDone() == 0 &&
                mSchedule.getDueTime().getUnixTime() > new CalendarDate().getUnixTime())
            cv.put("notified", 0);
        if (mSchedule.getDone() == 1 && mSchedule.isRepeating()) {
            // The next occurrence is today, unless the due day is today or later, in which case it
            // is the day after the due day. With today at day J, a task due on J moves to J+1,
            // while one due on J-3 moves to J.
            int n = new CalendarDate().toJulianDay();
            if (mSchedule.getDueTime().toJulianDay() >= n)
                n = mSchedule.getDueTime().toJulianDay() + 1;
            cv.put("_target_date", 2440588);
            // The copy is read from the database, so it has the stored fields, not the unsaved
            // edits in mSchedule. insertTask then gives it its own counter, sync entry, day entry
            // and goal increment.
            Schedule schedule = findTaskById(mSchedule.getId());
            schedule.assignNewId();
            schedule.setDone(0);
            schedule.getDueTime().setJulianDay(n);
            insertTask(schedule);
            db.execSQL("update tasks set _target_date = 2440588 where _id = " + mSchedule.getId());
        }
        // cv also carries the _target_date set above, so this update keeps the stamp that the
        // execSQL just wrote.
        db.update("tasks", cv, "_id = " + mSchedule.getId(), null);
        syncQueue.queueUpdate(StaticsUpdater.TASK, mSchedule.getId(), mSchedule.getServerId());
        dayStore.updateTask(mSchedule);
        changed = true;
        updateReminder(mSchedule);
        // Moving a task between goals takes it out of the old goal using the saved done state, and
        // adds it to the new goal using the current one. For example, a task moved from goal 5 to
        // goal 9 while being marked done, with saved done 0: goal 5 gets tasks-1, and goal 9 gets
        // tasks+1 and done_tasks+1.
        if (mSchedule.isGoalChanged()) {
            long oldGoalId = mSchedule.getSavedGoalId();
            if (oldGoalId != 0) {
                String query;
                if (mSchedule.getSavedDone() == 1) {
                    query = "update goals set tasks = tasks - 1";
                    query += ", done_tasks = done_tasks - 1";
                } else {
                    query = "update goals set tasks = tasks - 1";
                }
                query += " where _id = " + oldGoalId;
                db.execSQL(query);
                int goalServerId;
                Cursor cursor1 = db.rawQuery("select _ser_id from goals where _id = " + oldGoalId + " limit 1", null);
                cursor1.moveToFirst();
                goalServerId = cursor1.getInt(0);
                syncQueue.queueUpdate(StaticsUpdater.GOAL, oldGoalId, goalServerId);
                cursor1.close();
            }
            if (mSchedule.getGoalId() != 0) {
                db.execSQL("update goals set tasks = tasks + 1, done_tasks = done_tasks + " + mSchedule.getDone() +
                        " where _id = " + mSchedule.getGoalId());
                int goalServerId;
                Cursor c1 = db.rawQuery("select _ser_id from goals where _id = "
                        + mSchedule.getGoalId() + " limit 1", null);
                c1.moveToFirst();
                goalServerId = c1.getInt(0);
                syncQueue.queueUpdate(StaticsUpdater.GOAL, mSchedule.getGoalId(), goalServerId);
                c1.close();
            }
            goalChanged = true;
        }
        // The done-only adjustment is skipped when the goal changed, because the branch above has
        // already counted the new done state in the new goal.
        if (mSchedule.isDoneChanged() && !mSchedule.isGoalChanged() && mSchedule.getGoalId() != 0) {
            if (mSchedule.getDone() == 1) {
                db.execSQL("update goals set done_tasks = done_tasks + 1  where _id = " + mSchedule.getGoalId());
            } else {
                db.execSQL("update goals set done_tasks = done_tasks - 1  where _id = " + mSchedule.getGoalId());
            }
            goalChanged = true;
            try {
                int goalServerId;
                Cursor c = db.rawQuery("select _ser_id from goals where _id = "
                        + mSchedule.getGoalId() + " limit 1", null);
                c.moveToFirst();
                goalServerId = c.getInt(0);
                c.close();
                syncQueue.queueUpdate(StaticsUpdater.GOAL, mSchedule.getGoalId(), goalServerId);
                c.close();
            } catch (Exception e) {
            }
        }
        mSchedule.markSaved();
    }

    public int countAllTasks() {
        // Calls reopen first, which also clears both change flags before counting every row.
        reopen();
        int i;
        Cursor cursor = db.rawQuery("select count(*) from tasks", null);
        cursor.moveToFirst();
        i = cursor.getInt(0);
        cursor.close();
        return i;
    }

    /**
     * Only sets the flag. Nothing is queued for sync and the change flags are not touched.
     */
    public void markNotified(Schedule mSchedule) {
        db.execSQL("update tasks set notified = 1 where _id = " + mSchedule.getId());
    }

    /**
     * Each row due before today whose _target_date is still today or later gets a copy dated today
     * through insertTask. The old row is then stamped and queued for sync.
     */
    public void rollOverOverdueTasks() {
        int toDay = new CalendarDate().toJulianDay();
        // The copies inserted inside the loop are due today, so they do not match _due_date <
        // today and are not picked up again by this cursor.
        Cursor c = db.rawQuery("select * from tasks where _due_date < ? and _target_date >= ?", new String[]{"" + toDay, "" + toDay});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Schedule s = findTaskById(c.getLong(0));
            s.assignNewId();
            s.getDueTime().setJulianDay(toDay);
            insertTask(s);
            db.execSQL("update tasks set _target_date = 2440588 where _id = " + c.getLong(0));
            syncQueue.queueUpdate(StaticsUpdater.TASK, c.getLong(0), c.getInt(13));
            c.moveToNext();
        }
        c.close();
    }

    public void setTaskDone(Schedule mSchedule) {
        // Only the done column is written. _done and _last_modified stay as stored, unlike in
        // updateTask.
        db.execSQL("update tasks set done = " + mSchedule.getDone() +
                " where _id = " + mSchedule.getId());
        // done is written first, so the copy read back has done = 1 until setDone(0) resets
        // it.
        if (mSchedule.getDone() == 1 && mSchedule.isRepeating()) {
            // Same next-day rule as in updateTask: today, or the due day plus one when the task is
            // due today or later.
            int n = new CalendarDate().toJulianDay();
            if (mSchedule.getDueTime().toJulianDay() >= n)
                n = mSchedule.getDueTime().toJulianDay() + 1;
            Schedule schedule = findTaskById(mSchedule.getId());
            schedule.assignNewId();
            schedule.setDone(0);
            schedule.getDueTime().setJulianDay(n);
            insertTask(schedule);
            db.execSQL("update tasks set _target_date = 2440588 where _id = " + mSchedule.getId());
        }
        syncQueue.queueUpdate(StaticsUpdater.TASK, mSchedule.getId(), mSchedule.getServerId());
        dayStore.updateTask(mSchedule);
        changed = true;
        updateReminder(mSchedule);
        // Unlike updateTask, this branch does not check isDoneChanged. Each call with done 1 adds
        // one to done_tasks, and each call with done 0 subtracts one.
        if (mSchedule.getGoalId() != 0) {
            if (mSchedule.getDone() == 1) {
                db.execSQL("update goals set done_tasks = done_tasks+1  where _id = " + mSchedule.getGoalId());
            } else {
                db.execSQL("update goals set done_tasks = done_tasks-1  where _id = " + mSchedule.getGoalId());
            }
            goalChanged = true;
            long goalId;
            int goalServerId;
            Log.d("ahm", "setDone: ");
            try {
                Cursor c = db.rawQuery("select _id, _ser_id from goals where _id = "
                        + mSchedule.getGoalId() + " limit 1", null);
                c.moveToFirst();
                goalId = c.getLong(0);
                goalServerId = c.getInt(1);
                c.close();
                syncQueue.queueUpdate(StaticsUpdater.GOAL, goalId, goalServerId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mSchedule.markSaved();
    }

    /**
     * Re-creates alarms for every open task that has a reminder and is either due in the future or
     * not yet notified. Past-due rows with notified 0 fire right away, because AlarmManager
     * triggers at once for a time in the past.
     */
    public void rescheduleAllReminders() {
        // Holds the current time in Unix seconds, which is the unit of the _due column.
        int nowJulian = new CalendarDate().getUnixTime();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Cursor c = db.rawQuery("select _id, _due from tasks where done = 0 and " +
                "reminder = 1 and ( _due > " + nowJulian + " or notified = 0)", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // _due is in seconds, and multiplying by 1000L does the arithmetic in long. For
            // example, 3600 becomes 3,600,000 ms. An int product would overflow for any _due above
            // about 2.1 million.
            long time = 1000L * c.getInt(1);
            scheduleAlarm(am, c.getLong(0), time);
            c.moveToNext();
        }
        c.close();
    }
}

/*
 * Stores goals in the goals table of a SQLite database and keeps two side records in step with
 * each local insert, update and delete: the GOAL counter in _statics through StaticsUpdater, and a
 * SyncQueue entry keyed by the local id and, for updates and deletes, the _ser_id read from the
 * row. The database handle and the SyncQueue are static, so every instance shares them, and a
 * Context-built instance needs initialize to supply them before its queries and writes run. Rows
 * that arrive from the server go in through insertSyncedGoal, which queues nothing. Deleting a
 * goal also deletes its tasks through TaskDao, and recountTasks rewrites the stored task totals
 * from the tasks table.
 */
package com.elvolor.tiktim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.model.Routine;
import com.elvolor.tiktim.model.Schedule;

import java.util.ArrayList;
import java.util.List;

public class GoalDao {

    /**
     * Static, so the handle last set by the SQLiteDatabase constructor or by initialize is the one
     * every GoalDao uses afterwards.
     */
    private static SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Set to true by the local insert, update and delete methods, and reset to false by
     * initialize, and therefore also by countGoals.
     */
    private boolean goalsChanged, tasksChanged;

    /**
     * Created only by the first initialize call that finds it null, with that call's context and
     * database; later instances reuse it.
     */
    private static SyncQueue changeTracker;
    private Context context;

    public GoalDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Writes the shared static field, so it also replaces the handle seen by every other GoalDao.
     */
    public GoalDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Any exception while querying or building the Routine is caught, the cursor is closed, and an
     * empty Routine is returned in place of null.
     */
    public Routine findGoalByServerId(int serverId) {
        Cursor cursor = null;
        Routine goal;
        try {
            cursor = database.rawQuery("select * from goals where _ser_id = " +
                    serverId + " limit 1", null);
            cursor.moveToFirst();
            goal = new Routine(cursor);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            goal = new Routine();
        }

        return goal;
    }

    /**
     * Same fallback as the server-id lookup: on any exception the result is an empty Routine,
     * never null.
     */
    public Routine findGoalById(long id) {
        Cursor cursor = null;
        Routine goal;
        try {
            cursor = database.rawQuery("select * from goals where _id = " +
                    id + " limit 1", null);
            cursor.moveToFirst();
            goal = new Routine(cursor);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            goal = new Routine();
        }

        return goal;
    }

    /**
     * Fetches the writable database on each call but builds the SyncQueue only once, so the queue
     * keeps the first handle it was given.
     */
    public void initialize() {
        database = dbHelper.getWritableDb();

        if (changeTracker == null)
            changeTracker = new SyncQueue(context, database);

        tasksChanged = goalsChanged = false;
    }

    public void release() {

    }

    /**
     * Begin, end and done go in twice, as Unix time and as Julian day, because the list queries
     * filter and sort on the _date columns. Task counts and _ser_id are not written here.
     */
    public void insertGoal(Routine goal) {
        ContentValues values = new ContentValues();

        // The goal's id is its primary key. Every later lookup, update and delete matches
        // _id against it.
        values.put("_id", goal.getId());
        values.put("title", goal.getTitle());
        values.put("description", goal.getDescription());
        values.put("_create", goal.getCreatedAt().getUnixTime());
        values.put("_begin", goal.getStartDate().getUnixTime());
        values.put("_end", goal.getEndDate().getUnixTime());
        values.put("_done", goal.getDoneTime().getUnixTime());
        values.put("_begin_date", goal.getStartDate().toJulianDay());
        values.put("_end_date", goal.getEndDate().toJulianDay());
        values.put("_done_date", goal.getDoneTime().toJulianDay());
        // Stamped with the current time, not with a value taken from the goal.
        values.put("_last_modified", new CalendarDate().getUnixTime());

        database.insert("goals", String.valueOf(goal.getId()), values);

        StaticsUpdater.incrementCount(database, StaticsUpdater.GOAL);

        // Only the local id is passed, since this insert writes no _ser_id.
        changeTracker.queueCreate(StaticsUpdater.GOAL, goal.getId());

        goalsChanged = true;
    }

    /**
     * Copies the server id and both task counts, but neither queues a SyncQueue entry nor sets
     * goalsChanged; only the GOAL counter moves.
     */
    public void insertSyncedGoal(Routine goal) {
        ContentValues values = new ContentValues();

        values.put("_id", goal.getId());
        values.put("title", goal.getTitle());
        values.put("description", goal.getDescription());
        values.put("tasks", goal.getTaskCount());
        values.put("done_tasks", goal.getDoneTaskCount());
        values.put("_create", goal.getCreatedAt().getUnixTime());
        values.put("_begin", goal.getStartDate().getUnixTime());
        values.put("_end", goal.getEndDate().getUnixTime());
        values.put("_done", goal.getDoneTime().getUnixTime());
        values.put("_begin_date", goal.getStartDate().toJulianDay());
        values.put("_end_date", goal.getEndDate().toJulianDay());
        values.put("_done_date", goal.getDoneTime().toJulianDay());
        values.put("_last_modified", new CalendarDate().getUnixTime());
        values.put("_ser_id", goal.getServerId());

        database.insert("goals", String.valueOf(goal.getId()), values);

        StaticsUpdater.incrementCount(database, StaticsUpdater.GOAL);
    }

    public List<Routine> listCurrentGoals() {

        List<Routine> goals = new ArrayList<Routine>();

        Cursor cursor;

        // A goal is current when it ends today or later, or still has undone tasks. With today as
        // day D, a goal ending on D-1 with 3 of 5 tasks done is listed, and one ending on D-1 with
        // 5 of 5 done is not.
        int today = (new CalendarDate()).toJulianDay();
        cursor = database.rawQuery("select * from goals where _end_date >= " + today +
                " or done_tasks < tasks order by _begin_date asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            goals.add(new Routine(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return goals;
    }

    /**
     * The _ser_id read has no fallback, so the goal row must exist. Its order is: read the server
     * id, delete the row, decrement the counter, queue the delete, then remove the goal's tasks.
     */
    public void deleteGoal(Routine goal) {
        int sid;
        // _ser_id must be read before the row is deleted, because queueDelete needs it.
        Cursor cursor = database.rawQuery("select _ser_id from goals where _id = " +
                goal.getId() + " limit 1", null);
        cursor.moveToFirst();
        sid = cursor.getInt(0);
        cursor.close();

        database.delete("goals", "_id = " + goal.getId(), null);

        StaticsUpdater.decrementCount(database, StaticsUpdater.GOAL);

        goalsChanged = true;

        changeTracker.queueDelete(StaticsUpdater.GOAL, goal.getId(), sid);

        // TaskDao gets this shared handle, and the task count comes from the passed Routine rather
        // than from the deleted row.
        TaskDao taskDao = new TaskDao(context, database);
        taskDao.deleteTasksByGoal(goal.getId(), goal.getTaskCount());

        tasksChanged = true;
    }

    public List<Routine> listExpiredGoals() {
        List<Routine> goals = new ArrayList<Routine>();

        Cursor cursor;

        int today = (new CalendarDate()).toJulianDay();
        // Uses the reverse of the listCurrentGoals test: the goal ended before today's Julian day
        // and every task is done.
        cursor = database.rawQuery("select * from goals where _end_date < " + today +
                " and done_tasks = tasks order by _begin_date asc", null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            goals.add(new Routine(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        return goals;
    }

    /**
     * Rewrites only title, description and the three dates. Task counts, _create and _ser_id keep
     * their stored values, and the GOAL counter is unchanged.
     */
    public void updateGoal(Routine goal) {
        int sid;
        ContentValues values = new ContentValues();

        values.put("title", goal.getTitle());
        values.put("description", goal.getDescription());
        values.put("_begin", goal.getStartDate().getUnixTime());
        values.put("_end", goal.getEndDate().getUnixTime());
        values.put("_done", goal.getDoneTime().getUnixTime());
        values.put("_begin_date", goal.getStartDate().toJulianDay());
        values.put("_end_date", goal.getEndDate().toJulianDay());
        values.put("_done_date", goal.getDoneTime().toJulianDay());
        values.put("_last_modified", new CalendarDate().getUnixTime());

        Cursor cursor = database.rawQuery("select _ser_id from goals where _id = " +
                goal.getId() + " limit 1", null);
        cursor.moveToFirst();
        sid = cursor.getInt(0);
        cursor.close();

        database.update("goals", values, "_id = " + goal.getId(), null);

        changeTracker.queueUpdate(StaticsUpdater.GOAL, goal.getId(), sid);

        goalsChanged = true;
    }

    public int countGoals() {
        // Calls initialize itself, so it works on a fresh instance, but it also clears both change
        // flags.
        initialize();

        Cursor cursor = database.rawQuery("select count(*) from goals", null);
        cursor.moveToFirst();
        int total = cursor.getInt(0);
        cursor.close();

        return total;
    }

    /**
     * For every goal, counts its rows in tasks, and those with done = 1, and overwrites tasks and
     * done_tasks only when either differs. Each changed goal also gets a queued sync update, so
     * unchanged goals cost two count queries and nothing else.
     */
    public void recountTasks() {
        Cursor cursor;

        // Holds one goal row's stored id, counts and server id while the live counts are compared.
        class RecountRow {
            private long id;
            private int tasks, doneTasks;
            private int serverId;
            public boolean itemDiffer(int tasks, int doneTasks) {
                return (tasks != this.tasks || doneTasks != this.doneTasks);
            }
        }

        cursor = database.rawQuery("select _id, tasks, done_tasks, _ser_id from goals", null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            RecountRow goal = new RecountRow();
            goal.id = cursor.getLong(0);
            goal.tasks = cursor.getInt(1);
            goal.doneTasks = cursor.getInt(2);
            goal.serverId = cursor.getInt(3);

            Cursor subCursor = database.rawQuery("select count(*) from tasks where goal_id = " + goal.id, null);
            subCursor.moveToFirst();
            int tasks = subCursor.getInt(0);
            subCursor.close();

            subCursor = database.rawQuery("select count(*) from tasks where " +
                    "goal_id = " + goal.id + " and done = 1", null);
            subCursor.moveToFirst();
            int done = subCursor.getInt(0);
            subCursor.close();

            // Example: stored 4 tasks with 2 done and live counts of 5 and 2 differ, so the row is
            // rewritten and queued; live counts of 4 and 2 leave it untouched.
            if (goal.itemDiffer(tasks, done)) {
                database.execSQL("update goals set tasks = " + tasks + ", " +
                        "done_tasks = " + done + " where _id = " + goal.id);
                changeTracker.queueUpdate(StaticsUpdater.GOAL, goal.id, goal.serverId);
            }

            cursor.moveToNext();
        }

        cursor.close();
    }

    public List<Schedule> listTasksOfGoal(long id) {
        List<Schedule> tasks = new ArrayList<Schedule>();

        // The goal row must exist. Its stored tasks total becomes the LIMIT below, so a stored 0
        // yields an empty list even when task rows exist, and recountTasks is what brings the
        // total back in line.
        Cursor cursor = database.rawQuery("select tasks from goals where _id = " + id + " limit 1", null);
        cursor.moveToFirst();
        int numTasks = cursor.getInt(0);
        cursor.close();

        String statement = "select * from tasks where goal_id = " + id;

        try {
            cursor = database.rawQuery(statement + " limit " + numTasks, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tasks.add(new Schedule(cursor));
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();

            // If the limited query throws, the query runs again without the limit.
            cursor = database.rawQuery(statement, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tasks.add(new Schedule(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();

        return tasks;
    }
}

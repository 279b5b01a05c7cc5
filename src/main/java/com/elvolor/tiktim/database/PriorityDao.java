/*
 * Stores priorities in the priorities table and, for each local change, updates the PRIORITY
 * counter in _statics, the per-category count kept by CategoryStore, and a SyncQueue entry keyed
 * by the local id and the row's _ser_id. As in GoalDao, the database handle and SyncQueue are
 * static and shared by all instances, and initialize supplies them. Priorities received from the
 * server enter through insertSyncedPriority, which touches only the row and the counter. Category
 * id 0 means no category, and resetCategoryPriorities moves a category's priorities there one at a
 * time through updatePriority.
 */
package com.elvolor.tiktim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.model.Record;
import com.elvolor.tiktim.model.Tally;

import java.util.ArrayList;
import java.util.List;

public class PriorityDao {

    /**
     * Static, so either constructor or initialize replaces the handle for every PriorityDao.
     */
    private static SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Set by the local insert, update and delete methods; categoryChanged only when the priority
     * had a non-zero category. Both are cleared by initialize.
     */
    private boolean changed, categoryChanged;

    /**
     * Built once, by the first initialize call that finds it null, with that call's context and
     * database.
     */
    private static SyncQueue changeTracker;
    private Context context;

    public PriorityDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    public PriorityDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * On any exception the cursor is closed and an empty Record is returned in place of null.
     */
    public Record findPriorityByServerId(int serverId) {
        Cursor cursor = null;
        Record priority;
        try {
            cursor = database.rawQuery("select * from priorities where _ser_id = " +
                    serverId + " limit 1", null);
            cursor.moveToFirst();
            priority = new Record(cursor, 12);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            priority = new Record();
        }

        return priority;
    }

    /**
     * Same empty-Record fallback as the server-id lookup.
     */
    public Record findPriorityById(long id) {
        Cursor cursor = null;
        Record priority;
        try {
            cursor = database.rawQuery("select * from priorities where _id = " +
                    id + " limit 1", null);
            cursor.moveToFirst();
            priority = new Record(cursor, 12);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            priority = new Record();
        }

        return priority;
    }

    public void initialize() {
        // An instance built from a database handle has no helper and keeps that handle.
        if (dbHelper != null)
            database = dbHelper.getWritableDb();

        if (changeTracker == null)
            changeTracker = new SyncQueue(context, database);

        changed = categoryChanged = false;
    }

    public void release() {

    }

    /**
     * Each priority is reloaded by id and passed to updatePriority, so every one gets a fresh
     * _last_modified and its own queued sync update; n priorities cost n lookups, n updates and n
     * _ser_id reads.
     */
    public void resetCategoryPriorities(Tally category) {
        Cursor cursor = database.rawQuery("select _id from priorities where category_id = " +
                category.getId(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Record priority = findPriorityById(cursor.getLong(0));
            // Category id 0 is the value countUncategorizedPriorities counts.
            priority.setCategoryId(0);
            updatePriority(priority);

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * The id is the primary key, and the category id travels in getCategoryId().
     */
    public void insertPriority(Record priority) {
        ContentValues values = new ContentValues();

        values.put("_id", priority.getId());
        values.put("title", priority.getTitle());
        values.put("priority", priority.getPriority());
        values.put("color", priority.getColor());
        values.put("description", priority.getDescription());
        values.put("_last_modified", new CalendarDate().getUnixTime());
        values.put("category_id", priority.getCategoryId());

        database.insert("priorities", String.valueOf(priority.getId()), values);

        CategoryStore categoryStore = new CategoryStore(database);
        // Called even when the category id is 0, while categoryChanged below is set only for a
        // real category.
        categoryStore.incrementCount(priority.getCategoryId());

        if (priority.getCategoryId() != 0)
            categoryChanged = true;

        StaticsUpdater.incrementCount(database, StaticsUpdater.PRIORITY);

        changeTracker.queueCreate(StaticsUpdater.PRIORITY, priority.getId());

        changed = true;
    }

    /**
     * Keeps the server's last-modified time rather than the current one, and updates neither
     * CategoryStore nor the SyncQueue nor the change flags.
     */
    public void insertSyncedPriority(Record priority) {
        ContentValues values = new ContentValues();

        values.put("_id", priority.getId());
        values.put("title", priority.getTitle());
        values.put("priority", priority.getPriority());
        values.put("color", priority.getColor());
        values.put("_ser_id", priority.getServerId());
        values.put("description", priority.getDescription());
        values.put("category_id", priority.getCategoryId());
        values.put("_last_modified", priority.getLastModified().getUnixTime());

        database.insert("priorities", String.valueOf(priority.getId()), values);

        StaticsUpdater.incrementCount(database, StaticsUpdater.PRIORITY);
    }

    /**
     * The _ser_id read has no fallback, so the row must exist. The category count is decremented
     * using the category id from the passed Record, not from the deleted row.
     */
    public void deletePriority(Record priority) {
        int sid;
        // _ser_id must be read before the row is deleted, because queueDelete needs it.
        Cursor cursor = database.rawQuery("select _ser_id from priorities where _id = " +
                priority.getId() + " limit 1", null);
        cursor.moveToFirst();
        sid = cursor.getInt(0);
        cursor.close();

        database.execSQL("delete from priorities where _id = " + priority.getId());

        CategoryStore categoryStore = new CategoryStore(database);
        categoryStore.decrementCount(priority.getCategoryId());

        changeTracker.queueDelete(StaticsUpdater.PRIORITY, priority.getId(), sid);

        StaticsUpdater.decrementCount(database, StaticsUpdater.PRIORITY);

        if (priority.getCategoryId() != 0)
            categoryChanged = true;

        changed = true;
    }

    /**
     * Rewrites every column except _id and _ser_id and stamps the current time. Reading _ser_id
     * after the update gives the same value as before, because the update leaves it unchanged.
     */
    public void updatePriority(Record priority) {
        ContentValues values = new ContentValues();

        values.put("title", priority.getTitle());
        values.put("priority", priority.getPriority());
        values.put("color", priority.getColor());
        values.put("category_id", priority.getCategoryId());
        values.put("description", priority.getDescription());
        values.put("_last_modified", new CalendarDate().getUnixTime());

        database.update("priorities", values, "_id = " + priority.getId(), null);

        int sid;
        Cursor cursor = database.rawQuery("select _ser_id from priorities where _id = " +
                priority.getId() + " limit 1", null);
        cursor.moveToFirst();
        sid = cursor.getInt(0);
        cursor.close();

        changeTracker.queueUpdate(StaticsUpdater.PRIORITY, priority.getId(), sid);

        changed = true;
    }

    public int countPriorities() {
        // Calls initialize itself, so it also clears both change flags; the same holds for
        // countUncategorizedPriorities.
        initialize();
        Cursor cursor;

        cursor = database.rawQuery("select count(*) from priorities", null);

        cursor.moveToFirst();
        int total = cursor.getInt(0);
        cursor.close();

        return total;
    }

    public int countUncategorizedPriorities() {
        initialize();
        Cursor cursor;

        cursor = database.rawQuery("select count(*) from priorities where category_id = 0", null);

        cursor.moveToFirst();
        int total = cursor.getInt(0);
        cursor.close();

        return total;
    }

    public List<Record> listPrioritiesOfCategory(long categoryId) {
        List<Record> priorities = new ArrayList<Record>();
        Cursor cursor;

        cursor = database.rawQuery("select * from priorities where category_id = " + categoryId, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The flag set passed here differs from the 12 used by the single-row lookups.
            priorities.add(new Record(cursor, 1 | 4 | 8 | 32));
            cursor.moveToNext();
        }
        cursor.close();

        return priorities;
    }

    public List<Record> listAllPriorities() {
        List<Record> priorities = new ArrayList<Record>();
        Cursor cursor;

        cursor = database.rawQuery("select * from priorities", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            priorities.add(new Record(cursor, 1 | 4 | 8 | 32));
            cursor.moveToNext();
        }
        cursor.close();

        return priorities;
    }
}

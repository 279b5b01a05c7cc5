/*
 * Keeps a queue of local changes in a sync table and turns it into JSON batches for a server. Each
 * row holds an item id, a type (0 to 5, one per item table), an operation (0 create, 1 update, 2
 * delete), a timestamp, a syncing lock flag and an _idP flag. The queue methods add or merge rows
 * as items change. getPendingJson locks a type's pending rows under one timestamp and builds
 * created, updated and deleted arrays; clearPending then drops them on success, or releaseBatch
 * unlocks them. Create rows released this way move to the _idP = 1 set, which getDeletedJson
 * serves and clearDeleted removes by the same timestamp.
 */
package com.elvolor.tiktim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvolor.tiktim.crypto.PassthroughCrypter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncQueue {
	/**
	 * Set only by the first constructor; open and close go through it.
	 */
	private DatabaseHelper helper;
	/**
	 * Stays null after the first constructor until open() is called, and every query method uses
	 * it.
	 */
	private SQLiteDatabase db;
	private final PassthroughCrypter crypter;

	public SyncQueue(Context context) {
		helper = DatabaseHelper.getInstance(context);
		crypter = new PassthroughCrypter(context);
	}
	
	/**
	 * Uses the given database directly with no helper, so open() is not needed before use.
	 */
	public SyncQueue(Context context, SQLiteDatabase database) {
		db = database;
		crypter = new PassthroughCrypter(context);
	}

	public void open() {
		db = helper.getWritableDb();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Maps an item type to its table, 0 for priorities through 5 for categories. Any other type
	 * gives null, which makes the query in lookupServerId fail and return 0.
	 */
	private String tableName(int type) {
		String tableName = null;
		
		switch (type) {
			case 0:
				tableName = "priorities";
				break;
			case 1:
				tableName = "tasks";
				break;
			case 2:
				tableName = "events";
				break;
			case 3:
				tableName = "event_alarms";
				break;
			case 4:
				tableName = "goals";
				break;
			case 5:
				tableName = "categories";
				break;
		}
		
		return tableName;
	}
	
	/**
	 * Create rows are keyed by the local id, since the item has no server id yet; times are
	 * wall-clock milliseconds.
	 */
	public void queueCreate(int itemType, long itemId) {
		try {
			db.execSQL("insert into sync ( _id, type, operation, _time ) VALUES ( " + itemId +
					", " + itemType + ", 0, " + System.currentTimeMillis() + " )");
		} catch (SQLiteConstraintException e) {
			// ignore constraint violations (item already queued)
		}
	}

	/**
	 * Once a server id is known, update and delete rows are keyed by it. Example: type 1, local id
	 * 42, serverId 0, and tasks row 42 has _ser_id 7, so row (7, 1) is touched. Resetting syncing
	 * and _time also keeps a row already locked in a batch from being removed by clearPending,
	 * which matches only locked rows with the batch timestamp.
	 */
	public void queueUpdate(int itemType, long itemId, int serverId) {
		if (serverId == 0) {
			serverId = lookupServerId(itemType, itemId);
		}
		
		if (serverId != 0) {
			itemId = serverId;
		}
		
		final SQLiteStatement statement = db.compileStatement("update sync set syncing = 0, _time = "
				+ System.currentTimeMillis() + " where _id = " + itemId + " and type = " + itemType);
		final int rowsUpdated = statement.executeUpdateDelete();
		
		// With no row to refresh, a new update row is queued. An existing row keeps its operation,
		// so a create that has not been sent stays a create.
		if (rowsUpdated == 0) {
			db.execSQL("insert into sync ( _id, type, operation, _time ) VALUES ( " + itemId +
					", " + itemType + ", 1, " + System.currentTimeMillis() + " )");
		}
	}
	
	// mark the item as deleted (set syncing = 0, set operation = 2)
	public void queueDelete(int itemType, long itemId, int serverId) {
		// If no server id is found, itemId stays local and matches create rows; otherwise the
		// server id is used, as in queueUpdate.
		if (serverId == 0) {
			serverId = lookupServerId(itemType, itemId);
		}
		
		if (serverId != 0) {
			itemId = serverId;
		}
		
		int rowsUpdated = 0;
		
		// if item has no server id then drop its pending creation row
		if (serverId == 0) {
			// Only a create row that is neither locked in a batch nor moved to the _idP = 1 set is
			// dropped, so the item leaves the queue without any delete being queued.
			final SQLiteStatement statement = db.compileStatement("delete from sync" +
					" where _id = " + itemId + " and operation = 0 and _idP = 0 and syncing = 0" +
					" and type = " + itemType);
			rowsUpdated = statement.executeUpdateDelete();
		}
		
		// nothing removed: mark an existing row as deleted
		if (rowsUpdated == 0) {
			final SQLiteStatement statement = db.compileStatement("update sync set syncing = 0, operation = 2," +
					" _time = " + System.currentTimeMillis() + " where _id = " + itemId + " and type = "
					+ itemType);
			rowsUpdated = statement.executeUpdateDelete();
		}
		
		// the row doesn't exist in the sync database yet.
		if (rowsUpdated == 0) {
			db.execSQL("insert into sync ( _id, type, operation, _time ) VALUES ( " + itemId +
					", " + itemType + ", 2, " + System.currentTimeMillis() + " )");
		}
	}
	
	/**
	 * Reads the item's _ser_id. An empty result makes getInt throw, and that or any other query
	 * failure yields 0, which callers treat as no server id.
	 */
	private int lookupServerId(int itemType, long itemId) {
		int serverId = 0;
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("select _ser_id from " + tableName(itemType) + " where _id = " + itemId + " limit 1", null);
			
			cursor.moveToFirst();
			serverId = cursor.getInt(0);
			cursor.close();
		} catch (final Exception e) {
			if (cursor != null)
				cursor.close();
			serverId = 0;
		}
		
		return serverId;
	}

    /**
     * Walks the cursor from its current row to the end, each row being (_id, operation), and
     * returns three JSON array strings: created, updated, deleted. Create rows load the item by
     * local id and update rows by server id, matching how the queue methods key them. A delete row
     * becomes an object holding only the id. Only the store for the given type is built, so a type
     * outside 0 to 5 yields only deletions.
     */
    private List<String> collectPendingJson(Cursor cursor, int type) throws JSONException {
        List<String> list = new ArrayList<>();
        JSONArray createdArray = new JSONArray();
        JSONArray updatedArray = new JSONArray();
		JSONArray deletedArray = new JSONArray();
		PriorityDao priorityDao = null;
		TaskDao taskDao = null;
		EventStore eventStore = null;
		AlarmStore alarmStore = null;
		GoalDao goalDao = null;
		CategoryStore categoryStore = null;
		
		switch (type) {
			case 0:
				priorityDao = new PriorityDao(db);
				break;
			case 1:
				taskDao = new TaskDao(db);
				break;
			case 2:
				eventStore = new EventStore(db);
				break;
			case 3:
				alarmStore = new AlarmStore(db, false);
				break;
			case 4:
				goalDao = new GoalDao(db);
				break;
			case 5:
				categoryStore = new CategoryStore(db);
				break;
		}

        while (!cursor.isAfterLast()) {
            // Declared per row because a priority deletion switches it to "id".
            String idKey = "_id";
            switch (cursor.getInt(1)) {
				// created
				case 0:
					switch (type) {
						case 0:
							createdArray.put(priorityDao.findPriorityById(cursor.getLong(0)).toJson(crypter));
							break;
						case 1:
							createdArray.put(taskDao.findTaskById(cursor.getLong(0)).toJson(crypter));
							break;
						case 2:
							createdArray.put(eventStore.loadEvent(cursor.getLong(0)).toJson(crypter));
							break;
						case 3:
							// Alarms serialize without the crypter, unlike the other types.
							createdArray.put(alarmStore.loadAlarm(cursor.getLong(0)).toJson());
							break;
						case 4:
							createdArray.put(goalDao.findGoalById(cursor.getLong(0)).toJson(crypter));
							break;
						case 5:
							createdArray.put(categoryStore.findById(cursor.getLong(0)).toJson(crypter));
							break;
					}
					break;

				// updated
                case 1:
                    switch (type) {
						case 0:
							updatedArray.put(priorityDao.findPriorityByServerId(cursor.getInt(0)).toJson(crypter));
							break;
						case 1:
							updatedArray.put(taskDao.findTaskBySerialId(cursor.getInt(0)).toJson(crypter));
							break;
						case 2:
							updatedArray.put(eventStore.loadEventBySerial(cursor.getInt(0)).toJson(crypter));
							break;
						case 3:
							updatedArray.put(alarmStore.loadAlarmBySerial(cursor.getInt(0)).toJson());
							break;
						case 4:
							updatedArray.put(goalDao.findGoalByServerId(cursor.getInt(0)).toJson(crypter));
							break;
						case 5:
							updatedArray.put(categoryStore.findBySerId(cursor.getInt(0)).toJson(crypter));
							break;
                    }
                    break;

				// deleted
				case 2:
					if (type == 0) {
						idKey = "id";
					}
					deletedArray.put(new JSONObject().put(idKey, cursor.getLong(0)));
					break;
            }
            cursor.moveToNext();
        }

        list.add(createdArray.toString());
        list.add(updatedArray.toString());
        list.add(deletedArray.toString());
        
        return list;
    }

	/**
	 * Same walk for the _idP = 1 set, returning two strings, created then deleted. Update rows are
	 * skipped, and deletions always use the "id" key.
	 */
	private List<String> collectDeletedJson(Cursor cursor, int type) throws JSONException {
		List<String> list = new ArrayList<>();
		JSONArray createdArray = new JSONArray();
		JSONArray deletedArray = new JSONArray();
		PriorityDao priorityDao = null;
		TaskDao taskDao = null;
		EventStore eventStore = null;
		AlarmStore alarmStore = null;
		GoalDao goalDao = null;
		CategoryStore categoryStore = null;
		
		switch (type) {
			case 0:
				priorityDao = new PriorityDao(db);
				break;
			case 1:
				taskDao = new TaskDao(db);
				break;
			case 2:
				eventStore = new EventStore(db);
				break;
			case 3:
				alarmStore = new AlarmStore(db, false);
				break;
			case 4:
				goalDao = new GoalDao(db);
				break;
			case 5:
				categoryStore = new CategoryStore(db);
				break;
		}

		while (!cursor.isAfterLast()) {
			switch (cursor.getInt(1)) {
				// created
				case 0:
					switch (type) {
						case 0:
							createdArray.put(priorityDao.findPriorityById(cursor.getLong(0)).toJson(crypter));
							break;
						case 1:
							createdArray.put(taskDao.findTaskById(cursor.getLong(0)).toJson(crypter));
							break;
						case 2:
							createdArray.put(eventStore.loadEvent(cursor.getLong(0)).toJson(crypter));
							break;
						case 3:
							createdArray.put(alarmStore.loadAlarm(cursor.getLong(0)).toJson());
							break;
						case 4:
							createdArray.put(goalDao.findGoalById(cursor.getLong(0)).toJson(crypter));
							break;
						case 5:
							createdArray.put(categoryStore.findById(cursor.getLong(0)).toJson(crypter));
							break;
					}
					break;
				// deleted
				case 2:
					deletedArray.put(new JSONObject().put("id", cursor.getLong(0)));
					break;
			}
			cursor.moveToNext();
		}

		list.add(createdArray.toString());
		list.add(deletedArray.toString());
		
		return list;
	}

	/**
	 * A row left with syncing = 1 for more than 150 s (150000 ms) is unlocked. A create row moves
	 * to the _idP = 1 set, which getDeletedJson reads, while an update or delete row becomes pending
	 * again, as in releaseBatch. With now = 1,000,000, any locked row stamped before 850,000 is
	 * released.
	 */
	private void releaseStaleLocks() {
		final long now = System.currentTimeMillis();
		final long lockTimeout = 1000 * 150;
		
		// release locks on created rows older than 150 seconds
		db.execSQL("update sync set syncing = 0, _time = " + now + ", _idP = 1 where _time < " + (now - lockTimeout) + 
				" and operation = 0" + 
				" and syncing = 1 " +
				"and _idP = 0");
		
		// release locks on updated or deleted rows older than 150 seconds
		db.execSQL("update sync set syncing = 0, _time = " + now + " where _time < " + (now - lockTimeout) +
				" and (operation = 1 or operation = 2)" +
				" and syncing = 1 " +
				"and _idP = 0");
	}

    public List<String> getPendingJson(int type, long now) throws JSONException {
        // The select and the flagging below are one transaction, so that a row queued meanwhile is
        // either in both (sent in this batch) or in neither (left for the next).
        db.beginTransaction();
        // Released before the select, so that an update or delete row it makes pending again is
        // read and sent in this batch rather than only flagged with it.
        releaseStaleLocks();
        // Rows in the _idP = 1 set or already locked are left out.
        final Cursor query = db.rawQuery("select _id, operation from sync where syncing = 0 and _idP = 0 and type = " + type, null);
        // Positioning the cursor here makes it read its rows now, before the update below takes
        // them out of the select's syncing = 0 filter.
        query.moveToFirst();

        // Every selected row is locked and stamped with now. clearPending and releaseBatch match
        // on this stamp, so the caller must pass them the same value.
        db.execSQL("update sync set syncing = 1, _time = " + now + " where _idP = 0 and syncing = 0 and type = " + type);
        db.setTransactionSuccessful();
        db.endTransaction();

        // Built after the transaction ends, from the rows already read above.
        final List<String> jsonArrays = collectPendingJson(query, type);
        query.close();

        return jsonArrays;
    }

    /**
     * Restamping the whole set with now marks which rows this batch covers; a row moved into the
     * set afterwards gets another time and survives clearDeleted. The update changes only _time,
     * so reading the cursor after it still sees every row.
     */
    public List<String> getDeletedJson(int type, long now) throws JSONException {
        final Cursor query = db.rawQuery("select _id, operation from sync where _idP = 1 and type = " + type, null);
        
        db.execSQL("update sync set _time = " + now + " where _idP = 1 and type = " + type);
        
        query.moveToFirst();
        
        final List<String> jsonArrays = collectDeletedJson(query, type);
        query.close();

        return jsonArrays;
    }

    /**
     * Counts rows of every type and state, whether locked or not.
     */
    public int getCount() {
    	final Cursor query = db.rawQuery("select count(*) from sync", null);
    	query.moveToFirst();
    	
    	final int count = query.getInt(0);
    	query.close();
    	
    	return count;
    }
    
	/**
	 * Removes only rows still locked with this batch's stamp. A row re-queued after the batch was
	 * taken has syncing 0 and a newer time, so it stays for the next batch. Example:
	 * getPendingJson(1, 5000) is followed by clearPending(1, 5000, ids).
	 */
	public void clearPending(int type, long now, JSONArray ids) {
		
		// remove the pending rows sent in this batch
		db.execSQL("delete from sync where _idP = 0 and type = " + type + " and _time = " + now + " and syncing = 1");
    }
    
    /**
     * Stores the server id on the item's own row, where lookupServerId later reads it when updates
     * and deletes are queued.
     */
    public void setServerId(long localId, int serverId, int itemType) {
    	String tableName = tableName(itemType);
    	if (tableName == null) {
    		tableName = "";
    	}
    	
    	db.execSQL("update " + tableName + " set _ser_id = " + serverId + " where _id = " + localId);
    }
    
    // remove the flagged rows sent in this batch
    public void clearDeleted(int type, long now, JSONArray deletedIds) {
    	// now must equal the value given to getDeletedJson for this batch.
    	db.execSQL("delete from sync where _idP = 1 and type = " + type + " and _time = " + now);
    }
    
    /**
     * Undoes a batch by its stamp. Update and delete rows unlock and are picked up by the next
     * getPendingJson, while create rows unlock into the _idP = 1 set.
     */
    public void releaseBatch(int type, long now) {
    	db.execSQL("update sync set syncing = 0 where (operation = 1 or operation = 2) and type = " + type + " and _time = " + now);
    	db.execSQL("update sync set syncing = 0, _idP = 1 where operation = 0 and type = " + type + " and _time = " + now);
    }

    /**
     * Returns the connection that every method here uses.
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }

}

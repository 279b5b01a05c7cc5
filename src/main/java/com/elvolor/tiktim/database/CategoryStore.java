/*
 * Keeps the categories table and its per-category counts in step with local edits, and records
 * each local change in a SyncQueue so it can later be sent to the server. All instances share one
 * static database handle and one static SyncQueue. Every method uses that static database, so
 * open() or the database-taking constructor must run first. The methods that queue sync entries
 * also need an earlier open(), because only open() creates the queue. Write methods also adjust
 * the CATEGORY counter through StaticsUpdater and set the changed flag.
 */
package com.elvolor.tiktim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.model.Tally;

import java.util.ArrayList;
import java.util.List;

public class CategoryStore {

	/**
	 * Static, so a handle assigned by any instance, through open() or the second constructor,
	 * replaces it for every instance.
	 */
	private static SQLiteDatabase database;

	/**
	 * Created by the first open() and kept afterwards, bound to that call's context and database.
	 */
	private static SyncQueue syncQueue;

	private DatabaseHelper dbHelper;

	private Context context;

	/**
	 * Set after local writes, though insertSyncedCategory leaves it alone; open() resets it and
	 * deleted.
	 */
	private boolean changed;

	private boolean deleted;

	public CategoryStore(Context context) {
		this.dbHelper = DatabaseHelper.getInstance(context);

		this.context = context;
	}

	/**
	 * Leaves dbHelper and context unset, so this instance only works on the given database: open()
	 * needs dbHelper and getAllWithDefaults needs the context.
	 */
	public CategoryStore(SQLiteDatabase database) {
		this.database = database;
	}

	public void open() {
		database = dbHelper.getWritableDb();

		if (syncQueue == null) {
			syncQueue = new SyncQueue(context, database);
		}

		changed = false;
		deleted = false;
	}

	/**
	 * Does nothing, so the shared connection stays open for other stores.
	 */
	public void close() {

	}

	/**
	 * Starts the list with two entries that have no category row. Id -1 counts every priority, and
	 * id 0 counts the priorities that have no category. Table rows follow in query order, so an
	 * empty table yields just these two entries.
	 */
	public List<Tally> getAllWithDefaults() {
		List<Tally> tallys = new ArrayList<Tally>();

		Cursor cursor = database.rawQuery("select * from categories", null);

		cursor.moveToFirst();

		PriorityDao priorityDao = new PriorityDao(context);

		priorityDao.initialize();

		Tally tallyAll = new Tally();
		Tally tallyMyNotes = new Tally();

		tallyAll.setTitle(context.getResources().getString(R.string.all));
		tallyAll.setId(-1L);
		tallyAll.setCount(priorityDao.countPriorities());
		tallys.add(tallyAll);

		tallyMyNotes.setTitle(context.getResources().getString(R.string.myNotes));
		tallyMyNotes.setId(0L);
		tallyMyNotes.setCount(priorityDao.countUncategorizedPriorities());
		tallys.add(tallyMyNotes);

		priorityDao.release();

		while (!cursor.isAfterLast()) {
			Tally tally = new Tally(cursor);

			tallys.add(tally);

			cursor.moveToNext();
		}

		cursor.close();

		return tallys;
	}

	public List<Tally> getAll() {
		List<Tally> tallys = new ArrayList<Tally>();

		Cursor cursor = database.rawQuery("select * from categories", null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			tallys.add(new Tally(cursor));

			cursor.moveToNext();
		}

		cursor.close();

		return tallys;
	}

	/**
	 * Ids 0 and -1 are the built-in entries from getAllWithDefaults and have no row. The server id
	 * is read before the update so that the queued entry carries it; for an id with no row, that
	 * read throws out of this method.
	 */
	public void incrementCount(long id) {
		if (id != 0 && id != -1) {
			Cursor cursor = database.rawQuery(
					"select _ser_id from categories where _id = " + id, null);

			cursor.moveToFirst();

			int serId = cursor.getInt(0);

			cursor.close();

			database.execSQL("update categories set _count = _count + 1 where _id = "
					+ id);

			syncQueue.queueUpdate(StaticsUpdater.CATEGORY, id, serId);

			changed = true;
		}
	}

	/**
	 * Same steps as incrementCount, but if reading the server id throws, as for an id with no row,
	 * the cursor is closed and nothing is updated or queued.
	 */
	public void decrementCount(long id) {
		if (id != 0 && id != -1) {
			Cursor cursor = database.rawQuery(
					"select _ser_id from categories where _id = " + id, null);

			cursor.moveToFirst();
			try {

				int serId = cursor.getInt(0);

				cursor.close();

				database.execSQL("update categories set _count = _count - 1 where _id = "
						+ id);

				syncQueue.queueUpdate(StaticsUpdater.CATEGORY, id, serId);

				changed = true;
			} catch (Exception e) {
				cursor.close();
			}
		}
	}

	/**
	 * The server id must be read before the row is deleted, because the queued delete still needs
	 * it. Afterwards the CATEGORY counter drops by one and PriorityDao resets the priorities that
	 * pointed at this category.
	 */
	public void deleteCategory(Tally tally) {
		Cursor cursor = database.rawQuery(
				"select _ser_id from categories where _id = " + tally.getId()
						+ " limit 1", null);

		cursor.moveToFirst();

		int serId = cursor.getInt(0);

		cursor.close();

		database.execSQL("delete from categories where _id = "
				+ tally.getId());

		syncQueue.queueDelete(StaticsUpdater.CATEGORY, tally.getId(),
				serId);

		StaticsUpdater
				.decrementCount(database, StaticsUpdater.CATEGORY);

		new PriorityDao(database).resetCategoryPriorities(tally);

		changed = true;
		deleted = true;
	}

	public void insertCategory(Tally tally) {
		ContentValues values = new ContentValues();

		// The caller supplies _id. The categories table has no primary key or generated id, so the
		// value is stored exactly as given.
		values.put("_id", tally.getId());
		values.put("_count", tally.getCount());
		values.put("title", tally.getTitle());
		values.put("_ser_id", tally.getServerId());

		database.insert("categories", String.valueOf(tally.getId()), values);

		StaticsUpdater.incrementCount(database, StaticsUpdater.CATEGORY);

		syncQueue.queueCreate(StaticsUpdater.CATEGORY, tally.getId());

		changed = true;
	}

	/**
	 * Same row insert and counter increment as insertCategory, but it queues nothing and leaves
	 * changed unset.
	 */
	public void insertSyncedCategory(Tally tally) {
		ContentValues values = new ContentValues();

		values.put("_id", tally.getId());
		values.put("_count", tally.getCount());
		values.put("title", tally.getTitle());
		values.put("_ser_id", tally.getServerId());

		database.insert("categories", String.valueOf(tally.getId()), values);

		StaticsUpdater.incrementCount(database, StaticsUpdater.CATEGORY);
	}

	/**
	 * Writes only the title; the queued update takes its server id from the tally, not from the
	 * stored row.
	 */
	public void updateCategory(Tally tally) {
		ContentValues values = new ContentValues();

		values.put("title", tally.getTitle());

		database.update("categories", values,
				"_id = " + tally.getId(), null);

		syncQueue.queueUpdate(StaticsUpdater.CATEGORY, tally.getId(),
				tally.getServerId());

		changed = true;
	}

	/**
	 * Returns an empty string when the query or read throws, which includes an id with no row. A
	 * row whose title is NULL returns null instead.
	 */
	public String getTitle(long id) {
		String title = "";
		Cursor cursor = null;

		try {
			cursor = database.rawQuery(
					"select title from categories where _id = " + id
							+ " limit 1", null);

			cursor.moveToFirst();

			title = cursor.getString(0);

			cursor.close();
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			title = "";
		}

		return title;
	}

	/**
	 * When no row matches or reading it throws, returns a new Tally() rather than null.
	 */
	public Tally findById(long id) {
		Tally tally = null;
		Cursor cursor = null;

		try {
			cursor = database.rawQuery(
					"select * from categories where _id = " + id + " limit 1",
					null);

			cursor.moveToFirst();

			tally = new Tally(cursor);

			cursor.close();
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			tally = new Tally();
		}

		return tally;
	}

	/**
	 * Like findById but keyed on the server id. Rows not yet synced keep the default _ser_id 0, so
	 * findBySerId(0) can return any one of them.
	 */
	public Tally findBySerId(int serId) {
		Tally tally = null;
		Cursor cursor = null;

		try {
			cursor = database.rawQuery(
					"select * from categories where _ser_id = " + serId
							+ " limit 1", null);

			cursor.moveToFirst();

			tally = new Tally(cursor);

			cursor.close();
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			tally = new Tally();
		}

		return tally;
	}

	/**
	 * Sets each category's _count to the number of priorities whose category_id equals its _id,
	 * queueing an update only for rows that differ. For example, a stored _count of 3 with 5
	 * matching priorities becomes 5 and is queued, while a row holding 0 with no priorities is
	 * left alone. Priorities under category_id 0 match no row and are never counted here.
	 */
	public void recalculateCounts() {
		Cursor cursor = database.rawQuery(
				"select _id, _count, _ser_id from categories", null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// Stored row values, compared against the real priority count
			class TalliedCategory {
				private long rowId;
				private int count;
				private int serId;

				private boolean matchesCount(int value) {
					return value == count;
				}
			}
			TalliedCategory tallied = new TalliedCategory();

			tallied.rowId = cursor.getLong(0);
			tallied.count = cursor.getInt(1);
			tallied.serId = cursor.getInt(2);

			Cursor rawCursor = database
					.rawQuery(
							"select count(*) from priorities where category_id = "
									+ tallied.rowId, null);

			rawCursor.moveToFirst();

			int count = rawCursor.getInt(0);

			rawCursor.close();

			if (!tallied.matchesCount(count)) {
				database.execSQL("update categories set _count = " + count
						+ " where _id = " + tallied.rowId);

				syncQueue.queueUpdate(StaticsUpdater.CATEGORY, tallied.rowId,
						tallied.serId);

				changed = true;
			}
			cursor.moveToNext();
		}
		cursor.close();
	}
}

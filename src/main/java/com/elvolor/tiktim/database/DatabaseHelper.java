/*
 * Creates, upgrades and hands out the app's single SQLite database. getInstance keeps one helper,
 * and getWritableDb caches one writable connection in a static field that the stores fetch in
 * their open() methods. close() is a no-op, so this class never closes that connection. onCreate
 * builds the full current schema and seeds one _statics row per object type, while onUpgrade
 * replays the add-column and add-table steps that bring older databases up to date. clearAllData
 * empties the data tables and zeroes their counters without dropping anything.
 */
package com.elvolor.tiktim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "db1";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs.
	 * The new schema change then belongs both in onUpgrade and in onCreate.
	 */
	private static final int VERSION = 5;

	/**
	 * Static cache for getWritableDb, set on the first call and reused afterwards.
	 */
	private static SQLiteDatabase database;

	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Builds the helper on the first call with that call's context and returns the same helper
	 * afterwards, ignoring later contexts.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	/**
	 * Adds the column, then fills it day by day. Each row's done_tasks becomes the count of tasks
	 * with done = 1 whose _due_date equals its _date, so two finished tasks on a date give 2. The
	 * column has no default, so only this loop sets values.
	 */
	private void addDoneTasksToDays(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE days ADD COLUMN done_tasks INTEGER;");

		Cursor cursorDays = db.rawQuery("select _date from days", null);

		cursorDays.moveToFirst();
		while (!cursorDays.isAfterLast()) {
			Cursor cursorTasks = db
					.rawQuery("select count(*) from tasks where done = 1 and _due_date = "
							+ cursorDays.getInt(0), null);
			cursorTasks.moveToFirst();

			int count = cursorTasks.getInt(0);

			cursorTasks.close();

			db.execSQL("update days set done_tasks = " + count
					+ " where _date = " + cursorDays.getInt(0));

			cursorDays.moveToNext();
		}
		cursorDays.close();
	}

	private void addLsmToStatics(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE _statics ADD COLUMN lsm INTEGER;");
	}

	public static String notNullIntDefaultOne() {
		return "INTEGER NOT NULL DEFAULT 1";
	}

	/**
	 * Every existing task receives the same fixed _target_date value.
	 */
	private void addTargetDateToTasks(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE tasks ADD COLUMN _target_date INTEGER;");

		db.execSQL("update tasks set _target_date = 2440588");
	}

	/**
	 * Existing priorities get category_id 0, the id CategoryStore gives its built-in uncategorized
	 * entry, and _statics gains the CATEGORY row that onCreate seeds for new installs.
	 */
	private void addCategoriesTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE categories ( _id  LONG NOT NULL, title TEXT, _ser_id INTEGER DEFAULT 0, _count INTEGER NOT NULL DEFAULT 0);");

		db.execSQL("insert into _statics (object) VALUES ('CATEGORY')");

		db.execSQL("ALTER TABLE priorities ADD COLUMN category_id LONG;");

		db.execSQL("update priorities set category_id = 0");
	}

	/**
	 * Later calls return the cached connection, which stays open because close() is overridden to
	 * do nothing.
	 */
	public SQLiteDatabase getWritableDb() {
		if (database == null) {
			database = this.getWritableDatabase();
		}

		return database;
	}

	/**
	 * Deletes rows but keeps the tables and the six _statics rows, resetting their num and
	 * last_server_id while leaving lsm as it is. The trailing close() does nothing.
	 */
	public void clearAllData() {
		SQLiteDatabase db = getWritableDatabase();

		db.execSQL("delete from priorities");
		db.execSQL("delete from sync");
		db.execSQL("delete from tasks");
		db.execSQL("delete from events");
		db.execSQL("delete from event_alarms");
		db.execSQL("delete from goals");
		db.execSQL("delete from days");
		db.execSQL("delete from categories");

		db.execSQL("update _statics set num = 0, last_server_id = 0 where object = 'PRIORITY'");
		db.execSQL("update _statics set num = 0, last_server_id = 0 where object = 'TASK'");
		db.execSQL("update _statics set num = 0, last_server_id = 0 where object = 'EVENT'");
		db.execSQL("update _statics set num = 0, last_server_id = 0 where object = 'ALARM'");
		db.execSQL("update _statics set num = 0, last_server_id = 0 where object = 'GOAL'");
		db.execSQL("update _statics set num = 0, last_server_id = 0 where object = 'CATEGORY'");

		close();
	}

	/**
	 * Does nothing, so the shared database stays open.
	 */
	@Override
	public synchronized void close() {
	}

	/**
	 * Builds the current schema directly for a new install. The upgrade steps add several of these
	 * columns without the NOT NULL defaults given here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE sync ( _id LONG NOT NULL, type INTEGER NOT NULL, operation INTEGER NOT NULL, syncing INTEGER DEFAULT 0, _idP INTEGER DEFAULT 0, _time LONG NOT NULL);");
		db.execSQL("CREATE TABLE priorities ( _id LONG PRIMARY KEY, title TEXT NOT NULL, priority INTEGER NOT NULL, color INTEGER NOT NULL, description TEXT, _last_modified INTEGER NOT NULL, _ser_id INTEGER DEFAULT 0, category INTEGER DEFAULT 0, category_id LONG DEFAULT 0);");
		db.execSQL("CREATE TABLE tasks ( _id LONG PRIMARY KEY, goal_id LONG NOT NULL, type INTEGER NOT NULL, priority INTEGER NOT NULL, reminder INTEGER MOT MULL, notified INTEGER NOT NULL DEFAULT 0, done INTEGER NOT NULL, title TEXT NOT NULL,location TEXT, description TEXT, _due_date INTEGER NOT NULL, _due INTEGER NOT NULL, _done INTEGER, _ser_id INTEGER DEFAULT 0, _last_modified INTEGER NOT NULL, _target_date INTEGER NOT NULL DEFAULT 0 );");
		db.execSQL("CREATE TABLE events ( _id LONG PRIMARY KEY, user_id TEXT, all_day_event INTEGER NOT NULL, type INTEGER NOT NULL, repetition INTEGER NOT NULL, title TEXT NOT NULL, location TEXT, people TEXT, description TEXT, _begin INTEGER NOT NULL, _end INTEGER NOT NULL, _begin_date INTEGER NOT NULL, _end_date INTEGER NOT NULL, _target_date INTEGER NOT NULL, _last_modified INTEGER NOT NULL, _ser_id INTEGER DEFAULT 0, reminder INTEGER NOT NULL );");
		db.execSQL("CREATE TABLE event_alarms ( _id LONG PRIMARY KEY, event_id LONG NOT NULL, _time INTEGER NOT NULL, before INTEGER, repetition INTEGER NOT NULL, _target_date INTEGER, _ser_id INTEGER DEFAULT 0, notified INTEGER DEFAULT 0);");
		db.execSQL("CREATE TABLE goals ( _id LONG PRIMARY KEY, title TEXT, description TEXT, tasks INTEGER DEFAULT 0, done_tasks INTEGER DEFAULT 0, _create INTEGER NOT NULL, _begin INTEGER NOT NULL, _end INTEGER NOT NULL, _done INTEGER NOT NULL, _begin_date INTEGER NOT NULL, _end_date INTEGER NOT NULL, _done_date INTEGER NOT NULL, _ser_id INTEGER DEFAULT 0, _last_modified INTEGER NOT NULL );");
		db.execSQL("CREATE TABLE days ( _date INTEGER PRIMARY KEY, tasks INTEGER NOT NULL DEFAULT 1, events LONG NOT NULL DEFAULT 0, done_tasks INTEGER NOT NULL DEFAULT 0);");
		db.execSQL("CREATE TABLE _statics ( object TEXT, num INTEGER NOT NULL DEFAULT 0, last_server_id INTEGER NOT NULL DEFAULT 0, lsm INTEGER NOT NULL DEFAULT 0);");
		db.execSQL("CREATE TABLE categories ( _id  LONG NOT NULL, title TEXT, _ser_id INTEGER DEFAULT 0, _count INTEGER NOT NULL DEFAULT 0);");

		// One counter row per object type; clearAllData resets exactly these six names.
		db.execSQL("insert into _statics (object) VALUES ('PRIORITY')");
		db.execSQL("insert into _statics (object) VALUES ('TASK')");
		db.execSQL("insert into _statics (object) VALUES ('EVENT')");
		db.execSQL("insert into _statics (object) VALUES ('ALARM')");
		db.execSQL("insert into _statics (object) VALUES ('GOAL')");
		db.execSQL("insert into _statics (object) VALUES ('CATEGORY')");
	}

	/**
	 * Each case applies every migration from the old version onward.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases end with break instead of falling through, so each lists its remaining steps in
		// order; for example, oldVersion 3 runs addTargetDateToTasks and then addCategoriesTable.
		// A later migration has to be appended to every case and get a case of its own.
		switch (oldVersion) {
		case 1:
			addDoneTasksToDays(db);
			addLsmToStatics(db);
			addTargetDateToTasks(db);
			addCategoriesTable(db);
			break;
		case 2:
			addLsmToStatics(db);
			addTargetDateToTasks(db);
			addCategoriesTable(db);
			break;
		case 3:
			addTargetDateToTasks(db);
			addCategoriesTable(db);
			break;
		case 4:
			addCategoriesTable(db);
			break;
		// oldVersion 5 or any other value runs nothing.
		default:
			break;
		}
	}
}

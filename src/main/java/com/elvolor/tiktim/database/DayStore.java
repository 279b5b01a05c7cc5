package com.elvolor.tiktim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvolor.tiktim.model.Progress;
import com.elvolor.tiktim.model.Schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps per-date task and done-task counters that addTask, updateTask and removeTask adjust one
 * step at a time.
 */
public class DayStore {
	private static SQLiteDatabase database;

	private DatabaseHelper dbHelper;

	public DayStore(Context context) {
		this.dbHelper = DatabaseHelper.getInstance(context);
	}

	public DayStore(SQLiteDatabase database) {
		this.database = database;
	}

	public void open() {
		database = dbHelper.getWritableDb();
	}

	public void close() {

	}

	private void deleteEmptyDayByCount(Schedule schedule) {
		String stmt = "delete from days where tasks = 0 and _date = "
				+ schedule.getSavedDueDay();

		database.execSQL(stmt);
	}

	private void deleteEmptyDayByDate(Schedule schedule) {
		String stmt = "delete from days where tasks = 0 and _date = "
				+ schedule.getDueTime().toJulianDay();

		database.execSQL(stmt);
	}

	/**
	 * Skipped when the due time is 0. A new row takes tasks 1 from the schema default, so the
	 * first task on a date with done 1 gives tasks 1 and done_tasks 1.
	 */
	public void addTask(Schedule schedule) {

		if (schedule.getDueTime().getMillis() != 0) {
			SQLiteStatement stmt = database
					.compileStatement("update days set tasks = tasks + 1, done_tasks = done_tasks + "
							+ schedule.getDone()
							+ " where _date = "
							+ schedule.getDueTime().toJulianDay());

			int count = stmt.executeUpdateDelete();

			// No row for that day yet
			if (count == 0) {
				database.execSQL("insert into days ( _date, done_tasks ) VALUES ( "
						+ schedule.getDueTime().toJulianDay()
						+ ", "
						+ schedule.getDone() + " )");
			}
		}
	}

	/**
	 * The SET clause is built piece by piece, and a comma is needed only when the tasks term is
	 * already there. When the due day changed, the getSavedDueDay() day loses one task here.
	 * addTask then counts the task on the due date, and the first row is removed if it is
	 * empty.
	 */
	public void updateTask(Schedule schedule) {

		boolean changed = false;

		String stmt = "update days set";

		boolean dateChanged = schedule.isDueDayChanged();

		if (dateChanged) {
			stmt += " tasks = tasks - 1";
			changed = true;
		}

		boolean doneChanged = schedule.isDoneChanged();

		if (doneChanged) {
			if (dateChanged && schedule.getSavedDone() == 1) {
				stmt += ", done_tasks = done_tasks - 1";

				changed = true;
			} else if (!dateChanged && schedule.getSavedDone() == 1) {
				stmt += " done_tasks = done_tasks - 1";

				changed = true;
			} else if (!dateChanged && schedule.getSavedDone() == 0) {
				stmt += " done_tasks = done_tasks + 1";

				changed = true;
			}
		} else if (dateChanged && schedule.getSavedDone() == 1) {
			stmt += ", done_tasks = done_tasks - 1";
		}

		if (changed) {
			stmt += " where _date = " + schedule.getSavedDueDay();

			database.execSQL(stmt);
		}

		if (dateChanged) {
			addTask(schedule);
			deleteEmptyDayByCount(schedule);
		}

	}

	/**
	 * done_tasks drops by getSavedDone(). The row is then deleted under either date key once
	 * tasks reaches 0.
	 */
	public void removeTask(Schedule schedule) {
		String stmt = "update days set tasks = tasks - 1, done_tasks = done_tasks - "
				+ schedule.getSavedDone()
				+ " where _date = "
				+ schedule.getSavedDueDay();

		database.execSQL(stmt);

		deleteEmptyDayByCount(schedule);
		deleteEmptyDayByDate(schedule);
	}

	public List<Progress> getAllStats() {
		List<Progress> stats = new ArrayList<Progress>();

		Cursor cursor = database
				.rawQuery(
						"select _date, tasks, done_tasks from days where tasks != 0",
						null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			stats.add(new Progress(cursor.getInt(0), cursor.getInt(1), cursor
					.getInt(2)));
			cursor.moveToNext();
		}

		cursor.close();

		return stats;
	}

	/**
	 * Rebuilds both counters from the tasks table. Rows left at zero tasks stay, but getAllStats
	 * hides them.
	 */
	public void recalculateDays() {
		Cursor cursor = database
				.rawQuery("select _date, tasks, done_tasks from days", null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {

			// Stored row values, compared against the real task counts
			class CountedDay {
				private int date;
				private int tasks;
				private int doneTasks;

				private boolean matches(int tasks, int doneTasks) {
					return (tasks == this.tasks && doneTasks == this.doneTasks);
				}
			}

			CountedDay counted = new CountedDay();

			counted.date = cursor.getInt(0);
			counted.tasks = cursor.getInt(1);
			counted.doneTasks = cursor.getInt(2);

			Cursor realCursor = database
					.rawQuery(
							"select count(*) from tasks where _due_date = "
									+ counted.date, null);

			realCursor.moveToFirst();

			int tasks = realCursor.getInt(0);

			realCursor.close();

			realCursor = database
					.rawQuery(
							"select count(*) from tasks where _due_date = "
									+ counted.date + " and done = 1", null);

			realCursor.moveToFirst();

			int doneTasks = realCursor.getInt(0);

			realCursor.close();

			if (!counted.matches(tasks, doneTasks)) {
				database.execSQL("update days set tasks = " + tasks
						+ ", done_tasks = " + doneTasks
						+ " where _date = " + counted.date);
			}

			cursor.moveToNext();
		}

		cursor.close();
	}
}

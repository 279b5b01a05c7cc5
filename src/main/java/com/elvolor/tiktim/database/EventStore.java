/*
 * Stores events in the events table and keeps their alarms, counts and sync entries in step. Most
 * writes change the row, adjust the EVENT count through StaticsUpdater, queue a SyncQueue entry
 * and pass the event's alarms to AlarmStore. The database handle, the AlarmStore and the SyncQueue
 * are static and shared by every instance. open() reassigns the handle but creates the other two
 * on first use only, so they stay bound to the database of the first open. Reads turn a row into a
 * Plan for one occurrence, given as a 1-based repetition index derived from a Julian day.
 */
package com.elvolor.tiktim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Database interface for events.
 */
public class EventStore {
    private Context context;
    private DatabaseHelper dbHelper;
    /**
     * Both flags are cleared by open and set by writes through insertEvent, updateEvent and
     * removeEvent.
     */
    private boolean eventsChanged;
    private boolean alarmsChanged;

    private static SQLiteDatabase database;
    private static AlarmStore alarmStore;
    private static SyncQueue changeLog;

    /**
     * Sets only the shared static handle; context and dbHelper stay null, so open() cannot be used
     * from this instance.
     */
    public EventStore(SQLiteDatabase db) {
        database = db;
    }

    public EventStore (Context context){
        this.context = context;
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Remove an event from the store.
     */
    private void removeEvent(Plan event) {
        // The server id is read first because the row is deleted next. AlarmStore then cancels,
        // counts and queues each of the event's alarms before the event's own delete is queued.
        Cursor cursor = database.rawQuery("select _ser_id from events where _id = "
                + event.getId() + " limit 1", null);
        cursor.moveToFirst();
        int serverId = cursor.getInt(0);
        cursor.close();
        database.delete("events", "_id = " + event.getId(), null);
        StaticsUpdater.decrementCount(database, StaticsUpdater.EVENT);
        alarmStore.deleteAlarmsFor(event);
        changeLog.queueDelete(StaticsUpdater.EVENT, event.getId(), serverId);
        eventsChanged = true;
        alarmsChanged = true;
    }

    /**
     * Load an event by its serial number.
     */
    public Plan loadEventBySerial(int serial) {
        Plan plan;
        Cursor cursor = null;

        // On any exception the cursor is closed and an empty Plan is returned; the index 1 asks
        // for the first occurrence.
        try {
            cursor = database.rawQuery("select * from events where _ser_id = "
                    + serial + " limit 1", null);
            cursor.moveToFirst();

            plan = new Plan(cursor, 1);

            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            plan = new Plan();
        }

        return plan;
    }

    /**
     * Same as loadEventBySerial, but matches the local _id, also at occurrence 1.
     */
    public Plan loadEvent(long id) {
        Plan plan;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("select * from events where _id = "
                    + id + " limit 1", null);
            cursor.moveToFirst();

            plan = new Plan(cursor, 1);

            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            plan = new Plan();
        }

        return plan;
    }

    /**
     * Load an event with its alarms, at the repetition that matches the given date.
     */
    public Plan loadEventOccurrence(long eventId, int julianDay, boolean openView) {
        Plan plan;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("select * from events where _id = "
                    + eventId + " limit 1", null);
            cursor.moveToFirst();

            int interval = cursor.getInt(cursor.getColumnIndex("repetition"));
            int startDate = cursor.getInt(cursor.getColumnIndex("_begin_date"));

            // Moves julianDay to the first occurrence start on or after it. For example, start
            // 100, interval 7, day 105 gives 107, and day 107 gives 107. A non-repeating event
            // (interval 0) keeps the day.
            if (openView) {
                if (julianDay <= startDate)
                    julianDay = startDate;
                else if (interval > 0)
                    julianDay = startDate + ((julianDay - startDate + interval - 1) / interval) * interval;
            }

            // Gives the 1-based occurrence whose start is on or before julianDay. With start 100
            // and interval 7, day 107 gives 2 and day 106 gives 1; a non-repeating event is always
            // occurrence 1.
            int repetitionIndex = (interval > 0) ? ((julianDay - startDate + interval) / interval) : 1;

            plan = new Plan(cursor, repetitionIndex);
            // Needs the static alarmStore, so open() must have run first; otherwise the exception
            // path returns an empty Plan.
            alarmStore.loadAlarmsFor(plan);

            cursor.close();
        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
            plan = new Plan();
        }

        return plan;
    }

    public void open(){
        database = dbHelper.getWritableDb();
        // alarmStore and changeLog are created once for all instances; later opens change database
        // but not the handle those two hold.
        if (alarmStore == null)
            alarmStore = new AlarmStore(context, database);
        if (changeLog == null)
            changeLog = new SyncQueue(context, database);
        alarmsChanged = eventsChanged = false;
    }

    /**
     * Does nothing, so the shared database stays open for the static stores.
     */
    public void close(){}

    /**
     * Insert an event into the store.
     */
    public void insertEvent(Plan event) {
        ContentValues values = new ContentValues();
        values.put("_id", event.getId());
        values.put("user_id", event.getUserId());
        values.put("all_day_event", event.getAllDay());
        values.put("type", event.getType());
        values.put("repetition", event.getRepetition());
        values.put("title", event.getTitle());
        values.put("location", event.getLocation());
        values.put("people", event.getPeople());
        values.put("description", event.getDescription());
        values.put("_begin", event.getStartTime().getUnixTime());
        values.put("_end", event.getEndTime().getUnixTime());
        values.put("_begin_date", event.getStartTime().toJulianDay());
        values.put("_end_date", event.getEndTime().toJulianDay());
        values.put("_target_date", event.getRepeatUntil().toJulianDay());
        // _last_modified records the time of this write, not a value taken from the event.
        values.put("_last_modified", new CalendarDate().getUnixTime());
        values.put("reminder", event.getReminder());

        database.insert("events", String.valueOf(event.getId()), values);
        StaticsUpdater.incrementCount(database, StaticsUpdater.EVENT);
        // AlarmStore inserts, counts, queues and schedules each alarm before the event's own
        // create is queued.
        for(Session alarm : event.getAlarms()){
            alarmStore.insertAlarm(alarm);
            alarmsChanged = true;
        }

        changeLog.queueCreate(StaticsUpdater.EVENT, event.getId());
        eventsChanged = true;
    }

    /**
     * kind 1 ends the repetition on the day before the end time's Julian day (end day 200 gives
     * 199), marks every alarm for update and rewrites the event through updateEvent. kind 2
     * removes the event with its alarms, and any other kind does nothing.
     */
    public void applyChange(Plan event, int kind){
        switch (kind) {
            case 1:
                event.getRepeatUntil().setJulianDay(event.getEndTime().toJulianDay() - 1);
                for (Session alarm : event.getAlarms())
                    event.getAlarmStates().put(alarm, 1);
                event.reset();
                updateEvent(event);
                break;

            case 2:
                removeEvent(event);
                break;
        }
    }


    /**
     * Load a list of events from the store for a given date.
     */
    public List<Plan> listEventsOn(int julianDay) {
        List<Plan> result = new ArrayList<Plan>();

        // The SQL keeps only events that began on or before the day and whose repeat-until day has
        // not passed; the loop then tests the day against the matching occurrence.
        Cursor cursor = database.rawQuery("select * from events where _target_date >= "
                + julianDay + " and _begin_date <= " + julianDay, null);
        cursor.moveToFirst();

        // Loop over all of the events.
        while (!cursor.isAfterLast()) {
            int repetition = cursor.getInt(cursor.getColumnIndex("repetition"));
            int begin_date = cursor.getInt(cursor.getColumnIndex("_begin_date"));
            int end_date = cursor.getInt(cursor.getColumnIndex("_end_date"));
            if (repetition > 0) {
                // With begin 100, end 102 and repetition 7, day 108 gives index (8+7)/7 = 2 and
                // the occurrence runs 107 to 109, so the event is listed. Day 111 also gives 2 and
                // falls outside. Only the latest occurrence starting on or before the day is
                // tested.
                int repetitionIndex = (julianDay - begin_date + repetition) / repetition;
                // If the event is a repeating event, shift the start date and end date by the
                // repetition index and check the date against them.
                if (julianDay >= (begin_date + (repetitionIndex - 1) * repetition)
                        && julianDay <= (end_date + (repetitionIndex - 1) * repetition))
                    result.add(new Plan(cursor, repetitionIndex));
            } else {
                // Add the event if it's within the start date and the end date of the event.
                if (julianDay >= begin_date && julianDay <= end_date)
                    result.add(new Plan(cursor, 1));
            }

            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }


    /**
     * Like insertEvent, but also stores _ser_id, leaves the alarms and the change log alone and
     * sets no change flag.
     */
    public void insertEventRecord(Plan event){
        ContentValues values = new ContentValues();
        values.put("_id", event.getId());
        values.put("user_id", event.getUserId());
        values.put("all_day_event", event.getAllDay());
        values.put("type", event.getType());
        values.put("repetition", event.getRepetition());
        values.put("reminder", event.getReminder());
        values.put("title", event.getTitle());
        values.put("location", event.getLocation());
        values.put("people", event.getPeople());
        values.put("_ser_id", event.getServerId());
        values.put("description", event.getDescription());
        values.put("_begin", event.getStartTime().getUnixTime());
        values.put("_end", event.getEndTime().getUnixTime());
        values.put("_begin_date", event.getStartTime().toJulianDay());
        values.put("_end_date", event.getEndTime().toJulianDay());
        values.put("_target_date", event.getRepeatUntil().toJulianDay());
        values.put("_last_modified", new CalendarDate().getUnixTime());

        database.insert("events", String.valueOf(event.getId()), values);
        StaticsUpdater.incrementCount(database, StaticsUpdater.EVENT);
    }


    public int countEvents() {
        // open() also reassigns the shared handle and clears both change flags; the close() that
        // follows does nothing.
        open();
        int count;
        Cursor cursor = database.rawQuery("select count(*) from events", null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        close();
        return count;
    }

    public void updateEvent(Plan event) {
        ContentValues values = new ContentValues();
        values.put("all_day_event", event.getAllDay());
        values.put("type", event.getType());
        values.put("repetition", event.getRepetition());
        values.put("title", event.getTitle());
        values.put("location", event.getLocation());
        values.put("people", event.getPeople());
        values.put("description", event.getDescription());
        // The stored dates come from the base start and end, not getStartTime/getEndTime. _id, user_id and
        // _ser_id are left unchanged.
        values.put("_begin", event.getBaseStart().getUnixTime());
        values.put("_end", event.getBaseEnd().getUnixTime());
        values.put("_begin_date", event.getBaseStart().toJulianDay());
        values.put("_end_date", event.getBaseEnd().toJulianDay());
        values.put("_target_date", event.getRepeatUntil().toJulianDay());
        values.put("_last_modified", new CalendarDate().getUnixTime());
        values.put("reminder", event.getReminder());

        database.update("events",
                values, "_id = " + event.getId(), null);

        // _ser_id is read back after the update because the queued update needs it.
        Cursor cursor = database.rawQuery("select _ser_id from events where _id = "
                + event.getId() + " limit 1", null);
        cursor.moveToFirst();
        int serverId = cursor.getInt(0);
        cursor.close();
        changeLog.queueUpdate(StaticsUpdater.EVENT, event.getId(), serverId);
        eventsChanged = true;

        for(Map.Entry<Session, Integer> e : event.getAlarmStates().entrySet()){
            Session alarm = e.getKey();
            // State 0 inserts, 1 updates and 2 deletes through AlarmStore. Other values are
            // skipped, though alarmsChanged is still set.
            switch (e.getValue()) {
                case 0:
                    alarmStore.insertAlarm(alarm);
                    break;
                case 1:
                    alarmStore.updateAlarm(alarm);
                    break;
                case 2:
                    alarmStore.deleteAlarm(alarm);
                    break;
            }
            alarmsChanged = true;
        }

        // When the repetition or base start differs from the values recorded at load, every alarm
        // in getAlarms is rewritten and rescheduled, so an alarm already marked 1 above is updated
        // twice.
        if ((event.getRepetition() != event.getLoadedRepetition()) ||
                (event.getBaseStart().getMillis() != event.getLoadedBaseStart().getMillis())) {
            for (Session alarm : event.getAlarms()){
                alarmStore.updateAlarm(alarm);
            }
            alarmsChanged = true;
        }
    }
}

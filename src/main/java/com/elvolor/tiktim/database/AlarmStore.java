/*
 * Keeps alarm rows of the event_alarms table in step with the system AlarmManager: each insert or
 * update writes the row and then schedules a broadcast to Receiver, and each delete cancels that
 * broadcast. Inserts, updates and deletes also adjust the ALARM count through StaticsUpdater. All
 * but insertAlarmRecord queue a SyncQueue entry keyed by the alarm id, and updates and deletes
 * also pass its _ser_id. The change log and the alarm manager used for cancelling are set only by
 * the constructor taking a Context and a database. The Context-only constructor needs open()
 * before any query.
 */
package com.elvolor.tiktim.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.elvolor.tiktim.Receiver;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.model.Plan;
import com.elvolor.tiktim.model.Session;

public class AlarmStore {
    private SQLiteDatabase database;
    /**
     * Receives create, update and delete entries; null unless the Context-and-database constructor
     * ran.
     */
    private SyncQueue changeLog;
    private DatabaseHelper dbHelper;
    private Context context;
    /**
     * Read only by cancelAlarm; the scheduling methods fetch the service from context on each
     * call.
     */
    private AlarmManager alarmManager;

    /**
     * Leaves context, change log and alarm manager null, so any method that schedules, cancels or
     * queues changes needs another constructor; the journal flag is not read.
     */
    public AlarmStore(SQLiteDatabase db, boolean journal) {
        database = db;
    }

    public AlarmStore (Context context){
        dbHelper = DatabaseHelper.getInstance(context);
        this.context = context;
    }

    public AlarmStore(Context context, SQLiteDatabase db){
        database = db;
        this.context = context;
        changeLog = new SyncQueue(context, db);
        alarmManager = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Schedule an alarm.
     */
    private void scheduleAlarm(AlarmManager alarmManager, long alarmId, long eventId, long timestamp, int interval) {
        long now = new CalendarDate().getMillis();

        // The extras carry the event id and the alarm id to Receiver. The request code plus
        // FLAG_UPDATE_CURRENT means a pending intent already holding that code gets its extras
        // replaced rather than a second alarm being added.
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("id", eventId);
        intent.putExtra("alarmId", alarmId);
        intent.putExtra("et", 1);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode(alarmId),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // interval is in days, and zero means a one-shot alarm. A one-shot alarm is set only while
        // its time is still in the future, so past ones are dropped without notice.
        if (interval == 0) {
            if (timestamp > now ) {
                // On API 23 and up setExactAndAllowWhileIdle fires even in Doze, API 19 to 22 use
                // setExact because set may be batched there, and older releases get plain set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);

                else
                    alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingIntent);
            }
        } else {
            // Days to milliseconds; for example an interval of 3 gives 259200000.
            long period = 86400000L * interval;
            // Steps the first trigger forward by whole periods until it is no longer before now,
            // keeping the original time of day; a daily alarm 2.5 days overdue moves forward three
            // periods and lands half a day ahead.
            while (timestamp < now) {
                timestamp = new CalendarDate(timestamp + period).getMillis();
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timestamp, period, pendingIntent);
        }
    }

    /**
     * Request code made from the last nine digits of the alarm id.
     */
    private int requestCode(long id) {
        // Integer division gives the remainder by 10^9, so 12345678901 yields 345678901 and always
        // fits an int; a negative id yields a negative code, for example -12345678901 gives
        // -345678901.
        return (int) (id - (id / 1000000000L) * 1000000000L);
    }

    /**
     * Schedules the same way as scheduleAlarm, but reads event id, time and repetition from the
     * Session and takes the request code from its getRequestCode.
     */
    private void scheduleAlarmFor(Session alarm) {
        AlarmManager manager =
                (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra("id", alarm.getEventId());
        intent.putExtra("alarmId", alarm.getId());
        intent.putExtra("et", 1);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, alarm.getRequestCode(),
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarm.getRepetition() == 0) {
            if (alarm.getTime().getMillis() > new CalendarDate().getMillis()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                    manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTime().getMillis(), pendingIntent);
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
                    manager.setExact(AlarmManager.RTC_WAKEUP, alarm.getTime().getMillis(), pendingIntent);
                else
                manager.set(AlarmManager.RTC_WAKEUP, alarm.getTime().getMillis(), pendingIntent);
            }
        } else {
            // Converts the repetition in days to milliseconds.
            long interval = alarm.getRepetition() * 24L * 60 * 60 * 1000;
            // The alarm's time is advanced in place, so the Session holds the new time
            // afterwards. Callers write _time before scheduling, so the stored value keeps the
            // original time.
            while (alarm.getTime().getMillis() < new CalendarDate().getMillis())
                alarm.getTime().setMillis(alarm.getTime().getMillis() + interval);

            manager.setRepeating(AlarmManager.RTC_WAKEUP,alarm.getTime().getMillis(),
                    interval, pendingIntent);
        }
    }

    /**
     * Cancel a given alarm.
     */
    private void cancelAlarm(Session alarm) {
        // No extras are set because PendingIntent matching ignores extras; only the Receiver
        // component and the request code have to equal those used when scheduling.
        Intent intent = new Intent(context, Receiver.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                alarm.getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Load an alarm by its serial number.
     */
    public Session loadAlarmBySerial(int serial) {
        Session alarm;
        // Any exception from the query or from building the Session falls back to new Session(1L),
        // so callers receive an object and never null.
        try {
            Cursor cursor = database.rawQuery("select * from event_alarms where _ser_id = "
                    + serial + " limit 1", null);
            cursor.moveToFirst();

            alarm = new Session(cursor);

            cursor.close();
        } catch (Exception e) {
            alarm = new Session(1L);
        }

        return alarm;
    }

    /**
     * Same as loadAlarmBySerial, but matches the local _id.
     */
    public Session loadAlarm(long id) {
        Session alarm;
        try {
            Cursor cursor = database.rawQuery("select * from event_alarms where _id = "
                    + id + " limit 1", null);
            cursor.moveToFirst();

            alarm = new Session(cursor);

            cursor.close();
        } catch (Exception e) {
            alarm = new Session(1L);
        }

        return alarm;
    }

    /**
     * Needs dbHelper, which only the Context-only constructor sets.
     */
    public void open(){
        database = dbHelper.getWritableDb();
    }

    /**
     * Load all the alarms of an event into it.
     */
    public void loadAlarmsFor(Plan event) {
        Cursor cursor = database.rawQuery("select * from event_alarms where event_id = " + event.getId(), null);
        // With no matching rows, isAfterLast is already true and no alarm is added.
        cursor.moveToFirst();
        // Appends to the event's existing alarms, so loading twice duplicates the alarms.
        while (!cursor.isAfterLast()) {
            Session alarm = new Session(cursor);
            event.getAlarms().add(alarm);
            cursor.moveToNext();
        }
        cursor.close();
    }

    public void close() {
        // Needs dbHelper as well, so it works only after the Context-only constructor.
        dbHelper.close();
    }

    /**
     * Insert an alarm for an event into the store.
     */
    public void insertAlarm(Session alarm) {
        ContentValues values = new ContentValues();
        // _id comes from getId and event_id from getEventId.
        values.put("_id", alarm.getId());
        values.put("event_id", alarm.getEventId());
        // _time holds Unix seconds, which rescheduleAll multiplies by 1000; _target_date holds the
        // repeat-until date as a Julian day, which rescheduleAll uses to skip expired alarms.
        values.put("_time", alarm.getTime().getUnixTime());
        values.put("before", alarm.getMinutesBefore());
        values.put("repetition", alarm.getRepetition());
        values.put("_target_date", alarm.getRepeatUntil().toJulianDay());

        database.insert("event_alarms", alarm.getId() + "", values);
        StaticsUpdater.incrementCount(database, StaticsUpdater.ALARM);
        // The queued create carries only the local id, while updates and deletes also pass the
        // _ser_id read from the row.
        changeLog.queueCreate(StaticsUpdater.ALARM, alarm.getId());

        scheduleAlarmFor(alarm);
    }

    /**
     * Remove all the alarms for an event from the store.
     */
    public void deleteAlarmsFor(Plan event) {
        // Rows are read before the bulk delete below because each queued delete needs its _ser_id.
        Cursor cursor = database.rawQuery("select _id, _ser_id from event_alarms where event_id = " + event.getId(), null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            // A Session holding only the event id and the alarm id is passed to cancelAlarm, which
            // reads only its request code.
            Session alarm = new Session(event.getId());
            alarm.setId(cursor.getLong(0));
            changeLog.queueDelete(StaticsUpdater.ALARM, cursor.getLong(0), cursor.getInt(1));
            StaticsUpdater.decrementCount(database, StaticsUpdater.ALARM);
            cancelAlarm(alarm);
            cursor.moveToNext();
        }
        cursor.close();

        // One statement removes all of the event's rows once every alarm has been queued, counted
        // and cancelled.
        database.delete("event_alarms", "event_id = " + event.getId(), null);
    }

    /**
     * Unlike insertAlarm, this also stores _ser_id and queues nothing in the change log; the count
     * is still raised and the alarm still scheduled.
     */
    public void insertAlarmRecord(Session alarm){
        ContentValues values = new ContentValues();
        values.put("_id", alarm.getId());
        values.put("event_id", alarm.getEventId());
        values.put("_time", alarm.getTime().getUnixTime());
        values.put("before", alarm.getMinutesBefore());
        values.put("repetition", alarm.getRepetition());
        values.put("_ser_id", alarm.getServerId());
        values.put("_target_date", alarm.getRepeatUntil().toJulianDay());

        database.insert("event_alarms", alarm.getId() + "", values);
        StaticsUpdater.incrementCount(database, StaticsUpdater.ALARM);
        scheduleAlarmFor(alarm);

    }

    /**
     * Reschedule all the alarms currently in the store.
     */
    public void rescheduleAll() {
        // Alarms whose _target_date lies before today are skipped, so expired repeating alarms are
        // not set again.
        int julianDay = new CalendarDate().toJulianDay();

        AlarmManager alarmManager =
                (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));

        Cursor cursor = database.rawQuery("select _id, event_id, _time, repetition from event_alarms where _target_date >= " + julianDay, null);
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false) {
            // _time is stored in seconds; for example 86400 becomes 86400000 ms.
            long timestamp = 1000L * cursor.getInt(2);

            // Each alarm's request code comes from requestCode(_id), so rescheduling replaces a
            // pending intent that already holds that code.
            scheduleAlarm(alarmManager, cursor.getLong(0), cursor.getLong(1),timestamp, cursor.getInt(3));

            cursor.moveToNext();
        }

        cursor.close();
    }

    /**
     * Delete an alarm from the store.
     */
    public void deleteAlarm(Session alarm) {

        // The server id is read before the delete because the row is gone afterwards. The row must
        // exist, or getInt on the empty cursor throws.
        Cursor cursor = database.rawQuery("select _ser_id from event_alarms where _id = "
                + alarm.getId() + " limit 1", null);
        cursor.moveToFirst();
        int serverId = cursor.getInt(0);
        cursor.close();

        database.delete("event_alarms", "_id = " + alarm.getId(), null);
        changeLog.queueDelete(StaticsUpdater.ALARM, alarm.getId(), serverId);
        StaticsUpdater.decrementCount(database, StaticsUpdater.ALARM);

        cancelAlarm(alarm);
    }

    /**
     * Update an alarm.
     */
    public void updateAlarm(Session alarm) {
        ContentValues values = new ContentValues();
        values.put("_id", alarm.getId());
        values.put("event_id", alarm.getEventId());
        values.put("_time", alarm.getTime().getUnixTime());
        values.put("before", alarm.getMinutesBefore());
        values.put("repetition", alarm.getRepetition());
        values.put("_target_date", alarm.getRepeatUntil().toJulianDay());

        // _id is rewritten with its own value, so the key does not change; _ser_id is not in
        // values and is read back just below for the queued update.
        database.update("event_alarms", values, "_id = "
                + alarm.getId(), null);
        Cursor cursor = database.rawQuery("select _ser_id from event_alarms where _id = "
                + alarm.getId() + " limit 1", null);
        cursor.moveToFirst();
        changeLog.queueUpdate(StaticsUpdater.ALARM, alarm.getId(), cursor.getInt(0));
        cursor.close();

        // Scheduling again with the same request code replaces the previous pending intent instead
        // of adding one.
        scheduleAlarmFor(alarm);
    }
}

package com.elvolor.tiktim.model;

import android.database.Cursor;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.crypto.PassthroughCrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class Routine {
    private final String keyId = "a";
    private final String keyTitle = "b";
    private final String keyDescription = "c";
    private final String keyTasks = "d";
    private final String keyDoneTasks = "e";
    private final String keyBegin = "f";
    private final String keyEnd = "g";
    private final String keyDone = "h";
    private final String keyKind = "i";
    private final String keySerId = "s";
    private final String keyBeginDate = "i";
    private final String keyEndDate = "j";
    private final String keyDoneDate = "k";
    private final String keyLastModified = "l";
    private long id;
    private String title;
    private String description;
    private int taskCount;
    private int doneTaskCount;
    private CalendarDate createdAt;
    private CalendarDate startDate;
    private CalendarDate endDate;
    private CalendarDate doneTime;
    private CalendarDate lastModified;
    private int serverId;

    /**
     * The start and end dates are set to hour, minute and second 0 of today, while the
     * milliseconds are kept. lastModified is now, and serverId is left unset.
     */
    public Routine() {
        id = System.currentTimeMillis();
        title = "";
        startDate = new CalendarDate();
        startDate.setSecond(0);
        startDate.setMinute(0);
        startDate.setHour(0);
        endDate = new CalendarDate();
        endDate.setSecond(0);
        endDate.setMinute(0);
        endDate.setHour(0);
        description = "";
        createdAt = new CalendarDate(id);
        this.doneTime = new CalendarDate();
        lastModified = new CalendarDate();
        doneTaskCount = 0;
        taskCount = 0;
    }

    /**
     * Columns 5, 9, 10 and 11 are not read. createdAt is derived from the id rather than read.
     */
    public Routine(Cursor cursor) {
        id = cursor.getLong(0);
        title = cursor.getString(1);
        description = cursor.getString(2);
        taskCount = cursor.getInt(3);
        doneTaskCount = cursor.getInt(4);
        createdAt = new CalendarDate(id);
        startDate = new CalendarDate(cursor.getInt(6), 1);
        endDate = new CalendarDate(cursor.getInt(7), 1);
        doneTime = new CalendarDate(cursor.getInt(8), 1);
        serverId = cursor.getInt(12);
        lastModified = new CalendarDate(cursor.getInt(13), 1);
    }

    /**
     * createdAt is rebuilt from the id; it has no key of its own.
     */
    public Routine(PassthroughCrypter crypter, JSONObject jo) throws JSONException {
        id = Long.parseLong(jo.getString(keyId));
        title = crypter.decrypt(jo.getString(keyTitle));
        description = crypter.decrypt(jo.getString(keyDescription));
        taskCount = jo.getInt(keyTasks);
        doneTaskCount = jo.getInt(keyDoneTasks);
        createdAt = new CalendarDate(id);
        startDate = new CalendarDate(jo.getInt(keyBegin), 1);
        endDate = new CalendarDate(jo.getInt(keyEnd), 1);
        doneTime = new CalendarDate(jo.getInt(keyDone), 1);
        lastModified = new CalendarDate(jo.getInt(keyLastModified), 1);
        serverId = jo.getInt(keySerId);
    }

    public long getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A JSONException from put is swallowed, so the returned object holds only the keys added
     * before the failure.
     */
    public JSONObject toJson(PassthroughCrypter crypter) {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyId, id)
                    .put(keyTitle, crypter.encrypt(title))
                    .put(keyDescription, crypter.encrypt(description))
                    .put(keyTasks, taskCount)
                    .put(keyDoneTasks, doneTaskCount)
                    .put(keyBegin, startDate.getUnixTime())
                    .put(keyEnd, endDate.getUnixTime())
                    .put(keyDone, doneTime.getUnixTime())
                    .put(keyBeginDate, startDate.toJulianDay())
                    .put(keyEndDate, endDate.toJulianDay())
                    .put(keyDoneDate, doneTime.toJulianDay())
                    .put(keyLastModified, lastModified.getUnixTime())
                    .put(keySerId, serverId);
        } catch (JSONException ignore) {
        }
        return jo;
    }

    /**
     * Compares only the title, the description and the start and end dates. taskCount,
     * doneTaskCount, doneTime and id are ignored.
     */
    public boolean matches(Routine routine) {
        return title.equals(routine.getTitle()) &&
                description.equals(routine.getDescription()) &&
                startDate.sameInstant(routine.getStartDate()) &&
                endDate.sameInstant(routine.getEndDate());
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Dates are copied into this routine's existing objects, so those fields must be non-null.
     * id, createdAt, lastModified and serverId stay unchanged, so the copy keeps its own id.
     */
    public void copyFrom(Routine r) {
        this.title = r.getTitle();
        this.startDate.copyFrom(r.getStartDate());
        this.endDate.copyFrom(r.getEndDate());
        this.description = r.getDescription();
        this.doneTime.copyFrom(r.getDoneTime());
        this.taskCount = r.getTaskCount();
        this.doneTaskCount = r.getDoneTaskCount();
    }

    public CalendarDate getStartDate() {
        return startDate;
    }

    public CalendarDate getEndDate() {
        return endDate;
    }

    public String getDescription() {
        return description;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public int getDoneTaskCount() {
        return doneTaskCount;
    }

    public CalendarDate getDoneTime() {
        return doneTime;
    }

    public CalendarDate getCreatedAt() {
        return createdAt;
    }

    public int getServerId() {
        return serverId;
    }

    /**
     * Active while the end day is today or later, or while doneTaskCount differs from taskCount.
     * The comparison uses Julian days, so time of day is ignored. Example: an end day of yesterday
     * with doneTaskCount equal to taskCount is inactive.
     */
    public boolean isActive() {
        return endDate.toJulianDay() >= new CalendarDate().toJulianDay() || doneTaskCount != taskCount;
    }

}

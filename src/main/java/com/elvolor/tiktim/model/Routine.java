package com.elvolor.tiktim.model;

import android.database.Cursor;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.crypto.PassthroughCrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class Routine {
    private final String keyId = "a";
    private final String keyName = "b";
    private final String keyNote = "c";
    private final String keyRate = "d";
    private final String keyLength = "e";
    private final String keyPeriod = "f";
    private final String keyStart = "g";
    private final String keyStop = "h";
    private final String keyKind = "i";
    private final String keySlot = "s";
    private final String keyOrder = "i";
    private final String keyScope = "j";
    private final String keyShift = "k";
    private final String keyEnd = "l";
    private long timestamp;
    private String name;
    private String body;
    private int kind;
    private int level;
    private CalendarDate createdAt;
    private CalendarDate startView;
    private CalendarDate endView;
    private CalendarDate stopTime;
    private CalendarDate lastUsed;
    private int weight;

    /**
     * The views are set to hour, minute and second 0 of today, while the milliseconds are kept.
     * lastUsed is now, and weight is left unset.
     */
    public Routine() {
        timestamp = System.currentTimeMillis();
        name = "";
        startView = new CalendarDate();
        startView.setSecond(0);
        startView.setMinute(0);
        startView.setHour(0);
        endView = new CalendarDate();
        endView.setSecond(0);
        endView.setMinute(0);
        endView.setHour(0);
        body = "";
        createdAt = new CalendarDate(timestamp);
        this.stopTime = new CalendarDate();
        lastUsed = new CalendarDate();
        level = 0;
        kind = 0;
    }

    /**
     * Columns 5, 9, 10 and 11 are not read. createdAt is derived from the timestamp rather than
     * read.
     */
    public Routine(Cursor cursor) {
        timestamp = cursor.getLong(0);
        name = cursor.getString(1);
        body = cursor.getString(2);
        kind = cursor.getInt(3);
        level = cursor.getInt(4);
        createdAt = new CalendarDate(timestamp);
        startView = new CalendarDate(cursor.getInt(6), 1);
        endView = new CalendarDate(cursor.getInt(7), 1);
        stopTime = new CalendarDate(cursor.getInt(8), 1);
        weight = cursor.getInt(12);
        lastUsed = new CalendarDate(cursor.getInt(13), 1);
    }

    /**
     * createdAt is rebuilt from the timestamp; it has no key of its own.
     */
    public Routine(PassthroughCrypter crypter, JSONObject jo) throws JSONException {
        timestamp = Long.parseLong(jo.getString(keyId));
        name = crypter.decrypt(jo.getString(keyName));
        body = crypter.decrypt(jo.getString(keyNote));
        kind = jo.getInt(keyRate);
        level = jo.getInt(keyLength);
        createdAt = new CalendarDate(timestamp);
        startView = new CalendarDate(jo.getInt(keyPeriod), 1);
        endView = new CalendarDate(jo.getInt(keyStart), 1);
        stopTime = new CalendarDate(jo.getInt(keyStop), 1);
        lastUsed = new CalendarDate(jo.getInt(keyEnd), 1);
        weight = jo.getInt(keySlot);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A JSONException from put is swallowed, so the returned object holds only the keys added
     * before the failure.
     */
    public JSONObject toJson(PassthroughCrypter crypter) {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyId, timestamp)
                    .put(keyName, crypter.encrypt(name))
                    .put(keyNote, crypter.encrypt(body))
                    .put(keyRate, kind)
                    .put(keyLength, level)
                    .put(keyPeriod, startView.getUnixTime())
                    .put(keyStart, endView.getUnixTime())
                    .put(keyStop, stopTime.getUnixTime())
                    .put(keyOrder, startView.toJulianDay())
                    .put(keyScope, endView.toJulianDay())
                    .put(keyShift, stopTime.toJulianDay())
                    .put(keyEnd, lastUsed.getUnixTime())
                    .put(keySlot, weight);
        } catch (JSONException ignore) {
        }
        return jo;
    }

    /**
     * Compares only the name, the body and the two views. kind, level, stopTime and timestamp are
     * ignored.
     */
    public boolean matches(Routine routine) {
        return name.equals(routine.getName()) &&
                body.equals(routine.getBody()) &&
                startView.sameInstant(routine.getStartView()) &&
                endView.sameInstant(routine.getEndView());
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    /**
     * Dates are copied into this routine's existing objects, so those fields must be non-null.
     * timestamp, createdAt, lastUsed and weight stay unchanged, so the copy keeps its own id.
     */
    public void copyFrom(Routine r) {
        this.name = r.getName();
        this.startView.copyFrom(r.getStartView());
        this.endView.copyFrom(r.getEndView());
        this.body = r.getBody();
        this.stopTime.copyFrom(r.getStopTime());
        this.kind = r.getKind();
        this.level = r.getLevel();
    }

    public CalendarDate getStartView() {
        return startView;
    }

    public CalendarDate getEndView() {
        return endView;
    }

    public String getBody() {
        return body;
    }

    public int getKind() {
        return kind;
    }

    public int getLevel() {
        return level;
    }

    public CalendarDate getStopTime() {
        return stopTime;
    }

    public CalendarDate getCreatedAt() {
        return createdAt;
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Active while the end day is today or later, or while level differs from kind. The comparison
     * uses Julian days, so time of day is ignored. Example: an end day of yesterday with level
     * equal to kind is inactive.
     */
    public boolean isActive() {
        return endView.toJulianDay() >= new CalendarDate().toJulianDay() || level != kind;
    }

}

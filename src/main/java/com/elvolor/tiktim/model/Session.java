package com.elvolor.tiktim.model;

import android.database.Cursor;

import com.elvolor.tiktim.calendar.CalendarDate;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    private final String keyStart = "a";
    private final String keyEnd = "b";
    private final String keyDuration = "c";
    private final String keyReminder = "f";
    private final String keyCount = "d";
    private final String keyRepeat = "e";
    private final String keyOrder = "g";
    private final String keyTotal = "s";
    private long startTime;
    private long endTime;
    private CalendarDate startMoment;
    private CalendarDate progress;
    private CalendarDate endMoment;
    private int sequence;
    private int restPeriod;
    private int state;
    private int bonus;
    private int rank;

    /**
     * startTime comes from the clock, not from the argument. The argument is stored in endTime.
     */
    public Session(long startTime) {
        this.startTime = System.currentTimeMillis();
        // Keep the own id distinct from the owner's id
        if (this.startTime == startTime) {
            this.startTime += 1;
        }
        this.endTime = startTime;

        startMoment = new CalendarDate();
        startMoment.setSecond(0);
        startMoment.setMillisecond(0);
        progress = new CalendarDate();
        progress.setSecond(0);
        progress.setMillisecond(0);
        endMoment = new CalendarDate();
        bonus = 0;
        sequence = 0;
        restPeriod = 0;
        state = 0;
    }

    /**
     * Sessions loaded from a cursor get state 3, and progress holds the load time.
     */
    public Session(Cursor cursor) {
        startTime = cursor.getLong(0);
        endTime = cursor.getLong(1);
        startMoment = new CalendarDate(cursor.getInt(2), 1);
        progress = new CalendarDate();
        sequence = cursor.getInt(3);
        restPeriod = cursor.getInt(4);
        endMoment = new CalendarDate(cursor.getInt(5), 0);
        rank = cursor.getInt(6);
        bonus = cursor.getInt(7);
        state = 3;
    }

    /**
     * progress is not set here, and state stays 0.
     */
    public Session(JSONObject jo) throws JSONException {
        startTime = Long.parseLong(jo.getString(keyStart));
        endTime = Long.parseLong(jo.getString(keyEnd));
        startMoment = new CalendarDate(jo.getInt(keyDuration), 1);
        endMoment = new CalendarDate(jo.getInt(keyReminder), 0);
        sequence = jo.getInt(keyCount);
        restPeriod = jo.getInt(keyRepeat);
        bonus = jo.getInt(keyOrder);
        rank = jo.getInt(keyTotal);
    }

    public int getRestPeriod() {
        return restPeriod;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Stores the reference itself, so changes made later to the passed date show here.
     */
    void setEndMoment(CalendarDate endMoment) {
        this.endMoment = endMoment;
    }

    /**
     * Compares only the start instant, the rest period and the end moment. Ids, sequence, state
     * and progress are ignored.
     */
    public boolean matches(Session session) {
        return startMoment.getMillis() == session.getStartMoment().getMillis() &&
                restPeriod == session.getRestPeriod() &&
                endMoment.sameInstant(session.getEndMoment());
    }

    public CalendarDate getEndMoment() {
        return endMoment;
    }

    public void setRestPeriod(int rounds) {
        this.restPeriod = rounds;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRank() {
        return rank;
    }

    public CalendarDate getStartMoment() {
        return startMoment;
    }

    public CalendarDate getProgress() {
        return progress;
    }

    public int getSequence() {
        return sequence;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getState() {
        return state;
    }

    // Start time reduced modulo 10^9 so it fits an int
    public int getNanoPart() {
        // Example: 12,345,678,901,234 gives 678,901,234.
        return (int) (startTime - (startTime / 1000000000) * 1000000000);
    }

    /**
     * A JSONException from put is swallowed, so the returned object holds only the keys added
     * before the failure.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyStart, startTime)
                    .put(keyEnd, endTime)
                    .put(keyDuration, startMoment.getUnixTime())
                    .put(keyReminder, endMoment.toJulianDay())
                    .put(keyRepeat, restPeriod)
                    .put(keyCount, sequence)
                    .put(keyOrder, bonus)
                    .put(keyTotal, rank);
        } catch (JSONException ignore) {
        }
        return jo;
    }
}

/*
 * Holds one alarm tied to an owning record through eventId: a fire time, a minutes-before offset,
 * and a repetition that runs until repeatUntil. Instances come from the clock with state 0, from a
 * database row with state 3, or from a JSON object shaped like the one toJson writes. Plan sets
 * repetition and repeatUntil on each session it holds, and reads state to track which ones
 * changed.
 */
package com.elvolor.tiktim.model;

import android.database.Cursor;

import com.elvolor.tiktim.calendar.CalendarDate;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {
    private final String keyId = "a";
    private final String keyEventId = "b";
    private final String keyTime = "c";
    private final String keyRepeatUntil = "f";
    private final String keyBefore = "d";
    private final String keyRepetition = "e";
    private final String keyNotified = "g";
    private final String keySerId = "s";
    private long id;
    private long eventId;
    private CalendarDate time;
    private CalendarDate occurrenceTime;
    private CalendarDate repeatUntil;
    private int minutesBefore;
    private int repetition;
    private int state;
    private int notified;
    private int serverId;

    /**
     * id comes from the clock, not from the argument. The argument is stored in eventId.
     */
    public Session(long eventId) {
        this.id = System.currentTimeMillis();
        // Keep the own id distinct from the owner's id
        if (this.id == eventId) {
            this.id += 1;
        }
        this.eventId = eventId;

        // Seconds and milliseconds are cleared so the time lands on a whole minute. matches
        // compares exact milliseconds, so two times set to the same minute compare equal.
        time = new CalendarDate();
        time.setSecond(0);
        time.setMillisecond(0);
        occurrenceTime = new CalendarDate();
        occurrenceTime.setSecond(0);
        occurrenceTime.setMillisecond(0);
        repeatUntil = new CalendarDate();
        notified = 0;
        minutesBefore = 0;
        repetition = 0;
        state = 0;
    }

    /**
     * Sessions loaded from a cursor get state 3, and occurrenceTime holds the load time.
     */
    public Session(Cursor cursor) {
        id = cursor.getLong(0);
        eventId = cursor.getLong(1);
        time = new CalendarDate(cursor.getInt(2), 1);
        occurrenceTime = new CalendarDate();
        minutesBefore = cursor.getInt(3);
        repetition = cursor.getInt(4);
        repeatUntil = new CalendarDate(cursor.getInt(5), 0);
        serverId = cursor.getInt(6);
        notified = cursor.getInt(7);
        // State 3 marks a session read from storage. Because it is nonzero, Plan.removeAlarm
        // records 2 for it and Plan.putAlarm records 1.
        state = 3;
    }

    /**
     * occurrenceTime is not set here, and state stays 0.
     */
    public Session(JSONObject jo) throws JSONException {
        id = Long.parseLong(jo.getString(keyId));
        eventId = Long.parseLong(jo.getString(keyEventId));
        // The second argument pairs with the form toJson writes: 1 for the getUnixTime value of
        // time, and 0 for the toJulianDay value of repeatUntil.
        time = new CalendarDate(jo.getInt(keyTime), 1);
        repeatUntil = new CalendarDate(jo.getInt(keyRepeatUntil), 0);
        minutesBefore = jo.getInt(keyBefore);
        repetition = jo.getInt(keyRepetition);
        notified = jo.getInt(keyNotified);
        serverId = jo.getInt(keySerId);
    }

    public int getRepetition() {
        return repetition;
    }

    public void setMinutesBefore(int minutesBefore) {
        this.minutesBefore = minutesBefore;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * The reference is stored, not copied. When Plan passes its own repeatUntil, later in-place
     * changes to that object show here too. Only code in this package can call it.
     */
    void setRepeatUntil(CalendarDate repeatUntil) {
        this.repeatUntil = repeatUntil;
    }

    /**
     * Compares only the time instant, the repetition and the repeat-until day. Ids, minutesBefore,
     * state and occurrenceTime are ignored.
     */
    public boolean matches(Session session) {
        return time.getMillis() == session.getTime().getMillis() &&
                repetition == session.getRepetition() &&
                repeatUntil.sameInstant(session.getRepeatUntil());
    }

    public CalendarDate getRepeatUntil() {
        return repeatUntil;
    }

    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getServerId() {
        return serverId;
    }

    public CalendarDate getTime() {
        return time;
    }

    public CalendarDate getOccurrenceTime() {
        return occurrenceTime;
    }

    public int getMinutesBefore() {
        return minutesBefore;
    }

    public long getEventId() {
        return eventId;
    }

    public int getState() {
        return state;
    }

    // Start time reduced modulo 10^9 so it fits an int
    public int getRequestCode() {
        // Keeps the last nine decimal digits of id, so the result fits in an int; for example,
        // 12345678901234 gives 678901234.
        return (int) (id - (id / 1000000000) * 1000000000);
    }

    /**
     * state and occurrenceTime are not written, so the JSON constructor restores neither. A
     * JSONException from put is swallowed, and the object built so far is returned.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyId, id)
                    .put(keyEventId, eventId)
                    .put(keyTime, time.getUnixTime())
                    .put(keyRepeatUntil, repeatUntil.toJulianDay())
                    .put(keyRepetition, repetition)
                    .put(keyBefore, minutesBefore)
                    .put(keyNotified, notified)
                    .put(keySerId, serverId);
        } catch (JSONException ignore) {
        }
        return jo;
    }
}

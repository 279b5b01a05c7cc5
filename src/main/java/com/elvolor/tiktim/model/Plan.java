package com.elvolor.tiktim.model;

import android.content.Context;
import android.database.Cursor;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.crypto.PassthroughCrypter;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Plan {
    /**
     * Tracks pending changes per session. putAlarm with a negative index records 0; a replacing
     * session records 1, or 0 when its state is 0, and the replaced one loses its entry. A removed
     * session with a nonzero state records 2.
     * Keys compare by identity because Session defines no equals or hashCode.
     */
    private final HashMap<Session, Integer> alarmStates = new HashMap<>();
    private final String keyId = "a";
    private final String keyAllDay = "b";
    private final String keyType = "c";
    private final String keyReminder = "e";
    private final String keyRepetition = "d";
    private final String keyTitle = "f";
    private final String keyLocation = "g";
    private final String keyPeople = "h";
    private final String keyDescription = "i";
    private final String keyBegin = "j";
    private final String keyBeginDate = "k";
    private final String keyEnd = "l";
    private final String keyEndDate = "m";
    private final String keySerId = "s";
    private final String keyMode = "k";
    private final String keyLevel = "l";
    private final String keyRound = "m";
    private final String keyRepeatUntil = "n";
    private final String keyLastModified = "o";
    private long id;
    private String userId;
    private String description;
    private String people;
    private String location;
    private String title;
    private CalendarDate startTime;
    private CalendarDate baseStart;
    private CalendarDate endTime;
    private CalendarDate baseEnd;
    private CalendarDate createdAt;
    private CalendarDate repeatUntil;
    private CalendarDate lastModified;
    private int type;
    private int repetition;
    private int allDay;
    private List<Session> alarms;
    private int reminder;
    private CalendarDate loadedBaseStart;
    private int serverId;
    private int loadedRepetition;

    public Plan() {
        id = System.currentTimeMillis();
        userId = "";
        description = "";
        people = "";
        location = "";
        title = "";
        startTime = new CalendarDate();
        baseStart = new CalendarDate(startTime);
        endTime = new CalendarDate();
        baseEnd = new CalendarDate(endTime);
        createdAt = new CalendarDate(id);
        repeatUntil = new CalendarDate();
        lastModified = new CalendarDate();
        type = 0;
        repetition = 0;
        allDay = 0;
        alarms = new ArrayList<>();
        // repeatUntil and repetition must be assigned before this call, because putAlarm reads
        // both. A new plan therefore starts with one alarm recorded as 0.
        putAlarm(new Session(id), -1);
        reminder = 1;
        loadedBaseStart = new CalendarDate();
    }

    /**
     * occurrence is 1-based: occurrence 1 gives no shift. The base start and end keep the stored
     * values, while startTime and endTime are shifted. Alarms start empty and no alarm state is
     * recorded.
     */
    public Plan(Cursor cursor, int occurrence) {
        id = cursor.getLong(0);
        userId = cursor.getString(1);
        allDay = cursor.getInt(2);
        type = cursor.getInt(3);
        repetition = cursor.getInt(4);
        loadedRepetition = repetition;
        // Shift of the stored start/end by (occurrence - 1) repetitions, in seconds
        int offset = (occurrence - 1) * repetition * 24 * 60 * 60;
        title = cursor.getString(5);
        location = cursor.getString(6);
        people = cursor.getString(7);
        description = cursor.getString(8);
        baseStart = new CalendarDate(cursor.getInt(9), 1);
        // Keeps the unshifted start for later reference.
        loadedBaseStart = new CalendarDate(baseStart.getMillis());
        baseEnd = new CalendarDate(cursor.getInt(10), 1);
        startTime = new CalendarDate(offset + cursor.getInt(9), 1);
        endTime = new CalendarDate(offset + cursor.getInt(10), 1);
        repeatUntil = new CalendarDate(cursor.getInt(13), 0);
        lastModified = new CalendarDate(cursor.getInt(14), 1);
        serverId = cursor.getInt(15);
        reminder = cursor.getInt(16);
        alarms = new ArrayList<>();
    }

    /**
     * Only the fields assigned below are restored; every other field keeps its Java default.
     */
    public Plan(PassthroughCrypter crypter, JSONObject jo) throws JSONException {
        id = Long.parseLong(jo.getString(keyId));
        allDay = jo.getInt(keyAllDay);
        type = jo.getInt(keyType);
        repetition = jo.getInt(keyRepetition);
        reminder = jo.getInt(keyReminder);
        title = crypter.decrypt(jo.getString(keyTitle));
        location = crypter.decrypt(jo.getString(keyLocation));
        people = jo.getString(keyPeople);
        description = crypter.decrypt(jo.getString(keyDescription));

        createdAt = new CalendarDate(id);
        startTime = new CalendarDate(jo.getInt(keyBegin), 1);
        endTime = new CalendarDate(jo.getInt(keyEnd), 1);
        repeatUntil = new CalendarDate(jo.getInt(keyRepeatUntil), 0);
        lastModified = new CalendarDate(jo.getInt(keyLastModified), 1);
        serverId = jo.getInt(keySerId);
    }

    /**
     * The result has these blocks, separated by blank lines: the start, the end, the title, the
     * location only when it is non-empty, and the description. The hour and minute are appended
     * only when allDay is 0.
     */
    public static String buildSummary(Context c, Plan p) {
        SettingsActivity settings = new SettingsActivity(c);
        PreferenceHub preferenceHub = PreferenceHub.getInstance(c);

        // The digits must be chosen before the localizeNumber calls below.
        settings.setUseLatinDigits(preferenceHub.getConfig().isLatinDigitsEnabled());

        String eventInfo = "" + c.getResources().getString(R.string.begin);
        eventInfo += c.getResources().getString(R.string.signEqual) + " ";

        // Calendar type 0 uses the Gregorian layout, anything else the Persian one
        if (preferenceHub.getConfig().getCalendarType() == 0) {
            eventInfo += p.getStartTime().toLocalizedGregorian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            eventInfo += p.getStartTime().toLocalizedGregorian(c).getMonthName() + " ";
            eventInfo += settings.localizeNumber(p.getStartTime().toGregorianDate().getDay()) + " ";
            eventInfo += settings.localizeNumber(p.getStartTime().toGregorianDate().getYear());
            if (p.getAllDay() == 0) {
                eventInfo += ", " + p.getStartTime().getHour() + " : " + p.getStartTime().getMinute();
            }
            eventInfo += "\n\n";
            eventInfo += c.getResources().getString(R.string.end);
            eventInfo += c.getResources().getString(R.string.signEqual) + " ";
            eventInfo += p.getEndTime().toLocalizedGregorian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            eventInfo += p.getEndTime().toLocalizedGregorian(c).getMonthName() + " ";
            eventInfo += settings.localizeNumber(p.getEndTime().toGregorianDate().getDay()) + " ";
            eventInfo += settings.localizeNumber(p.getEndTime().toGregorianDate().getYear());
            if (p.getAllDay() == 0) {
                eventInfo += ", " + p.getEndTime().getHour() + " : " + p.getEndTime().getMinute();
            }
        } else {
            eventInfo += p.getStartTime().toLocalizedPersian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            eventInfo += settings.localizeNumber(p.getStartTime().toPersianDate().getDay()) + " ";
            eventInfo += p.getStartTime().toLocalizedPersian(c).getMonthName() + " ";
            eventInfo += settings.localizeNumber(p.getStartTime().toPersianDate().getYear());
            if (p.getAllDay() == 0) {
                eventInfo += ", " + p.getStartTime().getHour() + " : " + p.getStartTime().getMinute();
            }
            eventInfo += "\n\n";
            eventInfo += c.getResources().getString(R.string.end);
            eventInfo += c.getResources().getString(R.string.signEqual) + " ";
            eventInfo += p.getEndTime().toLocalizedPersian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            eventInfo += settings.localizeNumber(p.getEndTime().toPersianDate().getDay()) + " ";
            eventInfo += p.getEndTime().toLocalizedPersian(c).getMonthName() + " ";
            eventInfo += settings.localizeNumber(p.getEndTime().toPersianDate().getYear());
            if (p.getAllDay() == 0) {
                eventInfo += ", " + p.getEndTime().getHour() + " : " + p.getEndTime().getMinute();
            }
        }

        eventInfo += "\n\n" + p.getTitle();

        if (!p.getLocation().equals("")) {
            eventInfo += "\n\n" + p.getLocation();
        }

        eventInfo += "\n\n" + p.getDescription();

        return eventInfo;
    }

    private CalendarDate getLastModified() {
        return lastModified;
    }

    public int getServerId() {
        return serverId;
    }

    public JSONObject toJson(PassthroughCrypter crypter) {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyId, id)
                    .put(keyAllDay, allDay)
                    .put(keyType, type)
                    .put(keyRepetition, repetition)
                    .put(keyReminder, reminder)
                    .put(keyTitle, crypter.encrypt(title))
                    .put(keyLocation, crypter.encrypt(location))
                    .put(keyPeople, people)
                    .put(keyDescription, crypter.encrypt(description))
                    .put(keyBegin, baseStart.getUnixTime())
                    .put(keyBeginDate, baseStart.toJulianDay())
                    .put(keyEnd, baseEnd.getUnixTime())
                    .put(keyEndDate, baseEnd.toJulianDay())
                    .put(keyRepeatUntil, repeatUntil.toJulianDay())
                    .put(keyLastModified, lastModified.getUnixTime())
                    .put(keySerId, serverId);
        } catch (JSONException ignore) {
        }
        return jo;
    }

    public void setAllDay(int allDay) {
        this.allDay = allDay;
    }

    /**
     * Dates are copied into this plan's existing CalendarDate objects, so those fields must
     * already be non-null. The new alarm list holds the same Session objects as src. alarmStates,
     * serverId, loadedRepetition and loadedBaseStart are not copied.
     */
    public void copyFrom(Plan src) {
        id = src.getId();
        userId = src.getUserId();
        allDay = src.getAllDay();
        type = src.getType();
        repetition = src.getRepetition();
        title = src.getTitle();
        location = src.getLocation();
        people = src.getPeople();
        description = src.getDescription();
        startTime.copyFrom(src.getStartTime());
        endTime.copyFrom(src.getEndTime());
        baseStart.copyFrom(src.getBaseStart());
        baseEnd.copyFrom(src.getBaseEnd());
        repeatUntil.copyFrom(src.getRepeatUntil());
        lastModified.copyFrom(src.getLastModified());
        reminder = src.getReminder();
        alarms = new ArrayList<>();
        for (Session s : src.getAlarms()) {
            alarms.add(s);
        }
    }

    /**
     * A session still in state 0 loses its entry entirely. Any other state is marked 2. The list
     * removal matches by identity.
     */
    public void removeAlarm(Session session) {
        alarms.remove(session);
        if (session.getState() == 0) {
            alarmStates.remove(session);
        } else {
            alarmStates.put(session, 2);
        }
    }

    /**
     * The session stores a reference to this plan's repeatUntil, so later in-place changes to
     * repeatUntil, as in reset and advance, show in the session. A negative index appends and
     * records 0. Otherwise List.set replaces the alarm at the index, which must be below the alarm
     * count. The replaced
     * session's entry is dropped, so a discarded unsaved session is not inserted.
     */
    public void putAlarm(Session session, int index) {
        session.setRepeatUntil(repeatUntil);
        session.setRepetition(getRepetition());
        if (index < 0) {
            alarmStates.put(session, 0);
            alarms.add(session);
        } else {
            alarmStates.remove(alarms.set(index, session));
            alarmStates.put(session, session.getState() != 0 ? 1 : 0);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * userId, people, type, reminder and id are not compared. Alarms must match pairwise in the
     * same order.
     */
    public boolean matches(Plan p) {
        boolean result = title.equals(p.getTitle()) &&
                description.equals(p.getDescription()) &&
                location.equals(p.getLocation()) &&
                startTime.sameInstant(p.getStartTime()) &&
                endTime.sameInstant(p.getEndTime()) &&
                allDay == p.getAllDay() &&
                repeatUntil.sameInstant(p.getRepeatUntil()) &&
                repetition == p.getRepetition() &&
                alarms.size() == p.getAlarms().size();

        if (result) {
            for (int i = 0; i < alarms.size(); i++) {
                result = alarms.get(i).matches(p.getAlarms().get(i));
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    public String getUserId() {
        return userId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public int getAllDay() {
        return allDay;
    }

    public CalendarDate getStartTime() {
        return startTime;
    }

    public CalendarDate getEndTime() {
        return endTime;
    }

    public String getLocation() {
        return location;
    }

    public String getPeople() {
        return people;
    }

    public int getRepetition() {
        return repetition;
    }

    public CalendarDate getRepeatUntil() {
        return repeatUntil;
    }

    public String getDescription() {
        return description;
    }

    public List<Session> getAlarms() {
        return alarms;
    }

    public int getReminder() {
        return reminder;
    }

    public CalendarDate getBaseStart() {
        return baseStart;
    }

    public CalendarDate getBaseEnd() {
        return baseEnd;
    }

    public HashMap<Session, Integer> getAlarmStates() {
        return alarmStates;
    }

    // Id reduced modulo 10^9 so it fits an int
    public int getRequestCode() {
        // Example: 12,345,678,901,234 gives 678,901,234.
        return (int) (id - (id / 1000000000) * 1000000000);
    }

    public int getLoadedRepetition() {
        return loadedRepetition;
    }

    /**
     * reminder ends at 1 only when there is at least one alarm; an empty plan stays at 0. allDay 1
     * widens both ranges to 00:00 through 23:59 of their days.
     */
    public void reset() {
        reminder = 0;
        if (allDay == 1) {
            startTime.setHour(0);
            startTime.setMinute(0);
            startTime.setSecond(0);
            startTime.setMillisecond(0);
            endTime.setHour(23);
            endTime.setMinute(59);
            endTime.setSecond(0);
            endTime.setMillisecond(0);

            baseStart.setHour(0);
            baseStart.setMinute(0);
            baseStart.setSecond(0);
            baseStart.setMillisecond(0);
            baseEnd.setHour(23);
            baseEnd.setMinute(59);
            baseEnd.setSecond(0);
            baseEnd.setMillisecond(0);
        }
        // With no repetition, repeatUntil moves to the end day.
        if (repetition == 0) {
            repeatUntil.setJulianDay(endTime.toJulianDay());
        }

        for (Session session : alarms) {
            reminder = 1;
            session.setRepetition(repetition);
            session.setRepeatUntil(repeatUntil);
            // Each session starts minutesBefore minutes before the plan start; for example, 15 gives
            // 15 minutes earlier. A negative minutesBefore keeps the session's own time. The
            // product is int arithmetic, so minutesBefore must stay at or below 35,791.
            if (session.getMinutesBefore() >= 0) {
                session.getTime().setMillis(startTime.getMillis() - session.getMinutesBefore() * 60 * 1000);
            }
        }
    }

    /**
     * If startTime is today, it moves to the next full hour, for example 14:37 to 15:00. If it is
     * another day, it becomes 01:00 of that day. The end is always one hour later, and repeatUntil
     * follows the end.
     */
    public void advance() {
        if (startTime.toJulianDay() != new CalendarDate().toJulianDay()) {
            startTime.setHour(0);
        }
        startTime.setMinute(0);
        startTime.setSecond(0);
        startTime.setMillisecond(0);
        startTime.setMillis(startTime.getMillis() + 60 * 60 * 1000);
        endTime.setMillis(startTime.getMillis() + 60 * 60 * 1000);

        baseStart = new CalendarDate(startTime);
        baseEnd = new CalendarDate(endTime);
        repeatUntil.copyFrom(endTime);
    }

    public CalendarDate getLoadedBaseStart() {
        return loadedBaseStart;
    }
}

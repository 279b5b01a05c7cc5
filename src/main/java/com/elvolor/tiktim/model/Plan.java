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
     * Tracks pending changes per session. putSlot with a negative index records 0; a replacing
     * session records 1, or 0 when its state is 0, and the replaced one loses its entry. A removed
     * session with a nonzero state records 2.
     * Keys compare by identity because Session defines no equals or hashCode.
     */
    private final HashMap<Session, Integer> sessionStates = new HashMap<>();
    private final String keyCreatedAt = "a";
    private final String keyTitle = "b";
    private final String keyNote = "c";
    private final String keyEndTime = "e";
    private final String keyBeginTime = "d";
    private final String keyDays = "f";
    private final String keyWeek = "g";
    private final String keyHour = "h";
    private final String keyMinute = "i";
    private final String keyPeriod = "j";
    private final String keyRepeat = "k";
    private final String keyRest = "l";
    private final String keyLimit = "m";
    private final String keyTotal = "s";
    private final String keyMode = "k";
    private final String keyLevel = "l";
    private final String keyRound = "m";
    private final String keyStep = "n";
    private final String keyFlag = "o";
    private long timestamp;
    private String name;
    private String memo;
    private String remark;
    private String description;
    private String summary;
    private CalendarDate startTime;
    private CalendarDate startView;
    private CalendarDate endTime;
    private CalendarDate endView;
    private CalendarDate createdAt;
    private CalendarDate limit;
    private CalendarDate rest;
    private int cycles;
    private int rounds;
    private int mode;
    private List<Session> slots;
    private int version;
    private CalendarDate initial;
    private int weight;
    private int span;

    public Plan() {
        timestamp = System.currentTimeMillis();
        name = "";
        memo = "";
        remark = "";
        description = "";
        summary = "";
        startTime = new CalendarDate();
        startView = new CalendarDate(startTime);
        endTime = new CalendarDate();
        endView = new CalendarDate(endTime);
        createdAt = new CalendarDate(timestamp);
        limit = new CalendarDate();
        rest = new CalendarDate();
        cycles = 0;
        rounds = 0;
        mode = 0;
        slots = new ArrayList<>();
        // limit and rounds must be assigned before this call, because putSlot reads both. A new
        // plan therefore starts with one slot recorded as 0.
        putSlot(new Session(timestamp), -1);
        version = 1;
        initial = new CalendarDate();
    }

    /**
     * row is 1-based: row 1 gives no shift. The start and end views keep the stored values, while
     * startTime and endTime are shifted. Slots start empty and no session state is recorded.
     */
    public Plan(Cursor cursor, int row) {
        timestamp = cursor.getLong(0);
        name = cursor.getString(1);
        mode = cursor.getInt(2);
        cycles = cursor.getInt(3);
        rounds = cursor.getInt(4);
        span = rounds;
        // Shift of the stored start/end by (row - 1) repetitions, in seconds
        int offset = (row - 1) * rounds * 24 * 60 * 60;
        summary = cursor.getString(5);
        description = cursor.getString(6);
        remark = cursor.getString(7);
        memo = cursor.getString(8);
        startView = new CalendarDate(cursor.getInt(9), 1);
        // Keeps the unshifted start for later reference.
        initial = new CalendarDate(startView.getMillis());
        endView = new CalendarDate(cursor.getInt(10), 1);
        startTime = new CalendarDate(offset + cursor.getInt(9), 1);
        endTime = new CalendarDate(offset + cursor.getInt(10), 1);
        limit = new CalendarDate(cursor.getInt(13), 0);
        rest = new CalendarDate(cursor.getInt(14), 1);
        weight = cursor.getInt(15);
        version = cursor.getInt(16);
        slots = new ArrayList<>();
    }

    /**
     * Only the fields assigned below are restored; every other field keeps its Java default.
     */
    public Plan(PassthroughCrypter crypter, JSONObject jo) throws JSONException {
        timestamp = Long.parseLong(jo.getString(keyCreatedAt));
        mode = jo.getInt(keyTitle);
        cycles = jo.getInt(keyNote);
        rounds = jo.getInt(keyBeginTime);
        version = jo.getInt(keyEndTime);
        summary = crypter.decrypt(jo.getString(keyDays));
        description = crypter.decrypt(jo.getString(keyWeek));
        remark = jo.getString(keyHour);
        memo = crypter.decrypt(jo.getString(keyMinute));

        createdAt = new CalendarDate(timestamp);
        startTime = new CalendarDate(jo.getInt(keyPeriod), 1);
        endTime = new CalendarDate(jo.getInt(keyRest), 1);
        limit = new CalendarDate(jo.getInt(keyStep), 0);
        rest = new CalendarDate(jo.getInt(keyFlag), 1);
        weight = jo.getInt(keyTotal);
    }

    /**
     * The result has these blocks, separated by blank lines: the start, the end, the summary, the
     * description only when it is non-empty, and the memo. The hour and minute are appended only
     * when mode is 0.
     */
    public static String buildSummary(Context c, Plan p) {
        SettingsActivity settings = new SettingsActivity(c);
        PreferenceHub preferenceHub = PreferenceHub.getInstance(c);

        // The reference date must be set before the localizeNumber calls below.
        settings.setUseLatinDigits(preferenceHub.getConfig().isKeyAj());

        String summary = "" + c.getResources().getString(R.string.begin);
        summary += c.getResources().getString(R.string.signEqual) + " ";

        // Calendar type 0 uses the Gregorian layout, anything else the Persian one
        if (preferenceHub.getConfig().getKeyA() == 0) {
            summary += p.getStartTime().toLocalizedGregorian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            summary += p.getStartTime().toLocalizedGregorian(c).getMonthName() + " ";
            summary += settings.localizeNumber(p.getStartTime().toGregorianDate().getDay()) + " ";
            summary += settings.localizeNumber(p.getStartTime().toGregorianDate().getYear());
            if (p.getMode() == 0) {
                summary += ", " + p.getStartTime().getHour() + " : " + p.getStartTime().getMinute();
            }
            summary += "\n\n";
            summary += c.getResources().getString(R.string.end);
            summary += c.getResources().getString(R.string.signEqual) + " ";
            summary += p.getEndTime().toLocalizedGregorian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            summary += p.getEndTime().toLocalizedGregorian(c).getMonthName() + " ";
            summary += settings.localizeNumber(p.getEndTime().toGregorianDate().getDay()) + " ";
            summary += settings.localizeNumber(p.getEndTime().toGregorianDate().getYear());
            if (p.getMode() == 0) {
                summary += ", " + p.getEndTime().getHour() + " : " + p.getEndTime().getMinute();
            }
        } else {
            summary += p.getStartTime().toLocalizedPersian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            summary += settings.localizeNumber(p.getStartTime().toPersianDate().getDay()) + " ";
            summary += p.getStartTime().toLocalizedPersian(c).getMonthName() + " ";
            summary += settings.localizeNumber(p.getStartTime().toPersianDate().getYear());
            if (p.getMode() == 0) {
                summary += ", " + p.getStartTime().getHour() + " : " + p.getStartTime().getMinute();
            }
            summary += "\n\n";
            summary += c.getResources().getString(R.string.end);
            summary += c.getResources().getString(R.string.signEqual) + " ";
            summary += p.getEndTime().toLocalizedPersian(c).getDayName() + c.getResources().getString(R.string.comma) + " ";
            summary += settings.localizeNumber(p.getEndTime().toPersianDate().getDay()) + " ";
            summary += p.getEndTime().toLocalizedPersian(c).getMonthName() + " ";
            summary += settings.localizeNumber(p.getEndTime().toPersianDate().getYear());
            if (p.getMode() == 0) {
                summary += ", " + p.getEndTime().getHour() + " : " + p.getEndTime().getMinute();
            }
        }

        summary += "\n\n" + p.getSummary();

        if (!p.getDescription().equals("")) {
            summary += "\n\n" + p.getDescription();
        }

        summary += "\n\n" + p.getMemo();

        return summary;
    }

    private CalendarDate getRest() {
        return rest;
    }

    public int getWeight() {
        return weight;
    }

    public JSONObject toJson(PassthroughCrypter crypter) {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyCreatedAt, timestamp)
                    .put(keyTitle, mode)
                    .put(keyNote, cycles)
                    .put(keyBeginTime, rounds)
                    .put(keyEndTime, version)
                    .put(keyDays, crypter.encrypt(summary))
                    .put(keyWeek, crypter.encrypt(description))
                    .put(keyHour, remark)
                    .put(keyMinute, crypter.encrypt(memo))
                    .put(keyPeriod, startView.getUnixTime())
                    .put(keyRepeat, startView.toJulianDay())
                    .put(keyRest, endView.getUnixTime())
                    .put(keyLimit, endView.toJulianDay())
                    .put(keyStep, limit.toJulianDay())
                    .put(keyFlag, rest.getUnixTime())
                    .put(keyTotal, weight);
        } catch (JSONException ignore) {
        }
        return jo;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Dates are copied into this plan's existing CalendarDate objects, so those fields must
     * already be non-null. The new slot list holds the same Session objects as src. sessionStates,
     * weight, span and initial are not copied.
     */
    public void copyFrom(Plan src) {
        timestamp = src.getTimestamp();
        name = src.getName();
        mode = src.getMode();
        cycles = src.getCycles();
        rounds = src.getRounds();
        summary = src.getSummary();
        description = src.getDescription();
        remark = src.getRemark();
        memo = src.getMemo();
        startTime.copyFrom(src.getStartTime());
        endTime.copyFrom(src.getEndTime());
        startView.copyFrom(src.getStartView());
        endView.copyFrom(src.getEndView());
        limit.copyFrom(src.getLimit());
        rest.copyFrom(src.getRest());
        version = src.getVersion();
        slots = new ArrayList<>();
        for (Session s : src.getSlots()) {
            slots.add(s);
        }
    }

    /**
     * A session still in state 0 loses its entry entirely. Any other state is marked 2. The list
     * removal matches by identity.
     */
    public void removeSlot(Session session) {
        slots.remove(session);
        if (session.getState() == 0) {
            sessionStates.remove(session);
        } else {
            sessionStates.put(session, 2);
        }
    }

    /**
     * The session stores a reference to this plan's limit, so later in-place changes to limit, as
     * in reset and advance, show in the session. A negative index appends and records 0. Otherwise
     * List.set replaces the slot at the index, which must be below the slot count. The replaced
     * session's entry is dropped, so a discarded unsaved session is not inserted.
     */
    public void putSlot(Session session, int index) {
        session.setRepeatUntil(limit);
        session.setRepetition(getRounds());
        if (index < 0) {
            sessionStates.put(session, 0);
            slots.add(session);
        } else {
            sessionStates.remove(slots.set(index, session));
            sessionStates.put(session, session.getState() != 0 ? 1 : 0);
        }
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * name, remark, cycles, version and timestamp are not compared. Slots must match pairwise in
     * the same order.
     */
    public boolean matches(Plan p) {
        boolean result = summary.equals(p.getSummary()) &&
                memo.equals(p.getMemo()) &&
                description.equals(p.getDescription()) &&
                startTime.sameInstant(p.getStartTime()) &&
                endTime.sameInstant(p.getEndTime()) &&
                mode == p.getMode() &&
                limit.sameInstant(p.getLimit()) &&
                rounds == p.getRounds() &&
                slots.size() == p.getSlots().size();

        if (result) {
            for (int i = 0; i < slots.size(); i++) {
                result = slots.get(i).matches(p.getSlots().get(i));
                if (!result) {
                    break;
                }
            }
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getCycles() {
        return cycles;
    }

    public String getSummary() {
        return summary;
    }

    public int getMode() {
        return mode;
    }

    public CalendarDate getStartTime() {
        return startTime;
    }

    public CalendarDate getEndTime() {
        return endTime;
    }

    public String getDescription() {
        return description;
    }

    public String getRemark() {
        return remark;
    }

    public int getRounds() {
        return rounds;
    }

    public CalendarDate getLimit() {
        return limit;
    }

    public String getMemo() {
        return memo;
    }

    public List<Session> getSlots() {
        return slots;
    }

    public int getVersion() {
        return version;
    }

    public CalendarDate getStartView() {
        return startView;
    }

    public CalendarDate getEndView() {
        return endView;
    }

    public HashMap<Session, Integer> getStateMap() {
        return sessionStates;
    }

    // Timestamp reduced modulo 10^9 so it fits an int
    public int getNanoPart() {
        // Example: 12,345,678,901,234 gives 678,901,234.
        return (int) (timestamp - (timestamp / 1000000000) * 1000000000);
    }

    public int getSpan() {
        return span;
    }

    /**
     * version ends at 1 only when there is at least one slot; an empty plan stays at 0. Mode 1
     * widens both ranges to 00:00 through 23:59 of their days.
     */
    public void reset() {
        version = 0;
        if (mode == 1) {
            startTime.setHour(0);
            startTime.setMinute(0);
            startTime.setSecond(0);
            startTime.setMillisecond(0);
            endTime.setHour(23);
            endTime.setMinute(59);
            endTime.setSecond(0);
            endTime.setMillisecond(0);

            startView.setHour(0);
            startView.setMinute(0);
            startView.setSecond(0);
            startView.setMillisecond(0);
            endView.setHour(23);
            endView.setMinute(59);
            endView.setSecond(0);
            endView.setMillisecond(0);
        }
        // With no repetition, the limit moves to the end day.
        if (rounds == 0) {
            limit.setJulianDay(endTime.toJulianDay());
        }

        for (Session session : slots) {
            version = 1;
            session.setRepetition(rounds);
            session.setRepeatUntil(limit);
            // Each session starts sequence minutes before the plan start; for example, 15 gives 15
            // minutes earlier. A negative sequence keeps the session's own start. The product is
            // int arithmetic, so sequence must stay at or below 35,791.
            if (session.getMinutesBefore() >= 0) {
                session.getTime().setMillis(startTime.getMillis() - session.getMinutesBefore() * 60 * 1000);
            }
        }
    }

    /**
     * If startTime is today, it moves to the next full hour, for example 14:37 to 15:00. If it is
     * another day, it becomes 01:00 of that day. The end is always one hour later, and limit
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

        startView = new CalendarDate(startTime);
        endView = new CalendarDate(endTime);
        limit.copyFrom(endTime);
    }

    public CalendarDate getInitial() {
        return initial;
    }
}

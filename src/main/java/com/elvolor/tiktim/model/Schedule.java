package com.elvolor.tiktim.model;

import android.content.Context;
import android.database.Cursor;

import com.elvolor.tiktim.R;
import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.crypto.PassthroughCrypter;
import com.elvolor.tiktim.prefs.SettingsActivity;
import com.elvolor.tiktim.settings.PreferenceHub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class for one scheduled item. It can be built with defaults, from several database row
 * layouts, or from JSON.
 */
public class Schedule {
    /**
     * Single-letter JSON keys. Several names share the same letter, so whichever put runs last in
     * toJson wins for that key.
     */
    private final String keyDueDate = "k";
    private final String keyDue = "l";
    private final String keyLastModified = "m";
    private final String keyType = "c";
    private final String keyPriority = "d";
    private final String keyReminder = "e";
    private final String keySerId = "s";
    private final String keyNotified = "f";
    private final String keyDone = "g";
    private final String keyTitle = "h";
    private final String keyLocation = "i";
    private final String keyDescription = "j";
    private final String keyGoalId = "b";
    private final String keyId = "a";
    private final String keyRange = "n";
    private final String keyDateD = "l";
    private final String keyDateE = "k";
    private final String keyDoneTime = "n";
    private final String keyRepeatUntil = "o";
    private long id;
    private long goalId;
    private int priority;
    private int reminder;
    private int notified;
    private int done;
    private int type;
    private int savedDone;
    private int savedDueDay;
    private int serverId;
    private String title;
    private String goalTitle;
    private CalendarDate dueTime;
    private CalendarDate doneTime;
    private CalendarDate lastModified;
    private CalendarDate goalEnd;
    private CalendarDate goalStart;
    private CalendarDate repeatUntil;
    private long savedGoalId;
    private String description;
    private String location;

    /**
     * The chained assignment sets type, done, notified, reminder, savedDone and goalId to 0.
     * goalStart and goalEnd stay null.
     */
    public Schedule() {
        this.id = System.currentTimeMillis();
        this.type = this.done = this.notified = this.reminder = this.savedDone =
                (int) (this.goalId = 0);
        this.priority = 3;
        this.description = this.location = goalTitle = title = "";
        this.dueTime = new CalendarDate();
        // The minute is cleared before savedDueDay is taken. This way savedDueDay matches
        // dueTime's Julian day, and isDueDayChanged starts false.
        this.dueTime.setMinute(0);
        this.savedDueDay = this.dueTime.toJulianDay();
        this.doneTime = new CalendarDate();
        // repeatUntil is built from 0L, while doneTime and lastModified use the no-argument
        // CalendarDate.
        this.repeatUntil = new CalendarDate(0L);
        this.lastModified = new CalendarDate();
    }

    /**
     * The code picks the column layout: 0, 1 or 3. Any other code leaves every field at its Java
     * default, with null strings and null dates.
     */
    public Schedule(int code, Cursor c) {
        switch (code) {
            case 0:
                this.id = c.getLong(0);
                this.title = c.getString(1);
                // savedDone starts equal to done, so isDoneChanged is false right after loading.
                this.savedDone = this.done = c.getInt(2);
                this.dueTime = new CalendarDate(c.getInt(3), 1);
                this.savedDueDay = this.dueTime.toJulianDay();
                this.priority = c.getInt(4);
                this.reminder = c.getInt(5);
                this.serverId = c.getInt(6);
                this.goalId = c.getLong(7);
                this.repeatUntil = new CalendarDate(c.getInt(8), 0);
                this.dueTime = new CalendarDate(c.getInt(9), 1);
                break;

            case 1:
                this.id = c.getLong(0);
                this.title = c.getString(1);
                this.dueTime = new CalendarDate(c.getInt(2), 1);
                this.savedDueDay = this.dueTime.toJulianDay();
                this.priority = c.getInt(3);
                this.reminder = c.getInt(4);
                this.serverId = c.getInt(5);
                this.goalId = c.getLong(6);
                this.repeatUntil = new CalendarDate(c.getInt(7), 0);
                break;

            // This layout reads only id, title and priority. Here dueTime is built from 0L, and
            // doneTime, lastModified, repeatUntil, location and description stay null.
            case 3:
                this.id = c.getLong(0);
                this.title = c.getString(1);
                this.priority = c.getInt(2);
                this.dueTime = new CalendarDate(0L);
                break;

        }
    }

    /**
     * Reads by fixed column position. Column 10 is skipped, and columns 12 to 15 are read out of
     * order, so the query must keep this exact layout.
     */
    public Schedule(Cursor c) {
        this.id = c.getLong(0);
        this.goalId = c.getLong(1);
        // Snapshots goalId so that isGoalChanged reports any later setGoalId call.
        this.savedGoalId = this.goalId;
        this.type = c.getInt(2);
        this.priority = c.getInt(3);
        this.reminder = c.getInt(4);
        this.notified = c.getInt(5);
        this.savedDone = this.done = c.getInt(6);
        this.title = c.getString(7);
        this.location = c.getString(8);
        this.description = c.getString(9);
        this.dueTime = new CalendarDate(c.getInt(11), 1);
        this.savedDueDay = this.dueTime.toJulianDay();
        this.doneTime = new CalendarDate(c.getInt(12), 1);
        this.repeatUntil = new CalendarDate(c.getInt(15), 0);
        this.serverId = c.getInt(13);
        this.lastModified = new CalendarDate(c.getInt(14), 1);
        // goalTitle is not stored in the row, so it starts empty.
        this.goalTitle = "";
    }

    /**
     * Title and description are decrypted, while location is read as plain text. savedDone and
     * savedDueDay are not read here; markSaved aligns them with done and dueTime.
     */
    public Schedule(PassthroughCrypter passthroughCrypter, JSONObject json) throws JSONException {
        this.id = Long.parseLong(json.getString(keyId));
        this.goalId = Long.parseLong(json.getString(keyGoalId));
        this.type = json.getInt(keyType);
        this.priority = json.getInt(keyPriority);
        this.reminder = json.getInt(keyReminder);
        this.notified = json.getInt(keyNotified);
        this.done = json.getInt(keyDone);
        this.title = passthroughCrypter.decrypt(json.getString(keyTitle));
        this.location = json.getString(keyLocation);
        this.description = passthroughCrypter.decrypt(json.getString(keyDescription));
        this.dueTime = new CalendarDate(json.getInt(keyDue), 1);
        this.doneTime = new CalendarDate(json.getInt(keyDoneTime), 1);
        this.lastModified = new CalendarDate(json.getInt(keyLastModified), 1);
        this.serverId = json.getInt(keySerId);
        this.repeatUntil = new CalendarDate(json.getInt(keyRepeatUntil), 0);
    }

    public static String buildSummary(Context ctx, Schedule schedule) {
        SettingsActivity s = new SettingsActivity(ctx);
        PreferenceHub prefsManager = PreferenceHub.getInstance(ctx);
        s.setLanguage(prefsManager.getConfig().getLanguage());
        String taskInfo = "";
        taskInfo += ctx.getResources().getString(R.string.date) + ctx.getResources().getString(R.string.signEqual) + " ";
        // A dueTime of 0 ms leaves the date empty. Calendar type 0 picks the Gregorian-localized
        // layout, and any other value picks the Persian one.
        taskInfo += (schedule.getDueTime().getMillis() != 0) ? (prefsManager.getConfig().getCalendarType() == 0 ?
                (schedule.getDueTime().toLocalizedGregorian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + schedule.getDueTime().toLocalizedGregorian(ctx).getMonthName() + " " +
                        s.localizeNumber(schedule.getDueTime().toGregorianDate().getDay()) + " " +
                        s.localizeNumber(schedule.getDueTime().toGregorianDate().getYear())) :
                ((schedule.getDueTime().toLocalizedPersian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + s.localizeNumber(schedule.getDueTime().toPersianDate().getDay()) +
                        " " + schedule.getDueTime().toLocalizedPersian(ctx).getMonthName() + " " +
                        s.localizeNumber(schedule.getDueTime().toPersianDate().getYear()))))
                : "";
        taskInfo += "\n\n" + schedule.getTitle();
        taskInfo += "\n\n" + schedule.getDescription();

        return taskInfo;
    }

    public boolean isGoalChanged() {
        return this.savedGoalId != this.goalId;
    }

    public int getSavedDone() {
        return this.savedDone;
    }

    /**
     * After this call, both isDueDayChanged and isDoneChanged return false until dueTime or
     * done changes again.
     */
    public void markSaved() {
        this.savedDueDay = this.dueTime.toJulianDay();
        this.savedDone = this.done;
    }

    /**
     * Title and description are encrypted, and location is written as plain text. If a
     * JSONException occurs, the keys put so far are returned.
     */
    public JSONObject toJson(PassthroughCrypter passthroughCrypter) {
        JSONObject json = new JSONObject();
        try {
            json.put(this.keyId, this.id).put(this.keyGoalId, this.goalId)
                    .put(this.keyType, this.type).put(this.keyPriority, this.priority)
                    .put(this.keyReminder, this.reminder)
                    .put(this.keyNotified, this.notified)
                    .put(this.keyDone, this.done).put(this.keyTitle, passthroughCrypter.encrypt(this.title))
                    .put(this.keyLocation, this.location)
                    .put(this.keyDescription, passthroughCrypter.encrypt(this.description)).put(this.keyDue, this.dueTime.getUnixTime())
                    .put(this.keyDueDate, this.dueTime.toJulianDay())
                    .put(this.keyLastModified, this.lastModified.getUnixTime()).put(this.keyDoneTime, this.doneTime.getUnixTime())
                    .put(this.keySerId, this.serverId).put(this.keyRepeatUntil, this.repeatUntil.toJulianDay());

        } catch (JSONException ignored) {
        }
        return json;
    }

    public void assignNewId() {
        this.id = System.currentTimeMillis();
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setGoalId(long goalId) {
        this.goalId = goalId;
    }

    public void setGoalStart(CalendarDate calendarDate) {
        this.goalStart = calendarDate;
    }

    /**
     * The record's description becomes this schedule's description. The created moment is wrapped in a
     * new CalendarDate, so the two objects do not share it.
     */
    public void copyFromRecord(Record record) {
        this.title = record.getTitle();
        this.description = record.getDescription();
        this.priority = record.getPriority();
        this.dueTime = new CalendarDate(record.getCreatedMoment());
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    /**
     * Compares ten fields. serverId, notified, id, doneTime, lastModified and goalTitle are not
     * part of the comparison. title, location and description must be non-null.
     */
    public boolean isSameAs(Schedule schedule) {
        if (this.title.equals(schedule.getTitle()) && this.dueTime.sameInstant(schedule.getDueTime()) && this.done == schedule.getDone() && this.priority == schedule.getPriority() &&
                this.reminder == schedule.getReminder() && this.location.equals(schedule.getLocation()) && this.type == schedule.getType()
                && this.goalId == schedule.getGoalId() && this.repeatUntil.sameInstant(schedule.getRepeatUntil()) && this.description.equals(schedule.getDescription())) {
            return true;
        }

        return false;
    }

    public int getServerId() {
        return this.serverId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setGoalEnd(CalendarDate calendarDate) {
        this.goalEnd = calendarDate;
    }

    /**
     * The four dates are updated in place through copyFrom, so they must already be non-null. Any
     * other holder of those objects sees the change. savedDone, savedDueDay, serverId, goalTitle,
     * goalStart, goalEnd and savedGoalId are not copied.
     */
    public void copyFrom(Schedule schedule) {
        this.id = schedule.getId();
        this.goalId = schedule.getGoalId();
        this.priority = schedule.getPriority();
        this.reminder = schedule.getReminder();
        this.notified = schedule.getNotified();
        this.type = schedule.getType();
        this.done = schedule.getDone();
        this.title = schedule.getTitle();
        this.location = schedule.getLocation();
        this.description = schedule.getDescription();
        this.dueTime.copyFrom(schedule.getDueTime());
        this.doneTime.copyFrom(schedule.getDoneTime());
        this.lastModified.copyFrom(schedule.getLastModified());
        this.repeatUntil.copyFrom(schedule.getRepeatUntil());
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getId() {
        return this.id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * notified follows the reminder.
     */
    public void setReminder(int reminder) {
        this.reminder = this.notified = reminder;
    }

    public long getGoalId() {
        return this.goalId;
    }

    /**
     * Also sets notified, and replaces doneTime with a new CalendarDate.
     */
    public void setDone(int done) {
        this.done = this.notified = done;
        this.doneTime = new CalendarDate();
    }

    public int getType() {
        return this.type;
    }

    public void setSavedDueDay(int savedDueDay) {
        this.savedDueDay = savedDueDay;
    }

    public String getTitle() {
        return this.title;
    }

    public CalendarDate getDueTime() {
        return this.dueTime;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getReminder() {
        return this.reminder;
    }

    public String getLocation() {
        return this.location;
    }

    public String getDescription() {
        return this.description;
    }

    public int getNotified() {
        return this.notified;
    }

    public int getDone() {
        return this.done;
    }

    public CalendarDate getDoneTime() {
        return this.doneTime;
    }

    public CalendarDate getCreatedMoment() {
        return new CalendarDate(this.id);
    }

    public CalendarDate getLastModified() {
        return this.lastModified;
    }

    /**
     * Returns the remainder of id divided by 1,000,000,000. For example, 1700000123456 gives
     * 123456. The remainder fits in an int, and it is negative for a negative id.
     */
    public int getRequestCode() {
        return (int) (this.id - ((this.id / 1000000000) * 1000000000));
    }

    public int getSavedDueDay() {
        return this.savedDueDay;
    }

    public String getGoalTitle() {
        return this.goalTitle;
    }

    public CalendarDate getGoalStart() {
        return this.goalStart;
    }

    public CalendarDate getGoalEnd() {
        return this.goalEnd;
    }

    public long getSavedGoalId() {
        return this.savedGoalId;
    }

    public boolean isDueDayChanged() {
        return this.savedDueDay != this.dueTime.toJulianDay();
    }

    /**
     * Compares whole Julian days only, so a dueTime on the same day as repeatUntil does not
     * repeat.
     */
    public boolean isRepeating() {
        return getDueTime().toJulianDay() < getRepeatUntil().toJulianDay();
    }

    public CalendarDate getRepeatUntil() {
        return this.repeatUntil;
    }

    public boolean isDoneChanged() {
        return this.done != this.savedDone;
    }
}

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
    private final String keyMoment = "k";
    private final String keyTimestamp = "l";
    private final String keyTimestampMedian = "m";
    private final String keyLevel = "c";
    private final String keyOrder = "d";
    private final String keyGroup = "e";
    private final String keyPeriod = "s";
    private final String keyCount = "f";
    private final String keyCode = "g";
    private final String keyName = "h";
    private final String keyNote = "i";
    private final String keyTag = "j";
    private final String keyEndTime = "b";
    private final String keyStartTime = "a";
    private final String keyRange = "n";
    private final String keyDateD = "l";
    private final String keyDateE = "k";
    private final String keyRangeEnd = "n";
    private final String keyRangeCount = "o";
    private long timestamp;
    private long endTime;
    private int order;
    private int modeCode;
    private int limit;
    private int baseline;
    private int sequence;
    private int shownLevel;
    private int dayCount;
    private int period;
    private String name;
    private String label;
    private CalendarDate interval;
    private CalendarDate dueDate;
    private CalendarDate reviewDate;
    private CalendarDate selected;
    private CalendarDate pinned;
    private CalendarDate rangeEnd;
    private long originalEnd;
    private String tag;
    private String note;

    /**
     * The chained assignment sets sequence, baseline, limit, modeCode, shownLevel and endTime to
     * 0. pinned and selected stay null.
     */
    public Schedule() {
        this.timestamp = System.currentTimeMillis();
        this.sequence = this.baseline = this.limit = this.modeCode = this.sequence = this.shownLevel =
                (int) (this.endTime = 0);
        this.order = 3;
        this.tag = this.note = label = name = "";
        this.interval = new CalendarDate();
        // The minute is cleared before dayCount is taken. This way dayCount matches interval's
        // Julian day, and isDayCountChanged starts false.
        this.interval.setMinute(0);
        this.dayCount = this.interval.toJulianDay();
        this.dueDate = new CalendarDate();
        // rangeEnd is built from 0L, while dueDate and reviewDate use the no-argument
        // CalendarDate.
        this.rangeEnd = new CalendarDate(0L);
        this.reviewDate = new CalendarDate();
    }

    /**
     * The code picks the column layout: 0, 1 or 3. Any other code leaves every field at its Java
     * default, with null strings and null dates.
     */
    public Schedule(int code, Cursor c) {
        switch (code) {
            case 0:
                this.timestamp = c.getLong(0);
                this.name = c.getString(1);
                // shownLevel starts equal to baseline, so isBaselineChanged is false right after
                // loading.
                this.shownLevel = this.baseline = c.getInt(2);
                this.interval = new CalendarDate(c.getInt(3), 1);
                this.dayCount = this.interval.toJulianDay();
                this.order = c.getInt(4);
                this.modeCode = c.getInt(5);
                this.period = c.getInt(6);
                this.endTime = c.getLong(7);
                this.rangeEnd = new CalendarDate(c.getInt(8), 0);
                this.interval = new CalendarDate(c.getInt(9), 1);
                break;

            case 1:
                this.timestamp = c.getLong(0);
                this.name = c.getString(1);
                this.interval = new CalendarDate(c.getInt(2), 1);
                this.dayCount = this.interval.toJulianDay();
                this.order = c.getInt(3);
                this.modeCode = c.getInt(4);
                this.period = c.getInt(5);
                this.endTime = c.getLong(6);
                this.rangeEnd = new CalendarDate(c.getInt(7), 0);
                break;

            // This layout reads only timestamp, name and order. Here interval is built from 0L,
            // and dueDate, reviewDate, rangeEnd, note and tag stay null.
            case 3:
                this.timestamp = c.getLong(0);
                this.name = c.getString(1);
                this.order = c.getInt(2);
                this.interval = new CalendarDate(0L);
                break;

        }
    }

    /**
     * Reads by fixed column position. Column 10 is skipped, and columns 12 to 15 are read out of
     * order, so the query must keep this exact layout.
     */
    public Schedule(Cursor c) {
        this.timestamp = c.getLong(0);
        this.endTime = c.getLong(1);
        // Snapshots endTime so that isEndChanged reports any later setEndTime call.
        this.originalEnd = this.endTime;
        this.sequence = c.getInt(2);
        this.order = c.getInt(3);
        this.modeCode = c.getInt(4);
        this.limit = c.getInt(5);
        this.shownLevel = this.baseline = c.getInt(6);
        this.name = c.getString(7);
        this.note = c.getString(8);
        this.tag = c.getString(9);
        this.interval = new CalendarDate(c.getInt(11), 1);
        this.dayCount = this.interval.toJulianDay();
        this.dueDate = new CalendarDate(c.getInt(12), 1);
        this.rangeEnd = new CalendarDate(c.getInt(15), 0);
        this.period = c.getInt(13);
        this.reviewDate = new CalendarDate(c.getInt(14), 1);
        // label is not stored in the row, so it starts empty.
        this.label = "";
    }

    /**
     * Name and tag are decrypted, while note is read as plain text. shownLevel and dayCount are
     * not read here; resetLevel aligns them with baseline and interval.
     */
    public Schedule(PassthroughCrypter passthroughCrypter, JSONObject json) throws JSONException {
        this.timestamp = Long.parseLong(json.getString(keyStartTime));
        this.endTime = Long.parseLong(json.getString(keyEndTime));
        this.sequence = json.getInt(keyLevel);
        this.order = json.getInt(keyOrder);
        this.modeCode = json.getInt(keyGroup);
        this.limit = json.getInt(keyCount);
        this.baseline = json.getInt(keyCode);
        this.name = passthroughCrypter.decrypt(json.getString(keyName));
        this.note = json.getString(keyNote);
        this.tag = passthroughCrypter.decrypt(json.getString(keyTag));
        this.interval = new CalendarDate(json.getInt(keyTimestamp), 1);
        this.dueDate = new CalendarDate(json.getInt(keyRangeEnd), 1);
        this.reviewDate = new CalendarDate(json.getInt(keyTimestampMedian), 1);
        this.period = json.getInt(keyPeriod);
        this.rangeEnd = new CalendarDate(json.getInt(keyRangeCount), 0);
    }

    public static String buildSummary(Context ctx, Schedule schedule) {
        SettingsActivity s = new SettingsActivity(ctx);
        PreferenceHub prefsManager = PreferenceHub.getInstance(ctx);
        s.setLanguage(prefsManager.getConfig().getLanguage());
        String event_info = "";
        String date = ctx.getResources().getString(R.string.date);
        event_info += date + ctx.getResources().getString(R.string.signEqual) + " ";
        // An interval of 0 ms leaves the date empty. Calendar type 0 picks the Gregorian-localized
        // layout, and any other value picks the Persian one.
        event_info += (schedule.getInterval().getMillis() != 0) ? (prefsManager.getConfig().getCalendarType() == 0 ?
                (schedule.getInterval().toLocalizedGregorian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + schedule.getInterval().toLocalizedGregorian(ctx).getMonthName() + " " +
                        s.localizeNumber(schedule.getInterval().toGregorianDate().getDay()) + " " +
                        s.localizeNumber(schedule.getInterval().toGregorianDate().getYear())) :
                ((schedule.getInterval().toLocalizedPersian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + s.localizeNumber(schedule.getInterval().toPersianDate().getDay()) +
                        " " + schedule.getInterval().toLocalizedPersian(ctx).getMonthName() + " " +
                        s.localizeNumber(schedule.getInterval().toPersianDate().getYear()))))
                : "";
        event_info += "\n\n" + schedule.getName();
        event_info += "\n\n" + schedule.getTag();

        return event_info;
    }

    public boolean isEndChanged() {
        return this.originalEnd != this.endTime;
    }

    public int getShownLevel() {
        return this.shownLevel;
    }

    /**
     * After this call, both isDayCountChanged and isBaselineChanged return false until interval or
     * baseline changes again.
     */
    public void resetLevel() {
        this.dayCount = this.interval.toJulianDay();
        this.shownLevel = this.baseline;
    }

    /**
     * Name and tag are encrypted, and note is written as plain text. If a JSONException occurs,
     * the keys put so far are returned.
     */
    public JSONObject toJson(PassthroughCrypter passthroughCrypter) {
        JSONObject json = new JSONObject();
        try {
            json.put(this.keyStartTime, this.timestamp).put(this.keyEndTime, this.endTime)
                    .put(this.keyLevel, this.sequence).put(this.keyOrder, this.order)
                    .put(this.keyGroup, this.modeCode)
                    .put(this.keyCount, this.limit)
                    .put(this.keyCode, this.baseline).put(this.keyName, passthroughCrypter.encrypt(this.name))
                    .put(this.keyNote, this.note)
                    .put(this.keyTag, passthroughCrypter.encrypt(this.tag)).put(this.keyTimestamp, this.interval.getUnixTime())
                    .put(this.keyMoment, this.interval.toJulianDay())
                    .put(this.keyTimestampMedian, this.reviewDate.getUnixTime()).put(this.keyRangeEnd, this.dueDate.getUnixTime())
                    .put(this.keyPeriod, this.period).put(this.keyRangeCount, this.rangeEnd.toJulianDay());

        } catch (JSONException ignored) {
        }
        return json;
    }

    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setPinned(CalendarDate calendarDate) {
        this.pinned = calendarDate;
    }

    /**
     * The record's detail becomes this schedule's tag. The created moment is wrapped in a new
     * CalendarDate, so the two objects do not share it.
     */
    public void copyFromRecord(Record record) {
        this.name = record.getTitle();
        this.tag = record.getDetail();
        this.order = record.getPriority();
        this.interval = new CalendarDate(record.getCreatedMoment());
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Compares ten fields. period, limit, timestamp, dueDate, reviewDate and label are not part of
     * the comparison. name, note and tag must be non-null.
     */
    public boolean isSameAs(Schedule schedule) {
        if (this.name.equals(schedule.getName()) && this.interval.sameInstant(schedule.getInterval()) && this.baseline == schedule.getBaseline() && this.order == schedule.getOrder() &&
                this.modeCode == schedule.getModeCode() && this.note.equals(schedule.getNote()) && this.sequence == schedule.getSequence()
                && this.endTime == schedule.getEndTime() && this.rangeEnd.sameInstant(schedule.getRangeEnd()) && this.tag.equals(schedule.getTag())) {
            return true;
        }

        return false;
    }

    public int getPeriod() {
        return this.period;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSelected(CalendarDate calendarDate) {
        this.selected = calendarDate;
    }

    /**
     * The four dates are updated in place through copyFrom, so they must already be non-null. Any
     * other holder of those objects sees the change. shownLevel, dayCount, period, label, pinned,
     * selected and originalEnd are not copied.
     */
    public void copyFrom(Schedule schedule) {
        this.timestamp = schedule.getTimestamp();
        this.endTime = schedule.getEndTime();
        this.order = schedule.getOrder();
        this.modeCode = schedule.getModeCode();
        this.limit = schedule.getLimit();
        this.sequence = schedule.getSequence();
        this.baseline = schedule.getBaseline();
        this.name = schedule.getName();
        this.note = schedule.getNote();
        this.tag = schedule.getTag();
        this.interval.copyFrom(schedule.getInterval());
        this.dueDate.copyFrom(schedule.getDueDate());
        this.reviewDate.copyFrom(schedule.getReviewDate());
        this.rangeEnd.copyFrom(schedule.getRangeEnd());
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * limit follows the mode code.
     */
    public void setModeCode(int modeCode) {
        this.modeCode = this.limit = modeCode;
    }

    public long getEndTime() {
        return this.endTime;
    }

    /**
     * Also sets limit, and replaces dueDate with a new CalendarDate.
     */
    public void setBaseline(int baseline) {
        this.baseline = this.limit = baseline;
        this.dueDate = new CalendarDate();
    }

    public int getSequence() {
        return this.sequence;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public String getName() {
        return this.name;
    }

    public CalendarDate getInterval() {
        return this.interval;
    }

    public int getOrder() {
        return this.order;
    }

    public int getModeCode() {
        return this.modeCode;
    }

    public String getNote() {
        return this.note;
    }

    public String getTag() {
        return this.tag;
    }

    public int getLimit() {
        return this.limit;
    }

    public int getBaseline() {
        return this.baseline;
    }

    public CalendarDate getDueDate() {
        return this.dueDate;
    }

    public CalendarDate getTimestampDate() {
        return new CalendarDate(this.timestamp);
    }

    public CalendarDate getReviewDate() {
        return this.reviewDate;
    }

    /**
     * Returns the remainder of timestamp divided by 1,000,000,000. For example, 1700000123456
     * gives 123456. The remainder fits in an int, and it is negative for a negative timestamp.
     */
    public int getNanos() {
        return (int) (this.timestamp - ((this.timestamp / 1000000000) * 1000000000));
    }

    public int getDayCount() {
        return this.dayCount;
    }

    public String getLabel() {
        return this.label;
    }

    public CalendarDate getPinned() {
        return this.pinned;
    }

    public CalendarDate getSelected() {
        return this.selected;
    }

    public long getOriginalEnd() {
        return this.originalEnd;
    }

    public boolean isDayCountChanged() {
        return this.dayCount != this.interval.toJulianDay();
    }

    /**
     * Compares whole Julian days only, so an interval on the same day as rangeEnd is not before
     * it.
     */
    public boolean isBefore() {
        return getInterval().toJulianDay() < getRangeEnd().toJulianDay();
    }

    public CalendarDate getRangeEnd() {
        return this.rangeEnd;
    }

    public boolean isBaselineChanged() {
        return this.baseline != this.shownLevel;
    }
}

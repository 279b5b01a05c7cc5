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
 * Data class for one stored entry. It can be built from a database row, from a JSON object, or
 * fresh with defaults.
 */
public class Record {
    /**
     * Single-letter JSON keys. Changing any of them changes the JSON that toJson writes and the
     * JSON the constructor reads.
     */
    private final String keyTitle = "b";
    private final String keyPriority = "c";
    private final String keyLevel = "d";
    private final String keyDetail = "e";
    private final String keyMoment = "f";
    private final String keyCreated = "a";
    private final String keyStatus = "s";
    private final String keyExtra = "g";
    private final String keyUpdated = "h";

    // Persisted row fields
    private String title;
    private String detail;
    private final long createdAt;
    private CalendarDate moment;
    private long updatedAt;
    private int level;
    private int priority;
    private int status;

    /**
     * Defaults: level 2, priority 3, empty title and detail, moment now.
     */
    public Record() {
        this.createdAt = System.currentTimeMillis();
        this.moment = new CalendarDate();
        this.level = 2;
        this.priority = 3;
        this.detail = "";
        this.title = "";
        this.updatedAt = 0;
    }

    /**
     * Reads columns 0 to 6 and column 8 by position, so the query's column order must match.
     * Column 7 is not read.
     */
    public Record(Cursor c, int databaseVersionCode) {
        this.createdAt = c.getLong(0);
        this.title = c.getString(1);
        this.priority = c.getInt(2);
        this.level = c.getInt(3);
        // Only rows read under database version 45 pass detail through truncateToLimit. Other
        // versions keep the stored value.
        if (databaseVersionCode == 45) {
            this.detail = SettingsActivity.truncateToLimit(c.getString(4));
        } else {
            this.detail = c.getString(4);
        }
        this.moment = new CalendarDate(c.getInt(5), 1);
        this.status = c.getInt(6);
        this.updatedAt = c.getLong(8);
    }

    /**
     * Title and detail are decrypted. The other fields are read as plain values. A missing key
     * throws JSONException.
     */
    public Record(PassthroughCrypter passthroughCrypter, JSONObject json) throws JSONException {
        this.createdAt = Long.parseLong(json.getString(keyCreated));
        this.title = passthroughCrypter.decrypt(json.getString(keyTitle));
        this.priority = json.getInt(keyPriority);
        this.level = json.getInt(keyLevel);
        this.detail = passthroughCrypter.decrypt(json.getString(keyDetail));
        this.moment = new CalendarDate(json.getInt(keyMoment), 1);
        this.status = json.getInt(keyStatus);
        this.updatedAt = json.getLong(keyUpdated);
    }

    /**
     * Builds "date = <date>", then the title and the detail, each separated by a blank line.
     */
    public static String buildSummary(Context ctx, Record record) {
        SettingsActivity s = new SettingsActivity(ctx);
        PreferenceHub prefsManager = PreferenceHub.getInstance(ctx);
        s.setLanguage(prefsManager.getConfig().getLanguage());
        String record_info = "";
        String date = ctx.getResources().getString(R.string.date);
        record_info += date + ctx.getResources().getString(R.string.signEqual) + " ";
        // A created moment of 0 ms leaves the date empty. Calendar type 0 uses the
        // Gregorian-localized layout, and any other value uses the Persian one.
        record_info += (record.getCreatedMoment().getMillis() != 0) ? (prefsManager.getConfig().getCalendarType() == 0 ?
                (record.getCreatedMoment().toLocalizedGregorian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + record.getCreatedMoment().toLocalizedGregorian(ctx).getMonthName() + " " +
                        s.localizeNumber(record.getCreatedMoment().toGregorianDate().getDay()) + " " +
                        s.localizeNumber(record.getCreatedMoment().toGregorianDate().getYear())) :
                ((record.getCreatedMoment().toLocalizedPersian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + s.localizeNumber(record.getCreatedMoment().toPersianDate().getDay()) +
                        " " + record.getCreatedMoment().toLocalizedPersian(ctx).getMonthName() + " " +
                        s.localizeNumber(record.getCreatedMoment().toPersianDate().getYear())))) : "";
        record_info += "\n\n" + record.getTitle();
        record_info += "\n\n" + record.getDetail();

        return record_info;
    }

    public long getUpdatedAt() {
        return this.updatedAt;
    }

    /**
     * Title and detail are encrypted before they are stored. If a JSONException occurs, the object
     * is returned with only the keys put so far.
     */
    public JSONObject toJson(PassthroughCrypter passthroughCrypter) {
        JSONObject json = new JSONObject();
        try {
            json.put(this.keyCreated, this.createdAt).put(this.keyTitle, passthroughCrypter.encrypt(this.title))
                    .put(this.keyPriority, this.priority).put(this.keyLevel, this.level).put(this.keyDetail, passthroughCrypter.encrypt(this.detail))
                    .put(this.keyMoment, this.moment.getUnixTime())
                    .put(this.keyStatus, this.status).put(this.keyUpdated, this.updatedAt);

        } catch (JSONException ignored) {
        }
        return json;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Compares only title, detail and priority. This record's title and detail must be non-null.
     */
    public boolean isSameAs(Record record) {
        if (this.title.equals(record.getTitle()) && this.detail.equals(record.getDetail()) && this.priority == record.getPriority())
            return true;

        return false;
    }

    public int getStatus() {
        return this.status;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Copies only the editable fields. createdAt is final and stays as it was, as do moment,
     * level, status and updatedAt.
     */
    public void copyFrom(Record record) {
        this.title = record.getTitle();
        this.priority = record.getPriority();
        this.detail = record.getDetail();
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getLevel() {
        return this.level;
    }

    public String getDetail() {
        return this.detail;
    }

    /**
     * Builds a new CalendarDate on each call, so changing the result does not alter createdAt.
     */
    public CalendarDate getCreatedMoment() {
        return new CalendarDate(this.createdAt);
    }

    public CalendarDate getMoment() {
        return this.moment;
    }
}

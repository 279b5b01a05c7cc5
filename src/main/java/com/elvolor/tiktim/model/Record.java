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
    private final String keyColor = "d";
    private final String keyDescription = "e";
    private final String keyLastModified = "f";
    private final String keyId = "a";
    private final String keySerId = "s";
    private final String keyExtra = "g";
    private final String keyCategoryId = "h";

    // Persisted row fields
    private String title;
    private String description;
    private final long id;
    private CalendarDate lastModified;
    private long categoryId;
    private int color;
    private int priority;
    private int serverId;

    /**
     * Defaults: color 2, priority 3, empty title and description, lastModified now.
     */
    public Record() {
        this.id = System.currentTimeMillis();
        this.lastModified = new CalendarDate();
        this.color = 2;
        this.priority = 3;
        this.description = "";
        this.title = "";
        this.categoryId = 0;
    }

    /**
     * Reads columns 0 to 6 and column 8 by position, so the query's column order must match.
     * Column 7 is not read.
     */
    public Record(Cursor c, int flags) {
        this.id = c.getLong(0);
        this.title = c.getString(1);
        this.priority = c.getInt(2);
        this.color = c.getInt(3);
        // Only rows read with flags 45 pass description through truncateToLimit. Other flags keep
        // the stored value.
        if (flags == 45) {
            this.description = SettingsActivity.truncateToLimit(c.getString(4));
        } else {
            this.description = c.getString(4);
        }
        this.lastModified = new CalendarDate(c.getInt(5), 1);
        this.serverId = c.getInt(6);
        this.categoryId = c.getLong(8);
    }

    /**
     * Title and description are decrypted. The other fields are read as plain values. A missing
     * key throws JSONException.
     */
    public Record(PassthroughCrypter passthroughCrypter, JSONObject json) throws JSONException {
        this.id = Long.parseLong(json.getString(keyId));
        this.title = passthroughCrypter.decrypt(json.getString(keyTitle));
        this.priority = json.getInt(keyPriority);
        this.color = json.getInt(keyColor);
        this.description = passthroughCrypter.decrypt(json.getString(keyDescription));
        this.lastModified = new CalendarDate(json.getInt(keyLastModified), 1);
        this.serverId = json.getInt(keySerId);
        this.categoryId = json.getLong(keyCategoryId);
    }

    /**
     * Builds "date = <date>", then the title and the description, each separated by a blank line.
     */
    public static String buildSummary(Context ctx, Record record) {
        SettingsActivity s = new SettingsActivity(ctx);
        PreferenceHub prefsManager = PreferenceHub.getInstance(ctx);
        s.setLanguage(prefsManager.getConfig().getLanguage());
        String recordInfo = "";
        recordInfo += ctx.getResources().getString(R.string.date) + ctx.getResources().getString(R.string.signEqual) + " ";
        // A created moment of 0 ms leaves the date empty. Calendar type 0 uses the
        // Gregorian-localized layout, and any other value uses the Persian one.
        recordInfo += (record.getCreatedMoment().getMillis() != 0) ? (prefsManager.getConfig().getCalendarType() == 0 ?
                (record.getCreatedMoment().toLocalizedGregorian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + record.getCreatedMoment().toLocalizedGregorian(ctx).getMonthName() + " " +
                        s.localizeNumber(record.getCreatedMoment().toGregorianDate().getDay()) + " " +
                        s.localizeNumber(record.getCreatedMoment().toGregorianDate().getYear())) :
                ((record.getCreatedMoment().toLocalizedPersian(ctx).getDayName() + ctx.getResources().getString(R.string.comma) +
                        " " + s.localizeNumber(record.getCreatedMoment().toPersianDate().getDay()) +
                        " " + record.getCreatedMoment().toLocalizedPersian(ctx).getMonthName() + " " +
                        s.localizeNumber(record.getCreatedMoment().toPersianDate().getYear())))) : "";
        recordInfo += "\n\n" + record.getTitle();
        recordInfo += "\n\n" + record.getDescription();

        return recordInfo;
    }

    public long getCategoryId() {
        return this.categoryId;
    }

    /**
     * Title and description are encrypted before they are stored. If a JSONException occurs, the
     * object is returned with only the keys put so far.
     */
    public JSONObject toJson(PassthroughCrypter passthroughCrypter) {
        JSONObject json = new JSONObject();
        try {
            json.put(this.keyId, this.id).put(this.keyTitle, passthroughCrypter.encrypt(this.title))
                    .put(this.keyPriority, this.priority).put(this.keyColor, this.color).put(this.keyDescription, passthroughCrypter.encrypt(this.description))
                    .put(this.keyLastModified, this.lastModified.getUnixTime())
                    .put(this.keySerId, this.serverId).put(this.keyCategoryId, this.categoryId);

        } catch (JSONException ignored) {
        }
        return json;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Compares only title, description and priority. This record's title and description must be
     * non-null.
     */
    public boolean isSameAs(Record record) {
        if (this.title.equals(record.getTitle()) && this.description.equals(record.getDescription()) && this.priority == record.getPriority())
            return true;

        return false;
    }

    public int getServerId() {
        return this.serverId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Copies only the editable fields. id is final and stays as it was, as do lastModified,
     * color, serverId and categoryId.
     */
    public void copyFrom(Record record) {
        this.title = record.getTitle();
        this.priority = record.getPriority();
        this.description = record.getDescription();
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getColor() {
        return this.color;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Builds a new CalendarDate on each call, so changing the result does not alter id.
     */
    public CalendarDate getCreatedMoment() {
        return new CalendarDate(this.id);
    }

    public CalendarDate getLastModified() {
        return this.lastModified;
    }
}

/*
 * Copies a fixed set of server-provided strings from one JSON object into the service store in a
 * single commit. Getters hand the stored strings back, with an empty string as the unset value.
 * Only some of the saved keys have getters here, and one getter reads a key that saveServices does
 * not write.
 */
package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class ServicePrefs {
    private final SharedPreferences prefs;

    private final String keyUsername = "ap";
    private final String keyEmail = "aq";
    private final String keyCode = "as";
    private final String keyVersion = "at";
    private final String keyNewPassword = "au";
    private final String keyNickName = "av";
    private final String keyPhone = "aw";
    private final String keyTimeZone = "ax";
    private final String keyLoginType = "ay";
    private final String keyAz = "az";
    private final String keyCreated = "ba";
    private final String keyUpdated = "bb";
    private final String keyDeleted = "bc";
    private final String keyBo = "bo";
    private final String keyBp = "bp";
    /**
     * This is the same literal as LoginPrefs' categories-synced key, but it lives in a different
     * store file, so the two never collide.
     */
    private final String keyBq = "bq";

    /**
     * saveServices does not write bqipp, so getBqipp returns "cvr" unless something else stores
     * this key.
     */
    private final String keyBqipp = "bqipp";

    private final String keyPsc = "psc";

    public ServicePrefs(SharedPreferences p) { this.prefs = p; }

    /**
     * JSON names do not match pref keys. Field "aa" lands in ap while field "ap" lands in bp, and
     * ar is written under a literal key that getPasswordKey reads back. A missing field throws before
     * apply, so nothing is stored.
     */
    public void saveServices(JSONObject json) throws JSONException {
        // All eighteen strings go into one editor and one apply, so a successful save replaces
        // them together.
        prefs.edit()
                .putString(keyUsername, json.getString("aa"))
                .putString("ar", json.getString("ab"))
                .putString(keyEmail, json.getString("ac"))
                .putString(keyCode, json.getString("ad"))
                .putString(keyAz, json.getString("ae"))
                .putString(keyVersion, json.getString("af"))
                .putString(keyCreated, json.getString("ag"))
                .putString(keyUpdated, json.getString("ah"))
                .putString(keyDeleted, json.getString("ai"))
                .putString(keyLoginType, json.getString("aj"))
                .putString(keyNickName, json.getString("ak"))
                .putString(keyPhone, json.getString("al"))
                .putString(keyNewPassword, json.getString("am"))
                .putString(keyTimeZone, json.getString("an"))
                .putString(keyBo, json.getString("ao"))
                .putString(keyBp, json.getString("ap"))
                .putString(keyBq, json.getString("mm"))
                .putString(keyPsc, json.getString("du"))
                .apply();
    }

    /* getters */
    public String getUsernameKey() { return prefs.getString(keyUsername, ""); }
    public String getEmailKey() { return prefs.getString(keyEmail, ""); }
    /**
     * Read under the literal "ar" so that it matches saveServices, which has no field constant for
     * it.
     */
    public String getPasswordKey() { return prefs.getString("ar", ""); }
    public String getCodeKey() { return prefs.getString(keyCode, ""); }
    public String getVersionKey() { return prefs.getString(keyVersion, ""); }
    public String getNewPasswordKey() { return prefs.getString(keyNewPassword, ""); }
    public String getNickNameKey() { return prefs.getString(keyNickName, ""); }
    public String getPhoneKey() { return prefs.getString(keyPhone, ""); }
    public String getTimeZoneKey() { return prefs.getString(keyTimeZone, ""); }
    public String getLoginTypeKey() { return prefs.getString(keyLoginType, ""); }
    public String getCreatedKey() { return prefs.getString(keyCreated, ""); }
    public String getUpdatedKey() { return prefs.getString(keyUpdated, ""); }
    public String getDeletedKey() { return prefs.getString(keyDeleted, ""); }

    /**
     * Unlike the other getters, this one falls back to "cvr" rather than an empty string.
     */
    public String getBqipp() { return prefs.getString(keyBqipp, "cvr"); }
}

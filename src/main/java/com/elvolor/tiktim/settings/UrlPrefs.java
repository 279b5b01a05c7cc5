/*
 * Stores server-supplied path strings and builds full URLs by putting a decrypted base URL in
 * front of each. saveUrls writes all paths in one commit, and setBaseUrl stores the base exactly
 * as given. On every call, each URL getter reaches the PreferenceHub singleton, builds a
 * KeyedCrypter from the secret, salt and nonce length kept in LoginPrefs, decrypts the base and
 * appends its path. The prefix is only meaningful once those LoginPrefs values and the base URL
 * have both been stored.
 */
package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.notify.ApiKeys;
import com.elvolor.tiktim.crypto.KeyedCrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlPrefs {
    /**
     * This store holds only paths and the encrypted base. The crypto parameters live in the login
     * store.
     */
    private final SharedPreferences prefs;

    private final String keyPrioritiesUpload = "x";
    private final String keyTasksUpload = "y";
    private final String keyEventsUpload = "z";
    /**
     * "aa" here sits in the URL store, not in the service store that ServicePrefs uses, so the
     * identical literals do not clash.
     */
    private final String keyAlarmsUpload = "aa";
    private final String keyGoalsUpload = "ab";
    private final String keyCategoriesUpload = "lc";

    private final String keyPrioritiesResend = "xcj";
    private final String keyTasksResend = "ycj";
    private final String keyEventsResend = "zcj";
    private final String keyAlarmsResend = "aacj";
    private final String keyGoalsResend = "abcj";
    private final String keyCategoriesResend = "abci";

    private final String keyPrioritiesDownload = "ac";
    private final String keyTasksDownload = "ad";
    private final String keyEventsDownload = "ae";
    private final String keyAlarmsDownload = "af";
    private final String keyGoalsDownload = "ag";
    private final String keyCategoriesDownload = "agg";
    private final String keyAh = "ah";
    private final String keyResendVerification = "rlnk";
    private final String keyLrt = "lrt";

    private final String keyBaseUrl = "ml";

    public UrlPrefs(SharedPreferences p) { this.prefs = p; }

    // Decrypts the stored base part that every URL getter prefixes
    private String decryptBaseUrl() {
        // Takes its context from AH.appContext. Once the hub exists, getInstance returns it
        // whatever that context is.
        PreferenceHub hub = PreferenceHub.getInstance(AH.appContext);
        KeyedCrypter crypter = new KeyedCrypter(
                hub.getLogin().getUrlSecret(),
                hub.getLogin().getUrlSalt(),
                new byte[hub.getLogin().getUrlNonceLength()]
        );
        // ml is stored exactly as passed to setBaseUrl. No encryption happens in this class.
        return crypter.decrypt(prefs.getString(keyBaseUrl, ""));
    }

    /**
     * Each getString throws on a missing field before apply, so either every path is written or
     * none is. Tasks take "j9" and "sa", while priorities take "k9" and "sb", so field order does
     * not follow the key declarations. Download paths read field names from ApiKeys, and the base
     * URL is not part of this JSON.
     */
    public void saveUrls(JSONObject urlsJson) throws JSONException {
        prefs.edit()
                .putString(keyTasksUpload, urlsJson.getString("j9"))
                .putString(keyPrioritiesUpload, urlsJson.getString("k9"))
                .putString(keyEventsUpload, urlsJson.getString("l9"))
                .putString(keyAlarmsUpload, urlsJson.getString("m9"))
                .putString(keyGoalsUpload, urlsJson.getString("n9"))
                .putString(keyCategoriesUpload, urlsJson.getString("nn9"))
                .putString(keyLrt, urlsJson.getString("rt"))
                .putString(keyPrioritiesDownload, urlsJson.getString(ApiKeys.keyO))
                .putString(keyTasksDownload, urlsJson.getString(ApiKeys.keyP))
                .putString(keyEventsDownload, urlsJson.getString(ApiKeys.keyQ))
                .putString(keyAlarmsDownload, urlsJson.getString(ApiKeys.keyR))
                .putString(keyGoalsDownload, urlsJson.getString(ApiKeys.keyS))
                .putString(keyCategoriesDownload, urlsJson.getString("s123"))
                .putString(keyAh, urlsJson.getString(ApiKeys.keyT))
                .putString(keyTasksResend, urlsJson.getString("sa"))
                .putString(keyPrioritiesResend, urlsJson.getString("sb"))
                .putString(keyEventsResend, urlsJson.getString("sc"))
                .putString(keyAlarmsResend, urlsJson.getString("sd"))
                .putString(keyGoalsResend, urlsJson.getString("se"))
                .putString(keyCategoriesResend, urlsJson.getString("sf"))
                .putString(keyResendVerification, urlsJson.getString("d3"))
                .apply();
    }

    /* getters */
    public String getPrioritiesUploadUrl() {return decryptBaseUrl() + prefs.getString(keyPrioritiesUpload, ""); }
    public String getTasksUploadUrl() {return decryptBaseUrl() + prefs.getString(keyTasksUpload, ""); }
    public String getEventsUploadUrl() { return decryptBaseUrl() + prefs.getString(keyEventsUpload, ""); }
    public String getAlarmsUploadUrl() { return decryptBaseUrl() + prefs.getString(keyAlarmsUpload, ""); }
    public String getGoalsUploadUrl() { return decryptBaseUrl() + prefs.getString(keyGoalsUpload, ""); }
    public String getCategoriesUploadUrl() { return decryptBaseUrl() + prefs.getString(keyCategoriesUpload, ""); }

    /**
     * Resend URLs are built the same way from the paths saved from "sa" to "sf".
     */
    public String getTasksResendUrl() { return decryptBaseUrl() + prefs.getString(keyTasksResend, ""); }
    public String getPrioritiesResendUrl() { return decryptBaseUrl() + prefs.getString(keyPrioritiesResend, ""); }
    public String getEventsResendUrl() { return decryptBaseUrl() + prefs.getString(keyEventsResend, ""); }
    public String getAlarmsResendUrl() { return decryptBaseUrl() + prefs.getString(keyAlarmsResend, ""); }
    public String getGoalsResendUrl() { return decryptBaseUrl() + prefs.getString(keyGoalsResend, ""); }
    public String getCategoriesResendUrl() { return decryptBaseUrl() + prefs.getString(keyCategoriesResend, ""); }

    /**
     * Download URLs use the paths saved under field names taken from ApiKeys, except categories,
     * which come from "s123".
     */
    public String getPrioritiesDownloadUrl() { return decryptBaseUrl() + prefs.getString(keyPrioritiesDownload, ""); }
    public String getTasksDownloadUrl() { return decryptBaseUrl() + prefs.getString(keyTasksDownload, ""); }
    public String getEventsDownloadUrl() { return decryptBaseUrl() + prefs.getString(keyEventsDownload, ""); }
    public String getAlarmsDownloadUrl() { return decryptBaseUrl() + prefs.getString(keyAlarmsDownload, ""); }
    public String getGoalsDownloadUrl() { return decryptBaseUrl() + prefs.getString(keyGoalsDownload, ""); }
    public String getCategoriesDownloadUrl() { return decryptBaseUrl() + prefs.getString(keyCategoriesDownload, ""); }
    /**
     * Uses the path saved from field "d3".
     */
    public String getResendVerificationUrl() { return decryptBaseUrl() + prefs.getString(keyResendVerification, ""); }

    /* setters */
    public void setBaseUrl(String v) { prefs.edit().putString(keyBaseUrl, v).apply(); }
}

package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import com.elvolor.tiktim.AH;
import com.elvolor.tiktim.notify.ApiKeys;
import com.elvolor.tiktim.crypto.KeyedCrypter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds URL suffixes sent by the server. Every getter returns the decrypted ml base followed by
 * one suffix, and a missing suffix yields just the base.
 */
public class UrlPrefs {
    private final SharedPreferences prefs;

    private final String keyX = "x";
    private final String keyY = "y";
    private final String keyZ = "z";
    private final String keyAa = "aa";
    private final String keyAb = "ab";
    private final String keyLc = "lc";

    private final String keyXcj = "xcj";
    private final String keyYcj = "ycj";
    private final String keyZcj = "zcj";
    private final String keyAacj = "aacj";
    private final String keyAbcj = "abcj";
    private final String keyAbci = "abci";

    private final String keyAc = "ac";
    private final String keyAd = "ad";
    private final String keyAe = "ae";
    private final String keyAf = "af";
    private final String keyAg = "ag";
    private final String keyAgg = "agg";
    private final String keyAh = "ah";
    private final String keyRlnk = "rlnk";
    private final String keyLrt = "lrt";

    private final String keyMl = "ml";

    public UrlPrefs(SharedPreferences p) { this.prefs = p; }

    // Decrypts the stored base part that every URL getter prefixes
    private String buildCipher() {
        // Key material comes from the login store (bd, be, and bf as a byte-array length), so
        // those must be saved before any URL getter runs. The crypter is rebuilt and ml is
        // decrypted on every call.
        PreferenceHub hub = PreferenceHub.getInstance(AH.appContext);
        KeyedCrypter crypter = new KeyedCrypter(
                hub.getLogin().getUrlSecret(),
                hub.getLogin().getUrlSalt(),
                new byte[hub.getLogin().getUrlNonceLength()]
        );
        // ml is stored exactly as passed to setMl. No encryption happens in this class.
        return crypter.decrypt(prefs.getString(keyMl, ""));
    }

    /**
     * JSON field names differ from pref keys, and the pairing is not in order: j9 goes to y and k9
     * to x, and sa goes to ycj and sb to xcj. Any missing field throws JSONException before apply,
     * leaving the previous URLs in place.
     */
    public void saveUrls(JSONObject urlsJson) throws JSONException {
        prefs.edit()
                .putString(keyY, urlsJson.getString("j9"))
                .putString(keyX, urlsJson.getString("k9"))
                .putString(keyZ, urlsJson.getString("l9"))
                .putString(keyAa, urlsJson.getString("m9"))
                .putString(keyAb, urlsJson.getString("n9"))
                .putString(keyLc, urlsJson.getString("nn9"))
                .putString(keyLrt, urlsJson.getString("rt"))
                .putString(keyAc, urlsJson.getString(ApiKeys.keyO))
                .putString(keyAd, urlsJson.getString(ApiKeys.keyP))
                .putString(keyAe, urlsJson.getString(ApiKeys.keyQ))
                .putString(keyAf, urlsJson.getString(ApiKeys.keyR))
                .putString(keyAg, urlsJson.getString(ApiKeys.keyS))
                .putString(keyAgg, urlsJson.getString("s123"))
                .putString(keyAh, urlsJson.getString(ApiKeys.keyT))
                .putString(keyYcj, urlsJson.getString("sa"))
                .putString(keyXcj, urlsJson.getString("sb"))
                .putString(keyZcj, urlsJson.getString("sc"))
                .putString(keyAacj, urlsJson.getString("sd"))
                .putString(keyAbcj, urlsJson.getString("se"))
                .putString(keyAbci, urlsJson.getString("sf"))
                .putString(keyRlnk, urlsJson.getString("d3"))
                .apply();
    }

    /* getters */
    public String getUrlX() {return buildCipher() + prefs.getString(keyX, ""); }
    public String getUrlY() {return buildCipher() + prefs.getString(keyY, ""); }
    public String getUrlZ() { return buildCipher() + prefs.getString(keyZ, ""); }
    public String getUrlAa() { return buildCipher() + prefs.getString(keyAa, ""); }
    public String getUrlAb() { return buildCipher() + prefs.getString(keyAb, ""); }
    public String getUrlLc() { return buildCipher() + prefs.getString(keyLc, ""); }

    public String getUrlYcj() { return buildCipher() + prefs.getString(keyYcj, ""); }
    public String getUrlXcj() { return buildCipher() + prefs.getString(keyXcj, ""); }
    public String getUrlZcj() { return buildCipher() + prefs.getString(keyZcj, ""); }
    public String getUrlAacj() { return buildCipher() + prefs.getString(keyAacj, ""); }
    public String getUrlAbcj() { return buildCipher() + prefs.getString(keyAbcj, ""); }
    public String getUrlAbci() { return buildCipher() + prefs.getString(keyAbci, ""); }

    public String getUrlAc() { return buildCipher() + prefs.getString(keyAc, ""); }
    public String getUrlAd() { return buildCipher() + prefs.getString(keyAd, ""); }
    public String getUrlAe() { return buildCipher() + prefs.getString(keyAe, ""); }
    public String getUrlAf() { return buildCipher() + prefs.getString(keyAf, ""); }
    public String getUrlAg() { return buildCipher() + prefs.getString(keyAg, ""); }
    public String getUrlAgg() { return buildCipher() + prefs.getString(keyAgg, ""); }
    public String getUrlRlnk() { return buildCipher() + prefs.getString(keyRlnk, ""); }

    /* setters */
    public void setMl(String v) { prefs.edit().putString(keyMl, v).apply(); }
}

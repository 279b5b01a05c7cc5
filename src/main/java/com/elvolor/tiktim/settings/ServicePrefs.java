package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain string values from the server. PreferenceHub.clearAll wipes this whole store.
 */
public class ServicePrefs {
    private final SharedPreferences prefs;

    private final String keyAp = "ap";
    private final String keyAq = "aq";
    private final String keyAs = "as";
    private final String keyAt = "at";
    private final String keyAu = "au";
    private final String keyAv = "av";
    private final String keyAw = "aw";
    private final String keyAx = "ax";
    private final String keyAy = "ay";
    private final String keyAz = "az";
    private final String keyBa = "ba";
    private final String keyBb = "bb";
    private final String keyBc = "bc";
    private final String keyBo = "bo";
    private final String keyBp = "bp";
    private final String keyBq = "bq";

    private final String keyBqipp = "bqipp";

    private final String keyPsc = "psc";

    public ServicePrefs(SharedPreferences p) { this.prefs = p; }

    /**
     * JSON names do not match pref keys. Field "aa" lands in ap while field "ap" lands in bp, and
     * ar is written under a literal key that getAr reads back. A missing field throws before
     * apply, so nothing is stored.
     */
    public void saveServices(JSONObject json) throws JSONException {
        prefs.edit()
                .putString(keyAp, json.getString("aa"))
                .putString("ar", json.getString("ab"))
                .putString(keyAq, json.getString("ac"))
                .putString(keyAs, json.getString("ad"))
                .putString(keyAz, json.getString("ae"))
                .putString(keyAt, json.getString("af"))
                .putString(keyBa, json.getString("ag"))
                .putString(keyBb, json.getString("ah"))
                .putString(keyBc, json.getString("ai"))
                .putString(keyAy, json.getString("aj"))
                .putString(keyAv, json.getString("ak"))
                .putString(keyAw, json.getString("al"))
                .putString(keyAu, json.getString("am"))
                .putString(keyAx, json.getString("an"))
                .putString(keyBo, json.getString("ao"))
                .putString(keyBp, json.getString("ap"))
                .putString(keyBq, json.getString("mm"))
                .putString(keyPsc, json.getString("du"))
                .apply();
    }

    /* getters */
    public String getAp() { return prefs.getString(keyAp, ""); }
    public String getAq() { return prefs.getString(keyAq, ""); }
    public String getAr() { return prefs.getString("ar", ""); }
    public String getAs() { return prefs.getString(keyAs, ""); }
    public String getAt() { return prefs.getString(keyAt, ""); }
    public String getAu() { return prefs.getString(keyAu, ""); }
    public String getAv() { return prefs.getString(keyAv, ""); }
    public String getAw() { return prefs.getString(keyAw, ""); }
    public String getAx() { return prefs.getString(keyAx, ""); }
    public String getAy() { return prefs.getString(keyAy, ""); }
    public String getFirstKey() { return prefs.getString(keyBa, ""); }
    public String getSecondKey() { return prefs.getString(keyBb, ""); }
    public String getBc() { return prefs.getString(keyBc, ""); }

    /**
     * saveServices never writes bqipp. Without a stored value, this returns "cvr".
     */
    public String getBqipp() { return prefs.getString(keyBqipp, "cvr"); }
}

package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import com.elvolor.tiktim.auth.CalendarFragment;

/**
 * Main store with plain values. Defaults differ per key, so an unset key does not always read as
 * 0, "" or false.
 */
public class ConfigPrefs {
    private final SharedPreferences prefs;

    private final String keyA = "a";
    private final String keyB = "b";
    private final String keyC = "c";
    private final String keyL = "l";
    private final String keyM = "m";
    private final String keyN = "n";
    private final String keyP = "p";
    private final String keyQ = "q";
    private final String keyR = "r";
    private final String keyS = "s";
    private final String keyT = "t";
    private final String keyU = "u";
    private final String keyV = "v";
    private final String keyW = "w";

    private final String keyAi = "ai";
    private final String keyAj = "aj";
    private final String keyAk = "ak";
    private final String keyAm = "am";
    private final String keyAn = "an";

    private final String keyZz = "zz";
    private final String keyZy = "zy";
    private final String keyZU = "ZU";
    private final String keyMTy = "mTy";

    private final String keyDonT = "donT";
    private final String keySbIcon = "sb_icon";

    private final String keyInbta = "inbta";
    private final String keyVbr = "vbr";
    private final String keyTtn = "ttn";

    private final String keyIsFi = "isFi";

    private final String keyAppV = "appV";
    private final String keyAddVc = "addVC";
    private final String keyOnLine = "onLine";

    private final String keyCatId = "catid";
    private final String keyEnableAnim = "enable_anim";
    private final String keySpeechRecognition = "speech_recognition";
    private final String keyLstX = "lst_x";
    private final String keyLstY = "lst_y";
    private final String keyBadgeCounter = "badge_counter";
    private final String keyItm = "itm";
    private static String keyGi = "gi";
    private final String keyAppId = "appID";

    public ConfigPrefs(SharedPreferences p) { this.prefs = p; }

    /* getters / setters */
    public int getKeyA() { return prefs.getInt(keyA, 0); }
    public void setKeyA(int v) { prefs.edit().putInt(keyA, v).apply(); }

    /**
     * An unset language reads as "en". Speech recognition has the same default.
     */
    public String getLanguage() { return prefs.getString(keyB, "en"); }
    public void setLanguage(String v) { prefs.edit().putString(keyB, v).apply(); }

    /**
     * c, w, zy, ZU and mTy default to true, so they read as on until written false.
     */
    public boolean isKeyC() { return prefs.getBoolean(keyC, true); }
    public void setKeyC(boolean v) { prefs.edit().putBoolean(keyC, v).apply(); }

    /**
     * l and n are reset to "" by PreferenceHub.clearAll. The other string keys survive it.
     */
    public String getKeyL() { return prefs.getString(keyL, ""); }
    public void setKeyL(String v) { prefs.edit().putString(keyL, v).apply(); }

    public String getKeyM() { return prefs.getString(keyM, ""); }
    public void setKeyM(String v) { prefs.edit().putString(keyM, v).apply(); }

    public String getKeyN() { return prefs.getString(keyN, ""); }
    public void setKeyN(String v) { prefs.edit().putString(keyN, v).apply(); }

    public String getKeyP() { return prefs.getString(keyP, ""); }
    public void setKeyP(String v) { prefs.edit().putString(keyP, v).apply(); }

    public String getKeyQ() { return prefs.getString(keyQ, ""); }
    public void setKeyQ(String v) { prefs.edit().putString(keyQ, v).apply(); }

    public String getKeyR() { return prefs.getString(keyR, ""); }
    public void setKeyR(String v) { prefs.edit().putString(keyR, v).apply(); }

    public String getKeyS() { return prefs.getString(keyS, ""); }
    public void setKeyS(String v) { prefs.edit().putString(keyS, v).apply(); }

    public String getKeyT() { return prefs.getString(keyT, ""); }
    public void setKeyT(String v) { prefs.edit().putString(keyT, v).apply(); }

    public String getKeyU() { return prefs.getString(keyU, ""); }
    public void setKeyU(String v) { prefs.edit().putString(keyU, v).apply(); }

    public String getKeyV() { return prefs.getString(keyV, ""); }
    public void setKeyV(String v) { prefs.edit().putString(keyV, v).apply(); }

    public boolean isKeyW() { return prefs.getBoolean(keyW, true); }
    /**
     * The static CalendarFragment.showHolidays is set before the write, so the in-memory state
     * matches the stored flag as soon as this returns.
     */
    public void setKeyW(boolean v) {
        CalendarFragment.showHolidays = v;
        prefs.edit().putBoolean(keyW, v).apply();
    }

    public boolean getZy() { return prefs.getBoolean(keyZy, true); }
    public void setZy(boolean v) { prefs.edit().putBoolean(keyZy, v).apply(); }

    public boolean getKeyZU() { return prefs.getBoolean(keyZU, true); }
    public void setKeyZU(boolean v) { prefs.edit().putBoolean(keyZU, v).apply(); }

    public boolean isKeyMTy() { return prefs.getBoolean(keyMTy, true); }
    public void setKeyMTy(boolean v) { prefs.edit().putBoolean(keyMTy, v).apply(); }

    public boolean isVbr() { return prefs.getBoolean(keyVbr, false); }
    public void setVbr(boolean v) { prefs.edit().putBoolean(keyVbr, v).apply(); }

    public boolean isKeyAj() { return prefs.getBoolean(keyAj, false); }
    public void setKeyAj(boolean v) { prefs.edit().putBoolean(keyAj, v).apply(); }

    public boolean isKeyAk() { return prefs.getBoolean(keyAk, false); }
    public void setKeyAk(boolean v) { prefs.edit().putBoolean(keyAk, v).apply(); }

    /**
     * Returned when am has never been written.
     */
    public int getKeyAm() { return prefs.getInt(keyAm, 1487053800); }
    public void setKeyAm(int v) { prefs.edit().putInt(keyAm, v).apply(); }

    /**
     * an and catid are stored as long, and reading either with getInt would throw
     * ClassCastException.
     */
    public long getKeyAn() { return prefs.getLong(keyAn, 0); }
    public void setKeyAn(long v) { prefs.edit().putLong(keyAn, v).apply(); }

    public int getInbta() { return prefs.getInt(keyInbta, 0); }
    public void setInbta(int v) { prefs.edit().putInt(keyInbta, v).apply(); }

    public int getTtn() { return prefs.getInt(keyTtn, 0); }
    public void setTtn(int v) { prefs.edit().putInt(keyTtn, v).apply(); }
    /**
     * PreferenceHub.clearAll sets this back to 0.
     */
    public long getCatId() {return prefs.getLong(keyCatId,0); }
    public void setCatId(long v) { prefs.edit().putLong(keyCatId, v).apply(); }

    /**
     * An unset app version reads as 5, not 0.
     */
    public int getAppV() { return prefs.getInt(keyAppV, 5); }
    public void setAppV(int v) { prefs.edit().putInt(keyAppV, v).apply(); }

    public boolean isAddVc() { return prefs.getBoolean(keyAddVc, false); }
    public void setAddVc(boolean v) { prefs.edit().putBoolean(keyAddVc, v).apply(); }

    public int getOnLine() { return prefs.getInt(keyOnLine, 0); }
    public void setOnLine(int v) { prefs.edit().putInt(keyOnLine, v).apply(); }

    /**
     * An unset value reads as 4099.
     */
    public int getEnableAnim() { return prefs.getInt(keyEnableAnim, 4099); }
    public void setEnableAnim(int v) { prefs.edit().putInt(keyEnableAnim, v).apply(); }

    public String getSpeechRecognition() { return prefs.getString(keySpeechRecognition, "en"); }
    public void setSpeechRecognition(String v) { prefs.edit().putString(keySpeechRecognition, v).apply(); }

    /**
     * This class has no setters for lst_x and lst_y. When unset, they read as 0 and 200.
     */
    public int getLstX() { return prefs.getInt(keyLstX, 0); }
    public int getLstY() { return prefs.getInt(keyLstY, 200); }

    public boolean isBadgeCounter() { return prefs.getBoolean(keyBadgeCounter, false); }
    public void setBadgeCounter(boolean v) { prefs.edit().putBoolean(keyBadgeCounter, v).apply(); }

    public boolean isItm() { return prefs.getBoolean(keyItm, false); }
    public void setItm(boolean v) { prefs.edit().putBoolean(keyItm, v).apply(); }

    public int getSbIcon() { return prefs.getInt(keySbIcon, 0); }

    /**
     * An unset first-run flag reads as true.
     */
    public boolean isFirstRun() { return prefs.getBoolean(keyIsFi, true); }
    public void setFirstRun(boolean v) { prefs.edit().putBoolean(keyIsFi, v).apply(); }

    public boolean isShowCompleted() { return prefs.getBoolean(keyDonT, false); }
    public void setShowCompleted(boolean v) { prefs.edit().putBoolean(keyDonT, v).apply(); }
    /**
     * gi is written as a long, so a reader must use getLong.
     */
    public void setGi(long v) { prefs.edit().putLong(keyGi, v).apply(); }
}

package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import com.elvolor.tiktim.crypto.Crypter;
import com.elvolor.tiktim.prefs.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login store. String values pass through Crypter on write and read, while ints and flags are
 * stored plain. Keys must match those written by PreferenceHub.saveLogin.
 */
public class LoginPrefs {
    private final SharedPreferences prefs;
    private final Crypter cipher;

    private final String keyD = "d";
    private final String keyF = "f";
    private final String keyG = "g";
    private final String keyH = "h";
    private final String keyI = "i";
    private final String keyK = "k";
    private final String keyAo = "ao";

    private final String keyBj = "bj";
    private final String keyBk = "bk";
    private final String keyBl = "bl";
    private final String keyBm = "bm";
    private final String keyBn = "bn";
    private final String keyBq = "bq";

    private final String keyBd = "bd";
    private final String keyBe = "be";
    private final String keyBf = "bf";

    private final String keyBg = "bg";
    private final String keyBh = "bh";
    private final String keyBi = "bi";

    private final String keyDvc = "dvc";
    private final String keyVeri = "veri";

    public LoginPrefs(SharedPreferences prefs, Crypter cipher) {
        this.prefs = prefs;
        this.cipher = cipher;
    }

    public boolean isDone() {
        return prefs.getBoolean(keyD, false);
    }

    public int getAo() {
        return prefs.getInt(keyAo, 0);
    }

    public int getGroup() {
        return prefs.getInt(keyG, 0);
    }

    public int getCounterH() {
        return prefs.getInt(keyH, 0);
    }

    public int getCounterI() {
        return prefs.getInt(keyI, 0);
    }

    public int getVeri() {
        return prefs.getInt(keyVeri, 0);
    }

    public void setDone(boolean v) {
        prefs.edit().putBoolean(keyD, v).apply();
    }

    public void setGroup(int v) {
        prefs.edit().putInt(keyG, v).apply();
    }

    public void setCounterH(int c) {
        prefs.edit().putInt(keyH, c).apply();
    }

    public void setCounterI(int c) {
        prefs.edit().putInt(keyI, c).apply();
    }

    public void setAo(int v) {
        prefs.edit().putInt(keyAo, v).apply();
    }

    public void setFlagBj(boolean v) {
        prefs.edit().putBoolean(keyBj, v).apply();
    }

    public void setFlagBk(boolean v) {
        prefs.edit().putBoolean(keyBk, v).apply();
    }

    public void setFlagBl(boolean v) {
        prefs.edit().putBoolean(keyBl, v).apply();
    }

    public void setFlagBm(boolean v) {
        prefs.edit().putBoolean(keyBm, v).apply();
    }

    public void setFlagBn(boolean v) {
        prefs.edit().putBoolean(keyBn, v).apply();
    }

    public void setFlagBq(boolean v) {
        prefs.edit().putBoolean(keyBq, v).apply();
    }

    public String getDeviceCode() {
        return cipher.decrypt(prefs.getString(keyDvc, ""));
    }

    public String getSecretF() {
        return cipher.decrypt(prefs.getString(keyF, ""));
    }

    public String getSecretJ() {
        return cipher.decrypt(prefs.getString("j", ""));
    }

    /**
     * A missing k hands "0" to decrypt, not "" as the other secrets do.
     */
    public String getSecretK() {
        return cipher.decrypt(prefs.getString(keyK, "0"));
    }

    public String getSecretE() {
        return cipher.decrypt(prefs.getString("e", ""));
    }

    public String getAccount() {
        return cipher.decrypt(prefs.getString("o", ""));
    }

    public void setSecretF(String v) {
        prefs.edit().putString(keyF, cipher.encrypt(v)).apply();
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encryption.
     */
    public void setSecretK(String v) {
        prefs.edit().putString(keyK, cipher.encrypt(String.valueOf(v))).apply();
    }

    public void setAccount(String v) {
        prefs.edit().putString("o", cipher.encrypt(v)).apply();
    }

    /**
     * Needs both the done flag and a group above 0. With an empty store, both defaults fail.
     */
    public boolean isLoggedIn() {
        return isDone() && getGroup() > 0;
    }

    /**
     * Every field is read before apply, so a missing or non-int field throws JSONException and
     * none of the values are written. keyG and keyH also serve as JSON field names here: dvc comes
     * from response field "g" and veri from "h", so renaming those constants changes what is read.
     */
    public void saveLoginResponse(String json, String email, String plain) throws JSONException {
        JSONObject response = new JSONObject(json);
        Crypter crypter = new Crypter();
        prefs.edit()
                .putString("e", crypter.encrypt(email))
                .putString("o", crypter.encrypt(plain))
                .putString("j", crypter.encrypt(response.getString(SettingsActivity.digitAt(1,false))))
                .putString(keyF, crypter.encrypt(response.getString(SettingsActivity.digitAt(2,false))))
                .putInt(keyG, response.getInt(SettingsActivity.digitAt(4,false)))
                .putInt(keyH, response.getInt(SettingsActivity.digitAt(5,false)))
                .putInt(keyI, response.getInt(SettingsActivity.digitAt(6,false)))
                .putString(keyDvc, crypter.encrypt(response.getString(keyG)))
                .putInt(keyVeri, response.getInt(keyH))
                .putString(keyK, crypter.encrypt(response.getString(SettingsActivity.digitAt(3,false))))
                .putBoolean(keyD, true)
                .apply();
    }

    public String getBd() { return prefs.getString(keyBd, ""); }
    public void setBd(String code) { prefs.edit().putString(keyBd, code).apply(); }

    public String getBe() { return prefs.getString(keyBe, ""); }
    public void setBe(String key) { prefs.edit().putString(keyBe, key).apply(); }

    /**
     * UrlPrefs uses this value as a byte-array length, so a negative value makes every URL getter
     * throw NegativeArraySizeException.
     */
    public int getBf() { return prefs.getInt(keyBf, 0); }
    public void setBf(int salt) { prefs.edit().putInt(keyBf, salt).apply(); }

    public void setVeri(int v) { prefs.edit().putInt(keyVeri, v).apply(); }

    public String getLoginType() { return cipher.decrypt(prefs.getString(keyBg, "")); }
    public void setLoginType(String v) { prefs.edit().putString(keyBg, cipher.encrypt(v)).apply(); }

    /**
     * Pro start and expiry are unix seconds, as CalendarDate(int, 1) takes them.
     */
    public int getProStartDate() { return prefs.getInt(keyBh, 0); }
    public void setProStartDate(int v) { prefs.edit().putInt(keyBh, v).apply(); }

    public int getProExpireDate() { return prefs.getInt(keyBi, 0); }
    public void setProExpireDate(int v) { prefs.edit().putInt(keyBi, v).apply(); }

    /**
     * Only a pro status (i) above 0 counts as pro: 0 never bought and -1 expired.
     */
    public boolean isPremium() { return getCounterI() > 0; }
}

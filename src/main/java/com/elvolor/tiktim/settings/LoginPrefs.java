/*
 * Keeps account state in the login store. Identity strings (device code, nickname, username,
 * phone, email, password, login type) pass through a Crypter, while flags, counters and the URL
 * crypto parameters are stored as plain values. Each encrypted getter decrypts with the Crypter
 * given at construction. Each encrypted setter encrypts with it before apply. saveLoginResponse
 * fills most account fields from one server JSON in a single commit, and PreferenceHub.saveLogin
 * writes a subset of the same literal keys. isLoggedIn combines the done flag with a positive
 * group.
 */
package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;

import com.elvolor.tiktim.crypto.Crypter;
import com.elvolor.tiktim.prefs.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPrefs {
    private final SharedPreferences prefs;
    /**
     * Used by every encrypted setter and by every decrypting getter.
     */
    private final Crypter cipher;

    private final String keyD = "d";
    private final String keyNickName = "f";
    private final String keyG = "g";
    private final String keyH = "h";
    private final String keyI = "i";
    private final String keyPhoneNumber = "k";
    private final String keyAo = "ao";

    private final String keyClipboardsSynced = "bj";
    private final String keyTasksSynced = "bk";
    private final String keyEventsSynced = "bl";
    private final String keyAlarmsSynced = "bm";
    private final String keyGoalsSynced = "bn";
    private final String keyCategoriesSynced = "bq";

    private final String keyUrlSecret = "bd";
    private final String keyUrlSalt = "be";
    private final String keyUrlNonceLength = "bf";

    private final String keyLoginType = "bg";
    private final String keyBh = "bh";
    private final String keyBi = "bi";

    private final String keyDeviceCode = "dvc";
    private final String keyVerificationState = "veri";

    public LoginPrefs(SharedPreferences prefs, Crypter cipher) {
        this.prefs = prefs;
        this.cipher = cipher;
    }

    /**
     * The done flag reads false until setDone or saveLoginResponse writes it.
     */
    public boolean isDone() {
        return prefs.getBoolean(keyD, false);
    }

    public int getAo() {
        return prefs.getInt(keyAo, 0);
    }

    /**
     * Group 0, the unset default, makes isLoggedIn false even when the done flag is set.
     */
    public int getGroup() {
        return prefs.getInt(keyG, 0);
    }

    public int getCounterH() {
        return prefs.getInt(keyH, 0);
    }

    public int getCounterI() {
        return prefs.getInt(keyI, 0);
    }

    public int getVerificationState() {
        return prefs.getInt(keyVerificationState, 0);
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

    public void setClipboardsSynced(boolean v) {
        prefs.edit().putBoolean(keyClipboardsSynced, v).apply();
    }

    public void setTasksSynced(boolean v) {
        prefs.edit().putBoolean(keyTasksSynced, v).apply();
    }

    public void setEventsSynced(boolean v) {
        prefs.edit().putBoolean(keyEventsSynced, v).apply();
    }

    public void setAlarmsSynced(boolean v) {
        prefs.edit().putBoolean(keyAlarmsSynced, v).apply();
    }

    public void setGoalsSynced(boolean v) {
        prefs.edit().putBoolean(keyGoalsSynced, v).apply();
    }

    public void setCategoriesSynced(boolean v) {
        prefs.edit().putBoolean(keyCategoriesSynced, v).apply();
    }

    /**
     * An absent key passes an empty string to decrypt, so what an unset value returns depends on
     * Crypter.
     */
    public String getDeviceCode() {
        return cipher.decrypt(prefs.getString(keyDeviceCode, ""));
    }

    public String getNickName() {
        return cipher.decrypt(prefs.getString(keyNickName, ""));
    }

    /**
     * Username lives under the literal key "j", which both saveLoginResponse and
     * PreferenceHub.saveLogin write.
     */
    public String getUsername() {
        return cipher.decrypt(prefs.getString("j", ""));
    }

    /**
     * Unlike the other encrypted getters, the fallback here is "0", so an unset phone number runs
     * "0" through decrypt.
     */
    public String getPhoneNumber() {
        return cipher.decrypt(prefs.getString(keyPhoneNumber, "0"));
    }

    /**
     * Email ("e") and password ("o") use literal keys that PreferenceHub.saveLogin writes as well.
     */
    public String getEmail() {
        return cipher.decrypt(prefs.getString("e", ""));
    }

    public String getPassword() {
        return cipher.decrypt(prefs.getString("o", ""));
    }

    public void setNickName(String v) {
        prefs.edit().putString(keyNickName, cipher.encrypt(v)).apply();
    }

    public void setPhoneNumber(String v) {
        // String.valueOf turns a null argument into the text "null", so a null phone number is
        // encrypted and stored as that text instead of failing.
        prefs.edit().putString(keyPhoneNumber, cipher.encrypt(String.valueOf(v))).apply();
    }

    public void setPassword(String v) {
        prefs.edit().putString("o", cipher.encrypt(v)).apply();
    }

    /**
     * Both conditions must hold. For example, after setDone(true) with group still 0, the user
     * does not count as logged in.
     */
    public boolean isLoggedIn() {
        return isDone() && getGroup() > 0;
    }

    /**
     * The JSON is parsed first, so malformed input throws before any write. Each getString or
     * getInt also throws on a missing field before apply, leaving the store unchanged. The field
     * names for username, nickname, phone, group and the two counters come from
     * SettingsActivity.digitAt with indices 1 to 6, while the device code and verification state
     * are read from the fields named "g" and "h". Strings are encrypted and ints stored plain, and
     * the done flag is set in the same commit.
     */
    public void saveLoginResponse(String json, String email, String password) throws JSONException {
        JSONObject response = new JSONObject(json);
        Crypter crypter = new Crypter();
        prefs.edit()
                .putString("e", crypter.encrypt(email))
                .putString("o", crypter.encrypt(password))
                .putString("j", crypter.encrypt(response.getString(SettingsActivity.digitAt(1,false))))
                .putString(keyNickName, crypter.encrypt(response.getString(SettingsActivity.digitAt(2,false))))
                .putInt(keyG, response.getInt(SettingsActivity.digitAt(4,false)))
                .putInt(keyH, response.getInt(SettingsActivity.digitAt(5,false)))
                .putInt(keyI, response.getInt(SettingsActivity.digitAt(6,false)))
                .putString(keyDeviceCode, crypter.encrypt(response.getString(keyG)))
                .putInt(keyVerificationState, response.getInt(keyH))
                .putString(keyPhoneNumber, crypter.encrypt(response.getString(SettingsActivity.digitAt(3,false))))
                .putBoolean(keyD, true)
                .apply();
    }

    /**
     * Secret, salt and nonce length are stored unencrypted. UrlPrefs reads them to build the
     * KeyedCrypter for its base URL, and an unset nonce length of 0 gives it an empty byte array.
     */
    public String getUrlSecret() { return prefs.getString(keyUrlSecret, ""); }
    public void setUrlSecret(String secret) { prefs.edit().putString(keyUrlSecret, secret).apply(); }

    public String getUrlSalt() { return prefs.getString(keyUrlSalt, ""); }
    public void setUrlSalt(String salt) { prefs.edit().putString(keyUrlSalt, salt).apply(); }

    public int getUrlNonceLength() { return prefs.getInt(keyUrlNonceLength, 0); }
    public void setUrlNonceLength(int length) { prefs.edit().putInt(keyUrlNonceLength, length).apply(); }

    /**
     * Plain int, also filled from field "h" by saveLoginResponse.
     */
    public void setVerificationState(int v) { prefs.edit().putInt(keyVerificationState, v).apply(); }

    /**
     * Login type is encrypted like the identity strings, so an unset value runs an empty string
     * through decrypt.
     */
    public String getLoginType() { return cipher.decrypt(prefs.getString(keyLoginType, "")); }
    public void setLoginType(String v) { prefs.edit().putString(keyLoginType, cipher.encrypt(v)).apply(); }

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

/*
 * Keeps app-wide settings in one SharedPreferences store, with a getter and usually a setter for
 * each value, each under a short private key. Each setter opens its own editor and calls apply, so
 * several setters in a row make separate commits rather than one batch. When a key was never
 * written, each getter returns a fixed default. PreferenceHub builds this class over its main
 * store and also writes two of its keys directly. setShowHolidays is the one setter with a side
 * effect: it copies the value into a static field on CalendarFragment.
 */
package com.elvolor.tiktim.settings;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentTransaction;

import com.elvolor.tiktim.auth.CalendarFragment;

public class ConfigPrefs {
    /**
     * The store is never reassigned, so every accessor reads and writes the store the caller
     * supplied.
     */
    private final SharedPreferences prefs;

    /**
     * Keys must stay stable: if one changes, values saved earlier can no longer be reached and the
     * getter falls back to its default.
     */
    private final String keyCalendarType = "a";
    private final String keyLanguage = "b";
    private final String keyQuickAdd = "c";
    /**
     * PreferenceHub.clearAll resets this key to an empty string by its literal "l", so that reset
     * must change along with this key.
     */
    private final String keyDraftTask = "l";
    private final String keyTaskSortOrder = "m";
    /**
     * PreferenceHub.clearAll also resets "n" by its literal, alongside the draft key.
     */
    private final String keyGoalSortOrder = "n";
    private final String keyPrioritySortOrder = "p";
    private final String keyTaskSound = "q";
    private final String keyTaskSoundTitle = "r";
    private final String keyEventSound = "s";
    private final String keyEventSoundTitle = "t";
    private final String keyU = "u";
    private final String keyV = "v";
    private final String keyShowHolidays = "w";

    private final String keyAi = "ai";
    private final String keyLatinDigits = "aj";
    private final String keyVoiceHintShown = "ak";
    private final String keyDailyReminderTime = "am";
    private final String keyLastVerificationPrompt = "an";

    private final String keyZz = "zz";
    private final String keyDailyReminder = "zy";
    private final String keyTaskHint = "ZU";
    private final String keyEventHint = "mTy";

    private final String keyShowCompleted = "donT";
    private final String keyStatusBarType = "sb_icon";

    private final String keyInboxRange = "inbta";
    private final String keyVibration = "vbr";
    private final String keyShownTaskPosition = "ttn";

    private final String keyFirstRun = "isFi";

    private final String keyAppVersion = "appV";
    private final String keyAddViaClipboard = "addVC";
    private final String keyLatestVersionCode = "onLine";

    private final String keySelectedCategoryId = "catid";
    private final String keyFragmentTransition = "enable_anim";
    private final String keySpeechLanguage = "speech_recognition";
    private final String keyLstX = "lst_x";
    private final String keyLstY = "lst_y";
    private final String keyBadgeCounter = "badge_counter";
    private final String keyAddLocked = "itm";
    /**
     * Unlike the other keys this one is static and not final, so all instances share it. In this
     * class only setCurrentGoalId uses it.
     */
    private static String keyCurrentGoalId = "gi";
    private final String keyAppId = "appID";

    /**
     * The store is kept as given. A null store fails only when an accessor is first called.
     */
    public ConfigPrefs(SharedPreferences p) { this.prefs = p; }

    /* getters / setters */
    public int getCalendarType() { return prefs.getInt(keyCalendarType, 0); }
    /**
     * The pattern for every setter: a fresh Editor per call, then apply(). apply() updates the
     * in-memory values at once and writes to disk later, so a getter called right afterwards
     * already sees the new value.
     */
    public void setCalendarType(int v) { prefs.edit().putInt(keyCalendarType, v).apply(); }

    /**
     * Both the UI language and the speech language fall back to "en" when unset.
     */
    public String getLanguage() { return prefs.getString(keyLanguage, "en"); }
    public void setLanguage(String v) { prefs.edit().putString(keyLanguage, v).apply(); }

    public boolean isQuickAddEnabled() { return prefs.getBoolean(keyQuickAdd, true); }
    public void setQuickAddEnabled(boolean v) { prefs.edit().putBoolean(keyQuickAdd, v).apply(); }

    /**
     * The draft and all three sort orders use an empty string as their unset default, so a caller
     * cannot tell an unset value from one that was saved empty.
     */
    public String getDraftTask() { return prefs.getString(keyDraftTask, ""); }
    public void setDraftTask(String v) { prefs.edit().putString(keyDraftTask, v).apply(); }

    public String getTaskSortOrder() { return prefs.getString(keyTaskSortOrder, ""); }
    public void setTaskSortOrder(String v) { prefs.edit().putString(keyTaskSortOrder, v).apply(); }

    public String getGoalSortOrder() { return prefs.getString(keyGoalSortOrder, ""); }
    public void setGoalSortOrder(String v) { prefs.edit().putString(keyGoalSortOrder, v).apply(); }

    public String getPrioritySortOrder() { return prefs.getString(keyPrioritySortOrder, ""); }
    public void setPrioritySortOrder(String v) { prefs.edit().putString(keyPrioritySortOrder, v).apply(); }

    public String getTaskSound() { return prefs.getString(keyTaskSound, ""); }
    public void setTaskSound(String v) { prefs.edit().putString(keyTaskSound, v).apply(); }

    public String getTaskSoundTitle() { return prefs.getString(keyTaskSoundTitle, ""); }
    public void setTaskSoundTitle(String v) { prefs.edit().putString(keyTaskSoundTitle, v).apply(); }

    public String getEventSound() { return prefs.getString(keyEventSound, ""); }
    public void setEventSound(String v) { prefs.edit().putString(keyEventSound, v).apply(); }

    public String getEventSoundTitle() { return prefs.getString(keyEventSoundTitle, ""); }
    public void setEventSoundTitle(String v) { prefs.edit().putString(keyEventSoundTitle, v).apply(); }

    public String getKeyU() { return prefs.getString(keyU, ""); }
    public void setKeyU(String v) { prefs.edit().putString(keyU, v).apply(); }

    public String getKeyV() { return prefs.getString(keyV, ""); }
    public void setKeyV(String v) { prefs.edit().putString(keyV, v).apply(); }

    /**
     * Holidays, quick add, daily reminder and both hints default to true, so they stay on until a
     * false is written.
     */
    public boolean isShowHolidays() { return prefs.getBoolean(keyShowHolidays, true); }
    public void setShowHolidays(boolean v) {
        // The static field is updated before the value is persisted, so the calendar sees the
        // change at once without reading prefs again.
        CalendarFragment.showHolidays = v;
        prefs.edit().putBoolean(keyShowHolidays, v).apply();
    }

    public boolean isDailyReminderEnabled() { return prefs.getBoolean(keyDailyReminder, true); }
    public void setDailyReminderEnabled(boolean v) { prefs.edit().putBoolean(keyDailyReminder, v).apply(); }

    public boolean shouldShowTaskHint() { return prefs.getBoolean(keyTaskHint, true); }
    public void setShowTaskHint(boolean v) { prefs.edit().putBoolean(keyTaskHint, v).apply(); }

    public boolean shouldShowEventHint() { return prefs.getBoolean(keyEventHint, true); }
    public void setShowEventHint(boolean v) { prefs.edit().putBoolean(keyEventHint, v).apply(); }

    /**
     * Vibration, Latin digits, the voice hint flag, the badge counter, add lock, clipboard add and
     * show-completed all default to false.
     */
    public boolean isVibrationEnabled() { return prefs.getBoolean(keyVibration, false); }
    public void setVibrationEnabled(boolean v) { prefs.edit().putBoolean(keyVibration, v).apply(); }

    public boolean isLatinDigitsEnabled() { return prefs.getBoolean(keyLatinDigits, false); }
    public void setLatinDigitsEnabled(boolean v) { prefs.edit().putBoolean(keyLatinDigits, v).apply(); }

    public boolean isVoiceHintShown() { return prefs.getBoolean(keyVoiceHintShown, false); }
    public void setVoiceHintShown(boolean v) { prefs.edit().putBoolean(keyVoiceHintShown, v).apply(); }

    /**
     * Until setDailyReminderTime stores a value, this returns the same fixed constant every time.
     * The default is not derived from the current clock.
     */
    public int getDailyReminderTime() { return prefs.getInt(keyDailyReminderTime, 1487053800); }
    public void setDailyReminderTime(int v) { prefs.edit().putInt(keyDailyReminderTime, v).apply(); }

    /**
     * Stored as a long, unlike the int reminder time. A result of 0 means nothing has been
     * recorded.
     */
    public long getLastVerificationPrompt() { return prefs.getLong(keyLastVerificationPrompt, 0); }
    public void setLastVerificationPrompt(long v) { prefs.edit().putLong(keyLastVerificationPrompt, v).apply(); }

    public int getInboxRange() { return prefs.getInt(keyInboxRange, 0); }
    public void setInboxRange(int v) { prefs.edit().putInt(keyInboxRange, v).apply(); }

    public int getShownTaskPosition() { return prefs.getInt(keyShownTaskPosition, 0); }
    public void setShownTaskPosition(int v) { prefs.edit().putInt(keyShownTaskPosition, v).apply(); }
    /**
     * Category id 0 is the unset value. PreferenceHub.clearAll writes 0 back here explicitly
     * rather than removing the key.
     */
    public long getSelectedCategoryId() {return prefs.getLong(keySelectedCategoryId,0); }
    public void setSelectedCategoryId(long v) { prefs.edit().putLong(keySelectedCategoryId, v).apply(); }

    /**
     * With neither key stored, the app version reads 5 and the latest version code reads 0.
     */
    public int getAppVersion() { return prefs.getInt(keyAppVersion, 5); }
    public void setAppVersion(int v) { prefs.edit().putInt(keyAppVersion, v).apply(); }

    public boolean isAddViaClipboardEnabled() { return prefs.getBoolean(keyAddViaClipboard, false); }
    public void setAddViaClipboardEnabled(boolean v) { prefs.edit().putBoolean(keyAddViaClipboard, v).apply(); }

    public int getLatestVersionCode() { return prefs.getInt(keyLatestVersionCode, 0); }
    public void setLatestVersionCode(int v) { prefs.edit().putInt(keyLatestVersionCode, v).apply(); }

    /**
     * The default is the support library's fade transit constant, so a stored value can go
     * straight to FragmentTransaction.setTransition.
     */
    public int getFragmentTransition() { return prefs.getInt(keyFragmentTransition, FragmentTransaction.TRANSIT_FRAGMENT_FADE); }
    public void setFragmentTransition(int v) { prefs.edit().putInt(keyFragmentTransition, v).apply(); }

    public String getSpeechLanguage() { return prefs.getString(keySpeechLanguage, "en"); }
    public void setSpeechLanguage(String v) { prefs.edit().putString(keySpeechLanguage, v).apply(); }

    /**
     * This class has no setter for lst_x or lst_y. They read 0 and 200 until something writes
     * those keys to the same store.
     */
    public int getLstX() { return prefs.getInt(keyLstX, 0); }
    public int getLstY() { return prefs.getInt(keyLstY, 200); }

    public boolean isBadgeCounter() { return prefs.getBoolean(keyBadgeCounter, false); }
    public void setBadgeCounter(boolean v) { prefs.edit().putBoolean(keyBadgeCounter, v).apply(); }

    public boolean isAddLocked() { return prefs.getBoolean(keyAddLocked, false); }
    public void setAddLocked(boolean v) { prefs.edit().putBoolean(keyAddLocked, v).apply(); }

    /**
     * Like lst_x and lst_y, this key is only read here and reads 0 until it is written.
     */
    public int getStatusBarType() { return prefs.getInt(keyStatusBarType, 0); }

    /**
     * An unset first-run flag reads as true.
     */
    public boolean isFirstRun() { return prefs.getBoolean(keyFirstRun, true); }
    /**
     * Writing false ends first-run mode. Because an unset flag reads true, removing this key
     * brings first-run mode back.
     */
    public void setFirstRun(boolean v) { prefs.edit().putBoolean(keyFirstRun, v).apply(); }

    public boolean isShowCompleted() { return prefs.getBoolean(keyShowCompleted, false); }
    public void setShowCompleted(boolean v) { prefs.edit().putBoolean(keyShowCompleted, v).apply(); }
    /**
     * Stored as a long under the shared static key. No getter for it exists in this class.
     */
    public void setCurrentGoalId(long v) { prefs.edit().putLong(keyCurrentGoalId, v).apply(); }
}

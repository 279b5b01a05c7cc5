/*
 * Opens the four SharedPreferences stores the app uses and wraps each one in its prefs class, all
 * built together on the first getInstance call and reused afterwards. LoginPrefs gets a Crypter
 * for its encrypted fields. Callers reach settings through the four getters. saveLogin and
 * clearAll also write to the stores directly by literal key, and clearAll wipes the database as
 * well.
 */
package com.elvolor.tiktim.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvolor.tiktim.crypto.Crypter;
import com.elvolor.tiktim.database.DatabaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHub {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static PreferenceHub instance;
    /**
     * The context from the first creation. clearAll passes it to DatabaseHelper.
     */
    private final Context context;

    private SharedPreferences mainPrefs;
    private SharedPreferences loginStore;
    private SharedPreferences serviceStore;
    private SharedPreferences urlStore;

    private ConfigPrefs config;
    private LoginPrefs login;
    private ServicePrefs service;
    private UrlPrefs urls;

    private PreferenceHub(Context context) {
        this.context = context;
        // The store names are fixed strings, and changing one would start that wrapper from an
        // empty store.
        mainPrefs = context.getSharedPreferences("1482857939311", Context.MODE_PRIVATE);
        loginStore = context.getSharedPreferences("1482857939322", Context.MODE_PRIVATE);
        serviceStore = context.getSharedPreferences("1487233519784", Context.MODE_PRIVATE);
        urlStore = context.getSharedPreferences("1487233519783", Context.MODE_PRIVATE);

        // This single Crypter serves every encrypted read and write made through LoginPrefs.
        Crypter crypter = new Crypter();
        config = new ConfigPrefs(mainPrefs);
        login = new LoginPrefs(loginStore, crypter);
        service = new ServicePrefs(serviceStore);
        urls = new UrlPrefs(urlStore);
    }

    public static PreferenceHub getInstance(Context context) {
        // Only the first call's context is used. Later calls get the existing hub whatever context
        // they pass.
        if(instance == null) instance = new PreferenceHub(context);
        return instance;
    }

    public static String getMcTag() {
        return "mc";
    }

    public static String getVrTag() {
        return "vr";
    }

    public ConfigPrefs getConfig() { return config; }
    public ServicePrefs getService() { return service; }
    public LoginPrefs getLogin() { return login; }
    public UrlPrefs getUrls() { return urls; }

    /**
     * Writes e, o, j and dvc, which LoginPrefs reads back under the same literal keys. A missing
     * ag or af throws before apply, so nothing is saved and the done flag is left as it was. The
     * group is set to 1 with the done flag, since isLoggedIn needs both.
     */
    public void saveLogin(JSONObject data, String email, String password) throws JSONException {
        Crypter crypter = new Crypter();
        loginStore.edit()
                .putString("e", crypter.encrypt(email))
                .putString("o", crypter.encrypt(password))
                .putString("j", crypter.encrypt(data.getString("ag")))
                .putString("dvc", crypter.encrypt(data.getString("af")))
                .apply();
        getLogin().setDone(true);
        getLogin().setGroup(1);
    }

    /**
     * Clears the login, URL and service stores completely but keeps mainPrefs. It resets only the
     * draft ("l"), the goal sort order ("n") and the selected category, then wipes the database.
     * The first-run flag and the other settings survive, so the app does not go back to first-run
     * mode.
     */
    public void clearAll() {
        loginStore.edit().clear().apply();
        urlStore.edit().clear().apply();
        serviceStore.edit().clear().apply();
        mainPrefs.edit().putString("l","").putString("n","").apply();
        getConfig().setSelectedCategoryId(0);
        DatabaseHelper.getInstance(context).clearAllData();
    }
}

/*
 * Stores one-way boolean flags by id in a private preferences file. A flag reads false until
 * setFlag sets it true, and nothing here clears it.
 */
package com.spotlight.view.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SpotlightPrefs {

    private SharedPreferences prefs;

    public SpotlightPrefs(Context context) {
        this.prefs = context.getSharedPreferences("spotlight_view_preferences", Context.MODE_PRIVATE);
    }

    public boolean isFlagSet(String id) {
        return prefs.getBoolean(id, false);
    }

    public void setFlag(String id) {
        prefs.edit().putBoolean(id, true).apply();
    }
}

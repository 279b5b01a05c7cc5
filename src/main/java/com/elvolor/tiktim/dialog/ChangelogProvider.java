/*
 * Builds the in-app changelog as a nested JSON tree written entirely as literals: a root object
 * keyed by language code, where each language maps a version key to an object holding a "version"
 * string and a "changes" array of display lines. The class keeps no state and builds a new tree on
 * every call, so a caller can change the result without affecting later calls.
 * VersionHistoryDialog reads it by picking one language subtree and walking that subtree's keys.
 */
package com.elvolor.tiktim.dialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so there is nothing to set up before calling buildChangelog.
 */
class ChangelogProvider {
    ChangelogProvider() {
    }

    /**
     * The JSONException comes from the org.json put calls; VersionHistoryDialog passes it on to
     * its own caller.
     */
    JSONObject buildChangelog() throws JSONException {
        JSONObject history = new JSONObject();

        // Each language gets its own map, and only one map is ever read at a time, so a release
        // must be added to both to appear in both languages.
        JSONObject historyEN = new JSONObject();
        JSONObject historyFA = new JSONObject();

        // Every version entry follows the same steps: create the object and array, set "version",
        // append the change lines in display order, attach the array, then register the entry
        // under its key. The JSONArray keeps insertion order, so the lines show in the order they
        // are put here.
        JSONObject versionEN111 = new JSONObject();
        JSONArray changesEN111 = new JSONArray();
        versionEN111.put("version", "1.1.1");
        changesEN111.put("Bug fixes and minor improvements");
        versionEN111.put("changes", changesEN111);
        // The map key repeats the "version" value. JSONObject.put replaces the value on an equal
        // key, so reusing a key would silently overwrite an earlier version.
        historyEN.put("1.1.1", versionEN111);

        JSONObject versionEN112 = new JSONObject();
        JSONArray changesEN112 = new JSONArray();
        versionEN112.put("version", "1.1.2");
        changesEN112.put("Show tasks count on Tiktim icon");
        changesEN112.put("Bug fixes and minor improvements");
        versionEN112.put("changes", changesEN112);
        historyEN.put("1.1.2", versionEN112);

        JSONObject versionEN113 = new JSONObject();
        JSONArray changesEN113 = new JSONArray();
        versionEN113.put("version", "1.1.3");
        changesEN113.put("Tiktim voice assistant, Speak to create tasks!");
        changesEN113.put("UI and UX improvements");
        changesEN113.put("Bug fixes and minor improvements");
        versionEN113.put("changes", changesEN113);
        historyEN.put("1.1.3", versionEN113);

        JSONObject versionEN114 = new JSONObject();
        JSONArray changesEN114 = new JSONArray();
        versionEN114.put("version", "1.1.4");
        changesEN114.put("Compatibility with android 8");
        changesEN114.put("Bug fixes and minor improvements");
        versionEN114.put("changes", changesEN114);
        historyEN.put("1.1.4", versionEN114);

        // Versions are registered from oldest to newest. The reader walks the keys in reverse, so
        // a new release belongs after this block and is then listed first.
        JSONObject versionEN115 = new JSONObject();
        JSONArray changesEN115 = new JSONArray();
        versionEN115.put("version", "1.1.5");
        changesEN115.put("Bug fixes and improvements in date picker");
        changesEN115.put("Quick edit for tasks");
        changesEN115.put("Add clipboard from status bar");
        changesEN115.put("UI and UX improvements");
        versionEN115.put("changes", changesEN115);
        historyEN.put("1.1.5", versionEN115);

        // The "fa" entries mirror the English versions one for one, but their keys and "version"
        // values are different strings from the English ones, so a version cannot be looked up
        // across languages by the same key.
        JSONObject versionFA111 = new JSONObject();
        JSONArray changesFA111 = new JSONArray();
        versionFA111.put("version", "\u06f1.\u06f1.\u06f1");
        changesFA111.put("\u0631\u0641\u0639 \u0628\u0627\u06af \u0648 \u0628\u0647\u0628\u0648\u062f\u0647\u0627\u06cc \u062c\u0632\u0626\u06cc");
        versionFA111.put("changes", changesFA111);
        historyFA.put("\u06f1.\u06f1.\u06f1", versionFA111);

        JSONObject versionFA112 = new JSONObject();
        JSONArray changesFA112 = new JSONArray();
        versionFA112.put("version", "\u06f1.\u06f1.\u06f2");
        changesFA112.put("\u0646\u0645\u0627\u06cc\u0634 \u062a\u0639\u062f\u0627\u062f \u0641\u0639\u0627\u0644\u06cc\u062a\u200c\u0647\u0627 \u0631\u0648\u06cc \u0622\u06cc\u06a9\u0646 \u062a\u06cc\u06a9\u200c\u062a\u06cc\u0645");
        changesFA112.put("\u0631\u0641\u0639 \u0628\u0627\u06af \u0648 \u0628\u0647\u0628\u0648\u062f\u0647\u0627\u06cc \u062c\u0632\u0626\u06cc");
        versionFA112.put("changes", changesFA112);
        historyFA.put("\u06f1.\u06f1.\u06f2", versionFA112);

        JSONObject versionFA113 = new JSONObject();
        JSONArray changesFA113 = new JSONArray();
        versionFA113.put("version", "\u06f1.\u06f1.\u06f3");
        changesFA113.put("\u062f\u0633\u062a\u06cc\u0627\u0631 \u0635\u0648\u062a\u06cc \u062a\u06cc\u06a9\u200c\u062a\u06cc\u0645\u060c \u0628\u0627 \u0635\u062d\u0628\u062a \u06a9\u0631\u062f\u0646 \u0641\u0639\u0627\u0644\u06cc\u062a\u200c\u0647\u0627 \u0631\u0627 \u0627\u06cc\u062c\u0627\u062f \u06a9\u0646\u06cc\u062f!");
        changesFA113.put("\u0628\u0647\u0628\u0648\u062f \u0631\u0627\u0628\u0637 \u06a9\u0627\u0631\u0628\u0631\u06cc");
        changesFA113.put("\u0631\u0641\u0639 \u0628\u0627\u06af \u0648 \u0628\u0647\u0628\u0648\u062f\u0647\u0627\u06cc \u062c\u0632\u0626\u06cc");
        versionFA113.put("changes", changesFA113);
        historyFA.put("\u06f1.\u06f1.\u06f3", versionFA113);

        JSONObject versionFA114 = new JSONObject();
        JSONArray changesFA114 = new JSONArray();
        versionFA114.put("version", "\u06f1.\u06f1.\u06f4");
        changesFA114.put("\u0633\u0627\u0632\u06af\u0627\u0631\u06cc \u0628\u0627 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u06f8");
        changesFA114.put("\u0631\u0641\u0639 \u0628\u0627\u06af \u0648 \u0628\u0647\u0628\u0648\u062f\u0647\u0627\u06cc \u062c\u0632\u0626\u06cc");
        versionFA114.put("changes", changesFA114);
        historyFA.put("\u06f1.\u06f1.\u06f4", versionFA114);

        JSONObject versionFA115 = new JSONObject();
        JSONArray changesFA115 = new JSONArray();
        versionFA115.put("version", "\u06f1.\u06f1.\u06f5");
        changesFA115.put("\u0631\u0641\u0639 \u0628\u0627\u06af \u0648 \u0628\u0647\u0628\u0648\u062f \u062f\u0631 \u062a\u0642\u0648\u06cc\u0645");
        changesFA115.put("\u0627\u0645\u06a9\u0627\u0646 \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0633\u0631\u06cc\u0639 \u0641\u0639\u0627\u0644\u06cc\u062a\u200c\u0647\u0627");
        changesFA115.put("\u0627\u06cc\u062c\u0627\u062f \u0633\u0631\u06cc\u0639 \u06a9\u0644\u06cc\u067e\u200c\u0628\u0648\u0631\u062f \u0627\u0632 \u0637\u0631\u06cc\u0642 \u0646\u0648\u062a\u06cc\u0641\u06a9\u06cc\u0634\u0646\u200c\u0628\u0627\u0631");
        changesFA115.put("\u0628\u0647\u0628\u0648\u062f \u0631\u0627\u0628\u0637 \u06a9\u0627\u0631\u0628\u0631\u06cc");
        versionFA115.put("changes", changesFA115);
        historyFA.put("\u06f1.\u06f1.\u06f5", versionFA115);

        // These two codes are the only keys under the root. VersionHistoryDialog asks for "fa" or
        // "en", and getJSONObject throws JSONException for any other key.
        history.put("en", historyEN);
        history.put("fa", historyFA);

        // A fresh tree is returned on every call; nothing is cached.
        return history;
    }
}

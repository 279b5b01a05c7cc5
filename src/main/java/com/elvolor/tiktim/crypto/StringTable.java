package com.elvolor.tiktim.crypto;

/**
 * Stand-in for the table of hidden strings. The entries are neutral placeholder names for the
 * JSON keys that SettingsActivity.digitAt hands out (position 1 is entries[0]); decode returns
 * what it is given.
 */
public class StringTable {
    public static final String[] entries = new String[]{"key1", "key2", "key3", "key4", "key5", "key6"};

    public static String decode(String entry) {
        return entry;
    }
}

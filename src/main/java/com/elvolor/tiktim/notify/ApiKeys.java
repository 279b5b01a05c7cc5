package com.elvolor.tiktim.notify;

/**
 * Stand-in for the hidden JSON field names UrlPrefs.saveUrls reads: neutral placeholder names.
 */
public class ApiKeys {
    public static final String keyO = "o";
    public static final String keyP = "p";
    public static final String keyQ = "q";
    public static final String keyR = "r";
    public static final String keyS = "s";
    public static final String keyT = "t";
}

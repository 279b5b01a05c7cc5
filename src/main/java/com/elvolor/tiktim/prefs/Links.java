/*
 * Builds fixed web addresses by appending path suffixes to the one base address from getSiteUrl,
 * so changing that method moves every other link with it.
 */
package com.elvolor.tiktim.prefs;

public class Links {
    public static String getSiteUrl() {
        return "https://calendar-app.example";
    }

    public static String getHelpUrl() {
        return getSiteUrl() + "/about/help";
    }

    public static String getPrivacyUrl() {
        return getSiteUrl() + "/about/privacy";
    }

    public static String getTermsUrl() {
        return getSiteUrl() + "/about/terms";
    }

    public static String getTariffUrl() {
        return getSiteUrl() + "/tarrif";
    }
}

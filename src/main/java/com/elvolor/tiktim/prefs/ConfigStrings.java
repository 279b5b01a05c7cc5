/*
 * Supplies four string segments through static getters: the first comes from DatabaseHelper, the
 * second is the decimal text of CalendarDate.referenceMillis(), and the last two are fixed
 * literals.
 */
package com.elvolor.tiktim.prefs;

import com.elvolor.tiktim.calendar.CalendarDate;
import com.elvolor.tiktim.database.DatabaseHelper;

public class ConfigStrings {
    public static String getSegmentOne() {
        return DatabaseHelper.notNullIntDefaultOne();
    }

    public static String getSegmentTwo() {
        return "" + CalendarDate.referenceMillis();
    }

    public static String getSegmentThree() {
        return "inysHFfr0VRN/SYMSiBFziDel";
    }

    public static String getSegmentFour() {
        return "DbxAL7gXBrn9nXbAxd3u3YB5YAGNdwulAleH1Ky";
    }
}

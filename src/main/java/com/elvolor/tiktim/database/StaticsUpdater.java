/*
 * Keeps per-type bookkeeping in the _statics table, one row per object name: a running count, plus
 * the highest last-modified stamp and server id recorded for sync. Each method maps its int type
 * to that name with objectName and runs one UPDATE, and the two sync markers only ever move
 * upward.
 */
package com.elvolor.tiktim.database;

import android.database.sqlite.SQLiteDatabase;

public class StaticsUpdater {
    /**
     * These codes also serve as the type argument the DAOs hand to SyncQueue.
     */
    public static final int TASK = 1;
    public static final int PRIORITY = 0;
    public static final int EVENT = 2;
    public static final int ALARM = 3;
    public static final int GOAL = 4;
    public static final int CATEGORY = 5;

    /**
     * Any code not listed leaves the name empty.
     */
    private static String objectName(int type) {
        String objectName = "";
        switch (type) {
            case TASK:
                objectName = "TASK";
                break;

            case PRIORITY:
                objectName = "PRIORITY";
                break;

            case GOAL:
                objectName = "GOAL";
                break;

            case EVENT:
                objectName = "EVENT";
                break;

            case ALARM:
                objectName = "ALARM";
                break;

            case CATEGORY:
                objectName = "CATEGORY";
                break;

        }

        return objectName;
    }

    /**
     * The DAOs call this after an insert and decrementCount after a delete, so num matches the row
     * count only while every insert and delete goes through them.
     */
    public static void incrementCount(SQLiteDatabase database, int type) {
        database.execSQL("update _statics set num = num + 1 where " +
                "object = '" + objectName(type) + "'");
    }

    public static void decrementCount(SQLiteDatabase database, int type) {
        database.execSQL("update _statics set num = num - 1 where " +
                "object = '" + objectName(type) + "'");
    }

    /**
     * The lsm condition keeps the larger value: with 100 stored, passing 90 changes nothing and
     * passing 120 stores 120. Any exception is swallowed, leaving the old value.
     */
    public static void updateLastSyncModified(SQLiteDatabase database, int type, int lsm) {
        try {
            database.execSQL("update _statics set lsm = " + lsm + " where " +
                    "object = '" + objectName(type) + "' and " +
                    "lsm < " + lsm);
        } catch (Exception e) {
            /* Do nothing */
        }
    }

    /**
     * Same raise-only rule as for lsm: with 40 stored, 35 is ignored and 41 is kept; failures are
     * swallowed.
     */
    public static void updateLastServerId(SQLiteDatabase database, int type, int sid) {
        try {
            database.execSQL("update _statics set last_server_id = " + sid + " where " +
                    "object = '" + objectName(type) + "' and " +
                    "last_server_id < " + sid);
        } catch (Exception e) {
            /* Do nothing */
        }
    }
}

package com.elvolor.tiktim.model;

import android.database.Cursor;

import com.elvolor.tiktim.crypto.PassthroughCrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class Tally {
    private final String keyTime = "a";
    private final String keyLabel = "b";
    private final String keyStatus = "s";
    private final String keyCount = "c";
    private final String keyGroup = "g";
    private long time;
    private String label;
    private int count;
    private int kind;

    public Tally() {
        time = System.currentTimeMillis();
        label = "";
        count = 0;
        kind = 0;
    }

    /**
     * Expects columns in the order time, label, kind, count: kind comes from column 2 and count
     * from column 3.
     */
    public Tally(Cursor c) {
        time = c.getLong(0);
        label = c.getString(1);
        count = c.getInt(3);
        kind = c.getInt(2);
    }

    /**
     * The time key holds the millisecond value as text. A missing key or a non-numeric value
     * throws JSONException.
     */
    public Tally(PassthroughCrypter crypter, JSONObject jo) throws JSONException {
        time = Long.parseLong(jo.getString(keyTime));
        label = crypter.decrypt(jo.getString(keyLabel));
        kind = jo.getInt(keyStatus);
        count = jo.getInt(keyCount);
    }

    public long getTime() {
        return time;
    }

    /**
     * A JSONException from put is swallowed, so the returned object holds only the keys added
     * before the failure.
     */
    public JSONObject toJson(PassthroughCrypter crypter) {
        JSONObject jo = new JSONObject();
        try {
            jo
                    .put(keyTime, time)
                    .put(keyLabel, crypter.encrypt(label))
                    .put(keyCount, count)
                    .put(keyStatus, kind);
        } catch (JSONException ignore) {
        }
        return jo;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTime(long timestamp) {
        this.time = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public String getLabel() {
        return label;
    }

    public int getKind() {
        return kind;
    }

    public void increment() {
        count++;
    }

    /**
     * There is no lower bound: decrementing from 0 gives -1.
     */
    public void decrement() {
        count--;
    }

}

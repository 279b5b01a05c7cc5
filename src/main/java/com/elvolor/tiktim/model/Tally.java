/*
 * Holds a titled counter with an id taken from the millisecond clock and a server id. A tally is
 * built empty with count 0, read from a database row, or read from a JSON object. toJson writes
 * the same keys the JSON constructor reads, and the title passes through the crypter in each
 * direction.
 */
package com.elvolor.tiktim.model;

import android.database.Cursor;

import com.elvolor.tiktim.crypto.PassthroughCrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class Tally {
    private final String keyId = "a";
    private final String keyTitle = "b";
    private final String keySerId = "s";
    private final String keyCount = "c";
    private final String keyGroup = "g";
    private long id;
    private String title;
    private int count;
    private int serverId;

    public Tally() {
        // Two tallies created in the same millisecond get the same id; setId can replace it
        // afterwards.
        id = System.currentTimeMillis();
        title = "";
        count = 0;
        serverId = 0;
    }

    /**
     * Expects columns in the order id, title, serverId, count: serverId comes from column 2 and
     * count from column 3.
     */
    public Tally(Cursor c) {
        id = c.getLong(0);
        title = c.getString(1);
        count = c.getInt(3);
        serverId = c.getInt(2);
    }

    /**
     * The id key holds the millisecond value as text. A missing key or a non-numeric value
     * throws JSONException.
     */
    public Tally(PassthroughCrypter crypter, JSONObject jo) throws JSONException {
        id = Long.parseLong(jo.getString(keyId));
        title = crypter.decrypt(jo.getString(keyTitle));
        serverId = jo.getInt(keySerId);
        count = jo.getInt(keyCount);
    }

    public long getId() {
        return id;
    }

    public JSONObject toJson(PassthroughCrypter crypter) {
        JSONObject jo = new JSONObject();
        try {
            // A JSONException from put is swallowed, so the returned object may hold only the keys
            // put before it.
            jo
                    .put(keyId, id)
                    .put(keyTitle, crypter.encrypt(title))
                    .put(keyCount, count)
                    .put(keySerId, serverId);
        } catch (JSONException ignore) {
        }
        return jo;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public int getServerId() {
        return serverId;
    }

    public void increment() {
        // No bounds are checked: decrement can take count below zero, and increment past
        // Integer.MAX_VALUE wraps to a negative value.
        count++;
    }

    public void decrement() {
        count--;
    }

}

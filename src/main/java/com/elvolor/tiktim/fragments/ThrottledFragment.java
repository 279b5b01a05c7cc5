package com.elvolor.tiktim.fragments;

import android.os.Bundle;
import android.support.v4.a.j;

public class ThrottledFragment extends j {

    private long createdAt;

    public boolean allowsBackNavigation() {
        return true;
    }

    /**
     * True only after more than 500 ms since d ran. Before d runs createdAt is 0, so this returns
     * true.
     */
    public boolean isPastStartupDelay() {
        return System.currentTimeMillis() - createdAt > 500;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        createdAt = System.currentTimeMillis();
    }
}

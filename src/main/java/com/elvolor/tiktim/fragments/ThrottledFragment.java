package com.elvolor.tiktim.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class ThrottledFragment extends Fragment {

    private long createdAt;

    public boolean allowsBackNavigation() {
        return true;
    }

    /**
     * True only after more than 500 ms since onCreate ran. Before onCreate runs createdAt is 0, so this returns
     * true.
     */
    public boolean isPastStartupDelay() {
        return System.currentTimeMillis() - createdAt > 500;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createdAt = System.currentTimeMillis();
    }
}

/*
 * Waits delayMillis on a background thread, then calls onDelayElapsed from onPostExecute, which
 * AsyncTask runs on the main thread. An interrupt ends the wait early and the callback still runs.
 */
package com.elvolor.tiktim.download;

import android.os.AsyncTask;

public abstract class DelayedTask extends AsyncTask {

    private long delayMillis = 0;

    protected DelayedTask(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public abstract void onDelayElapsed();

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException ignored) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        onDelayElapsed();
    }

}

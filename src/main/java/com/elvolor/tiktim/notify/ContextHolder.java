/*
 * Subclass of ConfigLoadTask that only forwards the given context to its constructor.
 */
package com.elvolor.tiktim.notify;

import android.content.Context;

import com.elvolor.tiktim.download.ConfigLoadTask;

public class ContextHolder extends ConfigLoadTask {
    public ContextHolder(Context context) {
        super(context);
    }
}

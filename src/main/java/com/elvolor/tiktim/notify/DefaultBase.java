/*
 * ApiRequestTask subclass whose protected constructor passes null for both superclass arguments.
 */
package com.elvolor.tiktim.notify;

import com.elvolor.tiktim.download.ApiRequestTask;

public class DefaultBase extends ApiRequestTask {

    protected DefaultBase() {
        super(null, null);
    }
}

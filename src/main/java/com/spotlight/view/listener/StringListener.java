/*
 * Callback that receives a single text result.
 */
package com.spotlight.view.listener;

public interface StringListener {

    public void onResult(String text);
}

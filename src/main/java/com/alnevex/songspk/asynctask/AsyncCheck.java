/*
 * Callback interface that receives one string result when an asynchronous step finishes.
 */
package com.alnevex.songspk.asynctask;

public interface AsyncCheck {
    void finishCheck(String output);
}

/*
 * Resets the controller held by a LoginTask to the DEFAULT state when run. If the state change
 * throws SDKException, the failure is logged rather than rethrown.
 */
package com.ralnevan.android.jp;

import android.util.Log;

import com.ralnevan.android.lang.SDKException;

import core.LoginTask;

public final class LoginRunnable implements Runnable {
    public final LoginTask controller;

    public LoginRunnable(LoginTask task) {
        this.controller = task;
    }

    @Override
    public final void run() {
        try {
            this.controller.controller.setState(JPLoginController.State.DEFAULT);
        } catch (SDKException e) {
            Log.e("JPLoginController", "Ralnevan is not initialized.");
        }
    }
}

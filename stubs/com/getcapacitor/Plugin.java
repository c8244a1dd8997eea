/*
 * Stand-in for Capacitor's Plugin base class: gives a plugin its bridge, context and activity,
 * and a load() hook that the Bridge calls once after creating it.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Bridge bridge;

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }
}

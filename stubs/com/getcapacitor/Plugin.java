/*
 * Stand-in for Capacitor's Plugin base class: gives a plugin its context and activity.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    Bridge bridge;

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Context getContext() {
        return bridge.getActivity();
    }
}

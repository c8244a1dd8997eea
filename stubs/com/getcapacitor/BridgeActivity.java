/*
 * Stand-in for Capacitor's BridgeActivity (no registry here serves Capacitor): an Activity that
 * collects the plugin classes registered before onCreate and builds the Bridge there. It has no
 * WebView; a caller reaches the plugins through getBridge().
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginesRegistrados = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        pluginesRegistrados.add(plugin);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this, pluginesRegistrados);
    }

    public Bridge getBridge() {
        return bridge;
    }
}

/*
 * Registers MediaFileSaverPlugin before super.onCreate builds the Capacitor bridge, so the web
 * layer can call it.
 */
package com.midelia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MediaFileSaverPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

package com.midelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and plays the web page's side of the Capacitor bridge. */
final class PluginBridge {
    private PluginBridge() {}

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}

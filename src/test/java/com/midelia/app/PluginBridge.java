/*
 * Boots MainActivity under Robolectric, posts plugin messages into the androidBridge JavaScript
 * interface as the web page would, and runs loopers until the matching reply script appears. The
 * static callback counter ties each reply to the latest posted message. So only one call can be
 * outstanding at a time, and reply reads the answer for that call.
 */
package com.midelia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and plays the web page's side of the Capacitor bridge. */
final class PluginBridge {
    private static int lastCallbackId;

    private PluginBridge() {}

    /**
     * Sets the WebView package that Robolectric reports, then runs MainActivity through create,
     * start and resume with setup().
     */
    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a MediaFileSaver call as Capacitor's JavaScript does; options in JSON, with ' for ". */
    static JSObject call(MainActivity activity, String methodName, String options) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        // The id is incremented before use, so reply looks for exactly this call's id.
        String message = "{'callbackId':'" + ++lastCallbackId + "','pluginId':'MediaFileSaver','methodName':'"
                + methodName + "','options':" + options + "}";
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.replace('\'', '"'));
        return reply(activity);
    }

    /** The reply that Capacitor evaluated in the web view for the last call, or null when there is none yet. */
    static JSObject reply(MainActivity activity) throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        // Idles every looper up to 20 times so work passed between loopers can finish. If no reply
        // appears after that, the result is null, as happens while a permission prompt is open.
        for (int round = 0; round < 20; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + lastCallbackId + "\"")) {
                // The reply JSON is wrapped in a function call in the script, so the text between
                // the first ( and the last ) is the JSON object.
                return new JSObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        return null;
    }

    /**
     * Reads error.message from a rejected reply.
     */
    static String error(JSObject reply) throws JSONException {
        return reply.getJSObject("error").getString("message");
    }
}

// Stand-in for SafeDK's com.safedk.android.utils.Logger (the SDK's call-tracing logger).
// The app only calls d(String); it writes the line to the Android log under the "SafeDK" tag.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}

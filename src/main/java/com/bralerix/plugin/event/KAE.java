/*
 * Writes each analytics event as one info line in the Android log, where the tests read it back.
 */
package com.bralerix.plugin.event;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service: each event is written to the Android log under the tag KAE.
 */
public class KAE {

    public static void LogEvent(Context context, String category, String action, String label, String key, String value) {
        // Parts are joined by single spaces and a null prints as null, which gives lines like the
        // test's sticker_details show page n=Cats.
        Log.i("KAE", category + " " + action + " " + label + " " + key + "=" + value);
    }

    public static void LogEvent(Context context, String category, String action, String label, Map<String, String> extra) {
        Log.i("KAE", category + " " + action + " " + label + " " + extra);
    }
}

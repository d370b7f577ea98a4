// Stand-in for KLog (com.socks.library): logging helpers over android.util.Log, tagged with the calling class.
package com.socks.library;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KLog {
    private static final String DEFAULT_TAG = "KLog";

    private KLog() {
    }

    public static void d(Object msg) {
        // KLog itself also prefixes each message with the caller's file, line number and method;
        // this stub logs only the message, tagged with the caller's simple class name.
        Log.d(callerTag(), String.valueOf(msg));
    }

    public static void d(String tag, Object... msgs) {
        Log.d(tag == null ? callerTag() : tag, join(msgs));
    }

    public static void e(Object msg) {
        Log.e(callerTag(), String.valueOf(msg));
    }

    public static void e(String tag, Object... msgs) {
        Log.e(tag == null ? callerTag() : tag, join(msgs));
    }

    /** Pretty-prints JSON objects and arrays; any other text, empty or null is logged as it is. */
    public static void json(String json) {
        String text = json == null ? "" : json.trim();
        String out = text.isEmpty() ? "Empty/Null json content" : text;
        try {
            if (text.startsWith("{")) {
                out = new JSONObject(text).toString(4);
            } else if (text.startsWith("[")) {
                out = new JSONArray(text).toString(4);
            }
        } catch (JSONException e) {
            out = text;
        }
        Log.d(callerTag(), out);
    }

    private static String join(Object[] msgs) {
        if (msgs == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Object m : msgs) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(m);
        }
        return sb.toString();
    }

    /** Simple name of the class that called into KLog. */
    private static String callerTag() {
        for (StackTraceElement el : new Throwable().getStackTrace()) {
            String cls = el.getClassName();
            if (!cls.equals(KLog.class.getName())) {
                String simple = cls.substring(cls.lastIndexOf('.') + 1);
                int inner = simple.indexOf('$');
                return inner > 0 ? simple.substring(0, inner) : simple;
            }
        }
        return DEFAULT_TAG;
    }
}

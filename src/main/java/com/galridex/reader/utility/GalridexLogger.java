/*
 * Sends debug messages through Android's Log.d under the given tag.
 */
package com.galridex.reader.utility;

import android.util.Log;

public class GalridexLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}

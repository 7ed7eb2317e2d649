// Stand-in for the separate vp_log plugin, which no registry serves: a tagged line goes to
// android.util.Log instead of the log file.
package com.lorbevex.vp_log;

import android.util.Log;

public class VPLogApi {
    public static void fileTag(String tag, String message) {
        Log.i(tag, message);
    }
}

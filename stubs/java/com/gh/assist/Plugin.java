/* Stand-in for com.gh.assist's plug-in (not served): does nothing. */
package com.gh.assist;

import android.content.Context;

public class Plugin {
    public static void init(Context context) {
    }
}

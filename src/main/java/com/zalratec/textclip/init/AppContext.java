/*
 * Static holder of one Context: null until initContext runs, which keeps the first non-null value
 * and ignores later ones.
 */
package com.zalratec.textclip.init;

import android.content.Context;

public class AppContext {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void initContext(Context appContext) {
        if (context == null) {
            context = appContext;
        }
    }

}

/*
 * Keeps one loader for the process, created on first use. It holds the application context rather
 * than the caller's, so an activity passed in is not kept alive. getIcon loads the app icon from
 * the package manager on each call.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Loads the app's icon for the windows that show it beside their title.
 */
public class ActivityIconLoader {

    private static ActivityIconLoader instance;
    private final Context context;

    private ActivityIconLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityIconLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityIconLoader(context);
        }
        return instance;
    }

    public Drawable getIcon() {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }
}

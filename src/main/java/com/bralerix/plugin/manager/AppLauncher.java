/*
 * Keeps one process-wide launcher that remembers the keyboard app's launch intent between calls:
 * start() looks the intent up in the package manager and launch() uses it. Until start() has run,
 * or when it finds no launcher activity, launch() opens the keyboard's store page instead. For
 * that reason the receivers call start() whenever the package may have changed.
 */
package com.bralerix.plugin.manager;

import lib.core.util.AppUtils;
import store.local.shared.prefs.PrefsUtil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the keyboard app this theme is for, or its store page while it is not installed.
 */
public class AppLauncher {
    private static AppLauncher sInstance;
    private Intent launchIntent;

    /**
     * Synchronized so two threads calling this at once cannot each create an instance.
     */
    public static synchronized AppLauncher getInstance() {
        if (sInstance == null) {
            sInstance = new AppLauncher();
        }
        return sInstance;
    }

    /**
     * Looks the keyboard app up again; keeps its launch intent, or none when it is not installed.
     */
    public void start() {
        Context context = App.getContext();
        launchIntent = context.getPackageManager()
                .getLaunchIntentForPackage(AppUtils.getKeyboardPackage(context));
    }

    /**
     * Opens the keyboard app with this theme's package and stores apply_kb, or opens the
     * keyboard's store page.
     */
    public void launch(Context context) {
        Intent intent;
        if (launchIntent != null) {
            // Copied so the theme_package extra goes on a new intent each time and never onto the
            // kept one.
            intent = new Intent(launchIntent);
            intent.putExtra("theme_package", context.getPackageName());
            PrefsUtil.putBoolean(context, "apply_kb", true);
        } else {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + AppUtils.getKeyboardPackage(context)));
        }
        // Required because context may be the application rather than an activity, and starting an
        // activity from a non-activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

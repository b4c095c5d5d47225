/*
 * Refreshes AppLauncher's kept launch intent when a boot-completed broadcast reaches a receiver
 * that register() added.
 */
package com.bralerix.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.manager.AppLauncher;

/**
 * Looks the keyboard app up again after a boot.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // start() reads the package manager again, so the next launch opens either the keyboard or
        // its store page to match.
        AppLauncher.getInstance().start();
    }
}

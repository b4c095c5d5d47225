/*
 * Listens for packages being added or removed and refreshes AppLauncher only when the changed
 * package is the keyboard. Broadcasts for any other package are ignored, so they never change what
 * launch() opens.
 */
package com.bralerix.plugin.receiver;

import lib.core.util.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.manager.AppLauncher;

/**
 * Looks the keyboard app up again when it is installed or removed.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and a filter with no data scheme would not
        // match intents that carry data.
        filter.addDataScheme("package");
        context.registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package:a.b the scheme-specific part is a.b, the bare package name that is compared
        // with the keyboard's.
        if (intent.getData() != null && AppUtils.getKeyboardPackage(context)
                .equals(intent.getData().getSchemeSpecificPart())) {
            AppLauncher.getInstance().start();
        }
    }
}

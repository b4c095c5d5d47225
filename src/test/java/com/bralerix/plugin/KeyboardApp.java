/*
 * Puts the keyboard package into Robolectric's package manager and takes it out again, sends
 * package and boot broadcasts to the app, and runs pending main-thread work so tests can observe
 * the results. install() and uninstall() change only the package manager. The app learns of a
 * change only through broadcast(), which tests call separately.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.ikeyboard.theme.fire.skull.rider.R;

import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * A stand-in for the keyboard app: a package with a launcher activity in Robolectric's package
 * manager; and waiting for the app's background work.
 */
public class KeyboardApp {
    public static String packageName() {
        return RuntimeEnvironment.getApplication().getString(R.string.keyboard_package);
    }

    /** Installs it silently: a broadcast, as the system sends, is the caller's. */
    public static void install(int versionCode) {
        String pkg = packageName();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // This is the code AppTest later expects as kbd_version in reported events, for example 5.
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(info);
        ComponentName main = mainActivity();
        // getLaunchIntentForPackage looks for a MAIN activity with the LAUNCHER category; without
        // this filter AppLauncher would find no intent and fall back to the store page.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addActivityIfNotPresent(main);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    public static void uninstall() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is removed as well as the package, so a later lookup finds no launcher
        // activity left behind.
        packageManager.removeActivity(mainActivity());
        packageManager.removePackage(packageName());
    }

    private static ComponentName mainActivity() {
        return new ComponentName(packageName(), packageName() + ".MainActivity");
    }

    public static void broadcast(String action, String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        // Package broadcasts carry package:<name> as data; a null package sends an intent with no
        // data, as a boot broadcast has.
        app.sendBroadcast(new Intent(action, pkg == null ? null : Uri.parse("package:" + pkg)));
        // Idling the main looper runs the registered receivers before this method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets Glide's and the blur's threads finish and runs what they post, with the clock going on. */
    public static void settle() throws InterruptedException {
        // 40 rounds of 50 ms give two seconds of real time for worker threads, and two seconds of
        // looper time for the delayed messages they post.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}

/*
 * Sets up app-wide state when the process starts: one lazily created background worker thread, the
 * stats, cross-app, tracking and launcher libraries, a launch or start event, two receivers and
 * activity lifecycle tracking. The static post and getWorkerHandler share that worker thread, and
 * getContext returns the instance stored in onCreate, so it is null before onCreate runs. The
 * memory callbacks pass low-memory signals on to Glide's image cache.
 */
package com.bralerix.plugin.manager;

import lib.core.stats.StatsReporter;
import lib.core.util.AppUtils;
import lib.core.util.PreferencesHelper;
import lib.tracking.client.Tracker;
import lib.common.analytics.Analytics;
import lib.common.ui.helper.ActivityHelper;
import store.local.shared.prefs.PrefsUtil;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.fire.skull.rider.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.bralerix.plugin.receiver.VersionTask;
import com.smartcross.app.CrossAppManager;

public class App extends MultiDexApplication {

    /**
     * Created on the first call to getWorkerHandler and never quit here; its looper backs
     * sWorkerHandler.
     */
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerHandler;
    /**
     * Assigned at the start of onCreate, so getContext returns null until the application has been
     * created.
     */
    private static App sInstance;

    /**
     * Posts a runnable to the worker thread, or runs it on a new thread if there is no worker handler.
     *
     * @param runnable The runnable
     */
    public static void post(Runnable runnable) {
        if (runnable == null)
            return;
        // Calling getWorkerHandler starts the worker thread if it does not exist yet, so a post
        // made before onCreate still finds a handler.
        Handler handler = getWorkerHandler();
        if (handler != null)
            handler.post(runnable);
        else {
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * Synchronized so that two threads making the first call at once create only one HandlerThread
     * and one Handler; every later call returns the cached handler.
     */
    public static synchronized Handler getWorkerHandler() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("Worker");
            sWorkerThread.start();
            sWorkerHandler = new Handler(sWorkerThread.getLooper());
        }
        return sWorkerHandler;
    }

    /**
     * Keeps ActivityHelper in step with live activities: each created activity is added and
     * initialised, and each destroyed one is removed; the other callbacks do nothing.
     */
    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ActivityHelper.add(activity);
                ActivityHelper.init(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityHelper.remove(activity);
            }
        });
    }

    public void reportLaunch() {
        // The "app_launch" flag defaults to true, so the first call after install logs
        // "app_launch" with the app name and version codes; once the worker clears the flag, later
        // calls log "app_start" with no parameters.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_launch", true)) {
            String keyboardPackage = AppUtils.getKeyboardPackage(this);

            Analytics.EventParams params = new Analytics.EventParams();
            params.put("name", getString(R.string.app_name));
            // Version codes are turned into strings by concatenating them with an empty string,
            // because the event parameters are stored as text.
            params.put("app_version", "" + AppUtils.getVersionCode(this));
            params.put("kbd_version", "" + AppUtils.getPackageVersionCode(this, keyboardPackage));

            StatsReporter.logEvent(this, "app_launch", getPackageName(), params);

            // remember that the first launch has been reported
            post(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putBoolean("app_launch", false)
                            .commit();
                }
            });
        } else {
            StatsReporter.logEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        PreferencesHelper.Settings settings = new PreferencesHelper.Settings();
        settings.setEnabled(false);
        // Starts the worker thread early so that the post calls made during startup, such as the
        // one in reportLaunch, go to a thread that is already running.
        getWorkerHandler();

        StatsReporter.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");
        CrossAppManager.init(this.getApplicationContext());
        Tracker.getInstance().init(this.getApplicationContext());

        AppLauncher.getInstance().start();
        // Runs after StatsReporter.init because it logs through StatsReporter.
        reportLaunch();
        BootReceiver.register(this);
        PackageInstallReceiver.register(this);
        // "last_version" defaults to 0, so firstRun is true only when nothing has been stored yet;
        // in that case VersionTask runs once.
        int lastVersion = PrefsUtil.getInt(this, "last_version", 0);
        boolean firstRun = lastVersion == 0;
        if (firstRun) {
            VersionTask task = new VersionTask(this);
            task.execute();
        }
        // Writes only when the stored value differs; for example a stored 0 on first run is
        // replaced by 27, so firstRun is false on the next launch.
        if (27 != lastVersion) {
            PrefsUtil.putInt(this, "last_version", 27);
        }
        registerLifecycleCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Clears Glide's in-memory image cache; onTrimMemory below passes the system's level so
        // Glide can decide how much to drop.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}

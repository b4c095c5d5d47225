/*
 * Checks App's start-up reporting, its activity tracking, its worker thread, its memory callbacks,
 * and how package and boot broadcasts keep AppLauncher's launch intent current. Robolectric
 * creates App before each test, so its first onCreate has already run. Tests call onCreate again
 * to act out later starts, clearing preferences first when a fresh install is wanted. Reported
 * events are read back from the StatsReporter log tag, and KeyboardApp puts the keyboard package
 * into the package manager.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.manager.App;
import com.bralerix.plugin.manager.AppLauncher;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import lib.common.ui.helper.ActivityHelper;
import store.local.shared.prefs.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /** The events logged so far, waiting up to four seconds for one that contains {@code expected}. */
    private static String events(String expected) throws InterruptedException {
        // 160 tries 25 ms apart make the four seconds; an event that never comes costs the whole
        // wait.
        for (int i = 0; i < 160; i++) {
            String events = ShadowLog.getLogsForTag("StatsReporter").stream()
                    .map(item -> item.msg).collect(Collectors.joining("\n"));
            if (events.contains(expected)) {
                return events;
            }
            Thread.sleep(25);
        }
        // On a miss the raw log list is returned, so the failing assertion prints every entry.
        return ShadowLog.getLogsForTag("StatsReporter").toString();
    }

    private static void waitForWorker() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Posts a countdown to App's worker and waits up to five seconds for it to run; the tests
        // call this before resetting logs or preferences.
        App.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void firstStartReportsLaunchAndInstallLaterStartsOnlyStart() throws Exception {
        String pkg = app.getPackageName();
        // These events come from the onCreate that Robolectric already ran; the wait is on
        // app_install, and the other events are then expected in the same log.
        String events = events("app_install");
        assertTrue(events, events.contains("init YOUR_APP_KEY"));
        assertFalse(ShadowLog.getLogsForTag("Tracker").isEmpty());
        assertFalse(ShadowLog.getLogsForTag("CrossAppManager").isEmpty());
        assertTrue(events, events.contains("app_launch " + pkg
                + " {name=Fire Skull Rider Keyboard Theme, app_version=27, kbd_version=0}"));
        assertTrue(events, events.contains("app_install " + pkg + " {app_version=27, kbd_version=0}"));
        // last_version holds the app's version code once start-up is done, here 27.
        assertEquals(27, PrefsUtil.getInt(app, "last_version", 0));

        waitForWorker();
        ShadowLog.reset();
        // A second onCreate, with last_version already at 27, counts as a plain start and reports
        // app_start only.
        app.onCreate();
        events = events("app_start");
        assertTrue(events, events.contains("app_start " + pkg));
        assertFalse(events, events.contains("app_launch"));
        // This lookup waits the full four seconds, because app_install must not appear.
        events = events("app_install");
        assertFalse(events, events.contains("app_install"));
    }

    @Test
    public void firstInstallReportsTheKeyboardVersionAnUpgradeNothing() throws Exception {
        // Installs version 5 silently; clearing preferences afterwards makes the next onCreate
        // look like a first run with the keyboard present.
        KeyboardApp.install(5);
        waitForWorker();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        ShadowLog.reset();
        app.onCreate();
        String events = events("app_install");
        assertTrue(events, events.contains("app_launch " + app.getPackageName()
                + " {name=Fire Skull Rider Keyboard Theme, app_version=27, kbd_version=5}"));
        assertTrue(events, events.contains("app_install " + app.getPackageName() + " {app_version=27, kbd_version=5}"));

        // 26 is below the current 27, so the next start is an upgrade: it reports no app_install
        // but still raises last_version to 27.
        PrefsUtil.putInt(app, "last_version", 26);
        ShadowLog.reset();
        app.onCreate();
        events = events("app_install");
        assertFalse(events, events.contains("app_install"));
        assertEquals(27, PrefsUtil.getInt(app, "last_version", 0));
    }

    @Test
    public void activitiesAreKeptWhileAlive() {
        // create() alone is enough for the activity to be tracked as current, and destroy must
        // drop it from the list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertSame(activity, ActivityHelper.getCurrent());
        assertTrue(ActivityHelper.getActivities().contains(activity));
        controller.destroy();
        assertFalse(ActivityHelper.getActivities().contains(activity));
    }

    @Test
    public void postRunsOnTheOneWorkerThreadAndDropsNull() throws Exception {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            App.post(() -> {
                threads.add(Thread.currentThread());
                done.countDown();
            });
        }
        // A null task must be dropped without keeping the two real tasks from running.
        App.post(null);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Both tasks must run on the same thread, named Worker.
        assertEquals("Worker", threads.get(0).getName());
        assertSame(threads.get(0), threads.get(1));
    }

    @Test
    public void lowMemoryClearsAndTrimMemoryTrimsGlidesCache() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        app.onLowMemory();
        // onLowMemory empties Glide's bitmap pool, so the 10 by 10 bitmap just put in cannot be
        // taken back out.
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // TRIM_MEMORY_COMPLETE must likewise leave the pool empty.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void packageBroadcastsForTheKeyboardOnlyKeepTheLauncherRight() {
        String keyboard = KeyboardApp.packageName();
        // Installed without the keyboard's own broadcast, so a broadcast naming another package
        // must not make AppLauncher find it.
        KeyboardApp.install(3);
        KeyboardApp.broadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.other");
        // With no refreshed intent, launching falls back to the keyboard's store page.
        assertEquals("market://details?id=" + keyboard, launch().getDataString());

        // The keyboard's own added broadcast makes start() find the launcher activity that
        // install() registered.
        KeyboardApp.broadcast(Intent.ACTION_PACKAGE_ADDED, keyboard);
        Intent opened = launch();
        assertEquals(keyboard, opened.getComponent().getPackageName());
        assertEquals(app.getPackageName(), opened.getStringExtra("theme_package"));
        // Opening the keyboard, unlike opening the store page, stores apply_kb.
        assertTrue(PrefsUtil.getBoolean(app, "apply_kb"));

        KeyboardApp.uninstall();
        // After removal, the removed broadcast makes the lookup find nothing, and the store page
        // comes back.
        KeyboardApp.broadcast(Intent.ACTION_PACKAGE_REMOVED, keyboard);
        assertEquals("market://details?id=" + keyboard, launch().getDataString());
    }

    @Test
    public void bootLooksTheKeyboardUpAgain() {
        KeyboardApp.install(3);
        // Boot broadcasts carry no package, so null is passed and the intent has no data.
        KeyboardApp.broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        assertEquals(KeyboardApp.packageName(), launch().getComponent().getPackageName());
    }

    private Intent launch() {
        AppLauncher.getInstance().launch(app);
        // Robolectric records the started intent instead of starting anything, so the test reads
        // back what launch() would open.
        return shadowOf(app).getNextStartedActivity();
    }
}

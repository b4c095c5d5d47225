/*
 * Drives the theme, install and wallpaper screens through their lifecycle and checks what they
 * show: whether images loaded, whether a key is pressed, where the finger sits and whether buttons
 * ripple. The helpers read that state from the view tree: the finger's BELOW rule and margin, a
 * pressed key among the keyboard's children, and whether a RippleTextView paints a circle. Each
 * screen is also taken off the window and put back, to show that its animations survive
 * reattaching. The last test checks the blur's averaging on a four-pixel bitmap.
 */
package com.bralerix.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.fire.skull.rider.R;

import app.graphics.image.bitmap.BlurUtil;
import store.local.shared.prefs.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The source extra reaches the screen through MainActivity. setup() leaves the activity
     * resumed, and settle() lets image loads and the blur finish.
     */
    private static ActivityController<MainActivity> startMain(String source) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("source", source);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        KeyboardApp.settle();
        return controller;
    }

    private static void installKeyboard() {
        KeyboardApp.install(3);
        // The broadcast lets AppLauncher find the keyboard, so the install button opens the
        // keyboard rather than its store page.
        KeyboardApp.broadcast(Intent.ACTION_PACKAGE_ADDED, KeyboardApp.packageName());
    }

    private static View screen(Activity activity) {
        // The content frame's first child is the view the activity passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Takes the screen off the window and puts it back. */
    private static void reattach(Activity activity) {
        View view = screen(activity);
        ((ViewGroup) view.getParent()).removeView(view);
        activity.setContentView(view);
    }

    /** The anchor of the finger's BELOW rule. */
    private static int fingerBelow(Activity activity) {
        View finger = activity.findViewById(R.id.finger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        // The finger sits three quarters of the way across, with integer division: a 480 px wide
        // screen needs a left margin of 360.
        assertEquals(screen(activity).getWidth() * 3 / 4, lp.leftMargin);
        // RelativeLayout reports 0 when no BELOW rule is set, which matches no view id.
        return lp.getRule(RelativeLayout.BELOW);
    }

    /** Whether the button draws a ripple once the finger's animation has repeated. */
    private static boolean ripples(Activity activity, int button) {
        // Advances the looper well past the 600 ms ripple, so any ripple drawn here has either
        // been restarted or has ended at alpha 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        ((RippleTextView) activity.findViewById(button)).draw(canvas);
        // RippleTextView keeps drawing a circle after a ripple ends and stops only once stopRipple
        // zeroes the radius, so any recorded circle counts as a ripple.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getCirclePaintHistoryCount() > 0;
    }

    private static boolean shows(Activity activity, int image) {
        return ((ImageView) activity.findViewById(image)).getDrawable() != null;
    }

    private static boolean keyPressed(Activity activity) {
        // The keyboard layout is the second child of rlPreview; its children are the keys that
        // KeyboardPreview presses.
        ViewGroup keyboard = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.rlPreview)).getChildAt(1);
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            if (keyboard.getChildAt(i).isPressed()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void themePreviewLeadsFromApplyToWallpaper() throws Exception {
        // The keyboard must be present before the activity starts, so MainActivity picks the theme
        // preview.
        installKeyboard();
        ActivityController<MainActivity> controller = startMain("push");
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof PreviewThemeView);
        assertTrue(shows(activity, R.id.ic_icon) && shows(activity, R.id.keyboard_screenshot));
        assertTrue(shows(activity, R.id.iv_bg_blur));
        assertEquals("Apply theme", ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());
        // A key is already pressed, which shows that KeyboardPreview started on resume.
        assertTrue(keyPressed(activity));
        // Before anything has been applied, the finger points at the icon.
        assertEquals(R.id.ic_icon, fingerBelow(activity));
        assertTrue(ripples(activity, R.id.install));

        // Opening the keyboard stores apply_kb; after the next resume, that moves the finger under
        // the install container and the ripple onto the wallpaper button.
        activity.findViewById(R.id.install).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(KeyboardApp.packageName(), opened.getComponent().getPackageName());
        // Pausing stops the keyboard, which releases every key.
        controller.pause();
        assertFalse(keyPressed(activity));
        controller.resume();
        assertEquals(R.id.install_container, fingerBelow(activity));
        assertTrue(ripples(activity, R.id.setAsWallpaperTV));
        assertTrue(keyPressed(activity));

        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        assertTrue(ShadowLog.getLogsForTag("StatsReporter").stream()
                .anyMatch(item -> item.msg.equals("set_wallpaper_button set_click")));
        // The wallpaper screen receives the same source extra the main screen was started with.
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("push", opened.getStringExtra("source"));

        // With apply_wallpaper set, the next resume clears the flag and sends the finger back to
        // the icon.
        PrefsUtil.putBoolean(activity, "apply_wallpaper", true);
        controller.pause().resume();
        assertEquals(R.id.ic_icon, fingerBelow(activity));
        assertFalse(PrefsUtil.getBoolean(activity, "apply_wallpaper"));

        // A screen taken off the window and put back still animates its finger and ripple.
        reattach(activity);
        controller.pause().resume();
        assertTrue(ripples(activity, R.id.setAsWallpaperTV));
    }

    @Test
    public void fingerStaysOnInstallFromSplashOrUnderADescription() throws Exception {
        installKeyboard();
        // apply_kb is already set, yet a splash source keeps the finger on the icon.
        PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "apply_kb", true);
        MainActivity activity = startMain("splash").get();
        assertEquals(R.id.ic_icon, fingerBelow(activity));

        PreviewThemeView view = (PreviewThemeView) screen(activity);
        // Clearing the source and adding a description moves the finger under the description once
        // the animation restarts.
        view.setSource(null);
        view.setInstallDescription("Install it");
        view.restartAnimation();
        assertEquals(R.id.description, fingerBelow(activity));
    }

    @Test
    public void urlsLoadTheLogoWithPaddingAndTheScreenshot() throws Exception {
        installKeyboard();
        MainActivity activity = startMain(null).get();
        // A real PNG in the cache directory provides a file URL for the URL setters.
        File png = new File(activity.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageView logo = activity.findViewById(R.id.ic_icon);
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        // Both images are cleared first, so any drawable found later can only have come from the
        // URL loads.
        logo.setImageDrawable(null);
        screenshot.setImageDrawable(null);
        PreviewThemeView view = (PreviewThemeView) screen(activity);
        view.setLogo(png.toURI().toString());
        view.setKeyboardScreenshotImageUrl(png.toURI().toString());
        // The loads finish on other threads; settle() waits for them and runs whatever they post
        // back.
        KeyboardApp.settle();
        assertNotNull(logo.getDrawable());
        assertNotNull(screenshot.getDrawable());
        // A logo loaded from a URL gets push_icon_padding as its top padding.
        assertEquals(activity.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), logo.getPaddingTop());
    }

    @Test
    public void installScreenAsksForTheKeyboardAndOpensItsStorePage() throws Exception {
        // No keyboard is installed, so MainActivity shows the install screen.
        ActivityController<MainActivity> controller = startMain(null);
        MainActivity activity = controller.get();
        assertTrue(screen(activity) instanceof PreviewInstallView);
        PreviewInstallView view = (PreviewInstallView) screen(activity);
        TextView description = activity.findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(activity.getString(R.string.install_description), description.getText().toString());
        assertTrue(shows(activity, R.id.iv_bg_blur) && keyPressed(activity));
        assertEquals(R.id.description, fingerBelow(activity));
        assertTrue(ripples(activity, R.id.install));

        // Null or empty inputs leave the screen as it was.
        view.setInstallDescription("");
        view.setOnInstallListener(null);
        view.setOnPreviewInstallListener(null);
        assertEquals(activity.getString(R.string.install_description), description.getText().toString());
        // The listener set in onCreate is still in place and opens the keyboard's store page.
        activity.findViewById(R.id.install).performClick();
        assertEquals("market://details?id=" + KeyboardApp.packageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The preview area keeps its listener too, and the click still starts an activity.
        activity.findViewById(R.id.rlPreview).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        reattach(activity);
        controller.pause().resume();
        assertTrue(ripples(activity, R.id.install));
    }

    @Test
    public void wallpaperScreenSavesShowsAndSetsTheWallpaper() throws Exception {
        // No keyboard is needed here; the view saves the wallpaper file and shows it on its own.
        ActivityController<WallpaperActivity> controller = Robolectric.buildActivity(WallpaperActivity.class).setup();
        KeyboardApp.settle();
        WallpaperActivity activity = controller.get();
        File saved = new File(activity.getExternalFilesDir(null), "wallpaper.jpg");
        // No drawable named wallpaper ships, so keyboard_background is saved.
        Bitmap wallpaper = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(320, wallpaper.getWidth());
        assertEquals(160, wallpaper.getHeight());
        assertTrue(shows(activity, R.id.keyboard_screenshot) && shows(activity, R.id.iv_bg_blur));
        assertEquals(R.id.description, fingerBelow(activity));
        assertTrue(ripples(activity, R.id.install));

        // Robolectric runs an animator to its end at once: a resume shows by a new ripple.
        controller.pause();
        ((RippleTextView) activity.findViewById(R.id.install)).stopRipple();
        assertFalse(ripples(activity, R.id.install));
        controller.resume();
        assertTrue(ripples(activity, R.id.install));

        activity.findViewById(R.id.install).performClick();
        // The click sets the system wallpaper from the saved file and stores apply_wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(PrefsUtil.getBoolean(activity, "apply_wallpaper"));

        reattach(activity);
        controller.pause().resume();
        assertTrue(ripples(activity, R.id.install));
    }

    @Test
    public void blurAveragesNeighboursIntoANewBitmap() {
        // A single row: two black pixels, then two white ones.
        Bitmap half = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        half.setPixels(new int[] {0xFF000000, 0xFF000000, 0xFFFFFFFF, 0xFFFFFFFF}, 0, 4, 0, 0, 4, 1);
        // Radius 1 averages each pixel with its neighbours. Pixel 1 sees black, black and white,
        // so (0+0+255)/3 = 85 = 0x55. Pixel 2 sees black, white and white, so 170 = 0xAA. Pixel
        // 0's window holds only black.
        Bitmap blurred = BlurUtil.blur(half, 1);
        assertEquals(0xFF000000, blurred.getPixel(0, 0));
        assertEquals(0xFF555555, blurred.getPixel(1, 0));
        assertEquals(0xFFAAAAAA, blurred.getPixel(2, 0));
        // The source still has its white pixel, so blur returned a new bitmap and left the input
        // unchanged.
        assertEquals(0xFFFFFFFF, half.getPixel(2, 0));
    }
}

/*
 * Starts MainActivity through Robolectric the way a launcher would, optionally with the keyboard
 * installed and after tapping one view named by its resource entry. It then prints the visible
 * view tree with ids, text, image sizes and bounds, and saves the rendered window as a PNG. A tap
 * that opens another activity of this package starts that activity with the same intent, and the
 * printout and PNG then show it. Taps that open other apps are only printed.
 */
package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.plugin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * The start: does the host's part. Android has started App from the manifest; this starts
 * MainActivity as the launcher does, prints what the screen shows and writes target/screen.png.
 * Run with: mvn -B test -Dtest=Launch [-Dkeyboard=installed] [-Dtap=ID], where ID is a view to tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {
    /**
     * The 360 by 640 dp qualifiers fix the screen size, so the layout and the PNG come out the
     * same on every run.
     */
    @Test
    public void launch() throws Exception {
        // The keyboard is installed and announced before the activity starts, so MainActivity
        // shows the theme preview and AppLauncher already holds the keyboard's intent.
        if ("installed".equals(System.getProperty("keyboard"))) {
            KeyboardApp.install(1);
            KeyboardApp.broadcast(Intent.ACTION_PACKAGE_ADDED, KeyboardApp.packageName());
        }
        // setup() runs create, start and resume; settle() then lets images load and animations
        // advance before anything is read.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        KeyboardApp.settle();
        String tap = System.getProperty("tap");
        if (tap != null) {
            // The tap property is a resource entry name in this package, looked up to get the
            // view's id.
            activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName())).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("Tapped " + tap + ", which opens " + next);
            // Only activities of this package can be built here; a keyboard or store-page intent
            // is just printed.
            if (next != null && next.getComponent() != null
                    && activity.getPackageName().equals(next.getComponent().getPackageName())) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                KeyboardApp.settle();
            }
        }
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        // Sized from the decor view, which setup() has already laid out.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 makes no difference.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // isShown() is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Ids of 0 or below, NO_ID being -1, have no entry name to look up.
        String id = view.getId() <= 0 ? "" : view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // For images, the drawable's intrinsic size replaces the text, printed for example as
        // 48x48.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            text = " showing " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight();
        }
        // Views with neither an id nor text are not printed, but their children are still visited.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text
                    + " at " + view.getLeft() + "," + view.getTop() + " size " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

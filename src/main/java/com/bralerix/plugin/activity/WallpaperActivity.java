/*
 * Shows a WallpaperInstallView and sets the image that view saved to the app's external files as
 * the system wallpaper. It does this when either the view's install button or its preview area is
 * clicked. The view writes wallpaper.jpg itself; setWallpaper only reads the file back and hands
 * it to WallpaperManager. Resume and pause start and stop the view's animation.
 */
package com.bralerix.plugin.activity;

import store.local.shared.prefs.PrefsUtil;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.ikeyboard.theme.fire.skull.rider.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the theme's wallpaper and sets it as the device wallpaper on install.
 */
public class WallpaperActivity extends Activity {
    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.wallpaper_install, null);
        // Both click targets do the same thing: set the wallpaper.
        View.OnClickListener install = view -> setWallpaper();
        wallpaperView.setOnInstallListener(install);
        wallpaperView.setOnPreviewInstallListener(install);
        setContentView(wallpaperView);
        // Loaded again once attached: the view blurs the wallpaper only when it arrives while attached.
        wallpaperView.post(wallpaperView::loadWallpaper);
    }

    /**
     * Sets wallpaper.jpg, which the view saved, as the wallpaper and stores apply_wallpaper.
     */
    private void setWallpaper() {
        File file = new File(getExternalFilesDir(null), "wallpaper.jpg");
        try {
            // setBitmap can throw IOException; because putBoolean runs after it, apply_wallpaper
            // is stored only when the call returns normally.
            WallpaperManager.getInstance(this).setBitmap(BitmapFactory.decodeFile(file.getPath()));
            PrefsUtil.putBoolean(this, "apply_wallpaper", true);
        } catch (IOException | RuntimeException e) {
            Log.w("WallpaperActivity", "wallpaper not set", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        wallpaperView.resumeAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pauseAnimation();
    }
}

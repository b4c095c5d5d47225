/*
 * Picks one of two screens at start. When the keyboard package reports a version code above zero,
 * it shows a PreviewThemeView that applies the theme; otherwise it shows a PreviewInstallView that
 * leads to installing the keyboard. Both screens get the logo, the keyboard screenshot, the source
 * extra and a single click listener that hands off to AppLauncher. The activity's resume and pause
 * then start and stop their animations. onCreate sets exactly one of the two fields, and onResume
 * and onPause rely on that to choose a branch.
 */
package com.bralerix.plugin.activity;

import lib.core.util.AppUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.fire.skull.rider.R;
import com.bralerix.plugin.manager.AppLauncher;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher: the theme preview when the keyboard app is installed, else the install screen.
 */
public class MainActivity extends Activity {
    /**
     * Set only when the keyboard is installed; while it is null, installView is the screen shown.
     */
    private PreviewThemeView themeView;
    private PreviewInstallView installView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One listener serves both the CTA and the preview area; AppLauncher then chooses between
        // opening the keyboard and opening its store page.
        View.OnClickListener launch = view -> AppLauncher.getInstance().launch(this);
        // Passed on unchanged to whichever screen is built; it may be null when the activity is
        // started without the extra.
        String source = getIntent().getStringExtra("source");
        // A version code of 0 counts as not installed; the tests report kbd_version=0 when the
        // keyboard is absent.
        if (AppUtils.getPackageVersionCode(this, AppUtils.getKeyboardPackage(this)) > 0) {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            themeView.setLogo(R.drawable.logo);
            // Loaded once attached: the view blurs a screenshot only when it arrives while attached.
            themeView.post(() -> themeView.setKeyboardScreenshotRes(R.drawable.keyboard_background));
            themeView.setCta(R.string.cta);
            themeView.setSource(source);
            themeView.setOnInstallListener(launch);
            themeView.setOnPreviewInstallListener(launch);
            themeView.inflateKeyboard();
            setContentView(themeView);
        } else {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            installView.setLogo(R.drawable.logo);
            // Loaded once attached: the view blurs a screenshot only when it arrives while attached.
            installView.post(() -> installView.setKeyboardScreenshotRes(R.drawable.keyboard_background));
            installView.setCta(R.string.cta_install);
            installView.setInstallDescription(getString(R.string.install_description));
            installView.setSource(source);
            installView.setOnInstallListener(launch);
            installView.setOnPreviewInstallListener(launch);
            installView.inflatePreview();
            setContentView(installView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null themeView means onCreate took the install branch, so installView is set and
        // cannot be null here.
        if (themeView != null) {
            themeView.restartAnimation();
            themeView.startKeyboard();
        } else {
            installView.restartFingerAnimation();
            installView.resumePreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (themeView != null) {
            themeView.stopKeyboard();
            themeView.stopAnimation();
        } else {
            installView.pausePreview();
            installView.stopPreview();
        }
    }
}

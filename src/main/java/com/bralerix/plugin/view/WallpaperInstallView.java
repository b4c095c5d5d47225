/*
 * Shows a wallpaper install screen. On inflation it writes the bundled wallpaper drawable to a
 * file, loads that file into the screenshot view with Glide and blurs a copy into the background.
 * The drawable is the one named "wallpaper" in the app package, or the default keyboard background
 * when that is missing. The first layout pass centres the preview and places an animated finger
 * below the description next to the install button. An animator that repeats forever moves the
 * finger and makes the button ripple on each repeat. The attached flag decides whether blur
 * results are shown, and detaching drops the ripple listener and cancels the animator.
 */
package com.bralerix.plugin.view;

import app.graphics.image.bitmap.BitmapSaver;
import app.graphics.image.bitmap.BlurUtil;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.fire.skull.rider.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {

    private ImageView blurBackground;
    private TextView installDescription;
    private ImageView screenshot;
    private RippleTextView installButton;
    /**
     * Makes onLayout run updateLayout only on the first layout pass.
     */
    private boolean laidOut;
    private RelativeLayout previewLayout;
    private ImageView finger;
    /**
     * Set on attach and cleared on detach; checked on the blur worker thread and in posted
     * callbacks.
     */
    private boolean attached;
    private ValueAnimator animator;
    private WallpaperRippleListener rippleListener;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps a single listener on the animator and retargets it on later calls; the animator must
     * already exist.
     */
    private void attachRippleListener(RippleTextView rippleView) {
        if (rippleListener != null) {
            rippleListener.setRippleView(rippleView);
        } else {
            rippleListener = new WallpaperRippleListener(rippleView, finger);
            animator.addListener(rippleListener);
        }
    }

    /**
     * Blurs with radius 25 on its own single-thread executor and posts the result to the UI
     * thread. attached is checked before and after posting, since detach can happen in between.
     * Errors are swallowed and the background stays unchanged.
     */
    private void blurAndShow(Bitmap source) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtil.blur(source, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Translates the finger from 0 to -delta on both axes and restarts forever; each restart
     * triggers the ripple. Example: heightPixels 2340 gives delta 8*2340/1080 = 17.
     */
    private ValueAnimator createFingerAnimator(View finger, int delta, int duration) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -delta);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -delta);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(finger, translationX, translationY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    /**
     * getIdentifier returns 0 when no drawable with that name exists, and both that case and any
     * exception fall back to the default background.
     */
    private int getWallpaperResId(Resources resources, String packageName) {
        try {
            int resId = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (resId != 0) {
                return resId;
            }
        } catch (Exception ignored) {
        }
        return R.drawable.keyboard_background;
    }

    // Writes the bundled wallpaper drawable to external storage so it can be loaded as a file.
    private File saveWallpaperFile(Context context) {
        // Returns null when external storage is unavailable, the save reports failure, or anything
        // throws. The decode and write run synchronously on the calling thread.
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                Resources resources = context.getResources();
                Bitmap wallpaper = BitmapFactory
                        .decodeResource(resources, getWallpaperResId(resources, context.getPackageName()));
                File wallpaperFile = new File(externalFilesDir, "wallpaper.jpg");
                return (BitmapSaver.save(wallpaper, wallpaperFile)) ? wallpaperFile : null;
            }
            return null;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Always targets the install button below the description, whatever the description's
     * visibility. Example: width 1080 gives a left margin of 810.
     */
    private void startFingerAnimation() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        lp.addRule(BELOW, R.id.description);
        ViewGroup.MarginLayoutParams clickViewLp = (ViewGroup.MarginLayoutParams) installButton
                .getLayoutParams();
        lp.setMargins(getWidth() * 3 / 4, clickViewLp.height / 2 + clickViewLp.topMargin, 0, 0);
        finger.setLayoutParams(lp);
        finger.setVisibility(View.VISIBLE);
        // Created once; later calls only re-point the ripple listener.
        if (animator == null) {
            animator = createFingerAnimator(finger,
                    8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRippleListener(installButton);
            animator.start();
        } else {
            attachRippleListener(installButton);
        }
    }

    /**
     * Half the space below the install button becomes the top margin. If the button's bottom is
     * past the view's height, the view scrolls by the overflow and the margin is 0.
     */
    private void updateScrollMargin() {
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        int margin = (getHeight() - installButton.getBottom()) / 2;
        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installButton.getBottom() - getHeight());
            margin = 0;
        }
        lp.topMargin = margin;
        previewLayout.setLayoutParams(lp);
    }

    /**
     * The ripple listener stays registered, so a restart resumes the ripples.
     */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Margin first, then finger, so the finger is placed in the final layout.
     */
    public void updateLayout() {
        updateScrollMargin();
        startFingerAnimation();
    }

    public void pauseAnimation() {
        cancelAnimation();
    }

    public void resumeAnimation() {
        restartAnimation();
    }

    /**
     * Both listener methods return false, so Glide still shows the image or handles the failure. A
     * blurred background is made only if the view is already attached when the bitmap arrives.
     */
    public void loadWallpaper() {
        File wallpaperFile = saveWallpaperFile(getContext());
        Glide.with(getContext())
                .load(wallpaperFile)
                .asBitmap()
                .listener(new RequestListener<File, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, File model, Target<Bitmap> target, boolean
                            isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, File model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached) {
                            blurAndShow(resource);
                        }
                        return false;
                    }
                })
                .into(screenshot);
    }

    /**
     * startFingerAnimation creates and starts the animator on the first call; cancel and start
     * then restart the cycle from zero.
     */
    public void restartAnimation() {
        startFingerAnimation();
        if (animator != null) {
            animator.cancel();
            animator.start();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * setRippleView(null) stops the current ripple. The listener is taken off the animator and
     * dropped, so the next startFingerAnimation builds and adds a new one.
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (rippleListener != null) {
            // animator is non-null here, because the listener is only created after it.
            animator.removeListener(rippleListener);
            rippleListener.setFingerView(null);
            rippleListener.setRippleView(null);
            rippleListener = null;
        }
        if (finger != null) {
            // clearAnimation does not touch the ValueAnimator, which is cancelled below.
            finger.clearAnimation();
        }
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * loadWallpaper runs during inflation, before attach; a bitmap delivered while attached is
     * still false gets no blurred background.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        finger = findViewById(R.id.finger);
        loadWallpaper();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            updateLayout();
            laidOut = true;
        }
    }

    public void setInstallDescription(CharSequence description) {
        if (installDescription != null && !TextUtils.isEmpty(description)) {
            installDescription.setText(description);
            installDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null listener is ignored instead of clearing the current one.
     */
    public void setOnInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * On each repeat of the finger animator, ripples the install button at the finger's offset
     * from it. Example: finger top 300 and button top 250 give y = 50.
     */
    public static class WallpaperRippleListener extends AnimatorListenerAdapter {
        RippleTextView rippleView;

        ImageView fingerView;

        public WallpaperRippleListener(RippleTextView rippleView, ImageView fingerView) {
            this.rippleView = rippleView;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Stops the old button's ripple before replacing it; null only stops it.
         */
        public void setRippleView(RippleTextView rippleView) {
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = rippleView;
        }

        /**
         * Needs both views set; detach removes this listener before clearing them.
         */
        public void onAnimationRepeat(Animator animator) {
            rippleView.startRipple(fingerView.getLeft() - rippleView.getLeft(),
                    fingerView.getTop() - rippleView.getTop());
        }
    }
}

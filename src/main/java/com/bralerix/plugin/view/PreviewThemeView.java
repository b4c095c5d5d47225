/*
 * Shows a keyboard theme preview: a screenshot loaded with Glide, a blurred copy of it as the
 * background, an optional keyboard preview inflated from a stub, and an animated finger that
 * points at the button the user should tap next. The child views are looked up once after
 * inflation. The first layout pass calls refreshPreview, which sets the preview's top margin or
 * scroll position, places the finger and starts a finger animator that repeats forever. Each
 * repeat of that animator makes the pointed-at button ripple. The attached flag decides whether
 * blur results are shown, and detaching stops the animations, drops the ripple listener and
 * releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import lib.core.stats.StatsReporter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.fire.skull.rider.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.KeyboardPreview;
import com.bralerix.plugin.manager.App;
import store.local.shared.prefs.PrefsUtil;
import app.graphics.image.bitmap.BlurUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {
    private ImageView blurBackground;
    private TextView cta;
    private TextView installDescription;
    private ImageView screenshot;
    private ImageView logo;
    private RippleTextView installButton;
    private View installContainer;
    /**
     * Makes onLayout call refreshPreview only on the first layout pass, when sizes and child
     * positions are first known.
     */
    private boolean laidOut;
    private RelativeLayout previewLayout;
    private ImageView finger;
    /**
     * True from onAttachedToWindow until onDetachedFromWindow; it is read on the blur worker
     * thread and inside posted callbacks.
     */
    private boolean attached;
    private KeyboardPreview keyboardPreview;
    /**
     * Created lazily by the first updateFingerPosition and kept afterwards; the ripple listener
     * hangs off it.
     */
    private ValueAnimator animator;
    private PreviewRippleListener rippleListener;
    /**
     * Compared with "splash" when choosing the finger target, and passed as the "source" extra to
     * WallpaperActivity.
     */
    private String source;
    private RippleTextView setAsWallpaperButton;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * At most one listener is registered on the animator; later calls only retarget it, which also
     * stops the old button's ripple. The animator must already exist, and updateFingerPosition
     * creates it before calling here.
     */
    private void attachRippleListener(RippleTextView rippleView) {
        if (rippleListener != null) {
            rippleListener.setRippleView(rippleView);
        } else {
            rippleListener = new PreviewRippleListener(rippleView, finger);
            animator.addListener(rippleListener);
        }
    }

    /**
     * Blurs with radius 25 on a fresh single-thread executor, then posts the result back to the UI
     * thread. shutdown right after submitting lets the thread end once the task finishes. attached
     * is checked both before posting and inside the posted runnable, because the view may detach
     * in between. A failing blur is swallowed and leaves the background unchanged.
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
     * Moves the finger diagonally up and left by delta pixels, from 0 to -delta, and restarts each
     * cycle forever. Every restart fires onAnimationRepeat, which drives the ripple.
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
     * The click is logged even when the screen is not attached or shown. The activity is started
     * from the application context, which needs FLAG_ACTIVITY_NEW_TASK, and launch failures are
     * swallowed.
     */
    private void onWallpaperButtonClick(View view) {
        StatsReporter.logClick(App.getContext(),"set_wallpaper_button","set_click");
        if (attached && isShown()) {
            try {
                Intent intent = new Intent();
                intent.setClass(getContext(), WallpaperActivity.class);
                intent.putExtra("source", source);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().getApplicationContext().startActivity(intent);
            } catch (Exception e) {
            }
            // Re-picks the finger target after the click, because the stored apply flags may have
            // changed.
            updateFingerPosition();
        }
    }

    // Places the pointing finger next to the button the user should tap next.
    private void updateFingerPosition() {
        RippleTextView clickView;
        ViewGroup.MarginLayoutParams clickViewLp;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        // Picks the target in priority order. A visible description, the splash source and a
        // keyboard not yet applied ("apply_kb" false) all choose the install button; otherwise the
        // wallpaper button is chosen unless "apply_wallpaper" is already true. Each addRule(BELOW,
        // …) replaces the earlier BELOW anchor, because RelativeLayout keeps one anchor per verb.
        if (installDescription.getVisibility() == View.VISIBLE) {
            clickView = installButton;
            lp.addRule(BELOW, R.id.description);
            clickViewLp = (ViewGroup.MarginLayoutParams) clickView.getLayoutParams();
        } else if ("splash".equals(source)) {
            clickView = installButton;
            lp.addRule(BELOW, R.id.ic_icon);
            clickViewLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else if (!PrefsUtil.getBoolean(App.getContext(), "apply_kb")) {
            clickView = installButton;
            lp.addRule(BELOW, R.id.ic_icon);
            clickViewLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        } else {
            if (!PrefsUtil.getBoolean(App.getContext(), "apply_wallpaper")) {
                clickView = setAsWallpaperButton;
                clickViewLp = (ViewGroup.MarginLayoutParams) clickView.getLayoutParams();
                lp.addRule(BELOW, R.id.install_container);
            } else {
                // Clears the flag, so the next call with "apply_kb" still true points at the
                // wallpaper button again.
                PrefsUtil.putBoolean(App.getContext(), "apply_wallpaper", false);
                clickView = installButton;
                lp.addRule(BELOW, R.id.ic_icon);
                clickViewLp = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
            }
        }
        // Example: a width of 1080 gives a left margin of 810; a button 120 high with topMargin 40
        // gives a top margin of 60 + 40 = 100.
        lp.setMargins(getWidth() * 3 / 4, clickViewLp.height / 2 + clickViewLp.topMargin, 0, 0);
        finger.setLayoutParams(lp);
        finger.setVisibility(View.VISIBLE);
        // Example delta: heightPixels 1920 gives 8*1920/1080 = 14 pixels after integer division.
        // Later calls only retarget the ripple and leave the running animator alone.
        if (animator == null) {
            animator = createFingerAnimator(finger,
                    8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachRippleListener(clickView);
            animator.start();
        } else {
            attachRippleListener(clickView);
        }
    }

    /**
     * Centres the preview in the space left below installContainer. Example: height 1800 and
     * bottom 1400 give a margin of 200. With a bottom of 2000 the margin would be -200, so the
     * scroll view scrolls 200 to bring that bottom into view and the margin becomes 0.
     */
    private void updateScrollMargin() {
        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        int margin = (getHeight() - installContainer.getBottom()) / 2;
        if (margin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            margin = 0;
        }
        lp.topMargin = margin;
        previewLayout.setLayoutParams(lp);
    }

    /**
     * The ripple listener stays registered, so restartAnimation brings the ripples back.
     */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    /**
     * ViewStub.inflate works only once because the stub replaces itself, so a non-null
     * keyboardPreview stops any second inflation.
     */
    public void inflateKeyboard() {
        if (keyboardPreview == null) {
            ViewStub themePreview = findViewById(R.id.theme_preview);
            View root = themePreview.inflate();
            keyboardPreview = new KeyboardPreview(root);
        }
    }

    /**
     * Refreshes the keyboard contents first, then fixes margin and finger, and starts the keyboard
     * animation last. The keyboard steps are skipped until inflateKeyboard has run.
     */
    public void refreshPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.refresh();
        }
        updateScrollMargin();
        updateFingerPosition();
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    public void startKeyboard() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }
    }

    public void stopKeyboard() {
        if (keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    /**
     * updateFingerPosition runs first so the animator exists. On the first call it is created and
     * started there; cancel followed by start then restarts it from the beginning of a cycle.
     */
    public void restartAnimation() {
        updateFingerPosition();
        if (animator != null) {
            animator.cancel();
            animator.start();
        }
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * setRippleView(null) stops the current ripple. The listener is taken off the animator and
     * dropped, so a later updateFingerPosition builds and adds a new one with the current finger.
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (rippleListener != null) {
            // animator is non-null here, because a listener is only created after the animator.
            animator.removeListener(rippleListener);
            rippleListener.setFingerView(null);
            rippleListener.setRippleView(null);
            rippleListener = null;
        }
        if (finger != null) {
            // clearAnimation only affects view Animations, so the ValueAnimator is cancelled
            // separately below.
            finger.clearAnimation();
        }
        if (animator != null) {
            animator.cancel();
        }
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.release();
        }
    }

    /**
     * Every later method expects these IDs to exist in the inflated layout.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        installDescription = findViewById(R.id.description);
        screenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        logo = findViewById(R.id.ic_icon);
        cta = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        findViewById(R.id.blockView).setOnClickListener(view -> {
            // Consumes clicks so they don't reach the views underneath.
        });
        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(view -> onWallpaperButtonClick(view));
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) {
            refreshPreview();
            laidOut = true;
        }
    }

    /**
     * Overload taking a string resource id; it does nothing when the layout has no cta view.
     */
    public void setCta(int id) {
        if (cta != null) {
            cta.setText(id);
        }
    }

    /**
     * A null or empty text leaves the description as it was; a visible description also makes the
     * finger target the install button.
     */
    public void setInstallDescription(CharSequence description) {
        if (installDescription != null && !TextUtils.isEmpty(description)) {
            installDescription.setText(description);
            installDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both listener methods return false, so Glide still puts the bitmap into screenshot and
     * handles failures itself. On success a blurred copy is also made if the view is attached.
     */
    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        Glide.with(getContext()).load(imageUrl).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
                }
                return false;
            }
        }).into(screenshot);
    }

    /**
     * Same flow as the URL variant, but for a drawable resource id.
     */
    public void setKeyboardScreenshotRes(int screenshotRes) {
        Glide.with(getContext()).load(screenshotRes).asBitmap().listener(new RequestListener<Integer, Bitmap>() {
            @Override
            public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    blurAndShow(resource);
                }
                return false;
            }
        }).into(screenshot);
    }

    public void setLogo(int drawableRes) {
        logo.setImageResource(drawableRes);
    }

    /**
     * A null listener is ignored; it does not clear a listener already set.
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

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Unlike the resource overload, this one pads the icon before loading the URL.
     */
    public void setLogo(String url) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        logo.setPadding(padding, padding, padding, padding);
        Glide.with(getContext()).load(url).into(logo);
    }

    public void setCta(String ctaText) {
        if (cta != null) {
            cta.setText(ctaText);
        }
    }

    /**
     * On each finger animation repeat, starts a ripple on the target button at the finger's offset
     * from it. Example: finger left 810 and button left 60 give x = 750.
     */
    public static class PreviewRippleListener extends AnimatorListenerAdapter {
        RippleTextView rippleView;

        ImageView fingerView;

        public PreviewRippleListener(RippleTextView rippleView, ImageView fingerView) {
            this.rippleView = rippleView;
            this.fingerView = fingerView;
        }

        public void setFingerView(ImageView fingerView) {
            this.fingerView = fingerView;
        }

        /**
         * Stops the previous button's ripple before switching; passing null just stops it.
         */
        public void setRippleView(RippleTextView rippleView) {
            if (this.rippleView != null) {
                this.rippleView.stopRipple();
            }
            this.rippleView = rippleView;
        }

        /**
         * Both views must be non-null here; detach unregisters the listener before nulling them.
         */
        public void onAnimationRepeat(Animator animator) {
            rippleView.startRipple(fingerView.getLeft() - rippleView.getLeft(),
                    fingerView.getTop() - rippleView.getTop());
        }
    }
}

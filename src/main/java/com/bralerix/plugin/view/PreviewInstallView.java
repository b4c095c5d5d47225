/*
 * Shows a theme preview screen: a keyboard screenshot loaded with Glide, a blurred copy of it as
 * the background, an optional animated KeyboardPreview inflated from a stub, install and
 * set-wallpaper buttons, and a looping finger animation that starts a ripple on the install button
 * at each repeat. The attached flag, set on attach and cleared on detach, guards the asynchronous
 * image and blur callbacks so they do not touch the view after it leaves the window. The first
 * onLayout calls refreshPreview, which positions the preview, starts the finger animation and
 * starts the keyboard preview. inflatePreview must run before that for the keyboard preview to be
 * included, because every preview step is skipped while it is null. Detach removes the finger
 * listener, cancels the animator and releases the keyboard preview.
 */
package com.bralerix.plugin.view;

import lib.core.stats.StatsReporter;
import app.graphics.image.bitmap.BlurUtil;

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

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewInstallView extends RelativeLayout {

    private ImageView keyboardScreenshot;
    private TextView description;
    private RippleTextView install;
    private RelativeLayout previewLayout;
    private ImageView blurBackground;
    private ImageView finger;
    /**
     * Created once by startFingerAnimation and reused after that; it repeats without end until it
     * is cancelled.
     */
    private ValueAnimator fingerAnimator;
    /**
     * Null until the first startFingerAnimation, and set back to null on detach.
     */
    private FingerAnimatorListener fingerListener;
    /**
     * Sent as the "source" extra when WallpaperActivity is opened.
     */
    private String source;
    private ImageView icon;
    private TextView ctaButton;
    /**
     * Makes refreshPreview run only on the first layout pass, when getWidth and getHeight already
     * hold real sizes.
     */
    private boolean laidOut;
    private RippleTextView setAsWallpaperButton;
    private boolean attached;
    private KeyboardPreview keyboardPreview;
    private View installContainer;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Takes the listener off the animator, clears its view references and cancels the infinite
        // animator so the detached views are not kept alive or animated.
        attached = false;
        // The listener is only created after fingerAnimator exists, so fingerAnimator is non-null
        // inside this block.
        if (fingerListener != null) {
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFingerView(null);
            // Passing null to setTarget also stops the ripple on the current install button.
            fingerListener.setTarget(null);
            fingerListener = null;
        }
        if (finger != null) {
            finger.clearAnimation();
        }

        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }

        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.release();
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        install = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);
        findViewById(R.id.blockView).setOnClickListener(view -> {
            // consume clicks so they do not reach the views below
        });

        setAsWallpaperButton = findViewById(R.id.setAsWallpaperTV);
        setAsWallpaperButton.setOnClickListener(view -> onSetWallpaperClick(view));
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!laidOut) {
            refreshPreview();
            laidOut = true;
        }
    }

    public void setCta(int resId) {
        if (ctaButton != null) {
            ctaButton.setText(resId);
        }
    }

    public void setInstallDescription(CharSequence desc) {
        // Null or empty text leaves the current description and its visibility unchanged.
        if (description != null && !TextUtils.isEmpty(desc)) {
            description.setText(desc);
            description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The listener returns false so that Glide still puts the bitmap into the screenshot view
     * itself; when the view is attached, the same bitmap is also blurred for the background.
     */
    public void setKeyboardScreenshotImageUrl(String url) {
        Glide.with(getContext())
                .load(url)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached)
                            blurAndShow(bitmap);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    /**
     * Works the same way as the URL version, but takes a drawable resource id as the model.
     */
    public void setKeyboardScreenshotRes(int res) {
        Glide.with(getContext())
                .load(res)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap bitmap, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if (attached)
                            blurAndShow(bitmap);
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setCta(String ctaText) {
        if (ctaButton != null) {
            ctaButton.setText(ctaText);
        }
    }

    public void setLogo(int res) {
        icon.setImageResource(res);
    }

    /**
     * Padding is added only for icons loaded from a URL; setLogo(int) leaves the padding as it is.
     */
    public void setLogo(String iconUrl) {
        int padding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(padding, padding, padding, padding);
        Glide.with(getContext())
                .load(iconUrl)
                .into(icon);
    }

    /**
     * A null listener is ignored rather than clearing a listener that was set before.
     */
    public void setOnInstallListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        if (install != null) {
            install.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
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

    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
        }
    }

    /**
     * The first call creates the listener and adds it to fingerAnimator, so fingerAnimator must
     * already exist. Later calls only swap the target, which stops the ripple on the previous
     * target.
     */
    private void attachFingerListener(RippleTextView target) {
        if (fingerListener == null) {
            fingerListener = new FingerAnimatorListener(target, finger);
            fingerAnimator.addListener(fingerListener);
        } else {
            fingerListener.setTarget(target);
        }
    }


    /**
     * Blurs on a new single-thread executor with radius 25, then posts the result to the UI
     * thread. attached is checked both before posting and inside the posted runnable because the
     * view can be detached between the two. shutdown lets the queued task finish and then ends the
     * thread. An exception while blurring is swallowed, and the background is left unchanged.
     */
    private void blurAndShow(final Bitmap original) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap blurred = BlurUtil.blur(original, 25);
                    if (attached) {
                        post(new Runnable() {
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blurred);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        executor.shutdown();
    }

    public void resetPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.stopAnimation();
            keyboardPreview.reset();
        }
    }

    public void inflatePreview() {
        if (keyboardPreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            keyboardPreview = new KeyboardPreview(stub.inflate());
        }
    }

    /**
     * The preview is refreshed before the layout is positioned and the animations started, so the
     * animations begin from the refreshed state.
     */
    public void refreshPreview() {
        if (keyboardPreview != null) {
            keyboardPreview.refresh();
        }
        updateLayoutPosition();
        startFingerAnimation();
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }
    }

    public void pausePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.pause();
        }
    }

    public void resumePreview() {
        if (keyboardPreview != null) {
            keyboardPreview.resume();
        }
    }

    /**
     * Moves the finger from where it sits up and to the left by the given distance in pixels on
     * both axes, over duration milliseconds. RESTART makes it jump back to the start on each
     * repeat, and each repeat calls the listener's onAnimationRepeat.
     */
    private ValueAnimator createFingerAnimator(View finger, int distance, int duration) {
        PropertyValuesHolder translationX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, -distance);
        PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -distance);

        ValueAnimator fingerAnimator = ObjectAnimator.ofPropertyValuesHolder(finger, translationX, translationY);
        fingerAnimator.setDuration(duration);
        fingerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        fingerAnimator.setRepeatMode(ValueAnimator.RESTART);
        return fingerAnimator;
    }

    private void onSetWallpaperClick(View view) {
        StatsReporter.logClick(App.getContext(), "set_wallpaper_button", "set_click");
        // The click is logged before this check, so a click while the view is detached or hidden
        // is counted but opens nothing.
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK; any
            // failure to start it is ignored.
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception ignore) {
        }
        startFingerAnimation();
    }

    private void startFingerAnimation() {
        // Sets the finger's left margin to three quarters of the view width, for example 810 px
        // for a width of 1080; the top margin is kept.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        lp.setMargins(getWidth() * 3 / 4, lp.topMargin, 0, 0);
        finger.setLayoutParams(lp);
        finger.setVisibility(VISIBLE);
        if (fingerAnimator == null) {
            // The distance scales with screen height at 8 px per 1080 px, using integer division:
            // for a height of 1920 it is 8*1920/1080 = 14. Each cycle lasts 1000 ms.
            fingerAnimator = createFingerAnimator(finger, 8 * getResources().getDisplayMetrics().heightPixels / 1080, 1000);
            attachFingerListener(install);
            fingerAnimator.start();
        } else {
            // An animator that already exists keeps running; only the listener target is set
            // again.
            attachFingerListener(install);
        }
    }


    /**
     * startFingerAnimation may create and start a new animator, so the cancel and start after it
     * make the cycle restart from the beginning in both cases.
     */
    public void restartFingerAnimation() {
        startFingerAnimation();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (keyboardPreview != null) {
            keyboardPreview.startAnimation();
        }

    }

    private void updateLayoutPosition() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Sets the preview's top margin to half the space between this view's bottom and the
        // install container's bottom, for example (1600 - 1200) / 2 = 200. If the container
        // reaches past the bottom, say height 1000 and bottom 1300, top would be -150; the scroll
        // view then moves by 300 and the margin becomes 0.
        int top = (getHeight() - installContainer.getBottom()) / 2;
        if (top < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, installContainer.getBottom() - getHeight());
            top = 0;
        }
        lp.topMargin = top;
        previewLayout.setLayoutParams(lp);
    }

    /**
     * Declared static so it holds no reference to the outer view; the outer view clears its fields
     * on detach.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {

        RippleTextView target;

        ImageView finger;

        public FingerAnimatorListener(RippleTextView target, ImageView finger) {
            this.target = target;
            this.finger = finger;
        }

        public void setFingerView(ImageView finger) {
            this.finger = finger;
        }

        public void setTarget(RippleTextView target) {
            if (this.target != null) {
                this.target.stopRipple();
            }
            this.target = target;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // The ripple starts at the finger's offset from the target's top-left corner, using
            // each view's left and top inside its parent. Both fields must be non-null, so detach
            // removes this listener from the animator before clearing them.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}

/*
 * Animates a keyboard preview by pressing its keys one at a time in a loop. A single infinite
 * ValueAnimator counts through the root's child indices, and press() moves the pressed state from
 * the previous child to the current one. pressedKey is the only record of what is pressed, so
 * every path that stops or resets goes through press() to release it. After release() drops the
 * animator and the root, startAnimation and refresh do nothing and reset only releases.
 */
package com.bralerix.plugin.keyboard;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

/**
 * Drives the inflated theme_preview layout: its child views are keys that are pressed one after
 * another, over and over.
 */
public class KeyboardPreview {
    /**
     * Milliseconds each key stays pressed; one pass over the keyboard lasts this times the key
     * count.
     */
    private static final int KEY_DURATION = 400;

    private ViewGroup root;
    private ValueAnimator animator;
    /**
     * The child currently shown pressed, or null when none is.
     */
    private View pressedKey;

    public KeyboardPreview(View root) {
        this.root = (ViewGroup) root;
    }

    /**
     * Lays the keyboard out again and starts over from the first key.
     */
    public void refresh() {
        if (root != null) {
            reset();
            root.requestLayout();
        }
    }

    /**
     * Presses the keys in turn, starting from the first, until stopped.
     */
    public void startAnimation() {
        if (root == null || root.getChildCount() == 0) {
            return;
        }
        // Built once and then reused, so the key count read here stays the one from the first
        // start.
        if (animator == null) {
            int keys = root.getChildCount();
            animator = ValueAnimator.ofInt(0, keys);
            animator.setDuration(KEY_DURATION * keys);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // The value reaches keys only at the very end of a cycle, so it is clamped to the last
            // index. With 5 keys a cycle runs 2000 ms; values 0 to 4 each hold for about 400 ms,
            // and 5 maps to 4.
            animator.addUpdateListener(animation ->
                    press(Math.min((int) animation.getAnimatedValue(), keys - 1)));
        }
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        // Cancelling alone would leave the last key pressed, so that key is released explicitly.
        press(-1);
    }

    public void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resume() {
        if (animator != null) {
            animator.resume();
        }
    }

    /**
     * Goes back to the first key.
     */
    public void reset() {
        if (animator != null) {
            // Rewinds the current cycle to its start, so the next update presses key 0 again.
            animator.setCurrentPlayTime(0);
        }
        // With no root there is no key 0, so the current key is only released.
        press(root == null ? -1 : 0);
    }

    public void release() {
        if (animator != null) {
            animator.cancel();
            // With the listener gone, nothing on the animator can call press() with an index once
            // root is null.
            animator.removeAllUpdateListeners();
            animator = null;
        }
        press(-1);
        root = null;
    }

    /** Presses the key at index and releases the one pressed before; -1 releases it only. */
    private void press(int index) {
        // A negative index never touches root, which is why stop, reset and release may call this
        // after root is gone.
        View key = index < 0 ? null : root.getChildAt(index);
        // Repeated updates within one key's 400 ms land here and cause no setPressed calls or
        // redraws.
        if (key == pressedKey) {
            return;
        }
        if (pressedKey != null) {
            pressedKey.setPressed(false);
        }
        pressedKey = key;
        if (key != null) {
            key.setPressed(true);
        }
    }
}

package com.zalvotec.AnyFileManager.utils;

import android.view.View;
import android.view.animation.Interpolator;

/**
 * Fades a view to an alpha that it keeps after the fade.
 */
public class PersistentAlphaAnimation {
    final View view;

    public PersistentAlphaAnimation(View view) {
        this.view = view;
    }

    public void fadeTo(float alpha, int durationMs) {
        fadeTo(alpha, durationMs, null);
    }

    /** A running fade stops where it is and the new one starts from there. */
    public void fadeTo(float alpha, int durationMs, Interpolator interpolator) {
        view.animate().cancel();
        if (durationMs == 0)
            view.setAlpha(alpha);
        else
            view.animate().alpha(alpha).setDuration(durationMs).setInterpolator(interpolator);
    }
}

package com.braviria.photoviewlib;

import android.graphics.RectF;

/**
 * Implement to track where the Drawable sits after each zoom, pan or bounds change.
 */
public interface OnMatrixChangedListener {

    /**
     * Callback for when the Matrix displaying the Drawable has changed. This
     * could be because the View's bounds have changed, or the user has zoomed.
     *
     * @param rect - Rectangle displaying the Drawable's new bounds.
     */
    void onMatrixChanged(RectF rect);
}

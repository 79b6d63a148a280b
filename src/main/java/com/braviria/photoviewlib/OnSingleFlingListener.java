package com.braviria.photoviewlib;

import android.view.MotionEvent;

/**
 * Interface definition for a callback to be invoked the user flings the ImageView by a one-finger drag,
 * after the finger is lifted.
 */
public interface OnSingleFlingListener {
    /**
     * Gets the two events that bound the gesture and the fling velocities.
     */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}

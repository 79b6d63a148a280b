package com.braviria.photoviewlib;

import android.widget.ImageView;

/**
 * Counterpart to OnPhotoTapListener, for taps that land beside the Drawable.
 */
public interface OnOutsidePhotoTapListener {

    /**
     * A callback for when the user taps outside the photo.
     *
     * @param imageView
     *            - The ImageView the user tapped.
     */
    void onOutsidePhotoTap(ImageView imageView);
}

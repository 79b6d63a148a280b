/*
 * Callback that receives the tapped view and the tap coordinates.
 */
package com.braviria.photoviewlib;

import android.view.View;

public interface OnViewTapListener {

    void onViewTap(View view, float x, float y);
}

/*
 * Callback that receives the drag distance along each axis.
 */
package com.braviria.photoviewlib;

public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}

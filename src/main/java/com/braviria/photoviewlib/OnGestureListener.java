/*
 * Receives drag, fling and scale gestures as movement, velocity and focus values.
 */
package com.braviria.photoviewlib;

interface OnGestureListener {

	void onDrag(float dx, float dy);

	void onFling(float startX, float startY, float velocityX,
                 float velocityY);

	void onScale(float scaleFactor, float focusX, float focusY);
}

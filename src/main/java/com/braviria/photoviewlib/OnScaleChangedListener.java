package com.braviria.photoviewlib;

/**
 * Receives the scale change of a zoom step and the point it is centred on.
 */
public interface OnScaleChangedListener {
	
	/**
	 * Callback for when the scale changes
	 * 
	 * @param scaleFactor
	 * @param focusX
	 *            - Focal X Point of the Scale
	 * @param focusY
	 *            - Focal Y Point of the Scale
	 */
	void onScaleChange(float scaleFactor, float focusX, float focusY);
}

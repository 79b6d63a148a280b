/*
 * Maps touches on an ImageView to its image matrix: pinch and double tap zoom, one or more fingers
 * drag, and a fling keeps scrolling through an OverScroller. The drawn matrix is baseMatrix
 * followed by suppMatrix. update sets baseMatrix, which fits and centres the drawable in the
 * padded view. suppMatrix holds the user's zoom and pan. Every change is post-applied to
 * suppMatrix in view coordinates and then goes through apply, which clamps the pan and sets the
 * result on the view. Touch events and postOnAnimation both run on the UI thread, so the shared
 * matrices and scratch objects are used from one thread.
 */
package com.braviria.photoviewlib;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * Turns touches on a PhotoView into a matrix: the base matrix fits the drawable into the view,
 * the user matrix holds zoom and pan on top of it.
 */
class PhotoViewAttacher implements OnGestureListener {

    /**
     * Zoom limits relative to the fitted image: 1 is the fit itself, and double tap steps 1 to
     * 1.75 to 3 and back to 1.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    /**
     * Centre of the fingers and their number at the previous event; the next move turns them into
     * a drag delta.
     */
    private float lastX, lastY;
    private int lastPointerCount;
    /**
     * Scroller position already applied to suppMatrix during a fling; each frame translates by the
     * difference to the new position.
     */
    private int flingX, flingY;

    PhotoViewAttacher(ImageView view) {
        imageView = view;
        scroller = new OverScroller(view.getContext());
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A non-finite factor is skipped so it cannot corrupt suppMatrix.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                PhotoViewAttacher.this.onScale(factor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // GestureDetector confirms a single tap only after the double-tap timeout, so a
                // double tap never also clicks.
                return imageView.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Example: at 1.2 the target is 1.75, applied as factor 1.75/1.2; at 2 it is 3; at
                // 3 it is 1, zooming back out around the tapped point.
                float scale = getScale();
                float target = scale < MID_SCALE ? MID_SCALE : scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE;
                onScale(target / scale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                PhotoViewAttacher.this.onFling(e2.getX(), e2.getY(), velocityX, velocityY);
                return true;
            }
        });
    }

    boolean onTouchEvent(MotionEvent event) {
        // Without a drawable the touch is not consumed, so PhotoView falls back to the plain
        // ImageView handling.
        if (imageView.getDrawable() == null) {
            return false;
        }
        // Both detectors see every event, and the method then returns true, so the view consumes
        // the whole gesture once a drawable is set.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Drag follows the centre of the fingers still down; a change in their number only moves
        // the reference point.
        int count = event.getPointerCount();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is left out. With
        // two fingers down and one lifting, n is 1 and the centre is the remaining finger.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
            }
        }
        int n = skip >= 0 ? count - 1 : count;
        x /= n;
        y /= n;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a running fling; the fling runnable then sees the scroller
                // finished and stops reposting.
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only when the finger count is unchanged: after a finger is added or lifted
                // the centre jumps, and this event just records the new reference.
                if (n == lastPointerCount) {
                    onDrag(x - lastX, y - lastY);
                }
                break;
        }
        lastX = x;
        lastY = y;
        lastPointerCount = n;
        return true;
    }

    /**
     * A new drawable or view size: the base matrix is fitted again and any zoom is dropped.
     */
    void update() {
        Drawable d = imageView.getDrawable();
        int vw = viewWidth();
        int vh = viewHeight();
        // Both matrices are reset, so a new drawable or size always starts unzoomed; with a
        // missing or zero-sized drawable or view the base stays identity.
        baseMatrix.reset();
        suppMatrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && vw > 0 && vh > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    @Override
    public void onDrag(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        apply();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        int vw = viewWidth();
        int vh = viewHeight();
        // Scroller coordinates are how far the image is scrolled. Example: a 2000 px wide image in
        // a 1000 px view at left -300 starts at 300 within the range 0..1000.
        flingX = Math.round(-rect.left);
        flingY = Math.round(-rect.top);
        // When the image is narrower than the view, the range collapses to the current position,
        // so the fling does not fight apply's centring.
        int maxX = Math.max(flingX, Math.round(rect.width() - vw));
        int maxY = Math.max(flingY, Math.round(rect.height() - vh));
        // Velocity is negated because the finger moving right lowers the scroll position.
        scroller.fling(flingX, flingY, -Math.round(velocityX), -Math.round(velocityY),
                Math.min(0, flingX), maxX, Math.min(0, flingY), maxY);
        imageView.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                // computeScrollOffset returns false once the fling has ended, which ends the
                // reposting chain.
                if (scroller.isFinished() || !scroller.computeScrollOffset()) {
                    return;
                }
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                // Moving the scroll position forward by x - flingX moves the image the opposite
                // way.
                suppMatrix.postTranslate(flingX - x, flingY - y);
                apply();
                flingX = x;
                flingY = y;
                imageView.postOnAnimation(this);
            }
        });
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        // Clamped so pinching never leaves 1..3. Example: scale 2.8 with factor 1.2 gives 3,
        // posted as a factor of 3/2.8 around the focus.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        suppMatrix.postScale(target / scale, target / scale, focusX, focusY);
        apply();
    }

    private float getScale() {
        suppMatrix.getValues(values);
        // Reads only suppMatrix, so this is the zoom over the fit; X and Y stay equal because
        // every scale here is uniform.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Returns the shared displayRect, overwritten on each call: the drawable's bounds in view
     * coordinates under the base and then the user matrix.
     */
    private RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Keeps the image on screen (centred on an axis where it is smaller than the view) and shows
     * the result.
     */
    private void apply() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            int vw = viewWidth();
            int vh = viewHeight();
            // Example on a 1000 px view: an 800 px wide image at left 50 moves by 100 - 50 = 50 to
            // centre; a 2000 px image at left 20 moves by -20; one with right 900 moves by 100.
            float dx = rect.width() <= vw ? (vw - rect.width()) / 2 - rect.left
                    : rect.left > 0 ? -rect.left : rect.right < vw ? vw - rect.right : 0;
            float dy = rect.height() <= vh ? (vh - rect.height()) / 2 - rect.top
                    : rect.top > 0 ? -rect.top : rect.bottom < vh ? vh - rect.bottom : 0;
            suppMatrix.postTranslate(dx, dy);
            // drawMatrix was built in getDisplayRect before this clamp, so it is rebuilt to
            // include it.
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        imageView.setImageMatrix(rect == null ? baseMatrix : drawMatrix);
    }

    private int viewWidth() {
        // Padding is subtracted because ImageView applies the image matrix inside its padding.
        return imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
    }

    private int viewHeight() {
        return imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
    }
}

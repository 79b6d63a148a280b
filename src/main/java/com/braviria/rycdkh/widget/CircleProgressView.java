/*
 * Draws a ring by first stroking a full circle in the track colour, then a round-capped arc in the
 * progress colour over it. setMax and setProgress only store values and invalidate. Each onDraw
 * therefore works the geometry out afresh from the padded size.
 */
package com.braviria.rycdkh.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.braviria.rycdkh.R;

/**
 * Ring progress: a grey track with a green arc from 12 o'clock, clockwise, progress/max of the way.
 */
public class CircleProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private int trackColor;
    private int progressColor;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        trackColor = ContextCompat.getColor(context, R.color.line);
        progressColor = ContextCompat.getColor(context, R.color.bg2);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring fits the smaller side of the padded area, and a view with no room draws
        // nothing.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        // The stroke is a fourteenth of the size, and the radius stops half a stroke inside the
        // edge: for size 140, stroke is 10 and r is 65, so the stroke's outer edge meets the 140
        // box exactly.
        float stroke = size / 14;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = (size - stroke) / 2;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStrokeWidth(stroke);
        paint.setColor(trackColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        // With max or progress at zero or below, only the track shows.
        if (max > 0 && progress > 0) {
            paint.setColor(progressColor);
            // Progress above max is capped to a full turn, and -90 degrees is the top: 25 of 100
            // sweeps 90 degrees, and 150 of 100 sweeps 360.
            canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, paint);
        }
    }
}

/*
 * Fills the circle inscribed in the view from its bottom up to progress percent with a translucent
 * shape whose top edge is a sine wave. startAnimation runs an endless linear 0..1 animator whose
 * value becomes the wave's phase, and each update redraws. Detaching from the window cancels the
 * animator. setProgress clamps its input to 0..100 and only redraws.
 */
package com.braviria.rycdkh.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Water filling the circle inscribed in the view up to progress (0..100), its surface a sine wave
 * that moves one wavelength per startAnimation period. Half transparent, so two stacked views
 * started at different times read as two waves.
 */
public class WaveProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path circle = new Path();
    private Path wave = new Path();
    private int progress;
    private float phase;
    private ValueAnimator animator;

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ARGB colour with alpha 0x66, so a wave drawn over another still lets it show through.
        paint.setColor(0x661AAD19);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void startAnimation(int duration) {
        // A second call replaces the running animator, so only one animator ever drives phase.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float r = Math.min(w, h) / 2f;
        // At 0 percent nothing is drawn, not even a flat wave.
        if (r <= 0 || progress == 0) {
            return;
        }
        circle.reset();
        circle.addCircle(w / 2f, h / 2f, r, Path.Direction.CW);
        canvas.save();
        // The wave shape spans the whole width, and the clip trims it to the circle.
        canvas.clipPath(circle);
        float bottom = h / 2f + r;
        // level is the wave's mean height. In a 200 by 200 view, r is 100 and bottom is 200, so 50
        // percent gives 100 (the centre) and 100 percent gives 0 (the top of the circle).
        float level = bottom - 2 * r * progress / 100f;
        float amplitude = r / 12;
        wave.reset();
        wave.moveTo(0, bottom);
        // Samples every 4 pixels. Across the width x/w runs 0..1, so one full wavelength spans the
        // view. As phase goes from 0 to 1 the curve shifts right by exactly that width, and the
        // loop then repeats seamlessly.
        for (int x = 0; x <= w; x += 4) {
            wave.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * ((double) x / w - phase)));
        }
        wave.lineTo(w, bottom);
        wave.close();
        canvas.drawPath(wave, paint);
        canvas.restore();
    }
}

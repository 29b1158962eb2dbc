/*
 * Draws a white circle that fills the view, with a coloured arc over it that grows clockwise from
 * the top as progress goes from 0 to 1. start drives progress with a ValueAnimator and tells the
 * listener when the run starts and ends. reset first drops that animator and its listeners, so a
 * restart or cancel never fires a stale end. Every change calls invalidate, and onDraw reads only
 * progress and the paints.
 */
package com.belretra.esignsdk.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The face frame over the camera preview: a circle whose progress ring runs for one action's
 * 2 s of recording.
 */
public class FaceView extends View {

    /**
     * In milliseconds; start passes this to the animator.
     */
    public static final long DURATION = 2000;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * Fraction of the ring drawn, from 0 to 1; only start's updates and reset change it.
     */
    private float progress;
    private ValueAnimator animator;
    private AnimatorFinishListener listener;

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 4 dp to pixels, for example 8 px at density 2.0; both rings share this width,
        // and onDraw insets the oval by it.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(stroke);
        framePaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xFF2E7D32);
    }

    public void setOnAnimatorFinishListener(AnimatorFinishListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the progress from empty to full in 2 s, telling the listener at start and end.
     */
    public void start() {
        // Clears any earlier run first, so two quick starts never leave two animators writing
        // progress.
        reset();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // ofFloat(0f, 1f) yields Float values from 0 to 1.
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null) {
                    listener.onAnimatorStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimatorEnd();
                }
            }
        });
        animator.start();
    }

    /**
     * Stops a running progress without telling the listener, and clears it.
     */
    public void reset() {
        if (animator != null) {
            // Listeners are removed before cancel, since cancel also calls onAnimationEnd; this
            // way a reset never reaches the listener's onAnimatorEnd.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
            animator = null;
        }
        progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the stroke width keeps the ring inside the view: for a 200×200 view with an
        // 8 px stroke, the oval spans 8 to 192 on each axis.
        float inset = framePaint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(bounds, framePaint);
        // The sweep starts at -90 degrees, the top, and runs clockwise; progress 0.25 draws 90
        // degrees, a quarter ring.
        canvas.drawArc(bounds, -90, 360 * progress, false, progressPaint);
    }

    /**
     * start's animator calls onAnimatorStart when it starts and onAnimatorEnd when it completes;
     * neither fires after reset.
     */
    public interface AnimatorFinishListener {
        void onAnimatorStart();

        void onAnimatorEnd();
    }
}

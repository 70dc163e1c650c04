/*
 * Draws a square ring, sized by the smaller side of the view and anchored at its top left: a dark
 * full circle, then a blue arc over it for the progress. setProgress and setTitle redraw at once.
 * animateProgressTo runs setProgress through a 300 ms integer animation and reports each step.
 */
package com.ixvivio.addtexttovideos.util;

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
 * A ring that fills clockwise from the top with the progress (0..100), with a title in its middle.
 */
public class CircularProgressBar extends View {

    public interface ProgressAnimationListener {
        void onAnimationStart();

        void onAnimationProgress(int progress);

        void onAnimationFinish();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();
    private int progress;
    private String title = "";

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // 8 dp; onDraw also uses this width as the inset.
        ringPaint.setStrokeWidth(8 * density);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(24 * density);
        titlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /** Animates the ring from start to end, telling the listener as it goes. */
    public void animateProgressTo(final int start, final int end, final ProgressAnimationListener listener) {
        // ValueAnimator needs a Looper on the calling thread, so this is normally called from the
        // main thread.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                setProgress(value);
                // The listener is used without a check: passing null throws on the first update.
                listener.onAnimationProgress(value);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after a cancel, so onAnimationFinish does not mean end
                // was reached.
                listener.onAnimationFinish();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc's path, so insetting by the full width keeps the half
        // that lies outside within the view.
        float inset = ringPaint.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight());
        circleBounds.set(inset, inset, side - inset, side - inset);
        ringPaint.setColor(Color.DKGRAY);
        canvas.drawArc(circleBounds, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        // -90 degrees is twelve o'clock. Progress 25 sweeps 25 * 360 / 100 = 90 degrees, ending at
        // three o'clock.
        canvas.drawArc(circleBounds, -90, progress * 360f / 100, false, ringPaint);
        // ascent is negative and descent positive, so subtracting their half-sum lowers the
        // baseline and centres the text: ascent -22 and descent 6 move it down 8 px.
        canvas.drawText(title, side / 2, side / 2 - (titlePaint.descent() + titlePaint.ascent()) / 2, titlePaint);
    }
}

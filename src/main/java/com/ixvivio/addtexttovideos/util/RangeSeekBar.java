/*
 * Holds each thumb as a fraction of the absolute range and converts between fraction, value and
 * screen x. Touch events move the chosen thumb without letting it pass the other; only ACTION_UP
 * converts both fractions back to T and tells the listener. setRangeValues has to be called before
 * the selected-value setters, and touches are ignored until then.
 */
package com.ixvivio.addtexttovideos.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. Dragging
 * moves the thumb nearer to the touch; the listener is told the new range when the drag ends.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    /**
     * Null until setRangeValues. valueToNormalized dereferences both bounds without a check.
     */
    private T absoluteMinValue;
    private T absoluteMaxValue;
    /** The thumbs as fractions 0..1 of the range. */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        super(context);
        thumbRadius = 10 * context.getResources().getDisplayMetrics().density;
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the upper thumb: with max at 0.5, a value at 0.8 puts the lower thumb at 0.5.
        normalizedMinValue = Math.min(normalizedMaxValue, valueToNormalized(value));
        invalidate();
    }

    /**
     * Sets the upper thumb as given, unlike setSelectedMinValue, which keeps the lower thumb at or
     * below it: set this one first.
     */
    public void setSelectedMaxValue(T value) {
        normalizedMaxValue = valueToNormalized(value);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double valueToNormalized(T value) {
        double min = absoluteMinValue.doubleValue();
        double max = absoluteMaxValue.doubleValue();
        // Range 0..2000 and value 500 give 0.25; values outside the range clamp to 0 or 1, and
        // equal bounds give 0 instead of dividing by zero.
        return max == min ? 0d : Math.max(0d, Math.min(1d, (value.doubleValue() - min) / (max - min)));
    }

    /**
     * The class of absoluteMinValue decides the result type. Integer and Long are rounded: 0.5 of
     * 0..2000 gives 1000.
     */
    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        double v = absoluteMinValue.doubleValue()
                + normalized * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }

    private float normalizedToScreen(double normalized) {
        // Thumb centres are inset by one radius so their circles stay inside the view. Width 200
        // and radius 20 put 0 at x 20 and 1 at x 180.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Inverse of normalizedToScreen, clamped to 0..1; a view no wider than two radii yields 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Falls back to 200 px with no width constraint; the height is always three thumb radii.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, cy, getWidth() - thumbRadius, cy, paint);
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        paint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
        canvas.drawLine(minX, cy, maxX, cy, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(minX, cy, thumbRadius, paint);
        canvas.drawCircle(maxX, cy, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMinValue == null) {
            return false;
        }
        double touched = screenToNormalized(event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb wins and a tie goes to the upper one, except when the touch is
                // left of the lower thumb. When both thumbs sit together, a touch to the left
                // takes the lower and one to the right the upper, so they can be pulled apart
                // again.
                draggingMin = Math.abs(touched - normalizedMinValue) < Math.abs(touched - normalizedMaxValue)
                        || (touched < normalizedMinValue);
                // Keeps a scrolling parent from taking the rest of the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (draggingMin) {
                    // The thumbs may meet but never cross, so min never exceeds max.
                    normalizedMinValue = Math.min(touched, normalizedMaxValue);
                } else {
                    normalizedMaxValue = Math.max(touched, normalizedMinValue);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Fires only when the finger lifts, not during the drag; ACTION_CANCEL reaches
                // default and tells nobody.
                if (listener != null) {
                    listener.onRangeSeekBarValuesChanged(this, normalizedToValue(normalizedMinValue),
                            normalizedToValue(normalizedMaxValue));
                }
                break;
            default:
                break;
        }
        // Returning true claims the gesture so the MOVE and UP events keep coming.
        return true;
    }
}

/*
 * A TextView showing a message in white 24sp text with a black shadow, which the user moves by
 * dragging: onTouchEvent keeps the finger's offset from the view's corner and sets the view's x
 * and y from it. setDecorateViewSelected shows or hides a yellow stroked frame as its background.
 * The editor reads getX and getY and deselects the view before drawing it into a picture for the
 * saved video.
 */
package com.ixvivio.addtexttovideos;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * A text drawn over the video; dragging moves it, and a frame shows while it is selected.
 */
@SuppressLint("AppCompatCustomView")
class TextDecorateView extends android.widget.TextView {

    static class TextData {
        String message;
    }

    /**
     * Keeps the message as passed in, apart from the TextView's own text.
     */
    private final TextData textData = new TextData();
    private final GradientDrawable selectedFrame = new GradientDrawable();
    private float dragX;
    private float dragY;

    TextDecorateView(Context context, String message) {
        super(context);
        textData.message = message;
        setText(message);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        setShadowLayer(4, 2, 2, Color.BLACK);
        // Four density-independent pixels: at density 2.75 this gives 11 pixels, and the frame's
        // stroke is 11 / 2 + 1 = 6 pixels.
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        selectedFrame.setStroke(padding / 2 + 1, Color.YELLOW);
    }

    TextData getTextData() {
        return textData;
    }

    void setDecorateViewSelected(boolean selected) {
        setBackground(selected ? selectedFrame : null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates stay steady while the view moves, so the offset keeps the
                // view from jumping under the finger.
                dragX = event.getRawX() - getX();
                dragY = event.getRawY() - getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The saved offset keeps the grab point under the finger while dragging.
                setX(event.getRawX() - dragX);
                setY(event.getRawY() - dragY);
                return true;
            default:
                // Other actions, such as the lift, go to the TextView's own handling.
                return super.onTouchEvent(event);
        }
    }
}

/*
 * A RelativeLayout that draws a drawable over the four system window inset strips after drawing
 * its children. fitSystemWindows saves the insets, turns drawing on when a drawable was
 * configured, and posts a redraw for the next animation frame. draw reads those insets to size
 * each strip. The drawable is registered for callbacks only between attach and detach.
 */
package com.mivorio.dev665279.app798772;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import android.support.v4.view.ViewCompat;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public ScrimInsetsRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    public interface OnInsetsCallback {
    }

    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    /**
     * The drawable comes from insetForeground. Drawing stays off until insets are received and a
     * drawable exists.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Reuses the ScrimInsetsFrameLayout attribute set.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    /**
     * Nothing is painted before the first fitSystemWindows call, because insets is null until
     * then. Example: a 1440-wide view with left inset 0 gets a left strip of zero width.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll translation keeps the scrim at the view's visible edges. restoreToCount
            // puts the canvas back as it was.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    /**
     * Returning true consumes the insets. The copy keeps them unchanged for later draw calls.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback lets the drawable request redraws of this view. It is set to null on
        // detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }
}

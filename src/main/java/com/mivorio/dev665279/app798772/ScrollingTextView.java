/*
 * A TextView that always reports itself as focused, and passes focus changes to TextView only when
 * focus is gained.
 */
package com.mivorio.dev665279.app798772;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }
    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Focus-loss events never reach TextView, so it keeps acting as focused.
     */
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }
    /**
     * Always true, so any TextView behaviour that checks focus, such as marquee scrolling, acts as
     * if this view held focus.
     */
    public boolean isFocused() {
        return true;
    }
}

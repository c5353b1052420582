/*
 * A ScrollView whose touch handling and interception both hang on one flag. The flag starts true,
 * so the view scrolls normally until setScrollingEnabled turns it off.
 */
package ru.meldetro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off with setScrollingEnabled.
 */
public class LockableScrollView extends ScrollView
{
    /**
     * This flag is read on every touch event, so a change takes effect from the next event, even
     * in the middle of a gesture.
     */
    private boolean scrollingEnabled = true;

    public LockableScrollView(Context context)
    {
        super(context);
    }

    public LockableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LockableScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * While scrolling is off, the view takes no touch and intercepts none, so its children still get
     * taps and their own scrolling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The && short-circuits: while scrolling is off, ScrollView's own handler is never called.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setScrollingEnabled(boolean enabled) {scrollingEnabled = enabled;}
}

/*
 * A ListView whose finger-drag scrolling can be switched off at runtime through
 * setScrollingEnabled, while taps keep working.
 */
package ru.meldetro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class LockableListView extends ListView
{
    private boolean scrollingEnabled = true;

    public LockableListView(Context context)
    {
        super(context);
    }

    public LockableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LockableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * When scrolling is off, ACTION_MOVE events are consumed here before the ListView sees them.
     * DOWN and UP events still pass, so item clicks keep working while drags do nothing.
     */
    @Override
    public boolean dispatchTouchEvent (MotionEvent ev)
    {
        // Handle ListView touch events.
        if (!scrollingEnabled && ev.getAction() == MotionEvent.ACTION_MOVE) {return true;}

        return super.dispatchTouchEvent(ev);
    }

    public void setScrollingEnabled(boolean enabled) {scrollingEnabled = enabled;}
}

/*
 * Measures a GridView to the height of its whole content by replacing the parent's height
 * constraint, so the enclosing scroller does the scrolling. The width spec is passed through
 * unchanged.
 */
package ru.meldetro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that, inside a scrolling list, sizes itself to the height of all its rows instead of
 * scrolling on its own.
 */
public class NestedGridView extends GridView
{
    public NestedGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The largest AT_MOST height lets the grid measure every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}

/*
 * A ListView that sizes itself to its content when its parent does not fix its height, so it can
 * sit inside another scrolling container. It measures at most the first 99 adapter views. It also
 * registers itself as its own touch and scroll listener.
 */
package ru.meldetro.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener
{
    private int scrollState = -1;

    public NestedListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.setOnScrollListener(this);
        this.setOnTouchListener(this);
    }

    /**
     * When the height is not EXACTLY, each of the first 99 item views is measured and the heights
     * are added up, plus one divider height per measured item. Example: three 50 px items and a 2
     * px divider give 150 + 2*3 = 156. Under UNSPECIFIED, the height is always this sum. Under
     * AT_MOST, the sum is used only if it fits the limit, and otherwise the limit itself is used.
     * An empty adapter or a null adapter gives a height of 0 outside EXACTLY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY)
        {
            // Wrap the height to the first 99 item views and their dividers.
            ListAdapter adapter = getAdapter();
            int newHeight = 0;

            if (adapter != null && !adapter.isEmpty())
            {
                int position;
                int itemsHeight = 0;

                for (position = 0; position < adapter.getCount() && position < 99; position++)
                {
                    View itemView = adapter.getView(position, null, this);

                    if (itemView instanceof ViewGroup)
                    {
                        // ViewGroup rows are given WRAP_CONTENT list layout params before
                        // measuring, so that measure can work on views the adapter inflated
                        // without list layout params.
                        itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }

                    itemView.measure(widthMeasureSpec, heightMeasureSpec);
                    itemsHeight += itemView.getMeasuredHeight();
                }

                newHeight = itemsHeight + getDividerHeight() * position;
            }

            if (heightMode != MeasureSpec.AT_MOST || newHeight <= heightSize)
            {
                heightSize = newHeight;
            }
        }
        else
        {
            heightSize = getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), heightSize);
    }

    /**
     * Always returns false, so the touch is never consumed here and the ListView's own scrolling
     * and click handling still runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (getAdapter() != null)
        {
            if (getAdapter().getCount() > 99)
            {
                if (scrollState == SCROLL_STATE_FLING)
                {
                    scrollBy(0, 1);
                }
            }
        }

        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if (getAdapter() != null)
        {
            if (getAdapter().getCount() > 99)
            {
                if (scrollState == SCROLL_STATE_FLING)
                {
                    scrollBy(0, -1);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
}

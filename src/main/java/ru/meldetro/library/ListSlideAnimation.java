/*
 * Slides a ListView up by the height of a given number of rows while scrolling the enclosing
 * ScrollView back to the top, then runs a callback. The row height is measured once in the
 * constructor from the adapter's first row with unconstrained specs. On the last frame the list
 * and scroll positions are set to their final values and the callback runs.
 */
package ru.meldetro.library;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.ScrollView;

public class ListSlideAnimation extends Animation {

    private Runnable onFinish;
    private int itemsHeight;
    private int startY;
    private int scrollStart;
    private ListView listView;
    private ScrollView scrollView;

    public ListSlideAnimation(ListView listView, int startY, int count, ScrollView scrollView, Runnable onFinish) {
        this.onFinish = onFinish;
        this.listView = listView;
        this.scrollView = scrollView;
        this.scrollStart = scrollView.getScrollY();

        int widthMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightMS = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Builds row 0 from the adapter to measure it, so the adapter must hold at least one item.
        View tempView = listView.getAdapter().getView(0, null, listView);
        tempView.measure(widthMS, heightMS);
        // Adds 1 px per row, e.g. a 48 px row with count 3 gives itemsHeight 3 * 49 = 147.
        int itemHeight = tempView.getMeasuredHeight() + 1;

        this.itemsHeight = count * itemHeight;
        this.startY = startY;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // On the final frame the list is set to its end position, the scroll view scrolls smoothly
        // to the top, and onFinish runs.
        if (interpolatedTime == 1f) {
            listView.setY(startY - itemsHeight);
            scrollView.smoothScrollTo(0, 0);
            onFinish.run();
        } else {
            // At time 0 the list sits at startY and the scroll at scrollStart; both move linearly,
            // reaching startY - itemsHeight and 0.
            listView.setY(startY - itemsHeight + itemsHeight * (1 - interpolatedTime));
            scrollView.scrollTo(0, (int)Math.floor(scrollStart * (1 - interpolatedTime)));
        }
    }
}

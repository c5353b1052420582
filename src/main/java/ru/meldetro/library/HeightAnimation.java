/*
 * Animates a view's layout height linearly between two values by rewriting its layout params on
 * every frame. setRange must be called before the animation starts, or both the start height and
 * the change stay 0.
 */
package ru.meldetro.library;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {

    private View view;
    private int heightDelta;
    private int startHeight;

    public HeightAnimation(View view) {
        this.view = view;
    }

    public void setRange(int startHeight, int endHeight) {
        this.startHeight = startHeight;
        this.heightDelta = endHeight - startHeight;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // With start 100 and end 300, the height at interpolated time 0.5 is 100 + 200 * 0.5 =
        // 200.
        params.height = (int)(startHeight + heightDelta * interpolatedTime);
        view.requestLayout();
    }

    public void setDuration(long durationMillis) {
        super.setDuration(durationMillis);
    }
}

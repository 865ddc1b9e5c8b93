/*
 * An Animation that grows or shrinks a view by writing its LayoutParams.height on every frame and
 * then requesting a new layout.
 */
package com.galnolio.scheduler;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

final class HeightAnimation extends Animation {

    final View target;
    final boolean collapsing;
    final int startHeight;

    HeightAnimation(View target, boolean collapsing, int startHeight) {
        this.target = target;
        this.collapsing = collapsing;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Height runs from startHeight down to 0 when the flag is set, otherwise from 0 up to startHeight
        int newHeight = collapsing ? startHeight - (int) (startHeight * interpolatedTime) : (int) (startHeight * interpolatedTime);
        // Example: with startHeight 200 at interpolatedTime 0.25, the height is 150 when
        // collapsing and 50 when expanding. The int cast truncates any fraction.
        target.getLayoutParams().height = newHeight;
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change, since the layout height is rewritten
        // on every frame.
        return true;
    }

}

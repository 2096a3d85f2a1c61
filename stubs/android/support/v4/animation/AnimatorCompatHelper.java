// Stand-in for support-compat 25.x's AnimatorCompatHelper (gone in 26.1.0), the one member recyclerview-v7 25.4.0's DefaultItemAnimator calls.
package android.support.v4.animation;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimatorCompatHelper {
    public static void clearInterpolator(View view) {
        view.animate().setInterpolator(new ValueAnimator().getInterpolator());
    }
}

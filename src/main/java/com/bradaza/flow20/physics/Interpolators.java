/*
 * Holds three shared cubic Bézier easing curves for animations.
 */
package com.bradaza.flow20.physics;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

public class Interpolators {

    /**
     * The arguments are the two control points (x1, y1, x2, y2), and the curve always runs from
     * (0, 0) to (1, 1).
     */
    public static final Interpolator fastOutSlowIn
            = PathInterpolatorCompat.create(0.4f, 0.0f, 0.2f, 1f);

    public static final Interpolator linearOutSlowIn
            = PathInterpolatorCompat.create(0f, 0f, 0.2f, 1f);

    public static final Interpolator fastOutLinearIn
            = PathInterpolatorCompat.create(0.4f, 0f, 1f, 1f);

}

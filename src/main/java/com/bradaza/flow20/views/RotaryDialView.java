package com.bradaza.flow20.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.bradaza.flow20.physics.ParticleSystem;
import com.bradaza.flow20.physics.Vector2;

/**
 * A round dial in the background colour with a marker in the foreground colour. The marker is a
 * particle anchored on the rim at the swipe's angle, so it springs there as the view draws.
 */
public class RotaryDialView extends View {
    // Particle units from the dial's centre to the marker's track
    private static final float TRACK = 250f;
    /**
     * The marker's radius as a fraction of the dial's radius.
     */
    private static final float MARKER = 0.2f;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Vector2 marker = new Vector2();
    private ParticleSystem particles;
    private float angle;

    public RotaryDialView(Context context) {
        super(context);
    }

    public void setColors(int background, int foreground) {
        backgroundPaint.setColor(background);
        markerPaint.setColor(foreground);
        invalidate();
    }

    /** Turns the marker towards the angle, in radians, as Math.atan2 gives it. */
    public void setAngle(float radians) {
        angle = radians;
        if (particles != null) {
            // Before the first size change there is no system yet; onSizeChanged applies the
            // stored angle again.
            particles.setAnchor(0, (float) Math.cos(radians) * TRACK, (float) Math.sin(radians) * TRACK);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = Math.min(w, h) / 2f;
        // 360 particle units span the dial's radius
        particles = new ParticleSystem(Math.max(1, Math.round(radius)), radius * MARKER);
        particles.setStiffness(4f);
        // Sets the new system's anchor from the angle kept across resizes.
        setAngle(angle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        canvas.drawCircle(cx, cy, radius, backgroundPaint);
        if (particles == null) return;
        // Each draw advances the spring one step, so its speed follows the frame rate.
        particles.step();
        particles.getPosition(0, marker);
        canvas.drawCircle(cx + marker.x, cy + marker.y, radius * MARKER, markerPaint);
        // The target in pixels, with the track at 250 of 360 units. E.g. a radius of 180 px puts
        // it 125 px from the centre.
        float targetX = (float) Math.cos(angle) * TRACK * radius / 360f;
        float targetY = (float) Math.sin(angle) * TRACK * radius / 360f;
        // Frames are requested only until the marker is within half a pixel of the target.
        if (Math.hypot(marker.x - targetX, marker.y - targetY) > 0.5f) {
            postInvalidateOnAnimation();
        }
    }
}

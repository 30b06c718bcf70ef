package com.bradaza.flow20.tasty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

/**
 * This type of ImageButton is clipped to an <code>Outline</code>
 * on API 21 and above, round by default.
 *
 * @see ViewOutlineProvider
 * @see ImageButton
 */
public class Background extends ImageButton {
    public Background(Context context) {
        this(context, null);
    }

    public Background(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Background(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //Outlines are only available in API 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    //Round shape, similar with <code>oval</code> in .xml file
                    outline.setOval(0, 0, getWidth(), getHeight());
                }
            });
            // Without clipping, the outline only shapes the shadow and the button still draws as a
            // rectangle.
            setClipToOutline(true);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * We can change the shape the current button.
     * @param shapeType there may be three available types now:
     *                  0 oval, 1 round rectangle and 2 rectangle
     * @see ViewOutlineProvider
     */
    public void setShape(int shapeType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Each call replaces the provider; on API below 21 the shape is silently ignored.
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // shapeType is captured at call time, so the shape stays fixed until setShape
                    // is called again.
                    switch (shapeType) {
                        //oval is the default shape
                        case 0:
                            //Oval shape, similar with <code>oval</code> in .xml file
                            outline.setOval(0, 0, getWidth(), getHeight());
                            break;
                        case 1:
                            //Round rectangle shape, similar with <code>roundRect</code> in .xml file
                            outline.setRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 4);
                            break;
                        case 2:
                            //Rectangle shape, similar with <code>rect</code> in .xml file
                            outline.setRect(0, 0, getWidth(), getHeight());
                            break;
                        // Any value other than 0, 1 or 2 falls back to the oval.
                        default:
                            //Oval shape, similar with <code>oval</code> in .xml file
                            outline.setOval(0, 0, getWidth(), getHeight());
                    }
                }
            });
            setClipToOutline(true);
        }
    }
}

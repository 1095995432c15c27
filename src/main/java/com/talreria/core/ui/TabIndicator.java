/*
 * Paints a tab background in two passes: the bounds filled with the tab colour, then a darker
 * strip along the bottom. The strip's height is fixed by the state given at construction, and
 * alpha and colour filter reach both paints alike.
 */
package com.talreria.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background of a category tab: the tab colour with a darker line along the bottom, 4 dp high
 * when SELECTED and 1 dp high when UNSELECTED.
 */
public class TabIndicator extends Drawable {

    /**
     * Only SELECTED is compared; any other state value gets the 1 dp strip.
     */
    public static final int SELECTED = 1;
    public static final int UNSELECTED = 0;

    private final Paint fill = new Paint();
    private final Paint marker = new Paint();
    private final int markerHeight;

    public TabIndicator(int color, int state, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        fill.setColor(color);
        // Each channel is cut to two thirds and the result is opaque, e.g. 0xFF3366 becomes red
        // 170, green 34, blue 68.
        marker.setColor(Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3, Color.blue(color) * 2 / 3));
        // At density 1.5 this gives 6 px selected and 2 px unselected; the max keeps at least 1 px
        // on very low densities.
        markerHeight = Math.max(1, Math.round((state == SELECTED ? 4 : 1) * density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, fill);
        // Drawn after the fill, so the strip covers the bottom markerHeight rows.
        canvas.drawRect(b.left, b.bottom - markerHeight, b.right, b.bottom, marker);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        marker.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        marker.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the colour may carry alpha and setAlpha can lower it.
        return PixelFormat.TRANSLUCENT;
    }
}

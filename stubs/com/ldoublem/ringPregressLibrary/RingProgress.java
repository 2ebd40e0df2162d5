// Stands in for the ring progress library: a View that draws one ring per item, with no animation.
package com.ldoublem.ringPregressLibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.map.MapItem;

import java.util.ArrayList;
import java.util.List;

public class RingProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<MapItem> rings = new ArrayList<>();

    public RingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Keeps the rings and redraws. The animation time is not used: rings are drawn at once.
     */
    public void setData(List<MapItem> rings, int animTime) {
        this.rings = rings;
        invalidate();
    }

    /**
     * Concentric rings, outer first, each followed by a gap as wide as itself. A ring is a full
     * circle in its item's order colour, with an arc in its count colour over it, from the top,
     * clockwise, for index percent (100 is a full ring).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rings.isEmpty()) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float outer = Math.min(cx, cy);
        float ringWidth = outer / (rings.size() * 2);
        paint.setStrokeWidth(ringWidth);
        for (int i = 0; i < rings.size(); i++) {
            MapItem item = rings.get(i);
            float radius = outer - ringWidth * 2 * i - ringWidth / 2;
            oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
            paint.setColor(item.getOrder());
            canvas.drawArc(oval, 0, 360, false, paint);
            paint.setColor(item.getCount());
            canvas.drawArc(oval, -90, 360f * item.getIndex() / 100, false, paint);
        }
    }
}

/*
 * Mutable holder for one map entry: an index, a RectF bounds, a title and subtitle, and integer
 * count and order, each with a plain getter and setter that do no checks or copying.
 */
package app.map;

import android.graphics.RectF;

public class MapItem
{
    public int			index;
    /**
     * getBounds and setBounds pass the same RectF object, so a caller changing it later changes
     * this item's bounds.
     */
    public RectF 		bounds;
    public String 		title;
    public String	    subtitle;
    public int         count;
    public int         order;

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex()
    {
        return index;
    }

    public RectF getBounds()
    {
        return bounds;
    }

    public int getCount() {
        return count;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public void setBounds(RectF bounds)
    {
        this.bounds = bounds;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}

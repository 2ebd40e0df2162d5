/*
 * Callback through which a selected MapItem is handed to its receiver.
 */
package app.map;

public interface PointListener
{
    void onSelected(
            MapItem item);
}

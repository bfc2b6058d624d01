/*
 * Holds the visible rectangle of a zoomed panel. After every set or pan it shifts the rectangle
 * back inside the panel size and notifies observers.
 */
package bridavex.swiftconnection;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Observable;

import bridavex.swiftconnection.Type.Size;

/**
 * The part of the video (the zoom view) shown in a panel of the given dimension. The view stays
 * inside the dimension; every change notifies the observers.
 */
public class ZoomState extends Observable
{
    private RectF mZoomView;
    private Size mZoomDemision;

    public ZoomState(Rect zoomView, Size zoomDemision)
    {
        mZoomView = new RectF(zoomView);
        mZoomDemision = zoomDemision;
    }

    public void setZoomView(float left, float top, float width, float height)
    {
        mZoomView.set(left, top, left + width, top + height);
        keepInside();
        setChanged();
        notifyObservers();
    }

    public RectF getZoomView()
    {
        // Returns the held rect itself, so changing it directly skips both the clamping and the
        // notification.
        return mZoomView;
    }

    public Size getZoomDemision()
    {
        return mZoomDemision;
    }

    public void setZoomViewPanTile(float dx, float dy)
    {
        mZoomView.offset(dx, dy);
        keepInside();
        setChanged();
        notifyObservers();
    }

    /**
     * Shifts the view without resizing it. With width 100, a view at 80..120 moves by -20 to
     * 60..100. A view wider than the size, such as 10..160, moves by -10 so its left edge sits at
     * 0.
     */
    private void keepInside()
    {
        float dx = 0, dy = 0;
        if (mZoomView.left < 0)
            dx = -mZoomView.left;
        else if (mZoomView.right > mZoomDemision.width)
            dx = Math.max(mZoomDemision.width - mZoomView.right, -mZoomView.left);
        if (mZoomView.top < 0)
            dy = -mZoomView.top;
        else if (mZoomView.bottom > mZoomDemision.height)
            dy = Math.max(mZoomDemision.height - mZoomView.bottom, -mZoomView.top);
        mZoomView.offset(dx, dy);
    }
}

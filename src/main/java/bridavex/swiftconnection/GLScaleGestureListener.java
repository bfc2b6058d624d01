/*
 * Turns pinch gestures into changes to a shared ZoomState's view rectangle and rate-limits channel
 * changes. Spreading the fingers shrinks the rectangle, which zooms in; closing them grows it, up
 * to the full zoom dimension. The anchor point is captured on the first scale step of a gesture
 * and released in onScaleEnd. onScaleEnd also stamps the time that canChChannel compares against
 * with an 800 ms gap.
 */
package bridavex.swiftconnection;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.ScaleGestureDetector;

import java.sql.Timestamp;

import bridavex.swiftconnection.Type.Size;

public class GLScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    public final static String TAG = "__GLScaleGestureListener__";

    DisplayActivity mContext;
    /**
     * Stays null after the single-argument constructor until setZoomState; onScale dereferences
     * it.
     */
    private ZoomState mState;
    private boolean mZooming;
    private PointF mCenter = new PointF();

    public GLScaleGestureListener( DisplayActivity context )
    {
        mContext = context;
        mZooming = false;
    }

    public GLScaleGestureListener( DisplayActivity context,
            ZoomState state )
    {
        mContext = context;
        mState = state;
        mZooming = false;
    }

    /**
     * Starts at time 0, so the first canChChannel call succeeds.
     */
    Timestamp m_CurrentTimestamp = new Timestamp( 0 );

    @Override
    public boolean onScale( ScaleGestureDetector detector )
    {

        float ds = detector.getCurrentSpan()
                - detector.getPreviousSpan();
        // A step with no change in span leaves the view as it is.
        if ( ds == 0 )
            return true;

        // Scale
        float factor = (float) Math.sqrt( detector.getScaleFactor() );

        RectF view = mState.getZoomView();
        Size demision = mState.getZoomDemision();

        // The square root softens each step; the step size is its distance from 1, and the sign of
        // ds chooses the direction. Example: a scale factor of 1.21 gives 1.1 and a step of 0.1.
        // Spreading then uses 0.9, so a 1000-wide view becomes 900.
        float scale = Math.abs( 1.0f - factor );
        if ( ds > 0 )
            factor = 1.0f - scale;
        else
            factor = 1.0f + scale;

        float nw = view.width() * factor;
        // Height follows the dimension's aspect ratio from the uncapped width; each side is then
        // capped at the full dimension.
        float nh = (nw * demision.height / demision.width);
        if ( nw > demision.width )
            nw = demision.width;
        if ( nh > demision.height )
            nh = demision.height;

        // The focus point is mapped from screen into zoom-view coordinates once per gesture, so
        // later steps keep that point fixed.
        if ( !mZooming )
        {
            Log.d( TAG, "scale start2" );
            mCenter.x = view.left
                    + (detector.getFocusX() * view.width() / demision.width);
            mCenter.y = view.top
                    + (detector.getFocusY() * view.height() / demision.height);
            mZooming = true;
        }

        float dx = (mCenter.x * nw / demision.width);
        float dy = (mCenter.y * nh / demision.height);
        int l = (int) (mCenter.x - dx);
        int t = (int) (mCenter.y - dy);

        float px = detector.getFocusX() * nw / demision.width;
        float py = detector.getFocusY() * nh / demision.height;
        // Shifts the origin by the focus offset at the new size, keeping the anchored content
        // under the fingers.
        int left = l - (int) (px - dx);
        int top = t - (int) (py - dy);

        mState.setZoomView( left, top, nw, nh );
        return true;
    }

    @Override
    public boolean onScaleBegin( ScaleGestureDetector detector )
    {
        Log.d( TAG, "scale start1" );
        return true;
    }

    @Override
    public void onScaleEnd( ScaleGestureDetector detector )
    {
        Log.d( TAG, "scale end" );
        // Ending the gesture frees nextVisual again and starts the 800 ms wait.
        mZooming = false;
        m_CurrentTimestamp = new Timestamp( System.currentTimeMillis() );
    }

    public void setZoomState( ZoomState state )
    {
        mState = state;
    }

    public boolean getZooming()
    {
        return mZooming;
    }

    /**
     * True only if more than 800 ms passed since the last pinch end or the last call. The stamp
     * moves to now on every call.
     */
    public boolean canChChannel()
    {
        Timestamp CurrentTimestamp = new Timestamp( System.currentTimeMillis() );
        boolean result = CurrentTimestamp.getTime()
                - m_CurrentTimestamp.getTime() > 800;
        m_CurrentTimestamp = CurrentTimestamp;
        return result;
    }
}

/*
 * Interprets taps, flings and scrolls on the GL panel according to a mode chosen from the activity
 * type. PTZ mode turns scrolls into move messages and sends a stop when the finger lifts. ZOOM
 * mode ignores flings, double taps and single taps. NONE navigates between layouts and pans the
 * zoom view. Current and previous grid divide and visual ID are tracked, so a fling steps through
 * visuals and a double tap toggles between one channel and the previous grid.
 */
package bridavex.swiftconnection;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GLTouchGestureListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener
{
    public final static String TAG = "__GLGestureListener__";

    enum ControlMode
    {
        NONE, ZOOM, PTZ
    }

    protected DisplayActivity mContext;
    protected GLPanel mGLView;
    protected boolean mPTZMoving = false;
    /**
     * The divide fields default to 4 until GLPanel.initializeVisual overwrites them.
     */
    public int m_nPrevDivide = 4;
    public int m_nNowDivide = 4;
    public int m_nPrevVisualID = 0;
    public int m_nNowVisualID = 0;
    public boolean mSrolling = false;
    /**
     * Fling distance threshold base, 450 until GLPanel passes its width through SetWidth.
     */
    private int m_nWidth = 450;

    private ZoomState mState;

    protected ControlMode mMode = ControlMode.NONE;

    public GLTouchGestureListener( DisplayActivity context, GLPanel glview )
    {
        // PTZActivity selects PTZ and ZoomActivity selects ZOOM; any other activity stays in NONE.
        if ( context instanceof PTZActivity )
            mMode = ControlMode.PTZ;
        else if ( context instanceof ZoomActivity )
            mMode = ControlMode.ZOOM;

        mContext = context;
        mGLView = glview;
    }

    /**
     * Leaves mGLView null, so the non-PTZ branch of onScroll throws NullPointerException, which is
     * caught and logged.
     */
    public GLTouchGestureListener( DisplayActivity context,
            ZoomState state )
    {
        if ( context instanceof PTZActivity )
            mMode = ControlMode.PTZ;
        else if ( context instanceof ZoomActivity )
            mMode = ControlMode.ZOOM;

        mContext = context;
        mState = state;
    }

    @Override
    public boolean onDown( MotionEvent e )
    {
        // Returning true is needed so GestureDetector delivers the later events of the gesture.
        return true;
    }

    @Override
    public boolean onFling( MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY )
    {
        if ( mMode != ControlMode.NONE )
            return true;

        // The swipe must cross a quarter of the width, e.g. 270 px at width 1080, and move faster
        // than 1000 px/s in its direction. A right swipe goes to the previous visual ID, a left
        // swipe to the next.
        if ( Math.abs( e1.getX() - e2.getX() ) > m_nWidth / 4 )
        {
            if ( e1.getX() < e2.getX() )
            {
                if ( velocityX > 1000 )
                {
                    mContext.gotoNextVisaul( m_nNowDivide, --m_nNowVisualID );
                    // When the previous grid is larger, its visual ID is derived by division, e.g.
                    // visual 5 with a previous divide of 4 gives 1.
                    if ( m_nPrevDivide > m_nNowDivide )
                    {
                        m_nPrevVisualID = m_nNowVisualID / m_nPrevDivide;
                    }
                }
            }
            else
            {
                if ( velocityX < -1000 )
                {
                    mContext.gotoNextVisaul( m_nNowDivide, ++m_nNowVisualID );
                    if ( m_nPrevDivide > m_nNowDivide )
                    {
                        m_nPrevVisualID = m_nNowVisualID / m_nPrevDivide;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onScroll( MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY )
    {
        if ( mMode == ControlMode.PTZ )
        {
            Event event = mContext.getEvent();
            if ( event == null )
                return true;
            mPTZMoving = true;

            // The scroll is reduced to a negated unit vector, sent as PEERPTZ_MOVE.
            float distacne = (float) Math
                    .sqrt( distanceX * distanceX + distanceY * distanceY );
            float dx = distanceX / distacne;
            float dy = distanceY / distacne;
            dx = -dx;
            dy = -dy;

            Message msg = Message.obtain();
            msg.what = Event.PEERPTZ_MOVE;
            msg.obj = new PointF( dx, dy );
            event.sendMessage( msg );
        }
        else
        {
            try
            {
                // Converts the screen scroll into zoom-view units, e.g. a 100 px drag across width
                // 1080 with a 540-wide zoom view pans by 50.
                if ( mGLView.isZoomable() && mState != null )
                {
                    float dx = (distanceX / mState.getZoomDemision().width)
                            * mState.getZoomView().width();
                    float dy = (distanceY / mState.getZoomDemision().height)
                            * mState.getZoomView().height();
                    mState.setZoomViewPanTile( dx, dy );
                }
            }
            catch ( NullPointerException e )
            {
                Log.e( TAG, "[onScroll] " + e.getMessage() );
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap( MotionEvent e )
    {
        if ( mMode == ControlMode.ZOOM )
        {
            return true;
        }

        if ( mMode == ControlMode.PTZ )
        {
            mContext.goPTZForUTC();
        }
        else
        {
            if ( mContext != null )
            {
                // A tap outside every channel returns to the previous grid if it differs; a tap on
                // a channel opens that channel alone.
                int ch = mContext.getOnTouchChannel( (int) e.getX(),
                        (int) e.getY() );
                if ( ch < 0 )
                {
                    if ( m_nPrevDivide != m_nNowDivide )
                        mContext.gotoNextVisaul( m_nPrevDivide, m_nPrevVisualID );
                }
                else
                    mContext.gotoNextVisaul( 1, ch );
            }
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed( MotionEvent e )
    {

        // Only LandScape can use action bar
        if ( mMode == ControlMode.ZOOM )
        {
            return true;
        }

        // Only landscape toggles the action bar and panel between visible and invisible.
        if ( mContext.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            View actionbar = mContext.findViewById( R.id.actionbar );
            View panel = mContext.findViewById( R.id.panel );
            if ( actionbar != null )
            {
                actionbar
                        .setVisibility(
                                ( actionbar.getVisibility() == View.VISIBLE ) ? View.INVISIBLE
                                        : View.VISIBLE );
            }
            if ( panel != null )
            {
                panel
                        .setVisibility( ( panel.getVisibility() == View.VISIBLE ) ? View.INVISIBLE
                                : View.VISIBLE );
            }
        }

        return true;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // Returning false in the other cases lets the event reach GLPanel.onTouchEvent and its
        // detectors.
        if ( mMode == ControlMode.PTZ && mPTZMoving )
        {
            // Lifting the finger after a PTZ scroll sends PEERPTZ_STOP and consumes the up event.
            if ( event.getAction() == MotionEvent.ACTION_UP )
            {
                mPTZMoving = false;
                Event evt = mContext.getEvent();
                evt.sendEmptyMessage( Event.PEERPTZ_STOP );
                return true;
            }
        }
        else if ( mMode == ControlMode.ZOOM )
        {
            int action = event.getAction();
        }

        return false;
    }

    public void setZoomState( ZoomState state )
    {
        mState = state;
    }

    public ZoomState getZoomState()
    {
        return mState;
    }

    /**
     * Sets the fling threshold base from the panel width.
     */
    public void SetWidth( int nWidth )
    {
        m_nWidth = nWidth;
    }

}

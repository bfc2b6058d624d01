/*
 * Hosts the native GL renderer for a grid of video channels and routes touch input to tap, fling,
 * scroll and pinch-zoom handlers. Surface callbacks are forwarded to NativeGLRender. The first
 * accepted surfaceChanged builds the shared ZoomState and the pinch detector. Each accepted call
 * then rebuilds the Visuals layout from the peer's channel count and the saved preference, and
 * hands this view to the media dispatcher. Layout switches through nextVisual run under mLock:
 * they mark whether grid lines must be redrawn, allow zoom only for the single-channel layout, and
 * record the divide in the touch listener. doRender redraws grid lines when needed and then
 * requests a frame; ZoomState notifications also request frames through update.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Type.Size;

public class GLPanel extends SurfaceView implements
        SurfaceHolder.Callback, Observer
{
    public final static String TAG = "__GLPanel__";

    /**
     * Set by casting the constructor's context, so the panel can only be created inside a
     * DisplayActivity; any other context throws ClassCastException.
     */
    protected DisplayActivity mContext;
    protected NativeGLRender mRender;
    protected SimpleVisualDrawing mDrawing = new SimpleVisualDrawing();
    protected GLTouchGestureListener mTouchGestureListener;
    protected GestureDetector mTouchDetector;
    protected ScaleGestureDetector mZoomScaleDetector;
    protected GLScaleGestureListener mZoomScaleGestureListener;
    /**
     * Pinch events reach the scale detector only while this is true; nextVisual sets it true only
     * for the 1x1 layout.
     */
    protected boolean mZoom = false;
    protected Visuals mVisuals;
    /**
     * Held while a layout switch updates Visuals, the zoom flag, the zoom view and the touch
     * listener's divide together, so both nextVisual overloads apply these changes as one step.
     */
    final ReentrantLock mLock = new ReentrantLock();
    public boolean mIsFirstRender = false;

    public static final int RENDER = 0x60;
    /**
     * Set from drawLine's result, so an incomplete draw stays pending and is tried again on the
     * next doRender.
     */
    private boolean mNeedDrawLine = true;
    /**
     * Divide that was in effect at the last grid-line draw; when it differs from the preference,
     * doRender redraws.
     */
    private int m_nDivide = 0;
    /**
     * Forces one grid-line redraw after the surface is created or resized.
     */
    private boolean m_bMustDrawLine = false;

    public GLPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mContext = (DisplayActivity) context;
        mRender = new NativeGLRender(this, context);
        mTouchGestureListener = new GLTouchGestureListener(mContext, this);
        mTouchDetector = new GestureDetector(mContext, mTouchGestureListener);
        // Registers for surface lifecycle callbacks. The touch listener also receives raw events
        // through setOnTouchListener, before onTouchEvent, so it can consume the up event that
        // ends a PTZ move.
        getHolder().addCallback(this);
        setOnTouchListener(mTouchGestureListener);
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // While zoom is on, the same event goes to both detectors, so a pinch and a pan can act in
        // one gesture.
        if (mZoom)
        {
            mZoomScaleDetector.onTouchEvent(event);
        }
        return mTouchDetector != null ? mTouchDetector.onTouchEvent(event)
                : false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Clearing m_nDivide and forcing a redraw makes the first doRender after creation draw the
        // grid lines.
        m_bMustDrawLine = true;
        m_nDivide = 0;
        System.gc();
        mRender.onSurfaceCreated(holder);
    }

    private ZoomState mZoomState;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height)
    {
        // Proceeds only when the view's current shape agrees with the orientation; otherwise the
        // call is logged and ignored, and a later call with matching dimensions does the work.
        // Example: portrait at 1080x1920 passes, while portrait still reporting 1920x1080 returns
        // early.
        int orition = getResources().getConfiguration().orientation;
        if (orition == Configuration.ORIENTATION_LANDSCAPE
                && getWidth() > getHeight())
        {
            mRender.onSurfaceChanged(holder, width, height);
        }
        else if (orition == Configuration.ORIENTATION_PORTRAIT
                && !(getWidth() >= getHeight()))
        {
            mRender.onSurfaceChanged(holder, width, height);
        }
        else
        {
            Log.w(TAG, "[surfaceChanged] call twice, return");
            return;
        }
        m_bMustDrawLine = true;
        // The ZoomState is built only on the first accepted call and is kept across later surface
        // changes.
        if (null == mZoomState)
        {
            // Right and bottom are given the view's width and height; in portrait the height is
            // capped at 3/4 of the width. With left and top at 0, a 1080x1920 view gives a
            // 1080x810 zoom view.
            Rect zoomView = new Rect(getLeft(), getTop(), getWidth(),
                    getHeight());
            if (zoomView.width() < zoomView.height())
                zoomView.bottom = (zoomView.width() * 3) / 4;

            // The zoom dimension pairs the full view width with the capped height, so a zoom view
            // equal to this dimension is the unzoomed state.
            Size zoomDemension = new Size(getWidth(), zoomView.height());
            setZoomState(new ZoomState(zoomView, zoomDemension));

            if (mTouchGestureListener != null)
                mTouchGestureListener.SetWidth(getWidth());
        }

        // The pinch listener and detector are created once and share the same ZoomState as the
        // touch listener.
        if (null == mZoomScaleDetector)
        {
            mZoomScaleGestureListener = new GLScaleGestureListener(mContext,
                    mZoomState);
            mZoomScaleDetector = new ScaleGestureDetector(mContext,
                    mZoomScaleGestureListener);
        }
        // Panning and pinching must act on one view rectangle, so the touch listener gets the same
        // ZoomState.
        mTouchGestureListener.setZoomState(mZoomState);
        BridaVexApplication app = (BridaVexApplication) mContext
                .getApplication();
        Peer peer = app.getPeer();
        // Without a peer, or while the activity is still preparing, the first-render flag is
        // cleared and the layout is not rebuilt.
        if (peer == null || mContext.Preparing())
        {
            Log.w(TAG, "[surfaceChanged] , peer is not ready yet");
            reset();
            return;
        }
        PeerChannel[] channels = peer.getChannels();
        // With no channels, no layout is built and the dispatcher is not given this view.
        if (channels == null || channels.length == 0)
        {
            return;
        }

        Preference preference = mContext.getPreference();
        // The layout is rebuilt on every accepted surface change, using the current orientation
        // and the saved divide and channel bits.
        initializeVisual(channels.length, preference.getDivide(),
                preference.getVideoChbits());
        // If zoom was on and the saved layout has several cells, a switch to the single-channel
        // layout at visual 0 is requested.
        if (mZoom && preference.getDivide() > 1)
            nextVisual(1, 0);

        if (mContext.getMeidaDispatcher() == null)
        {
            Log.e(TAG, "[surfaceChanged]  MediaDispatcher is not ready....");
            return;
        }

        // The dispatcher gets this view only after the layout exists.
        mContext.getMeidaDispatcher().setGLView(this);
    }

    /**
     * Restores the unzoomed zoom view with the same portrait cap as surfaceChanged, e.g. a
     * 1080-wide portrait view gets height 810.
     */
    public void DoResetZoomView()
    {
        if (mZoomState == null)
            Log.w(TAG, "[DoResetZoomView] zoomState is NULL");
        else
        {
            Rect zoomView = new Rect(getLeft(), getTop(), getWidth(),
                    getHeight());
            if (zoomView.width() < zoomView.height())
                zoomView.bottom = (zoomView.width() * 3) / 4;
            mZoomState.setZoomView(getLeft(), getTop(), zoomView.width(),
                    zoomView.height());
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        mRender.onSurfaceDestroyed(holder);

        if (mContext.getEvent() == null)
        {
            Log.i(TAG, "context get events is null");
        }
    }

    public synchronized void reset()
    {
        mIsFirstRender = false;
    }

    public NativeGLRender getRender()
    {
        return mRender;
    }

    /**
     * Redraws grid lines when the preferred divide differs from the last drawn one, after surface
     * creation or resize, or while an earlier draw is incomplete. A frame is requested in every
     * case.
     */
    public void doRender()
    {
        {
            int nTempDivide = mContext.getPreference().getDivide();
            if (mContext.getPreference() != null
                    && m_nDivide != nTempDivide || m_bMustDrawLine
                    || mNeedDrawLine)
            {
                try
                {
                    // drawLine returns true on completion, so the draw stays pending until it
                    // finishes. An exception skips the flag updates, which leaves the redraw
                    // pending.
                    mNeedDrawLine = !drawLine();
                    m_nDivide = nTempDivide;
                    m_bMustDrawLine = false;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            mRender.requestRender();
        }
    }

    /**
     * Switches to the next view of the given grid size through Visuals. The switch is refused
     * while a pinch is active, or when canChChannel finds less than 800 ms since the last pinch
     * end or the last check.
     */
    public void nextVisual(int divide)
    {
        if (mVisuals == null)
        {
            Log.i(TAG, "[nextVisual]  visuals is null.... -_-");
            return;
        }
        if (mZoomScaleGestureListener == null)
        {
            Log.i(TAG, "[nextVisual]  mZoomScaleGestureListener is null.... -_-");
            return;
        }
        // canChChannel runs only when no pinch is active. It moves its timestamp on every call, so
        // attempts less than 800 ms apart keep being refused.
        if (!mZoomScaleGestureListener.getZooming() && mZoomScaleGestureListener.canChChannel())
        {
            if (mTouchGestureListener != null)
                mTouchGestureListener.SetWidth(getWidth());
            mLock.lock();

            // Compares the requested divide with the preference before the switch, so the grid
            // lines are redrawn only when the grid size changes.
            DecideDrawLine(divide);

            switch (divide)
            {
            case 1:
                mVisuals.next1x1Visual();
                break;
            case 4:
                mVisuals.next2x2Visual();
                break;
            case 9:
                mVisuals.next3x3Visual();
                break;
            case 16:
                mVisuals.next4x4Visual();
                break;
            default:
                Log.i(TAG, "Upsupported divide: " + divide);
                break;
            }
            // Only the 1x1 layout allows pinch zoom and panning.
            setZoomable(divide == 1 ? true : false);
            // Each new layout starts unzoomed.
            DoResetZoomView();
            SetTouchHandlerDivide(divide);
            mLock.unlock();
        }
        else
            Log.w(TAG, "[nextVisual]  is zooming, can NOT go next visual");
    }

    /**
     * Like nextVisual(int), but jumps to the given visual ID. Returns false if the view is not
     * ready or the switch is refused. An unsupported divide is only logged and still returns true.
     */
    public boolean nextVisual(int divide, int visualID)
    {
        boolean result = false;
        if (mVisuals == null)
            Log.e(TAG, "surface is not ready, visual is NULL");
        else if (mZoomScaleGestureListener == null)
            Log.e(TAG, "surface is not ready, zoom gesture listener is NULL");
        else if (mTouchGestureListener == null)
            Log.e(TAG, "surface is not ready, touch gesture listener is NULL");
        else if (!mZoomScaleGestureListener.getZooming() && mZoomScaleGestureListener.canChChannel())
        {
            if (mTouchGestureListener != null)
                mTouchGestureListener.SetWidth(getWidth());
            mLock.lock();

            DecideDrawLine(divide);

            switch (divide)
            {
            case 1:
                mVisuals.next1x1Visual(visualID);
                break;
            case 4:
                mVisuals.next2x2Visual(visualID);
                break;
            case 9:
                mVisuals.next3x3Visual(visualID);
                break;
            case 16:
                mVisuals.next4x4Visual(visualID);
                break;
            default:
                Log.i(TAG, "Upsupported divide: " + divide);
                break;
            }

            setZoomable(divide == 1 ? true : false);
            DoResetZoomView();
            SetTouchHandlerDivide(divide);
            result = true;
            mLock.unlock();
        }
        else
            Log.d(TAG, "cannot change channel");
        return result;
    }

    /**
     * Example: with a saved divide of 4, a request for 1 sets mNeedDrawLine, while a request for 4
     * clears it.
     */
    protected void DecideDrawLine(int divide)
    {
        Preference preference = mContext.getPreference();
        if (divide != preference.getDivide())
            mNeedDrawLine = true;
        else
            mNeedDrawLine = false;
    }

    /**
     * Seeds the touch listener's current and previous divide with the same value, so a double tap
     * has no other grid to return to until the layout changes. Synchronized together with reset.
     */
    public synchronized void initializeVisual(int channels, int divide,
            int lastvideoChbits)
    {
        Log.i(TAG, "[initializeVisual]  w=" + getWidth() + ", h= " + getHeight());
        mTouchGestureListener.m_nNowDivide = divide;
        mTouchGestureListener.m_nPrevDivide = divide;
        mVisuals = new Visuals(mContext, this, channels, getResources()
                .getConfiguration().orientation, divide, lastvideoChbits);
        mNeedDrawLine = true;
    }

    public Visuals getVisuals()
    {
        return mVisuals;
    }

    /**
     * Moves the touch point into viewport coordinates, then returns the channel of the first view
     * that strictly contains it. Points on a border, misses, a missing render and exceptions all
     * give -1. Example: viewport x 100 and touch x 300 give px 200, which lies inside a view at X
     * 0 with width 540.
     */
    public int getTouchChannel(int divide, int visualID, int x, int y)
    {
        try
        {
            if (mVisuals != null)
            {
                if (mRender == null)
                    return -1;

                View[] views = mVisuals.getView(divide, visualID);
                for (int i = 0; i < views.length; i++)
                {
                    int px = x - mRender.getViewPortX();
                    int py = y - mRender.getViewPortY();

                    int vl = views[i].X();
                    int vr = (views[i].X() + views[i].Width());
                    int vt = views[i].Y();
                    int vb = (views[i].Y() + views[i].Height());
                    if ((px > vl && px < vr) && (py > vt && py < vb))
                    {
                        return views[i].Channel();
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    public void clean()
    {
        mRender.flush();
    }

    // return true if draw-complete, false otherwise.
    public boolean drawLine()
    {
        // Returns false when there is no drawing helper, which keeps the draw pending in doRender.
        return mDrawing != null ? mDrawing.draw(mRender, mVisuals.getVisual())
                : false;
    }

    public void setZoomable(boolean zoom)
    {
        mZoom = zoom;
    }

    public boolean isZoomable()
    {
        return mZoom;
    }

    /**
     * Moves the observer registration from the old state to the new one, so only the current state
     * triggers repaints; the new state must be non-null.
     */
    public void setZoomState(ZoomState state)
    {
        if (mZoomState != null)
        {
            mZoomState.deleteObserver(this);
        }
        mZoomState = state;
        mZoomState.addObserver(this);
    }

    public ZoomState getZoomState()
    {
        return mZoomState;
    }

    /**
     * Any ZoomState notification, such as a pan or a pinch step, requests a new frame.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        mRender.requestRender();
    }

    public Size zoomDimension()
    {
        return mZoomState.getZoomDemision();
    }

    public RectF zoomView()
    {
        return mZoomState.getZoomView();
    }

    public void DoSnapshot(ICatchScreenshotConfig screenshotConf)
    {
        mRender.DoSnapShot(screenshotConf);
    }

    /**
     * When the divide changes, the current divide and visual become the previous ones, giving
     * double tap a layout to return to. The current visual ID is taken from the preference, not
     * from the caller.
     */
    public void SetTouchHandlerDivide(int nowDivide)
    {
        if (mTouchGestureListener.m_nNowDivide != nowDivide)
        {
            mTouchGestureListener.m_nPrevDivide = mTouchGestureListener.m_nNowDivide;
            mTouchGestureListener.m_nPrevVisualID = mTouchGestureListener.m_nNowVisualID;
        }
        mTouchGestureListener.m_nNowDivide = nowDivide;
        mTouchGestureListener.m_nNowVisualID = mContext.getPreference()
                .getVisualID();
    }

    /**
     * Clears both redraw flags; a divide mismatch in doRender can still trigger a redraw.
     */
    void OnAppPaused()
    {
        m_bMustDrawLine = false;
        mNeedDrawLine = false;
    }
}

/*
 * Fragment page that turns a touch-driven virtual mouse into DVR mouse commands. onCreate builds a
 * RemoteMouse client from the host activity's DVR info, but only when a host is set. The left and
 * right buttons send clicks. Dragging the cursor view is handled by
 * MouseBallScrollGestureDetector, which keeps the cursor inside the circle, sorts its offset from
 * the rest position into one of eight directions, and reports direction changes and the end of a
 * drag. The listener turns these reports into moveStart and moveEnd calls posted to the main
 * looper. m_direction records the last direction started, so an unchanged direction sends nothing
 * new.
 */
package bridavex.swiftconnection.remote;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.app.Fragment;

import bridavex.swiftconnection.R;
import bridavex.swiftconnection.VirtualControlActivity;

public class RemoteMousePage extends Fragment
{
    /**
     * Callbacks from the detector: onScroll runs on every move with the current direction, and
     * onScrollStop runs once when a drag that moved ends.
     */
    private interface OnMouseGestureMoveListener
    {
        void onScroll(Direction direction);
        void onScrollStop();
    }

    private RemoteMouse             m_remoteControl;
    /**
     * Main-looper handler. Mouse requests are posted to it with a 10 ms delay instead of running
     * inside the touch callback.
     */
    private Handler                 m_handler = new Handler(Looper.getMainLooper());
    /**
     * Direction last passed to moveStart. It is reset to None after moveEnd, so the next drag
     * always posts a fresh moveStart.
     */
    private Direction               m_direction = Direction.None;  // No scrolling initially

    View mMouse;
    View mCursor;
    View mLeftBtn;
    View mRightBtn;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        VirtualControlActivity activity = (VirtualControlActivity) getActivity();
        if (activity != null)
        {
            String host = activity.getDVRInfo("host");
            String port = activity.getDVRInfo("port");
            String user = activity.getDVRInfo("user");
            String password = activity.getDVRInfo("password");

            // Without a host, the client stays null. Every click and move handler checks for null
            // and then does nothing.
            if (host != null && !host.isEmpty())
            {
                String baseUrl = "http://" + host + ":" + port;
                m_remoteControl = new RemoteMouse(baseUrl, user, password);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.page_mouse, container, false);
        mMouse = view.findViewById(R.id.mouse_circle_bg);
        mCursor = view.findViewById(R.id.mouse_cursor);
        mLeftBtn = view.findViewById(R.id.mouse_btn_left);
        mRightBtn = view.findViewById(R.id.mouse_btn_right);
        // These calls must come after the four findViewById lookups, because they attach listeners
        // to those views.
        initLeftButton();
        initRightButton();
        initMouseBall();
        return view;
    }

    private void initLeftButton()
    {
        mLeftBtn.setOnClickListener((v)->
        {
            if (m_remoteControl != null)
                m_remoteControl.click(MouseClick.LeftClick);
        });
    }

    private void initRightButton()
    {
        mRightBtn.setOnClickListener((v)->
        {
            if (m_remoteControl != null)
                m_remoteControl.click(MouseClick.RightClick);
        });
    }

    private void initMouseBall()
    {
        // If the fragment is not attached, the cursor gets no touch listener and cannot be
        // dragged.
        if (!isAdded() || getActivity() == null)
            return;

        MouseBallScrollGestureDetector gestureDetector = new MouseBallScrollGestureDetector(getActivity());
        gestureDetector.setOnMouseGestureMoveListener(
                new OnMouseGestureMoveListener()
                {
                    @Override
                    public void onScroll(Direction direction)
                    {
                        // Repeated moves in the same direction send no new request. Only a change
                        // of direction posts moveStart.
                        if (m_direction != direction)
                        {
                            m_direction = direction;    // Avoid duplicate request of same direction
                            if (m_remoteControl != null)
                                m_handler.postDelayed(() -> m_remoteControl.moveStart(direction), 10);
                        }
                    }

                    @Override
                    public void onScrollStop()
                    {
                        // Captured before the reset below, so the posted lambda ends the direction
                        // that was active and not None.
                        Direction currentDirection = m_direction;

                        if (m_remoteControl != null)
                            m_handler.postDelayed(() -> m_remoteControl.moveEnd(currentDirection), 10);

                        m_direction = Direction.None;
                    }
                }
        );

        mCursor.setOnTouchListener((v, event) ->
        {
            // The click is reported for accessibility. The detector's return value decides whether
            // the touch is consumed.
            v.performClick();
            return gestureDetector.onTouchEvent(event);
        });

    }

    // mouse circle
    //  ⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺⎺  screen rect
    //  |                 
    //  |    ⎺⎺⎺⎺⎺⎺⎺⎺⎺     mouse circle rect
    //  |    |       |
    //  |    | ( )   |     mouse cursor rect
    //  |    |_______|
    //  |
    //  |
    private class MouseBallScrollGestureDetector
    {
        private OnMouseGestureMoveListener m_gestureMoveListener;
        private GestureDetector m_gestureDetector;
        private boolean mMoving;
        /**
         * All three rects are filled from global visible rects on the first ACTION_DOWN. rC holds
         * the cursor's rest position and size.
         */
        private Rect rC = new Rect();   // mouse cursor rect
        private Rect rM = new Rect();   // mouse circle rect
        private Rect r  = new Rect();   // screen rect
        /**
         * Half the cursor's width and height. Subtracting them centers the cursor on the finger.
         */
        float offsetX;
        float offsetY;

        MouseBallScrollGestureDetector(Context context)
        {
            m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
            });
        }

        boolean onTouchEvent(MotionEvent event)
        {
            int action = event.getAction();

            switch(action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // Each rect is read only while it is empty, because the layout has been
                    // measured by the time of the first touch. After that, the cached values are
                    // used for the life of this detector.
                    if (r.isEmpty())
                        getView().getGlobalVisibleRect(r);

                    if (rC.isEmpty())
                    {
                        mCursor.getGlobalVisibleRect(rC);
                        offsetX = rC.width() / 2.0f;
                        offsetY = rC.height() / 2.0f;
                    }

                    if (rM.isEmpty())
                        mMouse.getGlobalVisibleRect(rM);

                    // cvt clamps the raw touch to the circle's rect, then subtracts half the
                    // cursor size and the page's screen origin. For example, with rM.left 100,
                    // rM.right 300, raw x 350, offsetX 20 and r.left 0, x is clamped to 300 and
                    // setX receives 280.
                    mCursor.setX(cvt(rM.left, rM.right,  event.getRawX(), offsetX + r.left));
                    mCursor.setY(cvt(rM.top, rM.bottom,  event.getRawY(), offsetY + r.top));
                    // A tap that never moves leaves mMoving false, so ACTION_UP sends no stop.
                    mMoving = false;
                    return true;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    mCursor.setX(cvt(rM.left, rM.right,  event.getRawX(), offsetX + r.left));
                    mCursor.setY(cvt(rM.top, rM.bottom,  event.getRawY(), offsetY + r.top));

                    // Reads the cursor's new screen position and adds half its size to get its
                    // center. It then compares that center with the rest center of rC. For
                    // example, a rest center of (200,500) and a new center of (250,450) give 45
                    // degrees, which is RightUp.
                    int[] pos = new int[2];
                    mCursor.getLocationOnScreen(pos);

                    pos[0] += offsetX;
                    pos[1] += offsetY;
                    Direction direction = determineDirection(rC.centerX(), rC.centerY(), pos[0], pos[1]);

                    if (m_gestureMoveListener != null)
                        m_gestureMoveListener.onScroll(direction);

                    mMoving = true;
                    return true;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                {
                    // Stop is reported only after at least one move. The cursor then snaps back to
                    // its rest rect, converted to page coordinates.
                    if (mMoving && m_gestureMoveListener != null)
                        m_gestureMoveListener.onScrollStop();

                    mCursor.setX(rC.left - r.left);
                    mCursor.setY(rC.top - r.top);
                    return true;
                }

                default:
                    // Other actions go to a GestureDetector whose listener overrides no callbacks.
                    return m_gestureDetector.onTouchEvent(event);
            }
        }

        void setOnMouseGestureMoveListener(OnMouseGestureMoveListener listener) {
            m_gestureMoveListener= listener;
        }

        // Clamps "now" into [min, max] and shifts it by "offset"
        float cvt(float min, float max, float now, float offset) {
            // For example, cvt(100, 300, 50, 20) clamps 50 up to 100 and returns 80.
            float trunc;
            if (now < min)
                trunc = min;
            else if (now > max)
                trunc = max;
            else
                trunc = now;
            return trunc - offset;
        }
    }

    // Maps the touch angle around the center onto one of eight 45-degree sectors
    private Direction determineDirection(float centerX, float centerY, float touchX, float touchY)
    {
        // Screen y grows downward, so centerY - touchY makes "up" positive. This gives a
        // counterclockwise angle where 0 is right and 90 is up. Negative results are shifted into
        // the range 0 to 360.
        double angle = Math.atan2(centerY - touchY, touchX - centerX) * 180 / Math.PI;
        if (angle < 0)
            angle += 360;

        Direction direction = Direction.None;
        // do-while(false) lets each branch break out. For any finite angle in 0 to 360, one branch
        // matches. A touch exactly at the center gives atan2(0,0) = 0, which is Right.
        do
        {
            // Right wraps around 0: angles above 337.5 or at most 22.5 count as Right. For
            // example, 350 is Right and 30 is RightUp.
            if (angle > 360 - 22.5 || angle <= 22.5)
            {
                direction = Direction.Right;
                break;
            }
            else if (angle <= 67.5)
            {
                direction = Direction.RightUp;
                break;
            }
            else if (angle <= 112.5)
            {
                direction = Direction.Up;
                break;
            }
            else if (angle <= 157.5)
            {
                direction = Direction.LeftUp;
                break;
            }
            else if (angle <= 202.5)
            {
                direction = Direction.Left;
                break;
            }
            else if (angle <= 247.5)
            {
                direction = Direction.LeftDown;
                break;
            }
            else if (angle <= 292.5)
            {
                direction = Direction.Down;
                break;
            }
            else if (angle <= 337.5)
            {
                direction = Direction.RightDown;
                break;
            }
        } while(false);

        return direction;
    }
}

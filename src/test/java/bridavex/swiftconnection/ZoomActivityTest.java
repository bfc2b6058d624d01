/*
 * Checks that a two-finger pinch on the zoom screen's GL panel narrows its zoom view, and that a
 * one-finger drag afterwards moves the view without changing its width. The live view is connected
 * first through the shared helper, and the panel's surface is readied the same way the live view's
 * tests do it. fingers builds multi-pointer events, and the test compares copies of zoomView taken
 * before and after each gesture.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.dvr.StandInDvr;

@RunWith(RobolectricTestRunner.class)
public class ZoomActivityTest {
    BridaVexActivityTest live = new BridaVexActivityTest();
    @Rule
    public final StandInDvr dvr = live.dvr;

    /** Two fingers at span apart, side by side around (160, 150). */
    static MotionEvent fingers(long down, long time, int action, int count, float span) {
        // Pointer 0 sits span/2 left of x 160 and pointer 1 span/2 right, so span 200 puts them at
        // 60 and 260, while one pointer with span 0 sits at 160.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = 150;
        }
        // Builds a finger event with meta and button state 0, x and y precision 1, and device,
        // edge flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aPinchZoomsIntoTheChannelAndADragPansIt() throws Exception {
        live.connected();
        ZoomActivity zoom = Robolectric.buildActivity(ZoomActivity.class).setup().get();
        GLPanel panel = zoom.findViewById(R.id.glpanel);
        BridaVexActivityTest.surfaceReady(panel);
        RectF before = new RectF(panel.zoomView());
        // Before any gesture the zoom view spans the full zoom dimension's width, within half a
        // pixel.
        assertEquals(panel.zoomDimension().width, before.width(), 0.5f);

        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, 0));
        // The pointer index is shifted into the action bits, so this is the second finger coming
        // down, 200 apart from the first.
        panel.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        // The span grows to 230, 260, 290 and then 320, so the fingers spread apart and the zoom
        // view must get narrower.
        for (int i = 1; i <= 4; i++)
            panel.dispatchTouchEvent(fingers(t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, 2, 200 + 30 * i));
        RectF zoomed = new RectF(panel.zoomView());
        assertTrue(zoomed.width() + " < " + before.width(), zoomed.width() < before.width());
        panel.dispatchTouchEvent(fingers(t, t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 320));
        // With one pointer and span 320, the last finger lifts at x 0.
        panel.dispatchTouchEvent(fingers(t, t + 70, MotionEvent.ACTION_UP, 1, 320));

        t = SystemClock.uptimeMillis();
        // A single finger moves from x 200 to 150; the view's left edge must grow while its width
        // stays within 0.01, so the drag pans without zooming.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 170, 150, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 150, 0));
        assertTrue(panel.zoomView().left + " > " + zoomed.left, panel.zoomView().left > zoomed.left);
        assertEquals(zoomed.width(), panel.zoomView().width(), 0.01f);
    }
}

package bridavex.swiftconnection.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that a swipe does not turn: pages change only through setCurrentItem, so a drag on
 * a page stays with the page.
 */
public class UnswipeViewPager extends ViewPager
{
    public UnswipeViewPager(Context context) {
        super(context);
    }

    public UnswipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}

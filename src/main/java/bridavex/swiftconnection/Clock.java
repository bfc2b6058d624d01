/*
 * A touch is turned into an angle, then into a minute of the day, and handed to setTime. setTime
 * stores the hour and minute, redraws and tells the listener. onDraw draws the face, a tick for
 * each flagged minute, the hand and the time as text. Touch and drawing share one mapping: 1440
 * minutes over a full turn, measured clockwise from the top.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;
import java.util.Locale;

import bridavex.swiftconnection.Native.PeerSDK.Type.TimeSpan;

/**
 * A 24-hour dial for picking a time of day: 00:00 at the top, going clockwise round the day.
 * Touching the dial picks the minute under the finger; recorded minutes set by setRecordTime are
 * marked on the rim.
 */
public class Clock extends View {

    public interface OnTimeChangedListener {
        void onTimeChanged(int hour, int minute);
    }

    private static final int MINUTES_OF_DAY = 24 * 60;

    private int mHour;
    private int mMin;
    /**
     * One flag per minute of the day, indexed by hour * 60 + minute. Both setRecordTime and onDraw
     * use it.
     */
    private boolean[] mRecorded = new boolean[MINUTES_OF_DAY];
    private OnTimeChangedListener mListener;

    private final Paint mFacePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRecordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Clock(Context context) {
        this(context, null);
    }

    public Clock(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFacePaint.setColor(context.getResources().getColor(R.color.clock_face));
        mRecordPaint.setColor(context.getResources().getColor(R.color.clock_record));
        mRecordPaint.setStrokeWidth(4);
        mHandPaint.setColor(context.getResources().getColor(R.color.clock_hand));
        mHandPaint.setStrokeWidth(4);
        mTextPaint.setColor(context.getResources().getColor(R.color.clock_text));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(32);
    }

    public int getHour() {
        return mHour;
    }

    public int getMin() {
        return mMin;
    }

    /**
     * Values are stored as given. The listener fires on every call, so each touch move and
     * setNowTime report a time.
     */
    public void setTime(int hour, int minute) {
        mHour = hour;
        mMin = minute;
        invalidate();
        if (mListener != null)
            mListener.onTimeChanged(mHour, mMin);
    }

    public void setNowTime() {
        Calendar now = Calendar.getInstance();
        setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    /**
     * A fresh array drops all earlier marks. Each span flags only the minute named by its hours
     * and minutes, and % wraps 24:00 to index 0.
     */
    public void setRecordTime(TimeSpan[] spans) {
        mRecorded = new boolean[MINUTES_OF_DAY];
        for (TimeSpan span : spans)
            mRecorded[(span.getHours() * 60 + span.getMinutes()) % MINUTES_OF_DAY] = true;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            // ACTION_UP also sets the time, so the spot where the finger lifts is the final pick.
            case MotionEvent.ACTION_UP: {
                double dx = event.getX() - getWidth() / 2.0;
                double dy = event.getY() - getHeight() / 2.0;
                // Clockwise from the top: 0 at 00:00, a half turn at 12:00.
                double angle = Math.atan2(dx, -dy);
                // atan2 returns -π to π, so touches left of center get a full turn added to land
                // in 0 to 2π.
                if (angle < 0)
                    angle += 2 * Math.PI;
                // A touch straight right of center gives π/2, a quarter of 1440 = 360, so 06:00. A
                // touch just left of the top rounds to 1440, and % turns that into 00:00.
                int minutes = (int) Math.round(angle / (2 * Math.PI) * MINUTES_OF_DAY) % MINUTES_OF_DAY;
                setTime(minutes / 60, minutes % 60);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The dial fits the smaller half-dimension, with a 4-pixel margin so the rim is not
        // clipped.
        float r = Math.min(cx, cy) - 4;
        canvas.drawCircle(cx, cy, r, mFacePaint);

        for (int m = 0; m < MINUTES_OF_DAY; m++) {
            if (!mRecorded[m])
                continue;
            double a = 2 * Math.PI * m / MINUTES_OF_DAY;
            float sin = (float) Math.sin(a);
            float cos = (float) Math.cos(a);
            // A tick runs from 85% of the radius to the rim. y uses -cos because screen y grows
            // downward, which matches the touch mapping.
            canvas.drawLine(cx + sin * r * 0.85f, cy - cos * r * 0.85f, cx + sin * r, cy - cos * r, mRecordPaint);
        }

        double a = 2 * Math.PI * (mHour * 60 + mMin) / MINUTES_OF_DAY;
        canvas.drawLine(cx, cy, cx + (float) Math.sin(a) * r * 0.8f, cy - (float) Math.cos(a) * r * 0.8f, mHandPaint);
        // Locale.US keeps the digits ASCII whatever the device locale.
        canvas.drawText(String.format(Locale.US, "%02d:%02d", mHour, mMin), cx, cy + r / 2, mTextPaint);
    }
}

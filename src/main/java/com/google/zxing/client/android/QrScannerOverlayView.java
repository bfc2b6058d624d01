/*
 * Draws a translucent mask over the whole view except a centred square window, plus white L-shaped
 * marks at the window's four corners. The window side is 70% of the shorter view dimension and is
 * recomputed on every draw, so it follows size changes. Corner length and stroke are given in dp
 * and scaled by screen density.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public final class QrScannerOverlayView extends View {
    private static final float CORNER_LENGTH_DP = 36f;
    private static final float CORNER_STROKE_DP = 4f;
    private static final float FRAME_SIZE_RATIO = 0.7f;

    private final Paint maskPaint;
    private final Paint cornerPaint;
    private final RectF frame;
    private final float density;

    public QrScannerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame = new RectF();
        // Converts the dp constants into pixels.
        density = getResources().getDisplayMetrics().density;

        maskPaint.setColor(0x99000000);
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setStyle(Paint.Style.STROKE);
        // The square cap extends each arm past the corner point, so the two arms meet without a
        // notch.
        cornerPaint.setStrokeCap(Paint.Cap.SQUARE);
        cornerPaint.setStrokeWidth(CORNER_STROKE_DP * density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // E.g. 1080 by 1920 px gives size 756, left 162 and top 582.
        float size = Math.min(w, h) * FRAME_SIZE_RATIO;
        float left = (w - size) / 2f;
        float top = (h - size) / 2f;

        frame.set(left, top, left + size, top + size);

        // Top, left, right and bottom strips cover everything outside the frame without
        // overlapping, so the mask is never darkened twice.
        canvas.drawRect(0, 0, w, frame.top, maskPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, w, h, maskPaint);

        float cornerLen = CORNER_LENGTH_DP * density;
        drawCorner(canvas, frame.left, frame.top, cornerLen, true, true);
        drawCorner(canvas, frame.right, frame.top, cornerLen, false, true);
        drawCorner(canvas, frame.left, frame.bottom, cornerLen, true, false);
        drawCorner(canvas, frame.right, frame.bottom, cornerLen, false, false);
    }

    /**
     * The signs point the arms inward along the frame; at the top-right corner isLeft is false, so
     * the horizontal arm runs left.
     */
    private void drawCorner(Canvas canvas, float cx, float cy, float len,
                            boolean isLeft, boolean isTop) {
        float dx = isLeft ? len : -len;
        float dy = isTop ? len : -len;
        canvas.drawLine(cx, cy, cx + dx, cy, cornerPaint);
        canvas.drawLine(cx, cy, cx, cy + dy, cornerPaint);
    }
}

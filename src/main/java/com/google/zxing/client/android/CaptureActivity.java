/*
 * Starting the camera needs both onResume and a preview surface. hasSurface records whether the
 * surface exists, and onResume either starts the camera or registers for surfaceCreated. onPause
 * releases the camera, and the next onResume opens it again. Frames arrive one at a time through
 * one-shot preview callbacks. Each frame without a code re-arms the callback, and the first
 * decoded QR code finishes the activity.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import bridavex.swiftconnection.R;

/**
 * The QR scan screen that answers "<package>.com.google.zxing.client.android.SCAN": shows the
 * camera preview under QrScannerOverlayView, decodes preview frames with zxing until one holds a
 * QR code, and returns its text as SCAN_RESULT. Back returns RESULT_CANCELED with no data.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "__CaptureActivity__";

    private final QRCodeReader reader = new QRCodeReader();
    /**
     * The hints limit decoding to QR codes and ask zxing to search more thoroughly in each frame.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
    private Camera camera;
    private boolean hasSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview needs the surface: the camera starts once it exists.
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before the preview stops, so no frame is delivered for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // If the surface never appeared, the callback is removed so a later surfaceCreated cannot
        // start the camera while paused.
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void startCamera(SurfaceHolder holder) {
        try {
            // open() returns null on a device without a back-facing camera; the
            // NullPointerException that follows is also handled by the catch below.
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera: " + e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The luminance source reads the Y plane of the full preview frame: no crop, and false
        // means no horizontal mirroring.
        Camera.Size size = cam.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            // The reply intent carries the same action as the request, with the decoded text as
            // SCAN_RESULT.
            Intent intent = new Intent(getIntent().getAction());
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame: ask for the next one.
            cam.setOneShotPreviewCallback(this);
        } finally {
            // The reset runs whether or not the decode succeeded, so no state carries over to the
            // next frame.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag keeps a repeated surfaceCreated from opening the camera a second time.
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After the surface is destroyed, the next onResume waits for surfaceCreated before
        // starting the camera.
        hasSurface = false;
    }
}

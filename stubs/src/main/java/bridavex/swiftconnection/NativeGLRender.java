/*
 * Stand-in for the SDK's native GL renderer (a native library that can't be had here): it draws
 * each tile of the panel's current visual as a solid shape with its channel name and the grid
 * lines between tiles into a frame bitmap, shows that frame on the surface when there is one, and
 * DoSnapShot writes the frame as an image file where the screenshot config says.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class NativeGLRender
{
    static final String TAG = "__NativeGLRender__";
    static final int[] COLORS = { 0xFF2E5E8C, 0xFF3C7A4A, 0xFF8C6A2E, 0xFF6A3C7A };

    private final GLPanel mPanel;
    private final Context mContext;
    private SurfaceHolder mHolder;
    private Bitmap mFrame;
    private int mViewPortX, mViewPortY;
    private View[] mLines;

    public NativeGLRender(GLPanel panel, Context context)
    {
        mPanel = panel;
        mContext = context;
    }

    public synchronized void onSurfaceCreated(SurfaceHolder holder)
    {
        mHolder = holder;
    }

    /**
     * The viewport is the whole surface in landscape and a 4:3 band at its top in portrait.
     */
    public synchronized void onSurfaceChanged(SurfaceHolder holder, int width, int height)
    {
        mHolder = holder;
        int h = width < height ? width * 3 / 4 : height;
        mViewPortX = 0;
        mViewPortY = 0;
        if (width > 0 && h > 0)
            mFrame = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
    }

    public synchronized void onSurfaceDestroyed(SurfaceHolder holder)
    {
        mHolder = null;
    }

    public int getViewPortX()
    {
        return mViewPortX;
    }

    public int getViewPortY()
    {
        return mViewPortY;
    }

    /**
     * Keeps the tiles whose borders the next frame draws; false without a surface.
     */
    public synchronized boolean drawLines(View[] visual)
    {
        if (mFrame == null)
            return false;
        mLines = visual;
        return true;
    }

    public synchronized void flush()
    {
        if (mFrame != null)
            mFrame.eraseColor(Color.BLACK);
        show();
    }

    public synchronized void requestRender()
    {
        draw();
        show();
    }

    private void draw()
    {
        if (mFrame == null || mPanel.getVisuals() == null)
            return;
        Canvas canvas = new Canvas(mFrame);
        canvas.drawColor(Color.BLACK);
        Paint fill = new Paint();
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(24);
        Peer peer = ((BridaVexApplication) mContext.getApplicationContext()).getPeer();
        PeerChannel[] channels = peer != null ? peer.getChannels() : null;
        for (View v : mPanel.getVisuals().getVisual())
        {
            fill.setColor(COLORS[v.Channel() % COLORS.length]);
            canvas.drawRect(v.X(), v.Y(), v.X() + v.Width(), v.Y() + v.Height(), fill);
            String name = channels != null && v.Channel() < channels.length && channels[v.Channel()] != null
                    ? channels[v.Channel()].getName() : "CH" + (v.Channel() + 1);
            canvas.drawText(name, v.X() + 8, v.Y() + 32, text);
        }
        if (mLines != null)
        {
            Paint line = new Paint();
            line.setColor(Color.WHITE);
            line.setStyle(Paint.Style.STROKE);
            for (View v : mLines)
                canvas.drawRect(v.X(), v.Y(), v.X() + v.Width(), v.Y() + v.Height(), line);
        }
    }

    private void show()
    {
        if (mHolder == null || mFrame == null)
            return;
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null)
        {
            canvas.drawBitmap(mFrame, mViewPortX, mViewPortY, null);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Writes the frame to dir/subdir/name+number.ext (JPEG unless ext is png) and moves the number
     * on.
     */
    public synchronized void DoSnapShot(ICatchScreenshotConfig conf)
    {
        if (mFrame == null || conf == null)
        {
            Log.e(TAG, "[DoSnapShot] nothing to save");
            return;
        }
        File dir;
        if (conf.m_sFileDir.equals("Pic"))
            dir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), conf.m_sFileSubDir);
        else if (conf.m_sFileDir.equals("Data"))
            dir = new File(Environment.getDataDirectory(), conf.m_sFileSubDir);
        else if (conf.m_sFileDir.equals("Root"))
            dir = new File(Environment.getRootDirectory(), conf.m_sFileSubDir);
        else
            dir = new File(Environment.getExternalStorageDirectory(), conf.m_sFileSubDir);
        dir.mkdirs();
        draw();
        boolean png = conf.m_sFileExt.equalsIgnoreCase("png");
        File file = new File(dir, conf.m_sFileName + conf.m_nFileNumber + "." + conf.m_sFileExt);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            mFrame.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    conf.m_nFileCompression, out);
            conf.m_nFileNumber = conf.m_nFileNumber + 1;
        }
        catch (IOException e)
        {
            Log.e(TAG, "[DoSnapShot] " + e.getMessage());
        }
    }
}

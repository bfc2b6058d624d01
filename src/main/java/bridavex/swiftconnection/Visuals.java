package bridavex.swiftconnection;

import android.content.res.Configuration;
import android.os.Message;

/**
 * The layouts of a panel: 1x1 shows one channel, 2x2 a page of four, 3x3 a page of eight (all
 * nine when the device has nine channels) and 4x4 a page of sixteen. A visual id is the channel
 * in 1x1 and the page otherwise; moving past either end wraps around. A switch stores divide,
 * visual id and channel masks in the preference and posts them (PEERSTREAM_SET_CHANNELS_MASK) to
 * the activity's event.
 */
public class Visuals
{
    protected DisplayActivity mContext;
    protected GLPanel mPanel;
    protected int mChannels;
    protected int mOrientation;
    protected int mDivide;
    protected int mVisualID;

    public Visuals(DisplayActivity context, GLPanel panel, int channels, int orientation,
            int divide, int lastVideoChbits)
    {
        mContext = context;
        mPanel = panel;
        mChannels = channels;
        mOrientation = orientation;
        mDivide = divide;
        // The first channel shown before decides the visual to start with.
        int first = Math.max(0, Integer.numberOfTrailingZeros(lastVideoChbits));
        if (first >= channels)
            first = 0;
        mVisualID = divide == 1 ? first : first / perVisual(divide);
    }

    /**
     * Channels per visual of a layout.
     */
    protected int perVisual(int divide)
    {
        switch (divide)
        {
        case 1:
            return 1;
        case 4:
            return 4;
        case 9:
            return mChannels == 9 ? 9 : 8;
        default:
            return 16;
        }
    }

    protected int visualCount(int divide)
    {
        int per = perVisual(divide);
        return Math.max(1, (mChannels + per - 1) / per);
    }

    public void next1x1Visual()
    {
        nextVisual(1, mDivide == 1 ? mVisualID + 1 : mVisualID * perVisual(mDivide));
    }

    public void next2x2Visual()
    {
        nextVisual(4, mDivide == 4 ? mVisualID + 1 : firstChannel() / 4);
    }

    public void next3x3Visual()
    {
        nextVisual(9, mDivide == 9 ? mVisualID + 1 : firstChannel() / perVisual(9));
    }

    public void next4x4Visual()
    {
        nextVisual(16, mDivide == 16 ? mVisualID + 1 : firstChannel() / 16);
    }

    public void next1x1Visual(int visualID)
    {
        nextVisual(1, visualID);
    }

    public void next2x2Visual(int visualID)
    {
        nextVisual(4, visualID);
    }

    public void next3x3Visual(int visualID)
    {
        nextVisual(9, visualID);
    }

    public void next4x4Visual(int visualID)
    {
        nextVisual(16, visualID);
    }

    protected int firstChannel()
    {
        return mVisualID * perVisual(mDivide);
    }

    protected void nextVisual(int divide, int visualID)
    {
        int count = visualCount(divide);
        mDivide = divide;
        mVisualID = ((visualID % count) + count) % count;

        int video = 0;
        View[] views = getView(mDivide, mVisualID);
        for (View v : views)
            video |= 1 << v.Channel();
        int audio = 1 << views[0].Channel();

        Preference preference = mContext.getPreference();
        preference.setDivide(mDivide);
        preference.setVisualID(mVisualID);
        preference.setVideoChbits(video);
        preference.setAudioChBits(audio);
        preference.setLastActiveVideoChbits(video);
        preference.setLastActiveAudioChbits(audio);

        Event event = mContext.getEvent();
        if (event != null)
        {
            Message msg = Message.obtain();
            msg.what = Event.PEERSTREAM_SET_CHANNELS_MASK;
            msg.arg1 = video;
            msg.arg2 = audio;
            event.sendMessage(msg);
        }
    }

    /**
     * The tiles of a visual, in the panel's viewport: the whole panel in landscape, a 4:3 band at
     * its top in portrait.
     */
    public View[] getView(int divide, int visualID)
    {
        int width = mPanel.getWidth();
        int height = mOrientation == Configuration.ORIENTATION_PORTRAIT ? width * 3 / 4 : mPanel.getHeight();
        int per = perVisual(divide);
        int side = per == 1 ? 1 : per == 4 ? 2 : per == 16 ? 4 : 3;
        int first = visualID * per;
        int n = Math.max(1, Math.min(per, mChannels - first));
        View[] views = new View[n];
        for (int i = 0; i < n; i++)
        {
            int col = i % side;
            int row = i / side;
            int x = width * col / side;
            int y = height * row / side;
            views[i] = new View(x, y, width * (col + 1) / side - x, height * (row + 1) / side - y, first + i);
        }
        return views;
    }

    public View[] getVisual()
    {
        return getView(mDivide, mVisualID);
    }
}

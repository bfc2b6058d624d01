package bridavex.swiftconnection;

/**
 * One tile of a visual: where a channel is drawn in the panel's viewport.
 */
public class View
{
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;
    private final int mChannel;

    public View(int x, int y, int width, int height, int channel)
    {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mChannel = channel;
    }

    public int X()
    {
        return mX;
    }

    public int Y()
    {
        return mY;
    }

    public int Width()
    {
        return mWidth;
    }

    public int Height()
    {
        return mHeight;
    }

    public int Channel()
    {
        return mChannel;
    }
}

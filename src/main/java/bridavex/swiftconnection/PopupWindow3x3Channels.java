package bridavex.swiftconnection;

/**
 * Page picker for the 3x3 layout: one row per page of eight channels (one page of nine for a
 * nine-channel device).
 */
public class PopupWindow3x3Channels extends PopupWindow1x1Channel
{
    public PopupWindow3x3Channels(DisplayActivity context, int layoutID, int pages)
    {
        super(context, layoutID, isNineChannels(context) ? 1 : pages, 9,
                isNineChannels(context) ? R.string._3x3_9ch_ch0 : R.string._3x3_9ch_ch1);
    }

    static boolean isNineChannels(DisplayActivity context)
    {
        BridaVexApplication app = (BridaVexApplication) context.getApplication();
        return app.getPeer() != null && app.getPeer().getChannels() != null && app.getPeer().getChannels().length == 9;
    }
}

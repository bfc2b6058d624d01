package bridavex.swiftconnection;

/**
 * Page picker for the 2x2 layout: one row per page of four channels.
 */
public class PopupWindow2x2Channels extends PopupWindow1x1Channel
{
    public PopupWindow2x2Channels(DisplayActivity context, int layoutID, int pages)
    {
        super(context, layoutID, pages, 4, R.string._2x2_4ch_ch0);
    }
}

package bridavex.swiftconnection;

/**
 * Page picker for the 4x4 layout: one row per page of sixteen channels.
 */
public class PopupWindow4x4Channels extends PopupWindow1x1Channel
{
    public PopupWindow4x4Channels(DisplayActivity context, int layoutID, int pages)
    {
        super(context, layoutID, pages, 16, R.string._4x4_16ch_ch0);
    }
}

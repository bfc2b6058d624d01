package bridavex.swiftconnection;

import android.view.ViewGroup;
import android.widget.TextView;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Channel picker for the 1x1 layout: one row per channel; a pick shows that channel alone. The
 * grid pickers reuse it with one row per page.
 */
public class PopupWindow1x1Channel extends QuickAction
{
    public PopupWindow1x1Channel(final DisplayActivity context, int layoutID, int channels)
    {
        this(context, layoutID, channels, 1, 0);
    }

    /**
     * firstLabel 0 labels rows by channel name, otherwise by the strings from firstLabel on.
     */
    protected PopupWindow1x1Channel(final DisplayActivity context, int layoutID, int count, final int divide, int firstLabel)
    {
        super(context, layoutID);

        ViewGroup items = (ViewGroup) mRootView.findViewById(R.id.popup_items);
        PeerChannel[] channels = null;
        BridaVexApplication app = (BridaVexApplication) context.getApplication();
        if (app.getPeer() != null)
            channels = app.getPeer().getChannels();

        for (int i = 0; i < count; i++)
        {
            TextView item = (TextView) context.getLayoutInflater().inflate(R.layout.popup_item, items, false);
            String label;
            if (firstLabel != 0)
                label = context.getString(firstLabel + i);
            else if (channels != null && i < channels.length && channels[i] != null)
                label = channels[i].getName();
            else
                label = "CH" + (i + 1);
            item.setText(label);
            item.setTag(new QuickAction.ActionItemExtraHolder(i));
            item.setOnClickListener(new android.view.View.OnClickListener()
            {
                public void onClick(android.view.View v)
                {
                    context.gotoNextVisaul(divide, ((QuickAction.ActionItemExtraHolder) v.getTag()).getIndex());
                    dismiss();
                }
            });
            items.addView(item);
        }
    }
}

/*
 * Shows a popup grid of channel status boxes, four per row, inside the R.id.tracks layout. The
 * constructor reads the peer's channels, hides rows that have no channels, labels each box and
 * wires its click to switch the display activity to that channel. The update methods turn a
 * channel index into a row (index / 4) and a column (index % 4). They then use
 * updateChannelStatusVisible to show exactly one of the box's three children: normal, video loss
 * or motion. When motion clears, the method checks the video-loss state stored in the application
 * preference, so a channel still in video loss keeps that indicator.
 */
package bridavex.swiftconnection;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

public class PopupWindowStatus extends QuickAction
{
    public static final String TAG = "__PopupWindowStatusChannel__";
    public static final String CHANNEL = "channel";
    
    protected static final String CHNAME_PREFIX = "CH";
    protected Handler mHandler;
    /**
     * Filled from the peer in the constructor; its length decides which rows stay visible and
     * which boxes get a label and a click listener.
     */
    protected PeerChannel[] mChannels;
      
    public PopupWindowStatus(final DisplayActivity context, int layoutID, int channelCount) 
    {
        super(context, layoutID);
        
        try
        {
            BridaVexApplication app = (BridaVexApplication)context.getApplication();
            mChannels = app.getPeer().getChannels();
            
            ViewGroup layout = (ViewGroup)mRootView.findViewById(R.id.tracks);
            
            for (int i=0; i<layout.getChildCount(); ++i)
            {
                // Row i holds channels i*4 to i*4+3. With 6 channels, rows 0 and 1 stay visible
                // and row 2 (first index 8) is hidden. In row 1, boxes for indexes 6 and 7 fail
                // the check below and stay unlabelled, with no listener.
                if (i*4 >= mChannels.length)
                {
                    layout.getChildAt(i).setVisibility(View.GONE);
                }
                else
                {
                    ViewGroup rowRoot = (ViewGroup)layout.getChildAt(i);
                    
                    for (int k=0; k<rowRoot.getChildCount(); ++k)
                    {
                        //set channel name and click to go next view.
                        ViewGroup chbox = (ViewGroup)rowRoot.getChildAt(k);
                        
                        int index = i*4+k;
                        
                        if (null!=mChannels && index<mChannels.length && null!=mChannels[index])
                        {
                            String name = mChannels[index].getName();
                            
                            if (null==name || 0==name.length())
                            {
                                // A null or empty name falls back to a 1-based label, so index 0
                                // becomes "CH1".
                                name = CHNAME_PREFIX + Integer.toString(index+1);
                            }
                            
                            //set tracker GUI
                            TextView text = (TextView)chbox.getChildAt(0);
                            // All three children get the same text because
                            // updateChannelStatusVisible shows only one of them at a time, so the
                            // label appears whichever state is showing.
                            text.setText(name);
                            text = (TextView)chbox.getChildAt(1);
                            text.setText(name);
                            text = (TextView)chbox.getChildAt(2);
                            text.setText(name);
                            
                            //set channel infomation.
                            chbox.setTag(new QuickAction.ActionItemExtraHolder(index));
                            
                            //set listener for next stage display.
                            chbox.setOnClickListener(new OnClickListener() 
                            {
                                public void onClick(View v) 
                                {
                                    // This index shadows the outer one and is read back from the
                                    // tag set on the clicked box.
                                    int index = ((QuickAction.ActionItemExtraHolder)v.getTag()).getIndex();
                
                                    context.gotoNextVisaul(1, index);
                
                                    // The popup closes only after the activity has been asked to
                                    // switch.
                                    dismiss();
                                }
                            });
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // Any failure, such as a missing tracks layout or a child of an unexpected view type,
            // stops the remaining boxes from being labelled, but the popup is still built.
            ex.printStackTrace();
            Log.e(TAG, "[PopupWindowStatus] " + ex.getMessage());
        }
    }

    /**
     * Children 0, 1 and 2 are the normal, video-loss and motion views. INVISIBLE keeps their
     * space, so the box keeps its size when the state changes.
     */
    protected void updateChannelStatusVisible(ViewGroup parent, boolean normal, boolean vloss, boolean motion)
    {
        try
        {
            parent.getChildAt(0).setVisibility(normal ? View.VISIBLE : View.INVISIBLE);
            parent.getChildAt(1).setVisibility(vloss ? View.VISIBLE : View.INVISIBLE);
            parent.getChildAt(2).setVisibility(motion ? View.VISIBLE : View.INVISIBLE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "[updateChannelStatusVisible] " + ex.getMessage());
        }
    }
    
    
    
    public void updateChannelVideoLossStatus(int[] active, int[] deactive)
    {
        try
        {
            ViewGroup layout = (ViewGroup)mRootView.findViewById(R.id.tracks);
            int index = 0;
            int rowIndex = 0;
            
            for (int i=0; i<active.length; ++i)
            {
                // Channel 5 maps to row 1 and column 5 - 4 = 1. The subtraction is the same as 5 %
                // 4.
                rowIndex = active[i] / 4;
                ViewGroup rowView = (ViewGroup)layout.getChildAt(rowIndex);
                index = active[i] - rowIndex * 4;
                updateChannelStatusVisible((ViewGroup)rowView.getChildAt(index), false, true, false);           
            }
            
            // Clears run after sets, so a channel listed in both arrays ends up normal. This
            // method does not check motion state before showing normal.
            for (int i=0; i<deactive.length; ++i)
            {
                rowIndex = deactive[i] / 4;
                ViewGroup rowView = (ViewGroup)layout.getChildAt(rowIndex);
                index = deactive[i] - rowIndex * 4;
                updateChannelStatusVisible((ViewGroup)rowView.getChildAt(index), true, false, false);               
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // ViewGroup.getChildAt returns null for an index beyond the rows in the layout. The
            // NullPointerException that follows lands here and skips the rest of the update.
            Log.e(TAG, "[updateChannelVideoLossStatus] " + ex.getMessage());
        }
    }
    
    public void updateChannelMotionStatus(int[] active, int[] deactive)
    {
        try
        {
            ViewGroup layout = (ViewGroup)mRootView.findViewById(R.id.tracks);
            int index = 0;
            int rowIndex = 0;
            
            for (int i=0; i<active.length; ++i)
            {
                rowIndex = active[i] / 4;
                ViewGroup rowView = (ViewGroup)layout.getChildAt(rowIndex);
                index = active[i] - rowIndex * 4;
                updateChannelStatusVisible((ViewGroup)rowView.getChildAt(index), false, false, true);    
            }
            
            // This may be null if no video-loss state has been stored. In that case every cleared
            // motion channel returns to normal.
            VideoLossChangedEventArgs vloss = ((BridaVexApplication)mContext.getApplicationContext()).getPreference().getVideoLossState();
            
            for (int i=0; i<deactive.length; ++i)
            {
                rowIndex = deactive[i] / 4;
                ViewGroup rowView = (ViewGroup)layout.getChildAt(rowIndex);
                index = deactive[i] - rowIndex * 4;
                
                boolean normal = true;
                
                if (null!=vloss)
                {
                    int[] vlossState = vloss.getActive();
                    
                    // Linear scan: if deactive[i] is 3 and the stored active losses are {1, 3},
                    // normal becomes false and the video-loss view is shown.
                    for (int x=0; x<vlossState.length; ++x)
                    {
                        if (vlossState[x] == deactive[i])
                        {
                            normal = false;
                            break;
                        }
                    }
                }
                                          
                updateChannelStatusVisible((ViewGroup)rowView.getChildAt(index), normal, !normal, false);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.e(TAG, "[updateChannelMotionStatus] " + ex.getMessage());
        }
    }

    /**
     * The cast needs mContext to be a BridaVexActivity, otherwise showing the popup throws
     * ClassCastException.
     */
    @Override
    protected void onShow() 
    {
        ((BridaVexActivity)mContext).updateStatusButton(true);
    }
}

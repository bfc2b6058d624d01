/*
 * Backs a list of channel checkboxes in which row id 0 is an all-channels toggle and ids 1 to n
 * are single channels. mState maps each id to its checked state and starts all true; the
 * constructor keys it by position while clicks key it by the row's ID value, so rows must carry
 * ids equal to their positions. Clicking row 0 sets every channel, and clicking a channel
 * recomputes row 0 as the AND of all channels. The bitmask methods map channel id i+1 to bit i.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelsAdapter extends SimpleAdapter
{
	HashMap<Integer, Boolean> mState = new HashMap<>();
	public final static String ID = "channelId";
	public final static String NAME = "channelName"; 

	private Context mContext;
	private List<? extends Map<String, ?>> mList;
	
	public ChannelsAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) 
	{
		super(context, data, resource, from, to);
		mList = data;
		mContext = context;
		
		for (int i = 0; i < mList.size(); i++)
			mState.put(i, true);
		
		this.notifyDataSetChanged();
	} 
	
	boolean getChecked(int idx)
	{
		return mState.get(idx);
	}

	public boolean[] getChannelsCheckedArray()
	{
		// Row 0 is left out: with 5 rows, channels 1 to 4 fill slots 0 to 3.
		boolean[] bchannels = new boolean[mState.size()-1];
		for(int i=0;i<bchannels.length;i++) 
			bchannels[i] = mState.get(i+1);
		return bchannels;
	}

	public int getChannelsChecked()
	{
		int chbits = 0;
		for(int i=0;i< (mState.size()-1);i++) 
		{
			// Channels 1 and 3 checked set bits 0 and 2, giving 5.
			if (mState.get(i+1)) 
				chbits |= 1 << i; 
		}
		return chbits;
	} 

	public void setChannelsChecked(int chbits)
	{
		boolean check;
		check=true;

		for(int i=0; i<(mState.size()-1); i++) 
		{
			int val = 1 << i;

			// Row 0 ends true only if every channel bit is set; bits beyond the channel count are
			// ignored.
			if ((val & chbits) > 0)
				mState.put(i+1, true);
			else
			{
				mState.put(i+1, false);
				check=false;
			}
		}

		mState.put(0, check);
		this.notifyDataSetChanged();
	} 
	
    @Override 
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = convertView;

        if (view == null) 
        	view = layoutInflater.inflate(R.layout.listview_row_backup_channels, null); 
        
        @SuppressWarnings("unchecked") 
        final HashMap<String, Object> map = (HashMap<String, Object>) this.getItem(position);
        
        final int id = (int) map.get(ID);
        TextView tv = (TextView) view.findViewById(R.id.backup_channels_name);
        tv.setText(map.get(NAME).toString());
        final CheckBox rb = (CheckBox) view.findViewById(R.id.backup_channels_checked);
        // The checkbox ignores taps itself, so the row's click listener below is the only way to
        // toggle it.
        rb.setClickable(false);
        
        rb.setChecked(mState.get(id));
        
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
				CheckBox rb = (CheckBox) v.findViewById(R.id.backup_channels_checked);
				boolean value;
				// The new state is the inverse of what the checkbox shows now.
				value = rb.isChecked()?false:true;
            	
            	Map<String, ?> map = mList.get(position);
            	int idx = (int) map.get(ID);
            	mState.put(idx, value);
            	rb.setChecked(value);
    			if (idx != 0)
    			{
    				boolean check = true;
    				
    				// Any unchecked channel clears the all-channels row.
    				for (int i = 1; i < mState.size(); i++)
    				{
    					if (!mState.get(i))
    					{ 
    						check = false;
    						break;
    					} 
    				}
    				mState.put(0, check); 
    			} 
    			else
    			{
    				for (int i = 1; i < mState.size(); i++)
    					mState.put(i, value);
  				}
    			
    			// Redraws every row, since one click can change other rows' boxes.
    			ChannelsAdapter.this.notifyDataSetChanged(); 
            }
        });

        return view;
    }
}

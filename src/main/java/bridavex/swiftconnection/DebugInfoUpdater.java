/*
 * Runnable that appends a line, stamped with month, day and millisecond time, to the activity's
 * debug TextView and mirrors the whole text into the activity's m_debuginfo.
 */
package bridavex.swiftconnection;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

class DebugInfoUpdater implements Runnable
{
	final BridaVexActivity activity;
	final String info;

	DebugInfoUpdater(BridaVexActivity activity, String info)
	{
		this.activity = activity;
		this.info = info;
	}

	@Override
	public void run()
	{
		// It changes a view, which Android allows only on the UI thread; any exception, such as a
		// missing view, is dropped and the text stays as it was.
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");
			Date date = new Date(System.currentTimeMillis());
			TextView text = (TextView)activity.findViewById(R.id.tv_debuginfo);
			StringBuffer sb = new StringBuffer();
			sb.append(text.getText()).append("\n").append(sdf.format(date)).append("  ").append(info);
			activity.m_debuginfo = sb.toString();
			text.setText(activity.m_debuginfo);
		}catch(Exception ex){
			//TODO: error handler
		}
	}
}

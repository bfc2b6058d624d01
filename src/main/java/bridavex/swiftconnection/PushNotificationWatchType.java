package bridavex.swiftconnection;

/**
 * What a push asks to be watched: 2 live view, 3 playback at the alarm time (the watch types of
 * BridaVexActivity.DoConnect). A push carries it as a number; anything else reads as 0.
 */
public class PushNotificationWatchType 
{
	public static final int LIVE = 2;
	public static final int PLAYBACK = 3;

	protected int m_nType = 0;

	public void parse(String sType)
	{
		try
		{
			m_nType = Integer.parseInt(sType.trim());
		}
		catch (Exception e)
		{
			m_nType = 0;
		}
	}

	public int getType()
	{
		return m_nType;
	}

	@Override
	public String toString()
	{
		switch (m_nType)
		{
		case LIVE:
			return "Live";
		case PLAYBACK:
			return "Playback";
		default:
			return Integer.toString(m_nType);
		}
	}
}

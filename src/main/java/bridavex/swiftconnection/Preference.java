/*
 * Holds the current connection's viewing settings and the latest video-loss and motion events in
 * memory, with plain getters and setters that do no checks. The constructor sets defaults and
 * setPreferenceForIPCam narrows them to a single channel. PopupWindowStatus reads the stored
 * video-loss state when clearing motion indicators, so that state must be set here before it can
 * affect the popup.
 */
package bridavex.swiftconnection;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;

public class Preference
{
    private int m_id;
    private int m_divide;
    private int m_videoChbits;
    private int m_audioChBits;
    private int m_visualID;
    private long m_markStartTime;
    private long m_markEndTime;
    private long m_timeBoundary;
    private String m_host;
    private String m_port;
  
    private int  m_lastActiveVideoChbits;
    private int  m_lastActiveAudioChbits;
    /**
     * Both event states stay null until a setter stores one. PopupWindowStatus treats a null loss
     * state as no channel in loss.
     */
    private VideoMotionChangedEventArgs m_motionState;
    private VideoLossChangedEventArgs m_vlossState;
    
    private int m_streamActive;

    Preference()
    {
        // -1 marks that no id has been assigned until setID is called.
        m_id = -1;
        m_divide = 4;
        // 0x0F sets the low four bits, matching the default divide of 4. The last-active video
        // bits start with the same value.
        m_videoChbits = 0x0F;
        m_audioChBits = 0x01;
        m_visualID = 0;
        m_markStartTime = 0;
        m_markEndTime = 0;
        m_timeBoundary = 0;
        // Host and port start as empty strings rather than null. The port is kept as text.
        m_host = "";
        m_port = "";
        m_lastActiveVideoChbits = 0x0F;
        m_lastActiveAudioChbits = 0x01;
        m_streamActive = 0;
    }

    public void setID(int id)
    {
        m_id = id;
    }
    
    /**
     * Sets the layout to one view and bit 0 for both current and last-active video bits. The audio
     * bits and all other fields are left as they were.
     */
    public void setPreferenceForIPCam()
    {
        m_divide = 1;
        m_videoChbits = 0x01;
        m_lastActiveVideoChbits = 0x01;
    }
    
    public int getID()
    {
        return m_id;
    }
    
    public void setDivide(int divide)
    {
        m_divide = divide;
    }

    public int getDivide()
    {
        return m_divide;
    }

    public void setVideoChbits(int videoChbits)
    {
        m_videoChbits = videoChbits;
    }

    public int getVideoChbits()
    {
        return m_videoChbits;
    }

    public void setAudioChBits(int audioChBits)
    {
        m_audioChBits = audioChBits;
    }

    public int getAudioChBits()
    {
        return m_audioChBits;
    }

    public void setVisualID(int visualID)
    {
        m_visualID = visualID;
    }

    public int getVisualID()
    {
        return m_visualID;
    }

    public void setMarkStartTime(long markStartTime)
    {
        m_markStartTime = markStartTime;
    }
    
    public long getMarkStartTime()
    {
        return m_markStartTime;
    }

    public void setMarkEndTime(long markEndTime)
    {
        m_markEndTime = markEndTime;
    }

    public long getMarkEndTime()
    {
        return m_markEndTime;
    }

    public void setTimeBoundary(long timeBoundary)
    {
        m_timeBoundary = timeBoundary;
    }

    public long getTimeBoundary()
    {
        return m_timeBoundary;
    }
    
    public void setHost(String host)
    {
        m_host = host;
    }
    
    public String getHost()
    {
        return m_host;
    }
    
    public void setPort(String port)
    {
        m_port = port;
    }
    
    public String getPort()
    {
        return m_port;
    }
    
    public void setLastActiveVideoChbits(int lastActiveVideoChbits)
    {
        m_lastActiveVideoChbits = lastActiveVideoChbits;
    }
    
    public int getLastActiveVideoChbits()
    {
        return m_lastActiveVideoChbits;
    }
    
    public void setLastActiveAudioChbits(int lastActiveAudioChbits)
    {
        m_lastActiveAudioChbits = lastActiveAudioChbits;
    }
    
    public int getLastActiveAudioChbits()
    {
        return m_lastActiveAudioChbits;
    }
    
    public void setVideoMotionState(VideoMotionChangedEventArgs state)
    {
        m_motionState = state;
    }
    
    public VideoMotionChangedEventArgs getVideoMotionState()
    {
        return m_motionState;
    }
    
    public void setVideoLossState(VideoLossChangedEventArgs state)
    {
        m_vlossState = state;
    }
    
    public VideoLossChangedEventArgs getVideoLossState()
    {
        return m_vlossState;
    }
    
    /**
     * Stored without any range check; the caller decides what the value means.
     */
    public void setStreamActive(int value)
    {
        m_streamActive = value;
    }
    
    public int getStreamActive()
    {
        return m_streamActive;
    }
}

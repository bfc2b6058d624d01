package bridavex.swiftconnection;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the live stream's sound: 8 kHz mono 16-bit PCM handed over by the media dispatcher.
 * Starts paused (muted) until play().
 */
public class AudioRender
{
	static final int SAMPLE_RATE = 8000;

	AudioTrack mTrack;

	public AudioRender()
	{
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096), AudioTrack.MODE_STREAM);
	}

	public synchronized void write(short[] pcm, int size)
	{
		if (mTrack != null)
			mTrack.write(pcm, 0, size);
	}

	public synchronized void play()
	{
		if (mTrack != null)
			mTrack.play();
	}

	public synchronized void pause()
	{
		if (mTrack != null)
		{
			mTrack.pause();
			mTrack.flush();
		}
	}

	public synchronized void release()
	{
		if (mTrack != null)
		{
			mTrack.release();
			mTrack = null;
		}
	}
}

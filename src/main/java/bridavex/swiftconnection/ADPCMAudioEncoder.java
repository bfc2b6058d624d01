/*
 * Streams microphone audio to the device until stopped. start() opens an AudioRecord, sets up the
 * peer's encoder and starts a worker thread; each pass of that thread reads, encodes and sends one
 * block. stop() clears the volatile mRunning flag the worker polls, waits for the worker, then
 * stops and releases the recorder. start() does nothing while already running or when given a null
 * peer.
 */
package bridavex.swiftconnection;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

/**
 * Two-way audio: records the microphone (8 kHz mono 16-bit), encodes each block to ADPCM through
 * the peer (4 bits a sample) and sends it to the device until stop().
 */
public class ADPCMAudioEncoder
{
	static final String TAG = "__ADPCMAudioEncoder__";
	static final int SAMPLE_RATE = 8000;
	static final int BLOCK = 1024;

	private AudioRecord mRecord;
	private Thread mThread;
	private volatile boolean mRunning = false;

	public synchronized void start(final Peer peer)
	{
		if (mRunning || peer == null)
			return;
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least BLOCK * 2 bytes (2048), so one full read of 1024 16-bit samples
		// always fits.
		mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, BLOCK * 2));
		peer.ADPCMEncoderInit(1, SAMPLE_RATE, SAMPLE_RATE * 4);
		mRunning = true;
		// The worker keeps its own reference, so stop() setting mRecord to null does not pull the
		// recorder out from under it.
		final AudioRecord record = mRecord;
		record.startRecording();
		mThread = new Thread()
		{
			public void run()
			{
				short[] pcm = new short[BLOCK];
				byte[] adpcm = new byte[BLOCK / 2];
				while (mRunning)
				{
					int n = record.read(pcm, 0, BLOCK);
					if (n <= 0)
						continue;
					// Each ADPCM byte packs two samples, so a read of n = 1024 samples gives 512
					// bytes to encode and send.
					peer.ADPCMEncoderProcess(pcm, n, adpcm, n / 2);
					if (!peer.twowaySendbuffer(adpcm, n / 2))
						Log.w(TAG, "two-way send failed");
				}
			}
		};
		mThread.start();
	}

	public synchronized void stop()
	{
		mRunning = false;
		if (mThread != null)
		{
			try
			{
				// The wait is capped at 1000 ms so stop() cannot hang on a worker blocked in
				// read().
				mThread.join(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			mThread = null;
		}
		if (mRecord != null)
		{
			mRecord.stop();
			mRecord.release();
			mRecord = null;
		}
	}
}

/*
 * Lets the user pick a span of 1 to 30 minutes from a given start, then writes that span of
 * recorded video for the channels currently shown into a .rec file. Pressing the button disables
 * it and starts a worker thread. The thread opens a recorded stream for the span, checks that it
 * holds data and fits in free space, then runs the native backup. Progress, completion and errors
 * arrive through the stream's listeners and are posted back to the UI thread by show and finish,
 * and finish re-enables the button.
 */
package bridavex.swiftconnection;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;
import bridavex.swiftconnection.widget.QuickAction.QuickAction;

/**
 * Backup popup of the playback: the recording of the channels shown, from the play start time for
 * the chosen minutes, goes into a file of the backup folder (the one the backup files tab lists).
 * The span gets a recorded stream of its own: its required space is checked against the free
 * space, then the stream writes the file and reports its progress.
 */
public class PopupWindowBackup extends QuickAction
{
	public static final String TAG = "__PopupWindowBackup__";

	/**
	 * The seek bar runs from 0 to MAX_MINUTES - 1 and each position adds one, so the span is 1 to
	 * 30 minutes.
	 */
	static final int MAX_MINUTES = 30;

	private final DisplayActivity mActivity;
	private final DateTime mStart;
	private int mMinutes = 5;
	/**
	 * True from the button press until finish runs on the UI thread; onShow uses it to keep a
	 * running backup's status on screen.
	 */
	private boolean mRunning = false;

	private final TextView mLengthText;
	private final TextView mStatus;
	private final ProgressBar mProgress;
	private final View mBackup;

	public PopupWindowBackup(final DisplayActivity context, int layoutID, DateTime start)
	{
		super(context, layoutID);
		mActivity = context;
		mStart = start;

		((TextView) mRootView.findViewById(R.id.backup_startTime)).setText(context.getString(R.string.backup_start,
				String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", start.getYear(), start.getMonth(),
						start.getDay(), start.getHour(), start.getMinute(), start.getSecond())));
		mLengthText = (TextView) mRootView.findViewById(R.id.backup_lengthText);
		mStatus = (TextView) mRootView.findViewById(R.id.backup_status);
		mProgress = (ProgressBar) mRootView.findViewById(R.id.backup_progress);
		mBackup = mRootView.findViewById(R.id.button_backup_start);

		SeekBar length = (SeekBar) mRootView.findViewById(R.id.backup_length);
		length.setMax(MAX_MINUTES - 1);
		length.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
			{
				mMinutes = progress + 1;
				mLengthText.setText(mActivity.getString(R.string.backup_minutes, mMinutes));
			}

			public void onStartTrackingTouch(SeekBar sb) {}

			public void onStopTrackingTouch(SeekBar sb) {}
		});
		// From progress 0 this fires the listener, but the text is set again below because
		// setProgress fires nothing when the value does not change.
		length.setProgress(mMinutes - 1);
		mLengthText.setText(mActivity.getString(R.string.backup_minutes, mMinutes));

		mBackup.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				startBackup();
			}
		});
	}

	@Override
	protected void onShow()
	{
		if (!mRunning)
		{
			mStatus.setText("");
			mProgress.setProgress(0);
		}
	}

	private void startBackup()
	{
		mRunning = true;
		mBackup.setEnabled(false);
		mProgress.setProgress(0);
		mStatus.setText("");
		// Span end in seconds: 5 minutes gives the start plus 300.
		final DateTime end = mStart.add(mMinutes * 60);
		final int videoMask = mActivity.getPreference().getVideoChbits();
		final File dir = BackupFilesPage.getBackupDir(mActivity);
		final File file = new File(dir, String.format(Locale.US, "%04d%02d%02d_%02d%02d%02d_%dmin.rec",
				mStart.getYear(), mStart.getMonth(), mStart.getDay(),
				mStart.getHour(), mStart.getMinute(), mStart.getSecond(), mMinutes));

		new Thread(new Runnable()
		{
			public void run()
			{
				Peer peer = ((BridaVexApplication) mActivity.getApplication()).getPeer();
				final PeerStream stream = new PeerStream();
				if (peer == null || !peer.createRecordedStream(mStart, end, stream))
				{
					// Every ending path releases the stream and calls finish, which is the only
					// place the button is enabled again.
					stream.release();
					finish(mActivity.getString(R.string.backup_failed));
					return;
				}
				stream.setChannelMask(videoMask, 0);
				long required = stream.calculateRequiredSpace();
				// The folder is made first because getUsableSpace reports 0 for a path that does
				// not exist.
				dir.mkdirs();
				if (required <= 0 || dir.getUsableSpace() < required)
				{
					stream.release();
					finish(mActivity.getString(required <= 0 ? R.string.backup_no_data : R.string.backup_no_space));
					return;
				}
				// Required bytes are rounded up to whole kilobytes, so 1025 bytes shows as 2.
				show(mActivity.getString(R.string.backup_required, (int) ((required + 1023) / 1024)), 0);

				stream.setBackupProgressChangedListener(new NativeBaseObject.BackupProgressChangedListener()
				{
					public void onBackupProgressChanged(NativeBaseObject sender, int progress)
					{
						show(mActivity.getString(R.string.backup_progress, progress), progress);
					}
				});
				stream.setCompletedListener(new NativeBaseObject.CompletedListener()
				{
					public void onCompleted(NativeBaseObject sender)
					{
						stream.release();
						finish(mActivity.getString(R.string.backup_done, file.getName()));
					}
				});
				stream.setErrorOccurredListener(new NativeBaseObject.ErrorOccurredListener()
				{
					public void onErrorOccurred(NativeBaseObject sender, ErrorOccurredEventArgs args)
					{
						stream.release();
						// A failed backup removes the partly written file.
						file.delete();
						finish(mActivity.getString(R.string.backup_failed));
					}
				});
				stream.doBackup(file.getAbsolutePath(), "", "");
			}
		}, "backup").start();
	}

	/**
	 * Status and progress views may only be touched on the UI thread, so updates from the worker
	 * and the native listeners are posted there.
	 */
	private void show(final String status, final int progress)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mStatus.setText(status);
				mProgress.setProgress(progress);
			}
		});
	}

	private void finish(final String status)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mRunning = false;
				mBackup.setEnabled(true);
				mStatus.setText(status);
			}
		});
	}
}

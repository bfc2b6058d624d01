/*
 * Base activity for live display screens. It keeps the connection and preparing flags and a
 * progress dialog, and holds handles for the stream, dispatcher, event worker and preference that
 * subclasses fill in. It forwards UI messages to a handler the subclass supplies. It resolves the
 * label for a channel in a given split layout from the application's peer and from string
 * resources. It reads screenshot settings from an XML asset, then takes the next screenshot number
 * from the newest file in the target folder. The layout and PTZ hooks only log, returning -1 where
 * a value is needed, for subclasses to override.
 */
package bridavex.swiftconnection;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;

public class DisplayActivity extends BaseNotificationActivity {

	// ---MSG.Event_IDs
	public static final int VISUALS_INIT = 0x1010;

	/**
	 * Message what codes that are posted through sendUIMessage to the activity's handler.
	 */
	public static final int CHANNELNAME_SET = 0xA1;
	public static final int PANEL_INIT = 0xA2;

	protected final static String TAG = "__DisplayActivity__";
	protected Handler mHandler;
	protected MediaDispatcher mDispatcher;
	protected PeerStream mStream;

	protected Event mEvent;
	boolean mPreparing = false;
	boolean mConnected = false;
	ProgressDialog mProgressDialog;

	protected Preference mPreference;

	// for screenshot
	ICatchScreenshotConfig m_screenshotConf;
	/**
	 * Read from ScreenshotClickThreshold by InitScreenshot; it stays 0 when the tag is absent, as
	 * does m_nAnimDuration for ScreenshotAnimDuration.
	 */
	int m_nClickThreshold = 0;
	long m_nPreviousTime = 0;
	int m_nAnimDuration = 0;

	@Override
	public void onPause() {
		super.onPause();
		// This only dismisses the dialog and keeps the reference, unlike DismissDialog, so a later
		// SetDialogMessage still reaches the dismissed dialog.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

	}

	protected boolean IsConnected() {
		return mConnected;
	}

	protected void SetConnected(boolean bConnected) {
		synchronized (this) {
			mConnected = bConnected;
		}
	}

	protected boolean Preparing() {
		return mPreparing;
	}

	protected void SetPreparing(boolean bPre) {
		synchronized (this) {
			mPreparing = bPre;
		}
	}

	private final static String m_sConfigFileName = "screenshot_config.xml";

	public void ShowDialog(int resid) {

		try {
			// Each call creates a fresh dialog and replaces the field; any dialog the field
			// already held is not dismissed here.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getResources().getString(resid));
			mProgressDialog.show();
		} catch (Exception e) {
			Log.e(TAG, "CANNOT SHOW DIALOG");
		}
	}

	public void DismissDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public void SetDialogMessage(int resid) {
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(getResources().getString(resid));
		}
	}

	public void goPTZForUTC() {
		Log.i(TAG, "goPTZForUTC, Do Nothing");
	};

	public void gotoNextVisaul(int divide, int viasulID) {
		Log.i(TAG, "gotoNextVisaul, do nothing");
	};

	public void gotoNextVisual(int divide) {
		Log.i(TAG, "gotoNextVisual, do nothing");
	}

	// 获取下一次按钮点击要切换的分割数
	public int getNextDivide() {
		Log.i(TAG, "getNextDivide, do nothing");
		return -1;
	};

	public int getOnTouchChannel(int x, int y) {
		Log.i(TAG, "getOnTouchChannel, do nothing");
		return -1;
	};

	/**
	 * Returns the label for visualID within a divideNumber-way split. It returns "" when the peer
	 * or its channel list is missing, when the layout is unsupported, or when any exception is
	 * raised.
	 */
	protected String getChannelName(int divideNumber, int visualID) {
		String s = "";
		try {

			BridaVexApplication app = (BridaVexApplication) getApplication();
			Peer peer = app.getPeer();
			if (peer == null) {
				Log.e(TAG, "[getChannelName] app or peer is NULL");
				return "";
			}
			PeerChannel channels[] = peer.getChannels();
			if (channels == null) {
				Log.e(TAG, "[getChannelName] PeerChannels are NULL");
				return "";
			}

			// In a single view it uses the channel's own name, or the string resource named ch
			// plus visualID when that slot is null (visualID 3 looks up ch3 by name). A visualID
			// at or beyond channels.length falls to the final else, which logs it as an
			// unsupported divide and returns "".
			if (divideNumber == 1 && channels.length > visualID) {//1画面分割
				PeerChannel ch= channels[visualID];
				if(ch!=null){
					s=ch.getName();
				}else{
					String chName="ch"+visualID;
				 	s=getResources().getString(getResources().getIdentifier(chName, "string", getPackageName()));
				}
			}	else if (divideNumber == 4) {//四画面分割
				// Split views find their labels by resource id arithmetic: visualID 2 in the 2x2
				// view reads the string whose id is _2x2_4ch_ch0 + 2. The channels array is not
				// consulted here.
				s = getResources().getString(R.string._2x2_4ch_ch0+visualID);
			}else if (divideNumber == 9) {
				// With exactly nine channels, every 3x3 cell gets the same _3x3_9ch_ch0 label;
				// otherwise the label is offset from _3x3_9ch_ch1.
				if(channels.length==9){
					s = getResources().getString(R.string._3x3_9ch_ch0);
				}else{
					s = getResources().getString(R.string._3x3_9ch_ch1+visualID);
				}
			} else if (divideNumber == 16) {
					s = getResources().getString(R.string._4x4_16ch_ch0+visualID);
			} else {
				Log.e(TAG, "[getChannelName]  unsupported multi-divide: "
						+ divideNumber);
			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return s;

	}

	/**
	 * Fills m_screenshotConf, the click threshold and the animation duration from the asset, then
	 * sets the next file number. XML and IO failures are logged and leave in place whatever was
	 * set so far.
	 */
	protected void InitScreenshot() {
		try {
			m_screenshotConf = new ICatchScreenshotConfig();

			// get the config file from assets
			AssetManager assetManager = getAssets();
			InputStream inputStream = null;
			try {
				inputStream = assetManager.open(m_sConfigFileName);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage() + " not found");
			}

			// parser the xml config file
			XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory
					.newInstance();
			xmlFactoryObject.setNamespaceAware(true);
			XmlPullParser xmlPullParser = xmlFactoryObject.newPullParser();
			xmlPullParser.setInput(inputStream, null);

			int event = xmlPullParser.getEventType();
			// sToken holds the element that is currently open, so each TEXT event is matched to
			// it. END_TAG clears it, so text between elements matches no field.
			String sToken = "";
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					sToken = xmlPullParser.getName();
					break;
				case XmlPullParser.END_TAG:
					sToken = "";
					break;
				case XmlPullParser.TEXT:
					if (sToken.compareTo("ScreenshotName") == 0) {
						m_screenshotConf.m_sFileName = xmlPullParser.getText();
					} else if (sToken.compareTo("ScreenshotExt") == 0) {
						m_screenshotConf.m_sFileExt = xmlPullParser.getText();
					} else if (sToken.compareTo("ScreenshotQual") == 0) {
						// Numeric tags go through Integer.parseInt; a non-numeric value throws
						// NumberFormatException, which none of this method's catch clauses handle.
						m_screenshotConf.m_nFileCompression = Integer
								.parseInt(xmlPullParser.getText());
					} else if (sToken.compareTo("ScreenshotDir") == 0) {
						m_screenshotConf.m_sFileDir = xmlPullParser.getText();
					} else if (sToken.compareTo("ScreenshotSubDir") == 0) {
						m_screenshotConf.m_sFileSubDir = xmlPullParser
								.getText();
					} else if (sToken.compareTo("ScreenshotClickThreshold") == 0) {
						m_nClickThreshold = Integer.parseInt(xmlPullParser
								.getText());
					} else if (sToken.compareTo("ScreenshotAnimDuration") == 0) {
						m_nAnimDuration = Integer.parseInt(xmlPullParser
								.getText());
					}
					break;
				}
				event = xmlPullParser.next();
			}
			inputStream.close();

			// determine what dir do we save our screenshot files
			File fl = null;
			String strLatestFileName = "";
			// ScreenshotDir picks the base folder. Ext means external storage, Root and Data mean
			// the system root and data directories, and Pic means the app's external Pictures
			// folder. Any other value also falls back to external storage.
			if (m_screenshotConf.m_sFileDir.compareTo("Ext") == 0) {
				fl = new File(Environment.getExternalStorageDirectory() + "/"
						+ m_screenshotConf.m_sFileSubDir);
			} else if (m_screenshotConf.m_sFileDir.compareTo("Root") == 0) {
				fl = new File(Environment.getRootDirectory() + "/"
						+ m_screenshotConf.m_sFileSubDir);
			} else if (m_screenshotConf.m_sFileDir.compareTo("Data") == 0) {
				fl = new File(Environment.getDataDirectory() + "/"
						+ m_screenshotConf.m_sFileSubDir);
			} else if (m_screenshotConf.m_sFileDir.compareTo("Pic") == 0) {
				fl = new File(
						getExternalFilesDir(Environment.DIRECTORY_PICTURES)
								+ "/" + m_screenshotConf.m_sFileSubDir);
			} else {
				fl = new File(Environment.getExternalStorageDirectory() + "/"
						+ m_screenshotConf.m_sFileSubDir);
			}
			// make sure the folder is there...
			fl.mkdirs();

			// find the latest file in specific dir to get its index number
			File[] files = fl.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile();
				}
			});
			// listFiles returns null when the folder cannot be listed, which leaves m_nFileNumber
			// unchanged.
			if (files != null) {
				long lastMod = Long.MIN_VALUE;
				File choice = null;
				for (File file : files) {
					// The most recently modified file wins, not the one with the highest number.
					if (file.lastModified() > lastMod) {
						choice = file;
						lastMod = file.lastModified();
					}
				}
				if (choice != null) {

					// extract the digits out to parseInt
					strLatestFileName = choice.getName();
					// Every non-digit is dropped and the rest is parsed: shot0012.jpg gives 12, so
					// the next number is 13. A name with no digits leaves an empty string,
					// parseInt throws and numbering restarts at 0.
					strLatestFileName = strLatestFileName
							.replaceAll("\\D+", "");
					try {
						m_screenshotConf.m_nFileNumber = Integer
								.parseInt(strLatestFileName) + 1;
					} catch (Exception e) {
						m_screenshotConf.m_nFileNumber = 0;
						e.printStackTrace();
					}

				} else {
					// A folder that holds no files starts numbering at 0.
					m_screenshotConf.m_nFileNumber = 0;
				}
			}

		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} catch (XmlPullParserException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * mHandler is never assigned in this class. A subclass must set it before any sendUIMessage
	 * overload is used, or the call throws NullPointerException.
	 */
	public void sendUIMessage(int what, int arg1) {
		Message p_msg = Message.obtain();
		p_msg.what = what;
		p_msg.arg1 = arg1;
		mHandler.sendMessage(p_msg);

	}

	public void sendUIMessage(int what) {
		Message p_msg = Message.obtain();
		p_msg.what = what;
		mHandler.sendMessage(p_msg);

	}

	public void sendUIMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	public MediaDispatcher getMeidaDispatcher() {
		return mDispatcher;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public Event getEvent() {
		return mEvent;
	}

	public Preference getPreference() {
		return mPreference;
	}

	public PeerStream getStream() {
		return mStream;
	}

	/**
	 * Base default that does nothing and reports success; bForce is ignored here.
	 */
	public boolean PeerNativeObjectInitialize(boolean bForce) {
		return true;
	}

	public void PeerNativeObjectRelease() {

	}
}

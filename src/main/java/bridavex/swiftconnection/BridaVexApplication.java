/*
 * Holds the native peer, its live stream and media dispatcher, plus the shared Preference, so
 * every activity reaches one set of objects through getApplication(). createPeer comes first, then
 * createLiveStream, which registers its stream with that peer, and createMediaDispatcher; each
 * builds its object under the application's lock. asynDisposeAll detaches all three and frees them
 * on a background thread. The URI helpers build content-provider addresses from string resources.
 * OnErrorOccured relaunches the top activity with the last login details for a reconnect, or with
 * an error flag once three reconnects have been sent.
 */
package bridavex.swiftconnection;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;

public class BridaVexApplication extends MultiDexApplication
{
	public static final String TAG = "__BridaVexApplication__";

	Peer mPeer;
	PeerStream mStream;
	MediaDispatcher mDispatcher;

	Preference mPreference = new Preference();
	boolean mIsGotoLoginPage = true;
	boolean mExit = false;
	/**
	 * Counts OnErrorOccured calls that found a top activity; compared with m_nRetryTimes to choose
	 * between a reconnect and an error.
	 */
	int m_nRetry = 0;
	int m_nRetryTimes = 3;

	/**
	 * Last connection details, copied into the reconnect Bundle by OnErrorOccured; m_sLastMethod
	 * falls back to R.string.connectDVR when null or empty.
	 */
	String m_sLastID = null;
	String m_sLastName = null;
	String m_sLastUser = null;
	String m_sLastHost = null;
	String m_sLastPort = null;
	String m_sLastPass = null;
	String m_sLastMethod = null;

	boolean m_bErrOccurred = false;
	boolean m_bForceNoDisconnect = false;
	boolean m_bConnected = false;

	public static int GetAvailableProcessorNumber()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public Peer getPeer()
	{
		return mPeer;
	}

	public PeerStream getStream()
	{
		return mStream;
	}

	public MediaDispatcher getDispatcher()
	{
		return mDispatcher;
	}

	public Preference getPreference()
	{
		return mPreference;
	}

	public void createPeer()
	{
		synchronized (this)
		{
			mPeer = new Peer();
		}
	}

	public void createPeer(DeviceType type)
	{
		synchronized (this)
		{
			mPeer = new Peer(type.getId());
		}
	}

	public void disposePeer()
	{
		synchronized (this)
		{
			mPeer.release();
			mPeer = null;
		}
	}

	public Preference createPreference()
	{
		synchronized (this)
		{
			mPreference = new Preference();
			return mPreference;
		}
	}

	public void createLiveStream(DeviceType method)
	{
		synchronized (this)
		{
			// The stream takes the enum's ordinal, while createPeer(DeviceType) uses getId();
			// mPeer must already exist because the stream is registered with it next, and the
			// stream starts with active index 0.
			mStream = new PeerStream(method.ordinal());
			mPeer.createLiveStream(mStream);
			mStream.setActive(0);
		}
	}

	public void createMediaDispatcher(int channles, int core, GLPanel glview, AudioRender audio)
	{
		synchronized (this)
		{
			try
			{
				// A null view or audio renderer is turned into an exception that the catch below
				// only logs, so mDispatcher keeps its previous value in that case.
				if (glview == null)
				{
					Log.i(TAG, "glview is null");
					throw new java.lang.NullPointerException("GLPanel is null");
				}

				if (audio == null)
				{
					Log.i(TAG, "audio is null");
					throw new java.lang.NullPointerException("AudioRender is null");
				}

				mDispatcher = new MediaDispatcher(channles, core, glview, audio);
			}
			catch (NullPointerException ex)
			{
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	public void asynDisposeAll()
	{
		synchronized (this)
		{
			Log.d(TAG, "[asynDisposeAll]");

			// References are copied and the fields nulled under the lock, so callers at once see
			// no peer, stream or dispatcher while the native releases run on another thread in the
			// order stream, dispatcher, peer.
			final PeerStream stream = mStream;
			final MediaDispatcher dispachter = mDispatcher;
			final Peer peer = mPeer;

			mStream = null;
			mDispatcher = null;
			mPeer = null;
			m_bConnected = false;

			Thread release = new Thread()
			{
				public void run()
				{
					if (stream != null)
					{
						stream.release();
						Log.i(TAG, "disposeAll: stream done");
					}

					if (dispachter != null)
					{
						dispachter.release();
						Log.i(TAG, "disposeAll: dispatcher done");
					}

					if (peer != null)
					{
						peer.release();
						Log.i(TAG, "disposeAll: peer done");
					}
				}
			};

			release.start();
		}
	}

	public Uri getURIBase()
	{
		return Uri.parse("content://" + getResources().getString(R.string.providerAuthority));
	}

	public Uri getURI()
	{
		return Uri.parse("content://" + getResources().getString(R.string.providerAuthority) + "/dvr");
	}

	public Uri getURIById(int uriId)
	{
		Uri dvrUri = Uri.parse("content://" + getResources().getString(R.string.providerAuthority) + "/dvr");
		return ContentUris.withAppendedId(dvrUri, uriId);
	}

	public Uri getURIByUuid(String uuid)
	{
		return Uri.parse("content://" + getResources().getString(R.string.providerAuthority) + "/dvr/uuid/" + uuid);
	}

	public Uri getNotifURI()
	{
		return Uri.parse("content://" + getResources().getString(R.string.NotifProviderAuthority) + "/notif");
	}

	public Uri getNotifURIByUuid(String uuid)
	{
		return Uri.parse("content://" + getResources().getString(R.string.NotifProviderAuthority) + "/notif/uuid/" + uuid);
	}

	public void setGotoLoginPage(boolean value)
	{
		mIsGotoLoginPage = value;
	}

	public boolean getGotoLoginPage()
	{
		return mIsGotoLoginPage;
	}

	public boolean isExit() 
	{
		return mExit;
	}

	public void OnErrorOccured() 
	{
		int[] flag = new int[1];
		// NEW_TASK is required because startActivity is called from the Application context rather
		// than from an Activity.
		flag[0] = Intent.FLAG_ACTIVITY_NEW_TASK;
		
		// When no top activity is found the method does nothing and m_nRetry does not advance.
		ComponentName[] names = new ComponentName[1];
		
		// get top activity
		if ( true == AppUtility.getTopActivity(this, names) )
		{
			// generate a intent
			Intent notifyIntent = new Intent();
			notifyIntent.setComponent(names[0]);
			// Post-increment: with m_nRetryTimes at 3, the calls that see m_nRetry as 0, 1 and 2
			// send reconnect data, and each later call sends only NPeerError.
			if ( m_nRetry++ < m_nRetryTimes ) 
			{ 
				// set flag and pass login information
				Bundle data = new Bundle();
				data.putBoolean("NReconnect", true);
				data.putString("_id", m_sLastID);
				data.putString("name", m_sLastName);
				data.putString("user", m_sLastUser);
				data.putString("host", m_sLastHost);
				data.putString("password", m_sLastPass);
				data.putString("port",  m_sLastPort);
				
				if (m_sLastMethod != null && !m_sLastMethod.equals("") )
				{ data.putString("method", m_sLastMethod); }
				else
				{ 
					data.putString("method", 
									this.getResources().getString( R.string.connectDVR ) );			  
				}

				// set notification 
				notifyIntent.putExtras(data);
			}
			else 
			{ notifyIntent.putExtra( "NPeerError", true ); }

			// set intent flag
			notifyIntent.setFlags( flag[0] );
		 
			// set message
			Log.i(TAG, "top=" + names[0].getPackageName() + "__" + names[0].getClassName() );

			// redirect to specified activity.
			startActivity( notifyIntent );
		}
	}
}

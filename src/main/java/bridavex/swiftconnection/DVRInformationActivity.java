/*
 * Edits one saved device record (name, host, port, user, password, connection method) and writes
 * it to the app's content provider as an insert, update or delete, depending on the mode passed in
 * the launch extras. Hosts can be typed, scanned from a QR code, or found by a LAN search. The
 * search runs a background task that sends a WS-Discovery style SOAP probe over UDP and parses
 * each reply. Each accepted reply goes as a message to a UI-thread handler, which adds it to the
 * list behind a picker dialog. Picking an entry in that dialog fills the host field and the
 * default port, user and password.
 */
package bridavex.swiftconnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DVRInformationActivity extends BaseNotificationActivity
{
	protected static final String TAG = "__DVRInformationActivity__";
	
	EditText mName;
	EditText mHost;
	EditText mPort;
	EditText mUser;
	EditText mPassword;
	/**
	 * Request code for the scanner result. It shares the value 10 with ADD_ITEM, but the two
	 * travel on separate channels (activity results and handler messages), so they never meet.
	 */
	private static final int REQUEST_QRCODE = 10;
	public static final int ADD_ITEM = 10;
	private static final int REQUEST_PERMISSION_CODE = 224;
	Spinner mMethod;
	
	/**
	 * Set by Load from the "mode" extra: 1 shows a blank "new" form, 3 edits the row mId. The save
	 * button inserts for 1, updates for 3, and passes the value back as the result code.
	 */
	int mMode;
	int mId;
	
	AlertDialog mIPDialog;
    IPAdapter mIPAdapter;
    /**
     * Rows backing mIPAdapter; the UI handler appends one map per discovered device, and each
     * search clears the list first.
     */
    ArrayList<HashMap<String, Object>> mIPName = new ArrayList<HashMap<String, Object>>();
    ICatchThreadLanSearchIPSend m_searchIPThreadSend = null;
    ICatchThreadLanSearchIPSend m_searchIPThreadSendIPC = null;
    /**
     * The UI handler skips any discovered address equal to this value.
     */
    String m_sipv4="";
	String m_sPortDefault;
	String m_sUserDefault;
	String m_sPasswordDefault;
	
    /**
     * One parsed discovery reply: host, port and device type, where the type is "DVR",
     * "NetworkVideoTransmitter" or "NONE".
     */
    private class ICatchIPStruct
    {
        public String m_sIP;
        public int m_nPort;
        public String m_sType;

        ICatchIPStruct(String sIP , int nPort, String sType)
        {
            m_sIP = sIP;
            m_nPort = nPort;
            m_sType = sType;
        }
     }
    /**
     * Runs one discovery probe for the device type given as its first argument. It then keeps
     * receiving replies until doStopThread is called, the receive timeout expires, or an I/O error
     * occurs.
     */
    class ICatchThreadLanSearchIPSend extends AsyncTask<String,Void,Boolean>
    {
    	/**
    	 * Passed to setSoTimeout, so a search with no reply for 5 minutes ends through a
    	 * SocketTimeoutException caught in doInBackground.
    	 */
    	public final int m_nTimeout = 5 * 60 * 1000;//5 minutes to search
    	public Boolean m_bStopThread = false;
    	DatagramSocket m_udpSocket=null;
    	
    	final String m_sEnv="http://www.w3.org/2003/05/soap-envelope";
    	final String m_sWsaAddr="http://schemas.xmlsoap.org/ws/2004/08/addressing";
    	final String m_sWsdd="http://schemas.xmlsoap.org/ws/2005/04/discovery";
    	final String m_sProbe="http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe";
    	
    	/**
    	 * Namespace prefixes looked up on a reply's Envelope tag; a reply counts only if the
    	 * prefix is bound to the matching URL below.
    	 */
    	final String m_sDVRPrefix="i";
    	final String m_sIPCPrefix="dn";
    	final String m_sIPCPrefix2="dn2";
    	
    	final String m_sDVRURL="http://i-dvr.net";
    	final String m_sIPCURL="http://www.onvif.org/ver10/network/wsdl";
    	
    	/**
    	 * Closing the socket makes a blocked receive throw, which ends doInBackground through its
    	 * catch; the flag also stops the loop after a receive that has already returned.
    	 */
    	public void doStopThread()
    	{
    		try
			{
				Log.i(TAG,"doStopThread ICatchThreadLanSearchIPSend");
				if(m_udpSocket!=null&&!m_udpSocket.isClosed())
					m_udpSocket.close();;
				m_bStopThread = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
    	}
    	/**
    	 * Reads a discovery reply. The prefix namespaces on the Envelope tag decide the type, and
    	 * the text of an XAddrs element gives host and port. The IPC check runs after the DVR
    	 * check, so a reply that binds both namespaces is typed NetworkVideoTransmitter. A "NONE"
    	 * result with port -1 means the reply is not used.
    	 */
    	private ICatchIPStruct ParseDiscoveryIsItDVR(String sMess,String sDefAddress)
    	{
    		//parsedata
    		boolean bIsICatchDevice=false;
    		String sType="";
    		try
			{
				XmlPullParserFactory xmlparser = XmlPullParserFactory.newInstance();
				xmlparser.setNamespaceAware(true);
				XmlPullParser xpp = xmlparser.newPullParser();
	
				xpp.setInput( new StringReader ( sMess ) );
			    int eventType = xpp.getEventType();
			    String sToken="";
			    while (eventType != XmlPullParser.END_DOCUMENT) 
			    {
			    	if(eventType==XmlPullParser.START_DOCUMENT)
			        {
			    		Log.i("Start document ", "start");
			    	}
			        else if(eventType==XmlPullParser.END_DOCUMENT)
			        {
			        	Log.i("End document ", "end");
			        }
			        else if(eventType==XmlPullParser.START_TAG)
			        {
			            Log.i("Start tag ", xpp.getName());
			            // sToken holds the local name of the open element, since the parser is
			            // namespace aware; it is reset at every end tag, so only text directly
			            // inside XAddrs is taken as the address.
			            sToken =xpp.getName();
			            if(sToken.compareTo("Envelope")==0)
			            {
			            	String sIdentifierDVR="";
			            	String sIdentifierIPC="";
			            	sIdentifierDVR= xpp.getNamespace(m_sDVRPrefix);
			            	
			            	// getNamespace returns null when the prefix has no binding, so the
			            	// null test must come first.
			            	if(sIdentifierDVR!=null&&!sIdentifierDVR.isEmpty()&&!sIdentifierDVR.equals("") )
			            	{
			            		if(sIdentifierDVR.equals(m_sDVRURL))
				            	{
				            		bIsICatchDevice=true;
				            		sType ="DVR";
				            	}
			            	}
			            	sIdentifierIPC=xpp.getNamespace(m_sIPCPrefix);
			            	// IPC replies may bind either "dn" or "dn2"; the second is tried only
			            	// when the first has no binding.
			            	if(sIdentifierIPC==null||sIdentifierIPC.isEmpty())
							{
			            		sIdentifierIPC=xpp.getNamespace(m_sIPCPrefix2);
							}
			            	
			            	if(sIdentifierIPC!=null&&!sIdentifierIPC.isEmpty()&&!sIdentifierIPC.equals("") )
			            	{
			            		if(sIdentifierIPC.equals(m_sIPCURL))
				            	{
				            		bIsICatchDevice=true;
				            		sType ="NetworkVideoTransmitter";
				            	}
			            	}
			            }
			        } 
			        else if(eventType==XmlPullParser.END_TAG)
			        {
			           Log.i("End tag ", xpp.getName());
			           sToken ="";
			        } 
			        else if(eventType==XmlPullParser.TEXT)
			        {
			            Log.i("Content ", xpp.getText());
			            // The address is taken only once the Envelope has matched a device
			            // namespace; text of XAddrs in a non-matching reply is ignored.
			            if(sToken.compareTo("XAddrs")==0&&bIsICatchDevice)
			            {
			            	URL aURL = new URL(xpp.getText());
			            	return new ICatchIPStruct(aURL.getHost(), aURL.getPort()!=-1?aURL.getPort():aURL.getDefaultPort(),sType);
			            }
			        }
			        eventType = xpp.next();
			    }
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
    		// Reached when no usable XAddrs was found or parsing threw, e.g. when the XAddrs text
    		// is not a single URL. An IPC reply then falls back to the sender's address on port
    		// 80, while a DVR reply is rejected.
    		if(bIsICatchDevice&&sType.equals("NetworkVideoTransmitter"))
    			return new ICatchIPStruct(sDefAddress, 80,"NetworkVideoTransmitter");
    		return new ICatchIPStruct("", -1,"NONE");
    	}
        /**
         * Binds the socket to local port 3702 and sends a Probe whose Types element is the prefix
         * plus the requested type, e.g. "i:DVR" or "dn:NetworkVideoTransmitter". It then posts
         * every matching reply to m_UIhandler. Any exception, including the timeout and the close
         * from doStopThread, lands in the catch and closes the socket.
         */
        protected Boolean doInBackground(String... sType)
        {
        	final int nPort = 3702;
        	Log.i(TAG,"Start multicast UDP inside thread");
        	try
        	{
        		m_udpSocket = new DatagramSocket(nPort);
        		byte[] buf = new byte[16384];
        		String sPrefix="";
        		String sUrl="";
        		// The probe declares the same prefix and URL that ParseDiscoveryIsItDVR later
        		// expects on the reply's Envelope.
        		sPrefix= sType[0].equals("DVR")?m_sDVRPrefix:m_sIPCPrefix;
        		sUrl=sType[0].equals("DVR")?m_sDVRURL:m_sIPCURL;
        		String sSend="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+
	        	"<soap-env:Envelope xmlns:soap-env=\""+m_sEnv+"\" xmlns:wsa=\""+m_sWsaAddr+"\" xmlns:wsdd=\""+m_sWsdd+"\" "+
	        	"xmlns:"+sPrefix+"=\""+sUrl+"\">"+
	        		"<soap-env:Header>"+
		        		"<wsa:Action>"+m_sProbe+"</wsa:Action>"+
		        		"<wsa:MessageID>uuid:"+UUID.randomUUID().toString()+"</wsa:MessageID>"+
		        		"<wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"+
	        		"</soap-env:Header>"+
	        		"<soap-env:Body>"+
	        			"<wsdd:Probe>"+
	        				"<wsdd:Types>"+sPrefix+":"+sType[0]+"</wsdd:Types>"+
	        				"<wsdd:Scopes></wsdd:Scopes>"+
	        			"</wsdd:Probe>"+
	        		"</soap-env:Body>"+
	        	"</soap-env:Envelope>";
	        	
	        	byte[] bufSend = sSend.getBytes();
        	    // The probe goes to R.string.lanSearchAddress on port nPort, unless the app preferences
        	    // "lanSearchAddress" and "lanSearchPort" name another address or port.
        	    SharedPreferences pref = getSharedPreferences(AppUtility.APP_PREFERENCE, MODE_PRIVATE);
        	    DatagramPacket send = new DatagramPacket(bufSend, bufSend.length, InetAddress.getByName(pref.getString("lanSearchAddress", getString(R.string.lanSearchAddress))), pref.getInt("lanSearchPort", nPort));
        		DatagramPacket recv = new DatagramPacket(buf, buf.length);
        		
        		m_udpSocket.setBroadcast(true);
        		m_udpSocket.setReuseAddress(true);
                m_udpSocket.send(send);
                m_udpSocket.setSoTimeout(m_nTimeout);
                while (!m_bStopThread )
                {
                	 m_udpSocket.receive(recv);
                	 String message = new String(recv.getData(), 0, recv.getLength());
                	 Log.i(TAG,"recv udp "+sType[0]+" from="+ recv.getAddress() + " port " + recv.getPort());
                	 // Rechecked after receive returns, so a packet that arrives just as the
                	 // search is stopped is not posted to a closing dialog.
                	 if(m_bStopThread )
                		 break;
                	 if(message.length()>0)
                	 {
                		 ICatchIPStruct sIP = ParseDiscoveryIsItDVR(message,recv.getAddress().toString().substring(1));
                		 // Only replies with a host, a real port and the same type as the probe
                		 // are posted; a DVR search therefore drops IPC replies and the reverse.
                		 if(sIP .m_sIP !=null&&!sIP .m_sIP .equals("")&&sIP .m_nPort != -1&&sIP.m_sType.equals(sType[0]))
                          {
                 			// Successfully parsed
                 			Message msg = m_UIhandler.obtainMessage();
                 			msg.what = ADD_ITEM;
                 			msg.obj = sIP;
                 			m_UIhandler.sendMessage(msg);
                          }
                	 }
                }
                if(m_udpSocket!=null&&!m_udpSocket.isClosed())
                	m_udpSocket.close();;
                	Log.i(TAG,"send Thread closed");
                	return null;
            }
            catch(Exception e )
            {
            	String message = "ERROR " + e.toString();
            	Log.e(TAG, message);
            	if(m_udpSocket!=null&&!m_udpSocket.isClosed())
            		m_udpSocket.close();
            }
            return null;
        }
    } 
	/**
	 * Created on the main thread, so handleMessage runs there and may touch the adapter and list
	 * that the background task must not touch.
	 */
	private Handler m_UIhandler = new Handler()
	{
        public void handleMessage(Message msg) 
        {
        	if(msg.what == ADD_ITEM)
        	{
        		Log.d("EditDvrActivity", "Proccess Complete.");
         		// refresh list view and find service
         		ICatchIPStruct sIP = (ICatchIPStruct) msg.obj;
         		// Duplicate addresses are dropped, so a device answering repeatedly, or both
         		// searches finding it, adds one row.
         		if(!m_sipv4.equals(sIP.m_sIP)&&!mIPAdapter.isDuplicates(sIP.m_sIP))
         		{
         	    HashMap<String, Object> item = new HashMap<String, Object>();
         	    // The new row's id is the count before insertion, so ids run 0, 1, 2 in arrival
         	    // order.
         	    int nIndex = mIPAdapter.getCount();
         	    
         	    item.put("ipName", sIP.m_sIP);
         	    item.put("ipPort", sIP.m_nPort);
         	    item.put("ipType", sIP.m_sType);
         	    item.put("ipId", nIndex);

         	    mIPAdapter.addItem(nIndex);
         	    mIPName.add(item);
         	    mIPAdapter.notifyDataSetChanged();
         		}
             }
         	super.handleMessage(msg);
        }
	};
    /**
     * The order matters: the dialog needs the adapter built by InitLanSearchIPDialog, and Load
     * fills the views that Initialize looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.page_edit_dvr_info);
        m_sPortDefault =getResources().getString(R.string.defaultPort);
        m_sUserDefault =getResources().getString(R.string.defaultUser);
        m_sPasswordDefault =getResources().getString(R.string.defaultPwd);
        m_searchIPThreadSendIPC = new ICatchThreadLanSearchIPSend();
        m_searchIPThreadSend = new ICatchThreadLanSearchIPSend();
		Log.i(TAG,"Start multicast");
        InitLanSearchIPDialog();
        Initialize();
        
        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null)
        	Load(bundle);
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// The flag is cleared before handling, so a later resume does not act on the same
    	// notification again.
    	if(mHasNotification)
    	{
    		mHasNotification = false;
    		onNotificationConfirm(getIntent(), this);
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	// Stopping closes the tasks' sockets so that a blocked receive ends once the screen is
    	// gone.
    	if(m_searchIPThreadSend!=null)
    		m_searchIPThreadSend.doStopThread();
    	if(m_searchIPThreadSendIPC!=null)
    		m_searchIPThreadSendIPC.doStopThread();
    	super.onDestroy();
    }
    
    /**
     * Overwrites port, user and password with the resource defaults whenever a host is chosen,
     * discarding anything typed before.
     */
    private void setDefaultPortHostPass(String host)
    {
    	Log.d(TAG, "host: " + host);
    	Log.d(TAG, "port: "+ m_sPortDefault);
    	Log.d(TAG, "user: "+ m_sUserDefault);
    	Log.d(TAG, "password: ****");
		   mHost.setText(host);
		   mPort.setText(m_sPortDefault);
		   mUser.setText(m_sUserDefault);
		   mPassword.setText(m_sPasswordDefault);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns no data, so the fields are left unchanged.
        if (data == null) return;
        if (requestCode == REQUEST_QRCODE) {
            // The scanned text is used as the host as it stands, with no parsing.
            String qrcode = data.getStringExtra("SCAN_RESULT");
            setDefaultPortHostPass(qrcode);
        }
    }
    public void checkHosts(String subnet)throws IOException
    {
	  int timeout=1000;
	  for (int i=1;i<255;i++)
	  {
	   String host=subnet + "." + i;
	    if (InetAddress.getByName(host).isReachable(timeout))
	    {
	    	System.out.println(host + " is reachable");
	    }
	  }
    }
	public void InitLanSearchIPDialog()
	{
		InitializeIPLanSearchItem();
	    // The list items take no click listener here; the selection is read from the adapter when
	    // OK is pressed.
	    mIPDialog = new AlertDialog.Builder(DVRInformationActivity.this).setTitle(R.string.ipsearch).setAdapter(mIPAdapter, null).setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int arg1) 
	        {
	        	dialog.dismiss();
	        	stopLanSearch();
	        	String sIPSelection = mIPAdapter.getIPSelection();
	        	int nPortSelection=mIPAdapter.getPortSelection();
	        	Log.d(TAG, "search IP= "+ sIPSelection+", port= " +nPortSelection );
	 		    setDefaultPortHostPass(sIPSelection);
	 		    String type = mIPAdapter.getTypeSelection();
	 		    // Any selected type other than "DVR" switches the spinner to its second entry; an
	 		    // empty type leaves the spinner unchanged.
	 		    if((type.length()) > 0 && (!type.equals("DVR"))) {
	 			    mMethod.setSelection(1);
	 		    }
	        }
	    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
            	dialog.dismiss();
            	stopLanSearch();
            }
        }).create();
    }
	/**
	 * Stops, cancels and drops both tasks so the next search builds new ones; OK and Cancel both
	 * end the search so.
	 */
	private void stopLanSearch()
	{
		if(m_searchIPThreadSend!=null)
		{
			m_searchIPThreadSend.doStopThread();
			m_searchIPThreadSend.cancel(true);
			m_searchIPThreadSend=null;
		}
		if(m_searchIPThreadSendIPC!=null)
		{
			m_searchIPThreadSendIPC.doStopThread();
			m_searchIPThreadSendIPC.cancel(true);
			m_searchIPThreadSendIPC=null;
		}
	}
	private void InitializeIPLanSearchItem() 
    {  
    	// Binds each row's "ipName" to R.id.ip_name; "ipId" is mapped to view id 0.
    	mIPAdapter = new IPAdapter(this, mIPName, R.layout.listview_row_ip, new String[] { "ipName","ipId"}, new int[] {R.id.ip_name, 0});
    } 
	/**
	 * Clears results from any earlier search, then starts a DVR probe and shows the picker, which
	 * fills as replies arrive.
	 */
	public void doSearchLanDVR(View vLabel)
	{
		Log.d(TAG, "Do Search Lan IP");
		// clear list view
	    mIPAdapter.clear();
	    mIPName.clear();
	    mIPAdapter.notifyDataSetChanged();
	    	//send multicast
		if(m_searchIPThreadSend==null)
			m_searchIPThreadSend = new ICatchThreadLanSearchIPSend();
		// An AsyncTask can be executed only once; stopLanSearch nulls the field after each dialog
		// so that the next search builds a fresh task, and the catch absorbs a repeat execute.
		try
		{
			m_searchIPThreadSend.execute("DVR");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.d(TAG, "Start multicast");
		if( mIPDialog != null  )
			mIPDialog.show();
    }
	/**
	 * Same flow as doSearchLanDVR, but it uses the second task and probes for
	 * "NetworkVideoTransmitter" devices.
	 */
	public void doSearchLanIP(View vLabel)
	{
		Log.d(TAG, "Do Search Lan IP");
		// clear list view
	    mIPAdapter.clear();
	    mIPName.clear();
	    mIPAdapter.notifyDataSetChanged();
	    	//send multicast
		if(m_searchIPThreadSendIPC==null)
			m_searchIPThreadSendIPC = new ICatchThreadLanSearchIPSend();
		try
		{
			m_searchIPThreadSendIPC.execute("NetworkVideoTransmitter");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		Log.d(TAG, "Start multicast");
		if( mIPDialog != null  )
			mIPDialog.show();
    }
	protected void Initialize() 
	{
		mName = (EditText)findViewById(R.id.text_name);
		mHost = (EditText)findViewById(R.id.text_host);
		mPort = (EditText)findViewById(R.id.text_port);
		mUser = (EditText)findViewById(R.id.text_user);
		mPassword = (EditText)findViewById(R.id.text_password);
		mMethod = (Spinner)findViewById(R.id.spinner_connectmethod);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.device_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mMethod.setAdapter(adapter);
		
		View back = findViewById(R.id.button_back);
		// Back stops both searches and waits 500 ms on the UI thread before finishing with
		// RESULT_OK.
		back.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View v) {
				if(m_searchIPThreadSend!=null)
		    		m_searchIPThreadSend.doStopThread();
				if(m_searchIPThreadSendIPC!=null)
		    		m_searchIPThreadSendIPC.doStopThread();
				try
				{
					Thread.sleep(500);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				DVRInformationActivity.this.setResult(Activity.RESULT_OK);
				DVRInformationActivity.this.finish();
			}
		});
		
		View save = findViewById(R.id.button_save);
		save.setOnClickListener(new OnClickListener () {
			@Override
			public void onClick(View view) 
			{
				// An empty port silently takes the default; host and user are then required, and
				// if either is empty the alert is shown and nothing is saved.
				if( mPort.getText().toString().length() == 0)
					mPort.setText(m_sPortDefault);
				if((mHost.getText().toString().length() == 0) || (mUser.getText().toString().length() == 0)) {
					Alert();
				} else {

                    setResult(mMode, new Intent());

                    BridaVexApplication dvrApplication = (BridaVexApplication) getApplication();
                    Uri uri = dvrApplication.getURI();
                    // Modes other than 1 and 3 write nothing but still finish with mMode as the
                    // result code.
                    if (mMode == 1) {
                        getContentResolver().insert(uri, GenDateBaseContentItem(Save()));
                    } else if (mMode == 3) {
                        Uri _uri = ContentUris.withAppendedId(uri, mId);
                        getContentResolver().update(_uri, GenDateBaseContentItem(Save()), null, null);
                    }
                    if (m_searchIPThreadSend != null)
                        m_searchIPThreadSend.doStopThread();
                    if (m_searchIPThreadSendIPC != null)
                        m_searchIPThreadSendIPC.doStopThread();
                    finish();
                }
			}
		});
		
		View delete = findViewById(R.id.button_delete);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setMessage(R.string.confirmDeleteRecord)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						BridaVexApplication dvrApplication = (BridaVexApplication)getApplication();
						Uri uri = dvrApplication.getURI();
						uri = ContentUris.withAppendedId(uri, mId);
						getContentResolver().delete(uri, null, null);
						// Result code 2 tells the caller that the row was deleted.
						DVRInformationActivity.this.setResult(2);
						if(m_searchIPThreadSend!=null)
				    		m_searchIPThreadSend.doStopThread();
						if(m_searchIPThreadSendIPC!=null)
				    		m_searchIPThreadSendIPC.doStopThread();
						finish();						
					}})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}})
				.show();
			}
		});
		
		View  clear = findViewById(R.id.button_clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears only the text fields; the spinner keeps its selection.
				mName.setText("");
				mHost.setText("");
				mPort.setText("");
				mUser.setText("");
				mPassword.setText("");
			}
		});
		
		View  qrcode = findViewById(R.id.button_qrcode);
		qrcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Without the camera permission it asks first, and onRequestPermissionsResult
			    // opens the scanner only if permission is granted.
			    int checkSelfPermission = ContextCompat.checkSelfPermission(DVRInformationActivity.this, android.Manifest.permission.CAMERA);
                if(checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DVRInformationActivity.this, new String[] {android.Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
                } else {
                    gotoCameraActivity();
                }
            }
		});
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == REQUEST_PERMISSION_CODE && permissions.length > 0) {
            // Only the first grant result is checked, which matches the single permission
            // requested.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                gotoCameraActivity();
            }
        }
    }

    private void gotoCameraActivity() {
        // The action is prefixed with this app's package name, so the scanner must be registered
        // under that action; its result comes back to onActivityResult under REQUEST_QRCODE.
        String action = getPackageName() + ".com.google.zxing.client.android.SCAN";
        Intent intent = new Intent(action);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, REQUEST_QRCODE);
    }

	protected void Load(Bundle bundle)
	{
		mMode = bundle.getInt("mode");
		// Any mode other than 1 or 3 leaves the form blank and the title unchanged.
		switch(mMode)
		{
		case 1:
			((TextView)findViewById(R.id.title)).setText(R.string._new);
			findViewById(R.id.button_delete).setVisibility(View.GONE);
			break;
		case 3:
			mId = bundle.getInt("_id");
			mName.setText(bundle.getString("name"));
			mHost.setText(bundle.getString("host"));
			mPort.setText(bundle.getString("port"));
			mUser.setText(bundle.getString("user"));
			mPassword.setText(bundle.getString("password"));

			// Falls back to DVR unless the stored method maps to DVR or ONVIF; other DeviceType
			// values also select DVR.
			int selected = DeviceType.DVR.getId();
			String sMethod = bundle.getString("method");
			if(sMethod != null && sMethod.length() != 0) {
				DeviceType type = DeviceType.fromString(sMethod);
				switch(type) {
					case DVR:
					case ONVIF:
						selected = type.getId();
						break;
				}
			}
			
			mMethod.setSelection(selected);
			
			((TextView)findViewById(R.id.title)).setText(R.string.edit);
			break;
		}
	}
	
	/**
	 * Packs the form under the same keys that Load reads and that GenDateBaseContentItem copies.
	 * The method is stored as the spinner's display text, and the uuid is always set to an empty
	 * string.
	 */
	protected Bundle Save()
	{
		Bundle bundle = new Bundle();
		bundle.putString("name", mName.getText().toString());
		bundle.putString("host", mHost.getText().toString());
		bundle.putString("port", mPort.getText().toString());
		bundle.putString("user", mUser.getText().toString());
		bundle.putString("password", mPassword.getText().toString());
		Log.d(TAG, "..................= " + mMethod.getSelectedItem().toString());
		bundle.putString("method", mMethod.getSelectedItem().toString());
		bundle.putString("uuid","");
		return bundle;
	}
	
	protected void Alert()
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.error));
		dialog.setMessage(getResources().getString(R.string.msg_empty_dvr_info_field));
		dialog.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}
	
	/**
	 * Copies each bundle key into a column of the same name for insert or update.
	 */
	protected ContentValues GenDateBaseContentItem(Bundle bundle)
	{
		ContentValues values = new ContentValues();

		values.put("name", bundle.getString("name"));
		values.put("host", bundle.getString("host"));
		values.put("port", bundle.getString("port"));
		values.put("user", bundle.getString("user"));
		values.put("password", bundle.getString("password"));
		values.put("method", bundle.getString("method"));
		values.put("uuid",bundle.getString("uuid")) ;
		return values;
	}
	
	@Override
	public void doNotification(Intent intent)
	{
		Intent notify = new Intent(this, BridaVexActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing BridaVexActivity and removes activities
		// stacked above it.
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		notify.putExtra("_id", intent.getStringExtra("_id"));
		
		notify.putExtra("user", intent.getStringExtra("user"));
		notify.putExtra("password", intent.getStringExtra("password"));
		notify.putExtra("host", intent.getStringExtra("host"));
		notify.putExtra("port", intent.getStringExtra("port"));
		String sMethod = intent.getStringExtra("method");
		// A missing or empty method falls back to the R.string.connectDVR text.
		if(sMethod == null || sMethod.equals(""))
			notify.putExtra("method", getResources().getString(R.string.connectDVR));
		else
			notify.putExtra("method", sMethod);
		
		notify.putExtra("NSender", getComponentName().getShortClassName());
		// A notification with no "NId" forwards -1.
		notify.putExtra("NId", intent.getIntExtra("NId", -1));
		
		startActivity(notify);
	}
}

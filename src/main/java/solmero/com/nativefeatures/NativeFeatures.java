package solmero.com.nativefeatures;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used for invoking such features as host discovery via UDP broadcasts or multicasts.
 * In adition to that it also handles WiFi connection procedure and other tasks such as camera permissions, device settings etc.
 */
public class NativeFeatures
{
    /**
     * Whatever we are returning to the caller, it will become PluginMessage. This is our way of returning information from android code, very basic.
     */
	public static class PluginMessage
	{
		public int msgType;
		public Object additionalData;
		public PluginMessage(int type, Object additionalData)
		{
			msgType = type;
			this.additionalData = additionalData;
		}
	}
    /**
     * Main message queue, read through HasMessage() / GetFirstMessage().
     * Messages from the async queue are moved here in Update().
     */
    private static ArrayDeque<PluginMessage> m_msgQueue;
    /**
     * Async message queue. Filled with redirected log messages, guarded by synchronization. Created in Init().
     */
    private static ArrayDeque<PluginMessage> m_asyncMsgQueue;
    /**
     * Current application's context.
     */
    @SuppressLint("StaticFieldLeak")
    static Context m_context;
    /**
     * Current application's activity.
     */
    static Activity m_activity;
    /**
     * Whether logs are enabled.
     */
    private static boolean m_logEnabled = true;
    /**
     * Maximum amount of messages in the message queue. If we put more - ignore them.
     */
    private static final int kMaxMessagesInQueue = 1024;
    /**
     * Host discovery object. Responsible for finding other modules on the network.
     */
    private static HostDiscovery m_hostDiscovery;
    /**
     * Host discovery listener - forwards discovery results to the message queue.
     */
    private static HostDiscovery.HostDiscoveryListener m_hostDiscoveryListener;
    /**
     * WiFi manager is responsible for connecting to specified hotspot / network.
     */
    private static WiFiManagement m_wifiManagement;
    /**
     * WiFi management's listener is responsible for receiving connection results from WiFi manager.
     * It doesn't do anything besides passing data further to the message queue.
     */
    private static WiFiManagement.WiFiManagementListener m_wifiManagementListener;
    /**
     * Whether log output is put into the async message queue instead of the system log.
     */
    private static boolean m_redirectLog;

    /**
     * Whenever android code wants to output some log (or so-called feedback) from it's context - it calls this function with corresponding callback.
     * @param level log level, simply INFO, WARNING or ERROR
     * @param tag some TAG to separate out specific logs (can be just whatever)
     * @param message the message we want to output
     */
	static void Log( LogLevel level, String tag, String message )
	{
		if ( !m_logEnabled )
			return;

		if( m_redirectLog )
		{
			// Produces, for example, "[Warning] WiFi: timeout". The level is printed with its enum
			// constant name.
			String msg = "[" + level.toString() + "] " + tag + ": " + message;

			int type = kMsgTypeEvtOutputLogInfo;
			switch ( level )
			{
				case Warning:	type = kMsgTypeEvtOutputLogWarning;	break;
				case Error:		type = kMsgTypeEvtOutputLogError;		break;
				default:		type = kMsgTypeEvtOutputLogInfo;		break;
			}

			// Log() may be called from any thread, so the async queue is only touched under its
			// own lock. Its 1024 limit is checked separately from the main queue's.
			synchronized ( m_asyncMsgQueue )
			{
				if ( m_asyncMsgQueue.size() < kMaxMessagesInQueue )
					m_asyncMsgQueue.add( new PluginMessage( type, msg ) );
			}
		}
		else
		{
			switch ( level )
			{
				case Info:		{Log.i( tag, message ); break;}
				case Warning:	{Log.w( tag, message ); break;}
				case Error:		{Log.e( tag, message ); break;}
				default:
					break;
			}
		}
	}

	public enum LogLevel
	{
		Info,
		Warning,
		Error
	}

    /**
     * Initialize the whole class. Creates modules for working with network discovery and WiFi networks.
     * Subscribe for messages from different network modules.
     *
     * @param context current application's context
     */
	public static void Init( Context context, Activity activity, boolean logEnabled, boolean asyncLog )
	{
		// The application context is stored so the static field does not hold on to an Activity.
		// The activity itself is kept separately for permission requests and the settings screen.
		m_context = context.getApplicationContext();
		m_activity = activity;

        m_msgQueue = new ArrayDeque<>();
        m_asyncMsgQueue = new ArrayDeque<>();
        m_logEnabled = logEnabled;
        m_redirectLog = asyncLog;

        m_hostDiscovery = new HostDiscovery();
		m_hostDiscovery.Init();
		m_hostDiscoveryListener = new HostDiscovery.HostDiscoveryListener() {
			@Override
			public void OnHostDiscoveryResult(boolean bSuccess, HashMap<InetAddress, HostDiscovery.HostData> discoveredHosts ) {
				// Copies the map's values into an array in HashMap iteration order, so the order
				// is not stable. An empty map still posts a zero-length array.
				HostDiscovery.HostData [] hosts = new HostDiscovery.HostData[discoveredHosts.size()];
				int hostIndex = 0;
				Iterator<HostDiscovery.HostData> iter = discoveredHosts.values().iterator();
				while ( iter.hasNext() )
				{
					hosts[hostIndex++] = iter.next();
				}

                AddMessage(kMsgTypeEvtSearchHostsResult, hosts);
			}
		};
		m_hostDiscovery.AddListener( m_hostDiscoveryListener );

		m_wifiManagement = new WiFiManagement();
		m_wifiManagement.Init();
		m_wifiManagementListener = new WiFiManagement.WiFiManagementListener()
		{
			@Override
			public void OnWiFiConnectionResult( WiFiManagement.WiFiAPAssociationResult res )
			{
				AddMessage( kMsgTypeEvtWiFiConnectionResult, res );
			}
			@Override
			public void OnWiFiDisconnected()
			{
				AddMessage( kMsgTypeEvtWiFiDisconnected, null );
			}
			@Override
			public void OnWiFiConnected()
			{
				AddMessage( kMsgTypeEvtWiFiConnected, null );
			}
		};
		m_wifiManagement.AddListener( m_wifiManagementListener );

		// Locks are taken last, after both network modules exist. A false result is ignored here.
		InitLocks();
	}

    /**
     * Update the class, i.e. move async messages into the main queue, update host discovery and WiFi management, check pending camera permission requests.
     */
	public static void Update()
	{
		// we might accumulate some logs / messages from different threads so let's put all of it synchronously
		synchronized ( m_asyncMsgQueue )
		{
			// addAll does not apply kMaxMessagesInQueue, so the main queue can grow past the limit
			// when both queues are near full. The copy and clear happen under one lock, so a log
			// added from another thread is either moved now or kept for the next Update().
			m_msgQueue.addAll( m_asyncMsgQueue );
			m_asyncMsgQueue.clear();
		}

        // process network detection
		m_hostDiscovery.Update();
        // process wifi management
		m_wifiManagement.Update();

        // check if we are asking for camera permission and it's ready to be checked
		if ( bCamPermissionInProgress )
		{
			// Polled each Update() while the system dialog is up. The flag is cleared once an
			// answer is determined, so exactly one message is posted for it.
			int res = CheckCameraPermission();
			if ( res != kPermissionResultNotDetermined )
			{
				bCamPermissionInProgress = false;
				if ( res == kPermissionResultAllowed )
				{
                    AddMessage( kMsgTypeEvtCameraPermissionGranted, null );
				}
				else
				{
                    AddMessage( kMsgTypeEvtCameraPermissionDenied, null );
				}
			}
		}
	}

    /**
     * Check if there are any messages in the queue. To be put in the while( something = HasMessage() ) construction like in C++.
     * @return true if there are any messages in the queue
     */
	public static boolean HasMessage()
	{
		return m_msgQueue.size() > 0;
	}

    /**
     * Retrieve the first message in the queue. To be put in the while ( something = GetFirstMessage );
     * @return the first message, or null if the queue is empty
     */
	public static PluginMessage GetFirstMessage()
	{
		// Messages come out in FIFO order. Returns null instead of throwing when the queue is
		// empty.
		if ( m_msgQueue.isEmpty() )
			return null;
		return m_msgQueue.remove();
	}

	/**
	 * Enables native Android WiFiManager locks
	 */
	public static WifiManager.MulticastLock s_mcLock;
	public static WifiManager.WifiLock s_wLock;
	public static boolean InitLocks()
	{
		try
		{
			// Below API 19 no lock is created, yet the method still reports true.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			{
				WifiManager wm = (WifiManager)m_context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );

				if ( wm == null )
				{
					return false;
				}

                // Without a multicast lock, Wi-Fi may drop incoming multicast and broadcast
                // packets, which host discovery depends on.
                s_mcLock = wm.createMulticastLock( "Solmero Multicast Lock" );
                s_mcLock.acquire();

                s_wLock = wm.createWifiLock ( WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Solmero Wifi Lock" );
                s_wLock.acquire();
			}
		}
		catch( Exception e )
		{
			return false;
		}

		return true;
	}

    /**
     * Store new data in the message queue for later retrieval through GetFirstMessage().
     * @param type message type, sort of a data label!
     * @param obj additional data, might be anything
     */
	protected static void AddMessage( int type, Object obj )
	{
		// Messages never carry null data. An empty Object stands in when there is no payload.
		if ( obj == null )
			obj = new Object();

		// Once 1024 messages are waiting, new ones are silently dropped until the caller drains
		// the queue.
		if ( m_msgQueue.size() < kMaxMessagesInQueue )
			m_msgQueue.add( new PluginMessage( type, obj ) );
	}

	// API HERE

    /**
     * Search for other devices on the LAN using UDP broadcast or multicast.
     * @param port destination UDP for scannintg
     * @param c_MessageToSend specific ordered array of bytes that should be sent for discovery
     */
	public static boolean SearchForHosts( int port, byte[] c_MessageToSend )
	{
		return m_hostDiscovery.SearchForHosts( port, c_MessageToSend );
	}
	public static boolean StopSearchingForHosts()
	{
		return m_hostDiscovery.StopSearch();
	}

	public static boolean AssociateWithWiFiAP( String accessPointSSID, String password )
	{
		return m_wifiManagement.AssociateWithWiFiAP( accessPointSSID, password );
	}

	public static boolean AssociateWithWiFiAPBSSID( String bssid, String password )
	{
		return m_wifiManagement.AssociateWithWiFiAPBSSID( bssid, password );
	}
    public static boolean DisconnectFromAP()
    {
        return m_wifiManagement.Disconnect();
    }

	public static boolean IsWiFiEnabled()
	{
		return m_wifiManagement.IsWiFiEnabled();
	}

	public static boolean IsConnectedViaWiFi()
	{
		return m_wifiManagement.IsConnectedViaWiFi();
	}

	public static WiFiManagement.WiFiNetworkInformation GetCurrentNetworkInformation()
	{
		return m_wifiManagement.GetCurrentNetworkInfo();
	}

	public static boolean EnableWiFi()
    {
        return m_wifiManagement.EnableWiFi();
    }

	public static void Vibrate( long miliseconds, int milisecondsInterval )
	{
		Vibrator v = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate( miliseconds );
	}

	// camera functionality
	public static final int kPermissionResultNotDetermined = 0;
	/**
	 * Allowed and NotAllowed have the same values, 8 and 9, as the camera permission granted and
	 * denied message types.
	 */
	public static final int kPermissionResultAllowed = 8;
	public static final int kPermissionResultNotAllowed = 9;

	static boolean bCamPermissionInProgress = false;

	public static final int kMsgTypeEvtSearchHostsResult = 1;
	public static final int kMsgTypeEvtWiFiConnectionResult = 2;
	public static final int kMsgTypeEvtWiFiDisconnected = 3;
	public static final int kMsgTypeEvtOutputLogInfo = 4;
	public static final int kMsgTypeEvtOutputLogWarning = 5;
	public static final int kMsgTypeEvtOutputLogError = 6;
	public static final int kMsgTypeEvtWiFiConnected = 7;
	public static final int kMsgTypeEvtCameraPermissionGranted = 8;
	public static final int kMsgTypeEvtCameraPermissionDenied = 9;

	@TargetApi( Build.VERSION_CODES.M )
	public static int CheckCameraPermission()
	{
		// check if we have camera permission
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			int permissionCheck = ContextCompat.checkSelfPermission( m_context, Manifest.permission.CAMERA);

			switch ( permissionCheck )
			{
				case PackageManager.PERMISSION_GRANTED:
					return kPermissionResultAllowed;
				// A denial with no rationale to show falls through to the default branch and is
				// reported as not determined. CheckOrRequestCameraPermission() then requests the
				// permission again instead of posting a denial.
				case PackageManager.PERMISSION_DENIED:
					if ( ActivityCompat.shouldShowRequestPermissionRationale( m_activity, Manifest.permission.CAMERA ) )
					{
						return kPermissionResultNotAllowed;
					}
                default:
                    break;
			}

			// permission not determined
			return kPermissionResultNotDetermined;
		}

		return kPermissionResultAllowed;
	}

	@TargetApi( Build.VERSION_CODES.M )
	public static int CheckOrRequestCameraPermission()
	{
		// check if we have camera permission
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			int res = CheckCameraPermission();

			if ( res == kPermissionResultNotDetermined )
			{
				// Request code 1 is not read back here. The outcome is found by polling
				// CheckCameraPermission() from Update() while bCamPermissionInProgress is set.
				ActivityCompat.requestPermissions( m_activity, new String[]{ Manifest.permission.CAMERA }, 1 );
				bCamPermissionInProgress = true;
			}
			else if ( res == kPermissionResultAllowed )
			{
				AddMessage( kMsgTypeEvtCameraPermissionGranted, null );
			}
			else if ( res == kPermissionResultNotAllowed )
			{
				AddMessage( kMsgTypeEvtCameraPermissionDenied, null );
			}

			return res;
		}
		else
		{
			// Below API M, runtime permission does not apply, so a grant is posted immediately and
			// Allowed is returned.
			AddMessage( kMsgTypeEvtCameraPermissionGranted, null );
		}

		return kPermissionResultAllowed;
	}

	@TargetApi( Build.VERSION_CODES.M )
	public static void OpenDeviceSettings()
	{
		// Below API M nothing happens. HasOpenDeviceSettingsCapability() reports the same
		// condition.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			Intent i = new Intent();
			i.setAction( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
			i.setData( Uri.fromParts( "package", m_activity.getPackageName(), null ) );
			m_activity.startActivity( i );
		}
	}

	public static boolean HasOpenDeviceSettingsCapability()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	@TargetApi( Build.VERSION_CODES.KITKAT_WATCH )
	public static int GetFrontFacingCameraOrientation()
	{
		// Below Lollipop the legacy Camera API is used; camera2 is used from Lollipop on. The
		// else-if condition always holds when this one does not.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP )
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			int numCameras = Camera.getNumberOfCameras();
			for ( int i = 0; i < numCameras; i++ )
			{
				Camera.getCameraInfo( i, info );
				if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
				{
					return info.orientation;
				}
			}
		}
		else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
		{
			// using the camera2 API here
			try
			{
				CameraManager cm = (CameraManager)m_context.getSystemService( Context.CAMERA_SERVICE );
				String[] cameras = cm.getCameraIdList();
				for ( int id = 0; id < cameras.length; ++id )
				{
					CameraCharacteristics characteristics = cm.getCameraCharacteristics( cameras[id] );
					if ( characteristics.get( CameraCharacteristics.LENS_FACING ) == CameraCharacteristics.LENS_FACING_FRONT )
					{
						return characteristics.get( CameraCharacteristics.SENSOR_ORIENTATION );
					}
				}
			}
			catch ( CameraAccessException e )
			{
			}
		}

		// -1 means no front-facing camera was found or camera2 access failed. Otherwise the sensor
		// orientation is given in degrees.
		return -1;
	}

	public static int GetDeviceDefaultOrientation() {

		WindowManager windowManager =  (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);

		// This is the current display rotation, not a fixed natural orientation. For example,
		// ROTATION_90 gives 90, and an unrecognised value gives 0.
		int rotation = windowManager.getDefaultDisplay().getRotation();

		int res = 0;
		switch ( rotation )
		{
			case Surface.ROTATION_0: res = 0; break;
			case Surface.ROTATION_180: res = 180; break;
			case Surface.ROTATION_270: res = 270; break;
			case Surface.ROTATION_90: res = 90; break;
			default:
				break;
		}

		return res;
	}

	public static DhcpInfo GetDHCPInfo()
	{
		WifiManager wm = (WifiManager)m_context.getApplicationContext().getSystemService( Context.WIFI_SERVICE );

		return wm.getDhcpInfo();
	}

	/**
	 * For example, 0x0100A8C0 gives {0xC0, 0xA8, 0x00, 0x01}. The byte cast keeps only the low 8
	 * bits, so sign extension from the shift has no effect.
	 */
	static byte[] extractBytes ( int ip ) {
		// least significant byte first
		byte[] result = new byte[4];
		for ( int i=0; i<4; i++) {
			byte b = (byte)( ip >> (i*8) );
			result[i] = b;
		}
		return result;
	}

	/**
	 * For example, 0x0100A8C0 gives {0x01, 0x00, 0xA8, 0xC0}, which is the reverse of
	 * extractBytes().
	 */
	static byte[] extractReverseBytes( int ip ) {
		// most significant byte first
		byte[] result = new byte[4];
		for (int i=0; i<4; i++) {
			byte b = (byte)( ip >> (i*8) );
			result[3-i] = b;
		}
		return result;
	}

	public static boolean HasWiFiAPAssociationCapability()
    {
        return true;
    }

	public static int MeaningOfLife()
	{
		return 42;
	}
}

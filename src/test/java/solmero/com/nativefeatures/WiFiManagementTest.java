/*
 * Tests WiFi association, disconnection and status through NativeFeatures against Robolectric's
 * WifiManager and ConnectivityManager shadows. A test starts an attempt and then plays the
 * system's part: CompleteOn sets the connection info, broadcasts the supplicant state and calls
 * each registered network callback, and Frame collects what Update queued. A finished attempt
 * yields kMsgTypeEvtWiFiConnectionResult carrying a WiFiAPAssociationResult. Only one attempt runs
 * at a time, so a test that leaves the plug-in busy must run frames before starting another.
 */
package solmero.com.nativefeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solmero.com.nativefeatures.NativeFeaturesTest.Frame;
import static solmero.com.nativefeatures.NativeFeaturesTest.Types;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith( RobolectricTestRunner.class )
public class WiFiManagementTest
{
	private Application m_app;
	private WifiManager m_wm;

	@Before
	public void setUp()
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		m_app = RuntimeEnvironment.getApplication();
		m_wm = (WifiManager) m_app.getSystemService( Context.WIFI_SERVICE );
		NativeFeatures.Init( activity, activity, false, false );
	}

	/** The device is on the network netId, named ssid, with the given DHCP lease. */
	private void ConnectDevice( int netId, String ssid )
	{
		// Makes the device look already joined: netId and ssid in a COMPLETED connection, an RSSI
		// of -52, and a /24 lease on 192.168.1.x. The addresses are stored as little-endian ints,
		// so the low byte is the first octet.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf( info ).setNetworkId( netId );
		shadowOf( info ).setSSID( ssid );
		shadowOf( info ).setRssi( -52 );
		shadowOf( info ).setSupplicantState( SupplicantState.COMPLETED );
		shadowOf( m_wm ).setConnectionInfo( info );
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x2A01A8C0;	// 192.168.1.42
		dhcp.netmask = 0x00FFFFFF;		// 255.255.255.0
		dhcp.gateway = 0x0101A8C0;		// 192.168.1.1
		shadowOf( m_wm ).setDhcpInfo( dhcp );
	}

	private void BroadcastSupplicantState( SupplicantState state )
	{
		// SupplicantState is both Parcelable and Serializable, so the cast picks the Parcelable
		// overload of putExtra. Idling the main looper delivers the broadcast to registered
		// receivers before the method returns.
		m_app.sendBroadcast( new Intent( WifiManager.SUPPLICANT_STATE_CHANGED_ACTION ).putExtra( WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	/** The supplicant completes on netId and the WiFi network becomes available; returns the messages that follow. */
	private List<NativeFeatures.PluginMessage> CompleteOn( int netId )
	{
		// The connection info is updated before the broadcast, so a receiver reading
		// getConnectionInfo during delivery already sees netId and COMPLETED.
		shadowOf( m_wm.getConnectionInfo() ).setNetworkId( netId );
		shadowOf( m_wm.getConnectionInfo() ).setSupplicantState( SupplicantState.COMPLETED );
		BroadcastSupplicantState( SupplicantState.COMPLETED );
		ConnectivityManager cm = (ConnectivityManager) m_app.getSystemService( Context.CONNECTIVITY_SERVICE );
		// Iterates over a copy, so a callback that unregisters itself during onAvailable cannot
		// change the list mid-loop.
		for ( ConnectivityManager.NetworkCallback callback : List.copyOf( shadowOf( cm ).getNetworkCallbacks() ) )
			callback.onAvailable( ShadowNetwork.newInstance( 100 ) );
		return Frame();
	}

	private static boolean Success( NativeFeatures.PluginMessage message )
	{
		// Checking the type first means a wrong message fails the assertion instead of throwing
		// ClassCastException on the cast.
		assertEquals( NativeFeatures.kMsgTypeEvtWiFiConnectionResult, message.msgType );
		return ( (WiFiManagement.WiFiAPAssociationResult) message.additionalData ).success;
	}

	@Test
	public void associateBySSIDAddsTheNetworkAndReportsSuccess()
	{
		assertTrue( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );

		// The added network is the only configured one. Its SSID and key are stored inside double
		// quotes, the form WifiConfiguration uses for a text SSID and passphrase, with WPA_PSK key
		// management.
		WifiConfiguration added = m_wm.getConfiguredNetworks().get( 0 );
		assertEquals( "\"Lobby\"", added.SSID );
		assertEquals( "\"secret12\"", added.preSharedKey );
		assertTrue( added.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.WPA_PSK ) );
		assertTrue( shadowOf( m_wm ).isNetworkEnabled( added.networkId ) );

		// Completion on the added network gives two messages in order: connected first, then a
		// successful result.
		List<NativeFeatures.PluginMessage> messages = CompleteOn( added.networkId );
		assertEquals( NativeFeatures.kMsgTypeEvtWiFiConnected, messages.get( 0 ).msgType );
		assertTrue( Success( messages.get( 1 ) ) );
	}

	/** Robolectric's reconnect() needs an SSID to connect; a device's takes a network keyed by BSSID alone. */
	@Implements( WifiManager.class )
	public static class ShadowBSSIDWifiManager extends ShadowWifiManager
	{
		/**
		 * Returning true lets a network that has a BSSID but no SSID be started here; nothing
		 * joins until CompleteOn.
		 */
		@Implementation
		protected boolean reconnect() { return true; }
	}

	/**
	 * The shadow above replaces reconnect for this test only.
	 */
	@Test
	@Config( shadows = ShadowBSSIDWifiManager.class )
	public void associateByBSSIDKeysTheNetworkByBSSID()
	{
		assertTrue( NativeFeatures.AssociateWithWiFiAPBSSID( "02:00:00:12:34:56", "secret12" ) );

		WifiConfiguration added = m_wm.getConfiguredNetworks().get( 0 );
		// The BSSID is stored as given, without quotes, and the SSID stays null.
		assertEquals( "02:00:00:12:34:56", added.BSSID );
		assertNull( added.SSID );

		List<NativeFeatures.PluginMessage> messages = CompleteOn( added.networkId );
		assertEquals( NativeFeatures.kMsgTypeEvtWiFiConnected, messages.get( 0 ).msgType );
		assertTrue( Success( messages.get( 1 ) ) );
	}

	@Test
	public void attemptIsRefusedWhileOneRunsAndFailsOnAnotherNetwork()
	{
		// While the first attempt runs, both SSID and BSSID attempts are refused and add nothing.
		assertTrue( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );
		assertFalse( NativeFeatures.AssociateWithWiFiAP( "Other", "secret12" ) );
		assertFalse( NativeFeatures.AssociateWithWiFiAPBSSID( "02:00:00:12:34:56", "secret12" ) );

		int added = m_wm.getConfiguredNetworks().get( 0 ).networkId;
		// Completing on a different id (added + 1) still gives connected then a result, but the
		// result reports failure because the device joined some other network.
		List<NativeFeatures.PluginMessage> messages = CompleteOn( added + 1 );
		assertEquals( List.of( NativeFeatures.kMsgTypeEvtWiFiConnected, NativeFeatures.kMsgTypeEvtWiFiConnectionResult ), Types( messages ) );
		assertFalse( Success( messages.get( 1 ) ) );
	}

	@Test
	public void alreadyConnectedSSIDSucceedsAtOnce()
	{
		// The device is already on "Lobby", so no network is added, and the next frame holds only
		// a successful result, with no connected event.
		ConnectDevice( 4, "Lobby" );
		assertTrue( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );

		assertTrue( m_wm.getConfiguredNetworks().isEmpty() );
		List<NativeFeatures.PluginMessage> messages = Frame();
		assertEquals( 1, messages.size() );
		assertTrue( Success( messages.get( 0 ) ) );
	}

	@Test
	public void noConnectionWithinTenSecondsFails() throws InterruptedException
	{
		// The timeout runs on wall-clock time, so the test really waits. The 15 s cap ends the
		// loop; if nothing arrived by then, messages.get(0) throws.
		long start = System.currentTimeMillis();
		assertTrue( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );

		List<NativeFeatures.PluginMessage> messages = Frame();
		while ( messages.isEmpty() && System.currentTimeMillis() - start < 15000 )
		{
			Thread.sleep( 100 );
			messages = Frame();
		}
		// The failure must come no earlier than k_timeout_ms after the attempt started.
		assertTrue( System.currentTimeMillis() - start >= WiFiManagement.k_timeout_ms );
		assertFalse( Success( messages.get( 0 ) ) );
	}

	@Test
	public void disconnectRemovesTheNetworkAndRestoresThePreviousOne()
	{
		// "Home" on id 7 is the network the device was on before the attempt.
		ConnectDevice( 7, "Home" );
		assertTrue( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );
		int added = m_wm.getConfiguredNetworks().get( 0 ).networkId;
		CompleteOn( added );

		// Disconnect undoes the attempt: the added network is removed, and 7, the previous
		// network, is the last one enabled.
		assertTrue( NativeFeatures.DisconnectFromAP() );
		assertTrue( m_wm.getConfiguredNetworks().isEmpty() );
		assertEquals( 7, (int) shadowOf( m_wm ).getLastEnabledNetwork().first );
	}

	@Test
	public void failedStartIsReportedOnceAndDisconnectKeepsSavedNetworks()
	{
		// A saved network that the plug-in did not add; the test expects it to survive
		// DisconnectFromAP.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		int homeId = m_wm.addNetwork( home );
		// From here on addNetwork fails, so the attempt cannot start.
		shadowOf( m_wm ).setAddNetworkFailure();

		// A failed start returns false and still queues exactly one failed result for the next
		// frame.
		assertFalse( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );
		List<NativeFeatures.PluginMessage> messages = Frame();
		assertEquals( 1, messages.size() );
		assertFalse( Success( messages.get( 0 ) ) );

		// Disconnect returns true even with nothing of its own to remove, and it leaves Home
		// configured.
		assertTrue( NativeFeatures.DisconnectFromAP() );
		assertEquals( homeId, m_wm.getConfiguredNetworks().get( 0 ).networkId );
	}

	@Test
	public void wifiStatusAndEnablingWiFi()
	{
		assertTrue( NativeFeatures.HasWiFiAPAssociationCapability() );
		// Not connected until ConnectDevice sets a COMPLETED connection.
		assertFalse( NativeFeatures.IsConnectedViaWiFi() );
		ConnectDevice( 4, "Lobby" );
		assertTrue( NativeFeatures.IsConnectedViaWiFi() );

		m_wm.setWifiEnabled( false );
		assertFalse( NativeFeatures.IsWiFiEnabled() );
		// In the shadow, EnableWiFi turns WiFi on at once but leaves the attempt state machine
		// busy.
		assertTrue( NativeFeatures.EnableWiFi() );
		assertTrue( NativeFeatures.IsWiFiEnabled() );
		// the state machine is busy until Update() brings it back to idle
		assertFalse( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );
		// Two frames pass before a new attempt is accepted.
		Frame();
		Frame();
		assertTrue( NativeFeatures.AssociateWithWiFiAP( "Lobby", "secret12" ) );
	}

	@Test
	public void networkInformationComesFromTheConnectionAndDHCP()
	{
		// With no connection, an information object still comes back, with isConnected false,
		// rather than null.
		assertFalse( NativeFeatures.GetCurrentNetworkInformation().isConnected );

		ConnectDevice( 4, "Lobby" );
		WiFiManagement.WiFiNetworkInformation info = NativeFeatures.GetCurrentNetworkInformation();
		assertTrue( info.isConnected );
		assertTrue( info.isValid );
		assertEquals( "Lobby", info.SSID );
		// The dotted addresses come from the little-endian ints set in ConnectDevice, for example
		// 0x2A01A8C0 becomes 192.168.1.42.
		assertEquals( "192.168.1.42", info.ip );
		assertEquals( "255.255.255.0", info.subnetMask );
		assertEquals( "192.168.1.1", info.gateway );
		assertEquals( -52, info.RSSI );
		// GetDHCPInfo is expected to equal what the WifiManager reports.
		assertEquals( m_wm.getDhcpInfo(), NativeFeatures.GetDHCPInfo() );
	}

	@Test
	public void supplicantDisconnectedGives3()
	{
		// With no attempt running, a DISCONNECTED broadcast gives only a disconnected event, with
		// no result message.
		BroadcastSupplicantState( SupplicantState.DISCONNECTED );
		assertEquals( List.of( NativeFeatures.kMsgTypeEvtWiFiDisconnected ), Types( Frame() ) );
	}
}

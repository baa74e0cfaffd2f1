package solmero.com.nativefeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs inside the stand-in LAN (stubs/lan/run.sh), which gives LAN_ADDRESS, LAN_PORT and LAN_PEERS.
 */
@RunWith( RobolectricTestRunner.class )
public class HostDiscoveryTest
{
	private static final byte[] k_payload = "WHO-IS-THERE".getBytes( StandardCharsets.UTF_8 );
	private int m_port;

	@Before
	public void setUp() throws Exception
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		// The first flag false keeps log lines out of the queue, so frames carry only plug-in
		// events.
		NativeFeatures.Init( activity, activity, false, false );
		m_port = Integer.parseInt( System.getenv( "LAN_PORT" ) );

		// the device's DHCP lease is on the stand-in LAN
		byte[] addr = InetAddress.getByName( System.getenv( "LAN_ADDRESS" ) ).getAddress();
		DhcpInfo dhcp = new DhcpInfo();
		// Builds ipAddress little-endian, the byte order DhcpInfo uses, as in EngineExample.
		for ( int i = 0; i < 4; i++ )
			dhcp.ipAddress |= ( addr[i] & 0xff ) << ( i * 8 );
		shadowOf( (WifiManager) RuntimeEnvironment.getApplication().getSystemService( Context.WIFI_SERVICE ) ).setDhcpInfo( dhcp );
	}

	/** Frames until the search result comes; returns each host's payload by its address. */
	private static Map<String, String> SearchResult() throws InterruptedException
	{
		// Gives up after 1000 frames, at least 16 s of sleeping, and throws AssertionError, so a
		// lost result fails the test instead of hanging it.
		for ( int frame = 0; frame < 1000; frame++ )
		{
			for ( NativeFeatures.PluginMessage message : NativeFeaturesTest.Frame() )
			{
				// Only the first result message in a frame is used; anything after it in that
				// frame is dropped.
				if ( message.msgType != NativeFeatures.kMsgTypeEvtSearchHostsResult )
					continue;
				Map<String, String> hosts = new HashMap<>();
				// The map is keyed by address string, so two replies from one address keep only
				// the last payload and never show up as an extra host.
				for ( HostDiscovery.HostData host : (HostDiscovery.HostData[]) message.additionalData )
					hosts.put( host.addr.getHostAddress(), new String( host.data, StandardCharsets.UTF_8 ) );
				return hosts;
			}
			Thread.sleep( 16 );
		}
		throw new AssertionError( "no search result" );
	}

	private static Map<String, String> Peers()
	{
		Map<String, String> peers = new HashMap<>();
		// Each line is split at its first space, so a payload may contain spaces. A line with no
		// space makes substring(0, -1) throw, and an unset LAN_PEERS throws NullPointerException.
		for ( String line : System.getenv( "LAN_PEERS" ).split( "\n" ) )
			peers.put( line.substring( 0, line.indexOf( ' ' ) ), line.substring( line.indexOf( ' ' ) + 1 ) );
		return peers;
	}

	@Test
	public void searchFindsEveryPeerWithItsPayload() throws Exception
	{
		assertTrue( NativeFeatures.SearchForHosts( m_port, k_payload ) );
		assertEquals( Peers(), SearchResult() );
	}

	@Test
	public void replyWithAnotherHeaderIsNotAHost() throws Exception
	{
		assertTrue( NativeFeatures.SearchForHosts( m_port, k_payload ) );
		// Sends from loopback a reply whose first byte, 0x12, is neither the 0x11 inquiry header
		// nor the 0x10 response header. The test expects the result to still equal the peers, so
		// the reply must not be counted.
		try ( DatagramSocket other = new DatagramSocket( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ) ) )
		{
			byte[] reply = { 0x12, 0x7e, 'X' };
			other.send( new DatagramPacket( reply, reply.length, InetAddress.getByName( System.getenv( "LAN_ADDRESS" ) ), m_port ) );
		}
		// Gives the stray datagram time to reach the plug-in's socket before the result is
		// collected.
		Thread.sleep( 300 );
		assertEquals( Peers(), SearchResult() );
	}

	@Test
	public void searchAndStopRulesAndAStoppedSearchStillReports() throws Exception
	{
		// Before any search, stopping returns false, and a fresh HostDiscovery has a null host
		// list, not an empty one.
		assertFalse( NativeFeatures.StopSearchingForHosts() );
		assertNull( new HostDiscovery().GetDiscoveredHosts() );
		// A 1025-byte payload is refused without starting a search, since the next start still
		// succeeds.
		assertFalse( NativeFeatures.SearchForHosts( m_port, new byte[1025] ) );

		assertTrue( NativeFeatures.SearchForHosts( m_port, k_payload ) );
		// A second start while a search is running is refused.
		assertFalse( NativeFeatures.SearchForHosts( m_port, k_payload ) );
		assertTrue( NativeFeatures.StopSearchingForHosts() );
		// A stopped search still reports a result, but it may hold fewer than all peers, so only a
		// subset is checked.
		assertTrue( Peers().keySet().containsAll( SearchResult().keySet() ) );
	}
}

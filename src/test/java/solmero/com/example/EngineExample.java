/*
 * Drives one host search through NativeFeatures the way the engine would, printing what comes back
 * instead of asserting it. It initializes the plug-in on a Robolectric activity and points the
 * emulated WiFi DHCP lease at LAN_ADDRESS. It then starts SearchForHosts with the port and payload
 * system properties. Finally it polls Update and drains the message queue until a search-result
 * message arrives.
 */
package solmero.com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import solmero.com.androidapilibrary.APIPluginClass;
import solmero.com.nativefeatures.HostDiscovery;
import solmero.com.nativefeatures.NativeFeatures;

/**
 * Plays the engine's part for one host search; not part of the test run. Robolectric is the device.
 * Started from the README inside the stand-in LAN (stubs/lan/run.sh), which gives LAN_ADDRESS:
 *   mvn -q test -Dtest=EngineExample -Dport=PORT -Dpayload=TEXT
 */
@RunWith( RobolectricTestRunner.class )
public class EngineExample
{
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		new APIPluginClass().DebugTest();
		// The first flag true also queues log lines, as NativeFeaturesTest shows; the loop below
		// prints them as non-result messages.
		NativeFeatures.Init( activity, activity, true, true );

		// the device's part: its DHCP lease is on the stand-in LAN
		byte[] addr = InetAddress.getByName( System.getenv( "LAN_ADDRESS" ) ).getAddress();
		DhcpInfo dhcp = new DhcpInfo();
		for ( int i = 0; i < 4; i++ )
			dhcp.ipAddress |= ( addr[i] & 0xff ) << ( i * 8 );
		shadowOf( (WifiManager) activity.getApplicationContext().getSystemService( Context.WIFI_SERVICE ) ).setDhcpInfo( dhcp );

		// Without -Dport, parseInt(null) throws NumberFormatException; without -Dpayload, getBytes
		// throws NullPointerException.
		int port = Integer.parseInt( System.getProperty( "port" ) );
		System.out.println( "SearchForHosts: " + NativeFeatures.SearchForHosts( port, System.getProperty( "payload" ).getBytes( StandardCharsets.UTF_8 ) ) );

		boolean searching = true;
		// There is no frame limit, so if a result never arrives this runs until killed.
		while ( searching )
		{
			Thread.sleep( 16 );
			NativeFeatures.Update();
			// Takes every message queued by this Update, so messages that arrive together all
			// print before the next poll.
			while ( NativeFeatures.HasMessage() )
			{
				NativeFeatures.PluginMessage message = NativeFeatures.GetFirstMessage();
				if ( message.msgType == NativeFeatures.kMsgTypeEvtSearchHostsResult )
				{
					// Only a search result carries a HostData array; any other type is printed
					// through its additionalData's string form, such as a log line.
					HostDiscovery.HostData[] hosts = (HostDiscovery.HostData[]) message.additionalData;
					System.out.println( "message " + message.msgType + ": " + hosts.length + " hosts" );
					for ( HostDiscovery.HostData host : hosts )
						System.out.println( "  host " + host.addr.getHostAddress() + " " + new String( host.data, StandardCharsets.UTF_8 ) );
					searching = false;
				}
				else
					System.out.println( "message " + message.msgType + ": " + message.additionalData );
			}
		}
	}
}

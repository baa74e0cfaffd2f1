/*
 * Stand-in LAN peer: one of the devices that answer host discovery on a real network. It is run by
 * stubs/lan/run.sh in a network namespace of its own and is not part of the plug-in.
 *
 * Usage: java Peer PORT PAYLOAD
 * Listens on UDP PORT; each datagram that starts with the inquiry header (0x11 0x7e) is answered
 * with the response header (0x10 0x7e) followed by PAYLOAD, sent to the inquirer's address and port.
 * Any other datagram is ignored.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

public class Peer
{
    public static void main( String[] args ) throws Exception
    {
        byte[] payload = args[1].getBytes( StandardCharsets.UTF_8 );
        byte[] reply = new byte[payload.length + 2];
        reply[0] = 0x10;
        reply[1] = 0x7e;
        System.arraycopy( payload, 0, reply, 2, payload.length );

        try ( DatagramSocket socket = new DatagramSocket( Integer.parseInt( args[0] ) ) )
        {
            socket.setBroadcast( true );
            System.out.println( "listening" );
            byte[] buf = new byte[2048];
            while ( true )
            {
                DatagramPacket inquiry = new DatagramPacket( buf, buf.length );
                socket.receive( inquiry );
                if ( inquiry.getLength() >= 2 && buf[0] == 0x11 && buf[1] == 0x7e )
                    socket.send( new DatagramPacket( reply, reply.length, inquiry.getSocketAddress() ) );
            }
        }
    }
}

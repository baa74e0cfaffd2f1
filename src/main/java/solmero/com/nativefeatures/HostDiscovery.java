/*
 * Finds other devices on the local IPv4 network by UDP broadcast: a search repeatedly broadcasts
 * an advertisement behind an inquiry header and records each sender that replies with a response
 * header, up to ten hosts keyed by address. Two worker threads started by Init park on their own
 * Thread monitors unless the state is SEARCHING; TransitionToState wakes them with notify and
 * stops them with interrupt. The caller runs Init, AddListener and SearchForHosts, then calls
 * Update regularly, which ends the search and, once both workers have parked, returns to IDLE and
 * gives listeners a copy of the hosts.
 */
package solmero.com.nativefeatures;

import android.net.DhcpInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class HostDiscovery
{
    /**
     * Read by both worker threads to decide whether to park, and changed only through
     * TransitionToState.
     */
    private DiscoveryState m_state = DiscoveryState.IDLE;
    private byte[] m_advertisementData = null; /* Data to send while advertising */
    private int m_port = 0; /* Port we're using to discover devices */
    private Thread m_sendThread = null;
    private Thread m_recvThread = null;
    private DatagramSocket m_socket = null; /* Datagram Socket used for broadcasting and receiving */

    private InetAddress m_broadcastAddr = null; /* broadcast address */
    private InetAddress m_selfAddr = null; /* our own IP address */
    /**
     * addr is set when a sender's first response is stored; data holds the payload of its latest
     * response, without the header.
     */
    public class HostData
    {
        public InetAddress addr;
        public byte[] data;
    }

    /**
     * Created per search and null otherwise; the receive thread writes it and the caller's thread
     * reads it, both under a lock on the map itself.
     */
    private HashMap<InetAddress, HostData> m_discoveredHosts; /* Discovered hosts and their other data */


    private DatagramPacket m_broadcastPacket = null; /* Datagram Packet we are sending */
    private long m_startTime = 0; /* Time we started searching for hosts */

    /**
     * Bounds the caller's advertisement payload and sizes the receive buffer.
     */
    private final int k_maxMessageSize 			= 1024; 			/* Max. size of broadcast message (excluding header) */
    private final int k_broadcastInterval_ms	= 500;				/* Broadcast the advertisement data every 500 ms (plus random jitter) */
    private final int k_maxHosts				= 10;				/* Maximum number of hosts in a search */
    private final int k_maxDiscoveryTime_ms		= 10000;			/* Maximum time allowed to perform discovery */
    private final int k_graceDiscoveryTime_ms	= 10;				/* Minimum searching time before stopping once hosts have been found */
    /**
     * Both headers travel as two little-endian bytes ahead of the payload; only the response
     * header marks a packet the receive thread accepts.
     */
    private final short k_inquiryHeader 		= 0x7e11; 	/* Header used to wrap non-answer (Inquiry) packets */
    private final short k_responseHeader 		= 0x7e10; 	/* Header used to wrap answer packets */

    private int m_lastDiscoveredHosts = 0; 							/* When in SEARCHING state, number of discovered hosts on last check */

    private final String k_LogTag = "HostDiscovery";

    /**
     * Created in Init, so AddListener and RemoveListener need Init to have run first.
     */
    private HashSet<HostDiscoveryListener> m_hostDiscoveryListeners;

    private boolean m_isInit = false;

    /**
     * Returns false on a second call; otherwise starts the two worker threads, which park at once
     * because the state is IDLE.
     */
    public boolean Init()
    {
        if(m_isInit)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "Native HostDiscovery already initialized !");
            return false;
        }

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Initializing Native HostDiscovery...");

        /* Ensure we use IPV4 stack ONLY */
        System.setProperty("java.net.preferIPv4Stack", "true");

        m_state = DiscoveryState.IDLE;

        InitDiscoveryThreads();

        m_isInit = true;

        m_hostDiscoveryListeners = new HashSet<HostDiscoveryListener>();

        return true;
    }

    public void AddListener(HostDiscoveryListener listener) { m_hostDiscoveryListeners.add(listener); }
    public void RemoveListener(HostDiscoveryListener listener) {m_hostDiscoveryListeners.remove(listener); };


    /**
     * Called from TransitionToState on the thread running Update, once per finished search, with
     * success true and a copy of the host map, which may be empty.
     */
    interface HostDiscoveryListener
    {
        void OnHostDiscoveryResult(boolean success, HashMap<InetAddress, HostData> hosts);
    }

    /**
     * Meant to be polled by the caller; it is the only place that leaves STOPPING, so without
     * regular calls a search never reports its results.
     */
    public void Update()
    {
        switch(m_state)
        {
            case STOPPING:
            {
                /* Wait until threads are sleeping */
                if(m_sendThread.getState() == Thread.State.WAITING && m_recvThread.getState() == Thread.State.WAITING)
                {
                    /* ok, they're sleeping now */
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Threads are sleeping now -> Transitioning to STOPPED ...");
                    // Thread.sleep shows as TIMED_WAITING and a blocked receive as RUNNABLE, so
                    // both threads read WAITING only once they sit in wait() in their park loops,
                    // after which neither touches the socket or packet that the IDLE transition
                    // discards.
                    if(!TransitionToState(DiscoveryState.IDLE))
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "Unexpected error while transitioning to STOPPED");
                    }
                }
            }
                break;
            case SEARCHING:
            {

                long totalSearchingTime_ms = 0;

                if(System.currentTimeMillis() < m_startTime)
                {
                    totalSearchingTime_ms = (Long.MAX_VALUE - m_startTime) + System.currentTimeMillis();
                }
                else
                {
                    // Example: a start at 1000 and a reading of 1250 give 250 ms, past the 10 ms
                    // grace, so a search that already holds a host stops here.
                    totalSearchingTime_ms = System.currentTimeMillis() - m_startTime;
                }

                int discoveredHosts = 0;

                // The receive thread adds to this map under the same lock.
                synchronized (m_discoveredHosts)
                {
                    discoveredHosts = m_discoveredHosts.size();
                }

                // With a host known the search ends after only the grace period; with none it runs
                // past k_maxDiscoveryTime_ms, e.g. 10001 ms with an empty map gives up, and
                // listeners later get an empty map.
                if(discoveredHosts > 0)
                {
                    if(totalSearchingTime_ms > k_graceDiscoveryTime_ms)
                    {

                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Found " + discoveredHosts +  " in " + totalSearchingTime_ms + " ms. Stopping search and reporting data.");
                        TransitionToState(DiscoveryState.STOPPING);
                    }
                } else if(totalSearchingTime_ms > k_maxDiscoveryTime_ms)
                {
                    /* Give up */
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "No hosts found in " + k_maxDiscoveryTime_ms + " ms. Giving up.");
                    TransitionToState(DiscoveryState.STOPPING);
                }

                m_lastDiscoveredHosts = discoveredHosts;

            }
            break;
            default:
                break;
        }


    }

    /**
     * Returns false, leaving m_state as it was, when asked for the current state or when the
     * SEARCHING setup fails.
     */
    boolean TransitionToState(DiscoveryState newState)
    {
        if(newState == m_state)
        {
            return false;
        }

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Transitioning from " + m_state.toString() + " to " + newState.toString() + " ...");

        switch(newState)
        {
            case SEARCHING:
                /* Get our IP address and broadcast address */
            {

                {
                    try
                    {
                        // A null DHCP result leaves no address to look up, so the search does not
                        // start.
                        DhcpInfo info = NativeFeatures.GetDHCPInfo();
                        if (info == null) {
                            return false;
                        }
                        try


                        {


                            // Looks up the interface carrying the DHCP-assigned address so the
                            // broadcast address and our own address come from the same interface
                            // entry.
                            NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByAddress(NativeFeatures.extractBytes(info.ipAddress)));


                            Iterator<InterfaceAddress> iter = nif.getInterfaceAddresses().iterator();

                            while (iter.hasNext())

                            {

                                InterfaceAddress addr = iter.next();

                                /* Skip addresses without an IPv4 broadcast address */
                                m_broadcastAddr = addr.getBroadcast();
                                // IPv6 entries report no broadcast address and their text form
                                // contains ':'; the first entry passing both checks supplies the
                                // two addresses.
                                if (m_broadcastAddr == null || m_broadcastAddr.getHostAddress().contains(":"))
                                {
                                    continue;
                                }

                                m_selfAddr = addr.getAddress();
                                break;
                            }
                        }
                        catch (IOException e)
                        {
                            return false;
                        }


                        if(m_broadcastAddr == null)
                        {
                            return false;
                        }

                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Got broadcast address " + m_broadcastAddr.toString());

                    }catch (Exception e)
                    {
                        return false;
                    }
                }

                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Initializing HashMap and DatagramPacket with " + m_advertisementData.length + " bytes of data.");

                if(m_advertisementData == null)
                {
                    return false;
                }

                // The stored data already carries the two header bytes, so the bound is 1024
                // payload bytes plus 2: 1026 passes, 1027 fails.
                if(m_advertisementData.length > k_maxMessageSize + 2)
                {
                    return false;
                }

                // A fresh map per search keeps earlier results out; GetDiscoveredHosts returns it
                // from here on.
                m_discoveredHosts = new HashMap<InetAddress, HostData>();
                // The send thread resends this same packet object every round, aimed at the subnet
                // broadcast address on m_port.
                m_broadcastPacket = new DatagramPacket(m_advertisementData, m_advertisementData.length, m_broadcastAddr, m_port);

                // Closes any socket still open before the reference is replaced, so the old one is
                // not left open.
                if(m_socket != null && !m_socket.isClosed())
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Closing previous socket in transition to SEARCHING ...");
                    m_socket.close();
                }

                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Creating new Datagram Socket at port " + m_port + " with " + k_broadcastInterval_ms +  " ms of timeout ...");
                try
                {
                    /* create the socket */
                    m_socket = new DatagramSocket(m_port, m_selfAddr);
                    m_socket.setBroadcast(true);
                    m_socket.setReuseAddress(true);
                    // The 500 ms timeout makes each receive return at least that often, so the
                    // receive thread rechecks m_state and can park after a stop.
                    m_socket.setSoTimeout(k_broadcastInterval_ms);
                }
                catch (SocketException e)
                {
                    /* Not Good */
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "ERROR while creating socket in transition to SEARCHING ( " + e.getMessage() + ")");
                    return false;
                }

                // Set only once the socket exists: a worker that has not parked yet goes straight
                // on to use it, and a failure above leaves the state as it was.
                m_state = DiscoveryState.SEARCHING;

                /* Finally, wake the threads up */
                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Waking threads up ...");

                // Update measures both the grace period and the ten-second limit from this moment.
                m_startTime = System.currentTimeMillis();

                m_lastDiscoveredHosts = 0;

                // Each worker waits on its own Thread object's monitor, so notify must be called
                // while holding that same monitor.
                synchronized (m_recvThread)
                {
                    m_recvThread.notify();
                }

                synchronized (m_sendThread)
                {
                    m_sendThread.notify();
                }

                break; /* DiscoveryState.SEARCHING          */
            }
            case STOPPING:
                // Interrupting breaks a worker out of Thread.sleep or wait with
                // InterruptedException; each catches it, loops back and parks, because m_state is
                // no longer SEARCHING.
                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Interrupting threads ...");
                /* the Recv thread is most likely waiting for data, so let's interrupt it */
                m_recvThread.interrupt();

                /* the send thread, in the other hand, is most likely sleeping */
                m_sendThread.interrupt();
                break;
            case IDLE:
                /* We need to close the socket */
                if(m_socket != null)
                {
                    if(!m_socket.isClosed())
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Closing socket in transition to IDLE ...");
                        m_socket.close();
                    }
                    m_socket = null;
                }
                // Reporting happens only on the way out of STOPPING; every listener receives the
                // same copy.
                if(m_state == DiscoveryState.STOPPING)
                {
                    /* Coming from STOPPING state, we need to clone the Host list and report it back to the listeners */

                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Coming from STOPPING state. Gathering host info and triggering event ....");

                    HashMap<InetAddress, HostData> hostResponses;

                    synchronized (m_discoveredHosts)
                    {
                        // HashMap.clone is shallow: listeners get their own map, but the HostData
                        // objects inside are shared; the original reference is dropped just below.
                        hostResponses = (HashMap<InetAddress, HostData>)m_discoveredHosts.clone();
                    }

                    /* Report clone back to the listeners ! */
                    for (HostDiscoveryListener listener : m_hostDiscoveryListeners )
                    {
                        listener.OnHostDiscoveryResult(true, hostResponses);
                    }

                }
                // Null outside a search, which is how GetDiscoveredHosts tells a caller there is
                // nothing to read.
                m_discoveredHosts = null;
                m_broadcastPacket = null;
                break;
            default:
                break;
        }

        m_state = newState;
        return true;
    }

    /**
     * Both workers loop forever and are only ever parked, never ended; Init runs this once.
     */
    boolean InitDiscoveryThreads()
    {
        m_sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while(true)
                {
                    try
                    {
                        while(true)
                        {
                            synchronized (m_sendThread)
                            {
                                // The loop rechecks the state after every wake, so a wakeup while
                                // the state is not SEARCHING leaves the thread parked.
                                while(m_state != DiscoveryState.SEARCHING)
                                {
                                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(send) Send Thread going to sleep");
                                    m_sendThread.wait();
                                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(send) Send Thread woke up!");
                                }
                            }

                            // m_socket and m_broadcastPacket are read outside the lock, set by
                            // TransitionToState before the state turns SEARCHING; after each send
                            // the thread sleeps 500 ms plus up to 250 ms of jitter, e.g.
                            // Math.random() of 0.4 gives 500 + 0.4*500*0.5 = 600 ms.
                            m_socket.send(m_broadcastPacket);

                            /* Sleep for random amount plus default time */
                            Thread.sleep( (long)(k_broadcastInterval_ms + (Math.random() * k_broadcastInterval_ms * 0.5)));

                        }

                    } catch (IOException e) {
                        // An I/O failure ends only the current round; the outer loop returns the
                        // thread to its park check.
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "(send) ERROR while sending broadcast data (" + e.toString() +")");
                        e.printStackTrace();
                    } catch(InterruptedException e)
                    {
                        // Expected on every stop; the outer loop takes the thread back to wait().
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(send) Thread interrupted");
                    }
                }

            }

        });

        m_recvThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while(true)
                {
                    try
                    {
                        try
                        {
                            while(true)
                            {
                                synchronized (m_recvThread)
                                {
                                    while (m_state != DiscoveryState.SEARCHING)
                                    {
                                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(recv) Recv Thread going to sleep");
                                        m_recvThread.wait();
                                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(recv) Recv Thread woke up!");
                                    }
                                }
                                byte[] recvBuf = new byte[k_maxMessageSize];
                                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);

                                // Blocks up to the socket timeout; the SocketTimeoutException is
                                // caught below and the loop rechecks the state.
                                m_socket.receive(packet);

                                /* check if the packet is good */
                                InetAddress sendersIP = packet.getAddress();

                                // Drops datagrams with no sender, those from our own address, such
                                // as our own broadcasts if they come back to this socket, and any
                                // too short to hold the two-byte header.
                                if(sendersIP == null || sendersIP.equals(m_selfAddr) || packet.getLength() < 2)
                                {
                                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) NULL IP address or no data in packet. Ignoring ...");
                                    continue;
                                }

                                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Recv Thread got " + packet.getLength() + " bytes of data from " + sendersIP.toString() + "!");

                                /* We've got data ! */
                                synchronized (m_discoveredHosts)
                                {
                                    HostData hostData;

                                    // A known host's entry already exists; its stored payload is
                                    // replaced by the newest response below.
                                    if(m_discoveredHosts.containsKey(sendersIP))
                                    {
                                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) " + sendersIP.toString() + " is a KNOWN host.");
                                        hostData = m_discoveredHosts.get(sendersIP);
                                    }
                                    else
                                    {
                                        /* are we out of space in map ? */
                                        if(m_discoveredHosts.size() >= k_maxHosts)
                                        {
                                            NativeFeatures.Log(NativeFeatures.LogLevel.Warning, k_LogTag, "(Recv) " + sendersIP.toString() +  " is a NEW host. But MAX number of hosts (" + k_maxHosts + " reached. Ignoring ...");
                                            // The eleventh and later new senders are dropped, but
                                            // hosts already in the map still get their data
                                            // refreshed.
                                            continue;
                                        }

                                        /* nope */
                                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) " + sendersIP.toString() + " is a NEW host. Registering its IP and data (" + m_discoveredHosts.size() +  " hosts in table )");
                                        // The new HostData enters the map only if this packet
                                        // turns out to be a response; otherwise it is discarded.
                                        hostData = new HostData();
                                    }

                                    // The header is little-endian: bytes 0x10, 0x7e read as
                                    // 0x7e10, the response header, while another searcher's
                                    // inquiry, 0x11 then 0x7e, is rejected.
                                    byte[] infoBytes = packet.getData();

                                    /* Get Header */
                                    short header = (short)( (infoBytes[0] & 0xff) | ((infoBytes[1] << 8) & 0xff00));

                                    /* check if it's a response packet */
                                    if(header == k_responseHeader)
                                    {
                                        /* if it is, copy the data to the host data byte array. Its contents will start at packet + 2 bytes (e.g discarding header) */
                                        hostData.data = new byte[packet.getLength() - 2];
                                        // Payload length is the datagram length minus the header,
                                        // e.g. a 10-byte datagram stores 8 bytes; getLength, not
                                        // the 1024-byte buffer, bounds the copy.
                                        System.arraycopy(packet.getData(), 2, hostData.data, 0, packet.getLength() - 2);
                                        /* Register the host's IP address as well (if not already registered) */
                                        if(hostData.addr == null)
                                        {
                                            // addr is null only for a new HostData, so put runs
                                            // once per host.
                                            hostData.addr = packet.getAddress();
                                            /* add it to the table */
                                            m_discoveredHosts.put(hostData.addr, hostData);
                                        }
                                    }
                                    else
                                    {
                                        /* Different header = invalid packet */
                                        NativeFeatures.Log(NativeFeatures.LogLevel.Warning, k_LogTag, "(Recv) " + sendersIP.toString() + " has sent a packet with the wrong header (" + header + "). Ignoring ...");
                                    }
                                }

                            }
                        }
                        catch (SocketTimeoutException e)
                        {
                            /* receive timed out, keep listening */

                        }

                    }
                    catch (IOException e) {
                        // Any other I/O error, such as receiving on a closed socket, ends only the
                        // inner loop; the outer loop goes back to the park check.
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) I/O Exception: " +  e.getMessage());
                        e.printStackTrace();
                    } catch (InterruptedException e)
                    {
                        // Reached when a stop interrupts the thread while parked in wait(); it
                        // then parks again.
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) Thread interrupted.");
                    }
                }

            }
        });

        try {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Starting threads ...");
            // Started here and never joined; each parks at once because the state is IDLE.
            m_sendThread.start();
            m_recvThread.start();
        }
        catch (Exception e)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "ERROR Starting threads (" + e.getMessage() + ")");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Accepts the request only from IDLE and with a non-null payload of at most 1024 bytes; it
     * returns true even if TransitionToState then fails, so getState tells whether the search
     * began.
     */
    public boolean SearchForHosts(final int port, final byte[] advertisementData)
    {
        if(m_state != DiscoveryState.IDLE)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Can't start searching for hosts while in state " + m_state.toString());
            return false;
        }

        if( advertisementData == null || advertisementData.length > k_maxMessageSize)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Can't start searching for hosts: Invalid advertisementData passed");
            return false;
        }

        // Used both as the local port the socket binds to and as the destination port of the
        // broadcasts.
        m_port = port;

        /* Copy Advertisement Data (wrapped in our Inquiry header) */
        m_advertisementData = new byte[advertisementData.length + 2];
        // Example: 0x7e11 is stored as 0x11 then 0x7e, followed by the caller's bytes, so a 5-byte
        // payload becomes 7 bytes.
        m_advertisementData[0] = (byte)( k_inquiryHeader & 0x00ff);
        m_advertisementData[1] = (byte)( (k_inquiryHeader >> 8) & 0x00ff);

        System.arraycopy(advertisementData, 0, m_advertisementData, 2, advertisementData.length);
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Starting host search ...");
        TransitionToState(DiscoveryState.SEARCHING);

        return true;
    }

    /**
     * Only SEARCHING can be stopped; results still reach listeners only after later Update calls
     * see both threads parked.
     */
    public boolean StopSearch()
    {
        if(m_state != DiscoveryState.SEARCHING)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Can't stop searching for hosts while in state " + m_state.toString());
            return false;
        }

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Stopping host search ...");
        TransitionToState(DiscoveryState.STOPPING);

        return true;
    }

    public final DiscoveryState getState() { return m_state; }


    /**
     * Returns the live map, not a copy; during a search the receive thread keeps writing to it
     * under a lock on the map itself, and it is null outside a search.
     */
    public final HashMap<InetAddress, HostData> GetDiscoveredHosts()
    {
        if(m_discoveredHosts == null)
        {
            return null;
        }
        synchronized (m_discoveredHosts)
        {
            return m_discoveredHosts;
        }

    }


    /**
     * SearchForHosts moves IDLE to SEARCHING, Update or StopSearch move SEARCHING to STOPPING, and
     * Update moves STOPPING back to IDLE.
     */
    enum DiscoveryState
    {
        IDLE,				/* Not working at all */
        SEARCHING,			/* Advertising + listening for responses */
        STOPPING			/* Waiting for the threads to sleep before reporting responses */
    }




}

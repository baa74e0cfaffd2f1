/*
 * Connects the device to a WPA/WPA2 access point through a small state machine that the host must
 * poll with Update(). An association request stores credentials and enters ENABLING_WIFI. Once
 * Wi-Fi reports enabled, it moves to CONNECTING_TO_NETWORK, where DoConnectToWiFi adds or reuses a
 * WifiConfiguration and switches to it. A supplicant-state receiver registered in Init reports the
 * outcome: on COMPLETED it binds the process to the Wi-Fi network and reports success when the
 * connected network id matches the requested one. Failures and a 10-second timeout go through
 * NotifyConnectionResult, which returns the machine to IDLE and tells every listener. Init must
 * run before any other method, because it creates the managers and the listener set.
 */
package solmero.com.nativefeatures;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.List;

// Use this class to associate with WiFi access points
public class WiFiManagement{
    /**
     * A request to ERROR never stores ERROR; TransitionToState sends it straight on to IDLE, so
     * outside callers only see the other three states.
     */
    private enum WiFiManagementState
    {
        IDLE,
        ENABLING_WIFI,
        CONNECTING_TO_NETWORK,
        ERROR
    }

    /**
     * Only supplicant state changes are received, so connect and disconnect events come from
     * association progress, not from IP configuration.
     */
    private static final IntentFilter NETWORK_STATE_CHANGED_FILTER = new IntentFilter();

    public static class WiFiAPAssociationResult
    {
        public boolean success;
    }
    /**
     * OnWiFiConnected and OnWiFiDisconnected fire for every COMPLETED or DISCONNECTED supplicant
     * change, including ones not started here; OnWiFiConnectionResult reports the outcome of an
     * association request.
     */
    public interface WiFiManagementListener
    {
        public void  OnWiFiConnectionResult(WiFiAPAssociationResult result);
        public void OnWiFiDisconnected();
        public void OnWiFiConnected();

    }

    /**
     * The set is iterated directly during callbacks, so a listener must not add or remove
     * listeners from inside a callback, or the fail-fast HashSet iterator throws; adding the same
     * listener twice has no effect.
     */
    private HashSet<WiFiManagementListener> m_wifiManagementListeners;
    WifiManager m_wifiManager;
    ConnectivityManager m_connectivityManager;
    /**
     * Target of the current association; its netId stays -1 until DoConnectToWiFi fills it in, and
     * the receiver and onSuccessfulConnection compare against it.
     */
    WiFiCredentials m_wiFiCredentials = null;
    /**
     * Network that was active before DoConnectToWiFi switched away; disconnect() re-enables it.
     */
    WiFiCredentials m_previousWiFiCredentials = null;
    /**
     * Set on entering ENABLING_WIFI and used by Update as the base for the timeout, which also
     * covers the later CONNECTING_TO_NETWORK phase.
     */
    private long m_startTime;



    ConnectivityManager.NetworkCallback m_networkCallback;

    private class WiFiCredentials
    {
        public int netId = -1;
        public String SSID;
        public String BSSID;
        public String password;
    }

    WiFiManagementState m_state = WiFiManagementState.IDLE;

    static final String k_WiFiTag = "WiFiManagement";
    static final int k_WiFiConnected = 1;
    static final int k_WiFiDisconnected = 0;
    static final int k_timeout_ms = 10000;

    static{
        NETWORK_STATE_CHANGED_FILTER.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    public void Init()
    {
        m_state = WiFiManagementState.IDLE;
        m_wifiManager = (WifiManager)NativeFeatures.m_context.getSystemService(Context.WIFI_SERVICE);
        m_connectivityManager = (ConnectivityManager) NativeFeatures.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_wifiManagementListeners = new HashSet<WiFiManagementListener>();
        m_wiFiCredentials = null;
        m_previousWiFiCredentials = null;

        // Runs on the context's main thread for each supplicant state broadcast and reads and
        // changes the same state that Update and the public methods use.
        m_broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null && action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                    // Listen for wifi state changes
                    if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                        final SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        switch (supplicantState) {
                            case COMPLETED:
                                for (WiFiManagementListener listener : m_wifiManagementListeners)
                                {
                                    listener.OnWiFiConnected();
                                }

                                // On Lollipop and later, success is reported later from a network
                                // callback. On older releases it can be reported at once, which
                                // moves the state to IDLE and skips the check below.
                                onSuccessfulConnection();
                                // A completed association to a network other than the requested
                                // one, for example the old network reconnecting first, is reported
                                // as a failure immediately.
                                if( m_state == WiFiManagementState.CONNECTING_TO_NETWORK )
                                {
                                    WifiInfo currentWifiInfo = m_wifiManager.getConnectionInfo();
                                    if (currentWifiInfo.getNetworkId() != m_wiFiCredentials.netId ) {
                                        NotifyConnectionResult(false);
                                    }
                                }
                                break;
                            case DISCONNECTED:
                                // Handle the disconnected state

                                for (WiFiManagementListener listener : m_wifiManagementListeners)
                                {
                                    listener.OnWiFiDisconnected();
                                }
                                break;
                            default:
                                // Ignore other messages
                        }
                    }
                }
            }
        };
        // The receiver stays registered for the object's lifetime, so the listener callbacks keep
        // firing after an association finishes.
        NativeFeatures.m_context.registerReceiver(m_broadcastReceiver, NETWORK_STATE_CHANGED_FILTER);

    }

    BroadcastReceiver m_broadcastReceiver = null;


    public void AddListener(WiFiManagementListener managementListener){
        m_wifiManagementListeners.add(managementListener);
    }
    public void RemoveListener(WiFiManagementListener managementListener){
        m_wifiManagementListeners.remove(managementListener);
    }
    /**
     * Call this repeatedly; it advances ENABLING_WIFI once the radio is on, drops
     * CONNECTING_TO_NETWORK when credentials were cleared, and enforces the timeout.
     */
    public void Update()
    {
        switch (m_state) {
            // Idle state: do nothing
            case IDLE: break;
            case ENABLING_WIFI:
                if( IsWiFiEnabled()) {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "WiFi is enabled. Connecting to network...");
                    TransitionToState(WiFiManagementState.CONNECTING_TO_NETWORK);
                }
                break;
            case CONNECTING_TO_NETWORK:
                if( m_wiFiCredentials == null )
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "No WiFi network to connect to. Going to IDLE");
                    TransitionToState(WiFiManagementState.IDLE);
                }
                break;
            case ERROR:
                TransitionToState(WiFiManagementState.IDLE);
                break;

        }
        if( m_state != WiFiManagementState.IDLE )
        {
            long endTime = System.currentTimeMillis();
            // If the clock appears to run backwards, the wrap-around formula is used instead.
            // Example: start 1,000 and now 11,500 gives 10,500 ms, which is above 10,000, so the
            // attempt fails.
            long timeConsumed = endTime < m_startTime ? (Long.MAX_VALUE - m_startTime) + endTime : endTime - m_startTime ;
            if( timeConsumed > k_timeout_ms)
            {
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Timed out while connecting to WiFi");
                // Failure leaves the state at IDLE, so the timeout fires only once per attempt.
                NotifyConnectionResult(false);
            }
        }
    }


    /**
     * Performs entry actions for the target state and stores it only if they succeed; nested
     * transitions can leave m_state at a value other than the requested one.
     */
    private boolean TransitionToState(WiFiManagementState state)
    {
        // Returns false for a transition to the current state. The ENABLING_WIFI branch treats
        // false from its nested call as a failure that the nested call has already notified.
        if( state == m_state ) return false;
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Transitioning from " + m_state.toString() + " to " + state.toString() +" ...");
        switch(state)
        {
            case IDLE:      break;
            case ENABLING_WIFI:
                m_startTime = System.currentTimeMillis();
                if( !IsWiFiEnabled() ) {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "WiFi disabled. Trying to enable ...");
                    // A successful request only starts enabling the radio; Update then waits for
                    // WIFI_STATE_ENABLED before connecting.
                    if( !m_wifiManager.setWifiEnabled(true) )
                    {

                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't enable WiFi!");
                        NotifyConnectionResult(false);
                        return false;

                    }
                }
                else {
                    // When the radio is already on, ENABLING_WIFI is never stored; the result of
                    // connecting is returned directly.
                    return TransitionToState(WiFiManagementState.CONNECTING_TO_NETWORK);
                }
                break;
            // With no credentials, the state still becomes CONNECTING_TO_NETWORK, and the next
            // Update returns it to IDLE.
            case CONNECTING_TO_NETWORK:
                if( m_wiFiCredentials != null ) {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Initiating network connection...");
                    if( !DoConnectToWiFi(m_wiFiCredentials) )
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error initiating network connection ...");
                        NotifyConnectionResult(false);
                        return false;
                    }
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Network connection initiated...");
                }
                break;
            // The nested call sets IDLE, and the early return keeps ERROR from being stored; from
            // IDLE the nested call does nothing.
            case ERROR:
                TransitionToState(WiFiManagementState.IDLE);
                return true;
        }
        m_state = state;
        return true;
    }

    public boolean IsWiFiEnabled()
    {
        return m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * COMPLETED means association and authentication finished; it does not show that an IP address
     * was assigned.
     */
    public boolean IsConnectedViaWiFi()
    {
        return m_wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED;
    }



    /**
     * Already enabled returns true at once. If the radio fails to enable, listeners receive a
     * failed connection result. Credentials left from an earlier association are still stored, so
     * the CONNECTING_TO_NETWORK step reconnects to them.
     */
    public boolean EnableWiFi()
    {
        if(!IsWiFiEnabled())
        {
            return TransitionToState(WiFiManagementState.ENABLING_WIFI);
        }
        return true;
    }

    public  boolean AssociateWithWiFiAP(String SSID,String password)
    {

        // Only one association can run at a time; a request made while busy is refused without
        // notifying listeners.
        if( m_state != WiFiManagementState.IDLE )
        {
            return false;
        }
        WiFiNetworkInformation info = GetCurrentNetworkInfo();
        if(info.isValid)
        {
            // Already connected to the requested SSID: listeners get a success result
            // synchronously, before this method returns, and no reconnection happens.
            if( info.isConnected )
            {
                if(info.SSID.equals(SSID))
                {
                    NotifyConnectionResult(true);
                    return true;
                }

            }
        }
        WiFiCredentials credentials = new WiFiCredentials();
        credentials.SSID = SSID;
        credentials.BSSID = null;
        credentials.password = password;
        m_wiFiCredentials = credentials;
        return TransitionToState( WiFiManagementState.ENABLING_WIFI);
    }

    /**
     * Identifies the target by BSSID only; DoConnectToWiFi then writes the BSSID instead of an
     * SSID into the new configuration.
     */
    public boolean AssociateWithWiFiAPBSSID(String BSSID,String password)
    {

        if( m_state != WiFiManagementState.IDLE )
        {
            return false;
        }
        GetCurrentNetworkInfo();
        WiFiCredentials credentials = new WiFiCredentials();
        credentials.BSSID = BSSID;
        credentials.SSID = null;

        credentials.password = password;
        m_wiFiCredentials = credentials;
        return TransitionToState( WiFiManagementState.ENABLING_WIFI);
    }

    public static class WiFiNetworkInformation
    {
        public boolean isConnected;
        public boolean isValid;
        public String ip;
        public String subnetMask;
        public String gateway;
        public int RSSI;
        public String SSID;
    }
    /**
     * When Wi-Fi is off or not associated, the result has isConnected false, isValid true and
     * empty strings; isValid becomes false only when a connected lookup fails or yields no IPv4
     * address.
     */
    public WiFiNetworkInformation GetCurrentNetworkInfo()
    {
        WiFiNetworkInformation info = new WiFiNetworkInformation();
        info.ip = "";
        info.SSID = "";
        info.subnetMask = "";
        info.gateway = "";
        info.RSSI = 0;
        info.isValid = true;
        info.isConnected = (IsWiFiEnabled() && IsConnectedViaWiFi());
        if (info.isConnected)
        {
            WifiInfo currentWifiInfo = m_wifiManager.getConnectionInfo();
            info.RSSI = currentWifiInfo.getRssi();
            info.SSID = currentWifiInfo.getSSID();
            // Falls back to the legacy NetworkInfo extra info when WifiInfo hides or lacks the
            // SSID.
            if(info.SSID.equals("<unknown ssid>") || info.SSID.equals("")){


                ConnectivityManager connManager = (ConnectivityManager) NativeFeatures.m_context.
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(networkInfo != null)
                {
                    info.SSID = networkInfo.getExtraInfo();
                }

            }
            if( info.SSID == null)
            {
                info.SSID = "";
            }

            if( info.SSID.equals("")){

                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't get SSID!");
            }
            else
            {
                // Strips one leading and one trailing double quote, so "\"Home\"" becomes "Home".
                info.SSID = info.SSID.replaceAll( "^\"|\"$", "" );
            }

            DhcpInfo d  = NativeFeatures.GetDHCPInfo();

            try {
                info.gateway =InetAddress.getByAddress(NativeFeatures.extractBytes(d.gateway)).getHostAddress();
                info.subnetMask  = InetAddress.getByAddress(NativeFeatures.extractBytes(d.netmask)).getHostAddress();




            } catch (Exception e) {
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error while getting gateway and subnetMask");
                info.isValid = false;
            }
            // A netmask greater than zero as a signed int means DHCP supplied one, so the DHCP
            // address is used. Otherwise the address and prefix come from the network interface
            // that owns the DHCP address.
            if( d.netmask > 0) {
                try {
                    info.ip = InetAddress.getByAddress(NativeFeatures.extractBytes(d.ipAddress)).getHostAddress();
                    info.subnetMask = InetAddress.getByAddress(NativeFeatures.extractBytes(d.netmask)).getHostAddress();


                } catch (Exception e) {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't get WiFi interface IP address ("+e.getMessage()+")");
                    info.isValid = false;
                }
            }
            else {

                try {

                    // getByInetAddress returns null when no interface holds the address; the
                    // exception that follows is caught below and marks the result invalid.
                    final NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByAddress(NativeFeatures.extractBytes(d.ipAddress)));

                    List<InterfaceAddress> list = nif.getInterfaceAddresses();
                    for (InterfaceAddress addr : list) {
                        info.ip = addr.getAddress().getHostAddress();
                        // IPv6 entries contain ':' and are skipped; the first IPv4 entry supplies
                        // both the address and the mask.
                        if(!info.ip.contains(":"))
                        {
                            // Builds the mask from the prefix length; a prefix of 24 shifts by 8
                            // and gives 0xffffff00.
                            int mask =0xffffffff << (32 - addr.getNetworkPrefixLength());
                            info.subnetMask = InetAddress.getByAddress(NativeFeatures.extractReverseBytes(mask)).getHostAddress();
                            break;
                        }
                        else
                        {
                            info.ip = "";

                        }
                    }
                } catch (Exception e) {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't get WiFi interface IP address ("+e.getMessage()+")");
                    info.isValid = false;
                }

            }

            // Reached with an empty ip when only IPv6 addresses were found.
            if(info.ip.equals(""))
            {
                info.isValid = false;
            }

        }



        return info;
    }

    /**
     * Returns false on any failed step; on success the supplicant broadcast, not this method,
     * decides the final outcome.
     */
    private boolean DoConnectToWiFi(WiFiCredentials wiFiCredentials)
    {
        int netId = -1;
        if( !IsWiFiEnabled()){
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "WiFi not enabled!");

            return false;
        }
        WifiInfo currentWifiInfo = m_wifiManager.getConnectionInfo();
        // Recorded before switching, so disconnect() can return to this network.
        m_previousWiFiCredentials = new WiFiCredentials();
        m_previousWiFiCredentials.SSID = currentWifiInfo.getSSID();
        m_previousWiFiCredentials.netId = currentWifiInfo.getNetworkId();

        // Check if we already have this network configured
        boolean configured = false;
        List<WifiConfiguration> currentlyConfiguredNetworks = m_wifiManager.getConfiguredNetworks();
        int oldPriority = 0;
        // Takes the first configured entry whose quoted SSID matches, and scans every entry for
        // the highest priority.
        for (WifiConfiguration c : currentlyConfiguredNetworks) {
            if (c.SSID != null && c.SSID.equals("\"" + wiFiCredentials.SSID + "\"") && !configured) {
                netId = c.networkId;
                configured = true;
            }
            if (c.priority > oldPriority)
            {
                oldPriority = c.priority;
            }

        }
        boolean needsToCreateNetwork = false;
        if (configured) {
            // If disabling the existing entry succeeds, a fresh configuration is still added and
            // its id replaces netId; the existing id is reused only when disabling fails.
            needsToCreateNetwork = m_wifiManager.disableNetwork(netId);
        }

        if(!configured || needsToCreateNetwork) {
            WifiConfiguration wifiConfig = new WifiConfiguration();

            // Add new config and connect
            if( wiFiCredentials.SSID != null )
            {
                // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes.
                wifiConfig.SSID = "\"" + wiFiCredentials.SSID + "\"";
            }
            else{
                wifiConfig.BSSID = wiFiCredentials.BSSID;
            }
            wifiConfig.preSharedKey = "\"" + wiFiCredentials.password + "\"";

            // Allows WPA-PSK with TKIP or CCMP over both WPA and RSN, covering WPA and WPA2
            // personal networks.
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.networkId = 0;
            // Ranks the new network above every existing one, capped at 99999; a top priority of 3
            // gives 10003, and 95000 gives 99999.
            wifiConfig.priority = Math.min(oldPriority + 10000, 99999);

            netId = m_wifiManager.addNetwork(wifiConfig);
            if (netId < 0) {
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error adding network!");
                return false;
            }
        }
        // Stored so the receiver, onSuccessfulConnection and disconnect() can recognise or remove
        // this network.
        wiFiCredentials.netId = netId;
        m_wifiManager.disconnect();
        // The true argument disables the other configured networks, so the device cannot fall back
        // to them while connecting.
        if( !m_wifiManager.enableNetwork(netId, true) ) {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error enabling new network!!");
            return false;
        }

        if( !m_wifiManager.reconnect() )
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error connecting to new network!!");

            return false;
        }
        return true;
    }

    /**
     * The state changes before listeners run, so a listener may start a new association from
     * inside its callback.
     */
    void NotifyConnectionResult(boolean result)
    {
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "NOTIFY CALLBACK ( "+result+" ) ");
        if( result ) {
            TransitionToState(WiFiManagementState.IDLE);
        }
        else
        {
            TransitionToState(WiFiManagementState.ERROR);
        }
        WiFiAPAssociationResult apsr = new WiFiAPAssociationResult();
        apsr.success = result;
        for(WiFiManagementListener wiFiManagementListener : m_wifiManagementListeners)
        {
            wiFiManagementListener.OnWiFiConnectionResult(apsr);
        }

    }

    /**
     * Success requires the current network id to equal the id stored by DoConnectToWiFi; with no
     * stored credentials it is always false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onSuccessfulConnection() {
        boolean isApConnectionResultSuccess = false;
        if( m_wiFiCredentials != null ) {
            WifiInfo currentWifiInfo = m_wifiManager.getConnectionInfo();
            if (currentWifiInfo.getNetworkId() == m_wiFiCredentials.netId) {
                isApConnectionResultSuccess = true;

            }
        }
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Forcing traffic through WiFi network. Is AP connection result = " + isApConnectionResultSuccess  );
        // A Wi-Fi request callback is registered on each COMPLETED broadcast; its onAvailable
        // binds the process so that traffic uses Wi-Fi even when that network has no internet
        // access.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            final boolean reportSuccess = isApConnectionResultSuccess;
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Clearing the binding first drops any earlier binding before binding to
                        // the new network; on Android M and later this uses bindProcessToNetwork,
                        // and on Lollipop the static setProcessDefaultNetwork.
                        m_connectivityManager.bindProcessToNetwork(null);
                        m_connectivityManager.bindProcessToNetwork(network);

                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    // Unregistering inside the callback makes each registration act only once.
                    m_connectivityManager.unregisterNetworkCallback(this);
                    // Checking the state again means an attempt that already timed out or failed
                    // is not reported twice.
                    if(m_state == WiFiManagementState.CONNECTING_TO_NETWORK && reportSuccess) {
                        NotifyConnectionResult(true);
                    }
                }
            };
            m_connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
        else {

            if (m_state == WiFiManagementState.CONNECTING_TO_NETWORK && isApConnectionResultSuccess) {

                NotifyConnectionResult(true);
            }
        }


    }

    public boolean Disconnect()
    {
        disconnect();
        return true;
    }
    /**
     * Removes the network added for the current association, then reconnects to the network
     * recorded before the switch, if it had a valid id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void disconnect() {
        if (m_wiFiCredentials != null) {
            m_wifiManager.removeNetwork(m_wiFiCredentials.netId);
            if (m_previousWiFiCredentials != null) {
                if(m_wifiManager.disconnect())
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "successfully disconnecting from '" + m_wiFiCredentials.SSID + "'");

                }
                else
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "failed to disconnect from '" + m_wiFiCredentials.SSID + "'");

                }
                if (m_previousWiFiCredentials.netId != -1) {
                    m_wifiManager.enableNetwork(m_previousWiFiCredentials.netId, true);
                }
                m_wifiManager.reconnect();

                m_previousWiFiCredentials = null;
                m_wiFiCredentials = null;
            } else {
                Log.d(k_WiFiTag, "Disconnect called, but never called attemptToConnect");
            }
        }
        // Cleared on every path, so an attempt still in CONNECTING_TO_NETWORK drops to IDLE on the
        // next Update.
        m_wiFiCredentials = null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void DisableCaptivePortalCheck() {
    }



}

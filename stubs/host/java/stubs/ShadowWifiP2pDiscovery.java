package stubs;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's Wi-Fi Direct peer discovery, which Robolectric's WifiP2pManager leaves
 * out (those calls throw there): discoverPeers, stopPeerDiscovery and cancelConnect succeed, and
 * requestPeers serves the peers that a test or a run sets, each answer on the main looper.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {
    private static final List<WifiP2pDevice> PEERS = new ArrayList<>();

    public static void setPeers(WifiP2pDevice... peers) {
        PEERS.clear();
        PEERS.addAll(Arrays.asList(peers));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(PEERS));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}

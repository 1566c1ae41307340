/*
 * Lists the nearby Wi-Fi Direct devices for the parent to pick from. A receiver registered only
 * for peer changes posts to a main-looper handler, which asks the manager for the current peers;
 * showPeers then refills the list. discoverPeers starts the search when the view is created.
 * connectClientDevice builds a WifiP2pConfig for a device, pops this screen and hands the config
 * to the target fragment in a "StartConnection" intent.
 */
package quasavo.com.babymonitor.parent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.util.BaseFragment;
import quasavo.com.babymonitor.wifi.WiFiDirectBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi Direct peers; the one picked is handed to the target fragment to connect to.
 */
public class ParentWiFiDirectListFragment extends BaseFragment {
    /**
     * The parent's phone runs the socket server, so it asks to be the group owner.
     */
    private static final int GROUP_OWNER_INTENT_MAX = 15;

    /**
     * The manager and channel belong to this screen; the channel is initialised on the main
     * looper, so callbacks run on the UI thread.
     */
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private WiFiDirectBroadcastReceiver mReceiver;
    /**
     * Kept parallel to mAdapter: row i of the list shows mPeers.get(i).deviceName, so a clicked
     * position maps to its device.
     */
    private List<WifiP2pDevice> mPeers = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_wifi_direct_list, container, false);
        mAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) view.findViewById(R.id.listViewPeers);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                ((ParentFragment) getTargetFragment()).connectClientDevice(mPeers.get(position));
            }
        });

        mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        mChannel = mManager.initialize(mContext, Looper.getMainLooper(), null);
        mReceiver = new WiFiDirectBroadcastReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages are told apart by the ordinal of
                // WiFiDirectBroadcastReceiver.ActionType; only a peer change is acted on.
                if (msg.what == WiFiDirectBroadcastReceiver.ActionType.ePeersChanged.ordinal()) {
                    mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList peers) {
                            showPeers(peers);
                        }
                    });
                }
            }
        });
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // No listener is passed, so the outcome is not checked here; found peers arrive through
        // the peers-changed broadcast.
        mManager.discoverPeers(mChannel, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContext.unregisterReceiver(mReceiver);
    }

    private void showPeers(WifiP2pDeviceList peers) {
        // Both lists are cleared and refilled in the same order, which keeps item positions
        // aligned with devices after each update.
        mPeers.clear();
        mPeers.addAll(peers.getDeviceList());
        mAdapter.clear();
        for (WifiP2pDevice device : mPeers) {
            mAdapter.add(device.deviceName);
        }
    }

    /**
     * Closes the list and returns the connection request for the device to the target fragment.
     */
    public void connectClientDevice(@NonNull WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // 15 is the top of the 0–15 range for groupOwnerIntent, the strongest request to be group
        // owner.
        config.groupOwnerIntent = GROUP_OWNER_INTENT_MAX;

        getFragmentManager().popBackStack();
        Intent intent = new Intent("StartConnection");
        intent.putExtra("ConnectWiFiConfig", config);
        // WifiP2pConfig is Parcelable, so the whole config travels in the intent as the
        // "ConnectWiFiConfig" extra.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }
}

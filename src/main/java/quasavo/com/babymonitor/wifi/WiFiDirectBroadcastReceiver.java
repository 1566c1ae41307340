/*
 * Turns Wi-Fi P2P system broadcasts into Handler messages, so the code that owns the Handler
 * processes them on that Handler's thread. msg.what holds the ordinal of an ActionType value. arg1
 * or obj carries the P2P state, the NetworkInfo or this device's WifiP2pDevice. Peer-list changes
 * arrive as messages with no payload.
 */
package quasavo.com.babymonitor.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.Logger;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    /**
     * The ordinals are the message codes: eStateChanged 0, ePeersChanged 1, eConnectionChanged 2,
     * eThisDeviceChanged 3. Reordering these constants changes what the handler receives.
     */
    public enum ActionType {
        eStateChanged,
        ePeersChanged,
        eConnectionChanged,
        eThisDeviceChanged,
    }

    private Handler mHandler;

    public WiFiDirectBroadcastReceiver(@NonNull Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each matching branch sends this message exactly once. An action that matches no branch
        // sends nothing.
        Message msg = Message.obtain();
        Logger.d("Action is %s.", action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Forward the Wi-Fi P2P state to the handler
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // If the extra is missing, arg1 carries -1 instead of a real state constant.
            msg.what = ActionType.eStateChanged.ordinal();
            msg.arg1 = state;
            mHandler.sendMessage(msg);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Notify the handler that the peer list changed
            msg.what = ActionType.ePeersChanged.ordinal();
            // No payload is attached; the handler has to fetch the peer list itself.
            mHandler.sendMessage(msg);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
            NetworkInfo network = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // obj is null when the broadcast carries no network info.
            msg.what = ActionType.eConnectionChanged.ordinal();
            msg.obj = network;
            mHandler.sendMessage(msg);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            msg.what = ActionType.eThisDeviceChanged.ordinal();
            msg.obj = thisDevice;
            mHandler.sendMessage(msg);

            // The message is sent even when thisDevice is null; this check guards only the
            // logging.
            if (null != thisDevice) {
                String deviceName = thisDevice.deviceName;
                String deviceStatus = getDeviceStatus(thisDevice.status);

                Logger.d("P2P This Device name: %s, status: %s", deviceName, deviceStatus);
            }
        }
    }

    /**
     * Turns a WifiP2pDevice status constant into a label used only for logging. Any value outside
     * the five known constants gives "Unknown".
     */
    private static String getDeviceStatus(int deviceStatus) {
        String statusString;
        switch (deviceStatus) {
            case WifiP2pDevice.AVAILABLE:
                statusString = "Available";
                break;
            case WifiP2pDevice.INVITED:
                statusString = "Invited";
                break;
            case WifiP2pDevice.CONNECTED:
                statusString = "Connected";
                break;
            case WifiP2pDevice.FAILED:
                statusString = "Failed";
                break;
            case WifiP2pDevice.UNAVAILABLE:
                statusString = "Unavailable";
                break;
            default:
                statusString = "Unknown";
                break;
        }
        return statusString;
    }
}

/*
 * Handles Wi-Fi Direct broadcast events forwarded as messages whose what is an ActionType ordinal,
 * updating the child's status views. A state change shows a status and starts peer discovery when
 * Wi-Fi Direct is enabled; otherwise it offers to turn Wi-Fi on. A connection change compares the
 * new state with mConnectState. Connecting asks for connection info and connects the SocketClient
 * to the group owner's address. Disconnecting closes that connection and rediscovers peers. The
 * context is cast to AppCompatActivity to find views, so it must be an activity, and messages must
 * be handled on its UI thread.
 */
package quasavo.com.babymonitor.child;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.wifi.WiFiDirectBroadcastReceiver;

public class PeerHandler extends Handler {
	/** status parameter */
	enum ConnectState {
		/**
		 * eInitial lasts until the first connection event, so the first disconnect event does not
		 * trigger a disconnect.
		 */
		eInitial,
		eConnected,
		eDisconnected
	}

	private Context mContext;
	private SocketClient mSocket;
	/**
	 * Starts as disabled, so a disconnect before any state event shows the disabled message.
	 */
	private int mWiFiState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;
	private ConnectState mConnectState = ConnectState.eInitial;
	private WifiP2pManager mManager;
	private WifiP2pManager.Channel mChannel;

	PeerHandler(@NonNull Looper looper,
				@NonNull Context context,
				@NonNull SocketClient socket,
				@NonNull WifiP2pManager manager,
				@NonNull WifiP2pManager.Channel channel) {
		super(looper);

		mContext = context;
		mSocket = socket;
		mManager = manager;
		mChannel = channel;
	}

	@Override
	public void handleMessage(Message msg) {
		// Matched by ordinal, so the sender must put ActionType.ordinal() in what.
		if (msg.what == WiFiDirectBroadcastReceiver.ActionType.eStateChanged.ordinal()) {
			execStateChanged(msg.arg1);
		} else if (msg.what == WiFiDirectBroadcastReceiver.ActionType.eConnectionChanged.ordinal()) {
			execConnectionChanged(msg);
		} else if (msg.what == WiFiDirectBroadcastReceiver.ActionType.eThisDeviceChanged.ordinal()) {
			WifiP2pDevice device = (WifiP2pDevice)msg.obj;

			// A device event with no device object is ignored.
			if (device != null) {
				TextView textName = (TextView)((AppCompatActivity)mContext).findViewById(R.id.textClientName);
				textName.setText(device.deviceName);
			}
		}
	}

	private void execStateChanged(int wiFiState) {
		TextView textStatus = (TextView)((AppCompatActivity)mContext).findViewById(R.id.textClientStatus);

		mWiFiState = wiFiState;

		if (wiFiState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
			textStatus.setText(R.string.child_wifi_state_initial_message);

			// Discovery starts as soon as Wi-Fi Direct reports enabled.
			discoverPeersWrapper();
		} else {
			textStatus.setText(R.string.child_wifi_state_disable_message);

			new AlertDialog.Builder(mContext)
					.setTitle(R.string.child_wifi_available_message)
					.setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The Yes button turns on Wi-Fi through WifiManager. The No button
							// only closes the dialog.
							WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

							if (wifiManager != null) {
								wifiManager.setWifiEnabled(true);
							}
						}
					})
					.show();
		}
	}

	private void execConnectionChanged(@NonNull Message msg) {
		NetworkInfo networkInfo = (NetworkInfo)msg.obj;
		boolean isConnected = networkInfo.isConnected();

		TextView textStatus = (TextView)((AppCompatActivity)mContext).findViewById(R.id.textClientStatus);

		/** rediscover peers if previous state is connected and current state is disconnected */
		if (!isConnected && mConnectState == ConnectState.eConnected) {
			if (mWiFiState == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				textStatus.setText(R.string.child_wifi_state_disconnect_message);

				discoverPeersWrapper();
			} else {
				textStatus.setText(R.string.child_wifi_state_disable_message);
			}
			// The control connection is closed whether or not Wi-Fi Direct is still enabled.
			mSocket.disconnectOnetimeThread();
		} else if (isConnected && mConnectState != ConnectState.eConnected) {
			textStatus.setText(R.string.child_wifi_state_connect_message);

			/** connect socket to the group owner */
			mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
				@Override
				public void onConnectionInfoAvailable(WifiP2pInfo info) {
					// The child always connects to the group owner's address.
					mSocket.connectOnetimeThread(info.groupOwnerAddress.getHostAddress());
				}
			});
		}

		// Updated after both branches so that each event is compared with the previous one.
		mConnectState = isConnected ? ConnectState.eConnected : ConnectState.eDisconnected;
	}

	private void discoverPeersWrapper() {
		// The outcome is only logged. A failed discovery is not retried here.
		mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Logger.d("success.");
			}

			@Override
			public void onFailure(int errorCode) {
				Logger.d("fail.");
			}
		});
	}
}

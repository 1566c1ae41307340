/*
 * Runs the parent screen of a Wi-Fi Direct baby monitor: it starts, binds to and stops
 * ServerCommunicationService, passes button presses to the bound service, and shows the status,
 * battery, picture and remaining-time callbacks that come back through the listener interface.
 * Control runs from the Wi-Fi Direct list fragment's result, which asks for a peer connection, to
 * the connection-changed broadcast, which starts and binds the service, to onServiceConnected,
 * which registers this fragment as the listener. mServiceBinder is the shared link to the service;
 * button and lifecycle code checks it for null, and it is set to null before each unbindService.
 * View updates from the listener callbacks are posted to a main-looper Handler. Alerts and
 * abnormalities wake the activity, show a popup and start a sound or vibration alarm, and closing
 * that popup stops the alarm and releases the wake lock.
 */
package quasavo.com.babymonitor.parent;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import quasavo.com.babymonitor.MainActivity;
import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.parent.service.ServerCommunicationService;
import quasavo.com.babymonitor.util.AdController;
import quasavo.com.babymonitor.util.BaseFragment;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.MusicLibrary;
import quasavo.com.babymonitor.util.SharedMemory;
import quasavo.com.babymonitor.wifi.WiFiDirectBroadcastReceiver;

import java.util.Locale;

/**
 * Registered with the bound service as its listener, so the service reports connection, status,
 * pictures, battery, time and alerts through the overridden callbacks below.
 */
public class ParentFragment extends BaseFragment implements ServerCommunicationService.IServerCommunicationServiceListener {
    /**
     * Request codes given to child fragments through setTargetFragment; onActivityResult switches
     * on them. They are instance fields, not static, but their values are fixed.
     */
    public final int REQUEST_CODE_PARENT_FRAGMENT_WIFI_DIRECT = 0;
    public final int REQUEST_CODE_PARENT_FRAGMENT_SETTING = 1;
    /**
     * Bundle key for the serialized AdController read in onCreateView and passed on to the
     * settings fragment under the same key.
     */
    public static final String ARG_AD_OBJECT = "AD_OBJECT";
    public static final String ARG_PREV_FRAGMENT = "PREV_FRAGMENT";
    public static final String ARG_WIFI_DIRECT_STATE = "WIFI_DIRECT_STATE";
    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private BroadcastReceiver mReceiver;
    private Vibrator mVibrator;
    /**
     * Held from an alert until the alert popup is dismissed; null whenever no lock is held, which
     * the dismiss listener and finalize check before releasing.
     */
    private PowerManager.WakeLock mWakelock;

    /**
     * The child fragment most recently pushed, or this fragment once onResume finds the service
     * running; connectClientDevice forwards only when it is the Wi-Fi Direct list.
     */
    private Fragment mCurrentFragment;
    private AdController mAdController;
    /**
     * Loading popup shown while a Wi-Fi Direct connection is requested; closed by dismissPopup
     * when the connect request fails or when the service reports the connection is done.
     */
    private PopupWindow mNoticePopupWindow;

    /**
     * 90 * 60 * 1000 = 5,400,000 ms (1 h 30 min) for long mode; the normal mode below is 15 * 60 *
     * 1000 = 900,000 ms.
     */
    private static final long MONITORING_TIME_MS_LONG_MODE = 90 * 60 * 1000;
    private static final long MONITORING_TIME_MS_NORMAL_MODE = 15 * 60 * 1000;

    /**
     * Compared by ordinal with the value SharedMemory stores, so reordering the constants changes
     * which alarm a saved setting selects; eOnlyPopup matches neither branch of startAlarm, so
     * only the popup appears.
     */
    public enum AlarmType {eMusic, eVibration, eOnlyPopup};

    /**
     * The service object returned by the binder's getService in onServiceConnected; null while
     * this fragment is not bound.
     */
    ServerCommunicationService mServiceBinder;

    /**
     * Gets the vibrator and the P2P manager, opens a channel whose callbacks run on the main
     * looper, then removes any group, pending connection and discovery so pairing starts from
     * nothing.
     */
    @Override
    public void execAttach(Context context) {
        super.execAttach(context);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mManager != null) {
            mChannel = mManager.initialize(mContext, Looper.getMainLooper(), null);
        }
        disconnectWiFiDirect();
    }

    /**
     * Builds the screen with the control buttons hidden unless already connected, and pushes the
     * peer list on top when the service is not running so the user picks a device first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("");
        Bundle args = getArguments();
        if (args != null) {
            mAdController = (AdController) args.getSerializable(ARG_AD_OBJECT);
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_parent, container, false);
        initialEvent(view);
        // At creation mServiceBinder is usually still null, so isConnected is false here and the
        // controls stay hidden until execConnected runs initialButton again.
        initialButton(view);
        initialTextView(view);

        // Registers the two alert sounds that startAlarm later plays by resource id.
        MusicLibrary.getInstanse().setup(mContext, new int[]{R.raw.alert_baby, R.raw.alert_error});
        ((AppCompatActivity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // サービスが停止中の場合、接続先選択画面へ遷移
        if (!isServiceWorking(mContext)) {
            transitionWiFiDirectList();
        }
        return view;
    }

    /**
     * Gives the root view focus in touch mode so its key listener sees the back key before the
     * activity does.
     */
    private void initialEvent(View view) {
        // キーイベントをこのフラグメントで受け取る
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // キーリスナーの設定
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int type;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The down event of the back key is consumed as well, so the dialog opens once
                    // on release and the activity never handles the back press itself.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    // Dialogを表示させ、アプリを終了するか確認する
                    type = isConnected()? R.string.parent_disconnect_close_message : R.string.parent_close_message;
                    // Answering yes finishes the activity, which makes onDestroy take its
                    // disconnect path and stop the service.
                    new AlertDialog.Builder(mContext)
                            .setTitle(type)
                            .setPositiveButton(R.string.common_yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((AppCompatActivity) mContext).finish();
                                        }
                                    })
                            .setNegativeButton(R.string.common_no, null)
                            .show();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Sets visibility and listeners for the settings, monitor, camera, light and speaker buttons;
     * it runs at creation and again from execConnected, replacing the listeners each time, and the
     * visibility is computed once per call.
     */
    private void initialButton(View view) {
        if (view == null) {
            Logger.w("view is null.");
            return;
        }
        // For example a status of eConnected or eMonitoring gives VISIBLE, while eConnecting,
        // eAlarmError or no bound service gives INVISIBLE.
        int visible = (isConnected())? View.VISIBLE : View.INVISIBLE;
        view.setBackgroundColor(Color.WHITE);
        view.findViewById(R.id.buttonParentSetting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The settings fragment is added over this one on the back stack, with this
                // fragment as target so its result comes back to onActivityResult with request
                // code 1.
                mCurrentFragment = new ParentSettingFragment();
                Bundle args = new Bundle();
                args.putSerializable(ARG_AD_OBJECT, mAdController);
                mCurrentFragment.setArguments(args);
                mCurrentFragment.setTargetFragment(ParentFragment.this, REQUEST_CODE_PARENT_FRAGMENT_SETTING);
                getFragmentManager()
                        .beginTransaction()
                        .addToBackStack(null)
                        .add(R.id.fragment_container, mCurrentFragment)
                        .commit();
            }
        });
        view.findViewById(R.id.toggleButtonParentMonitorStartStop).setVisibility(visible);
        ((ToggleButton) view.findViewById(R.id.toggleButtonParentMonitorStartStop))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // 監視開始・停止ボタン処理
                        if (isChecked) {
                            // onResume calls setChecked(true) when the service is already
                            // monitoring, which fires this listener; this check keeps that from
                            // starting monitoring again and showing another ad.
                            if (!isMonitoring()) {
                                startMonitor(view);
                                mAdController.showInterstitialAd();
                            }
                        } else {
                            // Runs for any uncheck, including ones made by code such as the
                            // abnormality handler's setChecked(false).
                            stopMonitor(view);
                            mAdController.showInterstitialAd();
                        }
                    }
                });
        view.findViewById(R.id.toggleButtonCamera).setVisibility(visible);
        ((ToggleButton) view.findViewById(R.id.toggleButtonCamera))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // カメラON/OFFボタン処理
                        if (isChecked) {
                            if (mServiceBinder != null) {
                                mServiceBinder.startCamera();
                            }
                            // The light toggle is shown only while the camera is on and hidden
                            // when it is turned off.
                            view.findViewById(R.id.toggleButtonCameraLight)
                                    .setVisibility(View.VISIBLE);
                        } else {
                            if (mServiceBinder != null) {
                                mServiceBinder.stopCamera();
                            }
                            view.findViewById(R.id.toggleButtonCameraLight)
                                    .setVisibility(View.INVISIBLE);
                        }
                    }
                });
        // The light starts hidden whatever the connection state; only the camera toggle reveals
        // it.
        view.findViewById(R.id.toggleButtonCameraLight).setVisibility(View.INVISIBLE);
        ((ToggleButton) view.findViewById(R.id.toggleButtonCameraLight))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // ライトON/OFF処理
                        if (isChecked) {
                            if(mServiceBinder != null) {
                                mServiceBinder.startCameraLight();
                            }
                        } else {
                            if(mServiceBinder != null) {
                                mServiceBinder.stopCameraLight();
                            }
                        }
                    }
                });
        view.findViewById(R.id.toggleButtonSpeaker).setVisibility(visible);
        ((ToggleButton) view.findViewById(R.id.toggleButtonSpeaker))
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (mServiceBinder != null) {
                                mServiceBinder.startSound();
                            }
                        } else {
                            if (mServiceBinder != null) {
                                mServiceBinder.stopSound();
                            }
                        }
                    }
                });
    }

    /**
     * Turns off camera, light and speaker when the screen pauses, touching only toggles that are
     * on; the monitor toggle is left alone, so monitoring keeps running while paused.
     * setChecked(false) also fires each toggle's listener.
     */
    private void stopFunctionForOnPause(@NonNull AppCompatActivity activity) {
        ToggleButton toggleButton = (ToggleButton) activity.findViewById(R.id.toggleButtonCamera);
        if (toggleButton.isChecked()) {
            toggleButton.setChecked(false);
            if (mServiceBinder != null) {
                mServiceBinder.stopCamera();
            }
        }
        toggleButton = (ToggleButton) activity.findViewById(R.id.toggleButtonCameraLight);
        if (toggleButton.isChecked()) {
            toggleButton.setChecked(false);
            if (mServiceBinder != null) {
                mServiceBinder.stopCameraLight();
            }
        }
        toggleButton = (ToggleButton) activity.findViewById(R.id.toggleButtonSpeaker);
        if (toggleButton.isChecked()) {
            toggleButton.setChecked(false);
            if (mServiceBinder != null) {
                mServiceBinder.stopSound();
            }
        }
    }

    /**
     * Alert popup whose dismiss listener is the one place where the alarm stops, the wake lock is
     * released and the service is told to release its alarm. Outside touches do not close it, so
     * the close button does.
     */
    private void showPopupWindow(@NonNull String message) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.parent_popup, null);
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) popupWindow.dismiss();
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                stopAlarm();
                if (mWakelock != null) {
                    mWakelock.release();
                    mWakelock = null;
                }
                if (mServiceBinder != null){
                    mServiceBinder.releaseAlarm();
                }
            }
        });
        ((TextView)view.findViewById(R.id.textViewParentPopupMessage)).setText(message);
        popupWindow.setContentView(view);
        // 300 dp is converted to pixels, e.g. 600 px at density 2.0.
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        popupWindow.setWindowLayoutMode(sizePx, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(sizePx);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The monitor toggle only supplies a window to attach to; Gravity.CENTER with zero offsets
        // puts the popup in the middle of the screen.
        popupWindow.showAtLocation(((AppCompatActivity) mContext).findViewById(R.id.toggleButtonParentMonitorStartStop), Gravity.CENTER, 0, 0);
    }

    /**
     * Same layout as the alert popup but with no dismiss listener, so closing it stops nothing; it
     * is returned so the caller can close it later.
     */
    private PopupWindow showNoticePopup(@NonNull String message) {
        final PopupWindow popupWindow = new PopupWindow(mContext);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.parent_popup, null);
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow.isShowing()) popupWindow.dismiss();
            }
        });
        ((TextView)view.findViewById(R.id.textViewParentPopupMessage)).setText(message);
        popupWindow.setContentView(view);
        int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        popupWindow.setWindowLayoutMode(sizePx, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(sizePx);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.showAtLocation(((AppCompatActivity) mContext).findViewById(R.id.toggleButtonParentMonitorStartStop), Gravity.CENTER, 0, 0);
        return popupWindow;
    }

    /**
     * Hides settings while monitoring, starts the service timer with 5,400,000 ms in long mode or
     * 900,000 ms otherwise, then clears the long-mode flag so it applies to one run only.
     */
    private void startMonitor(@NonNull View view) {
        view.findViewById(R.id.buttonParentSetting).setVisibility(View.INVISIBLE);
        if (mServiceBinder != null) {
            long monitorTimeMs = SharedMemory.getInstance().getIsLongTimeMode()? MONITORING_TIME_MS_LONG_MODE : MONITORING_TIME_MS_NORMAL_MODE;
            mServiceBinder.startMonitor(monitorTimeMs);
        }
        // The flag is cleared even when no service is bound and nothing was started.
        SharedMemory.getInstance().setIsLongTimeMode(false);
    }

    /**
     * Stops monitoring in the service if bound and shows the settings button again; the view
     * passed in is searched for that button.
     */
    private synchronized void stopMonitor(@NonNull View view) {
        if (mServiceBinder != null) {
            mServiceBinder.stopMonitor();
        }
        view.findViewById(R.id.buttonParentSetting).setVisibility(View.VISIBLE);
    }

    /**
     * Sets the placeholder battery text, shows the full duration of the selected mode (0:15:00 in
     * normal mode) and shows the disconnected status.
     */
    private void initialTextView(View view) {
        ((TextView) view.findViewById(R.id.textViewChildBattery)).setText(getString(R.string.monitor_child_battery, getString(R.string.monitor_child_battery_no)));
        viewRemainTime(SharedMemory.getInstance().getIsLongTimeMode()? MONITORING_TIME_MS_LONG_MODE : MONITORING_TIME_MS_NORMAL_MODE);
        ((TextView) view.findViewById(R.id.textViewStatus)).setText(getString(R.string.monitor_status_disconnect));
    }

    /**
     * Closing the screen for good (the back key's dialog finishes the activity) disconnects. A
     * screen that is only made anew lets the running service go to the new one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity().isFinishing()) {
            disconnectService();
        } else if (mServiceBinder != null) {
            mServiceBinder = null;
            // Only the binding is dropped; the service keeps running for the next instance of the
            // screen to bind in onResume.
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Runs when the object is garbage collected and repeats the teardown: service, wake lock,
     * vibration and Wi-Fi Direct group.
     */
    @Override
    protected void finalize() {
        Logger.v("");
        if (mServiceBinder != null) {
            disconnectService();
        }
        if (mWakelock != null) {
            mWakelock.release();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        disconnectWiFiDirect();
    }

    /**
     * Removes the listener first so no callbacks reach this fragment while the service closes,
     * then unbinds before stopService so no binding from this fragment keeps the service alive.
     */
    public void disconnectService() {
        if (mServiceBinder != null) {
            mServiceBinder.unregisterListener();
            mServiceBinder.close();
            mServiceBinder = null;
            mContext.unbindService(mConnection);
            mContext.stopService(new Intent(mContext, ServerCommunicationService.class));
        }
    }

    /**
     * Connection used by every bindService and unbindService call in this class; the unbind calls
     * pass the same object.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.d("");
            ServerCommunicationService.ServerCommunicationBinder serviceBinder = (ServerCommunicationService.ServerCommunicationBinder) service;
            // The binder is cast to the service's own binder type, so this works only for a
            // binding within the same process.
            mServiceBinder = serviceBinder.getService();
            // リスナの登録
            mServiceBinder.registerListener(ParentFragment.this);
            // When binding to a service that is already connected, this refreshes the buttons and
            // the status now instead of waiting for onConnecting.
            if (isConnected()) {
                execConnected();
                onStatusChanged(mServiceBinder.getStatus());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.d("");
            // Called when the service's process is lost; unbinding here drops the connection, so
            // the system will not call onServiceConnected again if the service comes back.
            if (mServiceBinder != null) {
                mServiceBinder = null;
                mContext.unbindService(mConnection);
            }
        }
    };

    /**
     * Restores the screen when the service is already running: marks the monitor toggle, hides
     * settings, and binds if this instance is not bound yet; then registers for Wi-Fi Direct
     * broadcasts.
     */
    @Override
    public void onResume() {
        Logger.v("");
        super.onResume();

        if (isServiceWorking(mContext)) {
            // isMonitoring is false while mServiceBinder is null, so this restore takes effect
            // only when this instance is already bound.
            if (isMonitoring()) {
                ((ToggleButton) ((AppCompatActivity) mContext).findViewById(R.id.toggleButtonParentMonitorStartStop)).setChecked(true);
                ((AppCompatActivity) mContext).findViewById(R.id.buttonParentSetting).setVisibility(View.INVISIBLE);
            }
            // Setting this fragment as current stops connectClientDevice from forwarding to a list
            // fragment that is no longer on top.
            mCurrentFragment = this;
            if (mServiceBinder != null) {
                onStatusChanged(mServiceBinder.getStatus());
            } else {
                // A screen made anew over the running service binds to it; onServiceConnected
                // then shows its state.
                mContext.bindService(new Intent(mContext, ServerCommunicationService.class), mConnection, Context.BIND_AUTO_CREATE);
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // A new receiver is made on each resume and unregistered in onPause, so the two calls must
        // stay paired.
        mReceiver = new WiFiDirectBroadcastReceiver(new ConnectionHandler(mContext.getMainLooper()));
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * Handles messages from WiFiDirectBroadcastReceiver on the main looper; msg.what is an
     * ActionType ordinal. A state change only logs, while a connection change starts and binds the
     * service or drops and stops it.
     */
    class ConnectionHandler extends Handler {
        ConnectionHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WiFiDirectBroadcastReceiver.ActionType.eStateChanged.ordinal()) {
                if (msg.arg1 == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    Logger.d("discoverPeers");
                }
            } else if (msg.what == WiFiDirectBroadcastReceiver.ActionType.eConnectionChanged.ordinal()) {
                NetworkInfo networkInfo = (NetworkInfo) msg.obj;
                boolean isConnect = networkInfo.isConnected();
                Logger.d("Connected : %b", isConnect);
                if (isConnect) {
                    // A connected broadcast can repeat; the check keeps a running service from
                    // being started and bound a second time.
                    if (!isServiceWorking(mContext)) {
                        // From API 26 the service is started with startForegroundService, and on
                        // older versions with plain startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mContext.startForegroundService(new Intent(mContext, ServerCommunicationService.class));
                        } else {
                            mContext.startService(new Intent(mContext, ServerCommunicationService.class));
                        }
                        mContext.bindService(
                                new Intent(mContext, ServerCommunicationService.class),
                                mConnection,
                                Context.BIND_AUTO_CREATE
                                );
                    }

                } else {
                    // On losing the peer link the binding is dropped and the service stopped,
                    // without the unregisterListener and close steps of disconnectService.
                    if (mServiceBinder != null) {
                        mServiceBinder = null;
                        mContext.unbindService(mConnection);
                    }
                    mContext.stopService(new Intent(mContext, ServerCommunicationService.class));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registerReceiver call in onResume.
        mContext.unregisterReceiver(mReceiver);
        // カメラ、ライトを停止
        stopFunctionForOnPause((AppCompatActivity) mContext);
    }

    /**
     * Receives results from the child fragments set up with setTargetFragment; the intent's action
     * string chooses what to do for each request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data.getAction() == null) {
            Logger.w("Action is null.");
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PARENT_FRAGMENT_WIFI_DIRECT:  // WiFi Direct Fragmentからのreturn
                // Shows the loading popup and asks the P2P manager to connect; onSuccess only
                // means the request was accepted, and the popup stays until the service reports
                // the connection through onConnecting.
                if (data.getAction().equals("StartConnection")) {
                    // WiFi Directでの接続を開始
                    WifiP2pConfig config = data.getParcelableExtra("ConnectWiFiConfig");
                    mNoticePopupWindow = showNoticePopup(mContext.getString(R.string.monitor_loading));
                    mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                            Toast.makeText(mContext, "Connect Success.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(int reason) {
                            Toast.makeText(mContext, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
                            dismissPopup(mNoticePopupWindow);
                        }
                    });
                }
                break;
            case REQUEST_CODE_PARENT_FRAGMENT_SETTING:  // 設定Fragmentからのreturn
                // The settings screen can send the user back to the peer list or report a change
                // to long mode, which redraws the remaining time for the new duration.
                if (data.getAction().equals("NextWiFiDirectList")) {
                    // 接続先変更選択時の遷移
                    transitionWiFiDirectList();
                } else if (data.getAction().equals("ChangeLongMode")) {
                    // 長時間モードの情報を反映させる
                    viewRemainTime(SharedMemory.getInstance().getIsLongTimeMode()? MONITORING_TIME_MS_LONG_MODE : MONITORING_TIME_MS_NORMAL_MODE);
                }
                break;
            default :
                break;
        }
    }

    /**
     * Removes the P2P group, cancels any pending connection and stops peer discovery (API 16 and
     * later), with null listeners so the results are ignored; does nothing when the device has no
     * P2P manager.
     */
    private void disconnectWiFiDirect() {
        if (mManager == null) {
            return;
        }
        mManager.removeGroup(mChannel, null);
        mManager.cancelConnect(mChannel, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mManager.stopPeerDiscovery(mChannel, null);
        }
    }

    /**
     * True for eConnected, eMonitoring, eAlarmCry and eAbort; false for eNoConnect, eConnecting,
     * eAlarmError and when no service is bound.
     */
    private boolean isConnected() {
        return (mServiceBinder != null) && ((mServiceBinder.getStatus() == ServerCommunicationService.Status.eConnected) ||
                (mServiceBinder.getStatus() == ServerCommunicationService.Status.eMonitoring) ||
                (mServiceBinder.getStatus() == ServerCommunicationService.Status.eAlarmCry) ||
                (mServiceBinder.getStatus() == ServerCommunicationService.Status.eAbort));
    }

    /**
     * True only for eMonitoring and eAlarmCry, so a crying alert still counts as monitoring.
     */
    private boolean isMonitoring() {
        return (mServiceBinder != null) && ((mServiceBinder.getStatus() == ServerCommunicationService.Status.eMonitoring) ||
                (mServiceBinder.getStatus() == ServerCommunicationService.Status.eAlarmCry));
    }

    /**
     * Pushes the peer list with request code 0; its result goes to onActivityResult.
     */
    private void transitionWiFiDirectList() {
        mCurrentFragment = new ParentWiFiDirectListFragment();
        mCurrentFragment.setTargetFragment(this, REQUEST_CODE_PARENT_FRAGMENT_WIFI_DIRECT);
        getFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .add(R.id.fragment_container, mCurrentFragment)
                .commit();
    }

    /**
     * Finds the service by comparing class names in the running-service list; when no
     * ActivityManager is available it reports the service as running.
     */
    public static boolean isServiceWorking(Context context) {
        Logger.v("");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return true;
        // From API 26 getRunningServices returns only the caller's own services, which still
        // includes this app's service.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServerCommunicationService.class.getName().equals(serviceInfo.service.getClassName())) {
                Logger.d("working");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpdatePicture(@NonNull Bitmap bitmap) {
        Logger.v("Update picture.");
        // The bitmap is stored in the Runnable through set(), which returns the same Runnable for
        // posting.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            Bitmap mBitmap;
            @Override
            public void run() {
                ((ImageView)((AppCompatActivity) mContext).findViewById(R.id.imageViewPicture)).setImageBitmap(mBitmap);
            }
            Runnable set(Bitmap bitmap) {
                mBitmap = bitmap;
                return this;
            }
        }.set(bitmap));
    }

    @Override
    public void onBatteryChange(final int battery) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((TextView) ((AppCompatActivity)mContext).findViewById(R.id.textViewChildBattery))
                        .setText(getString(R.string.monitor_child_battery, String.format(Locale.US, "%3d", battery)));
            }
        });
    }

    /**
     * Wakes the activity at once, then on the main thread shows the alert status and popup, starts
     * the baby alarm and acquires the wake lock that the popup's dismiss listener releases.
     */
    @Override
    public void onAlertOccur(int alertRate) {
        // 画面が止まっているときは復帰させる
        wakeupMyActivityIfPausing();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ((TextView) ((AppCompatActivity) mContext).findViewById(R.id.textViewStatus)).setText(
                        getString(R.string.monitor_status, getString(R.string.monitor_status_alert)));
                showPopupWindow(getString(R.string.monitor_popup_alert));
                startAlarm(R.raw.alert_baby);
                // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on for the
                // alert. The lock is acquired without a timeout and is released when the popup
                // closes.
                mWakelock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        (PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "disableLock");
                mWakelock.acquire();
            }
        });
    }

    @Override
    public void onAbnormalityOccur(ServerCommunicationService.AbnormalityType type) {
        Logger.d("Abnormality occur.");
        String message;
        int visible = View.VISIBLE;
        wakeupMyActivityIfPausing();

        switch (type) {
            case eCommunication:
                message = getString(R.string.monitor_status, getString(R.string.monitor_popup_error));
                visible = View.INVISIBLE;
                break;
            case eTimeLimit:
                message = getString(R.string.monitor_status, getString(R.string.monitor_popup_timeout));
                break;
            default:
                return;
        }

        new Handler(mContext.getMainLooper()).post(new Runnable() {
            String mMessage;
            int mVisible;
            @Override
            public void run() {
                // findViewById on a view returns that view when its own id matches, so passing the
                // settings button lets stopMonitor show it again.
                stopMonitor(((AppCompatActivity) mContext).findViewById(R.id.buttonParentSetting));
                ((AppCompatActivity) mContext).findViewById(R.id.toggleButtonParentMonitorStartStop)
                        .setVisibility(mVisible);
                ((AppCompatActivity) mContext).findViewById(R.id.toggleButtonSpeaker)
                        .setVisibility(mVisible);
                ((AppCompatActivity) mContext).findViewById(R.id.toggleButtonCameraLight)
                        .setVisibility(View.INVISIBLE);
                ((AppCompatActivity) mContext).findViewById(R.id.toggleButtonCamera)
                        .setVisibility(mVisible);

                ((ToggleButton)((AppCompatActivity) mContext).findViewById(R.id.toggleButtonParentMonitorStartStop)).setChecked(false);
                ((ToggleButton)((AppCompatActivity) mContext).findViewById(R.id.toggleButtonSpeaker)).setChecked(false);
                ((ToggleButton)((AppCompatActivity) mContext).findViewById(R.id.toggleButtonCameraLight)).setChecked(false);
                ((ToggleButton)((AppCompatActivity) mContext).findViewById(R.id.toggleButtonCamera)).setChecked(false);

                showPopupWindow(mMessage);
                // The error alarm keeps playing until the popup shown above is closed.
                startAlarm(R.raw.alert_error);
            }
            Runnable set(String message, int visible) {
                mMessage = message;
                mVisible = visible;
                return this;
            }
        }.set(message, visible));
    }

    /**
     * When SharedMemory says the app is not in the foreground, sends a PendingIntent for
     * MainActivity from the application context to bring it up; a cancelled intent is only logged.
     */
    private void wakeupMyActivityIfPausing() {
        Logger.d("");
        if (!SharedMemory.getInstance().getIsForeground() && (mContext != null) && (mContext.getApplicationContext() != null)) {
            Intent settingIntent = new Intent(mContext.getApplicationContext(), MainActivity.class);
            PendingIntent pending = PendingIntent.getActivity(mContext.getApplicationContext(), 0, settingIntent, 0);
            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                Logger.e(e);
            }
        }
    }

    /**
     * Plays the given sound or starts vibration, following the stored alarm type.
     */
    private void startAlarm(int rawResId) {
        if (SharedMemory.getInstance().getAlarmType() == AlarmType.eMusic.ordinal()) {
            MusicLibrary.getInstanse().playMusic(mContext, rawResId);
        } else if (SharedMemory.getInstance().getAlarmType() == AlarmType.eVibration.ordinal()) {
            // A waveform starts with a delay, then alternates on and off: wait 1000 ms, buzz 1000,
            // pause 500, buzz 500, pause 100, buzz 100; repeat index 0 loops this 3.2 s cycle
            // until cancel.
            long[] pattern = {1000, 1000, 500, 500, 100, 100};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                mVibrator.vibrate(pattern, 0);
            }
        }
    }

    /**
     * Reads the stored alarm type again and stops the matching output; eOnlyPopup stops nothing.
     */
    private void stopAlarm() {
        if (SharedMemory.getInstance().getAlarmType() == AlarmType.eMusic.ordinal()) {
            MusicLibrary.getInstanse().stopMusic();
        } else if (SharedMemory.getInstance().getAlarmType() == AlarmType.eVibration.ordinal()) {
            mVibrator.cancel();
        }
    }

    /**
     * Posted to the main thread; a null or already-closed popup is ignored, so this can be called
     * when no notice popup was shown.
     */
    private void dismissPopup(final PopupWindow popupWindow) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((popupWindow != null) && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * false means the connection attempt has ended, which leads to execConnected; true is only
     * logged.
     */
    @Override
    public void onConnecting(boolean isConnecting) {
        Logger.d("%s", isConnecting);
        if (!isConnecting) {
            execConnected();
        }
    }

    /**
     * Closes the loading popup and rebuilds the buttons on the main thread, where isConnected now
     * shows the controls; a null getView makes initialButton log and return.
     */
    private void execConnected() {
        dismissPopup(mNoticePopupWindow);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                initialButton(getView());
            }
        });
    }

    /**
     * Maps each status to its text on the main thread; a status with no case gives null and leaves
     * the text as it was.
     */
    @Override
    public void onStatusChanged(final ServerCommunicationService.Status status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String stateString;

                switch(status) {
                    case eNoConnect:
                        stateString = getString(R.string.monitor_status_disconnect); break;
                    case eConnecting:
                        stateString = getString(R.string.monitor_status_connecting); break;
                    case eConnected:
                        stateString = getString(R.string.monitor_status_connected); break;
                    case eMonitoring:
                        stateString = getString(R.string.monitor_status_monitoring); break;
                    case eAlarmCry:
                        stateString = getString(R.string.monitor_status_alert); break;
                    case eAlarmError:
                        stateString = getString(R.string.monitor_status_error); break;
                    case eAbort:
                        stateString = getString(R.string.monitor_status_alarm_stopped); break;
                    default:
                        stateString = null; break;
                }
                if (stateString != null) {
                    ((TextView) ((AppCompatActivity) mContext).findViewById(R.id.textViewStatus)).setText(stateString);
                }
            }
        });
    }

    @Override
    public void onNotifyRemainTime(long nextAlarmMs) {
        viewRemainTime(nextAlarmMs);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, dropping fractions: 3,723,500 ms gives
     * 3723 s, so 1 h (3723 / 3600), 2 min (62 % 60) and 3 s (3723 % 60). Nothing is posted when
     * there is no context.
     */
    private void viewRemainTime(final long nextAlarmMs) {
        if (mContext != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    long remainTimeSec = nextAlarmMs / 1000;
                    long hour = remainTimeSec / 3600;
                    long minute = (remainTimeSec / 60) % 60;
                    long second = remainTimeSec % 60;
                    ((TextView) ((AppCompatActivity) mContext).findViewById(R.id.textViewRemainTime)).setText(
                            getString(R.string.monitor_remain_time, hour, minute, second));
                }
            });
        }
    }

    /**
     * Forwards a chosen device only while the peer list is the current fragment; otherwise the
     * call does nothing.
     */
    public void connectClientDevice(@NonNull WifiP2pDevice device) {
        if (mCurrentFragment instanceof ParentWiFiDirectListFragment) {
            ((ParentWiFiDirectListFragment) mCurrentFragment).connectClientDevice(device);
        }
    }

    public enum PrevDisplayType{
        eTop,
        eSetting,
        eWiFiDirectList;

        /**
         * Maps a stored ordinal back to its constant; an ordinal outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static PrevDisplayType revert(int ordinal) {
            return values()[ordinal];
        }
    }

}

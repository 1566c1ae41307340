/*
 * Drives MainActivity in the parent role under Robolectric while the test plays the child's phone
 * over loopback sockets. pickAndStart fakes a discovered peer and builds
 * ServerCommunicationService by hand, then registers its binder for bindService. bind() sends the
 * Wi-Fi Direct connected broadcast. connectChild() dials the service and reads the session key.
 * Most tests run those three steps in that order, and one runs connectChild before bind. Tests
 * then click controls and check the lines the parent writes, feed it the child's lines
 * ("KeepALive", "Battery:", "Alert:"), or send picture and sound data sealed with the session key.
 */
package quasavo.com.babymonitor.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasavo.com.babymonitor.Phones.readUntil;
import static quasavo.com.babymonitor.Phones.tick;
import static quasavo.com.babymonitor.Phones.waitFor;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import quasavo.com.babymonitor.MainActivity;
import quasavo.com.babymonitor.Phones;
import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.parent.service.ServerCommunicationService;
import quasavo.com.babymonitor.util.MusicLibrary;
import quasavo.com.babymonitor.util.SharedMemory;
import stubs.ShadowWifiP2pDiscovery;

import java.io.BufferedReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The parent's jobs, from MainActivity with the parent's role, against a test-side child.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentJobsTest {
    private Application mApplication;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * Built only in pickAndStart, so tearDown destroys it only when a test got that far.
     */
    private ServiceController<ServerCommunicationService> mService;
    private Socket mChild;
    private BufferedReader mFromParent;
    /**
     * Session key taken from the parent's "Key:" line; pictures and sound sent to the parent are
     * sealed with it.
     */
    private byte[] mKey;

    @Before
    public void setUp() {
        // Every media source reports a 1000 ms duration and no preparation delay, so alarm music
        // can be prepared and played at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With long-time mode off, monitoring starts at 15:00, as the timeout test expects; the
        // settings test switches it on and sees 1:30:00.
        SharedMemory.getInstance().setIsLongTimeMode(false);
        mApplication = RuntimeEnvironment.getApplication();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mActivity.findViewById(R.id.buttonRoleParent).performClick();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        if (mService != null) {
            mService.destroy();
        }
        if (mChild != null) {
            mChild.close();
        }
        // MusicLibrary keeps one shared player, so an alarm still sounding would otherwise carry
        // into the next test.
        MusicLibrary.getInstanse().stopMusic();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String popupText() {
        PopupWindow popup = shadowOf(mApplication).getLatestPopupWindow();
        // Returns null when no popup is showing, so tests can assert that a popup has gone.
        return popup.isShowing() ? ((TextView) popup.getContentView().findViewById(R.id.textViewParentPopupMessage)).getText().toString() : null;
    }

    /** Picks the child's phone in the list, then does Android's part and the child's. */
    private void connect() throws Exception {
        pickAndStart();
        bind();
        connectChild();
        waitFor("controls", () -> view(R.id.toggleButtonCamera).getVisibility() == View.VISIBLE);
    }

    /** Picks the child's phone in the list; Android starts the service. */
    private void pickAndStart() throws Exception {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Child";
        device.deviceAddress = "02:00:00:00:00:02";
        // The stub discovery shadow supplies the peer list, and the peers-changed broadcast makes
        // the screen fetch it.
        ShadowWifiP2pDiscovery.setPeers(device);
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();
        ListView peers = (ListView) view(R.id.listViewPeers);
        assertEquals(1, peers.getCount());
        // Picking the first row removes the peer list and shows the loading popup.
        peers.performItemClick(null, 0, 0);
        idle();
        assertNull(view(R.id.listViewPeers));
        assertEquals(mActivity.getString(R.string.monitor_loading), popupText());

        // Robolectric only records startService calls, so the service is built and started here.
        // Its binder is then registered so the screen's bindService receives this very instance.
        mService = Robolectric.buildService(ServerCommunicationService.class).create().startCommand(0, 1);
        shadowOf(mApplication).setComponentNameAndServiceForBindService(
                new ComponentName(mActivity, ServerCommunicationService.class), mService.get().onBind(null));
    }

    /** Wi-Fi Direct reports the link: the screen binds to the service. */
    private void bind() {
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        idle();
        assertEquals(ServerCommunicationService.class.getName(),
                shadowOf(mApplication).getNextStartedService().getComponent().getClassName());
    }

    private void connectChild() throws Exception {
        mChild = Phones.connectChild();
        mFromParent = Phones.reader(mChild);
        // Reads past earlier lines up to "Key:"; pickedChildIsConnected checks that the key is 16
        // bytes.
        mKey = Phones.sessionKey(readUntil(mFromParent, "Key:"));
    }

    private void startMonitoring() throws Exception {
        view(R.id.toggleButtonParentMonitorStartStop).performClick();
        // Starting sends the current settings first, level 1 and time 0 by default, and then
        // "Start".
        assertEquals("Setting:1:0", readUntil(mFromParent, "Setting"));
        readUntil(mFromParent, "Start");
    }

    /** The child's KeepALive while the clock moves on, four seconds at a time. */
    private void keepAliveFor(long millis) throws Exception {
        // Each step sends one KeepALive and moves the clock 4000 ms: 8000 gives two steps, taking
        // 15:00 to 14:52, while 15*60*1000 gives 225 steps and runs the time out.
        for (long passed = 0; passed < millis; passed += 4000) {
            Phones.write(mChild, "KeepALive\n");
            tick(4000);
        }
    }

    @Test
    public void pickedChildIsConnected() throws Exception {
        connect();
        assertEquals(16, mKey.length);
        assertEquals(mActivity.getString(R.string.monitor_status_connected), text(R.id.textViewStatus));
        assertEquals(View.VISIBLE, view(R.id.toggleButtonParentMonitorStartStop).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.toggleButtonSpeaker).getVisibility());
        assertNull(popupText());
        assertEquals(mActivity.getString(R.string.app_name),
                shadowOf(mService.get()).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void childConnectedBeforeTheScreenBindsShowsConnected() throws Exception {
        pickAndStart();
        connectChild();
        bind();
        waitFor("controls", () -> view(R.id.toggleButtonCamera).getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.monitor_status_connected), text(R.id.textViewStatus));
    }

    @Test
    public void serverThatCannotListenIsNotShownConnected() throws Exception {
        // Holding SERVER_PORT keeps the service from listening.
        try (ServerSocket other = new ServerSocket(Phones.SERVER_PORT)) {
            pickAndStart();
            bind();
            // Idling the service's one-time thread runs the failed listen attempt, after which the
            // status must still be eConnecting and the controls hidden.
            shadowOf(((HandlerThread) ReflectionHelpers.getField(ReflectionHelpers.getField(mService.get(), "mSocket"), "mOneTimeThread")).getLooper()).idle();
            idle();
            assertEquals(ServerCommunicationService.Status.eConnecting, mService.get().getStatus());
            assertEquals(View.INVISIBLE, view(R.id.toggleButtonCamera).getVisibility());
        }
    }

    @Test
    public void screenMadeAnewBindsToTheRunningService() throws Exception {
        connect();
        // The recreated screen checks the running-service list, so faking it makes the screen bind
        // to the existing service instead of starting over.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mActivity, ServerCommunicationService.class);
        shadowOf(mActivity.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        mActivity = mController.recreate().get();
        waitFor("status", () -> text(R.id.textViewStatus).equals(mActivity.getString(R.string.monitor_status_connected)));
        view(R.id.toggleButtonCamera).performClick();
        assertEquals("Picture:Start", readUntil(mFromParent, "Picture"));
    }

    @Test
    public void startingTheServiceAgainServesTheNextChild() throws Exception {
        connect();
        // A second start command closes the first child's link; reading to end of stream proves it
        // before a new child dials in.
        mService.startCommand(0, 2);
        while (mFromParent.readLine() != null) {
            // the first child's link is closed
        }
        mChild.close();
        connectChild();
        waitFor("connected", () -> mService.get().getStatus() == ServerCommunicationService.Status.eConnected);
        view(R.id.toggleButtonCamera).performClick();
        assertEquals("Picture:Start", readUntil(mFromParent, "Picture"));
    }

    @Test
    public void monitoringStartsStopsAndTimesOut() throws Exception {
        connect();
        startMonitoring();
        view(R.id.toggleButtonParentMonitorStartStop).performClick();
        readUntil(mFromParent, "Stop");

        startMonitoring();
        // With long-time mode off, the full time shows 15 minutes.
        waitFor("full time", () -> text(R.id.textViewRemainTime).equals("Time left 0:15:00"));
        keepAliveFor(8000);
        assertEquals("Time left 0:14:52", text(R.id.textViewRemainTime));
        keepAliveFor(15 * 60 * 1000);
        assertEquals("Time left 0:00:00", text(R.id.textViewRemainTime));
        assertEquals("Status: Monitoring time is over", popupText());
        readUntil(mFromParent, "Stop");
    }

    @Test
    public void cameraShowsPicturesAndLightTurnsOn() throws Exception {
        connect();
        view(R.id.toggleButtonCamera).performClick();
        assertEquals("Picture:Start", readUntil(mFromParent, "Picture"));
        view(R.id.toggleButtonCameraLight).performClick();
        assertEquals("PictureLed:Start", readUntil(mFromParent, "PictureLed"));

        ImageView picture = (ImageView) view(R.id.imageViewPicture);
        // Resends a 640 by 480 noise JPEG, sealed with mKey, to the picture port until the view
        // has a drawable.
        Phones.sendUntil(Phones.PICTURE_PORT, Phones.noiseJpeg(640, 480), mKey, () -> picture.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The shown bitmap has width and height swapped: 480 wide and 640 high.
        assertEquals(480, bitmap.getWidth());
        assertEquals(640, bitmap.getHeight());
    }

    @Test
    public void speakerPlaysTheChildsSound() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
        connect();
        view(R.id.toggleButtonSpeaker).performClick();
        assertEquals("Sound:Start", readUntil(mFromParent, "Sound"));

        byte[] chunk = new byte[4000];
        // 4000 bytes hold 2000 little-endian 16-bit samples, with 1234 as the first sample.
        ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) 1234);
        Phones.sendUntil(Phones.SOUND_PORT, chunk, mKey, () -> !played.isEmpty());
        // The audio track's bytes are read back in native order and must still start with 1234.
        assertEquals(1234, ByteBuffer.wrap(played.get(0)).order(ByteOrder.nativeOrder()).getShort(0));
    }

    @Test
    public void childsBatteryShows() throws Exception {
        connect();
        startMonitoring();
        Phones.write(mChild, "Battery:64\nKeepALive\n");
        Phones.tickUntil("battery", () -> text(R.id.textViewChildBattery).equals("Child's battery:  64%"));
    }

    @Test
    public void cryAlertSoundsTheChosenAlarmUntilClosed() throws Exception {
        connect();
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // For each alarm type, music plays only for eMusic and vibration only for eVibration,
        // while a wake lock is held for every type. Closing the popup must release all three.
        for (ParentFragment.AlarmType type : ParentFragment.AlarmType.values()) {
            SharedMemory.getInstance().setAlarmType(type.ordinal());
            startMonitoring();
            // KeepALive follows the alert so the parent does not also declare the child lost.
            Phones.write(mChild, "Alert:3\nKeepALive\n");
            Phones.tickUntil("alert popup", () -> "The baby is crying!".equals(popupText()));
            MediaPlayer player = ReflectionHelpers.getField(MusicLibrary.getInstanse(), "mPlayer");
            assertEquals(type == ParentFragment.AlarmType.eMusic, player != null && player.isPlaying());
            assertEquals(type == ParentFragment.AlarmType.eVibration, shadowOf(vibrator).isVibrating());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            shadowOf(mApplication).getLatestPopupWindow().getContentView().findViewById(R.id.close_button).performClick();
            idle();
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertTrue(player == null || shadowOf(player).getState() == ShadowMediaPlayer.State.END);
            assertNull(ReflectionHelpers.getField(MusicLibrary.getInstanse(), "mPlayer"));
            assertFalse(shadowOf(vibrator).isVibrating());
            waitFor("released", () -> text(R.id.textViewStatus).equals(mActivity.getString(R.string.monitor_status_alarm_stopped)));

            // Stops monitoring so the next alarm type starts from a fresh "Setting" and "Start".
            view(R.id.toggleButtonParentMonitorStartStop).performClick();
            readUntil(mFromParent, "Stop");
        }
    }

    @Test
    public void alertBringsTheScreenBackFromTheBackground() throws Exception {
        connect();
        startMonitoring();
        // With the activity paused, the alert must start MainActivity again to bring the screen
        // forward.
        mController.pause();
        Phones.write(mChild, "Alert:3\nKeepALive\n");
        Phones.tickUntil("wake-up", () -> shadowOf(mApplication).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void silentChildRaisesTheErrorAlarm() throws Exception {
        connect();
        startMonitoring();
        // No KeepALive follows here, so once the clock moves 5100 ms the parent reports the child
        // lost.
        Phones.write(mChild, "Alert:3\n");
        Phones.tickUntil("alert popup", () -> "The baby is crying!".equals(popupText()));
        MediaPlayer crying = ReflectionHelpers.getField(MusicLibrary.getInstanse(), "mPlayer");
        tick(5100);
        waitFor("error popup", () -> "Status: Lost the child's phone".equals(popupText()));
        MediaPlayer player = ReflectionHelpers.getField(MusicLibrary.getInstanse(), "mPlayer");
        assertTrue(player.isPlaying());
        // The error alarm gets a new player, and the crying player must have been ended.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(crying).getState());
        assertEquals(View.INVISIBLE, view(R.id.toggleButtonParentMonitorStartStop).getVisibility());
    }

    @Test
    public void settingsAreSavedAndComeBackAfterARestart() throws Exception {
        idle();
        view(R.id.buttonParentSetting).performClick();
        idle();
        ((Spinner) view(R.id.spinnerDetectLevel)).setSelection(2);
        ((Spinner) view(R.id.spinnerDetectTime)).setSelection(3);
        ((Spinner) view(R.id.spinnerAlarmType)).setSelection(1);
        idle();
        view(R.id.buttonLongMode).performClick();
        idle();
        assertNull(view(R.id.spinnerDetectLevel));
        // Long mode makes the remaining time 1:30:00.
        assertEquals("Time left 1:30:00", text(R.id.textViewRemainTime));

        view(R.id.buttonParentSetting).performClick();
        idle();
        view(R.id.buttonChangeChild).performClick();
        idle();
        assertNull(view(R.id.spinnerDetectLevel));
        assertNotNull(view(R.id.listViewPeers));

        // Zeroing the shared values proves the new activity reloads the saved choices rather than
        // keeping what is already in memory.
        SharedMemory memory = SharedMemory.getInstance();
        memory.setDetectLevel(0);
        memory.setDetectTime(0);
        memory.setAlarmType(0);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, memory.getDetectLevel());
        assertEquals(3, memory.getDetectTime());
        assertEquals(1, memory.getAlarmType());
    }

    @Test
    public void backKeyAsksThenDisconnects() throws Exception {
        connect();
        View parentView = mActivity.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // The back key is sent as a full down-and-up pair to the fragment's view, which then asks
        // for confirmation instead of finishing.
        parentView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        parentView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.parent_disconnect_close_message), shadowOf(dialog).getTitle().toString());
        assertFalse(mActivity.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mActivity.isFinishing());
        // Destroying the finished screen stops the service, which closes the link; the loop below
        // reads until end of stream.
        mController.destroy();
        assertEquals(ServerCommunicationService.class.getName(),
                shadowOf(mApplication).getNextStoppedService().getComponent().getClassName());
        while (mFromParent.readLine() != null) {
            // the child reads until the parent closes the connection
        }
    }
}

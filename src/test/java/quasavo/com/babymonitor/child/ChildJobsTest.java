/*
 * Drives MainActivity in the child role under Robolectric while the test plays the parent over a
 * real loopback socket. setUp resets the shared SharedMemory flags, installs a scripted microphone
 * and a back camera, opens the parent-side server, then clicks the child role button. Each test
 * must call connect() before writing to mParent or reaching into the socket handler. connect()
 * fakes a Wi-Fi Direct link so the child dials that server. Tests then write protocol lines such
 * as "Start" or "Setting:1:1" and read the child's replies. Background handlers reached by
 * reflection are replaced with subclasses that collect pictures or sound instead of sending them.
 */
package quasavo.com.babymonitor.child;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static quasavo.com.babymonitor.Phones.readUntil;
import static quasavo.com.babymonitor.Phones.tick;
import static quasavo.com.babymonitor.Phones.tickUntil;
import static quasavo.com.babymonitor.Phones.waitFor;

import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import quasavo.com.babymonitor.MainActivity;
import quasavo.com.babymonitor.Phones;
import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.SharedMemory;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The child's jobs, from MainActivity with the child's role, against a test-side parent.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildJobsTest {
    /**
     * Amplitude of a loud chunk: the detection test shows it raises no alert at detect level 2 but
     * does at level 1.
     */
    private static final int LOUD = 5000;

    /** Mean amplitudes of the microphone's next chunks; silence when empty. */
    private final Queue<Integer> mMicrophone = new ConcurrentLinkedQueue<>();
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ServerSocket mServer;
    /**
     * Set only by connect(), so it stays null in tests that never connect, which is why tearDown
     * checks it.
     */
    private Socket mParent;
    /**
     * Line reader over mParent; each of the child's messages arrives as one line.
     */
    private BufferedReader mFromChild;

    @Before
    public void setUp() throws Exception {
        // SharedMemory.getInstance() hands back one shared instance, so flags an earlier test may
        // have left on are cleared before the activity reads them.
        SharedMemory memory = SharedMemory.getInstance();
        memory.setIsMonitoringStart(false);
        memory.setIsPictureStart(false);
        memory.setIsSoundStart(false);
        memory.setLedStatus(false);
        memory.setBatteryLevel(0);
        // Each AudioRecord read takes one amplitude from mMicrophone, or 0 when the queue is
        // empty, and fills the buffer with alternating +a and -a samples. For amplitude 300 that
        // gives 300, -300, 300, and so on, which soundGoesToTheVoiceHandler checks at indexes 0
        // and 1.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                Integer amplitude = mMicrophone.poll();
                for (int i = 0; i < size; i++) {
                    // The cast to short means amplitudes must stay within the short range; LOUD
                    // and 300 both do.
                    data[offset + i] = (short) (i % 2 == 0 ? (amplitude == null ? 0 : amplitude) : -(amplitude == null ? 0 : amplitude));
                }
                try {
                    // Paces the reads, so an empty queue yields a steady stream of silent chunks
                    // rather than a busy loop.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see that it
                    // was asked to stop.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // Registers one back-facing camera at id 0 so the child has a camera to open when the
        // parent asks for pictures.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Opened before the role is chosen, so it is already listening when connect() makes the
        // child dial out.
        mServer = Phones.parentServer();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Choosing the child role puts ChildFragment into R.id.fragment_container; idle() lets the
        // posted fragment work finish.
        mActivity.findViewById(R.id.buttonRoleChild).performClick();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        // Runs the activity down first so the child closes its side before the test closes the
        // parent socket and the server.
        mController.pause().stop().destroy();
        if (mParent != null) {
            mParent.close();
        }
        mServer.close();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so broadcasts and clicks have taken effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChildFragment fragment() {
        // Only valid after the child role button was clicked in setUp; otherwise the cast or
        // lookup fails.
        return (ChildFragment) mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Wi-Fi Direct connects this phone to the group owner, the test-side parent; returns the
     * child's first message, sent once its handlers are made.
     */
    private String connect() throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        WifiP2pManager manager = mActivity.getSystemService(WifiP2pManager.class);
        // The connection info is attached to the fragment's own channel, read by reflection, so
        // the fragment's request for connection info on that channel returns it.
        shadowOf(manager).setConnectionInfo(ReflectionHelpers.getField(fragment(), "mChannel"), info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        // The CONNECTED broadcast is what makes the child ask for connection info and open its
        // socket.
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected));
        idle();
        // Blocks until the child connects; the 5000 ms timeout then makes a missing reply fail the
        // test instead of hanging it.
        mParent = mServer.accept();
        mParent.setSoTimeout(5000);
        mFromChild = Phones.reader(mParent);
        return mFromChild.readLine();
    }

    private void sendBattery(int level, int scale) {
        // The child reports level/scale as a percentage: 42/100 sends "Battery:42" and 30/50 sends
        // "Battery:60".
        mActivity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        idle();
    }

    private Object socketHandler() {
        // The handler behind the child's socket holds the session key and the picture and voice
        // handlers that the tests inspect or replace.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(fragment(), "mSocket"), "mOneTimeHandler");
    }

    @Test
    public void wifiStateAndPhoneNameShow() {
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = "Nursery";
        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        idle();
        assertEquals(mActivity.getString(R.string.child_wifi_state_initial_message), text(R.id.textClientStatus));
        assertEquals("Nursery", text(R.id.textClientName));

        mActivity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        idle();
        assertEquals(mActivity.getString(R.string.child_wifi_state_disable_message), text(R.id.textClientStatus));
        assertEquals(mActivity.getString(R.string.child_wifi_available_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void connectsToTheParentAndSendsTheBattery() throws Exception {
        // Sent before connecting, so the level is already known and becomes the child's first line
        // once the socket opens.
        sendBattery(42, 100);
        assertEquals("Battery:42", connect());
        assertEquals(mActivity.getString(R.string.child_wifi_state_connect_message), text(R.id.textClientStatus));
        sendBattery(30, 50);
        assertEquals("Battery:60", mFromChild.readLine());
    }

    @Test
    public void keepAliveEachSecondFromStartUntilStop() throws Exception {
        connect();
        // The key line goes ahead of "Start", and the child keeps it in mPrivateKey, as the
        // assertion below checks.
        byte[] key = CipherHelper.getRandomBytes();
        Phones.write(mParent, Phones.keyMessage(key) + "Start\n");
        tickUntil("start", SharedMemory.getInstance()::getIsMonitoringStart);
        readUntil(mFromChild, "KeepALive");
        assertArrayEquals(key, (byte[]) ReflectionHelpers.getField(socketHandler(), "mPrivateKey"));
        // Each 1000 ms clock step yields exactly one KeepALive while monitoring runs.
        for (int i = 0; i < 3; i++) {
            tick(1000);
            assertEquals("KeepALive", mFromChild.readLine());
        }

        Phones.write(mParent, "Stop\n");
        tickUntil("stop", () -> !SharedMemory.getInstance().getIsMonitoringStart());
        // Drains lines already sent before the stop took effect; after that, two more seconds must
        // produce nothing.
        while (mFromChild.ready()) {
            mFromChild.readLine();
        }
        tick(1000);
        tick(1000);
        assertFalse(mFromChild.ready());
    }

    /** Hands the chunks to the microphone and waits until it has read them. */
    private void hear(int... chunks) throws Exception {
        for (int chunk : chunks) {
            mMicrophone.add(chunk);
        }
        // An empty queue only shows the last chunk was taken, so the extra sleep gives the child
        // time to analyse it before the test asserts.
        waitFor("chunks heard", mMicrophone::isEmpty);
        Thread.sleep(100);
    }

    @Test
    public void loudSoundForTheDetectTimeSendsAnAlert() throws Exception {
        connect();
        // Level 2 with detect time 0; the level is read back from SharedMemory to know the line
        // was handled.
        Phones.write(mParent, "Start\nSetting:2:0\n");
        tickUntil("setting", () -> SharedMemory.getInstance().getDetectLevel() == 2);
        readUntil(mFromChild, "KeepALive");
        // below level 2's threshold
        hear(LOUD, LOUD, LOUD, LOUD);
        assertFalse(mFromChild.ready());

        Phones.write(mParent, "Setting:1:1\n");
        tickUntil("setting", () -> SharedMemory.getInstance().getDetectTime() == 1);
        // Only KeepALive may be waiting here; an Alert left over from the level-2 sounds would
        // fail the equality.
        while (mFromChild.ready()) {
            assertEquals("KeepALive", mFromChild.readLine());
        }
        // a quiet chunk breaks the loud run; four loud chunks of 2000 samples last one second
        hear(LOUD, LOUD, LOUD, 0, LOUD, LOUD, LOUD);
        assertFalse(mFromChild.ready());
        // The silent reads while hear() sleeps also break the run, so only these four consecutive
        // loud chunks reach the one-second detect time and send the alert.
        hear(LOUD, LOUD, LOUD, LOUD);
        assertEquals("Alert:1000", mFromChild.readLine());
    }

    @Test
    public void pictureAndLightFollowTheParent() throws Exception {
        List<byte[]> pictures = new CopyOnWriteArrayList<>();
        connect();
        Object handler = socketHandler();
        ChildPictureHandler real = ReflectionHelpers.getField(handler, "mPictureHandler");
        // Reuses the real handler's looper so messages are still handled on the same thread, but
        // frames are collected instead of sent.
        ReflectionHelpers.setField(handler, "mPictureHandler", new ChildPictureHandler(real.getLooper(), "127.0.0.1") {
            @Override
            public void updatePicture(ByteArrayOutputStream stream) {
                pictures.add(stream.toByteArray());
            }
        });
        // "Picture:Start" opens the camera and "PictureLed:Start" turns the light on; the key line
        // precedes them.
        Phones.write(mParent, Phones.keyMessage(new byte[16]) + "Picture:Start\nPictureLed:Start\n");
        tickUntil("camera", () -> ReflectionHelpers.getField(fragment(), "mCamera") != null);
        Camera camera = ReflectionHelpers.getField(fragment(), "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must match the frame passed in below, or the frame could not be turned
        // into a 320 by 240 picture.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);

        // A YUV 4:2:0 preview frame takes width*height*3/2 bytes: 320*240*3/2 = 115200.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        waitFor("picture", () -> !pictures.isEmpty());
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(pictures.get(0)));
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        // The light request shows up as the torch flash mode on the same camera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }

    @Test
    public void soundGoesToTheVoiceHandler() throws Exception {
        List<short[]> sounds = new CopyOnWriteArrayList<>();
        connect();
        Object handler = socketHandler();
        ChildVoiceHandler real = ReflectionHelpers.getField(handler, "mVoiceHandler");
        ReflectionHelpers.setField(handler, "mVoiceHandler", new ChildVoiceHandler(real.getLooper(), "127.0.0.1") {
            @Override
            public void updateVoice(short[] sound) {
                sounds.add(sound);
            }
        });
        Phones.write(mParent, Phones.keyMessage(new byte[16]) + "Sound:Start\n");
        tickUntil("sound", SharedMemory.getInstance()::getIsSoundStart);
        hear(300);
        short[] loud = null;
        // Silent chunks arrive too, so the loop keeps the last sound whose first sample is 300.
        for (short[] sound : sounds) {
            loud = sound[0] == 300 ? sound : loud;
        }
        assertNotNull(loud);
        // Each chunk is 2000 samples, and the second sample carries the negated amplitude from the
        // scripted microphone.
        assertEquals(2000, loud.length);
        assertEquals(-300, loud[1]);

        Phones.write(mParent, "Sound:Stop\n");
        tickUntil("sound stop", () -> !SharedMemory.getInstance().getIsSoundStart());
        // Waits until the sound port can be bound again, so this test does not leave it held for
        // the next one.
        Phones.awaitPortFree(Phones.SOUND_PORT);
    }
}

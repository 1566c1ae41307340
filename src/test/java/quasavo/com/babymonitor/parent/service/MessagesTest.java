/*
 * Robolectric tests run the parent's picture and sound handlers and the parent–child command link
 * inside one process, with the Phones helpers acting as the other phone. Each picture or sound
 * test starts a handler on its own HandlerThread with a 16-byte key. It sends data under a key
 * until a result shows up, stops the handler, then calls awaitPortFree before asserting.
 * SharedMemory is a process-wide singleton read by both phones' code and by the tests, so setUp
 * resets the values the assertions depend on.
 */
package quasavo.com.babymonitor.parent.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static quasavo.com.babymonitor.Phones.tick;
import static quasavo.com.babymonitor.Phones.tickUntil;
import static quasavo.com.babymonitor.Phones.waitFor;

import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.os.HandlerThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import quasavo.com.babymonitor.Phones;
import quasavo.com.babymonitor.child.SocketClient;
import quasavo.com.babymonitor.util.SharedMemory;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The messages and packets between the two phones.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Collects each Bitmap the picture handler delivers through its callback; JUnit builds a new
     * test object per test method, so no picture carries over between tests.
     */
    private final BlockingQueue<Bitmap> mPictures = new LinkedBlockingQueue<>();

    /**
     * Resets the singleton's monitoring flag, LED flag, detect level and detect time, since the
     * command tests set them and later assertions, such as the LED check, expect a known starting
     * value.
     */
    @Before
    public void setUp() {
        SharedMemory memory = SharedMemory.getInstance();
        memory.setIsMonitoringStart(false);
        memory.setLedStatus(false);
        memory.setDetectLevel(0);
        memory.setDetectTime(0);
    }

    private ParentPictureHandler startPictureHandler(byte[] key) {
        // The thread must be started before getLooper can return its looper for the handler.
        HandlerThread thread = new HandlerThread("picture");
        thread.start();
        ParentPictureHandler handler = new ParentPictureHandler(thread.getLooper(), mPictures::add);
        handler.start(key);
        return handler;
    }

    @Test
    public void pictureOfSeveralPacksArrivesTurnedUpright() throws Exception {
        byte[] key = new byte[16];
        ParentPictureHandler handler = startPictureHandler(key);
        byte[] jpeg = Phones.noiseJpeg(400, 300);
        // The JPEG must exceed 61,440 bytes (2 × 30 × 1024), so it cannot fit in two 30 KB packs.
        assertTrue(jpeg.length > 2 * 30 * 1024);

        // Resends until a Bitmap arrives, so a single lost send does not fail the test.
        Phones.sendUntil(Phones.PICTURE_PORT, jpeg, key, () -> !mPictures.isEmpty());
        handler.stop();
        Phones.awaitPortFree(Phones.PICTURE_PORT);

        Bitmap picture = mPictures.poll();
        // Sent 400 wide by 300 high and received 300 by 400: the handler gave it a quarter turn.
        assertEquals(300, picture.getWidth());
        assertEquals(400, picture.getHeight());
    }

    @Test
    public void pictureUnderAnotherKeyIsSkipped() throws Exception {
        byte[] key = new byte[16];
        byte[] otherKey = new byte[16];
        // The two keys differ only in their first byte.
        otherKey[0] = 1;
        ParentPictureHandler handler = startPictureHandler(key);
        byte[] jpeg = Phones.noiseJpeg(200, 300);

        // Five rounds under the wrong key, 50 ms apart; none of them may yield a picture.
        for (int index = 0; index < 5; index++) {
            Phones.sendRound(Phones.PICTURE_PORT, index, jpeg, otherKey);
            Thread.sleep(50);
        }
        assertTrue(mPictures.isEmpty());
        // The same handler must still accept the right key after skipping those rounds.
        Phones.sendUntil(Phones.PICTURE_PORT, jpeg, key, () -> !mPictures.isEmpty());
        handler.stop();
        assertEquals(200, mPictures.poll().getWidth());
    }

    @Test
    public void soundChunkReachesTheSpeaker() throws Exception {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // Records each buffer written to an AudioTrack; the listener may run on the sound thread
        // while the test thread reads, hence the copy-on-write list.
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> played.add(bytes));
        byte[] key = new byte[16];
        HandlerThread thread = new HandlerThread("sound");
        thread.start();
        ParentSoundHandler handler = new ParentSoundHandler(thread.getLooper());
        handler.start(key);

        short[] samples = new short[2000];
        for (int i = 0; i < samples.length; i++) {
            // A ramp from -9000 in steps of 17; the last sample, i = 1999, gives 33,983 - 9,000 =
            // 24,983, which still fits in a short.
            samples[i] = (short) (i * 17 - 9000);
        }
        byte[] chunk = new byte[samples.length * 2];
        // Sent as 4,000 little-endian bytes for the 2,000 samples.
        ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
        Phones.sendUntil(Phones.SOUND_PORT, chunk, key, () -> !played.isEmpty());
        handler.stop();
        // The private track is read by reflection so the test can wait until stop releases it.
        AudioTrack track = ReflectionHelpers.getField(handler, "mAudioTrack");
        waitFor("speaker released", () -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
        Phones.awaitPortFree(Phones.SOUND_PORT);

        short[] heard = new short[samples.length];
        // Decoded in native order, the order the short-write shadow uses; the first played buffer
        // alone must hold all 2,000 samples in sequence.
        ByteBuffer.wrap(played.get(0)).order(ByteOrder.nativeOrder()).asShortBuffer().get(heard);
        assertArrayEquals(samples, heard);
    }

    @Test
    public void commandsPassBothWaysBetweenServerAndClient() throws Exception {
        // Callbacks are recorded as strings so each wait can look for one event with its value.
        BlockingQueue<String> parentEvents = new LinkedBlockingQueue<>();
        SocketServer server = new SocketServer(new SocketServer.ISocketServerListener() {
            @Override
            public void onUpdatePicture(Bitmap bitmap) {
            }

            @Override
            public void onBatteryChange(int level) {
                parentEvents.add("Battery " + level);
            }

            @Override
            public void onAlertOccur(int value) {
                parentEvents.add("Alert " + value);
            }

            @Override
            public void onAbnormalityOccur() {
                parentEvents.add("Abnormality");
            }

            @Override
            public void onConnecting(boolean start) {
                parentEvents.add("Connecting " + start);
            }
        });
        List<Boolean> previews = new CopyOnWriteArrayList<>();
        SocketClient client = new SocketClient();
        client.registerListener(previews::add);
        client.create();
        SharedMemory memory = SharedMemory.getInstance();
        // Both phones share this singleton here, so the level set for the child's side should come
        // back to the parent as "Battery 77".
        memory.setBatteryLevel(77);

        server.create();
        server.accept();
        Phones.awaitListening(Phones.SERVER_PORT);
        client.connectOnetimeThread("127.0.0.1");
        // onConnecting(false) is the event this test takes as the finished accept.
        waitFor("accept", () -> parentEvents.contains("Connecting false"));

        server.start();
        tickUntil("start", memory::getIsMonitoringStart);
        client.sendAlert(9);
        tickUntil("battery and alert", () -> parentEvents.contains("Battery 77") && parentEvents.contains("Alert 9"));

        server.startCamera();
        server.startCameraLight();
        server.startSound();
        // All three flags are read from the shared singleton, and the client must also have
        // reported a true preview.
        tickUntil("picture, light and sound", () -> memory.getIsPictureStart() && memory.getLedStatus() && memory.getIsSoundStart());
        assertTrue(previews.contains(true));
        Object parentHandler = ReflectionHelpers.getField(server, "mOneTimeHandler");
        Object childHandler = ReflectionHelpers.getField(client, "mOneTimeHandler");
        // After the exchange both sides must hold the same non-null private key.
        assertNotNull(ReflectionHelpers.getField(childHandler, "mPrivateKey"));
        assertArrayEquals((byte[]) ReflectionHelpers.getField(parentHandler, "mPrivateKey"),
                (byte[]) ReflectionHelpers.getField(childHandler, "mPrivateKey"));

        // KeepALive each second holds off the parent's five-second alarm
        for (int i = 0; i < 8; i++) {
            // Eight one-second ticks make 8 s, past the five-second alarm, so the absence of
            // "Abnormality" shows the keep-alives kept arriving.
            tick(1000);
        }
        assertFalse(parentEvents.contains("Abnormality"));

        server.stop();
        // Stopping must clear both the monitoring and picture flags.
        tickUntil("stop", () -> !memory.getIsMonitoringStart() && !memory.getIsPictureStart());
        server.close();
        client.close();
    }

    @Test
    public void clientKeepsPartOfAMessageForTheNextRead() throws Exception {
        SocketClient client = new SocketClient();
        client.create();
        try (ServerSocket parent = Phones.parentServer()) {
            client.connectOnetimeThread("127.0.0.1");
            Socket socket = parent.accept();
            // The setting is split inside its value: "Setting:2:" now and "3\n" 100 ms later, so
            // the first read ends mid-message.
            Phones.write(socket, "Setting:2:");
            tick(100);
            Phones.write(socket, "3\nPictureLed:Start\n");
            // The LED flag starts false from setUp, so it turning true shows that the line after
            // the split setting was parsed too.
            tickUntil("setting and light", () -> SharedMemory.getInstance().getLedStatus());
            // Level 2 and time 3 together show that the kept tail was joined with the next read.
            assertEquals(2, SharedMemory.getInstance().getDetectLevel());
            assertEquals(3, SharedMemory.getInstance().getDetectTime());
            socket.close();
        }
        client.close();
    }
}

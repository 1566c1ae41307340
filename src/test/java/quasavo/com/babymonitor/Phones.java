package quasavo.com.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import quasavo.com.babymonitor.util.BaseUdpHandler;
import quasavo.com.babymonitor.util.CipherHelper;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Plays the other phone on 127.0.0.1 and moves Robolectric's clock.
 */
public final class Phones {
    public static final int SERVER_PORT = 45551;
    public static final int PICTURE_PORT = 45552;
    public static final int SOUND_PORT = 45553;

    private Phones() {
    }

    /** Moves the clock so that the socket threads' delayed work runs, then the main looper's. */
    public static void tick(long millis) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Ticks 100 ms at a time, as the socket threads read, until the condition holds. */
    public static void tickUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            tick(100);
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until a socket listens on the port, as Linux lists it, without touching the port: a
     * probe that bound it could make the listener's own bind fail.
     */
    public static void awaitListening(int port) throws Exception {
        String local = String.format(":%04X ", port);
        for (int i = 0; i < 500; i++) {
            for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
                for (String line : Files.readAllLines(Paths.get(table))) {
                    String[] fields = line.trim().split("\\s+");
                    if ((fields[1] + " ").endsWith(local) && fields[3].equals("0A")) {
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("nothing listens on " + port);
    }

    /** Waits until no socket holds the UDP port: only then can a plain socket bind it. */
    public static void awaitPortFree(int port) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return;
            } catch (SocketException e) {
                Thread.sleep(20);
            }
        }
        fail("port " + port + " stays bound");
    }

    /** The child's side of the first connection: connects to the parent's server. */
    public static Socket connectChild() throws Exception {
        awaitListening(SERVER_PORT);
        Socket socket = new Socket("127.0.0.1", SERVER_PORT);
        socket.setSoTimeout(5000);
        return socket;
    }

    /** A parent's server on 45551, as the parent's phone listens. */
    public static ServerSocket parentServer() throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(SERVER_PORT));
        server.setSoTimeout(5000);
        return server;
    }

    public static BufferedReader reader(Socket socket) throws IOException {
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    }

    public static void write(Socket socket, String text) throws IOException {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().flush();
    }

    /** Reads lines until one starts with the prefix; fails when it does not come. */
    public static String readUntil(BufferedReader reader, String prefix) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("no " + prefix);
    }

    /** The session key from a "Key:" message, as the child reads it. */
    public static byte[] sessionKey(String keyLine) {
        String letters = keyLine.substring("Key:".length());
        byte[] encrypted = new byte[letters.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) (((letters.charAt(2 * i) - 'A') << 4) | (letters.charAt(2 * i + 1) - 'A'));
        }
        return CipherHelper.decrypt(CipherHelper.convertAESKey("KEY_PLACEHOLDER0".getBytes(StandardCharsets.UTF_8)), encrypted);
    }

    /** The "Key:" message that gives the child the session key, as the parent writes it. */
    public static String keyMessage(byte[] key) {
        byte[] encrypted = CipherHelper.encrypt(CipherHelper.convertAESKey("KEY_PLACEHOLDER0".getBytes(StandardCharsets.UTF_8)), key);
        StringBuilder message = new StringBuilder("Key:");
        for (byte b : encrypted) {
            message.append((char) ('A' + (b >> 4 & 0xf))).append((char) ('A' + (b & 0xf)));
        }
        return message.append('\n').toString();
    }

    /** A JPEG of seeded noise, large enough to need several packs. */
    public static byte[] noiseJpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(width * 31L + height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", stream);
        return stream.toByteArray();
    }

    /**
     * Sends the whole once as the child's handlers do: 30 KiB packs, encrypted and sized, here in
     * reverse order.
     */
    public static void sendRound(int port, int index, byte[] whole, byte[] key) throws IOException {
        SecretKeySpec keySpec = CipherHelper.convertAESKey(key);
        int packSize = 30 * 1024;
        int frames = (whole.length + packSize - 1) / packSize;
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int frame = frames - 1; frame >= 0; frame--) {
                int offset = frame * packSize;
                int size = Math.min(packSize, whole.length - offset);
                byte[] pack = new BaseUdpHandler.Pack((byte) index, (byte) frames, (byte) frame, whole.length, size, offset, whole).encode();
                byte[] datagram = CipherHelper.encryptAndSize(keySpec, pack);
                socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), port));
            }
        }
    }

    /**
     * Sends rounds with the next index until the condition holds: a round sent before the receiver
     * has bound is lost, as between two phones.
     */
    public static void sendUntil(int port, byte[] whole, byte[] key, BooleanSupplier received) throws Exception {
        for (int index = 0; index < 100; index++) {
            sendRound(port, index, whole, key);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (received.getAsBoolean()) {
                return;
            }
        }
        fail("nothing received on " + port);
    }

    public static void assertLine(String expected, BufferedReader reader) throws IOException {
        assertEquals(expected, reader.readLine());
    }
}

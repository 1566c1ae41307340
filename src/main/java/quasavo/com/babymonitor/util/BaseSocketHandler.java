package quasavo.com.babymonitor.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends and receives the text messages between the parent's phone and the child's. Each message
 * ends with a line feed; readString keeps a message that has arrived in part until its end comes.
 */
public class BaseSocketHandler extends Handler {
    private static final Charset CHARSET = Charset.forName("UTF-8");
    private static final byte MESSAGE_END = '\n';

    /** bytes read that do not yet end a message */
    private ByteArrayOutputStream mReadBuffer = new ByteArrayOutputStream();

    public BaseSocketHandler(Looper looper) {
        super(looper);
    }

    /**
     * Sends one message. Nothing is sent while there is no socket.
     */
    protected void writeString(Socket socket, String message) {
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write((message + "\n").getBytes(CHARSET));
            socket.getOutputStream().flush();
        } catch (IOException e) {
            Logger.e(e);
        }
    }

    /**
     * Returns the whole messages that have arrived, or null when there are none.
     */
    protected List<String> readString(Socket socket) {
        if (socket == null) {
            return null;
        }
        byte[] buffer = new byte[4096];
        try {
            InputStream stream = socket.getInputStream();
            int length = stream.read(buffer);
            if (length <= 0) {
                return null;
            }
            mReadBuffer.write(buffer, 0, length);
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            Logger.e(e);
            return null;
        }

        byte[] received = mReadBuffer.toByteArray();
        List<String> messages = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < received.length; i++) {
            if (received[i] == MESSAGE_END) {
                messages.add(new String(received, start, i - start, CHARSET));
                start = i + 1;
            }
        }
        mReadBuffer.reset();
        mReadBuffer.write(received, start, received.length - start);
        return messages.isEmpty() ? null : messages;
    }

    protected void closeSocket(Socket socket) {
        mReadBuffer.reset();
        close(socket);
    }

    protected void closeSocket(ServerSocket socket) {
        close(socket);
    }

    /**
     * Closes a socket or a channel, when there is one.
     */
    static void close(Closeable socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Logger.e(e);
        }
    }
}

/*
 * Sends each camera picture to the peer as encrypted UDP datagrams on port 45552, working on the
 * looper passed to the constructor. handleMessage cuts the picture bytes into chunks of at most 30
 * KiB and wraps each chunk in a Pack that carries the picture index, the chunk count and the chunk
 * number. Each Pack is encrypted with the key given to start and sent. A new channel is opened for
 * each picture and closed once its chunks are sent. updatePicture drops any queued picture that
 * has not been sent yet, so a backlog resolves to the newest frame. start and stop set and clear
 * the shared picture flag.
 */
package quasavo.com.babymonitor.child;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.BaseUdpHandler;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.SharedMemory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import javax.crypto.spec.SecretKeySpec;

public class ChildPictureHandler extends BaseUdpHandler {
	/** Handler message */
	private static final int MESSAGE_PICTURE_SEND = 0;

	/** ip address */
	private String mIpAddress;

	/** private key */
	private byte[] mPrivateKey;

	/** index */
	private byte mIndex;

	/**
	 * handleMessage.
	 *
	 * @param msg message data.
	 */
	@Override
	public void handleMessage(Message msg) {
		ByteArrayOutputStream stream = (ByteArrayOutputStream) msg.obj;

		byte[] msgByte = stream.toByteArray();
		// Chunk payload limit of 30720 bytes, which keeps each encrypted Pack within a single UDP
		// datagram.
		int maxPassSize = 30 * 1024;
		int totalIndex;

		int remainder = (msgByte.length % maxPassSize);
		// Ceiling division. For example, 70000 bytes gives 70000 / 30720 = 2 with remainder 8560,
		// so there are 3 chunks.
		totalIndex = (byte) ((msgByte.length / maxPassSize) + ((remainder > 0) ? 1 : 0));

		Logger.d("size: %d", msgByte.length);

		/** Create socket channel */
		DatagramChannel channel;
		try {
			channel = DatagramChannel.open();
			// Binds the same local port that it sends to. If opening or binding fails, this
			// picture is dropped and mIndex is not advanced.
			channel.socket().bind(new InetSocketAddress(45552));
			channel.socket().setReuseAddress(true);
			channel.configureBlocking(false);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.e(e);
			return;
		}

		int packSize;
		int offset = 0;

		// The key is converted once per picture. mPrivateKey is whatever start last stored.
		SecretKeySpec keySpec = CipherHelper.convertAESKey(mPrivateKey);

		/** loop to send UDP packet */
		for(int i = 0; i < totalIndex; i++) { // loop
			// Only the last chunk can be short. In the 70000-byte example, chunk 2 carries 8560
			// bytes starting at offset 61440.
			if (i == totalIndex - 1 && remainder != 0) { // end
				packSize = remainder;
			} else { // mid
				packSize = maxPassSize;
			}

			// Pack gets the whole array plus an offset and size rather than a copied slice.
			Pack pack = new Pack(mIndex, (byte)totalIndex, (byte)i, msgByte.length, packSize, offset, msgByte);
			byte[] encoded = pack.encode();
			byte[] encrypted = CipherHelper.encryptAndSize(keySpec, encoded);

			// Advanced before sending, so a failed send still leaves later chunks at their correct
			// offsets.
			offset += packSize;

			/** Send UDP packet */
			try {
				channel.send(ByteBuffer.wrap(encrypted),
						new InetSocketAddress(mIpAddress, 45552));
			} catch (IOException e) {
				// A failed datagram is only logged. The remaining chunks are still sent and
				// nothing is retried.
				Logger.e(e);
			}
		}

		/** Release the port for the next picture */
		try {
			channel.close();
		} catch (IOException e) {
			Logger.e(e);
		}

		// Wraps from 127 back to 0 so the per-picture index stays a non-negative byte.
		if (mIndex == Byte.MAX_VALUE) {
			mIndex = 0;
		} else {
			mIndex++;
		}
	}

	/**
	 * constructor.
	 *
	 * @param looper looper for thread.
	 * @param ipAddress IP address.
	 */
	ChildPictureHandler(@NonNull Looper looper, @NonNull String ipAddress) {
		super(looper);
		mIpAddress = ipAddress;
	}

	/**
	 * Start ChildPictureHandler.
	 *
	 * @param key private key.
	 */
	public void start(byte[] key) {
		// Resets the index, so the receiver sees numbering restart at 0 on each start.
		mPrivateKey = key;
		mIndex = 0;
		SharedMemory.getInstance().setIsPictureStart(true);
	}

	/**
	 * Stop ChildPictureHandler.
	 */
	public void stop() {
		SharedMemory.getInstance().setIsPictureStart(false);

		// Pending pictures are discarded so none are sent after the flag is cleared.
		if (hasMessages(MESSAGE_PICTURE_SEND)) {
			removeMessages(MESSAGE_PICTURE_SEND);
		}
	}

	/**
	 * Update Picture.
	 *
	 * @param stream picture byte array.
	 */
	public void updatePicture(@NonNull ByteArrayOutputStream stream) {
		// Replaces any unsent picture with this one. Only the newest queued frame survives.
		if (hasMessages(MESSAGE_PICTURE_SEND)) {
			removeMessages(MESSAGE_PICTURE_SEND);
		}

		Message.obtain(this, MESSAGE_PICTURE_SEND, stream).sendToTarget();
	}
}

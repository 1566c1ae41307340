/*
 * Streams microphone samples to the peer as encrypted UDP datagrams on port 45553. start opens and
 * binds one channel that every later send reuses, and stop closes it. Each updateVoice call posts
 * a VoiceControlRunnable. On the handler's looper, that runnable converts the samples to bytes,
 * splits them into 30 KiB Packs, encrypts them with the key given to start and sends them. Buffers
 * are never dropped, and they are sent in the order they were posted. The runnables share the
 * outer mIndex, mChannel and mPrivateKey.
 */
package quasavo.com.babymonitor.child;

import android.os.Looper;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.BaseUdpHandler;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.SharedMemory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;

import javax.crypto.spec.SecretKeySpec;

public class ChildVoiceHandler extends BaseUdpHandler {
	/** ip address */
	private String mIpAddress;

	/** socket channel */
	private DatagramChannel mChannel;

	/** private key */
	private byte[] mPrivateKey;

	/** index */
	private byte mIndex;

	/**
	 * constructor.
	 *
	 * @param looper looper for thread.
	 * @param ipAddress IP address.
	 */
	ChildVoiceHandler(@NonNull Looper looper, @NonNull String ipAddress) {
		super(looper);

		mIpAddress = ipAddress;
	}

	/**
	 * Start ChildVoiceHandler.
	 *
	 * @param key private key.
	 */
	public void start(byte[] key) {
		mPrivateKey = key;
		mIndex = 0;

		try {
			// If opening or binding fails, the sound flag stays false, so SocketClient does not
			// forward voice.
			mChannel = DatagramChannel.open();
			mChannel.socket().setReuseAddress(true);
			mChannel.configureBlocking(false);
			mChannel.socket().bind(new InetSocketAddress(45553));
		} catch (IOException e) {
			Logger.e(e);
			return;
		}

		SharedMemory.getInstance().setIsSoundStart(true);
	}

	/**
	 * Stop ChildVoiceHandler and release its port.
	 */
	public void stop() {
		SharedMemory.getInstance().setIsSoundStart(false);
		// Clears the flag first so no new buffers are forwarded while the channel is being closed.
		closeChannel(mChannel);
	}

	/**
	 * Update Voice.
	 *
	 * @param sound sound sample data.
	 */
	public void updateVoice(@NonNull short[] sound) {
		// Each buffer becomes its own runnable, so earlier buffers are never replaced by later
		// ones.
		post(new VoiceControlRunnable().set(sound));
	}

	/**
	 * Holds one sample buffer. set returns this so that it can be created and posted in one
	 * expression.
	 */
	class VoiceControlRunnable implements Runnable {
		short[] mVoice;

		Runnable set(short[] voice) {
			mVoice = voice;

			return this;
		}

		@Override
		public void run() {
			/** Convert short array to byte array */
			byte[] voiceByte = new byte[mVoice.length * 2];
			// Two bytes per sample, low byte first. For example, 4096 samples become 8192 bytes,
			// which fit in one chunk.
			ByteBuffer.wrap(voiceByte).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mVoice);

			int maxPassSize = 30 * 1024;
			int totalIndex;

			int remainder = (voiceByte.length % maxPassSize);
			// Ceiling division, as for pictures. For example, 40000 bytes gives 1 full chunk plus
			// a 9280-byte chunk.
			totalIndex = (byte) ((voiceByte.length / maxPassSize) + ((remainder > 0) ? 1 : 0));

			int offset = 0;
			int packSize;

			SecretKeySpec keySpec = CipherHelper.convertAESKey(mPrivateKey);

			/** Send UDP packet loop */
			for(int i = 0; i < totalIndex; i++) { // loop
				// The last chunk carries the remainder when the size is not a multiple of 30720.
				if (i == totalIndex - 1 && remainder != 0) { // end
					packSize = remainder;
				} else { // mid
					packSize = maxPassSize;
				}

				Pack pack = new Pack(mIndex, (byte)totalIndex, (byte)i, voiceByte.length, packSize, offset, voiceByte);
				byte[] encoded = pack.encode();
				byte[] encrypted = CipherHelper.encryptAndSize(keySpec, encoded);

				// Advanced regardless of whether the send succeeds, so chunk offsets stay aligned.
				offset += packSize;

				/** Send UDP packet */
				try {
					// If stop has already closed the channel, send throws ClosedChannelException,
					// an IOException. It is logged for each chunk.
					mChannel.send(ByteBuffer.wrap(encrypted),
							new InetSocketAddress(mIpAddress, 45553));
				} catch (IOException e) {
					Logger.e(e);
				}
			}

			// Wraps from 127 to 0 to keep the buffer index a non-negative byte.
			if (mIndex == Byte.MAX_VALUE) {
				mIndex = 0;
			} else {
				mIndex++;
			}
		}
	}
}

/*
 * Runs the child side's TCP control connection to the parent on port 45551. All work happens on
 * one handler thread. CONNECT opens the socket, starts a read poll every 100 ms and creates the
 * picture and voice handler threads. Each READ parses the parent's colon-separated commands and
 * turns them into further messages for this handler. Other messages send alert, battery and
 * keep-alive text, or hand frames and samples to the UDP handlers. mIsOpen gates everything: only
 * CONNECT is handled while closed, and everything except CONNECT while open. The Key command
 * decrypts the session key that start passes to both UDP handlers.
 */
package quasavo.com.babymonitor.child;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.BaseSocketHandler;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.SharedMemory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

public class OneTimeSocketClientHandler extends BaseSocketHandler {
	/** Handler Index */
	public static final int ONE_TIME_CLIENT_CONNECT = 0;
	public static final int ONE_TIME_CLIENT_CLOSE = 1;
	private static final int ONE_TIME_CLIENT_READ = 2;
	public static final int ONE_TIME_CLIENT_ALERT = 3;
	public static final int ONE_TIME_CLIENT_BATTERY_LEVEL = 4;
	private static final int ONE_TIME_CLIENT_REQ_PICTURE = 5;
	private static final int ONE_TIME_CLIENT_REQ_SOUND = 6;
	public static final int ONE_TIME_CLIENT_UPDATE_PICTURE = 7;
	public static final int ONE_TIME_CLIENT_UPDATE_VOICE = 8;
	private static final int ONE_TIME_CLIENT_REQ_PICTURE_LED = 9;
	private static final int ONE_TIME_CLIENT_KEEP_A_LIVE = 10;
	private final String PICTURE_HANDLER_THREAD_NAME = "ChildPictureHandler";
	private final String VOICE_HANDLER_THREAD_NAME = "ChildVoiceHandler";

	/** wifi p2p socket timing parameter*/
	private static final long ONE_TIME_THREAD_READ_TIMING = 100;
	private static final long ONE_TIME_KEEP_A_LIVE_TIMING = 1000;

	/** Socket */
	private Socket mSocket;

	/** picture socket */
	private Socket mPictureSocket;

	/** sound socket */
	private Socket mSoundSocket;

	/** whether the socket is connected */
	private boolean mIsOpen = false;

	/** listener */
	private IOneTimeSocketListener mListener;

	/** ip address */
	private String mIpAddress;

	/** socket handler to transfer picture via udp */
	private ChildPictureHandler mPictureHandler;

	/** socket handler to transfer voice via udp */
	private ChildVoiceHandler mVoiceHandler;

	/** private key */
	private byte[] mPrivateKey;

	/** Listener interface */
	public interface IOneTimeSocketListener {
		void onChangePreviewStatus(boolean isPreviewing);
	}

	public void registerListener(IOneTimeSocketListener listener) {
		mListener = listener;
	}

	public void unregisterListener() {
		mListener = null;
	}

	public OneTimeSocketClientHandler(Looper looper) {
		super(looper);
	}

	/**
	 * handleMessage.
	 *
	 * @param msg message.
	 */
	@Override
	public void handleMessage(Message msg) {
		// READ repeats every 100 ms, so it is left out of the log.
		if (msg.what != ONE_TIME_CLIENT_READ) {
			Logger.d("%d", msg.what);
		}

		// Only CONNECT and READ send this message. Other cases leave it unused.
		Message localMessage = Message.obtain();

		// A second CONNECT while open is ignored. Any message arriving while closed, including
		// stale READ or keep-alive messages, is dropped, which ends those loops.
		if (mIsOpen) {
			if (msg.what == ONE_TIME_CLIENT_CONNECT) {
				return;
			}
		} else {
			if (msg.what != ONE_TIME_CLIENT_CONNECT) {
				return;
			}
		}

		switch (msg.what) {
			case ONE_TIME_CLIENT_CONNECT :
				try {
					mIpAddress = (String)msg.obj;
					mSocket = new Socket();

					Logger.d("connect to %s:%d", mIpAddress, 45551);
					// Waits up to 35 seconds. On failure the exception is printed and mIsOpen
					// stays false, so a later CONNECT can retry.
					mSocket.connect(new InetSocketAddress(mIpAddress, 45551), 35 * 1000);
					// A 1 ms read timeout, so a socket read on this thread gives up almost at once
					// instead of stalling other messages.
					mSocket.setSoTimeout(1);
					Logger.d("connected");

					mIsOpen = true;

					localMessage.what = ONE_TIME_CLIENT_READ;
					sendMessageDelayed(localMessage, ONE_TIME_THREAD_READ_TIMING);

					// Each connection starts two new threads. CLOSE quits their loopers.
					HandlerThread pictureThread = new HandlerThread(PICTURE_HANDLER_THREAD_NAME);
					pictureThread.start();

					mPictureHandler = new ChildPictureHandler(pictureThread.getLooper(), mIpAddress);

					HandlerThread voiceThread = new HandlerThread(VOICE_HANDLER_THREAD_NAME);
					voiceThread.start();

					mVoiceHandler = new ChildVoiceHandler(voiceThread.getLooper(), mIpAddress);

					if (mListener != null) {
						mListener.onChangePreviewStatus(false);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;

			case ONE_TIME_CLIENT_CLOSE :
				mIsOpen = false;

				SharedMemory.getInstance().setLedStatus(false);

				// The handlers are stopped before their loopers quit, so pending sends are removed
				// and the shared flags are cleared first.
				mPictureHandler.stop();
				mVoiceHandler.stop();
				mPictureHandler.getLooper().quit();
				mVoiceHandler.getLooper().quit();

				closeSocket(mSocket);

				if (mListener != null) {
					mListener.onChangePreviewStatus(true);
				}
				break;

			case ONE_TIME_CLIENT_READ :
				// Rescheduled before reading, so polling continues every 100 ms until CLOSE clears
				// mIsOpen.
				localMessage.what = ONE_TIME_CLIENT_READ;
				sendMessageDelayed(localMessage, ONE_TIME_THREAD_READ_TIMING);

				/** read string from parent */
				List<String> strings = readString(mSocket);

				/** analyze parent's command */
				if (strings != null) {
					for (String string : strings) {
						analyzeReadData(string);
					}
				}
				break;

			case ONE_TIME_CLIENT_ALERT :
				// Sends text of the form Alert:<value>, where the value comes from arg1.
				writeString(mSocket, String.format(Locale.US, "Alert:%d", msg.arg1));
				break;

			case ONE_TIME_CLIENT_BATTERY_LEVEL :
				// The level is read from SharedMemory, not from arg1.
				writeString(mSocket, String.format(Locale.US, "Battery:%d", SharedMemory.getInstance().getBatteryLevel()));
				break;

			case ONE_TIME_CLIENT_REQ_PICTURE :
				// An arg1 of 0 starts the stream. Any other value stops it. The listener is told
				// whether preview is active.
				if (msg.arg1 == 0) { // start picture
					// mPrivateKey holds whatever the last Key command decrypted, or null if none
					// has arrived.
					mPictureHandler.start(mPrivateKey);

					if (mListener != null) {
						mListener.onChangePreviewStatus(true);
					}
				} else { // stop picture
					mPictureHandler.stop();

					if (mListener != null) {
						mListener.onChangePreviewStatus(false);
					}
				}
				break;

			case ONE_TIME_CLIENT_REQ_SOUND :
				if (msg.arg1 == 0) { // start sound
					mVoiceHandler.start(mPrivateKey);
				} else { // stop sound
					mVoiceHandler.stop();
				}
				break;

			case ONE_TIME_CLIENT_UPDATE_PICTURE :
				mPictureHandler.updatePicture((ByteArrayOutputStream)msg.obj);
				break;

			case ONE_TIME_CLIENT_UPDATE_VOICE :
				mVoiceHandler.updateVoice((short[]) msg.obj);
				break;

			case ONE_TIME_CLIENT_REQ_PICTURE_LED :
				if (msg.arg1 == 0) { // led on
					SharedMemory.getInstance().setLedStatus(true);
				} else { // led off
					SharedMemory.getInstance().setLedStatus(false);
				}
				break;

			case ONE_TIME_CLIENT_KEEP_A_LIVE : // send keep a live message to parent every second
				// Reschedules itself every second only while monitoring is on. Once the flag
				// clears, the loop ends on its next run.
				if (SharedMemory.getInstance().getIsMonitoringStart()) {
					writeString(mSocket, "KeepALive");

					Message msgKeepAlive = Message.obtain();
					msgKeepAlive.what = ONE_TIME_CLIENT_KEEP_A_LIVE;
					sendMessageDelayed(msgKeepAlive, ONE_TIME_KEEP_A_LIVE_TIMING);
				}
				break;
		}
	}

	/**
	 * Process string from parent.
	 *
	 * @param strings string.
	 */
	private void analyzeReadData(@NonNull String strings) {
		// Commands have the form Name or Name:arg:arg. Each branch indexes the tokens it expects.
		String[] tokens = strings.split(":");

		Message localMessage = Message.obtain();

		Logger.d("%s", tokens[0]);

		// Turns monitoring on and starts the keep-alive loop immediately.
		if (tokens[0].equals("Start")) {
			SharedMemory.getInstance().setIsMonitoringStart(true);

			localMessage.what = ONE_TIME_CLIENT_KEEP_A_LIVE;
			sendMessage(localMessage);
		} else if (tokens[0].equals("Stop")) {
			// Removes the queued keep-alive. Clearing the flag also stops a keep-alive that is
			// already running.
			removeMessages(ONE_TIME_CLIENT_KEEP_A_LIVE);

			SharedMemory.getInstance().setIsMonitoringStart(false);
		} else if (tokens[0].equals("Setting")) {
			/** Monitoring criteria */
			SharedMemory.getInstance().setDetectLevel(Integer.parseInt(tokens[1]));
			SharedMemory.getInstance().setDetectTime(Integer.parseInt(tokens[2]));
			Logger.d("%d, %d", SharedMemory.getInstance().getDetectLevel(),
					SharedMemory.getInstance().getDetectTime());
		} else if (tokens[0].equals("Picture")) { // request picture data
			localMessage.what = ONE_TIME_CLIENT_REQ_PICTURE;
			// If the second token is neither Start nor Stop, arg1 keeps the 0 from obtain and the
			// request is treated as a start.
			if (tokens[1].equals("Start")) { // start picture data transmission
				localMessage.arg1 = 0;
			} else if (tokens[1].equals("Stop")){ // stop picture data
				localMessage.arg1 = 1;
			}
			// Handled 100 ms later as a REQ_PICTURE message on this same thread.
			sendMessageDelayed(localMessage, ONE_TIME_THREAD_READ_TIMING);
		} else if (tokens[0].equals("Sound")) { // request sound data
			localMessage.what = ONE_TIME_CLIENT_REQ_SOUND;
			if (tokens[1].equals("Start")) { // start voice data transmission
				localMessage.arg1 = 0;
			} else if (tokens[1].equals("Stop")){ // stop voice data
				localMessage.arg1 = 1;
			}
			// Same scheme as Picture: Sound:Start gives arg1 0, and Sound:Stop gives 1.
			sendMessageDelayed(localMessage, ONE_TIME_THREAD_READ_TIMING);
		} else if (tokens[0].equals("PictureLed")) {
			localMessage.what = ONE_TIME_CLIENT_REQ_PICTURE_LED;
			if (tokens[1].equals("Start")) { // start picture led on
				localMessage.arg1 = 0;
			} else if (tokens[1].equals("Stop")){ // stop picture led off
				localMessage.arg1 = 1;
			}
			// LED requests only set the shared LED flag. CLOSE also turns it off.
			sendMessageDelayed(localMessage, ONE_TIME_THREAD_READ_TIMING);
		} else if (tokens[0].equals("Key")) {
			/** each key byte is sent as two letters starting at 'A' */
			byte[] keyByte = new byte[tokens[1].length() / 2];

			// Each letter pair gives one byte, high nibble first. For example, "BC" gives (1 << 4)
			// | 2 = 0x12.
			for(int i=0; i<tokens[1].length(); i += 2) {
				keyByte[i / 2] = (byte)((tokens[1].charAt(i) - 'A') << 4);
				keyByte[i / 2] |= (byte)(tokens[1].charAt(i + 1) - 'A');
			}

			try {
				// The decoded bytes are decrypted with an AES key built from a fixed string
				// literal. The result becomes the session key for picture and voice.
				mPrivateKey = CipherHelper.decrypt(CipherHelper.convertAESKey("KEY_PLACEHOLDER0".getBytes("UTF-8")), keyByte);
			} catch (UnsupportedEncodingException e) {
				Logger.e(e);
			}
		}
	}
}

/*
 * Acts as the child side's entry point to the control connection. It owns the one-time handler
 * thread and turns calls into messages for OneTimeSocketClientHandler. Picture and voice data are
 * forwarded only while the matching SharedMemory flags are set, and alerts only while monitoring
 * is on. The last battery level is remembered so it can be sent again after each connect. Preview
 * status changes from the handler are relayed to this class's own listener. create must run first:
 * most methods skip their work while the handler is null, but close does not check.
 */
package quasavo.com.babymonitor.child;

import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.SharedMemory;

import java.io.ByteArrayOutputStream;

public class SocketClient implements OneTimeSocketClientHandler.IOneTimeSocketListener {
	/** socket thread parameters */
	private static final String ONE_TIME_THREAD_NAME = "OneTimeThread";

	private OneTimeSocketClientHandler mOneTimeHandler;
	private HandlerThread mOneTimeThread;
	private ISocketClientListener mListener;

	/**
	 * Kept so that a connect can report the level last seen, even if it was set before the socket
	 * existed.
	 */
	private int mLastBatteryLevel;

	public interface ISocketClientListener {
		void onChangePreviewStatus(boolean isPreviewing);
	}

	public void registerListener(ISocketClientListener listener) {
		mListener = listener;
	}

	public void unregisterListener() {
		mListener = null;
	}

	public void create() {
		createOnetimeThread();
	}

	/**
	 * Requires create to have run, because the handler is used without a null check.
	 */
	public void close() {
		disconnectOnetimeThread();

		/** end the thread once the socket is closed */
		mOneTimeHandler.post(new Runnable() {
			@Override
			public void run() {
				mOneTimeThread.quit();
			}
		});
	}

	public void connectOnetimeThread(String ipAddress) {
		/** connect socket */
		if (mOneTimeHandler != null) {
			Message.obtain(mOneTimeHandler, OneTimeSocketClientHandler.ONE_TIME_CLIENT_CONNECT, ipAddress).sendToTarget();

			/** update battery level */
			sendBatteryLevel(mLastBatteryLevel);
		}
	}

	public void disconnectOnetimeThread() {
		if (mOneTimeHandler != null) {
			Message.obtain(mOneTimeHandler, OneTimeSocketClientHandler.ONE_TIME_CLIENT_CLOSE).sendToTarget();
		}
	}

	private void createOnetimeThread() {
		/** create one time thread */
		mOneTimeThread = new HandlerThread(ONE_TIME_THREAD_NAME);
		mOneTimeThread.start();

		// getLooper blocks until the new thread has prepared its looper.
		mOneTimeHandler = new OneTimeSocketClientHandler(mOneTimeThread.getLooper());

		mOneTimeHandler.registerListener(this);
	}

	public void sendBatteryLevel(int batteryLevel) {
		Logger.d("%d", batteryLevel);

		mLastBatteryLevel = batteryLevel;

		if (mOneTimeHandler != null) {
			Message.obtain(mOneTimeHandler, OneTimeSocketClientHandler.ONE_TIME_CLIENT_BATTERY_LEVEL, batteryLevel, 0).sendToTarget();
		}
	}

	public void sendAlert(long difference) {
		if (!SharedMemory.getInstance().getIsMonitoringStart()) {
			return;
		}

		Logger.d("%d", difference);

		if (mOneTimeHandler != null) {
			// The difference is narrowed to int so it fits in arg1.
			Message.obtain(mOneTimeHandler, OneTimeSocketClientHandler.ONE_TIME_CLIENT_ALERT, (int)difference, 0).sendToTarget();
		}
	}

	public void sendCameraPreview(@NonNull ByteArrayOutputStream stream) {
		// Frames are dropped unless the parent has started the picture stream.
		if (!SharedMemory.getInstance().getIsPictureStart()) {
			return;
		}

		Logger.d("");

		if (mOneTimeHandler != null) {
			Message.obtain(mOneTimeHandler, OneTimeSocketClientHandler.ONE_TIME_CLIENT_UPDATE_PICTURE, stream).sendToTarget();
		}
	}

	public void sendVoice(@NonNull short[] sound) {
		// Samples are dropped unless the parent has started the sound stream.
		if (!SharedMemory.getInstance().getIsSoundStart()) {
			return;
		}

		Logger.d("");

		if (mOneTimeHandler != null) {
			Message.obtain(mOneTimeHandler, OneTimeSocketClientHandler.ONE_TIME_CLIENT_UPDATE_VOICE, sound).sendToTarget();
		}

	}

	@Override
	public void onChangePreviewStatus(boolean isPreviewing) {
		if (mListener != null) {
			mListener.onChangePreviewStatus(isPreviewing);
		}
	}
}

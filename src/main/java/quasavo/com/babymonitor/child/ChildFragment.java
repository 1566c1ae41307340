/*
 * Turns this phone into the child's side. It opens the SocketClient and registers the Wi-Fi Direct
 * and battery receivers, then starts a microphone thread that streams sound and runs cry detection
 * on it. The camera runs only while the socket reports that the parent is previewing: the socket
 * thread posts to the main thread, which opens or releases the camera. Each preview frame sets the
 * torch to the shared LED flag and, while pictures are on, is sent as a JPEG. onDestroyView undoes
 * the setup: it unregisters both receivers, ends recording, releases the camera and closes the
 * socket.
 */
package quasavo.com.babymonitor.child;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.util.BaseFragment;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.SharedMemory;
import quasavo.com.babymonitor.wifi.WiFiDirectBroadcastReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The child's screen: connects to the parent's phone and feeds it camera pictures, microphone
 * sound, the battery level and cry alerts.
 */
public class ChildFragment extends BaseFragment implements SocketClient.ISocketClientListener, Camera.PreviewCallback {
	/** microphone parameters */
	private static final int SAMPLE_RATE = 8000;
	/**
	 * Mono 16-bit PCM means two bytes per sample, which is why the recording thread halves the
	 * byte buffer size to get the short count.
	 */
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	/** crying is a mean amplitude above (detect level + 1) steps, for detect time seconds */
	private static final int DETECT_LEVEL_AMPLITUDE_STEP = 2000;

	private static final int JPEG_QUALITY = 50;

	private SocketClient mSocket;
	private WifiP2pManager mManager;
	private WifiP2pManager.Channel mChannel;
	private BroadcastReceiver mWiFiDirectReceiver;
	private BroadcastReceiver mBatteryReceiver;
	private SurfaceView mPreviewView;
	private Camera mCamera;

	/** whether the microphone thread goes on */
	private volatile boolean mIsRecording;

	/** samples of the loud sound so far */
	private int mLoudSamples;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_child, container, false);
		mPreviewView = (SurfaceView) view.findViewById(R.id.surfaceChildPreview);

		// The listener is registered before create is called. The same socket is passed to
		// PeerHandler and used by the battery, camera and microphone paths.
		mSocket = new SocketClient();
		mSocket.registerListener(this);
		mSocket.create();

		mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
		mChannel = mManager.initialize(mContext, Looper.getMainLooper(), null);
		PeerHandler peerHandler = new PeerHandler(Looper.getMainLooper(), mContext, mSocket, mManager, mChannel);

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		mWiFiDirectReceiver = new WiFiDirectBroadcastReceiver(peerHandler);
		mContext.registerReceiver(mWiFiDirectReceiver, filter);

		mBatteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Scaled to a percentage; for example, a level of 45 on a scale of 50 gives 90.
				// The defaults of 0 and 100 give 0 when the extras are missing, rather than
				// dividing by zero.
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
						/ intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				SharedMemory.getInstance().setBatteryLevel(level);
				mSocket.sendBatteryLevel(level);
			}
		};
		mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		startRecording();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both receivers are registered exactly once in onCreateView, so each is unregistered once
		// here.
		mContext.unregisterReceiver(mWiFiDirectReceiver);
		mContext.unregisterReceiver(mBatteryReceiver);
		// The recording thread notices the cleared flag after its current read, then stops and
		// releases the AudioRecord itself.
		mIsRecording = false;
		stopPreview();
		mSocket.unregisterListener();
		mSocket.close();
	}

	/**
	 * Called on the socket thread: the camera is worked from the main thread.
	 */
	@Override
	public void onChangePreviewStatus(final boolean isPreviewing) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isPreviewing) {
					startPreview();
				} else {
					stopPreview();
				}
			}
		});
	}

	private void startPreview() {
		// A posted start can run after the view is gone or while the camera is already open; both
		// cases return without opening a second camera.
		if (mCamera != null || getView() == null) {
			return;
		}
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(mPreviewView.getHolder());
		} catch (IOException e) {
			Logger.e(e);
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	private void stopPreview() {
		if (mCamera == null) {
			return;
		}
		// The callback is cleared before stopPreview and release, so no frame is delivered to a
		// released camera.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	/**
	 * Switches the torch as the parent asked, and sends the frame as a JPEG while the parent
	 * watches.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		String flashMode = SharedMemory.getInstance().getLedStatus()
				? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
		// setParameters is called only when the mode changes, not on every frame. Turning the
		// torch off also goes through this check.
		if (!flashMode.equals(parameters.getFlashMode())) {
			parameters.setFlashMode(flashMode);
			try {
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				// a camera without a light refuses the torch
				Logger.e(e);
			}
		}

		if (!SharedMemory.getInstance().getIsPictureStart()) {
			return;
		}
		// The frame is NV21, the camera's default preview format, and the whole preview size is
		// compressed.
		Camera.Size size = parameters.getPreviewSize();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		new YuvImage(data, ImageFormat.NV21, size.width, size.height, null)
				.compressToJpeg(new Rect(0, 0, size.width, size.height), JPEG_QUALITY, stream);
		mSocket.sendCameraPreview(stream);
	}

	/**
	 * Reads the microphone in chunks of the minimum buffer size, each to the parent and to cry
	 * detection.
	 */
	private void startRecording() {
		mIsRecording = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
				AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
				record.startRecording();
				while (mIsRecording) {
					// A short array of half the byte size; with a 640-byte minimum buffer that is
					// 320 samples. A short read is dropped, so only full chunks are sent and
					// measured.
					short[] sound = new short[bufferSize / 2];
					if (record.read(sound, 0, sound.length) == sound.length) {
						mSocket.sendVoice(sound);
						detectCrying(sound);
					}
				}
				record.stop();
				record.release();
			}
		}).start();
	}

	/**
	 * Crying: the mean amplitude above the detect level's threshold for detect time seconds.
	 */
	private void detectCrying(short[] sound) {
		// Mean absolute sample over the chunk. With detect level 2 the threshold is (2 + 1) × 2000
		// = 6000.
		long sum = 0;
		for (short sample : sound) {
			sum += Math.abs(sample);
		}
		long amplitude = sum / sound.length;
		long threshold = (SharedMemory.getInstance().getDetectLevel() + 1) * DETECT_LEVEL_AMPLITUDE_STEP;
		if (amplitude <= threshold) {
			// Any chunk at or under the threshold resets the count, so the loud sound must be
			// unbroken.
			mLoudSamples = 0;
			return;
		}
		mLoudSamples += sound.length;
		// Detect time is in seconds, so 3 needs 3 × 8000 = 24000 loud samples, which is 75 chunks
		// of 320. With 0, the first loud chunk alerts. Only the recording thread touches
		// mLoudSamples.
		if (mLoudSamples >= SharedMemory.getInstance().getDetectTime() * SAMPLE_RATE) {
			// The alert carries how far the mean rose above the threshold, which is always
			// positive here.
			mSocket.sendAlert(amplitude - threshold);
			mLoudSamples = 0;
		}
	}
}

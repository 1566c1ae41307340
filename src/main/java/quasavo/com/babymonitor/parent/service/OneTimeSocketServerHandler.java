/*
 * Runs on a Handler looper and drives one TCP control connection plus two UDP receivers. An ACCEPT
 * message binds a listening socket on port 45551 and blocks for one peer. It then creates picture
 * and sound handlers on their own threads, generates a random session key and queues SEND_KEY to
 * send it encrypted. Every other message is acted on only while a connection is open: START begins
 * a 100 ms polling loop and a 5 s keep-alive watchdog, and the picture, sound, LED and settings
 * messages write short colon-separated commands over the same socket. Incoming "Battery" and
 * "Alert" values go to the listener, and "KeepALive" resets the watchdog; when the watchdog fires,
 * or the accept fails, the listener is told of an abnormality.
 */
package quasavo.com.babymonitor.parent.service;

import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.BaseSocketHandler;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.Logger;
import quasavo.com.babymonitor.util.SharedMemory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

public class OneTimeSocketServerHandler extends BaseSocketHandler implements ParentPictureHandler.IPictureListener {

	/**
	 * If no KeepALive arrives within this window, the pending watchdog message fires and reports
	 * an abnormality.
	 */
	private static final long ONE_TIME_KEEP_A_LIVE_TIMEOUT = 5 * 1000;
	/**
	 * Delay between socket polls. Each poll schedules the next one.
	 */
	private static final long ONE_TIME_THREAD_READ_TIMING = 100;

	public static final int	ONE_TIME_SERVER_ACCEPT			  =  0;
	public static final int	ONE_TIME_SERVER_CLOSE			  =  1;
	public static final int	ONE_TIME_SERVER_READ			  =  2;
	public static final int	ONE_TIME_SERVER_START			  =  3;
	public static final int	ONE_TIME_SERVER_STOP			  =  4;
	public static final int ONE_TIME_SERVER_PICTURE_START	  =  5;
	public static final int ONE_TIME_SERVER_PICTURE_STOP	  =  6;
	public static final int ONE_TIME_SERVER_SOUND_START		  =  7;
	public static final int ONE_TIME_SERVER_SOUND_STOP		  =  8;
	public static final int ONE_TIME_SERVER_SETTINGS		  =  9;
	public static final int ONE_TIME_SERVER_PICTURE_LIGHT_START =  10 ;
	public static final int ONE_TIME_SERVER_PICTURE_LIGHT_STOP  =  11 ;
	public static final int ONE_TIME_SERVER_KEEP_A_LIVE		  =  12 ;
	public static final int ONE_TIME_SERVER_SEND_KEY		  =  13 ;

	/**
	 * True only between a successful accept and the next close. handleMessage uses it to decide
	 * which messages to act on.
	 */
	private boolean mIsOpen = false;

	private Socket		mSocket = null;
	private ServerSocket m_OneTimeSocket = null;
	private final String PICTURE_HANDLER_THREAD_NAME = "PictureHandlerThread";
	private final String SOUND_HANDLER_THREAD_NAME = "SoundHandlerThread";
	private ParentPictureHandler mPictureHandler;
	private ParentSoundHandler mSoundHandler;

	/**
	 * Random key made for each connection. It is handed to both UDP handlers to decrypt their
	 * packets and sent to the peer in encrypted form.
	 */
	private byte[] mPrivateKey;

	private IOneTimeSocketServerListener mListener;

	public interface IOneTimeSocketServerListener {
		void onUpdatePicture( @NonNull Bitmap picture );
		void onAlertOccur( int alertTimes );
		void onBatteryChange( int batteryPower );
		void onAbnormalityOccur();
		void onConnecting( boolean isEnable );
	}

	public OneTimeSocketServerHandler( Looper looper, @NonNull IOneTimeSocketServerListener listener ) {
		super( looper );
		mListener = listener;
	}

	@Override
	public void handleMessage( Message msg ) {
		if ( msg.what != ONE_TIME_SERVER_READ ) {
			// Readはログが毎回出力されてわずらわしいので、出力しない
			Logger.d("%d", msg.what);
		}
		if ( mIsOpen ) {
			// 開始済みの場合は、接続メッセージは発行しない
			if ( msg.what == ONE_TIME_SERVER_ACCEPT ) {
				return;
			}
		} else {
			// 開始していない場合は、接続メッセージ以外は発行しない
			if ( msg.what != ONE_TIME_SERVER_ACCEPT ) {
				return;
			}
		}

		switch ( msg.what ) {
			case ONE_TIME_SERVER_ACCEPT:
				acceptOneTimeServer();
				break;
			case ONE_TIME_SERVER_START:
				startOneTimeServer();
				break;
			case ONE_TIME_SERVER_READ:
				readOnetimeServer();
				break;
			case ONE_TIME_SERVER_STOP:
				stopOneTimeServer();
				break;
			case ONE_TIME_SERVER_CLOSE:
				closeOneTimeServer();
				break;
			case ONE_TIME_SERVER_PICTURE_START:
				startPicture();
				break;
			case ONE_TIME_SERVER_PICTURE_STOP:
				stopPicture();
				break;
			case ONE_TIME_SERVER_SOUND_START:
				startSound();
				break;
			case ONE_TIME_SERVER_SOUND_STOP:
				stopSound();
				break;
			case ONE_TIME_SERVER_SEND_KEY:
				// The obj is the encrypted key queued by acceptOneTimeServer.
				sendKey( (byte[])msg.obj );
				break;
			case ONE_TIME_SERVER_SETTINGS:
				// For detect level 3 and detect time 10 this sends "Setting:3:10". Locale.US keeps
				// the digits in plain ASCII.
				writeString( mSocket, String.format( Locale.US, "Setting:%d:%d", SharedMemory.getInstance().getDetectLevel(), SharedMemory.getInstance().getDetectTime() ) );
				break;
			case ONE_TIME_SERVER_PICTURE_LIGHT_START:
				writeString( mSocket, "PictureLed:Start" );
				break;
			case ONE_TIME_SERVER_PICTURE_LIGHT_STOP:
				writeString( mSocket, "PictureLed:Stop" );
				break;
			case ONE_TIME_SERVER_KEEP_A_LIVE:
				// Reached only when no KeepALive replaced this delayed message in time.
				notifyAbnormal();
				break;
			default:
				break;
		}
	}

	private void acceptOneTimeServer() {
		try {
			// Clears any previous sockets, UDP loops and pending reads before binding again.
			closeOneTimeServer();

			// The listener gets onConnecting(true) before blocking and onConnecting(false) only on
			// success. On failure it gets onAbnormalityOccur instead.
			mListener.onConnecting( true );

			// 35秒以内に相手が繋げに来なければタイムアウトで接続エラーとする
			m_OneTimeSocket = new ServerSocket();
			// Address reuse lets the port be bound again right after an earlier close.
			m_OneTimeSocket.setReuseAddress(true);
			m_OneTimeSocket.bind(new InetSocketAddress( 45551 ) );
			m_OneTimeSocket.setSoTimeout(35 * 1000);

			Logger.d("accept start");

			// Blocks this handler's looper thread until a peer connects or the timeout throws, so
			// no other message is handled in the meantime.
			mSocket = m_OneTimeSocket.accept();
			// A 1 ms read timeout means each later poll waits at most about 1 ms for data, which
			// keeps the 100 ms loop from stalling.
			mSocket.setSoTimeout( 1 );
			Logger.d("accept end");
			mIsOpen = true;

			// Each UDP handler gets its own thread, so its receive loop does not block this
			// looper.
			final HandlerThread pictureHandlerThread = new HandlerThread( PICTURE_HANDLER_THREAD_NAME );
			pictureHandlerThread.start();
			mPictureHandler = new ParentPictureHandler( pictureHandlerThread.getLooper(), this );

			final HandlerThread soundHandlerThread = new HandlerThread( SOUND_HANDLER_THREAD_NAME );
			soundHandlerThread.start();
			mSoundHandler = new ParentSoundHandler( soundHandlerThread.getLooper() );

			mPrivateKey = CipherHelper.getRandomBytes();

			// The session key is encrypted under a constant built-in key. getBytes("UTF-8") can
			// throw an IOException subtype, which the catch below handles. Sending it as a message
			// makes it go out after this method returns.
			Message msg = Message.obtain( this, ONE_TIME_SERVER_SEND_KEY, CipherHelper.encrypt( CipherHelper.convertAESKey( "KEY_PLACEHOLDER0".getBytes( "UTF-8" ) ), mPrivateKey ) );
			msg.sendToTarget();

			mListener.onConnecting( false );
		} catch ( IOException e ) {
			Logger.w( e.toString() );

			// Closing resets mIsOpen, so a later ACCEPT can retry.
			closeOneTimeServer();
			notifyAbnormal();
		}
	}

	private void sendKey( byte[] encryptedKey ) {
		if ( encryptedKey == null ) {
			Logger.w( "encryptedKey is null." );
			return;
		}

		final StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append( "Key:" );
		for ( byte b : encryptedKey ) {
			// Each byte becomes two letters from 'A' to 'P', high nibble first: 0x3C gives "DM",
			// and masking turns the sign-extended 0xFF into "PP". An n-byte key therefore yields
			// "Key:" plus 2n letters.
			keyBuilder.append( (char) ( 'A' + ( b >> 4 & 0xf ) ) );
			keyBuilder.append( (char) ( 'A' + ( b & 0xf ) ) );
		}
		writeString( mSocket, keyBuilder.toString() );
	}

	public synchronized void closeOneTimeServer() {
		Logger.v( "Start" );

		// Pending reads and the watchdog are removed first, so none of them run against the
		// sockets about to be closed.
		removeMessages( ONE_TIME_SERVER_READ );
		removeMessages( ONE_TIME_SERVER_KEEP_A_LIVE );
		// Stop commands go out while mSocket is still open, before it is closed below.
		stopPicture();
		stopSound();

		closeSocket( m_OneTimeSocket );
		m_OneTimeSocket = null;
		closeSocket(mSocket);
		mSocket = null;
		mIsOpen = false;

		Logger.v( "End" );
	}

	private void startOneTimeServer() {
		Message msg = Message.obtain();
		msg.what = ONE_TIME_SERVER_READ;
		// Starts the self-rescheduling read loop. Only removing READ messages ends it.
		sendMessageDelayed( msg, ONE_TIME_THREAD_READ_TIMING );

		writeString( mSocket, "Start" );

		// Keep A Live
		Message msg2 = Message.obtain();
		msg2.what = ONE_TIME_SERVER_KEEP_A_LIVE;
		// Arms the watchdog. analyzeReadData pushes it back on each KeepALive.
		sendMessageDelayed( msg2, ONE_TIME_KEEP_A_LIVE_TIMEOUT );
	}

	private void stopOneTimeServer() {
		// Both messages are removed before "Stop" is sent, so the peer going quiet afterwards is
		// not reported as abnormal.
		removeMessages( ONE_TIME_SERVER_KEEP_A_LIVE );
		removeMessages( ONE_TIME_SERVER_READ );

		writeString( mSocket, "Stop" );
	}


	private void readOnetimeServer() {
		Message msg = Message.obtain();
		msg.what = ONE_TIME_SERVER_READ;
		// The next poll is scheduled before reading, so the loop continues even when this read
		// returns nothing.
		sendMessageDelayed( msg, ONE_TIME_THREAD_READ_TIMING );

		List<String> readData = readString( mSocket );
		if( readData != null ) {
			for ( String str : readData ) {
				analyzeReadData( str );
			}
		}
	}

	private void startPicture() {
		if ( mPictureHandler != null ) {
			// The receive loop is started before the peer is asked to send pictures.
			mPictureHandler.start( mPrivateKey );
			writeString( mSocket, "Picture:Start" );
		}
	}

	private void stopPicture() {
		if ( mPictureHandler != null ) {
			writeString( mSocket, "Picture:Stop" );
			mPictureHandler.stop();
		}
	}

	private void startSound() {
		if( mSoundHandler != null ) {
			writeString( mSocket, "Sound:Start" );
			mSoundHandler.start( mPrivateKey );
		}
	}

	private void stopSound() {
		if( mSoundHandler != null ) {
			writeString( mSocket, "Sound:Stop" );
			mSoundHandler.stop();
		}
	}

	private void notifyAbnormal() {
		if ( mListener != null ) {
			mListener.onAbnormalityOccur();
		}
	}

	@Override
	public void onUpdatePicture( @NonNull Bitmap picture ) {
		mListener.onUpdatePicture( picture );
	}

	private void analyzeReadData( @NonNull String readData ) {
		// Lines have the form "Name:value". For example, "Battery:80" leads to
		// onBatteryChange(80).
		String[] splitstr = readData.split( ":" );
		Message msg = Message.obtain();

		Logger.d( "%s", splitstr[0]);
		if( splitstr[0].equals( "Battery") ) {
			int battery = Integer.parseInt( splitstr[1] );
			Logger.d("%d", battery);
			mListener.onBatteryChange( battery );

		} else if( splitstr[0].equals( "Alert" ) ) {
			int alertTimes = Integer.parseInt( splitstr[1] );
			Logger.d("%d", alertTimes);
			mListener.onAlertOccur( alertTimes );

		} else if( splitstr[0].equals( "KeepALive" ) ) {
			// Swaps the pending watchdog for a fresh 5 s one, so an abnormality is reported only
			// after 5 s without a KeepALive.
			removeMessages( ONE_TIME_SERVER_KEEP_A_LIVE );
			msg.what = ONE_TIME_SERVER_KEEP_A_LIVE;
			sendMessageDelayed( msg, ONE_TIME_KEEP_A_LIVE_TIMEOUT );
		}
	}
}

/*
 * Receives audio over UDP port 45553, decrypts each datagram with the session key, and rebuilds
 * frames of 16-bit little-endian PCM that it plays at 8 kHz mono. start posts the receive loop on
 * this handler's looper. That loop opens the channel, starts a separate playback thread, and fills
 * a ring of ten short buffers, advancing mAudioReceivePointer after each complete frame. The
 * playback thread polls until the write pointer differs from the receive pointer and then writes
 * that buffer to an AudioTrack, so the two threads share the ring only through these pointers.
 * stop clears mIsContinuous, which ends both loops; the playback thread then releases the track
 * and quits.
 */
package quasavo.com.babymonitor.parent.service;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.BaseUdpHandler;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class ParentSoundHandler extends BaseUdpHandler {
	/**
	 * Number of frame slots in the playback ring.
	 */
	private static final int AUDIO_BUFFER_SIZE = 10;

	private int		mBuffSize;
	private short[][]	mAudioBuffers;
	private int		mAudioWritePointer;
	/**
	 * Volatile because the receive loop advances it while the playback thread reads it.
	 */
	private volatile int	mAudioReceivePointer;

	private byte mNowListIndex;
	private List<Pack> mNowList;

	private static final byte NOW_LIST_INITIAL_INDEX = -1;

	private byte[] mPrivateKey;

	/**
	 * Volatile because stop, the receive loop and the playback loop run on different threads.
	 */
	private volatile boolean mIsContinuous;

	private AudioTrack mAudioTrack;
	private final String AUDIO_TRACK_HANDLER_THREAD_NAME = "AudioTrackHandler";

	public ParentSoundHandler( Looper looper ) throws IOException {
		super( looper );
		mNowList = new ArrayList<>();
		mIsContinuous = false;
	}

	public void start( byte[] privateKey ) {
		mIsContinuous = true;
		mPrivateKey = privateKey;
		post(new Runnable() {

			@Override
			public void run() {
				DatagramChannel channel = newDatagramChannel();
				// If binding fails, no AudioTrack or playback thread is created.
				if ( channel == null ) {
					return;
				}

				initialAudioTrack();

				final ByteBuffer buf = ByteBuffer.allocate(30731);
				mNowListIndex = NOW_LIST_INITIAL_INDEX;
				mNowList.clear();
				mAudioReceivePointer = 0;
				final SecretKeySpec skeySpec = CipherHelper.convertAESKey( mPrivateKey );
				while ( mIsContinuous ) {
					try {
						buf.clear();
						final SocketAddress remote = channel.receive( buf );
						if ( remote == null ) {
							continue;
						}
						byte[] dec = CipherHelper.decryptAndSize( skeySpec, buf.array() );
						if ( dec == null ) {
							continue;
						}
						final Pack pk = new Pack();
						pk.decode( dec );

						setPack( pk );

						// Same completeness test as for pictures. The list is not cleared here;
						// the next pack with a newer index resets it.
						if(     ( mNowList.size() != 0 )
								&& ( mNowList.get( 0 ).getMaxFrame() == mNowList.size() ) ) {
							// Fills exactly one slot of mBuffSize / 2 samples. For example, with a
							// 1280-byte minimum buffer each slot takes 640 samples from the first
							// 1280 bytes.
							ByteBuffer.wrap( compositePackListData( mNowList ) )
								.order( ByteOrder.LITTLE_ENDIAN )
								.asShortBuffer()
								.get( mAudioBuffers[ mAudioReceivePointer ] );

							mAudioReceivePointer++;
							// Wraps from 9 back to 0.
							if ( mAudioReceivePointer >= AUDIO_BUFFER_SIZE ) {
								mAudioReceivePointer = 0;
							}
						}
					} catch( IOException e ) {
						e.printStackTrace();
					}
				}
				closeChannel( channel );
			}

			private void setPack( @NonNull Pack pack ) {
				byte index = pack.getIndex();

				// 最初の1回しか実行されない
				if ( mNowListIndex == NOW_LIST_INITIAL_INDEX ) {
					mNowListIndex = index;
				}

				// There is no separate next list here. Any newer index, or 0 to 16 after 127,
				// drops the partial frame, while packs with a lower index are ignored.
				if ( index == mNowListIndex ) {
					// サーバから送信されてきたパケットのIndexが一緒の場合
					mNowList.add( pack );
				} else if ( index > mNowListIndex || ( index <= 16 && mNowListIndex == Byte.MAX_VALUE ) ) {
					// 新しいIndexのパケットが来た場合は、そのIndexから受信し直す
					mNowList.clear();
					mNowList.add( pack );
					// Jumps straight to the pack's index. For example, if pack 6 arrives while
					// collecting 4, frame 4 is discarded and collection continues at 6.
					mNowListIndex = index;
				}
			}

		} );
	}

	private DatagramChannel newDatagramChannel() {
		DatagramChannel channel;

		try {
			channel = DatagramChannel.open();

			channel.socket().setReuseAddress( true );
			channel.configureBlocking( false );
			// A port separate from the control port 45551 and the picture port 45552.
			channel.socket().bind(new InetSocketAddress( 45553 ) );

		} catch ( final IOException e ) {
			Logger.e( e );
			mIsContinuous = false;
			channel = null;
		}

		return channel;
	}

	private byte[] readByteArray( InputStream st ) throws IOException{
		final byte[] buff = new byte[mBuffSize];
		int xread = 0;
		int xreadTotal = 0;

		while ( xreadTotal < buff.length ) {
			xread	   = st.read( buff, xreadTotal, buff.length - xreadTotal );
			xreadTotal += xread;
		}

		return buff;
	}

	public void stop() {
		mIsContinuous = false;
	}

	private void initialAudioTrack() {
		// The recording minimum buffer size at 8000 Hz mono 16-bit sets the frame size. Halving it
		// gives the sample count, since each sample takes two bytes.
		mBuffSize		= AudioRecord.getMinBufferSize( 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
		// Plays on the ring stream in streaming mode and is fed by write calls from the loop
		// below.
		mAudioTrack	= new AudioTrack( AudioManager.STREAM_RING, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBuffSize / 2, AudioTrack.MODE_STREAM );
		mAudioBuffers	= new short[AUDIO_BUFFER_SIZE][mBuffSize / 2];
		mAudioWritePointer  = 0;
		mAudioReceivePointer= 0;

		// Playback runs on its own thread, so blocking writes do not stall the receive loop.
		final HandlerThread audioTrackHandlerThread = new HandlerThread( AUDIO_TRACK_HANDLER_THREAD_NAME );
		audioTrackHandlerThread.start();
		new Handler( audioTrackHandlerThread.getLooper() )
			.post(
					new Runnable() {

						@Override
						public void run() {
							mAudioTrack.play();
							Logger.d( "play" );

							while( mIsContinuous ) {
								// Equal pointers mean no new frame. The loop spins without
								// sleeping until the receive loop advances.
								if ( mAudioWritePointer != mAudioReceivePointer ) {
									mAudioTrack.write( mAudioBuffers[ mAudioWritePointer ], 0, mAudioBuffers[ mAudioWritePointer ].length );
									mAudioWritePointer++;
									if ( mAudioWritePointer >= AUDIO_BUFFER_SIZE ) {
										mAudioWritePointer = 0;
								  	}
								}
							}

							// Reached once mIsContinuous clears. Because the track is released and
							// the thread quits here, each start builds a new track and thread.
							mAudioTrack.flush();
							mAudioTrack.stop();
							mAudioTrack.release();
							audioTrackHandlerThread.quit();
							Logger.d("stop");
						}

					}
			);
	}
}

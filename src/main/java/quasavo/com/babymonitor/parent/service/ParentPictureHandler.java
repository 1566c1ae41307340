/*
 * Receives pictures split across UDP datagrams on port 45552 and decrypts each one with the
 * session key. It groups the decoded packs by a one-byte frame index before rebuilding and
 * reporting the image. start posts a receive loop onto this handler's looper, which polls a
 * non-blocking channel until stop clears the flag. Packs for the current index go into mNowList
 * and packs for the next index into mNextList. Once the current list holds as many packs as its
 * first pack's max-frame count, the lists rotate and the joined bytes are decoded as a bitmap,
 * turned upright if wider than tall, and passed to the listener.
 */
package quasavo.com.babymonitor.parent.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import quasavo.com.babymonitor.util.BaseUdpHandler;
import quasavo.com.babymonitor.util.CipherHelper;
import quasavo.com.babymonitor.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class ParentPictureHandler extends BaseUdpHandler{

	/**
	 * Frame index being collected. It wraps from 127 to 0 and is -1 only before the first pack.
	 */
	private byte mNowListIndex;
	private List<Pack> mNowList = new ArrayList<>();
	private List<Pack> mNextList = new ArrayList<>();

	private byte[] mPrivateKey;
	private IPictureListener mListener;
	/**
	 * Set by stop from another thread and read on each loop pass.
	 */
	private boolean mIsContinuous;

	private static final byte NOW_LIST_INITIAL_INDEX = -1;


	ParentPictureHandler(Looper looper, @NonNull IPictureListener listener) {
		super(looper);
		mListener = listener;
		mIsContinuous = false;
	}

	public void start( byte[] privateKey ) {
		mPrivateKey = privateKey;
		mIsContinuous = true;
		post(new Runnable() {

			@Override
			public void run() {
				DatagramChannel channel = newDatagramChannel();

				// Datagrams longer than this buffer have their excess discarded by receive.
				final ByteBuffer buf = ByteBuffer.allocate(61462);
				// Reset on each start, so the first pack received sets the index.
				mNowListIndex = NOW_LIST_INITIAL_INDEX;
				mNowList.clear();
				mNextList.clear();
				final SecretKeySpec skeySpec = CipherHelper.convertAESKey( mPrivateKey );
				while ( mIsContinuous ) {
					try {
						buf.clear();
						// In non-blocking mode a null address means nothing arrived, and the loop
						// polls again at once.
						SocketAddress remote = channel.receive( buf );
						if ( remote == null ) {
							continue;
						}
						// Datagrams that fail to decrypt are skipped.
						byte[] dec = CipherHelper.decryptAndSize( skeySpec, buf.array() );
						if ( dec == null ) {
							continue;
						}
						Pack pk = new Pack();
						pk.decode( dec );

						setPack( pk );

						List<Pack> list = checkPackAndProgressPack();
						if ( list != null ) {
							notifyUpdatePicture( list );
						}

					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
				closeChannel( channel );
			}

			private DatagramChannel newDatagramChannel() {
				DatagramChannel channel;

				try {
					channel = DatagramChannel.open();

					channel.socket().setReuseAddress( true );
					channel.configureBlocking( false );
					channel.socket().bind(new InetSocketAddress( 45552 ) );

				} catch ( IOException e ) {
					Logger.e( e );
					mIsContinuous = false;
					channel = null;
				}

				return channel;
			}

			private void setPack( @NonNull Pack pack ) {
				byte index = pack.getIndex();

				// 最初の1回しか実行されない
				if ( mNowListIndex == NOW_LIST_INITIAL_INDEX ) {
					mNowListIndex = index;
				}

				// Packs older than the current index match no branch and are dropped, for example
				// index 3 while collecting 5. Index 0 counts as the next index after 127.
				if ( index == mNowListIndex ) {
					// サーバから送信されてきたパケットのIndexが一緒の場合
					mNowList.add( pack );
				} else if ( index == mNowListIndex + 1 || ( index == 0 && mNowListIndex == Byte.MAX_VALUE ) ) {
					// サーバから送信されてきたパケットのIndexが１増えている場合
					mNextList.add( pack );
				} else if ( index > mNowListIndex + 1 || ( index <= 16 && mNowListIndex == Byte.MAX_VALUE ) ) {
					// サーバからのパケットが前後して２回分とんできた場合
					progressPackIndex();
					// For example, while collecting 5 a pack with index 7 arrives. The index moves
					// to 6, the packs already held for 6 become current, and pack 7 starts the
					// next list, so frame 5 is abandoned.
					mNowList = mNextList;
					mNextList = new ArrayList<>();
					mNextList.add( pack );
				}
			}

			@Nullable
			private List<Pack> checkPackAndProgressPack() {
				if ( mNowList.size() == 0 ) {
					return null;
				}

				// A frame is complete when the pack count equals the max-frame value in its first
				// pack, for example four packs when that value is 4.
				if ( mNowList.get( 0 ).getMaxFrame() != mNowList.size() ) {
					return null;
				}

				// Advancing the index lets packs for the former next frame match as current.
				progressPackIndex();
				List<Pack> returnLst = mNowList;
				mNowList = mNextList;
				mNextList = new ArrayList<>();

				return returnLst;
			}

			private void progressPackIndex() {
				if ( mNowListIndex == Byte.MAX_VALUE ) {
					mNowListIndex = 0;
				} else {
					mNowListIndex++;
				}
			}

			private void notifyUpdatePicture( @NonNull List<Pack> list ) {
				try {
					final byte[] org = compositePackListData( list );
					// decodeByteArray returns null when the joined bytes are not a decodable
					// image.
					Bitmap orgBitmap = BitmapFactory.decodeByteArray( org, 0, org.length );
					if ( orgBitmap == null ) {
						Logger.w( "orgBitmap is null." );
						return;
					}

					// Landscape images are turned 90 degrees, so the listener always gets a
					// picture that is at least as tall as it is wide.
					if ( orgBitmap.getWidth() > orgBitmap.getHeight() ) {
						Matrix mat = new Matrix();
						mat.postRotate( 90F );

						orgBitmap =
								Bitmap.createBitmap(
										orgBitmap,
										0, 0,
										orgBitmap.getWidth(), orgBitmap.getHeight(),
										mat, true );
					}
					// Called on this handler's thread, not on the main thread.
					mListener.onUpdatePicture( orgBitmap );
				} catch ( ArrayIndexOutOfBoundsException e ) {
					e.printStackTrace();
				}
			}

		});
	}

	public void stop() {
		// The loop sees this on its next pass, then closes its channel.
		mIsContinuous = false;
	}

	public interface IPictureListener {
		void onUpdatePicture( @NonNull Bitmap picture );
	}

}

/*
 * Wraps one background HandlerThread and its OneTimeSocketServerHandler, and turns every operation
 * into a message posted to that handler, so socket work runs in posting order on that thread.
 * Callbacks from the handler go unchanged to the listener given at construction. create must run
 * before the other operations, which otherwise log a warning and do nothing. close quits the
 * thread and closes the server on a separate short-lived thread.
 */
package quasavo.com.babymonitor.parent.service;

import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;

import quasavo.com.babymonitor.util.Logger;

public class SocketServer implements OneTimeSocketServerHandler.IOneTimeSocketServerListener{
    /**
     * ソケット処理用スレッド名
     */
    private static final String ONE_TIME_THREAD_NAME = "OneTimeThread";

    @NonNull
    private ISocketServerListener mListener;

    /**
     * ソケットサーバーからの通知を受けるリスナインタフェース
     */
    public interface ISocketServerListener {
        void onUpdatePicture(@NonNull Bitmap bitmap);
        void onBatteryChange(int level);
        void onAlertOccur(int value);
        void onAbnormalityOccur();
        void onConnecting(boolean start);
    }

    // ソケット処理用スレッド
    private HandlerThread mOneTimeThread;
    /**
     * Null until create runs; the operations check this before posting.
     */
    private OneTimeSocketServerHandler mOneTimeHandler;

    public SocketServer(@NonNull ISocketServerListener listener) {
        mListener = listener;
    }

    // ------------------------------------------- ライフサイクル

    /**
     * ソケットサーバーを生成します。
     * この時点では、スレッド生成のみで接続を待ち受けない
     */
    public void create() {
        // スレッド生成準備
        createOnetimeThread();
    }

    /**
     * ソケットを閉じる
     */
    public void close() {
        // Closing is the same as stopSync; there is no separate graceful shutdown.
        stopSync();
    }

    //------------------------------------ OneTimeThreadのライフサイクル

    private void createOnetimeThread() {
        mOneTimeThread = new HandlerThread(ONE_TIME_THREAD_NAME);
        mOneTimeThread.start();
        // getLooper blocks until the thread's looper is ready, and the handler is bound to it, so
        // every message runs on the socket thread.
        mOneTimeHandler = new OneTimeSocketServerHandler(
                mOneTimeThread.getLooper(), this);
    }

    // -----------------------------------------------------
    // OneTimeSocketServer　からのコールバック関数
    // -----------------------------------------------------

    @Override
    public void onUpdatePicture(@NonNull Bitmap bitmap) {
        // These callbacks pass straight through with no state of their own; the listener filters
        // them and turns them into status changes.
        mListener.onUpdatePicture(bitmap);
    }

    @Override
    public void onBatteryChange(int level) {
        mListener.onBatteryChange(level);
    }

    @Override
    public void onAlertOccur(int value) {

        mListener.onAlertOccur(value);
    }

    @Override
    public void onAbnormalityOccur() {

        mListener.onAbnormalityOccur();
    }

    @Override
    public void onConnecting(boolean start) {
        mListener.onConnecting(start);
    }

    //------------------------------------ ソケットの操作を受け付ける

    // ソケットが作成されている前提

    public  void accept() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // The messages are handled by OneTimeSocketServerHandler on the socket thread.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_ACCEPT).sendToTarget();
    }

    public void start(){
            if (mOneTimeHandler == null) {
                Logger.w("mOneTimeHandler is null");
                return;
            }
            // One looper handles both messages, so the settings always go out before the start.
            Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_SETTINGS).sendToTarget();
            Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_START).sendToTarget();
    }

    public void stop() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // The same messages as stopCamera() and stopSound() are posted first, so camera and sound
        // stop before the stop runs.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_PICTURE_STOP).sendToTarget();
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_SOUND_STOP).sendToTarget();
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_STOP).sendToTarget();
    }

    public void stopSync() {
        // quit() drops any messages still queued on the socket thread, so stop, camera or sound
        // requests not yet handled are never processed.
        mOneTimeThread.quit();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a fresh thread, so stopSync returns without waiting for the server
                // to close.
                mOneTimeHandler.closeOneTimeServer();
            }
        }).start();
    }

    public void startCamera() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // Posted without any state check; the handler decides what to do if not yet connected.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_PICTURE_START).sendToTarget();
    }

    public void stopCamera() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // This is the same message that stop() posts before the server stop.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_PICTURE_STOP).sendToTarget();
    }

    public void startCameraLight() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // The light start and stop messages are independent of the picture start and stop.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_PICTURE_LIGHT_START).sendToTarget();
    }

    public void stopCameraLight() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_PICTURE_LIGHT_STOP).sendToTarget();
    }

    public void startSound() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // Sound messages are queued like picture messages and are handled in posting order.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_SOUND_START).sendToTarget();
    }

    public void stopSound() {
        if (mOneTimeHandler == null) {
            Logger.w("mOneTimeHandler is null");
            return;
        }
        // This is the same message that stop() posts before the server stop.
        Message.obtain(mOneTimeHandler, OneTimeSocketServerHandler.ONE_TIME_SERVER_SOUND_STOP).sendToTarget();
    }
}

/*
 * Parent-side hub that takes commands from a bound fragment and events from a SocketServer, and
 * keeps a small state machine that every event passes through. onStartCommand moves the state to
 * connecting, goes foreground, replaces any earlier SocketServer and starts accepting a
 * connection. Socket callbacks go to the single registered listener, and the connection, alert and
 * abnormality callbacks also drive state changes through changeStatusAndNotify, which notifies
 * only when the state really changes. startMonitor also starts a timer thread that reports the
 * remaining time and stops monitoring at the deadline. Binding is refused until onStartCommand has
 * created the socket, so startService must come before bindService.
 */
package quasavo.com.babymonitor.parent.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import quasavo.com.babymonitor.util.Logger;

public class ServerCommunicationService extends Service implements SocketServer.ISocketServerListener {
    // 状態
    public enum Status {
        eNoConnect,     // 未接続                 → onStartCommand
        eConnecting,    // 接続中                 → ソケット接続完了
        eConnected,     // 接続済（選択：startCamera、startSound、startCameraLight、stopCameraLight)
                        //                   → startMonitor
        eMonitoring,    // 監視中(操作：stopCamera、stopSound、startCameraLight、stopCameraLight)
        eAlarmCry,      // アラーム中             → releaseAlarm
        eAlarmError,    // アラームエラー          → releaseAlarm
        eAbort,         // アラーム解除後の監視中断 → stopMonitor
    }
    // 状態変化イベント
    public enum Event {
        eSelectChildDevice,     // イベント1：子機選択
        eConnectedToChildDevice,// ソケット接続完了
        eStartMonitor,          // イベント2：監視開始
        eStopMonitor,           // イベント３：監視停止
        eDetectAlarmCry,        // 泣き声を検知　→アラーム中
        eDetectAlarmError,      // 異常を検知　→アラームエラー
        eReleaseAlarm,          // アラーム終了
    }

    /**
     * eCommunication is reported for socket abnormalities and on destruction; eTimeLimit is
     * reported only by TimerRunnable when the monitoring deadline passes.
     */
    public enum AbnormalityType {
        eCommunication,
        eTimeLimit,
    }

    // ServerCommunicationService本体のリスナ
    public interface IServerCommunicationServiceListener {
        void onStatusChanged(Status status);
        void onUpdatePicture(@NonNull Bitmap bitmap);
        void onBatteryChange(int level);
        void onAlertOccur(int value);
        /**
         * 異常発生の通知
         *
         * @param type  エラー種類
         */
        void onAbnormalityOccur(AbnormalityType type);
        void onConnecting(boolean connecting);
        void onNotifyRemainTime(long remainMS);
    }

    /**
     * Hands out the service object itself, so a bound client calls its public methods directly.
     */
    public class ServerCommunicationBinder extends Binder {
        public ServerCommunicationService getService() {
            return ServerCommunicationService.this;
        }
    }

    // バインド用
    private final IBinder mBinder = new ServerCommunicationBinder();
    // 通知準備
    private final NotificationHelper mNotificationHelper = new NotificationHelper(this);
    // ソケット
    private SocketServer mSocket;

    /**
     * Only one listener is held; registering replaces the previous one. When it is null,
     * notifications are dropped but state changes still happen.
     */
    private IServerCommunicationServiceListener mListener;

    // 監視終了リアルタイム（時間になったら強制終了）
    private long mMonitorStopRealTimeMS = 0;
    // 監視終了時刻タイマ
    private Handler mStopTimerHandler;
    /**
     * One instance is reused across monitor runs, which lets stopMonitor remove it from the
     * handler by identity.
     */
    private TimerRunnable mStopTimerRunnable = new TimerRunnable();

    @NonNull
    private Status mStatus = Status.eNoConnect;


    //------------------------------ 状態管理

    private boolean changeStatus(@NonNull Event event) {
        // Pure transition table: an event not listed for the current state leaves it unchanged and
        // returns false. For example, eSelectChildDevice while in eMonitoring keeps eMonitoring,
        // so nothing is notified.
        Status oldStatus = mStatus;

        switch (mStatus) {
            case eNoConnect:
                if (event==Event.eSelectChildDevice) {
                    mStatus = Status.eConnecting;
                }
                break;
            case eConnecting:
                if (event==Event.eConnectedToChildDevice) {
                    mStatus = Status.eConnected;
                }
                break;
            case eConnected:
                if (event==Event.eSelectChildDevice) { // 新しいデバイスに変更
                    mStatus = Status.eConnecting;
                } else if (event==Event.eStartMonitor) {
                    mStatus = Status.eMonitoring;
                }
                break;
            case eMonitoring:
                if (event==Event.eStopMonitor) {
                    mStatus = Status.eConnected;
                } else if (event==Event.eDetectAlarmCry) {
                    mStatus = Status.eAlarmCry;
                } else if (event==Event.eDetectAlarmError) {
                    mStatus = Status.eAlarmError;
                }
                break;
            case eAlarmCry:
                if (event==Event.eReleaseAlarm) {
                    // Releasing a cry alarm goes to eAbort, not back to eMonitoring; only
                    // stopMonitor then returns to eConnected.
                    mStatus = Status.eAbort;
                } else if (event==Event.eDetectAlarmError) {
                    mStatus = Status.eAlarmError;
                }
                break;
            case eAlarmError:
                if (event==Event.eReleaseAlarm) {
                    // Releasing an error alarm drops to eNoConnect, so a new start command is
                    // needed before monitoring again.
                    mStatus = Status.eNoConnect;
                }
                break;
            case eAbort:
                if (event==Event.eStopMonitor) {
                    mStatus = Status.eConnected;
                } else if (event==Event.eDetectAlarmError) {
                    mStatus = Status.eAlarmError;
                }
                break;
        }
        return (mStatus != oldStatus);
    }

    /**
     * The timer thread also calls this, so the lock serializes the transition together with its
     * notification; the listener runs while the lock is held.
     */
    private synchronized void changeStatusAndNotify(@NonNull Event event) {

        // statusが変わるときだけ通知
        if (!changeStatus(event)) {
            return;
        }

        if (mListener != null) {
            mListener.onStatusChanged(mStatus);
        }
    }

    @Override
    public void onUpdatePicture(@NonNull Bitmap bitmap) {
        if (mListener != null) {
            mListener.onUpdatePicture(bitmap);
        }
    }

    @Override
    public void onBatteryChange(int level) {
        if (mListener != null) {
            mListener.onBatteryChange(level);
        }
    }

    @Override
    public void onAlertOccur(int value) {
        // The alert is forwarded only when not already in a cry alarm or aborted, so repeated
        // alerts are swallowed. In eConnected the listener is still called, but the state does not
        // change.
        if (mListener != null
                && mStatus != Status.eAlarmCry
                && mStatus != Status.eAbort) {

            mListener.onAlertOccur(value);
        }
        changeStatusAndNotify(Event.eDetectAlarmCry);
    }

    @Override
    public void onAbnormalityOccur() {

        // Once in eAlarmError, further abnormality reports are not forwarded again.
        if (mListener != null && mStatus != Status.eAlarmError) {
            mListener.onAbnormalityOccur(AbnormalityType.eCommunication);
        }

        changeStatusAndNotify(Event.eDetectAlarmError);
    }

    @Override
    public void onConnecting(boolean start) {
        // The eConnecting to eConnected move on onConnecting(false) happens with or without a
        // listener; a listener that binds later reads the state.
        if (!start) {
            changeStatusAndNotify(Event.eConnectedToChildDevice);
        }
        if (mListener != null) {
            mListener.onConnecting(start);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each call closes the previous SocketServer and builds a new one; a start while in
        // eConnected goes back to eConnecting.
        Logger.d("");

        // 親機側の処理
        // - フォアグランドの設定
        // - ソケット作成
        // - ソケット待ち受け開始

        changeStatusAndNotify(Event.eSelectChildDevice);
        // 通知のビルダ構造
        startForeground(startId,
                mNotificationHelper
                        .setContentInfo("")
                        .setContentText("")
                        .build(startId));

        // ソケット
        if (mSocket != null) {
            mSocket.close();
        }
        // The new socket must be created before accept; if its handler is missing, accept only
        // logs a warning.
        mSocket = new SocketServer(this);
        mSocket.create();
        mSocket.accept();

        // Not sticky: after the process is killed the service is not recreated, so mSocket stays
        // null and onBind refuses until a new start.
        return START_NOT_STICKY;
    }

    //============================ バインド(始め)

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("");

        // startService前はバインドさせない
        if (mSocket == null) {
            Logger.d("don't call startService yet.");
            return null;
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // 再バインド時にonRebindを呼ばせる
        return true;
    }

    //============================ バインド(終了)

    @Override
    public void onDestroy() {
        Logger.d("");

        super.onDestroy();

        if (mSocket != null) {
            mSocket.close();
        }

        // フラグメント側の処理
        // - 異常発生を通知

        if (mListener != null && mStatus != Status.eAlarmError) {
            mListener.onAbnormalityOccur(AbnormalityType.eCommunication);
        }
        changeStatusAndNotify(Event.eDetectAlarmError);
    }

    //============================ フラグメントからの操作

    //------ 状態管理

    public Status getStatus() {
        return mStatus;
    }

    //------ 監視開始停止

    public void startMonitor(long monitorTimeMS) {
        // 処理
        // - 状態変更を通知
        // - ソケット開始
        // - 時間制限タイマー開始

        changeStatusAndNotify(Event.eStartMonitor);
        // This posts the settings and start messages to the socket thread.
        mSocket.start();

        // The deadline uses elapsedRealtime, which keeps counting during sleep and ignores
        // wall-clock changes. For example, 600000 ms requested at 1000000 gives a deadline of
        // 1600000.
        mMonitorStopRealTimeMS = monitorTimeMS +
                SystemClock.elapsedRealtime();

        // Each start gets its own timer thread, which stopMonitor ends; the first run is posted at
        // once, so the remaining time is reported immediately.
        HandlerThread timerThread = new HandlerThread("StopTimerHandlerThread");
        timerThread.start();
        mStopTimerHandler = new Handler(timerThread.getLooper());
        mStopTimerHandler.post(mStopTimerRunnable);
    }

    public void stopMonitor() {
        // 処理
        // - フラグメントに変更を通知
        // - ソケット停止
        // - 時間制限タイマー停止

        changeStatusAndNotify(Event.eStopMonitor);
        mSocket.stop();

        if (mStopTimerHandler != null) {
            // Quitting the looper ends the timer thread. Clearing the handler makes a run already
            // in progress skip its repost.
            mStopTimerHandler.removeCallbacks(mStopTimerRunnable);
            mStopTimerHandler.getLooper().quit();
            mStopTimerHandler = null;
        }
    }

    //------ システム機能の操作


    public void startCamera() {
        mSocket.startCamera();
    }

    public void stopCamera() {
        mSocket.stopCamera();
    }

    public void startCameraLight() {
        mSocket.startCameraLight();
    }

    public void stopCameraLight() {
        mSocket.stopCameraLight();
    }

    public void startSound() {
        mSocket.startSound();
    }

    public void stopSound() {
        mSocket.stopSound();
    }

    public void releaseAlarm() {
        // 処理
        // - 状態変更通知

        changeStatusAndNotify(Event.eReleaseAlarm);
    }

    //============================ ライフサイクルの終了

    public void close() {
        // - ソケットを閉じる

        mSocket.close();
    }

    /**
     * 監視時間の経過によりTimer表示更新、終了発砲用の
     * スレッド
     */
    class TimerRunnable implements Runnable {
        @Override
        public void run() {
            // For example, with a deadline of 1600000 and now at 1599700, 300 is reported and the
            // next run is posted in 500 ms; at 1600200 the remainder of -200 is clamped to 0.
            long remainTimeMS = mMonitorStopRealTimeMS -
                    SystemClock.elapsedRealtime();

            if (remainTimeMS <= 0) {
                // This stops monitoring only from eMonitoring or eAbort, but the time-limit
                // abnormality is reported in every case.
                changeStatusAndNotify(Event.eStopMonitor); // 監視停止
                if (mListener != null) {
                    mListener.onAbnormalityOccur(AbnormalityType.eTimeLimit);
                }

                remainTimeMS = 0;
            }

            if (mListener != null) {
                mListener.onNotifyRemainTime(remainTimeMS);
            }

            // When 0 has been reported, nothing is reposted, so the last report the listener sees
            // is 0.
            if (mStopTimerHandler != null && remainTimeMS > 0) {
                mStopTimerHandler.postDelayed(this, 500L);
            }
        }
    }

    /**
     * ServerCommunicationServiceからの通知を受ける場合に実装するリスナ
     *
     * @param listener リスナ
     */
    public void registerListener(IServerCommunicationServiceListener listener) {
        // With no listener registered, callbacks are dropped.
        mListener = listener;
    }
    public void unregisterListener() {
        mListener = null;
    }
}

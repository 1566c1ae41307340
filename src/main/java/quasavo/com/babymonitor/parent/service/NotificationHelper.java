/*
 * Builds the app's status-bar notification from text set through chained setters, and reposts it
 * under the id remembered from the last build. Callers set content text and info, call build(id),
 * and later call update() after changing the text, so the notification with the same id is
 * replaced rather than a second one added. On API 26 and later it registers a low-importance
 * channel before building. Below API 16 it uses the support-library builder, and both branches end
 * with the same ongoing flag.
 */
package quasavo.com.babymonitor.parent.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import quasavo.com.babymonitor.MainActivity;
import quasavo.com.babymonitor.R;

/**
 * Extending ContextWrapper lets the helper call getString, getResources and getSystemService
 * directly on the wrapped context.
 */
public class NotificationHelper extends ContextWrapper {

    private static final String CHANNEL_GENERAL_ID = "general";

    private NotificationManager mManager;
    private String              mContentText;
    private String              mContentInfo;
    /**
     * Id of the last build. It stays -1 until build runs, so update() before any build posts under
     * id -1.
     */
    private int                 mId;

    public NotificationHelper(Context base) {
        super(base);

        mContentText = "";
        mContentInfo = "";
        mId          = -1;
    }

    public NotificationHelper setContentText(String contentText) {
        mContentText = contentText;
        return this;
    }

    public NotificationHelper setContentInfo(String contentInfo) {
        mContentInfo = contentInfo;
        return this;
    }

    public Notification build( int id ) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so each build
        // carries a fresh intent that opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification;

        // Stored before building so that update() can repost under the same id.
        mId = id;
        if( isJellyBeanOrLater() ) {
            Notification.Builder builder;
            if ( isOreoOrLater() ) {
                // Registering a channel whose id already exists does not add a second one, so
                // repeating this on every build still leaves a single "general" channel.
                getManager().createNotificationChannel( new NotificationChannel( CHANNEL_GENERAL_ID, getString( R.string.app_name ), NotificationManager.IMPORTANCE_LOW ) );
                builder = new Notification.Builder(this, CHANNEL_GENERAL_ID);
            } else {
                builder = new Notification.Builder(this);
            }
            notification =
                builder.setContentIntent( contentIntent )
                       .setAutoCancel( true )
                       .setLargeIcon( BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher ) )
                       .setSmallIcon( R.drawable.icon_baby_sleep_512 )
                       .setContentTitle( getString( R.string.app_name ) )
                       .setContentText( mContentText )
                       .setContentInfo( mContentInfo )
                       .setLights( Color.BLUE, 1000, 1000 )
                       .build();
        } else {
            notification =
                new NotificationCompat.Builder( this )
                                      .setContentIntent( contentIntent )
                                      .setAutoCancel( true )
                                      .setLargeIcon( BitmapFactory.decodeResource( getResources(), R.mipmap.ic_launcher ) )
                                      .setSmallIcon( R.drawable.icon_baby_sleep_512 )
                                      .setContentTitle( getString( R.string.app_name ) )
                                      .setContentText( mContentText )
                                      .setContentInfo( mContentInfo )
                                      .setLights( Color.BLUE, 1000, 1000 )
                                      .build();
        }
        // Applied after either builder so both API paths get it. An ongoing notification cannot be
        // swiped away, while auto-cancel still removes it when it is tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    public void update() {
        // Rebuilds with the current text and info and replaces the posted notification that shares
        // mId.
        getManager().notify( mId, build( mId ) );
    }

    private NotificationManager getManager() {
        // The manager is looked up lazily and cached, since only builds on API 26 and later, and
        // update(), need it.
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    private boolean isOreoOrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private boolean isJellyBeanOrLater() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}

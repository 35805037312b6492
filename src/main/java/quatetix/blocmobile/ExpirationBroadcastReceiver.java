/*
 * Shows the session-expiration notice when one of the two alarms set by
 * BlocMobile.setupExpirationNotifications fires, using the message text carried in the intent.
 */
package quatetix.blocmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class ExpirationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 0;
        // Matching the text to the notice string picks id 1 for the final notice and leaves 0 for
        // the ten-minute warning, so each replaces only an earlier copy of itself.
        if(message.equals(context.getResources().getString(R.string.ExpirationNotice))){
            id = 1;
        }
        NotificationCompat.Builder mBuilder;

        mBuilder = new NotificationCompat.Builder(context, "BlocSession")
                .setContentTitle(context.getResources().getString(R.string.SessionExpiration))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message)
                .setSmallIcon(R.drawable.push_icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{100, 100, 100, 100});
        // On Android O and later a notification needs a channel; creating a channel that already
        // exists changes none of its settings. The tag "BlocSession" together with the id
        // identifies the notification there, while older versions use the bare id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("BlocSession", "BLOC Session", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("BlocSession");
            mNotificationManager.notify(channel.getId(), id, mBuilder.build());

        } else {
            mNotificationManager.notify(id, mBuilder.build());
        }

    }
}

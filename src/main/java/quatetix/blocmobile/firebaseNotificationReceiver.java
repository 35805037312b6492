/*
 * Turns each incoming Firebase data message into a drawer notification that opens AlarmsActivity
 * with the alarm's id, state and resettable flag. Regular alerts get random ids of 3 or more,
 * while resound messages reuse id 2 and replace the previous resound. Shown ids are kept as a
 * comma-separated list under "displayedNotifications" in the "default" preferences, and the oldest
 * are cancelled so that at most 47 stay tracked. The tone named in the message comes from the
 * app's raw resources; on Android O and later it is played directly, and before that it is
 * attached to the notification.
 */
package quatetix.blocmobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Random;

import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;

public class firebaseNotificationReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        super.onMessageReceived(remoteMessage);

        // Only the data payload is read; a notification part of the message, if any, is not used
        // here.
        sendNotificationToDrawer(getApplicationContext(), remoteMessage.getData());



    }

    private void sendNotificationToDrawer(Context context, Map<String, String> data){

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String message = data.get("message");
        String residentName = data.get("residentName");
        String alarmID = data.get("alarmID");
        String state = data.get("state");
        String isResettable = data.get("isResettable");
        String isResoundText = data.get("isResound");
        // parseBoolean gives true only for "true" in any letter case, so a missing key counts as a
        // regular alert.
        Boolean isResound = Boolean.parseBoolean(isResoundText);
        String sound = data.get("sound");

        Bundle bundle = new Bundle();
        if (alarmID != null) {bundle.putString("AlarmID", alarmID);}
        if (state != null){ bundle.putString("State",state);}
        if (isResettable != null){ bundle.putString("isResettable",isResettable);}

        Intent contentIntent = new Intent(context, AlarmsActivity.class);
        contentIntent.putExtras(bundle);

        Random rand = new Random();

        // nextInt(100000000) gives 0 to 99,999,999, so ids run from 3 to 100,000,002, clear of 0
        // and 1 used by the expiration notices and 2 kept for resounds.
        int id = rand.nextInt(100000000) + 3;

        if (isResound) {
            id = 2;
            // Cancelling the old resound first makes the new one post as a fresh notification
            // instead of a silent update.
            mNotificationManager.cancel(id);
        }

        if(id!=0) {
            SharedPreferences sharedPreferences = getSharedPreferences("default", Context.MODE_PRIVATE);

            String displayedNotifications = sharedPreferences.getString("displayedNotifications", "");
            // An empty stored string splits into one empty entry; parseInt rejects it below, and
            // the catch drops it silently.
            Queue<String> displayedNotifQueue = new LinkedList<String>(Arrays.asList(displayedNotifications.split(",")));

            if (displayedNotifQueue.size() >= 47) {
                int notifId;
                // Cancels the oldest ids until 46 remain, so after the new id is appended the list
                // holds at most 47; for example 47 stored becomes 46, then 47 again.
                while(displayedNotifQueue.size() >= 47) {
                    try {
                        notifId = Integer.parseInt(displayedNotifQueue.remove());
                        mNotificationManager.cancel(notifId);
                    } catch(Exception e) {

                    }
                }
            }

            // Id 2 is left out of the list, so trimming never cancels the current resound.
            if (id > 2){
                displayedNotifQueue.add(Integer.toString(id));
            }


            displayedNotifications = "";

            // Rebuilds the comma-separated string in queue order, oldest first, which keeps the
            // trimming above removing the earliest ids.
            while(!displayedNotifQueue.isEmpty()) {
                displayedNotifications += displayedNotifQueue.remove();

                //add commas for all,but the last, value
                if (displayedNotifQueue.size() > 0) {
                    displayedNotifications += ",";
                }
            }

            sharedPreferences.edit().putString("displayedNotifications", displayedNotifications).commit();
        }

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Replaces the process-wide VM policy with one that has no checks enabled.
        StrictMode.setVmPolicy(builder.build());

        // The notification id is the request code, so each notification keeps its own extras;
        // intents that differ only in extras would otherwise share one PendingIntent. A resound
        // reuses id 2, so FLAG_UPDATE_CURRENT gives that PendingIntent the latest extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri;

        if(sound != null && !sound.equals("Default")) {
            // A name such as "Soft Chime" becomes "soft_chime" and is looked up as
            // res/raw/soft_chime; "Default" or a missing name uses the system notification sound.
            String toneName = sound.replace(" ", "_").trim().toLowerCase();
            int toneResourceId = context.getResources().getIdentifier(toneName, "raw", context.getPackageName());
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + toneResourceId);
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        NotificationCompat.Builder mBuilder;

            mBuilder = new NotificationCompat.Builder(context, "BlocMobile")
                    .setContentTitle("Bloc Mobile")
                    .setContentText(message)
                    .setSmallIcon(R.drawable.bloc_icon)
                    .setVibrate(new long[]{100, 100, 100, 100})
                    .setPriority(10)
                    .setAutoCancel(true);

        // The channel has no sound of its own, so the chosen tone is played through Ringtone;
        // channel sound and vibration cannot be changed once the channel exists, so this keeps
        // per-message tones working.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel("BlocMobile", "Atmos Mobile Alarm Notifications", NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            long[] vibrate = new long[] { 100,100,100,100};
            channel.setVibrationPattern(vibrate);
            mNotificationManager.createNotificationChannel(channel);
            mBuilder.setChannelId("BlocMobile");
            Ringtone r = RingtoneManager.getRingtone(context, soundUri);
            r.play();
        } else{
            // Before Android O, the tone is attached to the notification itself.
            mBuilder.setSound(soundUri);
        }

        // Tapping opens AlarmsActivity with the bundled extras, and setAutoCancel removes the
        // notification once it is tapped.
        mBuilder.setContentIntent(resultPendingIntent);

        // Builds the notification and issues it.
        mNotificationManager.notify(id, mBuilder.build());

    }

}

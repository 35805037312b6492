/*
 * Drives whole sessions through the app against the server held by AppTestSupport: signing in and
 * out, the scheduled session-expiry notices, turning push messages into notifications, and failed
 * polls opening and then closing the no-network screen. The tests use the inherited signIn, tap,
 * confirm, waitFor and started helpers. They read notifications and scheduled alarms through
 * Robolectric shadows and check shared preferences and the static GlobalData counters.
 */
package quatetix.blocmobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.API_Tasks.Get_Caregiver;
import quatetix.blocmobile.Managers.AtmosAlarmManager;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;
import quatetix.blocmobile.ViewControllers.Activities.NoNetworkActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestSupport {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The shadow exposes what the app has scheduled with AlarmManager, which the logout and expiry
     * tests count.
     */
    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndClosesTheScreens() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        String token = BlocMobile.getToken();
        openDrawer(alarms);
        tap(alarms, app().getString(R.string.LogoutButton));
        confirm();

        // After logout the test expects the alarms screen to finish and start LoginActivity, the
        // stored caregiver to be removed, and no alarm left scheduled.
        waitFor(alarms::isFinishing);
        assertTrue(started(alarms, LoginActivity.class));
        assertNull(app().getSharedPreferences("default", 0).getString("currentCaregiver", null));
        assertTrue(alarmManager().getScheduledAlarms().isEmpty());
        // Calling the server with the kept token returns "bad auth", so the logout reached the
        // server and not only local state.
        assertEquals("bad auth", new API_Caller().makeServiceCall("https://api.service.example/alarm", 0));
        assertEquals(token, BlocMobile.getToken()); // the logged-out token, refused above
    }

    @Test
    public void theSessionExpiryNoticesFireAt11h50And12h() throws Exception {
        long before = System.currentTimeMillis();
        signIn("alice", "alice123");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarmManager().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // 42600000 ms is 11 h 50 min and 43200000 ms is 12 h. Each delay may run up to a minute
        // over, to allow for the time signIn takes.
        long[] expected = {42600000, 43200000};
        for (int i = 0; i < 2; i++) {
            long delay = scheduled.get(i).triggerAtTime - before;
            assertTrue(delay >= expected[i] && delay < expected[i] + 60000);
            // Firing each PendingIntent and then idling the main looper delivers both, giving two
            // notifications. The one tagged BlocSession with ID 1 carries the expiry text.
            scheduled.get(i).operation.send();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());
        Notification notice = shadowOf(notifications()).getNotification("BlocSession", 1);
        assertEquals(app().getString(R.string.ExpirationNotice), shadowOf(notice).getContentText().toString());
    }

    @Test
    public void pushMessagesBecomeNotificationsThatOpenTheAlarms() {
        // The host's default notification tone, as a device has one
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI), new ShadowMediaPlayer.MediaInfo(500, 0));
        // and the shipped tone, as a device reads it
        Uri chime = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.soft_chime);
        // Each tone is registered with a duration so that ShadowMediaPlayer knows both sources if
        // a notification plays one.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), chime), new ShadowMediaPlayer.MediaInfo(400, 0));
        firebaseNotificationReceiver fcm = Robolectric.setupService(firebaseNotificationReceiver.class);
        for (int i = 0; i < 48; i++) {
            // Forty-eight messages leave 47 shown, with the first, Room 0, cancelled. The
            // comma-separated list under displayedNotifications holds the 47 shown IDs, each at
            // least 3, apart from ID 1 used by the session notice and ID 2 read below.
            fcm.onMessageReceived(message("Room " + i, "false"));
        }
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(47, shown.size()); // the oldest cancelled
        for (Notification notification : shown) {
            assertFalse("Room 0".equals(shadowOf(notification).getContentText().toString()));
        }
        String[] tracked = app().getSharedPreferences("default", 0).getString("displayedNotifications", "").split(",");
        assertEquals(47, tracked.length);
        for (String id : tracked) {
            assertTrue(Integer.parseInt(id) >= 3);
        }

        // Both resound messages go to notification ID 2, so the second replaces the first. Its
        // content intent opens AlarmsActivity with the message's alarmID, 102, as AlarmID.
        fcm.onMessageReceived(message("Resound", "true"));
        fcm.onMessageReceived(message("Resound again", "true", "Default", "102"));
        Notification resound = shadowOf(notifications()).getNotification(2);
        assertEquals("Resound again", shadowOf(resound).getContentText().toString());

        Intent opens = shadowOf(resound.contentIntent).getSavedIntent();
        assertEquals(AlarmsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("102", opens.getStringExtra("AlarmID"));

        // A message naming the Soft Chime sound is still shown as a notification.
        fcm.onMessageReceived(message("Chime", "false", "Soft Chime", "101"));
        boolean chimed = false;
        for (Notification notification : shadowOf(notifications()).getAllNotifications()) {
            chimed |= "Chime".equals(shadowOf(notification).getContentText().toString());
        }
        assertTrue(chimed);

        // Checks that the manifest declares exactly one service for the token-refresh action, then
        // that onTokenRefresh runs without throwing.
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app().getPackageName());
        assertEquals(1, app().getPackageManager().queryIntentServices(refresh, 0).size());
        Robolectric.setupService(BlocFirebaseTokenService.class).onTokenRefresh();
    }

    private static RemoteMessage message(String text, String isResound) {
        return message(text, isResound, "Default", "101");
    }

    /**
     * Builds a data-only message with a fixed resident name, Open state and resettable flag. The
     * two-argument form uses the Default sound and alarm 101.
     */
    private static RemoteMessage message(String text, String isResound, String sound, String alarmID) {
        Map<String, String> data = new HashMap<>();
        data.put("message", text);
        data.put("residentName", "Margaret Hill");
        data.put("alarmID", alarmID);
        data.put("state", "Open");
        data.put("isResettable", "true");
        data.put("isResound", isResound);
        data.put("sound", sound);
        return new RemoteMessage(data);
    }

    @Test
    public void failedPollsOpenTheNoNetworkScreenUntilTheServerAnswers() throws Exception {
        signIn("alice", "alice123");
        // With the server stopped, each Get_Caregiver poll is awaited with get() and the main
        // looper is idled so its result handling runs. numFailedPolls then counts 1, 2 and 3, and
        // after the third, NoNetworkActivity has been started.
        server.stop();
        for (int poll = 1; poll <= 3; poll++) {
            new Get_Caregiver().execute().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(poll, GlobalData.numFailedPolls);
        }
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), opened.getComponent().getClassName());

        // Building the activity from the started intent marks it open. Once startStratos brings a
        // server back, the screen finishes and both the failure count and the open flag are
        // cleared.
        NoNetworkActivity noNetwork = Robolectric.buildActivity(NoNetworkActivity.class, opened).setup().get();
        assertTrue(GlobalData.noNetworkOpen);
        startStratos();
        waitFor(noNetwork::isFinishing);
        assertEquals(0, GlobalData.numFailedPolls);
        assertFalse(GlobalData.noNetworkOpen);
    }

    @Test
    public void aSuccessfulAlarmPollStartsTheFailureCountAfresh() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123"); // NetworkTimeoutLimit 3
        AtmosAlarmManager manager = BlocMobile.getAlarmManager();
        // Three failures, a success and one more failure leave a count of one, so nothing opens.
        // Three further failures make four in a row, past the limit of 3, and the screen opens.
        for (int poll = 0; poll < 3; poll++) {
            manager.didFail(500);
        }
        manager.didSucceed(new ArrayList<>());
        manager.didFail(500);
        assertFalse(started(alarms, NoNetworkActivity.class));
        for (int poll = 0; poll < 3; poll++) {
            manager.didFail(500);
        }
        assertTrue(started(alarms, NoNetworkActivity.class));
    }
}

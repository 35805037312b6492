/*
 * Exercises the login screen end to end against the local server. It covers a successful login and
 * the data it loads and stores, and the dialog for each kind of failure. It also covers a reply
 * arriving after the screen is destroyed, and data calls that hang without holding up the screen.
 * The remaining tests cover remembered usernames and their 12-hour expiry, a stored session
 * skipping the login, and the app font on the controls. Each test gets a fresh server and cleared
 * static state from AppTestSupport.
 */
package quatetix.blocmobile;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;
import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestSupport {

    @Test
    public void loginOpensAlarmsAndLoadsTheCaregiversData() throws Exception {
        LoginActivity activity = logIn("alice", "alice123");
        waitFor(activity::isFinishing);
        assertTrue(started(activity, AlarmsActivity.class));

        assertEquals("Alice", BlocMobile.getCaregiver().FirstName);
        // The stored session entry is expected to contain the current token.
        assertTrue(activity.getSharedPreferences("default", 0).getString("currentCaregiver", "").contains(BlocMobile.getToken()));
        assertNull(activity.getSharedPreferences("default", 0).getString("Password", null)); // no password kept
        // Logging in is expected to schedule exactly two system alarms.
        assertEquals(2, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertTrue(GlobalData.disposition.contains("False alarm"));
        assertTrue(GlobalData.settings.AllowPictureChanges);
        assertEquals("1", GlobalData.careHolder.get(0).ID);
    }

    @Test
    public void failedLoginsShowTheirDialogs() throws Exception {
        // The missing password is caught on the device, so the dialog is checked right away
        // without waiting for a reply.
        logIn("alice", "");
        assertEquals(string(R.string.UsernameAndPasswordRequired), dialogMessage());

        String[][] cases = {
                {"alice", "wrong", string(R.string.InvalidCredsBody)},
                {"carol", "carol123", string(R.string.NoPropertyBody)},
                {"alice", "alice123", string(R.string.UnableToTalkToStratos)}};
        for (String[] attempt : cases) {
            // Only the last case stops the server, so the dialog comes from a failed connection
            // rather than from a rejection.
            if (attempt[2].equals(string(R.string.UnableToTalkToStratos))) {
                server.stop();
            }
            logIn(attempt[0], attempt[1]);
            waitFor(() -> attempt[2].equals(dialogMessage()));
        }
        // None of the failed attempts may leave a caregiver set.
        assertEquals(null, BlocMobile.getCaregiver());

        // the reply comes after the screen was left
        ActivityController<LoginActivity> left = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) left.get().findViewById(R.id.username_field)).setText("alice");
        ((EditText) left.get().findViewById(R.id.password_field)).setText("alice123");
        // The screen is torn down right after the tap, before any reply can arrive.
        left.get().findViewById(R.id.login_button).performClick();
        left.pause().stop().destroy();
        OkHttpClient client = (OkHttpClient) BlocMobile.getRetrofit().callFactory();
        // Waits until the client has no calls in flight, then runs the main looper, so the late
        // reply is handled against the destroyed screen; the test passes if nothing throws.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCaregiversDataLoadsWithoutHoldingUpTheScreen() throws Exception {
        BlocMobile.getRetrofit(); // logs in at the stand-in server
        // Nothing ever calls accept on this socket, so connections to it wait in the backlog and
        // get no reply.
        try (ServerSocket silent = new ServerSocket(0)) { // the data calls connect, then get no reply
            System.setProperty(API_Caller.SERVER_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            LoginActivity activity = logIn("alice", "alice123");
            long start = System.currentTimeMillis();
            waitFor(() -> BlocMobile.getCaregiver() != null);
            // The caregiver must be set within 3 seconds even though the data calls are still
            // hanging.
            assertTrue(System.currentTimeMillis() - start < 3000);
            assertFalse(activity.isFinishing());
            // The address is pointed back at the working server and the silent socket is closed,
            // after which the screen is expected to finish.
            System.setProperty(API_Caller.SERVER_PROPERTY, "http://127.0.0.1:" + PORT);
            silent.close();
            waitFor(activity::isFinishing);
            assertTrue(started(activity, AlarmsActivity.class));
        }
    }

    @Test
    public void theLoginFieldOffersRememberedUsernames() throws Exception {
        LoginActivity first = logIn("bob", "bob123");
        waitFor(first::isFinishing);
        BlocMobile.clearCachedCaregiver(); // as a logout does

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ListAdapter offered = ((AutoCompleteTextView) again.findViewById(R.id.username_field)).getAdapter();
        // Only bob is offered, because only he has logged in during this test.
        assertEquals(1, offered.getCount());
        assertEquals("bob", offered.getItem(0));
    }

    @Test
    public void rememberedUsernamesExpireTwelveHoursAfterTheirLastUse() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        Map<String, Long> lastUsed = new HashMap<>();
        // 43200000 ms is 12 hours, so "stale" was last used 12 h 1 min ago and "recent" 11 h 59
        // min ago.
        lastUsed.put("stale", now - 43200000 - 60000);
        lastUsed.put("recent", now - 43200000 + 60000);
        // The usernames file is a Gson JSON string of name-to-last-use times, written with
        // ObjectOutputStream into the app's "data" directory.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getDir("data", 0), "storedCaregivers")))) {
            out.writeObject(new Gson().toJson(lastUsed));
        }
        assertArrayEquals(new String[]{"recent"}, BlocMobile.getUserManager().getStoredUsernames(context));

        BlocMobile.getUserManager().saveUsername(context, "stale"); // used again: kept another 12 h
        Set<String> offered = new HashSet<>(Arrays.asList(BlocMobile.getUserManager().getStoredUsernames(context)));
        assertEquals(new HashSet<>(Arrays.asList("stale", "recent")), offered);
    }

    @Test
    public void aCachedSessionGoesStraightToTheAlarms() throws Exception {
        LoginActivity first = logIn("alice", "alice123");
        waitFor(first::isFinishing);
        String token = BlocMobile.getToken();
        // Restarting clears the in-memory caregiver, alarm manager and global data, but leaves the
        // saved preferences in place.
        stopServer();
        startServer(); // as after a restart: nothing in memory, the session still stored

        LoginActivity reopened = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The start of the alarms screen is already recorded once setup returns, so no wait is
        // needed.
        assertTrue(started(reopened, AlarmsActivity.class));
        assertEquals(token, BlocMobile.getToken());
    }

    @Test
    public void loginControlsUseTheAppFont() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Style 0 must resolve to a real font different from the system default, and both controls
        // must use that same font.
        Typeface appFont = BlocMobile.getTypeFace(0);
        assertNotNull(appFont);
        assertNotSame(Typeface.DEFAULT, appFont);
        assertEquals(appFont, ((Button) activity.findViewById(R.id.login_button)).getTypeface());
        assertEquals(appFont, ((AutoCompleteTextView) activity.findViewById(R.id.password_field)).getTypeface());
    }
}

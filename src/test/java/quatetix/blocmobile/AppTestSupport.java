package quatetix.blocmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.Models.SettingsStore;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;
import stratos.StratosServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server afresh for each test, on one port for the whole run (the app keeps
 * its Retrofit client), and clears the app's static state that outlives a Robolectric test.
 */
public abstract class AppTestSupport {

    protected static final int PORT = freePort();
    protected StratosServer server;

    @Before
    public void startServer() throws Exception {
        System.setProperty(API_Caller.SERVER_PROPERTY, "http://127.0.0.1:" + PORT);
        server = new StratosServer(PORT, "stubs/stratos-data.json");
        server.start();
        for (String name : new String[]{"currentCaregiver", "mAlarmManager"}) {
            Field field = BlocMobile.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        GlobalData.careHolder.clear();
        GlobalData.disposition.clear();
        GlobalData.settings = new SettingsStore();
        GlobalData.numFailedPolls = 0;
        GlobalData.noNetworkOpen = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, as replies arrive from background threads.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Types the credentials on the login screen and taps login.
     */
    protected static LoginActivity logIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username_field)).setText(username);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /**
     * Whether the activity started the given screen, among all it started since the last call.
     */
    protected static boolean started(Activity activity, Class<?> screen) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
        }
        return false;
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

package quatetix.blocmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.Models.SettingsStore;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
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
        startStratos();
        clear(BlocMobile.class, "currentCaregiver");
        clear(BlocMobile.class, "mAlarmManager");
        clear(LocalBroadcastManager.class, "mInstance"); // its receivers belong to the last test's screens
        GlobalData.careHolder.clear();
        GlobalData.disposition.clear();
        GlobalData.settings = new SettingsStore();
        GlobalData.numFailedPolls = 0;
        GlobalData.noNetworkOpen = false;
    }

    protected void startStratos() throws IOException {
        System.setProperty(API_Caller.SERVER_PROPERTY, "http://127.0.0.1:" + PORT);
        server = new StratosServer(PORT, "stubs/stratos-data.json");
        server.start();
    }

    private static void clear(Class<?> type, String staticField) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, as replies arrive from background threads.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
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

    /**
     * Logs in through the login screen and opens the screen it starts.
     */
    protected static AlarmsActivity signIn(String username, String password) throws Exception {
        LoginActivity login = logIn(username, password);
        waitFor(login::isFinishing);
        return Robolectric.buildActivity(AlarmsActivity.class).setup().get();
    }

    /**
     * Lays the views out, as a frame does on a device.
     */
    protected static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /**
     * The shown view holding a text view with the given text, searched depth first.
     */
    protected static View find(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the row or button that shows the text, once the app shows it.
     */
    protected static void tap(Activity activity, String text) throws Exception {
        waitFor(() -> {
            layOut(activity);
            return find(activity.getWindow().getDecorView(), text) != null;
        });
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the menu button and draws frames until the drawer has slid open.
     */
    protected static void openDrawer(Activity activity) throws Exception {
        tap(activity, "≡");
        drawFrames(activity);
    }

    protected static void drawFrames(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 4000, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            advance(16);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * Lets the app's timers and polls run for the given time.
     */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Taps the positive button of the dialog on screen.
     */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * A request to the stand-in server from outside the app, as the alarm system makes.
     */
    protected static String stratos(String path, String json) throws IOException {
        return stratos(path, json, "");
    }

    protected static String stratos(String path, String json, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

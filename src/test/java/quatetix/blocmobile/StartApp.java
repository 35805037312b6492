/*
 * Acts as a launcher rather than a check. It builds the login screen, prints its visible texts,
 * optionally fills in and submits the credentials, and then builds and prints each screen the app
 * starts in turn. settle lets background replies run on the main looper before anything is
 * printed, and printDialog reports whichever alert is still showing.
 */
package quatetix.blocmobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: opens the launcher, LoginActivity, in Robolectric against the server
 * named by -Dblocmobile.server and prints the texts each screen shows. With -Dlogin=USER:PASSWORD
 * it logs in and follows to the next screen. Run by start.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print(screen);
        // The value must contain a colon. The user is the text before the first colon and the
        // password is everything after it, so bob:a:b logs in bob with the password a:b.
        String login = System.getProperty("login");
        if (login != null) {
            ((EditText) screen.findViewById(R.id.username_field)).setText(login.split(":")[0]);
            ((EditText) screen.findViewById(R.id.password_field)).setText(login.split(":", 2)[1]);
            screen.findViewById(R.id.login_button).performClick();
            settle();
            printDialog();
        }
        // Drains the started intents one at a time. Intents with no component or for another
        // package are skipped, and each screen built is printed only after settling.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                // asSubclass throws if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity shown = Robolectric.buildActivity(type, next).setup().get();
                settle();
                print(shown);
                printDialog();
            }
        }
    }

    /** Lets replies from the server reach the main thread for a few seconds. */
    private static void settle() throws InterruptedException {
        // 300 rounds of idling and 10 ms sleeps give replies about 3 s to arrive.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void printDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already have been dismissed, so only one that is still showing is
        // printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  [dialog] " + shadowOf(dialog).getMessage());
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text, or else the hint in parentheses, so an empty field hinted Username
            // shows as (Username). A view with neither prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

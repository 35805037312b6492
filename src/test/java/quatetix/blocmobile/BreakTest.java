/*
 * Drives the break feature. One test starts a break from the profile screen, lets an outside
 * backup request for alarm 101 open the backup screen, and returns from the break there. It then
 * checks the server reports the caregiver online again. The other test works directly on a
 * Caregiver object to check how the remaining break time is formatted and the toast shown when a
 * break ends.
 */
package quatetix.blocmobile;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import quatetix.blocmobile.API_Tasks.Get_Caregiver;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.BackupRequestActivity;
import quatetix.blocmobile.ViewControllers.Activities.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BreakTest extends AppTestSupport {

    @Test
    public void aBackupRequestDuringABreakLetsTheCaregiverReturn() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        // The backup request later targets alarm 101, so the alarm has to be loaded before the
        // test goes on.
        waitFor(() -> BlocMobile.getAlarmManager().getAlarm(101) != null);
        openDrawer(alarms);
        tap(alarms, string(R.string.ProfileTitle));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(alarms).getNextStartedActivity()).setup().get();

        // The break dialog's text field is then filled with 15 minutes before confirming.
        tap(profile, string(R.string.GoOnBreak));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("15");
        confirm();
        // Fetches the caregiver again on each pass until the server reports the Break state.
        waitFor(() -> {
            new Get_Caregiver().execute().get();
            return "Break".equals(GlobalData.getCaregiver("1").State);
        });
        assertEquals(15, GlobalData.getCaregiver("1").BreakRemaining);

        // Sent from outside the app, as the alarm system would send it, not through the app's own
        // client.
        stratos("/stratos/alarm/101/Backup", "");
        waitFor(() -> {
            // Each pass lets one second of app time run, so the app's polls can notice the request
            // and start the backup screen.
            advance(1000);
            return started(profile, BackupRequestActivity.class);
        });
        BackupRequestActivity backup = Robolectric.buildActivity(BackupRequestActivity.class).setup().get();
        backup.findViewById(R.id.return_from_break_button).performClick();
        assertEquals("0:00:00", BlocMobile.getCaregiver().breakTimeLeft());
        assertTrue(profile.isFinishing());
        assertTrue(started(backup, AlarmsActivity.class));
        waitFor(() -> {
            new Get_Caregiver().execute().get();
            return "Online".equals(GlobalData.getCaregiver("1").State);
        });
    }

    @Test
    public void theBreakTimerCountsDownAndSaysWhenTheBreakIsOver() {
        Caregiver caregiver = new Caregiver();
        // 65500 ms is 65.5 seconds, shown as 0:01:05, so the part-second is dropped.
        caregiver.breakEndTime = System.currentTimeMillis() + 65500;
        assertEquals("0:01:05", caregiver.breakTimeLeft());
        caregiver.returnFromBreak();
        assertEquals("0:00:00", caregiver.breakTimeLeft());

        // A zero-minute break ends at once; the toast appears only after the main looper has run.
        caregiver.goOnBreak(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(string(R.string.ReturnedFromBreak), ShadowToast.getTextOfLatestToast());
    }
}

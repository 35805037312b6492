/*
 * Robolectric tests that sign in a caregiver and drive the alarm list, alarm detail, history and
 * drawer through the helpers of AppTestSupport. The helper stratos changes the server's alarms,
 * and advancing 3000 ms lets the app's next poll pick up the change. waitFor repeats a check until
 * it holds, and assertions read the alarm model straight from the app's alarm manager. Tests sign
 * in as alice or bob, whose alarms and responses differ.
 */
package quatetix.blocmobile;

import android.Manifest;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quatetix.blocmobile.API_Tasks.API_Caller;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.HistoryActivity;
import quatetix.blocmobile.ViewControllers.Adapters.HistoryAdapter;
import quatetix.blocmobile.ViewControllers.Fragments.Alarm_Detail_Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTestSupport {

    /**
     * Reads the model as the last poll left it. The result is null until a poll has brought that
     * alarm in.
     */
    private static Alarm alarm(int id) {
        return BlocMobile.getAlarmManager().getAlarm(id);
    }

    @Test
    public void theListShowsPolledAlarmsInSectionsAndEndsWithTheSession() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        // The list is treated as loaded once it holds more than five items.
        waitFor(() -> ((RecyclerView) alarms.findViewById(R.id.alarms_list)).getAdapter().getItemCount() > 5);

        assertEquals("Welcome back! Fire drill at 3 pm today.", dialogMessage());
        layOut(alarms);
        View screen = alarms.getWindow().getDecorView();
        for (String shown : new String[]{string(R.string.NewAlarms), "Room 12", "Staff meeting", string(R.string.OtherAccepted), "Room 3"}) {
            assertNotNull(shown, find(screen, shown));
        }
        // Alarm "Room 9" is closed, so it appears only in history and never in the active list.
        assertNull(find(screen, "Room 9")); // closed
        assertNull(find(screen, string(R.string.NoActiveAlarms)));

        // A new alarm with a null BackupResponses list checks that both the list and the detail
        // accept it.
        stratos("/stratos/alarm", "{\"ID\": 107, \"State\": \"Accepted\", \"Origin\": \"Room 5\", \"Event\": \"Pendant\", "
                + "\"Caregiver\": {\"ID\": \"2\"}, \"BackupResponses\": null}");
        advance(3000);
        tap(alarms, "Room 5"); // listed and opened with no backup responses at all
        assertTrue(alarms.getFragmentManager().findFragmentById(R.id.content) instanceof Alarm_Detail_Fragment);

        // Logging out on the server directly, outside the app, ends the session. The app must then
        // notice by itself and show the logged-out dialog.
        new API_Caller().makeServiceCall("https://api.service.example/caregiver/logout", 1);
        advance(3000);
        waitFor(() -> string(R.string.LoggedOut).equals(dialogMessage()));
    }

    @Test
    public void anAlarmIsAcceptedFromItsDetailAndClosedWithADisposition() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        tap(alarms, "Room 12");
        // This is checked once after the detail opens and again after the list returns.
        assertSlidIn(alarms);
        respond(alarms, R.string.AcceptButton);
        assertSlidIn(alarms);
        waitFor(() -> "Accepted".equals(alarm(101).State));
        // The accepting caregiver becomes the alarm's caregiver, with the ID "1" that the server
        // holds for alice.
        assertEquals("1", alarm(101).Caregiver.ID);
        tap(alarms, "Room 12");

        ((Spinner) alarms.findViewById(R.id.disposition_spinner)).setSelection(GlobalData.disposition.indexOf("Called nurse") + 1);
        respond(alarms, R.string.CloseAlarmButton);
        waitFor(() -> "Closed".equals(alarm(101).State));
        assertEquals("Called nurse", alarm(101).Disposition);

        // A history screen built separately shows the closed alarm's disposition label.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        tap(history, "Room 12");
        layOut(history);
        assertNotNull(find(history.getWindow().getDecorView(), history.getString(R.string.DispositionLabel, "Called nurse")));
    }

    @Test
    public void theCaregiverOnAnAlarmResetsThePendantAndSendsAVoiceMemo() throws Exception {
        AlarmsActivity alarms = signIn("bob", "bob123");
        tap(alarms, "Room 3");
        tap(alarms, string(R.string.ResetPendantButton));
        // The dialog appears when the reset's progress dialog completes. The alarm manager keeps
        // the reset pending.
        waitFor(() -> string(R.string.ResetPendantMessage).equals(dialogMessage()));
        assertTrue(BlocMobile.getAlarmManager().isAlarmPendingReset(103));

        // With the permission granted in advance, the first tap records instead of asking for it.
        shadowOf(alarms.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(alarms, string(R.string.RecordMemoButton));
        // Bytes are put at the path the fragment records to for alarm 103 with file number 0, so
        // the memo has a file behind it.
        Files.write(new File(alarms.getFilesDir(), "memo_103_0.3gp").toPath(), new byte[]{1, 2, 3});
        respond(alarms, R.string.StopMemoButton);
        waitFor(() -> alarm(103).getVoiceMemos().size() == 1);
    }

    @Test
    public void broadcastsAreAcknowledgedAndClearedAndBackupRequestsAnswered() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        tap(alarms, "Staff meeting");
        respond(alarms, R.string.AcknowledgeButton);
        // Acknowledging adds this caregiver's first broadcast response. Clearing after the close
        // adds a second one.
        waitFor(() -> alarm(106).BroadcastResponses.size() == 1);
        putInState(106, "Closed");
        tap(alarms, "Staff meeting");
        respond(alarms, R.string.ClearButton);
        waitFor(() -> alarm(106).BroadcastResponses.size() == 2);
        waitFor(() -> {
            // Each pass moves the clock by 100 ms until the row's removal has finished and it is
            // gone.
            advance(100); // the list's remove animation
            layOut(alarms);
            return find(alarms.getWindow().getDecorView(), "Staff meeting") == null;
        });

        // Alice is not alarm 103's caregiver, so putting it into Backup shows her the backup
        // buttons.
        putInState(103, "Backup");
        tap(alarms, "Room 3");
        respond(alarms, R.string.AcceptBackupButton);
        waitFor(() -> alarm(103).BackupResponses.size() == 1);
        assertEquals("Accepted", alarm(103).BackupResponses.get(0).Response);
    }

    @Test
    public void historyListsClosedAlarmsInTheChosenOrder() throws Exception {
        AlarmsActivity alarms = signIn("bob", "bob123");
        waitFor(() -> alarm(104) != null);
        openDrawer(alarms);
        tap(alarms, string(R.string.HistoryTitle));
        assertTrue(started(alarms, HistoryActivity.class));
        // Opening history from the drawer finishes the alarms screen rather than stacking on top
        // of it.
        assertTrue(alarms.isFinishing());

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = (RecyclerView) history.findViewById(R.id.history_container);
        layOut(history);
        // Only the two closed alarms are listed, and by default the longest comes first.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Room 9", firstRow(list)); // longest first

        // by origin, resident (none sorts first), event, then date (oldest first)
        String[] firsts = {null, "Dining room", "Dining room", "Dining room", "Room 9"};
        for (int position = 1; position < 5; position++) {
            ((Spinner) history.findViewById(R.id.sort_spinner)).setSelection(position);
            String expected = firsts[position];
            waitFor(() -> {
                layOut(history);
                return firstRow(list).equals(expected);
            });
            ((Spinner) history.findViewById(R.id.sort_spinner)).setSelection(0);
            waitFor(() -> {
                layOut(history);
                return firstRow(list).equals("Room 9");
            });
        }

        ((HistoryAdapter) list.getAdapter()).removeItem(alarm(104));
        // Once alarm 104 is removed, "Dining room" becomes the first row, and tapping it opens
        // alarm 105.
        tap(history, "Dining room"); // the row moved up
        assertEquals(105, history.getFragmentManager().findFragmentById(R.id.content).getArguments().getInt("AlarmID"));
    }

    @Test
    public void theDrawerShowsTheCaregiverAndCloses() throws Exception {
        AlarmsActivity alarms = signIn("bob", "bob123");
        openDrawer(alarms);
        View drawer = alarms.findViewById(R.id.content_drawer);
        assertNotNull(find(drawer, "Bob Adams"));
        assertTrue(((DrawerLayout) alarms.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));

        drawer.findViewById(R.id.close_drawer).performClick();
        // Frames are drawn so the drawer's closing animation finishes before the check.
        drawFrames(alarms);
        assertFalse(((DrawerLayout) alarms.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
    }

    /**
     * Taps a response in the alarm's detail, then waits for the list and its next poll.
     */
    private static void respond(AlarmsActivity alarms, int button) throws Exception {
        tap(alarms, string(button));
        // An empty back stack means the detail popped itself, which happens only after a
        // successful response.
        waitFor(() -> alarms.getFragmentManager().getBackStackEntryCount() == 0);
        advance(3000);
    }

    /**
     * The screen's content, once its transition has ended, stands where the screen shows it whole.
     */
    private static void assertSlidIn(AlarmsActivity alarms) {
        advance(300);
        // After 300 ms the content's transition is over, and a translation of 0 means it stands
        // fully in view.
        assertEquals(0f, alarms.getFragmentManager().findFragmentById(R.id.content).getView().getTranslationX(), 0f);
    }

    /**
     * The alarm system puts an alarm into a state; the app sees it at its next poll.
     */
    private static void putInState(int id, String state) throws Exception {
        // The state travels in the path, and the request body stays empty.
        stratos("/stratos/alarm/" + id + "/" + state, "");
        advance(3000);
        waitFor(() -> state.equals(alarm(id).State));
    }

    private static String firstRow(RecyclerView list) {
        // Child 0 is the top row laid out, so callers lay the screen out first.
        return ((TextView) list.getChildAt(0).findViewById(R.id.zone_name)).getText().toString();
    }
}

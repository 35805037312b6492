/*
 * Checks, in Robolectric and without a server, how alarms are ordered and sorted into the list's
 * sections, when a pendant may be reset, how ages read, when failed polls open the no-network
 * screen, how caregiver polls merge and how memos order. The caregiver and alarm helpers build
 * fixtures. The @Before method resets the static state in BlocMobile and GlobalData that the tests
 * read, so each test starts signed in as "me" with an empty careHolder and with accepted-by-others
 * alarms hidden.
 */
package quatetix.blocmobile;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import quatetix.blocmobile.Managers.AtmosAlarmManager;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.BackupResponse;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.Models.Memo;
import quatetix.blocmobile.ViewControllers.Activities.NoNetworkActivity;
import quatetix.blocmobile.ViewControllers.Adapters.AlarmsAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the alarm and caregiver screens rest on, without the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Every fixture caregiver gets a NetworkTimeoutLimit of 3. The one signedIn installs is what
     * the failure test counts against.
     */
    private static Caregiver caregiver(String id, int timeSinceLogin) {
        Caregiver caregiver = new Caregiver();
        caregiver.ID = id;
        caregiver.TimeSinceLogin = timeSinceLogin;
        caregiver.NetworkTimeoutLimit = 3;
        return caregiver;
    }

    /**
     * Stamps the alarm ageSeconds before now as a UTC time with no zone suffix, and a negative age
     * gives a time to come. The 1000L makes the product a long, so 3725 becomes 3725000 ms.
     */
    private static Alarm alarm(int id, String state, int ageSeconds) {
        Alarm alarm = new Alarm();
        alarm.ID = id;
        alarm.State = state;
        alarm.Origin = "Room " + id;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        alarm.ReceivedTimestamp = alarm.EventTimestamp = utc.format(new Date(System.currentTimeMillis() - ageSeconds * 1000L));
        return alarm;
    }

    /**
     * GlobalData and BlocMobile keep their values from one test to the next, so they are reset
     * before every test.
     */
    @Before
    public void signedIn() {
        BlocMobile.setCaregiver(caregiver("me", 100));
        GlobalData.careHolder.clear();
        GlobalData.settings.ShowAcceptedByOthers = false;
    }

    @Test
    public void alarmsAreKeptOldestFirstAndSortedIntoTheListsSections() {
        Alarm mine = alarm(1, "Accepted", 50);
        mine.Caregiver = caregiver("me", 0);
        Alarm others = alarm(2, "Accepted", 40);
        others.Caregiver = caregiver("other", 0);
        Alarm declinedBackup = alarm(3, "Backup", 30);
        Bundle response = new Bundle();
        response.putString("CaregiverID", "me");
        response.putString("Response", "Declined");
        declinedBackup.BackupResponses.add(new BackupResponse(response));
        Alarm declined = alarm(4, "Open", 20);
        declined.DeclinedCaregivers.add(caregiver("me", 0));
        AtmosAlarmManager manager = new AtmosAlarmManager();
        // Ages of 5, 500, 20, 60, 30, 40 and 50 s give the kept order 8, 5, 1, 2, 3, 4, 9,
        // whatever order the poll delivers them in.
        manager.didSucceed(new ArrayList<>(Arrays.asList(alarm(9, "Open", 5), alarm(8, "Closed", 500), declined,
                alarm(5, "Backup", 60), declinedBackup, others, mine)));

        assertEquals(8, manager.getAlarms().get(0).ID); // the oldest
        assertEquals(9, manager.getAlarms().get(6).ID);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Expected counts: alarm 5 is the only Backup alarm. Alarm 9 is the only Open one, because
        // alarm 4 lists me among its declined caregivers. Alarm 2, accepted by another, is hidden,
        // and alarm 1 is mine. Alarm 3, whose backup response from me is Declined, joins alarm 4
        // in Declined. Closed alarm 8 lands in no section.
        AlarmsAdapter adapter = new AlarmsAdapter(activity, manager.getAlarms());
        int[] expected = {1, 1, 0, 1, 2}; // Backup, Open, AcceptedByOthers, Accepted, Declined
        for (int section = 0; section < 5; section++) {
            assertEquals("section " + section, expected[section], adapter.getItemCount(section));
        }
        assertEquals(5 + 5, adapter.getItemCount()); // a header for each section
        // Once the setting is on and the adapter is given the alarms again, alarm 2 shows in the
        // AcceptedByOthers section.
        GlobalData.settings.ShowAcceptedByOthers = true;
        adapter.updateAlarms(manager.getAlarms());
        assertEquals(1, adapter.getItemCount(2));
    }

    @Test
    public void aPendantCanBeResetOnlyAfter45SecondsAndEachRequestLasts15() throws Exception {
        // At 30 s the test expects 45 − 30 = 15 s still to wait. At 50 s the alarm is past 45 s
        // and ready.
        Alarm young = alarm(1, "Accepted", 30);
        assertFalse(young.isReadyForReset());
        assertEquals(15, young.secondsUntilReadyForReset());
        Alarm old = alarm(2, "Accepted", 50);
        assertTrue(old.isReadyForReset());

        AtmosAlarmManager manager = new AtmosAlarmManager();
        manager.requestResetForAlarm(old);
        // The 20 ms pause leaves 14.98 s of the 15 s request, and the expected 14 shows that the
        // time left is read in whole seconds, rounded down. Alarm 1 was never requested, so it is
        // not pending.
        Thread.sleep(20);
        assertTrue(manager.isAlarmPendingReset(2));
        assertEquals(14, manager.timeLeftForPendingReset(2));
        assertFalse(manager.isAlarmPendingReset(1));
    }

    @Test
    public void ageAndDurationReadAsHoursMinutesSeconds() {
        // 3725 s is 1 h, 2 min and 5 s, hence 01:02:05. A time to come and an unparseable
        // timestamp both read as zero rather than failing.
        Alarm alarm = alarm(1, "Closed", 3725);
        assertEquals("01:02:05", alarm.getAgeString());
        alarm.Duration = 59;
        assertEquals("00:00:59", alarm.getDuration());
        assertEquals("00:00:00", alarm(2, "Open", -60).getAgeString()); // a time to come
        alarm.ReceivedTimestamp = "not a time";
        assertEquals("00:00:00", alarm.getAgeString());
    }

    @Test
    public void failedAlarmPollsPastTheLimitOpenTheNoNetworkScreenOnce() {
        // No activity has started before any of the four failures. Only the fourth, past the limit
        // of 3, starts NoNetworkActivity.
        AtmosAlarmManager manager = new AtmosAlarmManager();
        for (int failure = 1; failure <= 4; failure++) {
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            manager.didFail(500);
        }
        assertEquals(NoNetworkActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // With the screen marked open, a further failure starts nothing. The flag is put back
        // afterwards because signedIn does not reset it.
        GlobalData.noNetworkOpen = true;
        manager.didFail(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        GlobalData.noNetworkOpen = false;
    }

    @Test
    public void caregiverPollsMergeIntoTheKnownCaregivers() {
        Caregiver me = caregiver("me", 100);
        Caregiver gone = caregiver("gone", 10);
        GlobalData.careHolder.addAll(Arrays.asList(me, gone));

        // The poll lists me and new, so gone, which is absent from it, is dropped and new is
        // appended after me.
        GlobalData.handleCaregivers(new ArrayList<>(Arrays.asList(caregiver("me", 102), caregiver("new", 5))));
        assertEquals(2, GlobalData.careHolder.size());
        assertSame(me, GlobalData.careHolder.get(0)); // kept, not replaced
        assertEquals(100, me.TimeSinceLogin); // within 2 s: the local count stays
        assertEquals(100, BlocMobile.getCaregiver().TimeSinceLogin);
        assertEquals("new", GlobalData.careHolder.get(1).ID);

        // A gap of 3 s, from 100 to 97, exceeds the 2 s allowance. The polled count is therefore
        // taken both by the held caregiver and by BlocMobile's signed-in one, which is a separate
        // object set in signedIn. This poll omits new, so new is dropped.
        GlobalData.handleCaregivers(new ArrayList<>(Arrays.asList(caregiver("me", 97))));
        assertEquals(97, me.TimeSinceLogin);
        assertEquals(97, BlocMobile.getCaregiver().TimeSinceLogin);
        assertEquals(1, GlobalData.careHolder.size());
    }

    @Test
    public void memosReadTheirTimesOnTheTwentyFourHourClock() {
        Memo noon = new Memo("1", "Alice", "2026-12-17T12:30:00", "", 0);
        Memo morning = new Memo("2", "Alice", "2026-12-17T01:00:00", "", 0);
        // On a 12-hour clock 00:30 and 12:30 would read the same. Sorting puts the 01:00 memo
        // before the 12:30 one.
        assertNotEquals(new Memo("3", "Alice", "2026-12-17T00:30:00", "", 0).getTimeStamp(), noon.getTimeStamp());
        List<Memo> memos = new ArrayList<>(Arrays.asList(noon, morning));
        Collections.sort(memos);
        assertSame(morning, memos.get(0));
    }
}

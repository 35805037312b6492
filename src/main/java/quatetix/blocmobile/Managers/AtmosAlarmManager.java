package quatetix.blocmobile.Managers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Observable;

import quatetix.blocmobile.API_Tasks.EventUtils;
import quatetix.blocmobile.API_Tasks.Post_Logout;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.AlarmsFetchedListener;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Activities.NoNetworkActivity;

/**
 * Polls the server for alarms, keeps the latest sorted list and tracks reset requests that are
 * still counting down. Each fetch result schedules the next poll, so polling runs as a chain of
 * handler posts.
 */
public class AtmosAlarmManager extends Observable implements AlarmsFetchedListener {

    private Handler alarmPollHandler;
    private Runnable alarmPollRunnable;
    private ArrayList<Alarm> alarms;
    private boolean onBreakNewBackup = false;
    private int failedPollCount = 0;

    private final int RESET_REQUEST_LENGTH_IN_SECONDS = 15;
    private ArrayList<Alarm> alarmsPendingReset;


    public AtmosAlarmManager() {
        alarmPollHandler = new Handler();
        this.alarms = new ArrayList<>();
        alarmsPendingReset = new ArrayList<>();
    }

    /**
     * Start polling for alarms listener
     */
    public void startPollingAlarms() {
        // Without this guard a second call would start a parallel poll chain.
        if (this.alarmPollRunnable == null) {
            this.alarmPollRunnable = new Runnable() {
                @Override
                public void run() {
                    EventUtils.getAlarms(AtmosAlarmManager.this);
                }
            };
            // The first fetch runs at once; after that didSucceed and didFail schedule each next
            // one.
            this.alarmPollHandler.post(this.alarmPollRunnable);
        }
    }


    /**
     * Stop polling for alarms listener
     */
    public void stopPollingAlarms() {
        // A 401 or 404 result posts no next poll, so polling also stops there until restarted.
        this.alarmPollHandler.removeCallbacks(this.alarmPollRunnable);
        this.alarmPollRunnable = null;
    }

    /**
     * Gets the alarms collection
     * @return alarms collection
     */
    public synchronized ArrayList<Alarm> getAlarms() {
        return alarms;
    }


    public boolean hasBreakBackupRequest() {
        return this.onBreakNewBackup;
    }

    public void setHasBreakBackupRequest(boolean hasBreakBackupRequest) {
        this.onBreakNewBackup = hasBreakBackupRequest;
    }

    /**
     * Processes new alarms
     * @param updatedAlarms -new alarms
     */
    private void handleAlarms(ArrayList<Alarm> updatedAlarms) {
        try { //crash protection if BlocMobile not running...
            // While on break, an alarm that was not "Backup" and now is sets the flag read by the
            // break timer in Caregiver. If no caregiver is logged in this throws, the old list is
            // kept, and it is sorted and broadcast again.
            if (!BlocMobile.getCaregiver().breakTimeLeft().equals("0:00:00")) {
                for (Alarm newAlarm: updatedAlarms) {
                    for (Alarm oldAlarm: alarms) {
                        if ((oldAlarm.getID() == newAlarm.getID()) &&
                                !oldAlarm.getState().equals("Backup") &&
                                (newAlarm.State.equals("Backup"))) {
                            onBreakNewBackup = true;
                        }
                    }
                }
            }
            // Timestamps are split before the list replaces the old one, so a throw here also
            // keeps the previous list.
            for (Alarm alarm : updatedAlarms) {
                alarm.setDateTime();
            }
            alarms = updatedAlarms;
        } catch (Exception e) {Log.e("ERR", e.toString());}
        // The zero-padded "HH:MM:SS" strings sort like times while hours stay two digits. Larger
        // ages come first, so the oldest alarm leads. Unparseable timestamps read "00:00:00" and
        // sort last.
        Collections.sort(alarms, new Comparator<Alarm>() {
            @Override
            public int compare(Alarm lhs, Alarm rhs) {
                return rhs.getAgeString().compareTo(lhs.getAgeString());
            }
        });
        setChanged();
        notifyObservers(alarms);

        Intent intent = new Intent("kAlarmsUpdated"); //action string that identifies this broadcast
        LocalBroadcastManager.getInstance(BlocMobile.getContext()).sendBroadcast(intent);
    }

    /**
     * Returns an alarm from the list based on ID
     * @param id -id of alarm to return
     * @return -alarm if found, null if not
     */
    public Alarm getAlarm(int id) {
        try {
            for(Alarm alarm : alarms) {
                if (alarm.getID() == id) {
                    return alarm;
                }
            }
        }
        catch (Exception e) {
            return null;
        }

        return null;
    }

    @Override
    public void didFail(int code) {

        // The dialog cannot be cancelled, so OK is the only way out. Its OK clears the cached
        // caregiver and posts a logout. No next poll is scheduled on this path.
        if (code == 401 || code == 404) { //caregiver's session invalidated
            try {
                // Throws if there is no current activity; that case is swallowed.
                new AlertDialog.Builder(GlobalData.currentActivity)
                        .setMessage(BlocMobile.getContext().getResources().getString(R.string.LoggedOut))
                        .setPositiveButton(GlobalData.currentActivity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BlocMobile.clearCachedCaregiver();
                                new Post_Logout().execute();
                            }
                        }).setCancelable(false).show();

            }
            catch (Exception e) {}

        } else {
            // Counts failed polls. Only failures other than 401 and 404 are counted.
            failedPollCount += 1;
            //If the server can't be reached more than the allowed number of times,
            //show the no network activity
            int limit;

            if(BlocMobile.getCaregiver() != null) {
                limit = BlocMobile.getCaregiver().NetworkTimeoutLimit;
            }
            else {
                //Fixed limit when no caregiver is logged in
                limit = 15;
            }

            // With a limit of 15, the 16th counted failure opens the screen. The noNetworkOpen
            // check keeps it from being opened twice.
            if(failedPollCount > limit && !GlobalData.noNetworkOpen) {
                Intent intent = new Intent(BlocMobile.getContext(), NoNetworkActivity.class);
                // Needed to start an activity from a context that is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BlocMobile.getContext().startActivity(intent);
            }

            postNextPoll();
        }
    }

    @Override
    public void didSucceed(ArrayList<Alarm> alarms) {
        failedPollCount = 0;
        handleAlarms(alarms);
        postNextPoll();
    }

    private void postNextPoll() {
        if (BlocMobile.getCaregiver() != null) {
            // AlarmPollInterval is passed as milliseconds.
            this.alarmPollHandler.postDelayed(this.alarmPollRunnable, BlocMobile.getCaregiver().AlarmPollInterval);
        }
        else {
            //No caregiver logged in: poll again after a fixed delay
            this.alarmPollHandler.postDelayed(this.alarmPollRunnable, 2000);
        }
    }


    /**
     * Returns if the given alarm has a reset request still pending
     * @return true if a reset request for the alarm is pending
     */
    public boolean isAlarmPendingReset(int alarmId) {

        // Drops expired requests first so stale entries cannot match.
        cleanupPendingResets();

        synchronized (alarmsPendingReset) {
            for (Alarm alarm : alarmsPendingReset) {
                // Pending from the request until 15 s (15000 ms) have passed.
                if (alarm.ID == alarmId &&
                        (System.currentTimeMillis() - alarm.getLastResetRequest()) < RESET_REQUEST_LENGTH_IN_SECONDS * 1000) {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Calculates the time left for the current reset request
     * @return time left in seconds
     */
    public long timeLeftForPendingReset(int alarmId) {

        synchronized (alarmsPendingReset) {
            for (Alarm alarm : alarmsPendingReset) {
                if(alarm.ID == alarmId) {
                    // Whole seconds left, rounded down; a request made 6400 ms ago gives (15000 -
                    // 6400) / 1000 = 8. No cleanup runs here, so an expired entry gives a negative
                    // value. With duplicate entries, the first one added wins.
                    return ((alarm.getLastResetRequest() + (RESET_REQUEST_LENGTH_IN_SECONDS * 1000) - System.currentTimeMillis()) / 1000);
                }
            }

            return 0;
        }

    }

    /**
     * Requests that the given alarm is reset
     */
    public void requestResetForAlarm(Alarm alarm) {
        synchronized (alarmsPendingReset) {
            // The timestamp is stored on the alarm itself, and repeated requests add duplicate
            // entries.
            alarm.setLastResetRequest();
            alarmsPendingReset.add(alarm);
        }
    }

    /**
     * Gets the length of a reset request in seconds
     * @return reset request length in seconds
     */
    public int getResetRequestLength() {
        return RESET_REQUEST_LENGTH_IN_SECONDS;
    }

    /**
     * Removes the pending reset request if it is too old
     */
    private void cleanupPendingResets() {
        synchronized (alarmsPendingReset) {
            Iterator<Alarm> iter = alarmsPendingReset.iterator();

            while (iter.hasNext()) {
                Alarm currentItem = iter.next();
                // Removes a request once more than 15000 ms have passed since it was made.
                if ((System.currentTimeMillis() - currentItem.getLastResetRequest()) > (RESET_REQUEST_LENGTH_IN_SECONDS * 1000)) {
                    iter.remove();
                }
            }
        }
    }


}

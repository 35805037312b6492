/*
 * Holds a caregiver's public data fields, formats times from them as display strings, and runs the
 * break countdown. goOnBreak sets the break start and end times, starts a Post_Break task, then
 * posts a Runnable that ticks each second until breakTimeLeft returns "0:00:00". On each tick it
 * checks the alarm manager's break-backup flag, which AtmosAlarmManager sets only while
 * breakTimeLeft is nonzero. setLoggedInTime must run before getLoggedInDuration(true), since both
 * use the "loggedInTime" preference.
 */
package quatetix.blocmobile.Models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import quatetix.blocmobile.API_Tasks.Post_Break;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Activities.BackupRequestActivity;

/**
 * Model class that represents a single caregiver
 *
 */

public class Caregiver {

    public Caregiver() { }

    public String ID;
    public String FirstName;
    public String LastName;
    public String Token;
    public String LastLogin;
    public int TimeSinceLogin;
    public String State;
    public String LoginMessage;
    public String SelectedImage;
    public ArrayList<Image> ImageLibrary = new ArrayList<Image>();
    public String BreakStart;
    public String BreakEnd;
    public int BreakRemaining;

    /**
     * Epoch milliseconds. Both stay 0 until goOnBreak, and returnFromBreak zeroes them, so
     * breakTimeLeft reports no time left.
     */
    public long breakStartTime;
    public long breakEndTime;

    /**
     * AtmosAlarmManager uses AlarmPollInterval as the delay in milliseconds between alarm polls,
     * and NetworkTimeoutLimit as how many failed polls it tolerates before opening
     * NoNetworkActivity.
     */
    public int AlarmPollInterval;
    public int CaregiverPollInterval;
    public int NetworkTimeoutLimit;

    public String getCareImage() {
        // Returns an empty string rather than null when no image is selected.
        if (SelectedImage != null) {
             return SelectedImage;
        } else{
            return "";
        }
    }

    public String getLastLogin() {

        String loginString = "";

        try {
            // LastLogin carries no zone, so it is read as UTC and shown in the device zone; a
            // missing or malformed value yields an empty string.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date loginDate = sdf1.parse(this.LastLogin);

            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy / hh:mm:ss a", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());

            loginString = sdf.format(loginDate);

        } catch (Exception e) {
            return loginString;
        }

        return loginString;
    }

    public void setLoggedInTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        prefs.edit().putLong("loggedInTime", System.currentTimeMillis()).apply();
    }

    public String getLoggedInDuration(Boolean useLoginTime){
        String time;

        try {
            long seconds;
            if(useLoginTime) {
                SharedPreferences prefs = BlocMobile.getContext().getSharedPreferences("default", Context.MODE_PRIVATE);
                // With no stored value, the default 0 counts the seconds from the epoch.
                seconds = (System.currentTimeMillis() - prefs.getLong("loggedInTime", 0)) / 1000;
            } else {
                seconds = this.TimeSinceLogin;
            }
            // Example: 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
            // so "01:02:05".
            time = String.format("%02d:%02d:%02d",
                    TimeUnit.SECONDS.toHours(seconds),
                    TimeUnit.SECONDS.toMinutes(seconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
                    seconds - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds)));
        }
        catch (Exception e) {
            time = "";
        }

        return time;
    }

    public void goOnBreak(int numBreakMinutes) {
        final Handler breakHandler = new Handler();
        breakStartTime = System.currentTimeMillis();
        // Example: a 15-minute break ends 900000 ms after the start.
        breakEndTime = breakStartTime + (60000 * numBreakMinutes);
        Post_Break breakTime = new Post_Break(numBreakMinutes);
        breakTime.execute();

        breakTimer = new Runnable() {
            @Override
            public void run() {
                // Matches the exact string breakTimeLeft returns once the end has passed. Less
                // than one second left also formats as "0:00:00", so the timer stops then.
                if (breakTimeLeft().equals("0:00:00")) {
                    breakHandler.removeCallbacks(breakTimer);
                    Toast.makeText(BlocMobile.getContext(), BlocMobile.getContext().getResources().getString(R.string.ReturnedFromBreak), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Any exception here is logged, and the tick still reschedules.
                    try { //Checking if a new backup request came in while on a break,
                        // if so, opening BackupRequestActivity

                        if (BlocMobile.getAlarmManager().hasBreakBackupRequest()) {
                            Intent intent = new Intent(BlocMobile.getContext(), BackupRequestActivity.class);
                            GlobalData.currentActivity.startActivity(intent);
                            // Clearing the flag makes each backup request that arrives during the
                            // break open the activity once.
                            BlocMobile.getAlarmManager().setHasBreakBackupRequest(false);
                        }
                    }
                    catch (Exception e) {
                        Log.e("ERR:", e.toString());
                    }
                    breakHandler.postDelayed(breakTimer, 1000);
                }
            }
        };
        breakHandler.post(breakTimer);
    }

    Runnable breakTimer;

    public void returnFromBreak(){ this.breakEndTime = this.breakStartTime = 0; }

    public String breakTimeLeft() {
        long breakLeft = breakEndTime - System.currentTimeMillis();
        if(breakLeft <= 0) {
            return "0:00:00";
        }

        // Example: 90500 ms left gives 0 hours, 1 minute and 90 - 60 = 30 seconds, formatted as
        // "0:01:30".
        return String.format("%01d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(breakLeft),
                TimeUnit.MILLISECONDS.toMinutes(breakLeft) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(breakLeft)),
                TimeUnit.MILLISECONDS.toSeconds(breakLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(breakLeft)));
    }
}

package quatetix.blocmobile.Models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Model class that represents a single alarm to a caregiver
 *
 */
public class Alarm {

    public int ID;
    public String EventTimestamp;
    public String ReceivedTimestamp;
    public String State;
    public String Disposition;
    public String Event;
    public String Origin;
    public int Duration;
    public Resident Resident;
    public Caregiver Caregiver;
    public String ResidentImage;
    public ArrayList<Caregiver> DeclinedCaregivers = new ArrayList<>();
    public ArrayList<Memo> Notes = new ArrayList<>();
    public ArrayList<Memo> VoiceMemos = new ArrayList<>();
    public ArrayList<BackupResponse> BackupResponses = new ArrayList<>();
    public boolean IsResettable;
    public ArrayList<Receiver> Receivers = new ArrayList<>();
    public boolean IsBroadcast;
    public String BroadcastMessage;
    public ArrayList<BroadcastResponse> BroadcastResponses = new ArrayList<>();

    public long timeMillis;
    public String date;
    public String time;
    public int fileCount;
    /**
     * An alarm can be reset only once it is more than 45 seconds past ReceivedTimestamp.
     */
    private final int RESETTABLE_AGE_IN_SECONDS = 45;
    /**
     * Stays 0 until a reset is requested.
     */
    private long lastResetRequest = 0;

    /**
     * Check if alarm is ready to be reset.
     * @return - true if ready, false if not
     */
    public boolean isReadyForReset() {
        // Strictly greater than 45; an unparseable timestamp gives age 0 and is never ready.
        return getAge() > RESETTABLE_AGE_IN_SECONDS;
    }

    public int secondsUntilReadyForReset() {
        // Negative once the alarm is past the threshold: an age of 50 gives -5. An age of 45 gives
        // 0 but is still not ready.
        return (int) (RESETTABLE_AGE_IN_SECONDS - getAge());
    }

    public int getResettableAgeInSeconds() {
        return RESETTABLE_AGE_IN_SECONDS;
    }

    public Alarm() {
    }

    public long getLastResetRequest() {
        return this.lastResetRequest;
    }

    public void setLastResetRequest() {
        this.lastResetRequest = System.currentTimeMillis();
    }


    public ArrayList<Memo> getVoiceMemos() {
        return VoiceMemos;
    }

    public String getOrigin() {
        return this.Origin;
    }

    /**
     * Whole seconds since ReceivedTimestamp, read as UTC. A null or unparseable value gives 0.
     */
    private long getAge() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date receivedDate;

        long difference = 0;

        try {
            receivedDate = sdf.parse(this.ReceivedTimestamp);
            difference = (System.currentTimeMillis() - receivedDate.getTime()) / 1000;
        } catch (Exception e) {
        }

        return difference;
    }

    public String getAgeString() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date receivedDate;
        String difference;

        difference = "00:00:00";

        try {
            receivedDate = sdf.parse(this.ReceivedTimestamp);
            long ageInSeconds = (System.currentTimeMillis() - receivedDate.getTime()) / 1000;

            if (ageInSeconds > 0) {
                // 3725 seconds gives "01:02:05". Hours are not capped, so 100 hours or more widen
                // past two digits.
                difference = String.format("%02d:%02d:%02d",
                        TimeUnit.SECONDS.toHours(ageInSeconds),
                        TimeUnit.SECONDS.toMinutes(ageInSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(ageInSeconds)),
                        ageInSeconds - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(ageInSeconds)));
            } else {
                // A timestamp in the future shows as zero age.
                difference = "00:00:00";
            }

        } catch (Exception e) {
        }

        return difference;
    }

    public String getDuration() {
        // Same HH:MM:SS split as getAgeString, applied to Duration in seconds.
        String duration = String.format("%02d:%02d:%02d",
                TimeUnit.SECONDS.toHours(this.Duration),
                TimeUnit.SECONDS.toMinutes(this.Duration) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(this.Duration)),
                this.Duration - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(this.Duration)));

        return duration;
    }

    /**
     * Returns the event type of the alarm
     *
     * @return the event
     */
    public String getEvent() {
        return this.Event;
    }

    /**
     * Set alarm ID
     *
     * @param ID -int to assign
     */
    public void setID(int ID) {
        this.ID = ID;
    }

    /**
     * Return the Alarm ID
     *
     * @return -int ID
     */
    public int getID() {
        return this.ID;
    }

    /**
     * Set the state of an alarm
     *
     * @param state - alarm state
     */
    public void setState(String state) {
        this.State = state;
    }

    /**
     * Return the state of an alarm
     *
     * @return alarm state
     */
    public String getState() {
        return this.State;
    }

    /**
     * Return memos on the alarm
     *
     * @return - array of Memo
     */
    public ArrayList<Memo> getMemos() {
        return Notes;
    }

    /**
     * Sets date and time in long format for easier comparison and math
     * Also sets a few other fields for easier String based manipulation
     */
    public void setDateTime() {

        // EventTimestamp must contain 'T'. Otherwise substring throws, and that happens outside
        // the try.
        int indexOfT = this.EventTimestamp.indexOf("T");
        String date = this.EventTimestamp.substring(0, indexOfT);
        this.setDate(date);

        String createTime = this.EventTimestamp.substring(indexOfT + 1, this.EventTimestamp.length());
        this.setCreateTime(createTime);

        // Parsed in the device's default time zone. On failure timeMillis keeps its previous
        // value.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = date + " " + createTime;
        try {
            this.timeMillis = sdf.parse(dateString).getTime();
        } catch (Exception e) {
            Log.d("Parse error.", "Parse error.");
        }
    }

    /**
     * Gets the time for the alarm, as a string
     *
     * @return - string representation of time
     */
    public String getTime() {
        String timeString = null;
        try {
            // Turns a 24-hour time into 12-hour form: "14:05:09" becomes "02:05:09 PM". Text after
            // the seconds is ignored by parse. Returns null on failure.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            Date parsedTime = sdf.parse(this.time);
            SimpleDateFormat sdf2 = new SimpleDateFormat("hh:mm:ss a");
            timeString = sdf2.format(parsedTime);
        } catch (Exception e) {

        }

        return timeString;
    }

    /**
     * Sets the date for an alarm
     *
     * @param date - date as string
     */
    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Gets the alarm date
     *
     * @return - date as String
     */
    public String getDate() {
        String dateString = null;
        try {
            // Reorders yyyy-MM-dd into MM/dd/yyyy; returns null on failure.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date parsedDate = sdf.parse(this.date);

            SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy");
            dateString = sdf2.format(parsedDate);
        } catch (Exception e) {

        }

        return dateString;
    }

    /**
     * Sets the time
     *
     * @param time - time as string
     */
    public void setCreateTime(String time) {
        this.time = time;
    }

    public int generateAudioFilename() {
        // Returns the current count and then increments it, so the first call returns 0.
        return fileCount++;
    }

}

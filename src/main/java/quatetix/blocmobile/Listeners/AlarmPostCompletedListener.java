/*
 * Single callback that hands its implementer a status string and a message.
 */
package quatetix.blocmobile.Listeners;

public interface AlarmPostCompletedListener {
    void onAlarmPostCompleted(String status, String message);
}

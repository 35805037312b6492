/*
 * Callback pair that reports either a fetched alarm list or an integer failure code.
 */
package quatetix.blocmobile.Listeners;

import java.util.ArrayList;

import quatetix.blocmobile.Models.Alarm;

public interface AlarmsFetchedListener {
    void didSucceed(ArrayList<Alarm> alarms);
    void didFail(int code);
}

/*
 * Holds user settings: three string values with preset defaults, the interval kept as text, and
 * boolean flags that stay false until assigned.
 */
package quatetix.blocmobile.Models;

public class SettingsStore {
    public String ResoundInterval = "5";
    public String HistoryLength = "24 Hours";
    public String AlarmTone = "Default";
    public boolean ResoundVibrate;
    public boolean NewAlarmVibrate;
    public boolean AutoClearNotifications;
    public boolean ShowAcceptedByOthers;
    public boolean ShowMyClosedAlarms;
    public boolean NoNoteOrDisposition;
    public boolean AllowPictureChanges;
    public boolean ManageResidents;
}

package quatetix.blocmobile.Models;

/**
 * Name defaults to empty; PendantDetail starts null.
 */
public class Resident {
    // This resident's name
    public String Name = "";
    // Pendant detail for this Alarm Instance
    public String PendantDetail;
}

package quatetix.blocmobile.Models;

/**
 * Model class that represents a single response from a broadcast
 *
 */
public class BroadcastResponse {

    public String Response;
    public String CaregiverID;

    /**
     * Only Response is set here; CaregiverID stays null until it is assigned.
     */
    public BroadcastResponse(String theResponse) {
        this.Response = theResponse;
    }

}

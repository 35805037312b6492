package quatetix.blocmobile.Models;

import android.os.Bundle;

/**
 * Model class that represents a single response from a backup request
 *
 */
public class BackupResponse {

    public String CaregiverID;
    public String Response;
    public String CaregiverName;

    /**
     * Copies three strings from the bundle; a missing key leaves its field null.
     */
    public BackupResponse(Bundle caregiverBundle) {
        this.CaregiverID = caregiverBundle.getString("CaregiverID");
        this.Response = caregiverBundle.getString("Response");
        this.CaregiverName = caregiverBundle.getString("CaregiverName");
    }
}

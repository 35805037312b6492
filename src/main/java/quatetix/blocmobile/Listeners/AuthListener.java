/*
 * Reports the authentication outcome: a Caregiver on success, or a status code and message on
 * failure.
 */
package quatetix.blocmobile.Listeners;

import quatetix.blocmobile.Models.Caregiver;

public interface AuthListener {

    void onCaregiverAuthenticateSuccess(Caregiver caregiver);
    void onCaregiverAuthenticateFailure(int statusCode, String message);
}

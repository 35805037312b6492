/*
 * Receives Firebase instance-ID token refreshes and only passes them to the base handler.
 */
package quatetix.blocmobile;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class BlocFirebaseTokenService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
    }

}

/*
 * Logs a caregiver in through Retrofit and reports the outcome to an AuthListener without blocking
 * the caller. Caregiver_Tools builds the request and enqueue runs it in the background. When the
 * response has no error body, the returned Caregiver becomes the app-wide caregiver in BlocMobile,
 * is tagged in Crashlytics, and is passed to the listener. Any other result reaches
 * onCaregiverAuthenticateFailure with a status code and, when it can be read, the error text.
 */
package quatetix.blocmobile.API_Tasks;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.AuthListener;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.LoginCredentials;

public class CaregiverUtils {

    public static void sendAuthRequest(final LoginCredentials credentials, final AuthListener listener) {
        Caregiver_Tools caregiverRequest = BlocMobile.getRetrofit().create(Caregiver_Tools.class);
        Call<Caregiver> call = caregiverRequest.authenticate(credentials);

        // Retrofit on Android delivers these callbacks on the main thread, so the listener may
        // touch UI directly.
        call.enqueue(new Callback<Caregiver>() {
            @Override
            public void onResponse(Call<Caregiver> call, Response<Caregiver> response) {
                // Authentication was a success!
                if (response.errorBody() == null) {
                    Caregiver caregiver = response.body();
                    BlocMobile.setCaregiver(caregiver);
                    // The names are joined with no separator, so "First" and "Last" become
                    // "FirstLast".
                    Crashlytics.setUserName(caregiver.FirstName+caregiver.LastName);
                    Crashlytics.setUserEmail(credentials.Username);
                    Crashlytics.setUserIdentifier(caregiver.ID);
                    listener.onCaregiverAuthenticateSuccess(response.body());
                }
                // Authentication failed ...
                else {
                    try {
                        // Reading errorBody().string() consumes the stream, which is why the text
                        // is read once and passed on here.
                        listener.onCaregiverAuthenticateFailure(response.code(), response.errorBody().string());
                    } catch (IOException e) {
                        listener.onCaregiverAuthenticateFailure(response.code(), null);
                    }
                }
            }

            @Override
            public void onFailure(Call<Caregiver> call, java.lang.Throwable t) {
                // 500 is set locally for transport failures such as no network, so a listener
                // cannot tell it apart from a real server 500.
                listener.onCaregiverAuthenticateFailure(500, null);
            }
        });
    }
}

/*
 * Retrofit interface for the caregiver login call: it posts LoginCredentials as the JSON body and
 * maps the reply to a Caregiver.
 */
package quatetix.blocmobile.API_Tasks;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.LoginCredentials;

public interface Caregiver_Tools {

    @Headers("Content-Type: text/json")
    @POST("/caregiver/authenticate")
    Call<Caregiver> authenticate(@Body LoginCredentials credentials);
}

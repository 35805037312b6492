/*
 * Retrofit interface for a GET of /alarm that sends the given Authorization header and parses the
 * reply as a list of Alarm objects.
 */
package quatetix.blocmobile.API_Tasks.RetrofitInterfaces;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;

import quatetix.blocmobile.Models.Alarm;

public interface Alarm_Tools {

    @Headers("Content-Type: text/json")
    @GET("/alarm")
    Call<ArrayList<Alarm>> getAlarms(@Header("Authorization")String auth);
}

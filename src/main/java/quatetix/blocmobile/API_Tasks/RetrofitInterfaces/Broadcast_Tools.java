/*
 * Retrofit interface that POSTs a BroadcastResponse body to /alarm/broadcastresponse/{eventID},
 * filling the path segment from eventID and the Authorization header from auth, and reads the
 * reply as one Alarm.
 */
package quatetix.blocmobile.API_Tasks.RetrofitInterfaces;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.BroadcastResponse;

public interface Broadcast_Tools {

    @Headers("Content-Type: text/json")
    @POST("/alarm/broadcastresponse/{eventID}")
    Call<Alarm> sendBroadcastResponse(@Header("Authorization")String auth, @Path("eventID")String eventID, @Body BroadcastResponse response);
}

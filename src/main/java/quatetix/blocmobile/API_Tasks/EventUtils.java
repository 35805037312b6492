/*
 * Wraps the alarm endpoints in Retrofit calls that run in the background. The static getAlarms
 * fetches the caregiver's alarms with the session token from BlocMobile and passes either the list
 * or a status code to an AlarmsFetchedListener. Instances send an "Acknowledge" or "Clear"
 * response for one event and report the result through an optional PostResultListener. That
 * listener reports null for success, the server's error text, or "kGenericError". Set the listener
 * before the response arrives, because it is read only inside the callback; if it is null, results
 * are dropped.
 */
package quatetix.blocmobile.API_Tasks;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import quatetix.blocmobile.API_Tasks.RetrofitInterfaces.Alarm_Tools;
import quatetix.blocmobile.API_Tasks.RetrofitInterfaces.Broadcast_Tools;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.AlarmsFetchedListener;
import quatetix.blocmobile.Listeners.PostResultListener;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.BroadcastResponse;

public class EventUtils {

    /**
     * Read when the broadcast callback fires, not when the request is sent, so a later call to the
     * setter changes where a pending result goes.
     */
    private PostResultListener postResultListener;

    public static void getAlarms(final AlarmsFetchedListener fetchListener) {

        BlocMobile.getContext().getSharedPreferences("default", 0);
        Alarm_Tools eventRequest = BlocMobile.getRetrofit().create(Alarm_Tools.class);

        // BlocMobile.getToken() must already hold a session, so this call is only useful after
        // authentication.
        Call<ArrayList<Alarm>> call = eventRequest.getAlarms(BlocMobile.getToken());

        call.enqueue(new Callback<ArrayList<Alarm>>() {

            @Override
            public void onResponse(Call<ArrayList<Alarm>> call, Response<ArrayList<Alarm>> response) {
                // If success, pass the ArrayList<Alarm> up to the caller ...
                if (response.errorBody() == null) {
                    fetchListener.didSucceed(response.body());
                }
                // If failure, pass the response code up to the caller ...
                else {
                    fetchListener.didFail(response.code());
                }
            }

            @Override
            public void onFailure(Call<ArrayList<Alarm>> call, java.lang.Throwable t) {
                // 500 is set locally for transport failures and has no status from the server
                // behind it.
                fetchListener.didFail(500);
            }
        });
    }

    /**
     * Returns this for chaining, e.g. new
     * EventUtils().setBroadcastResponseListener(l).clearBroadcast(7).
     */
    public EventUtils setBroadcastResponseListener(PostResultListener postResultListener) {
        this.postResultListener = postResultListener;
        return this;
    }

    public void acknowledgeBroadcast(int eventID) {
        sendBroadcastResponse(eventID, "Acknowledge");
    }

    public void clearBroadcast(int eventID) {
        sendBroadcastResponse(eventID, "Clear");
    }

    /**
     * Shared by acknowledgeBroadcast and clearBroadcast; the response string is wrapped in a
     * BroadcastResponse body.
     */
    private void sendBroadcastResponse(int eventID, String response) {
        BlocMobile.getContext().getSharedPreferences("default", 0);
        Broadcast_Tools eventRequest = BlocMobile.getRetrofit().create(Broadcast_Tools.class);
        Call<Alarm> call = eventRequest.sendBroadcastResponse(
                BlocMobile.getToken(),
                "" + eventID,
                new BroadcastResponse(response)
        );

        call.enqueue(new Callback<Alarm>() {
            @Override
            public void onResponse(Call<Alarm> call, Response<Alarm> response) {
                if (response.errorBody() == null) {
                    if (postResultListener!=null) {
                        // A null result means success; any non-null result is an error message.
                        postResultListener.onPostWithResult(null);
                    }
                }
                else {
                    try {
                        if (postResultListener!=null) {
                            postResultListener.onPostWithResult(response.errorBody().string());
                        }
                    } catch (IOException e) {
                        if (postResultListener!=null) {
                            // Used when the error body cannot be read, the same value onFailure
                            // sends.
                            postResultListener.onPostWithResult("kGenericError");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Alarm> call, java.lang.Throwable t) {
                if (postResultListener!=null) {
                    postResultListener.onPostWithResult("kGenericError");
                }
            }
        });
    }
}

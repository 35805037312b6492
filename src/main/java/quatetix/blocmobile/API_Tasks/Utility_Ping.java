/*
 * Keeps calling the ping endpoint on a background thread until API_Caller returns something other
 * than "no connection". Then, on the UI thread, it resets the failed-poll counter, clears the
 * no-network flag in GlobalData and closes the NoNetworkActivity it was given.
 */
package quatetix.blocmobile.API_Tasks;

import android.os.AsyncTask;

import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.NoNetworkActivity;

public class Utility_Ping extends AsyncTask<String, String, String> {
    private static String url = "https://api.carehub.example/utility/ping";
    String result ="no connection";
    NoNetworkActivity activity;

    public Utility_Ping(NoNetworkActivity activity){
        this.activity = activity;
    }

    @Override
    protected void onPostExecute(String result) {
        GlobalData.numFailedPolls = 0;
        GlobalData.noNetworkOpen = false;
        activity.finish();
    }

    @Override
    protected String doInBackground(String... params) {
        // The field starts as "no connection", so the loop makes at least one call, and each retry
        // starts as soon as the previous call returns.
        while (result.equals("no connection")) {
            API_Caller apiCaller = new API_Caller();
            result = apiCaller.makeServiceCall(url, 0);
        }
        return "success";
    }
}

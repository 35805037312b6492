/*
 * Logs the caregiver out. In the background it stops alarm polling, then, if a caregiver is set,
 * posts to the logout URL with the caregiver's token as Authorization. The connect timeout is 3 s
 * and the read timeout is 6 s, and errors are only logged. onPostExecute runs whatever the
 * request's outcome: it clears GlobalData, broadcasts "CLOSE_ALL_NOW", finishes the current
 * activity and opens LoginActivity.
 */
package quatetix.blocmobile.API_Tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;

public class Post_Logout extends AsyncTask<Void, Void, String> {
    String url = "https://api.service.example/caregiver/logout";

    public Post_Logout() {
    }

    @Override
    public void onPostExecute(String result) {
        // Clear local state and return to the login screen
        GlobalData.cleanup();
        // Closes the open screens and the LoggingOut dialog
        BlocMobile.getContext().sendBroadcast(new Intent("CLOSE_ALL_NOW"));
        // Runs after cleanup, so it depends on currentActivity still being set once
        // GlobalData.cleanup has run.
        GlobalData.currentActivity.finish();
        Intent intent = new Intent(BlocMobile.getContext(), LoginActivity.class);
        // NEW_TASK is required because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BlocMobile.getContext().startActivity(intent);
    }

    @Override
    protected String doInBackground(Void... args) {
        // Stopped before the request and even when no caregiver is set, so polling ends in every
        // case.
        BlocMobile.getAlarmManager().stopPollingAlarms();
        HttpPost httpPost = new HttpPost(API_Caller.toServer(url));
        HttpParams httpParams = new BasicHttpParams();
        int connectionTimeOut = 3000;
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeOut);
        // The socket timeout is twice the connect timeout: 3000 ms for connecting and 6000 ms for
        // reading.
        HttpConnectionParams.setSoTimeout(httpParams, connectionTimeOut * 2);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

        httpPost.setHeader("Content-Type", "text/JSON");
        if (BlocMobile.getCaregiver() != null) {
            httpPost.setHeader("Authorization", BlocMobile.getCaregiver().Token);

            try {
                httpClient.execute(httpPost);
            }
            catch (Exception e)
            {
                Log.e("ERR", e.toString());
            }
            // The client is shut down only on this path; with no caregiver, no request is made.
            httpClient.getConnectionManager().shutdown();
        }
        return "";
    }
}

/*
 * Changes the caregiver's password. execute takes the new password and a security code as args[0]
 * and args[1], and the task posts them as form fields. The reply becomes "success", the server's
 * ExceptionMessage, or a localized can't-reach-server message. onPostExecute cancels the progress
 * dialog and sends a local "kPasswordSuccess" broadcast, or "kPasswordFailure" with the message
 * under "Error".
 */
package quatetix.blocmobile.API_Tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.R;

public class Post_Password extends AsyncTask<String, Void, String> {
    String url = "https://api.service.example/caregiver/password";
    /**
     * Set from args[0] in the background and kept on the task after it finishes.
     */
    String password;
    Activity activity;
    ProgressDialog progress;

    public Post_Password(Activity activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    protected String doInBackground(String... args) {
        API_Caller apiCaller = new API_Caller();

        password = args[0];
        String securityCode = args[1];

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("Password", password));
        params.add(new BasicNameValuePair("SecurityCode", securityCode));

        String result = apiCaller.makeServiceCall(url, 1, params);
        // String.valueOf logs a null reply as "null" instead of throwing.
        Log.e("PassResult:", String.valueOf(result));
        // A JSON reply without an ExceptionMessage field counts as "success"; a reply that isn't
        // JSON ("no connection", "request error", "bad auth") is a failure.
        String outcome = "success";
        try {
            JSONObject reply = new JSONObject(result);
            if (reply.has("ExceptionMessage")) {
                outcome = reply.getString("ExceptionMessage");
            }
        } catch (Exception e) {
            // A null reply also lands here, because the JSONObject constructor rejects null.
            outcome = BlocMobile.getContext().getResources().getString(R.string.UnableToTalkToStratos);
        }

        return outcome;
    }


    @Override
    public void onPostExecute(String result) {
        // The progress dialog must be non-null; the constructor does not check it.
        progress.cancel();

        // Only the exact "success" string counts as success, and every other string is sent as the
        // failure text.
        if (!result.equals("success")) {
            Intent intent = new Intent("kPasswordFailure");

            Bundle b = new Bundle();
            b.putString("Error", result);
            intent.putExtras(b);
            LocalBroadcastManager.getInstance(BlocMobile.getContext()).sendBroadcast(intent);
        } else {

            Intent intent = new Intent("kPasswordSuccess");
            LocalBroadcastManager.getInstance(BlocMobile.getContext()).sendBroadcast(intent);
        }
    }
}

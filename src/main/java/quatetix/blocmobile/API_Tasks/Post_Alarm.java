/*
 * Posts an action on one alarm to a base URL with the alarm's ID appended and reports the result
 * to a listener. doInBackground hands url, mode 1 and the form params to API_Caller, then
 * normalizes the reply: null becomes "no connection", a JSON reply becomes its Message field, and
 * unparseable JSON becomes "". onPostExecute shows the reset-pendant dialog and cancels the
 * progress dialog only when one was supplied, then passes the result and the optional action
 * string to the listener. The constructors differ only in which of progress, params, listener and
 * action they set.
 */
package quatetix.blocmobile.API_Tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

import quatetix.blocmobile.Listeners.AlarmPostCompletedListener;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.R;

public class Post_Alarm extends AsyncTask<Void, Void, String> {
    String url;
    /**
     * Defaults to an empty list, so constructors without params still send a valid empty form.
     */
    ArrayList<NameValuePair> params = new ArrayList<>();
    Activity activity;
    ProgressDialog progress;
    AlarmPostCompletedListener listener;
    /**
     * Non-null only with the six-argument constructor; otherwise the listener receives null as the
     * action.
     */
    private String action;

    public Post_Alarm(String url, Alarm alarm, Activity activity, ProgressDialog progress, AlarmPostCompletedListener listener) {

        // The ID is appended with no separator, so a base ending in "/" and ID 42 give ".../42".
        this.url = url + alarm.ID;
        this.activity = activity;
        this.progress = progress;
        this.listener = listener;

    }

    public Post_Alarm(String url, Alarm alarm, Activity activity, ProgressDialog progress, AlarmPostCompletedListener listener, String action) {

        this.url = url + alarm.ID;
        this.activity = activity;
        this.progress = progress;
        this.listener = listener;
        this.action = action;
    }

    public Post_Alarm(String url, Alarm alarm, Activity activity, ArrayList<NameValuePair> params) {

        this.url = url + alarm.ID;
        this.activity = activity;
        this.params = params;
    }

    public Post_Alarm(String url, Alarm alarm, Activity activity, ArrayList<NameValuePair> params, AlarmPostCompletedListener listener) {

        this.url = url + alarm.ID;
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public Post_Alarm(String url, Alarm alarm, Activity activity, AlarmPostCompletedListener listener) {

        // Only this constructor accepts a null alarm; the others dereference alarm.ID and require
        // a non-null alarm.
        if (alarm!=null) {
            this.url = url + alarm.ID;
        } else
            this.url = url;

        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... args) {
        API_Caller apiCaller = new API_Caller();
        String jsonStr = apiCaller.makeServiceCall(url, 1, params);

        if (jsonStr == null) {
            jsonStr = "no connection";
        } else if (!jsonStr.equals("request error") && !jsonStr.equals("no connection")) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // getString throws when Message is missing, so that case ends in "" through the
                // catch.
                Log.e("ERR:", jsonObject.getString("Message"));
                jsonStr = jsonObject.getString("Message");
            } catch (Exception e) {
                jsonStr = "";
            }
        }

        return jsonStr;
    }

    /**
     *  Retrieve the result of the doInBackground method and handle it
     *
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        if (progress != null) {
            // Runs only for the two constructors that take a ProgressDialog, and it needs a live
            // activity to build the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(activity.getResources().getString(R.string.ResetPendantButton))
                    .setMessage(activity.getResources().getString(R.string.ResetPendantMessage))
                    .setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();

            progress.cancel();
        }

        if (listener != null) {
            listener.onAlarmPostCompleted(result, action);
        }
    }
}

/*
 * Logs a caregiver in on a background thread. Username, password and device ID come in as args[0],
 * args[1] and args[2], and the app's version name is added to the form. A JSON reply is parsed
 * into the app-wide Caregiver, tagged in Crashlytics, and turned into "Success". onPostExecute
 * maps failures to dialogs: null or "no Response" means the server could not be reached, and "bad
 * auth" means the credentials are invalid. "request error" becomes "invalid creds", and a parse
 * failure becomes null, which shows the same dialog as no response.
 */
package quatetix.blocmobile.API_Tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.R;

public class Post_Authenticate extends AsyncTask<String, String, String> {
    private static String url = "https://api.service.example/caregiver/authenticate";
    /**
     * Used both for the package lookup in the background and for building dialogs, so it must stay
     * valid until the task finishes.
     */
    Activity activity;

    public Post_Authenticate(Activity activity) {
        this.activity = activity;
    }

    /**
     *  Retrieve the result of the doInBackground method and handle it
     *
     * @param result
     */
    @Override
    protected void onPostExecute(String result) {
        // Only null or "no Response" and "bad auth" show a dialog here; every other result shows nothing.
        if (result == null || result.equals("no Response")) {

            new AlertDialog.Builder(activity)
                    .setMessage(activity.getResources().getString(R.string.UnableToTalkToStratos))
                    .setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else if (result.equals("bad auth")) {
            new AlertDialog.Builder(activity).setMessage(activity.getResources().getString(R.string.InvalidCredsTitle)).setPositiveButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    @Override
    protected String doInBackground(String... args) {
        // Stays "" if the package lookup throws, and is sent that way.
        String version = "";
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;

        } catch (Exception e) {
        }

        API_Caller apiCaller = new API_Caller();
        // Callers must pass execute(username, password, deviceId) in that order.
        ArrayList<NameValuePair> creds = new ArrayList<NameValuePair>();
        creds.add(new BasicNameValuePair("DeviceType", "android"));
        creds.add(new BasicNameValuePair("DeviceID", args[2]));
        creds.add(new BasicNameValuePair("Password", args[1]));
        creds.add(new BasicNameValuePair("Username", args[0]));
        creds.add(new BasicNameValuePair("Version", version));
        creds.add(new BasicNameValuePair("Platform", "Android"));

        String jsonStr = apiCaller.makeServiceCall(url, 1, creds);
        if (jsonStr == null) {
            jsonStr = "no Response";
        } else if (jsonStr.equals("request error")) {
            jsonStr = "invalid creds";
        } else if (!jsonStr.equals("bad auth")) {
            try {
                Gson gson = new Gson();
                // If Gson fails, or the parsed caregiver is null so its fields throw below, the
                // catch sets the result to null.
                BlocMobile.setCaregiver(gson.fromJson(jsonStr, Caregiver.class));
                Caregiver caregiver = BlocMobile.getCaregiver();
                // The names are joined with no space, so "First" and "Last" become "FirstLast".
                Crashlytics.setUserName(caregiver.FirstName+caregiver.LastName);
                Crashlytics.setUserEmail(args[0]);
                Crashlytics.setUserIdentifier(caregiver.ID);
                jsonStr = "Success";
            } catch (Exception e) {
                Log.e("ERR:", e.toString());
                jsonStr = null;
            }
        }
        return jsonStr;
    }
}

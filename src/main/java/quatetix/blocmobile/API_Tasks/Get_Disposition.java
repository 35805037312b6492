/*
 * Fetches the lookup data on a background thread, then, on the main thread, extracts the English
 * disposition list and hands it to GlobalData.handleDispositions.
 */
package quatetix.blocmobile.API_Tasks;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import quatetix.blocmobile.Models.GlobalData;

public class Get_Disposition extends AsyncTask<String, String, String> {

    private static String url = "https://api.service.example/lookup";

    @Override
    protected String doInBackground(String... args) {
        API_Caller apiCaller = new API_Caller();
        String result = apiCaller.makeServiceCall(url,0);
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null or malformed result, or a missing key, skips handleDispositions and is logged.
        try {
            JSONObject object = new JSONObject(result);
            // Expects a reply shaped like {"Disposition":{"EN":[...]}}; any other shape throws and
            // is logged in the catch below.
            JSONArray dispositions = object.getJSONObject("Disposition").getJSONArray("EN");

            GlobalData.handleDispositions(dispositions);
        } catch (Exception e) {
            Log.e("ERR", "Unable to load dispositions: " + e.toString());

        }

    }
}

/*
 * Fetches the settings JSON on a background thread and parses it with Gson into a SettingsStore,
 * which is stored in GlobalData.settings.
 */
package quatetix.blocmobile.API_Tasks;

import android.os.AsyncTask;

import com.google.gson.Gson;

import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.Models.SettingsStore;

public class Get_Settings extends AsyncTask<String, String, String> {

    private static String url = "https://api.service.example/setting";


    @Override
    protected String doInBackground(String... args) {
        API_Caller apiCaller = new API_Caller();
        String result = apiCaller.makeServiceCall(url,0);

        if (result != null) {
            try {
                Gson gson = new Gson();
                // Assigned from the worker thread. A null reply or a parse error keeps the
                // previous settings, and the task always returns "", so callers get no status.
                GlobalData.settings = gson.fromJson(result, SettingsStore.class);

            } catch (Exception e) {

            }
        }

        return "";
    }


}

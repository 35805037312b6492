/*
 * Sends a break length in minutes as the form field "BreakLength" on a background thread. It
 * returns the raw reply, which may be null, and defines no result handling of its own.
 */
package quatetix.blocmobile.API_Tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Post_Break extends AsyncTask<Void, Void, String> {
    String url = "https://api.service.example/caregiver/break";
    int numBreakMinutes;

    public Post_Break(int numBreakMinutes) {
        this.numBreakMinutes = numBreakMinutes;
    }

    @Override
    protected String doInBackground(Void... args) {
        API_Caller apiCaller = new API_Caller();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sent as text, so 15 minutes becomes "15".
        params.add(new BasicNameValuePair("BreakLength", Integer.toString(numBreakMinutes)));
        String result = apiCaller.makeServiceCall(url, 1, params);

        return result;
    }
}

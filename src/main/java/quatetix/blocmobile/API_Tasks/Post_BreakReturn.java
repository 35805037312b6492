/*
 * Tells the server the caregiver is back from break, using mode 1 with no params, and returns the
 * raw reply unhandled.
 */
package quatetix.blocmobile.API_Tasks;

import android.os.AsyncTask;

public class Post_BreakReturn extends AsyncTask<String, Void, String>
{
    String url = "https://api.service.example/caregiver/breakreturn";

    public Post_BreakReturn()
    {}

    @Override
    public String doInBackground(String... args)
    {
        API_Caller apiCaller = new API_Caller();
        String result = apiCaller.makeServiceCall(url,1);
        return result;
    }

}

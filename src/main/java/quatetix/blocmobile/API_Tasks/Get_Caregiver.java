/*
 * Polls the caregiver list in the background and turns the raw reply into a status string for the
 * main thread. A successful JSON reply is parsed into Caregiver objects and passed to
 * GlobalData.handleCaregivers. A "no connection" reply increments GlobalData.numFailedPolls, and
 * the task gives up only after the current caregiver's NetworkTimeoutLimit is reached.
 * onPostExecute notifies the optional listener unless the result is "No Connection". In that case
 * it opens NoNetworkActivity, unless GlobalData says that screen is already open.
 */
package quatetix.blocmobile.API_Tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.TaskCompletedListener;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.NoNetworkActivity;

public class Get_Caregiver extends AsyncTask<Void,Void,String>
{
    /**
     * Optional; with the no-argument constructor, completion is not reported.
     */
    TaskCompletedListener listener;

    public Get_Caregiver()
    {}

    public Get_Caregiver(TaskCompletedListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (listener != null)
        {
            // Every result except "No Connection" counts as completed, including "bad auth".
            if (!result.equals("No Connection"))
            {
                listener.onTaskCompleted();
            }
        }

        if (result.equals("No Connection"))
        {
            // This file only reads the noNetworkOpen flag and never sets it, so whatever shows the
            // screen has to keep it up to date.
            if (!GlobalData.noNetworkOpen)
            {
                Intent intent = new Intent(BlocMobile.getContext(), NoNetworkActivity.class);
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BlocMobile.getContext().startActivity(intent);
            }
        }
    }

    @Override
    protected String doInBackground(Void... args)
    {
        String url = "https://api.service.example/caregiver";
        String res = new API_Caller().makeServiceCall(url,0);
        // A null reply ends in "No Connection" right away, without touching the failure counter.
        if (res == null)
            res = "No Connection";
         else
        {
            if (res.equals("no connection"))
            {
                GlobalData.numFailedPolls++;
                // Example: with a limit of 3 and a counter at 2, this reply makes it 3 and the
                // task returns "No Connection". Below the limit, the reply falls through to the
                // parsing step below. Nothing in this file resets the counter.
                if (GlobalData.numFailedPolls >= BlocMobile.getCaregiver().NetworkTimeoutLimit)
                {
                    return "No Connection";
                }
            }

            if (!res.equals("bad auth"))
            {
                try
                {
                    Type listType = new TypeToken<List<Caregiver>>(){}.getType();
                    Gson gson = new Gson();
                    // Gson expects a JSON array of caregivers. A parse error is only logged, and
                    // res still becomes "Success".
                    ArrayList<Caregiver> caregivers = gson.fromJson(res, listType);
                    GlobalData.handleCaregivers(caregivers);
                }
                catch (Exception e)
                {
                    Log.e("ERR", e.toString());
                }

                res = "Success";
            }
        }

        return res;
    }
}

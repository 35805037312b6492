/*
 * At creation it chooses between two paths: when BlocMobile reports a cached caregiver it starts
 * the requests for dispositions, settings and online caregivers and moves on to AlarmsActivity;
 * otherwise it shows Login_Fragment in the content frame. On each resume it asks for permission to
 * write external storage while that permission is not granted. Back only pops fragments.
 */
package quatetix.blocmobile.ViewControllers.Activities;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import quatetix.blocmobile.API_Tasks.Get_Caregiver;
import quatetix.blocmobile.API_Tasks.Get_Disposition;
import quatetix.blocmobile.API_Tasks.Get_Settings;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Fragments.Login_Fragment;

public class LoginActivity extends FragmentActivity
{
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final static String PROPERTY_REG_ID = "registration_id";
    private final static String PROPERTY_APP_VERSION = "appVersion";
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private String regId;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Check if the token is cached
        if (BlocMobile.retrieveCachedCaregiver())
        {
            // If it is, try to get new alarm info
            try
            {
                // Get alarm dispositions
                new Get_Disposition().execute();
                // Get user settings
                new Get_Settings().execute();
                // Get caregivers online
                new Get_Caregiver().execute();
            }
            catch (Exception e)
            {
                // Only exceptions thrown by these three calls themselves land here; the event
                // records the caregiver's first and last name, and the flow still continues to
                // AlarmsActivity.
                Answers.getInstance().logCustom(new CustomEvent("App Restart API Calls Failed")
                        .putCustomAttribute("CaregiverName", BlocMobile.getCaregiver().FirstName + " " + BlocMobile.getCaregiver().LastName));
            }

            // If a token is cached, jump to alarms activity
            Intent intent = new Intent(LoginActivity.this, AlarmsActivity.class);
            // This activity is not finished, so it stays beneath AlarmsActivity in the task.
            startActivity(intent);
            overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
        }
        else
        {
            // Otherwise, create a new Login fragment
            Login_Fragment log = new Login_Fragment();

            // Replaced without addToBackStack, so the back stack stays empty and back does nothing
            // on this screen.
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.replace(R.id.content, log);
            trans.commit();
        }
    }

    @Override
    public void onBackPressed()
    {
        // With an empty back stack the press is ignored and the activity stays open.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Checked on every resume, so the request repeats each time until the user grants it; the
        // request code is 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

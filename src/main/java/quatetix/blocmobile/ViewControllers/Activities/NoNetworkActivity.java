/*
 * Shows a no-network screen: on creation it starts a Utility_Ping task with this activity, marks
 * GlobalData.noNetworkOpen, displays the app version and ignores back presses.
 */
package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import quatetix.blocmobile.API_Tasks.Utility_Ping;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;

public class NoNetworkActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_no_network);

        // Launch ping async task
        new Utility_Ping(this).execute();

        // Set when this screen is created; nothing in this class sets it back to false.
        GlobalData.noNetworkOpen = true;

        // Update the version
        try
        {
            // If the package lookup fails, the version text keeps whatever the layout defines.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            TextView versionNum = (TextView)findViewById(R.id.version_number);
            versionNum.setText("v" + version);
        }
        catch (Exception e)
        {}

    }

    /**
     * Left empty so the back button cannot leave this screen.
     */
    @Override
    public void onBackPressed()
    {
        // Disable back
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
}

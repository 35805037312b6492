/*
 * Hosts the alarm history screen with the same drawer button, back handling, close broadcast and
 * resume/pause cycle as the alarm list screen. Its content comes from newContentFragment, so a
 * subclass can change what the frame shows while keeping everything else. The drawer is built in
 * onCreate and again on every onResume, each time as a new Drawer_Fragment. While resumed it runs
 * the GlobalData ticker and alarm polling, and onPause stops both.
 */
package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Fragments.Alarm_History_Fragment;
import quatetix.blocmobile.ViewControllers.Fragments.Drawer_Fragment;

public class HistoryActivity extends FragmentActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        // Set after the layout is inflated; the field holds whichever screen was created last.
        GlobalData.currentActivity = this;

        RelativeLayout menuBtn = (RelativeLayout) findViewById(R.id.menu_open);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout leftDrawer = (FrameLayout) findViewById(R.id.content_drawer);
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                mDrawerLayout.openDrawer(leftDrawer);
            }
        });

        // Built here and rebuilt in onResume; updateNavDrawer is protected so a subclass can
        // override how the drawer is filled.
        updateNavDrawer();
        registerDestroyer();

        // Listen for forward/back navigation
        Button backBtn = (Button) findViewById(R.id.back_nav_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FragmentTransaction trans = getFragmentManager().beginTransaction();

        // Replaced without addToBackStack, so back presses do nothing until a fragment adds a back
        // stack entry.
        Fragment newFrag = newContentFragment();
        trans.replace(R.id.content, newFrag);

        trans.commit();
    }

    /**
     * With an empty back stack the press is ignored, so back never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * The fragment shown in the frame; ProfileActivity shows its own in the same frame.
     */
    protected Fragment newContentFragment() {
        return new Alarm_History_Fragment();
    }

    protected void updateNavDrawer() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        Drawer_Fragment newFrag = new Drawer_Fragment();
        trans.replace(R.id.content_drawer, newFrag);
        trans.commit();
    }

    private BroadcastReceiver broadcastReceiver;
    /**
     * Any CLOSE_ALL_NOW broadcast finishes this activity; unlike the alarm list screen it leaves
     * the received intent untouched, and onDestroy unregisters it.
     */
    private void registerDestroyer(){

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL_NOW");

        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                finish();
            }
        };

        this.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Ticker, drawer rebuild and polling start together on every resume; onPause stops the ticker
     * and the polling but leaves the drawer.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Start the Handler
        GlobalData.resumeApp();

        // Update the nav drawer
        updateNavDrawer();

        // Start polling
        BlocMobile.getAlarmManager().startPollingAlarms();

    }

    /**
     * Stopping the ticker and polling here keeps them from running while another screen is in
     * front.
     */
    @Override
    public void onPause()
    {
        // Stop the Handler
        GlobalData.pauseApp();

        super.onPause();

        // Stop polling
        BlocMobile.getAlarmManager().stopPollingAlarms();

    }

    @Override
    public void onDestroy(){
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}

/*
 * Hosts the alarm list screen: it loads Alarm_List_Fragment into the content frame, lets a menu
 * button open the side drawer, sends a back button to the fragment back stack and locks the screen
 * to portrait. While in the foreground it keeps the GlobalData ticker running, rebuilds the drawer
 * and polls alarms, and onPause stops the ticker and the polling. A receiver for the CLOSE_ALL_NOW
 * action is registered at creation and unregistered in onDestroy, and finishes the activity when
 * that broadcast arrives.
 */
package quatetix.blocmobile.ViewControllers.Activities;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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
import quatetix.blocmobile.ViewControllers.Fragments.Alarm_List_Fragment;
import quatetix.blocmobile.ViewControllers.Fragments.Drawer_Fragment;

public class AlarmsActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        registerDestroyer();

        super.onCreate(savedInstanceState);

        // Recorded in shared state; HistoryActivity writes the same field when it is created, so
        // the field holds whichever screen was created last.
        GlobalData.currentActivity = this;

        setContentView(R.layout.activity_alarms);

        RelativeLayout menuBtn = (RelativeLayout) findViewById(R.id.menu_open);
        menuBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FrameLayout leftDrawer = (FrameLayout) findViewById(R.id.content_drawer);
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                mDrawerLayout.openDrawer(leftDrawer);
            }
        });

        // Listen for forward/back navigation, on a fresh start and when recreated from saved state
        Button backBtn = (Button) findViewById(R.id.back_nav_button);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        FragmentTransaction trans = getFragmentManager().beginTransaction();

        Alarm_List_Fragment frag = new Alarm_List_Fragment();
        // Replaced without addToBackStack, so the back stack starts empty and back does nothing
        // until a fragment adds an entry.
        trans.replace(R.id.content, frag);

        trans.commit();
    }

    private BroadcastReceiver broadcastReceiver;

    /**
     * A CLOSE_ALL_NOW broadcast removes the key extra from the received intent and finishes this
     * activity; the registration must stay paired with the unregister in onDestroy.
     */
    private void registerDestroyer()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL_NOW");

        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                intent.removeExtra("key");
                finish();
            }
        };

        this.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Each call replaces the drawer with a fresh Drawer_Fragment, so it is rebuilt on every
     * resume; the change is not put on the back stack.
     */
    private void updateNavDrawer()
    {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        Drawer_Fragment newFrag = new Drawer_Fragment();
        trans.replace(R.id.content_drawer, newFrag);
        trans.commit();
    }

    /**
     * Only pops fragments; with an empty back stack the press is ignored and the activity stays
     * open.
     */
    @Override
    public void onBackPressed()
    {
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
    }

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
    public void onDestroy()
    {
        // Balances the registration made in onCreate before the activity is torn down.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}

package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import quatetix.blocmobile.API_Tasks.Post_Image_Upload;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Fragments.Drawer_Fragment;
import quatetix.blocmobile.ViewControllers.Fragments.User_Profile_Fragment;
import quatetix.blocmobile.ViewControllers.Fragments.Whos_Here_Fragment;

/**
 * Same frame, ticker and polling lifecycle as the alarms screen, hosting the profile, or who's here
 * when started with the extra gotoWhosHere = "true". Picture results from PictureSelectionDialog2
 * arrive here and are uploaded.
 */
public class ProfileActivity extends FragmentActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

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

        registerDestroyer();

        Button backBtn = (Button) findViewById(R.id.back_nav_button);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Whos_Here_Fragment reads null arguments as "came from the profile", so the drawer's
        // route hands it the intent's extras.
        Fragment newFrag;
        if ("true".equals(getIntent().getStringExtra("gotoWhosHere"))) {
            newFrag = new Whos_Here_Fragment();
            newFrag.setArguments(getIntent().getExtras());
        } else {
            newFrag = new User_Profile_Fragment();
        }
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.content, newFrag);
        trans.commit();
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, back does nothing.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    private void updateNavDrawer() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        Drawer_Fragment newFrag = new Drawer_Fragment();
        trans.replace(R.id.content_drawer, newFrag);
        trans.commit();
    }

    private BroadcastReceiver broadcastReceiver;

    /**
     * CLOSE_ALL_NOW finishes this screen; kPictureUpdateFinished shows the caregiver's new
     * picture in the profile and the drawer.
     */
    private void registerDestroyer() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL_NOW");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        this.registerReceiver(broadcastReceiver, intentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(pictureReceiver, new IntentFilter(GlobalData.PICTURE_UPDATE_FINISHED));
    }

    private final BroadcastReceiver pictureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getFragmentManager().findFragmentById(R.id.content) instanceof User_Profile_Fragment) {
                getFragmentManager().beginTransaction().replace(R.id.content, new User_Profile_Fragment()).commit();
            }
            updateNavDrawer();
        }
    };

    /**
     * Request code 1: the camera wrote the photo to GlobalData.uri. Request code 2: the gallery
     * returns the chosen picture's URI. Either picture is uploaded as the new profile picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        Uri picture = requestCode == REQUEST_IMAGE_CAPTURE ? GlobalData.uri : requestCode == REQUEST_IMAGE && data != null ? data.getData() : null;
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), picture);
            new Post_Image_Upload(bitmap).execute();
        } catch (Exception e) {
            Log.e("ERR", e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        GlobalData.resumeApp();

        updateNavDrawer();

        BlocMobile.getAlarmManager().startPollingAlarms();
    }

    @Override
    public void onPause() {
        GlobalData.pauseApp();

        super.onPause();

        BlocMobile.getAlarmManager().stopPollingAlarms();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pictureReceiver);
        super.onDestroy();
    }
}

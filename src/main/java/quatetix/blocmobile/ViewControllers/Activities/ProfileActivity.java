package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import quatetix.blocmobile.API_Tasks.Post_Image_Upload;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Fragments.User_Profile_Fragment;
import quatetix.blocmobile.ViewControllers.Fragments.Whos_Here_Fragment;

/**
 * The history screen's frame, ticker and polling, hosting the profile, or who's here when started
 * with the extra gotoWhosHere = "true". Picture results from PictureSelectionDialog2 arrive here
 * and are uploaded.
 */
public class ProfileActivity extends HistoryActivity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(this).registerReceiver(pictureReceiver, new IntentFilter(GlobalData.PICTURE_UPDATE_FINISHED));
    }

    /**
     * Whos_Here_Fragment reads null arguments as "came from the profile", so the drawer's route
     * hands it the intent's extras.
     */
    @Override
    protected Fragment newContentFragment() {
        if ("true".equals(getIntent().getStringExtra("gotoWhosHere"))) {
            Fragment whosHere = new Whos_Here_Fragment();
            whosHere.setArguments(getIntent().getExtras());
            return whosHere;
        }
        return new User_Profile_Fragment();
    }

    /**
     * Shows the caregiver's new picture in the profile and the drawer.
     */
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
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pictureReceiver);
        super.onDestroy();
    }
}

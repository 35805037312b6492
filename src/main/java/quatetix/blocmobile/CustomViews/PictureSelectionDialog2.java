/*
 * Dialog with camera, photo library and cancel buttons. onCreate makes a temporary JPEG in the
 * app's external pictures folder and a URI to it, and stores that URI in GlobalData.uri so the
 * host activity can read the captured photo later. The camera and library buttons each start an
 * intent through the host's startActivityForResult, and all three buttons dismiss the dialog.
 */
package quatetix.blocmobile.CustomViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.File;

import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;

/**
 * A dialog that displays buttons launching the device's camera and the device's photo browser
 */

public class PictureSelectionDialog2 extends Dialog implements View.OnClickListener {
    private Activity activity;
    /**
     * The host's onActivityResult uses these request codes to tell a camera capture (1) from a
     * library pick (2).
     */
    final int REQUEST_IMAGE_CAPTURE = 1;
    final int REQUEST_IMAGE = 2;
    Button fromCamera;
    Button fromLibrary;
    Button cancelButton;
    File imageFile = null;
    Uri uri;

    public PictureSelectionDialog2(Activity a) {
        super(a);
        this.activity = a;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.picture_selection_dialog_two);
        fromCamera = (Button) findViewById(R.id.from_camera_button);
        fromLibrary = (Button) findViewById(R.id.from_library_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        // Clearing the transformation method stops the default all-caps styling, so the button
        // labels show as written in the layout.
        fromCamera.setTransformationMethod(null);
        fromLibrary.setTransformationMethod(null);
        cancelButton.setTransformationMethod(null);

        fromCamera.setOnClickListener(this);
        fromLibrary.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        try {
            File outDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile puts a random part between the prefix and suffix, so each time the
            // dialog is created it gets a new file.
            imageFile = File.createTempFile("caregiver_capture", ".jpg", outDir);
        } catch (Exception e) {
        }

        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", imageFile);
        } else {
            uri = Uri.fromFile(imageFile);
        }
        GlobalData.uri = uri;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.from_camera_button:
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT has the camera write the full image to this URI instead of
                // returning only a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                dismiss();
                break;
            case R.id.from_library_button:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                activity.startActivityForResult(intent, REQUEST_IMAGE);
                dismiss();
                break;
            case R.id.cancel_button:
                dismiss();
                break;
            default:
                break;
        }
    }
}

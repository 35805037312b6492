/*
 * Uploads a new profile picture. The bitmap is compressed to JPEG at quality 100, Base64-encoded
 * and posted as "CaregiverImage". A reply carrying SelectedImage updates the current caregiver's
 * selected image and image library in BlocMobile. The authorization-denied message makes the task
 * return "Error", and a null reply becomes "No Connection". Any other reply sends a local
 * "kPictureUpdateFinished" broadcast and is returned as is.
 */
package quatetix.blocmobile.API_Tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.Image;

public class Post_Image_Upload extends AsyncTask<Void, Void, String> {
    String url = "https://api.service.example/caregiver";
    Bitmap bitmap;

    public Post_Image_Upload(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected String doInBackground(Void... args) {
        API_Caller apiCaller = new API_Caller();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String base64Image = toBase64();
        // Base64.DEFAULT wraps lines; trim removes only the leading and trailing whitespace, and
        // the inner line breaks stay.
        params.add(new BasicNameValuePair("CaregiverImage", base64Image.trim()));

        String result = apiCaller.makeServiceCall(url, 1, params);

        try {
            // A null reply or a missing SelectedImage throws here, so the caregiver is left
            // unchanged.
            JSONObject jsonObject = new JSONObject(result);
            String selectedImage = jsonObject.getString("SelectedImage");
            ArrayList<Image> imageLibrary = new ArrayList<>();

            // When the key is absent, the empty list still replaces the caregiver's previous
            // library.
            if (jsonObject.has("ImageLibrary")) {
                JSONArray imageList = jsonObject.getJSONArray("ImageLibrary");
                for (int i = 0; i < imageList.length(); i++) {
                    imageLibrary.add(new Image(imageList.getJSONObject(i).getString("Image")));
                }
            }

            // Update the local data with the new profile image
            Caregiver tempCaregiver = BlocMobile.getCaregiver();
            tempCaregiver.ImageLibrary = imageLibrary; // Updates the array of saved profile images
            tempCaregiver.SelectedImage = selectedImage; // Updates the currently selected profile image
            BlocMobile.setCaregiver(tempCaregiver);
        } catch (Exception e) {

        }

        try {
            // The reply is parsed a second time on its own, so a denial is detected even when the
            // update above was skipped.
            if (new JSONObject(result).getString("Message").equals("Authorization has been denied for this request.")) {
                return "Error";
            }
        } catch (Exception e) {
            // Do nothing -> valid request
        }

        if (result == null) {
            result = "No Connection";
        } else {

            // Announce that the picture update has finished
            Intent intent = new Intent("kPictureUpdateFinished");
            LocalBroadcastManager.getInstance(BlocMobile.getContext()).sendBroadcast(intent);
        }

        return result;
    }

    public String toBase64() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps full detail, so a large bitmap gives a large request body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return encodedImage;
    }
}

/*
 * Sends the chosen image URL to the caregiver endpoint on a background thread and copies the
 * server's returned image library and selected image into the shared caregiver held by BlocMobile,
 * then caches it. doInBackground only calls upload(), and the status string upload() returns
 * reaches onPostExecute on the UI thread.
 */
package quatetix.blocmobile.API_Tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.Image;

/**
 * Posts the chosen image URL for the caregiver. When upload() returns "success", onPostExecute
 * says so and finishes the activity; otherwise it says the upload failed and the screen stays.
 */
public class Post_Select_Picture extends AsyncTask<Void, Void, String> {
    String url = "https://api.carehub.example/caregiver/";
    String newURL;
    Activity activity;

    public Post_Select_Picture(Activity activity, String newURL) {
        this.activity = activity;
        this.newURL = newURL;
    }

    @Override
    public void onPostExecute(String result) {
        // Any other value, such as "Error" or "No Connection", takes the failure branch and leaves
        // the activity open.
        if (!result.equals("success")) {
            Toast.makeText(BlocMobile.getContext(), "Image upload failed", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(BlocMobile.getContext(), "Image upload complete", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    @Override
    public String doInBackground(Void... params) {
        return upload();
    }

    public String upload() {

        try {
            API_Caller apiCaller = new API_Caller();
            ArrayList<NameValuePair> params = new ArrayList<>();
            // The new URL travels as the form field "SelectedImage".
            params.add(new BasicNameValuePair("SelectedImage", newURL));
            String jsonStr = apiCaller.makeServiceCall(url, 1, params);

            //Read json
            try {
                // The anonymous TypeToken subclass keeps the generic List<Image> type at runtime,
                // so Gson builds Image elements instead of generic maps.
                Type listType = new TypeToken<List<Image>>(){}.getType();
                // If the reply has no "ImageLibrary" key, this empty list replaces the caregiver's
                // library, provided "SelectedImage" is present.
                ArrayList<Image> imageLibrary = new ArrayList<>();

                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("ImageLibrary")) {
                    Gson gson = new Gson();
                    imageLibrary = gson.fromJson(jsonObject.getString("ImageLibrary"), listType);
                }
                // getString throws when "SelectedImage" is missing, which skips both assignments
                // and the cache write, so the stored caregiver stays as it was.
                String selectedImage = jsonObject.getString("SelectedImage");

                BlocMobile.getCaregiver().ImageLibrary = imageLibrary;
                BlocMobile.getCaregiver().SelectedImage = selectedImage;
                // Runs only after both fields are set, so the cache holds the library and the
                // selection from the same reply.
                BlocMobile.cacheCaregiver();

            } catch (Exception e) {
            }

            try {
                JSONObject reply = new JSONObject(jsonStr);
                String message = reply.getString("Message");
                // Only this exact message text maps to "Error"; a reply with another message or
                // none falls through to the checks below.
                if (message.equals("Authorization has been denied for this request.")) {
                    return "Error";
                }
            } catch (Exception e){
            }

            // A null or non-JSON response makes both parse blocks throw into their empty catches,
            // so these checks are still reached.
            if (jsonStr == null || jsonStr.equals("no connection")) {
                return "No Connection";
            } else if (jsonStr.equals("bad auth") || jsonStr.equals("request error")) {
                return "Error";
            } else {
                // The raw reply is logged on the path that goes on to return "success".
                Log.e("Upload Result:", jsonStr);
            }

        } catch (Exception e) {
            Log.e("ERROR:", e.toString());
        }
        return "success";
    }
}

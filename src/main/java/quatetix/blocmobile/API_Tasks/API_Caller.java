package quatetix.blocmobile.API_Tasks;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.List;

import quatetix.blocmobile.BlocMobile;

/**
 * Calls the Stratos server with the caregiver's token as the Authorization header. Method 0 is a
 * GET, 1 a POST with the params form-encoded. Returns the reply body on success, "bad auth" on
 * 401, "request error" on any other error status, "no connection" when the server can't be
 * reached or gives no reply, and null on any other failure.
 */
public class API_Caller {

    /**
     * The system property that holds the server's base address, e.g. http://127.0.0.1:8080. When it
     * is set, it replaces the scheme and host of every URL the app calls.
     */
    public static final String SERVER_PROPERTY = "blocmobile.server";

    public static String toServer(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public String makeServiceCall(String url, int method) {
        return makeServiceCall(url, method, null);
    }

    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            HttpParams httpParams = new BasicHttpParams();
            // Timeouts are 3000 ms to connect and 6000 ms to read, as in Post_Logout.
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            HttpConnectionParams.setSoTimeout(httpParams, 6000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            HttpRequestBase request;
            if (method == 1) {
                HttpPost httpPost = new HttpPost(toServer(url));
                if (params != null) {
                    httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                }
                request = httpPost;
            } else {
                request = new HttpGet(toServer(url));
            }
            request.setHeader("Authorization", BlocMobile.getToken());

            HttpResponse response = httpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            if (status == 401) {
                return "bad auth";
            } else if (status >= 300) {
                return "request error";
            }
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            return "no connection";
        } catch (Exception e) {
            Log.e("ERR", e.toString());
            return null;
        }
    }
}

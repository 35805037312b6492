/*
 * Runs the login screen: it checks that both fields are filled, shows a loading dialog and sends
 * the credentials together with the Firebase instance token and the app version through
 * CaregiverUtils.sendAuthRequest, passing itself as the AuthListener. The server's answer comes
 * back through one of two callbacks. Success saves the username and login time, sets up expiration
 * notifications, and then fetches dispositions, settings and the caregiver on a background thread,
 * one after another. Only then does it open AlarmsActivity and finish the host. Failure shows an
 * alert chosen by the status code. The view and loadingDialog fields carry state from the click
 * handler into those later callbacks.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import quatetix.blocmobile.API_Tasks.CaregiverUtils;
import quatetix.blocmobile.API_Tasks.Get_Caregiver;
import quatetix.blocmobile.API_Tasks.Get_Disposition;
import quatetix.blocmobile.API_Tasks.Get_Settings;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.CustomViews.LoadingDialog;
import quatetix.blocmobile.Listeners.AuthListener;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.LoginCredentials;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;

/**
 * Fragment for the login page
 */
public class Login_Fragment extends Fragment implements AuthListener {

    /**
     * Created on each login tap that passes the empty-field check, and dismissed by whichever auth
     * callback runs.
     */
    private LoadingDialog loadingDialog;
    /**
     * Kept so that the click handler, makeAuthRequest, both callbacks and onResume can look up the
     * input fields after onCreateView returns.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_login, container, false);

        final Button loginButton = (Button) view.findViewById(R.id.login_button);

        // Clearing the transformation method shows the label exactly as written in the string
        // resource, not transformed (for example into all caps).
        loginButton.setTransformationMethod(null);

        // Lock the drawer closed on the login page
        DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Click listener for the login button
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The fields are looked up on each tap, so the text is read as it stands at that
                // moment.
                EditText user = (EditText) view.findViewById(R.id.username_field);
                EditText pass = (EditText) view.findViewById(R.id.password_field);
                // Check to see if username or password fields are empty
                if (user.getText().length() == 0 || pass.getText().length() == 0) {
                    // If either field has length 0, only this alert appears and no request is
                    // sent. A field holding only spaces passes this check.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getString(R.string.UsernameAndPasswordRequired))
                            .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    loginButton.setClickable(true);
                                }
                            }).show();
                } else {
                    // The dialog is shown before the request starts and stays up until
                    // onCaregiverAuthenticateSuccess or onCaregiverAuthenticateFailure dismisses
                    // it.
                    loadingDialog = new LoadingDialog(getActivity());
                    loadingDialog.show();
                    loadingDialog.setMessage(getResources().getString(R.string.LoggingIn));

                    makeAuthRequest();
                }
            }
        });

        // Get app version
        try {
            // Shows the installed versionName with a "v" in front, so "2.3" becomes "v2.3". If the
            // lookup throws, the label keeps its layout text.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

            String version = pInfo.versionName;
            TextView versionNum = (TextView) view.findViewById(R.id.version_number);
            versionNum.setText("v" + version);
        } catch (Exception ignored) {
        }

        return view;
    }

    private void makeAuthRequest() {
        // Make request to server to login
        EditText user = (EditText) view.findViewById(R.id.username_field);
        EditText pass = (EditText) view.findViewById(R.id.password_field);

        String token = FirebaseInstanceId.getInstance().getToken();
        // The username is trimmed, so " ann " is sent as "ann". The password is sent exactly as
        // typed.
        String username = user.getText().toString().trim();
        String password = pass.getText().toString();
        // Stays empty if the package lookup throws, so a request is still sent without a version.
        String version = "";

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception ignored) {
        }

        LoginCredentials credentials = new LoginCredentials(username, password, token, version);

        // This fragment is the listener, so the result arrives in onCaregiverAuthenticateSuccess
        // or onCaregiverAuthenticateFailure below.
        CaregiverUtils.sendAuthRequest(credentials, this);
    }

    @Override
    public void onCaregiverAuthenticateSuccess(Caregiver caregiver) {
        // A null activity means the fragment is detached; the callback then does nothing at all.
        if (getActivity() != null) {
            loadingDialog.dismiss();

            EditText user = (EditText) view.findViewById(R.id.username_field);
            EditText pass = (EditText) view.findViewById(R.id.password_field);

            SharedPreferences prefs = getActivity().getSharedPreferences("default", 0);

            // Uses the raw field text, not the trimmed value that was sent to the server.
            Crashlytics.setUserEmail(user.getText().toString());
            // Removes any "Password" entry from the "default" preferences, so no password stays
            // stored after a successful login.
            prefs.edit().remove("Password").apply();
            BlocMobile.getUserManager().saveUsername(getActivity(), user.getText().toString());
            BlocMobile.getCaregiver().setLoggedInTime(BlocMobile.getContext());
            BlocMobile.setupExpirationNotifications(getActivity());

            // Runs only after the username, login time and notifications are set up.
            proceedPastLogin();
        }
    }

    @Override
    public void onCaregiverAuthenticateFailure(int statusCode, String message) {
        // Detached fragment: nothing to show the alert on.
        if (getActivity() == null) {
            return;
        }
        loadingDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton(getActivity().getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing
                    }
                });
        // A 403 shows the no-property title and body, and a 404 shows the invalid-credentials
        // pair. Any other code, such as 500, shows a single message with no title.
        if (statusCode == 403) {
            builder.setMessage(getActivity().getResources().getString(R.string.NoPropertyBody));
            builder.setTitle(getActivity().getResources().getString(R.string.NoPropertyTitle));
        } else if (statusCode == 404) {
            builder.setMessage(getActivity().getResources().getString(R.string.InvalidCredsBody));
            builder.setTitle(getActivity().getResources().getString(R.string.InvalidCredsTitle));
        } else {
            builder.setMessage(getActivity().getResources().getString(R.string.UnableToTalkToStratos));
        }

        builder.show();
    }

    private void proceedPastLogin() {
        // The activity is captured now because getActivity() can return null once the fragment
        // detaches, which may happen while the thread is still running.
        final Activity activity = getActivity();
        // Fetch the data we need off the main thread, waiting for each call to finish
        new Thread(new Runnable() {
            public void run() {
                try {
                    // execute().get() blocks this thread until each task finishes, so the three
                    // calls run in order: Disposition, then Settings, then Caregiver. Blocking
                    // like this on the UI thread would freeze the screen.
                    new Get_Disposition().execute().get();
                    new Get_Settings().execute().get();
                    new Get_Caregiver().execute().get();
                } catch (Exception e) {
                    // An exception stops the remaining calls. It is logged as an Answers event
                    // carrying the caregiver's full name, and navigation still goes ahead.
                    Answers.getInstance().logCustom(new CustomEvent("Login Process - Initial API Calls Failed")
                            .putCustomAttribute("CaregiverName", BlocMobile.getCaregiver().FirstName + " " + BlocMobile.getCaregiver().LastName));
                }

                // Starting an activity and finishing this one are done on the UI thread, after the
                // fetches whether they succeeded or not.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Start alarms activity now that we're logged in
                        Intent intent = new Intent(activity, AlarmsActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.layout.slide_in_right, R.layout.slide_out_left);
                        // Finishing the host removes the login screen, so back does not return to
                        // it.
                        activity.finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set the username autocomplete adapter
        AutoCompleteTextView usernameField = (AutoCompleteTextView) view.findViewById(R.id.username_field);

        // Rebuilt on every resume, so usernames saved since the last visit appear in the dropdown.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, BlocMobile.getUserManager().getStoredUsernames(getActivity()));

        usernameField.setAdapter(adapter);
    }
}

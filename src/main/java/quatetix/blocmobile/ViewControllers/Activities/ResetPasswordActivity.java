/*
 * Changes the caregiver's password with a security code: a tap checks that both fields are filled,
 * shows a progress dialog and starts Post_Password with the password and code. The outcome comes
 * back as a local broadcast, which this screen turns into a dialog. The receiver is registered in
 * onCreate and removed in onDestroy, so an outcome that arrives while the screen is paused still
 * reaches it.
 */
package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import quatetix.blocmobile.API_Tasks.Post_Password;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;

/**
 * Changes the caregiver's password with a security code. Post_Password reports the outcome
 * through the local broadcasts kPasswordSuccess and kPasswordFailure.
 */
public class ResetPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        // One filter carries both actions, so a single receiver handles success and failure.
        IntentFilter intentFilter = new IntentFilter(GlobalData.PASSWORD_UPDATE_SUCCESS);
        intentFilter.addAction(GlobalData.PASSWORD_UPDATE_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);

        Button changeButton = (Button) findViewById(R.id.change_password_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = ((EditText) findViewById(R.id.password_field)).getText().toString();
                String securityCode = ((EditText) findViewById(R.id.security_code_field)).getText().toString();
                // If either field is empty, a dialog explains that both are needed and no request
                // is sent.
                if (password.isEmpty() || securityCode.isEmpty()) {
                    new AlertDialog.Builder(ResetPasswordActivity.this)
                            .setMessage(getResources().getString(R.string.PasswordAndCodeRequired))
                            .setPositiveButton(getResources().getString(R.string.OK), null).show();
                    return;
                }

                // The four-argument show gives an indeterminate dialog that can't be cancelled. It
                // is handed to Post_Password rather than dismissed here.
                ProgressDialog progress = ProgressDialog.show(ResetPasswordActivity.this, null,
                        getResources().getString(R.string.ChangingPassword), true);
                // The task receives its parameters in this order: password first, then security
                // code.
                new Post_Password(ResetPasswordActivity.this, progress).execute(password, securityCode);
            }
        });
    }

    /**
     * Success closes the screen once the caregiver confirms; a failure shows the server's message
     * and leaves the form open.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than success counts as failure. Its text comes from the intent's
            // "Error" extra.
            final boolean success = GlobalData.PASSWORD_UPDATE_SUCCESS.equals(intent.getAction());
            new AlertDialog.Builder(ResetPasswordActivity.this)
                    .setMessage(success ? getResources().getString(R.string.PasswordChanged) : intent.getStringExtra("Error"))
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A failure leaves the form filled in, so the caregiver can correct
                            // the entries and try again.
                            if (success) {
                                finish();
                            }
                        }
                    }).show();
        }
    };

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so no broadcast reaches a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}

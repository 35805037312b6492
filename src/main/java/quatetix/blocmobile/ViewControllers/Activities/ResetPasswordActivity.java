package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Activity;

public class ResetPasswordActivity extends Activity {
}

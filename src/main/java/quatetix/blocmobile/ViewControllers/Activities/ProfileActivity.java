package quatetix.blocmobile.ViewControllers.Activities;

import android.support.v4.app.FragmentActivity;

public class ProfileActivity extends FragmentActivity {
}

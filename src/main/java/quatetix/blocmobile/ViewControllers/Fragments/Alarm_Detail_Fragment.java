package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.Fragment;

public class Alarm_Detail_Fragment extends Fragment {
}

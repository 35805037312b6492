package quatetix.blocmobile;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter for the sort spinners: one text row per option.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

    public MySpinnerAdapter(Context context, int resource, List<String> options) {
        super(context, resource, options);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

package quatetix.blocmobile.ViewControllers.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import java.util.ArrayList;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.ViewControllers.Adapters.StratosPictureAdapter;

/**
 * The caregiver's picture library as a grid. Choosing a picture and confirming makes it the
 * profile picture; Post_Select_Picture then closes this screen.
 */
public class PictureLibraryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StratosPictureAdapter adapter = new StratosPictureAdapter(this);
        adapter.setPictures(new ArrayList<>(BlocMobile.getCaregiver().ImageLibrary)); // the adapter sorts what it is given

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        setContentView(grid);
    }
}

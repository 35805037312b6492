package quatetix.blocmobile.ViewControllers.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import quatetix.blocmobile.API_Tasks.Post_BreakReturn;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;

/**
 * Opened by the break timer when an alarm turned Backup during the caregiver's break. The
 * caregiver returns from break and goes to the alarms, or stays on break.
 */
public class BackupRequestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup_request);

        findViewById(R.id.return_from_break_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Post_BreakReturn().execute();
                BlocMobile.getCaregiver().returnFromBreak();
                // As the drawer does: the screen below is replaced by the alarms.
                if (!(GlobalData.currentActivity instanceof AlarmsActivity)) {
                    GlobalData.currentActivity.finish();
                    startActivity(new Intent(BackupRequestActivity.this, AlarmsActivity.class));
                }
                finish();
            }
        });

        findViewById(R.id.stay_on_break_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

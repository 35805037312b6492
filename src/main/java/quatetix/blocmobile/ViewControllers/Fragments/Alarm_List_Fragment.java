/*
 * Shows the alarms from BlocMobile.getAlarmManager() through an AlarmsAdapter and refreshes them
 * when a local "kAlarmsUpdated" broadcast arrives. The receiver is registered in onResume and
 * removed in onPause, so updates reach the list only while the fragment is in front. On view
 * creation it hides the back button and shows the logged-in caregiver's LoginMessage in a dialog
 * if there is one. Resume and pause set GlobalData.currentMenuPosition to 0 and -1, and each
 * clears push notifications when the AutoClearNotifications setting is on.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Adapters.AlarmsAdapter;

public class Alarm_List_Fragment extends Fragment {
	
	private LinearLayoutManager mLayoutManager;
    private AlarmsAdapter mAdapter;
    
    private View view;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_alarm_landing_page, container, false);
		
		Button backButton = (Button)getActivity().findViewById(R.id.back_nav_button);
		
		// This is a top-level screen, so the activity's back button is hidden and made
		// unclickable, not just made invisible.
		backButton.setVisibility(View.INVISIBLE);
		backButton.setClickable(false);
		
		if(BlocMobile.getCaregiver() != null){
			final Caregiver currentCaregiver = BlocMobile.getCaregiver();
			if(currentCaregiver.LoginMessage != null && !currentCaregiver.LoginMessage.isEmpty()){
				new AlertDialog.Builder(getActivity())
				.setMessage(currentCaregiver.LoginMessage)
				.setPositiveButton(getActivity().getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Pressing OK sets the message to null, so a later onCreateView
								// will not show it again.
								currentCaregiver.LoginMessage = null;
							}
						}).show();
			}
		}
		
		RecyclerView alarmsList = (RecyclerView) view.findViewById(R.id.alarms_list);
	    
	    mLayoutManager = new LinearLayoutManager(getActivity());
	    alarmsList.setLayoutManager(mLayoutManager);
	    
	    // The adapter starts with the list as it is now. Each broadcast later passes it a fresh
	    // getAlarms() result.
	    mAdapter = new AlarmsAdapter(getActivity(), BlocMobile.getAlarmManager().getAlarms());
	    alarmsList.setAdapter(mAdapter);
		return view;
	}
	
	/**
	 * This is called only from the receiver, so before the first broadcast the label's visibility
	 * is whatever the layout sets.
	 */
	private void setNoActiveAlarmLabelVisibility(){
		TextView noAlarms = (TextView)view.findViewById(R.id.no_active_alarms);
		
	    if(mAdapter.getCount() > 0){
	    	noAlarms.setVisibility(View.GONE);
		}else{
			noAlarms.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onPause() {
	    // The position is reset before super.onPause, so the drawer treats the alarms entry as
	    // navigable once this screen leaves the front.
	    GlobalData.currentMenuPosition = -1;
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		
		if(GlobalData.settings != null && GlobalData.settings.AutoClearNotifications){
	    	BlocMobile.clearAllPushNotificationsFromDrawer();
	    }
	}
	
	@Override
	public void onResume(){
		GlobalData.currentMenuPosition = 0;
		super.onResume();
		
		TextView header = (TextView)getActivity().findViewById(R.id.nav_bar_text);
		header.setText(getResources().getString(R.string.AlarmsList));
		
		// Only intents with exactly this action reach mMessageReceiver, and the sender must use
		// the same string.
		IntentFilter intentFilter = new IntentFilter ("kAlarmsUpdated");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
		
		if(GlobalData.settings != null && GlobalData.settings.AutoClearNotifications){
	    	BlocMobile.clearAllPushNotificationsFromDrawer();
	    }
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals("kAlarmsUpdated")) {
	    		// If the view or adapter is not in a usable state, the exception is caught and the
	    		// broadcast is ignored.
	    		try{
					if(mAdapter != null) {
						mAdapter.updateAlarms(BlocMobile.getAlarmManager().getAlarms());
					}
					
					setNoActiveAlarmLabelVisibility();
				}catch(Exception ex){}
	    	}
	    	
	    }
	};
}

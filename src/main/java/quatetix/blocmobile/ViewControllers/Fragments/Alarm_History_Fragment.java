/*
 * Lists closed alarms in a RecyclerView, ordered by the field chosen in a sort spinner.
 * updateAlarms sorts the list returned by BlocMobile.getAlarmManager().getAlarms(), keeps the
 * entries whose State is "Closed", and hands them to HistoryAdapter. It runs on resume when a
 * caregiver is logged in, on every spinner change after the first, and from onTaskCompleted. While
 * the screen is shown, GlobalData.currentMenuPosition is 1, and it goes back to -1 on pause. The
 * drawer compares against this value to avoid reopening the current screen.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.TaskCompletedListener;
import quatetix.blocmobile.Models.Alarm;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.MySpinnerAdapter;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Adapters.HistoryAdapter;

public class Alarm_History_Fragment extends Fragment implements TaskCompletedListener {
	
	private RecyclerView.LayoutManager mLayoutManager;
    private HistoryAdapter mAdapter;
    
    /**
     * Skips the first onItemSelected, which the spinner fires for its initial selection, because
     * onResume already loads the list. The instance is retained, so after a rotation the flag
     * stays false and the new spinner's first callback reloads the list.
     */
    private boolean firstTime = true;
    
    /**
     * Saved so that sort and updateAlarms can find views. Both depend on onCreateView having run.
     */
    private View view;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Keeps this object and its fields across configuration changes. The view is still rebuilt
	    // through onCreateView.
	    setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm_history, container, false);
		this.view = view;
		
		// nav_bar_text and the back button belong to the host activity's layout, not to this
		// fragment's.
		TextView navText = (TextView)getActivity().findViewById(R.id.nav_bar_text);
		Spinner sortSpinner = (Spinner)view.findViewById(R.id.sort_spinner);
		
		navText.setText(getResources().getString(R.string.HistoryTitle));
		
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	            if(!firstTime){
	            	mAdapter.clearAll();
	            	updateAlarms();
	            }else{
	            	firstTime = false;
	            }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {}
		});
		
		MySpinnerAdapter adapter = new MySpinnerAdapter (getActivity(),
                android.R.layout.simple_spinner_item,
                Arrays.asList(getResources().getStringArray(R.array.history_sort_options)));
		
		sortSpinner.setAdapter(adapter);
		
		RecyclerView historyList = (RecyclerView) view.findViewById(R.id.history_container);
	    
	    mLayoutManager = new LinearLayoutManager(getActivity());
	    historyList.setLayoutManager(mLayoutManager);
	    
	    mAdapter = new HistoryAdapter(getActivity());
	    historyList.setAdapter(mAdapter);
		
		return view;
	}
	
	/**
	 * Sorts in place by the spinner's current position. Positions outside 0–4 leave the list in
	 * its existing order.
	 */
	private void sort(){
		Spinner sortSpinner = (Spinner)view.findViewById(R.id.sort_spinner);
        
        int position = sortSpinner.getSelectedItemPosition();
        
        if(position == 0){ // sort by duration
        	Collections.sort(BlocMobile.getAlarmManager().getAlarms(), new Comparator<Alarm>() {
    			@Override
    			public int compare(Alarm lhs, Alarm rhs) {
    				int result = 0;
    				
    				// Longest first. For example, lhs 5 and rhs 9 gives rhs > lhs, so the result
    				// is 1 and the alarm with 9 comes before the one with 5.
    				if(rhs.Duration < lhs.Duration){
    					result = -1;
    				}else if(rhs.Duration > lhs.Duration){
    					result = 1;
    				}else{
    					result = 0;
    				}
    				
    				return result;
    			}
    		});
        }else if(position == 1){ // sort by origin
        	Collections.sort(BlocMobile.getAlarmManager().getAlarms(), new Comparator<Alarm>() {
    			@Override
    			public int compare(Alarm lhs, Alarm rhs) {
    				// Ascending by origin, ignoring case.
    				return lhs.getOrigin().compareToIgnoreCase(rhs.getOrigin());
    			}
    		});
        }else if(position == 2){ // sort by resident name
        	Collections.sort(BlocMobile.getAlarmManager().getAlarms(), new Comparator<Alarm>() {
    			@Override
    			public int compare(Alarm lhs, Alarm rhs) {
    				int result = 0;
    				
    				String lhsName = "";
    				String rhsName = "";
    				
    				// A missing Resident or Name counts as "", so those alarms sort before any
    				// named resident.
    				if(lhs.Resident != null && lhs.Resident.Name != null){
    					lhsName = lhs.Resident.Name;
    				}
    				
    				if(rhs.Resident != null && rhs.Resident.Name != null){
    					rhsName = rhs.Resident.Name;
    				}
    				
    				result = lhsName.compareToIgnoreCase(rhsName);
    				
    				return result;
    			}
    		});
        }else if(position == 3){ // sort by event type
        	Collections.sort(BlocMobile.getAlarmManager().getAlarms(), new Comparator<Alarm>() {
    			@Override
    			public int compare(Alarm lhs, Alarm rhs) {
    				return lhs.getEvent().compareToIgnoreCase(rhs.getEvent());
    			}
    		});
        }else if(position == 4){ // sort by date
        	Collections.sort(BlocMobile.getAlarmManager().getAlarms(), new Comparator<Alarm>() {
    			@Override
    			public int compare(Alarm lhs, Alarm rhs) {
    				int result = 0;
    				// Oldest first, the reverse of the duration order. If either timestamp fails
    				// to parse, the raw strings are compared as text instead. For timestamps in
    				// this fixed-width pattern, text order matches date order.
    				try{
    					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    					Date lhsDate = dateFormat.parse(lhs.EventTimestamp);
    					Date rhsDate = dateFormat.parse(rhs.EventTimestamp);
    			
    					result = lhsDate.compareTo(rhsDate);	
    				}catch(Exception ex){
    					result = lhs.EventTimestamp.compareToIgnoreCase(rhs.EventTimestamp);
    				}	
    				return result;
    			}
    		});
        }
	}
	
	/**
	 * Rebuilds the adapter from scratch on each call, so repeated calls do not duplicate rows.
	 */
	private void updateAlarms(){
		TextView title = (TextView)view.findViewById(R.id.history_title);
		
		title.setText(getResources().getString(R.string.ClosedAlarms));
		
		sort();
		
		RecyclerView historyList = (RecyclerView) getView().findViewById(R.id.history_container);
		historyList.setItemAnimator(new DefaultItemAnimator());
		
		mAdapter.clearAll();
		ArrayList<Alarm> alarmCopy = BlocMobile.getAlarmManager().getAlarms();
		ArrayList<Alarm> closedAlarms = new ArrayList<Alarm>();
		Iterator<Alarm> iter = alarmCopy.iterator();
		while (iter.hasNext()){
			Alarm alarm = iter.next();
			// The match is exact and case-sensitive, so only a State of "Closed" passes. The
			// filter keeps the sorted order.
			if(alarm.State.equals("Closed")){
				closedAlarms.add(alarm);
			}
		}
		
		mAdapter.setAlarms(closedAlarms);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// With no caregiver, the list is not loaded and the menu position is left as it was.
		if(BlocMobile.getCaregiver() != null){
			mAdapter.clearAll();
			updateAlarms();
			
			GlobalData.currentMenuPosition = 1;
		}
		
		((Button)getActivity().findViewById(R.id.back_nav_button)).setVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Resetting to -1 lets the drawer's history entry navigate again once this screen is no
		// longer in front.
		GlobalData.currentMenuPosition = -1;
	}

	@Override
	public void onTaskCompleted() {
		// If the callback arrives before onCreateView has set view, the failure is caught and the
		// list is left as it was.
		try{
			updateAlarms();
		}catch(Exception ex){}
	}
}

/*
 * Builds the navigation drawer: the caregiver's photo and name at the top, entries for alarms,
 * history, who's here and profile, a logout action and a close button. Each entry closes the
 * drawer. Unless GlobalData.currentMenuPosition already equals that entry's number (0, 1, 2 or 3),
 * it then finishes GlobalData.currentActivity and starts the target activity. The screen fragments
 * set that field on resume and reset it to -1 on pause. Logout asks for confirmation, shows a
 * LoadingDialog, clears the cached caregiver and starts Post_Logout, and a "CLOSE_ALL_NOW"
 * broadcast dismisses that dialog. Each view creation stores this fragment in
 * GlobalData.currentDrawer.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import quatetix.blocmobile.API_Tasks.Post_Logout;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.CustomViews.LoadingDialog;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.HistoryActivity;
import quatetix.blocmobile.ViewControllers.Activities.ProfileActivity;

public class Drawer_Fragment extends Fragment {
	/**
	 * Registered on the host activity in registerDestructionReceiver and unregistered from it in
	 * onDestroy.
	 */
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Created only when the user confirms logout, so it is null before that. The receiver checks
	 * for null before using it.
	 */
	private LoadingDialog loadingDialog;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GlobalData.currentDrawer = this;
		
		View view = inflater.inflate(R.layout.fragment_drawer, container, false);
		
		final ImageView userImage = (ImageView)view.findViewById(R.id.user_image);
		
		// The photo is requested only when the caregiver has a SelectedImage. Otherwise the image
		// view keeps whatever the layout gives it.
		if(BlocMobile.getCaregiver() != null && BlocMobile.getCaregiver().SelectedImage != null){
			Glide.with(getActivity()).load(BlocMobile.getCaregiver().SelectedImage).asBitmap().centerCrop().placeholder(R.drawable.avatar)
		    .into(new BitmapImageViewTarget(userImage) {
		    @Override
		    protected void setResource(Bitmap resource) {
		    	// Glide delivers the bitmap later. If the fragment has been detached by then,
		    	// getActivity() is null and the rounding step is skipped.
		    	if(getActivity() != null){
		    		RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
		            circularBitmapDrawable.setCircular(true);
		            userImage.setImageDrawable(circularBitmapDrawable);
		    	}
		      }
		    });
		}
		
		TextView name = (TextView)view.findViewById(R.id.user_name);
		
		if(BlocMobile.getCaregiver() != null){
			// The two names are joined with one space. A null part is written as the text "null"
			// by Java string concatenation.
			name.setText(BlocMobile.getCaregiver().FirstName + " " + BlocMobile.getCaregiver().LastName);
		}
		
		Button profileButton = (Button)view.findViewById(R.id.profile_button);
		ImageView closeDrawer = (ImageView)view.findViewById(R.id.close_drawer);
		
		registerDestructionReceiver();
		
		// Removing the transformation shows the button label exactly as written instead of
		// transformed by the button style, for example into capitals.
		profileButton.setTransformationMethod(null);
		
		// drawer_layout is part of the activity's layout. It is captured once here and closed by
		// every listener below.
		final DrawerLayout mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
		
		RelativeLayout alarmsContainer = (RelativeLayout)view.findViewById(R.id.alarms_container);
		alarmsContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				// For example, from History (position 1), tapping Alarms finds 1 != 0, so History
				// is finished and AlarmsActivity starts. On the alarms screen itself, only the
				// drawer closes.
				if(GlobalData.currentMenuPosition != 0){
					GlobalData.currentActivity.finish();
					Intent intent = new Intent(getActivity(), AlarmsActivity.class);
					startActivity(intent);
				}				
			}
		});
		
		LinearLayout historyContainer = (LinearLayout)view.findViewById(R.id.history_container);
		historyContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				if(GlobalData.currentMenuPosition != 1){
					GlobalData.currentActivity.finish();
					Intent intent = new Intent(getActivity(), HistoryActivity.class);
					startActivity(intent);
				}
			}
		});
		
		LinearLayout whosHereContainer = (LinearLayout)view.findViewById(R.id.whos_here_container);
		whosHereContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				if(GlobalData.currentMenuPosition != 2){
					GlobalData.currentActivity.finish();
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					Bundle b = new Bundle();
					// This entry and the profile button both open ProfileActivity. Only this one
					// adds the "gotoWhosHere" extra.
					b.putString("gotoWhosHere", "true");
					intent.putExtras(b);
					startActivity(intent);
				}
			}
		});
		
		profileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawers();
				if(GlobalData.currentMenuPosition != 3){
					GlobalData.currentActivity.finish();
					Intent intent = new Intent(getActivity(), ProfileActivity.class);
					startActivity(intent);
				}				
			}
		});
		
		TextView logoutButton = (TextView)view.findViewById(R.id.logout_title);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getActivity())
	    		.setTitle(getResources().getString(R.string.LogoutButton))
	    		.setMessage(getResources().getString(R.string.LogoutMessage))
	    		.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
	    		    // The loading dialog appears before the cache is cleared and Post_Logout
	    		    // starts. It stays up until a "CLOSE_ALL_NOW" broadcast reaches
	    		    // registerDestructionReceiver's receiver.
	    		    public void onClick(DialogInterface dialog, int which) { 
	    		    	loadingDialog = new LoadingDialog(getActivity());
	    				loadingDialog.show();
	    				
	    				loadingDialog.setMessage(getResources().getString(R.string.LoggingOut));
	    		    	
	    				BlocMobile.clearCachedCaregiver();
	    		    	
	    		    	new Post_Logout().execute();
	    		    }
	    		 })
	    		.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
	    		    public void onClick(DialogInterface dialog, int which) { 
	    		    }
	    		 })
	    		.show();
			}
		});
		
		closeDrawer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mDrawerLayout.closeDrawers();
			}
		});
		
		return view;
	}
	
	@Override
    public void onDestroy(){
        // This pairs with the registerReceiver call on the same activity in
        // registerDestructionReceiver.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
	
	private void registerDestructionReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CLOSE_ALL_NOW");

		broadcastReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// The broadcast only dismisses the logout dialog, and only if that dialog exists
		    	// and is showing. The fragment takes no other action here.
		    	if(loadingDialog != null && loadingDialog.isShowing()){
		    		loadingDialog.dismiss();
		    	}
		    }
		};

		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}
}

package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import quatetix.blocmobile.API_Tasks.Get_Caregiver;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.TaskCompletedListener;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.MySpinnerAdapter;
import quatetix.blocmobile.R;

/**
 * Shows every caregiver in GlobalData.careHolder as a tile. Three lists (fieldHolder,
 * tempCareHolder, updateText) are kept parallel: index i in each, and child i of the container,
 * always refer to the same caregiver.
 */
public class Whos_Here_Fragment extends Fragment implements TaskCompletedListener {
    private final Handler myHandler = new Handler();
    private final Handler pollHandler = new Handler();
    private ArrayList<TextView> updateText = new ArrayList<>();
    private ArrayList<Caregiver> tempCareHolder = new ArrayList<>();
    private ArrayList<View> fieldHolder = new ArrayList<>();
    /**
     * The spinner reports a selection once when its adapter is first set. That first call is
     * skipped, because onResume already builds the list.
     */
    private boolean firstTime = true;
    private View view;
    private Runnable shiftDurRunnable;
    private Runnable caregiverPollRunnable;
    private boolean visitedFromProfile = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_whos_here, container, false);
        this.view = view;

        final LinearLayout holder = (LinearLayout) view.findViewById(R.id.whos_here_container);

        //Determine where we came from
        if (getArguments() == null) { //Is null if we are coming from the profile fragment and not the menu
            // Null arguments mark the profile route; onResume uses this flag to show the back
            // button.
            visitedFromProfile = true;
        }

        final Spinner sorter = (Spinner) view.findViewById(R.id.sort_spinner);
        sorter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            /*
            This chunk of code allows the list to be sorted by first name or last name. When a list is changed, remove all views from the container,
            clear all changeable fields (tempHolder and fieldHolder) and redraw the content.
             */
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // updateList only inserts missing tiles and never reorders existing ones. A new
                // sort order therefore needs every tile and all three lists cleared, so the whole
                // list is rebuilt in the new order.
                if (!firstTime) { //Don't run on load
                    holder.removeAllViews(); //Remove all views so we can modify list
                    fieldHolder.clear(); //Clear cache data
                    tempCareHolder.clear(); //Clear cache data
                    updateText.clear(); //Clear cache data
                    updateList(); //Force update
                } else {
                    firstTime = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        //Setup sorter adapter
        MySpinnerAdapter adapter = new MySpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
                                                        Arrays.asList(getResources().getStringArray(R.array.whos_here_sort_options)));

        sorter.setAdapter(adapter);

        prepareRunnables();

        return view;
    }

    private void prepareRunnables() {
        /*
           The main purpose of this runnable is to update the shift duration of ALL caregivers on the board.
           This is run every second to iterate through all the caregivers shown and update their text with the latest data
           from GlobalData. Caregivers on break show their remaining break time instead of the shift duration.
        */
        shiftDurRunnable = new Runnable() {
            @Override
            public void run() {
                // While the caregiver lock is held, this tick skips the update, but the next tick
                // is still scheduled below.
                if (!GlobalData.checkCaregiverLock()) {
                    for (int count = 0; count < updateText.size(); count++) {
                        //Get our current board caregiver. Load his model in local variable.
                        Caregiver temp = tempCareHolder.get(count);
                        //Cycle through global caregivers, and find the same user. Kinda a hack, but if GlobalData gets updated, this ensures we are
                        //giving latest data
                        for (int i = 0; i < GlobalData.careHolder.size(); i++) {
                            // There is no break, so the last matching ID wins. If none matches,
                            // the model cached on the tile is shown.
                            if (GlobalData.careHolder.get(i).ID.equals(temp.ID)) {
                                temp = GlobalData.careHolder.get(i);
                            }
                        }
                        // This is an exact, case-sensitive match on "Break"; any other state shows
                        // the shift duration.
                        if (temp.State.equals("Break")) {
                            updateText.get(count).setText(getResources().getString(R.string.CaregiverStatusOnBreak) + ":" + temp.BreakRemaining + " min.");
                            updateText.get(count).setTextColor(getResources().getColor(R.color.orange));
                        } else {
                            //Set the text of the view according to the tempCaregiver.
                            updateText.get(count).setText(getResources().getString(R.string
                                                                                           .ShiftDuration) + temp.getLoggedInDuration(false));
                            updateText.get(count).setTextColor(getResources().getColor(R.color.black));
                        }
                    }
                }
                // This reschedules itself every 1000 ms with no end condition; only
                // removeCallbacks in onPause stops the chain.
                myHandler.postDelayed(shiftDurRunnable, 1000);
            }
        };


        /*
        This runnable makes sure that the application stays in sync by polling for changes from the API. This will run Get_Caregiver;
        once it completes, onTaskCompleted() schedules the next poll using the caregiver poll interval.
         */
        caregiverPollRunnable = new Runnable() {
            @Override
            public void run() {
                // Only one poll chain exists. The next poll is posted from onTaskCompleted, not
                // from here.
                new Get_Caregiver(Whos_Here_Fragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    /*
       Determine how the list should be sorted (first or last name), and sort accordingly
        */


    private void sort() {
        final Spinner sorter = (Spinner) view.findViewById(R.id.sort_spinner);
        int position = sorter.getSelectedItemPosition();

        // Only positions 0 and 1 sort; any other position keeps the current order. The sort runs
        // in place on the shared GlobalData.careHolder. Collections.sort is stable, so equal names
        // keep their previous relative order.
        if (position == 0) { //1st name
            Collections.sort(GlobalData.careHolder, new Comparator<Caregiver>() {
                @Override
                public int compare(Caregiver lhs, Caregiver rhs) {
                    return lhs.FirstName.compareToIgnoreCase(rhs.FirstName);
                }
            });
        } else if (position == 1) { //last name
            Collections.sort(GlobalData.careHolder, new Comparator<Caregiver>() {
                @Override
                public int compare(Caregiver lhs, Caregiver rhs) {
                    return lhs.LastName.compareToIgnoreCase(rhs.LastName);
                }
            });
        }
    }

    /*
        Update the list from the new GlobalData.careHolder collection. This will check to see if each caregiver is still clocked in.
        If they are clocked in, then we check to see if we have added their view. if we have added their view, do nothing. if we have not added their view,
        add his view to the linear layout container, add it to the field holder, add caregiver to tempCareHolder, and add duration View to updateText cache collection.

        if the caregiver is not clocked in, then we check to see if we have added his view. if we have added this view, we remove it
     */

    private void updateList() {
        final TextView count = (TextView) view.findViewById(R.id.online_count);
        final LinearLayout holder = (LinearLayout) view.findViewById(R.id.whos_here_container);
        sort(); //First we order the list accordingly
        for (int i = 0; i < fieldHolder.size(); i++) {
            View rel = fieldHolder.get(i);
            // The tag is the caregiver ID set in generateCaregiverField.
            boolean stillOnDuty = GlobalData.isCaregiverOnline(rel.getTag().toString());
            if (!stillOnDuty) { //They are no longer clocked in
                fieldHolder.remove(i); //remove from field holder
                tempCareHolder.remove(i); //remove from temp caregiver holder
                updateText.remove(i); //remove from text view holder
                holder.removeView(rel); //remove view itself from the parent layout
                // After remove(i) the next entry moves down to index i; without i-- it would be
                // skipped.
                i--; //the next entry has shifted into this index
            }
        }

        //Add any caregiver that has not been added to the parent layout yet. Also update holders.
        for (int j = 0; j < GlobalData.careHolder.size(); j++) {
            Caregiver temp = GlobalData.careHolder.get(j); //Get the current caregiver field in global data
            boolean found = false; //have we found him yet
            //if this is false then we want to add his view.
            for (int k = 0; k < fieldHolder.size(); k++) {
                if (fieldHolder.get(k).getTag().toString().equals(temp.ID)) {
                    found = true;
                }
            }
            //If are are here, we did not find this caregiver in the parent layout container, so lets add his view
            if (!found) {
                View careField = generateCaregiverField(temp); //generate a view from his model
                // The same position goes into all three lists and the container, which keeps them
                // parallel.
                int position = getInsertPosition(temp.ID);
                holder.addView(careField, position); //parent.addView(caregiverField)
                tempCareHolder.add(position, temp); //add the caregiver to our temp holder
                fieldHolder.add(position, careField); //Add our generated caregiver view to our field holder
                TextView shiftDur = (TextView) careField.findViewById(R.id.shift_duration); //Get reference to his TextView so we can update it
                updateText.add(position, shiftDur); //Add his shift duration cache

            }
        }
        //Update the online counter, to 0 when no one is left
        count.setText(fieldHolder.size() + " " + getResources().getString(R.string.OnlineCounter));
    }

    /**
     * Returns the caregiver's index in careHolder, or 0 (the top) if the ID is absent.
     */
    private int getInsertPosition(String caregiverID) {
        for (int i = 0; i < GlobalData.careHolder.size(); i++) {
            if (GlobalData.careHolder.get(i).ID.equals(caregiverID)) {
                return i;
            }
        }
        return 0;
    }

    private View generateCaregiverField(final Caregiver caregiver) {
        /*
           We generate a new caregiver field for this view. This view will be added to the parent layout (whos_here_container). Each tile in the whos here list
            is generated from this method. This ensures that if the layout changes have to be made, they will apply to everyone on the list.

            The caregiver is used inside the anonymous listeners below, so the parameter is final.
         */
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = layoutInflater.inflate(R.layout.caregiver_field, null);

        final ImageView userImg = (ImageView) inflatedLayout.findViewById(R.id.care_image);
        TextView careName = (TextView) inflatedLayout.findViewById(R.id.care_name);
        careName.setText(caregiver.FirstName + " " + caregiver.LastName);
        String img = caregiver.getCareImage();
        // Glide is skipped for an empty image or the literal string "null"; the image from the
        // layout stays.
        if (!img.equals("") && !img.equals("null")) {


            Glide.with(getActivity())
                    .load(img)
                    .asBitmap()
            .centerCrop()
                    .into(new BitmapImageViewTarget(userImg) {
                        // The loaded bitmap is replaced with a circular drawable before it is
                        // shown.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        inflatedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("CaregiverID", caregiver.ID);
                User_Expanded_Fragment newFrag = new User_Expanded_Fragment();
                newFrag.setArguments(bundle);
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right, R.animator.slide_in_left);
                // The back stack entry lets back navigation return to this list.
                trans.replace(R.id.content, newFrag);
                trans.addToBackStack(null);
                trans.commit();
            }
        });
        // updateList matches tiles to caregivers by this tag, so it must stay the caregiver ID.
        inflatedLayout.setTag(caregiver.ID);
        return inflatedLayout;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The position is cleared while paused and set to 2 again in onResume.
        GlobalData.currentMenuPosition = -1;
        // Both chains must be removed here. onResume posts them again, so leaving them running
        // would double the timer and the polling.
        myHandler.removeCallbacks(shiftDurRunnable); //Stop our runnables
        pollHandler.removeCallbacks(caregiverPollRunnable);
    }

    @Override
    public void onResume() {
        GlobalData.currentMenuPosition = 2;
        super.onResume();
        // The list is built before the timer starts so the parallel lists are filled for its first
        // tick.
        updateList(); //Force update to ensure lsit is in sync.
        myHandler.post(shiftDurRunnable); //Start our runnables again
        // The first poll on resume runs immediately instead of waiting a full interval.
        pollHandler.post(caregiverPollRunnable);

        TextView header = (TextView) getActivity().findViewById(R.id.nav_bar_text);
        header.setText(getResources().getString(R.string.WhosHereButton));
        header.setBackgroundColor(getResources().getColor(R.color.black)); //set default color

        Button backButton = (Button) getActivity().findViewById(R.id.back_nav_button);
        if (visitedFromProfile) { //if we came from the user profile, display back button.
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.GONE); //If we didn't come from profile, back button is not needed.
        }
    }

    //This is called as soon as the caregiver poll response comes back
    @Override
    public void onTaskCompleted() {
        try {
            updateList();
            // The next poll is posted only if updateList returns normally, and only while the
            // screen is resumed, replacing any poll already queued. The delay comes from the
            // caregiver's CaregiverPollInterval, in milliseconds as postDelayed expects.
            if (isResumed()) {
                pollHandler.removeCallbacks(caregiverPollRunnable);
                pollHandler.postDelayed(caregiverPollRunnable, BlocMobile.getCaregiver().CaregiverPollInterval);
            }
        } catch (Exception e) {
            //Make sure we won't crash if there is a data issue.
        }
    }
}

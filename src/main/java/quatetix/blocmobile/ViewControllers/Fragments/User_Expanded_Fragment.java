/*
 * Shows one caregiver, picked by the "CaregiverID" argument and looked up in GlobalData. Two
 * handler loops keep the screen current. myRunnable re-reads the caregiver every second and
 * refreshes the shift counter, the status and the break labels. pollRunnable runs Get_Caregiver
 * with this fragment as listener, and onTaskCompleted schedules the next poll after the logged-in
 * caregiver's CaregiverPollInterval. onResume starts both loops and onPause removes both, so the
 * data fetched by the poll is picked up by the next one-second tick.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import quatetix.blocmobile.API_Tasks.Get_Caregiver;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.Listeners.TaskCompletedListener;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;

/**
 * Fragment for caregiver expanded view
 */
public class User_Expanded_Fragment extends Fragment implements TaskCompletedListener {

    /**
     * Runnables posted here run on the thread whose looper each handler was created on. myHandler
     * drives the one-second label loop and pollHandler drives the server poll.
     */
    private final Handler myHandler = new Handler();
    private Handler pollHandler = new Handler();
    /**
     * Kept so every tick and every finished poll can look the caregiver up again by ID.
     */
    private String careID;
    private Caregiver caregiver;
    private Runnable myRunnable;
    private Runnable pollRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain instance across configuration changes
        setRetainInstance(true);

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                // Uses the thread pool so the poll does not wait behind other AsyncTasks queued on
                // the default serial executor.
                new Get_Caregiver(User_Expanded_Fragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_expanded, container, false);

        final TextView loggedInDate = (TextView) view.findViewById(R.id.logged_in_date);
        TextView name = (TextView) view.findViewById(R.id.name_field);
        final ImageView userImg = (ImageView) view.findViewById(R.id.main_user_image);
        final TextView shiftDurationCounter = (TextView) view.findViewById(R.id.shift_duration_counter);
        final TextView shiftStatusText = (TextView) view.findViewById(R.id.shift_status_text);
        final TextView breakText = (TextView) view.findViewById(R.id.break_remaining);
        final TextView breakTitle = (TextView) view.findViewById(R.id.break_remaining_title);

        // Get current Caregiver
        careID = getArguments().getString("CaregiverID");
        // Null when GlobalData has no caregiver with this ID.
        caregiver = GlobalData.getCaregiver(careID);

        // A caregiver who has just gone offline has no picture or labels; the runnable below shows
        // them as offline
        String img = caregiver == null ? "" : caregiver.getCareImage();
        // The literal text "null" is also treated as no picture, so no load is attempted.
        if (!img.equals("") && !img.equals("null")) {
            Glide.with(getActivity())
                    .load(img)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(userImg
                    ) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            // Wraps the loaded bitmap in a circular drawable instead of setting it
                            // square.
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        // Set the UI labels
        if (caregiver != null) {
            name.setText(caregiver.FirstName + " " + caregiver.LastName);
            loggedInDate.setText(caregiver.getLastLogin());
        }

        myRunnable = new Runnable() {
            @Override
            public void run() {
                // Update the caregiver
                caregiver = GlobalData.getCaregiver(careID);

                if (caregiver == null) {
                    // If they're offline show counter as 0 and set logged in status to "Not Online"
                    shiftDurationCounter.setText("00:00:00");
                    shiftStatusText.setText("Off");
                    loggedInDate.setText("Not Online");
                    // Keeps polling while offline, so the labels switch back as soon as GlobalData
                    // holds the caregiver again.
                    myHandler.postDelayed(myRunnable, 1000);
                } else {
                    // Update shift duration counter every second
                    shiftDurationCounter.setText(caregiver.getLoggedInDuration(false));

                    // Only the "Break" state is replaced by a localized string; any other state is
                    // shown as it comes.
                    if (caregiver.State.equals("Break")) {
                        shiftStatusText.setText(getResources().getString(R.string.CaregiverStatusOnBreak));
                    } else {
                        shiftStatusText.setText(caregiver.State);
                    }

                    // Re-posted on every tick; only the removeCallbacks in onPause stops the loop.
                    myHandler.postDelayed(myRunnable, 1000);

                    // Update break remaining time every second (if they're on break)
                    if (caregiver.State.equals("Break")) {
                        // For example, BreakRemaining 15 shows "15 " followed by the Minutes
                        // string.
                        breakText.setText(caregiver.BreakRemaining + " " + getResources().getString(R.string.Minutes));

                        breakText.setVisibility(View.VISIBLE);
                        breakTitle.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the space these views take, so the layout does not shift
                        // when a break starts or ends.
                        breakText.setVisibility(View.INVISIBLE);
                        breakTitle.setVisibility(View.INVISIBLE);
                    }
                }
            }
        };

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Without these removals both loops would keep re-posting while the fragment is paused.
        myHandler.removeCallbacks(myRunnable);
        pollHandler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Called directly once so the labels update at once; it then re-posts itself every second.
        myRunnable.run();
        // The first poll is queued at once; later polls are scheduled from onTaskCompleted.
        pollHandler.post(pollRunnable);

        // This screen sets the host's nav bar to black and shows the back button.
        TextView header = (TextView) getActivity().findViewById(R.id.nav_bar_text);
        header.setBackgroundColor(getResources().getColor(R.color.black));

        Button backButton = (Button) getActivity().findViewById(R.id.back_nav_button);
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskCompleted() {

        // Update the local caregiver
        try {
            // The finished poll has refreshed GlobalData, so the caregiver is read again here.
            caregiver = GlobalData.getCaregiver(careID);
            // Only one poll stays queued, and none while the screen is paused
            if (isResumed()) {
                pollHandler.removeCallbacks(pollRunnable);
                // postDelayed takes milliseconds, so CaregiverPollInterval is read as a delay in
                // milliseconds.
                pollHandler.postDelayed(pollRunnable, BlocMobile.getCaregiver().CaregiverPollInterval);
            }
        } catch (Exception ignored) {
        }
    }
}

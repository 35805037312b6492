/*
 * Shows the logged-in caregiver's profile, taken from BlocMobile.getCaregiver(): name, last login
 * and a circular picture. A one-second loop updates the shift duration and the break button label.
 * Buttons log out (confirm, loading dialog, cached caregiver cleared, Post_Logout sent), open
 * password reset, toggle a break, open the picture library, or replace the content with
 * Whos_Here_Fragment on the back stack. Tapping the picture may change it when GlobalData.settings
 * allows. A "CLOSE_ALL_NOW" broadcast receiver dismisses the logout loading dialog; it is
 * registered once per fragment and unregistered in onDestroy. onResume marks menu position 3 and
 * onPause resets it to -1.
 */
package quatetix.blocmobile.ViewControllers.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import quatetix.blocmobile.API_Tasks.Post_BreakReturn;
import quatetix.blocmobile.API_Tasks.Post_Logout;
import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.CustomViews.LoadingDialog;
import quatetix.blocmobile.CustomViews.PictureSelectionDialog2;
import quatetix.blocmobile.Models.Caregiver;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.R;
import quatetix.blocmobile.ViewControllers.Activities.PictureLibraryActivity;
import quatetix.blocmobile.ViewControllers.Activities.ResetPasswordActivity;

/**
 * Fragment for Profile page
 */
public class User_Profile_Fragment extends Fragment {

    /**
     * Request code passed with the camera permission request.
     */
    private static final int TAKE_PICTURES = 0;
    /**
     * Drives the one-second myRunnable loop.
     */
    private final Handler handler = new Handler();
    private LayoutInflater inflater;
    private View view;
    private BroadcastReceiver broadcastReceiver;
    private final Handler handler2 = new Handler();
    private LoadingDialog loadingDialog;
    private Runnable myRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        // Stores the activity's inflater, not the one passed to this method.
        this.inflater = getActivity().getLayoutInflater();
        this.view = view;
        final TextView username = (TextView) view.findViewById(R.id.name_field);
        final TextView loggedIn = (TextView) view.findViewById(R.id.logged_in_date);
        Button logout_button = (Button) view.findViewById(R.id.logout_button);
        Button change_pass_button = (Button) view.findViewById(R.id.change_password_button);
        Button whos_here_button = (Button) view.findViewById(R.id.whos_here_button);
        final Button break_button = (Button) view.findViewById(R.id.break_button);
        Button picture_library_button = (Button) view.findViewById(R.id.picture_library_button);
        final TextView duration = (TextView) view.findViewById(R.id.shift_duration_counter);
        final ImageView userImg = (ImageView) view.findViewById(R.id.main_user_image);

        // Clearing the transformation method shows each button label exactly as written in its
        // resource.
        change_pass_button.setTransformationMethod(null);
        logout_button.setTransformationMethod(null);
        whos_here_button.setTransformationMethod(null);
        break_button.setTransformationMethod(null);
        picture_library_button.setTransformationMethod(null);

        // Registered from onCreateView, but the method itself guards against a second
        // registration.
        registerDestructionReceiver();

        // Set the UI labels
        if (BlocMobile.getCaregiver() != null) {
            Caregiver currentCaregiver = BlocMobile.getCaregiver();
            username.setText(currentCaregiver.FirstName + " " + currentCaregiver.LastName);
            loggedIn.setText(currentCaregiver.getLastLogin());

            // Setup the image
            Glide.with(getActivity())
                    .load(currentCaregiver.SelectedImage)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.avatar)
                    .into(new BitmapImageViewTarget(userImg
                    ) {
                        // Replaces the default bitmap handling with a circular drawable. The
                        // avatar placeholder shows until the load finishes.
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        // Re-posts itself every 1000 ms, even when there is no caregiver, until
        // handler.removeCallbacks stops it.
        myRunnable = new Runnable() {
            @Override
            public void run() {
                // Update shift duration counter every second
                if (BlocMobile.getCaregiver() != null) {
                    duration.setText(BlocMobile.getCaregiver().getLoggedInDuration(true));
                    String breakLeft = BlocMobile.getCaregiver().breakTimeLeft();
                    // "0:00:00" means no break is running, so the label offers a break. Otherwise
                    // it shows the time left, for example ReturnFromBreak plus " (0:12:30)".
                    break_button.setText(breakLeft.equals("0:00:00") ? getResources().getString(R.string.GoOnBreak)
                            : getResources().getString(R.string.ReturnFromBreak) + " (" + breakLeft + ")");
                }

                handler.postDelayed(myRunnable, 1000);
            }
        };

        // Click listener for Logout button
        logout_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A confirmation dialog guards logout; No only closes the dialog.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.LogoutButton))
                        .setMessage(getResources().getString(R.string.LogoutMessage))
                        .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing in this fragment dismisses this dialog except the
                                // CLOSE_ALL_NOW receiver set up in registerDestructionReceiver.
                                loadingDialog = new LoadingDialog(getActivity());
                                loadingDialog.show();

                                loadingDialog.setMessage(getResources().getString(R.string.LoggingOut));

                                // The cached caregiver is cleared before the logout request is
                                // started.
                                BlocMobile.clearCachedCaregiver();
                                new Post_Logout().execute();
                            }
                        }).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // User clicked cancel button
                    }
                }).show();
            }
        });

        // Click listener for Change Password Button
        change_pass_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                startActivity(intent);
            }
        });

        userImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The AllowPictureChanges setting gates picture changes; if it is off, only an
                // explanatory alert is shown.
                if (GlobalData.settings.AllowPictureChanges) {
                    if (ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // The request goes through the activity, so its result is delivered to the
                        // activity. Once permission is granted, a later tap opens the selection
                        // dialog.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                TAKE_PICTURES);
                    } else {
                        // Camera permission is already granted here, so the picture selection
                        // dialog opens directly.
                        PictureSelectionDialog2 dialog = new PictureSelectionDialog2(getActivity());
                        dialog.show();
                    }
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Not Allowed")
                            .setMessage("Picture Changes are not allowed. See Settings for more info.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Do nothing
                                }
                            }).show();
                }
            }
        });

        // Off break, asks for the break's length; on break, ends it
        break_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any value other than "0:00:00" means a break is running, so this tap ends it.
                if (!BlocMobile.getCaregiver().breakTimeLeft().equals("0:00:00")) {
                    new Post_BreakReturn().execute();
                    // The local caregiver leaves the break right away, without waiting for the
                    // Post_BreakReturn request.
                    BlocMobile.getCaregiver().returnFromBreak();
                    return;
                }
                final EditText minutes = new EditText(getActivity());
                // A number keyboard limits the input to digits.
                minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.BreakLength))
                        .setView(minutes)
                        .setPositiveButton(getResources().getString(R.string.GoOnBreak), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty input starts no break; otherwise the typed digits are read
                                // as whole minutes, so "15" starts a 15-minute break.
                                if (minutes.getText().length() > 0) {
                                    BlocMobile.getCaregiver().goOnBreak(Integer.parseInt(minutes.getText().toString()));
                                }
                            }
                        }).setNegativeButton(getResources().getString(R.string.Cancel), null).show();
            }
        });

        // The picture library is offered only where picture changes are allowed
        picture_library_button.setVisibility(GlobalData.settings.AllowPictureChanges ? View.VISIBLE : View.GONE);
        // Opens PictureLibraryActivity; the button is shown only when picture changes are allowed.
        picture_library_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PictureLibraryActivity.class));
            }
        });

        // Click listener for Who's Here Button
        whos_here_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stops the label loop before this fragment is replaced.
                handler.removeCallbacks(myRunnable);

                Fragment newFrag = new Whos_Here_Fragment();
                FragmentTransaction trans = getActivity().getFragmentManager().beginTransaction();
                // The four animations are for enter, exit, pop-enter and pop-exit, in that order.
                trans.setCustomAnimations(R.animator.slide_out_left, R.animator.slide_in_right, R.animator.slide_out_right, R.animator.slide_in_left);
                trans.replace(R.id.content, newFrag);
                // Adding to the back stack lets back return to this profile.
                trans.addToBackStack(null);
                trans.commit();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks this screen's menu position while it is resumed; onPause resets it to -1.
        GlobalData.currentMenuPosition = 3;

        if (BlocMobile.getCaregiver() != null) {
            // Reload the image whenever the fragment resumes
            final ImageView userImg = (ImageView) getView().findViewById(R.id.main_user_image);
            // Reloaded on every resume, so a picture changed on another screen shows when the user
            // returns.
            Glide.with(getActivity())
                    .load(BlocMobile.getCaregiver().SelectedImage)
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.avatar)
                    .into(new BitmapImageViewTarget(userImg
                    ) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getActivity().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            userImg.setImageDrawable(circularBitmapDrawable);
                        }
                    });


            // Sets the host's nav bar title and brand colour for this screen.
            TextView header = (TextView) getActivity().findViewById(R.id.nav_bar_text);
            header.setText(getResources().getString(R.string.ProfileTitle));
            header.setBackgroundColor(getResources().getColor(R.color.brand_primary));


            // Starts the one-second loop, but only when a caregiver is present.
            myRunnable.run();

            Button backButton = (Button) getActivity().findViewById(R.id.back_nav_button);
            // The profile hides the back button that other screens show.
            backButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Clears the position set in onResume.
        GlobalData.currentMenuPosition = -1;
        // Stops the loop so it does not keep posting while paused.
        handler.removeCallbacks(myRunnable);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the single registration made in registerDestructionReceiver.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void registerDestructionReceiver() {
        // Once for the fragment, however often its view is made again
        if (broadcastReceiver != null) {
            // Guard so that re-creating the view does not register a second receiver.
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CLOSE_ALL_NOW");

        // Runs on the main thread, since it is registered without a handler, so it can dismiss the
        // dialog directly.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        };

        // Registered with the activity, so it stays active across view re-creation until
        // onDestroy.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }
}

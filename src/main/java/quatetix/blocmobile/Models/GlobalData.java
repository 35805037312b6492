/*
 * Holds app-wide static state shared by the screens: the online caregivers, the dispositions, the
 * settings, the current activity and drawer, and a one-second ticker. resumeApp starts the ticker
 * on the static handler and pauseApp removes it, so the handler must be assigned before resumeApp
 * runs, since nothing here creates it. Each tick adds one to TimeSinceLogin of the logged-in
 * caregiver and of every caregiver in careHolder. handleCaregivers merges a fresh list into
 * careHolder in place. editingCaregivers, read through checkCaregiverLock, is true while that
 * merge runs. cleanup empties careHolder and stops the ticker.
 */
package quatetix.blocmobile.Models;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

import quatetix.blocmobile.BlocMobile;
import quatetix.blocmobile.ViewControllers.Fragments.Drawer_Fragment;

public class GlobalData
{
    public static int numFailedPolls = 0;
    public static Handler handler;

    /**
     * Only handleDispositions writes to this list, and it appends; nothing in this class clears
     * it.
     */
    public static ArrayList<String> disposition = new ArrayList<>();
    /**
     * Entries are updated in place by handleCaregivers rather than replaced, so code holding an
     * element sees the new values.
     */
    public static ArrayList<Caregiver> careHolder = new ArrayList<>();
    public static SettingsStore settings = new SettingsStore();

    public static int currentMenuPosition = 0;

    public static Activity currentActivity;
    public static Drawer_Fragment currentDrawer;
    public static boolean noNetworkOpen = false;

    public static final String GENERIC_ERROR = "kGenericError";
    public static final String PASSWORD_UPDATE_SUCCESS = "kPasswordSuccess";
    public static final String PASSWORD_UPDATE_FAILED = "kPasswordFailure";
    public static final String PICTURE_UPDATE_FINISHED = "kPictureUpdateFinished";
    public static final String ALARMS_UPDATED = "kAlarmsUpdated";

    public static Memo tempVoiceMemo;
    public static Uri uri;

    /**
     * Kept so endCaregiverAgeUpdates can remove the same instance that was posted to the handler.
     */
    private static Runnable myRunnable;

    public static void resumeApp()
    {
        startCaregiverAgeUpdates();
    }

    public static void pauseApp()
    {
        endCaregiverAgeUpdates();
    }

    private static void startCaregiverAgeUpdates()
    {
            myRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // The two increments sit in separate try blocks so a failure in one still lets
                    // the other run and the re-post below still happen.
                    try
                    {
                        if (BlocMobile.getCaregiver() != null)
                        {
                            BlocMobile.getCaregiver().TimeSinceLogin++;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("ERR:", e.toString());
                    }

                    try
                    {
                        for (Caregiver care : careHolder)
                        {
                            care.TimeSinceLogin++;
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("ERR:", e.toString());
                    }

                    // Re-posting from inside run keeps the one-second ticker going until
                    // endCaregiverAgeUpdates removes it.
                    GlobalData.handler.postDelayed(myRunnable, 1000);
                }
            };
            handler.postDelayed(myRunnable, 1000);
    }
    private static void endCaregiverAgeUpdates()
    {
        // Removes only pending posts of the runnable currently held in myRunnable.
        handler.removeCallbacks(myRunnable);
    }

    /**
     * Linear search for the first caregiver whose ID equals the argument; returns null when none
     * matches or when the search throws, for example on an element whose ID is null.
     */
    public static Caregiver getCaregiver(String ID){
        try
        {
            for (Caregiver care : careHolder)
            {
                if (care.ID.equals(ID))
                {
                    return care;
                }
            }
            return null;
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * Empties the caregiver list, drops the drawer reference and stops the ticker; disposition,
     * settings and currentActivity are left as they are.
     */
    public static void cleanup()
    {
        careHolder.clear();
        currentDrawer = null;
        endCaregiverAgeUpdates();
    }

    public static boolean isCaregiverOnline(String caregiverID){
        for (int i = 0; i < careHolder.size(); i++){
            if (careHolder.get(i).ID.equals(caregiverID)){
                return true;
            }
        }
        return false;
    }


    /**
     * True only while handleCaregivers runs; checkCaregiverLock returns it.
     */
    private static boolean editingCaregivers;

    public static void handleCaregivers(ArrayList<Caregiver> tempCare)
    {
        editingCaregivers = true;

        // First pass removes held caregivers whose ID is absent from tempCare, removing through
        // the iterator so the list can change during iteration without a
        // ConcurrentModificationException.
        for (Iterator<Caregiver> iterator = GlobalData.careHolder.iterator(); iterator.hasNext(); )
        {
            Caregiver oldCare = iterator.next();
            boolean found = false;
            for (int i = 0; i < tempCare.size(); i++)
            {
                if (tempCare.get(i).ID.equals(oldCare.ID))
                {
                    found = true;
                }
            }
            if (!found)
            {
                iterator.remove();
            }
        }

        // Second pass updates matching entries and appends new ones, so afterwards careHolder
        // holds exactly the IDs in tempCare.
        for (Caregiver newCare : tempCare)
        {
            // If it's current user
            if (newCare.ID.equals(BlocMobile.getCaregiver().ID))
            {
                // Update time since login
                int diff = newCare.TimeSinceLogin - BlocMobile.getCaregiver().TimeSinceLogin;
                // Differences of two or less are ignored so the local one-second count is not
                // reset by small gaps between ticks and polls: local 100 with server 101 keeps
                // 100, while server 104 replaces it with 104.
                if (diff > 2 || diff < -2)
                {
                    BlocMobile.getCaregiver().TimeSinceLogin = newCare.TimeSinceLogin;
                }
            }

            boolean found = false;
            for (int i = 0; i < careHolder.size(); i++)
            {
                if (careHolder.get(i).ID.equals(newCare.ID))
                {
                    found = true;
                    // The held object keeps its identity; only break, state and image fields are
                    // copied, and every other field keeps its old value.
                    Caregiver oldCare = careHolder.get(i);
                    oldCare.BreakRemaining = newCare.BreakRemaining;
                    oldCare.BreakStart = newCare.BreakStart;
                    oldCare.BreakEnd = newCare.BreakEnd;
                    oldCare.State = newCare.State;
                    oldCare.SelectedImage = newCare.SelectedImage;

                    int diff = newCare.TimeSinceLogin - oldCare.TimeSinceLogin;

                    // Same two-tick tolerance as for the logged-in caregiver.
                    if (diff > 2 || diff < -2)
                    {
                        oldCare.TimeSinceLogin = newCare.TimeSinceLogin;
                    }
                }
            }

            // An ID not yet held is added as the given object itself.
            if (!found)
            {
                careHolder.add(newCare);
            }
        }

        editingCaregivers = false;
    }

    public static boolean checkCaregiverLock(){
        try{
            return editingCaregivers;
        }
        catch (Exception e){
            Log.e("ERR", "Concurrent access of alarm data.");
            return true;
        }
    }

    /**
     * Entries are appended to the existing list, and an entry that getString cannot read is
     * skipped without stopping the loop.
     */
    public static void handleDispositions(JSONArray dispositions){
        // Add each disposition to global variable

        for (int i = 0; i < dispositions.length(); i++){
            try{
                disposition.add(dispositions.getString(i));
            }
            catch (Exception e){
            }
        }
    }

}

/*
 * Covers the screens reached from the drawer: the list of online caregivers with sorting, polling
 * and a detail view, and the profile with its shift counter. It also covers the password change
 * screen, which is keyed by a security code, and choosing a profile picture from the gallery or
 * from the picture library. A second caregiver is logged in and out from outside the app through
 * stratos() to change who is online. AppTestSupport timing helpers let the 5-second polls run.
 * Reflection is used to check that fragments stop queuing polls once they are no longer shown.
 */
package quatetix.blocmobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quatetix.blocmobile.API_Tasks.Post_Image_Upload;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.Models.Image;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.PictureLibraryActivity;
import quatetix.blocmobile.ViewControllers.Activities.ProfileActivity;
import quatetix.blocmobile.ViewControllers.Activities.ResetPasswordActivity;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;
import quatetix.blocmobile.ViewControllers.Adapters.StratosPictureAdapter;
import quatetix.blocmobile.ViewControllers.Fragments.User_Expanded_Fragment;
import quatetix.blocmobile.ViewControllers.Fragments.Whos_Here_Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTestSupport {

    /**
     * Opens a drawer entry from the alarms screen and the screen it starts.
     */
    private static ProfileActivity fromDrawer(AlarmsActivity alarms, String entry) throws Exception {
        // The drawer has to have slid fully open before its entry can be found and tapped.
        openDrawer(alarms);
        tap(alarms, entry);
        Intent intent = shadowOf(alarms).getNextStartedActivity();
        // Both entries used in these tests are expected to start ProfileActivity, which then shows
        // the screen the intent names.
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is passed on, so the new screen receives the same extras the drawer
        // sent.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    /**
     * Reads the text currently shown in the view with the given id on that screen.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void whosHereListsTheOnlineCaregiversSortedAndExpandsOne() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        // Logging Bob in from outside gives a second online caregiver; his token is kept so he can
        // be logged out later.
        String bob = new JSONObject(stratos("/caregiver/authenticate", "{\"Username\":\"bob\",\"Password\":\"bob123\"}")).getString("Token");
        ProfileActivity whosHere = fromDrawer(alarms, string(R.string.WhosHereButton));
        // The count is filled in only after the first poll returns, so the test waits for it.
        waitFor(() -> text(whosHere, R.id.online_count).equals("2 " + string(R.string.OnlineCounter)));

        layOut(whosHere);
        TextView first = (TextView) ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container)).getChildAt(0).findViewById(R.id.care_name);
        assertEquals("Alice Moreau", first.getText().toString()); // by first name
        // The tile holding Alice's name must also show a shift duration text that starts with the
        // shift label.
        assertTrue(((TextView) find(whosHere.getWindow().getDecorView(), "Alice Moreau").getRootView().findViewById(R.id.shift_duration))
                .getText().toString().startsWith(string(R.string.ShiftDuration)));
        // The back button stays hidden when the list is the first screen of this activity.
        assertEquals(android.view.View.GONE, whosHere.findViewById(R.id.back_nav_button).getVisibility());

        ((android.widget.Spinner) whosHere.findViewById(R.id.sort_spinner)).setSelection(1); // by last name
        // Changing the sort choice reorders the tiles, so Bob's surname now puts him first.
        waitFor(() -> "Bob Adams".equals(((TextView) ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container))
                .getChildAt(0).findViewById(R.id.care_name)).getText().toString()));

        stratos("/caregiver/logout", "", bob); // Bob's tile goes at the next poll
        // Each pass moves app time on by 5 seconds, letting the next caregiver poll run until the
        // tile count drops to one.
        waitFor(() -> {
            advance(5000);
            return ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container)).getChildCount() == 1;
        });
        // Bob logs in again, and the following polls should add his tile back.
        stratos("/caregiver/authenticate", "{\"Username\":\"bob\",\"Password\":\"bob123\"}");
        waitFor(() -> {
            advance(5000);
            return ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container)).getChildCount() == 2;
        });
        assertEquals("Bob Adams", ((TextView) ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container))
                .getChildAt(0).findViewById(R.id.care_name)).getText().toString()); // inserted in sorted place
        // Tapping a tile opens that caregiver's detail view, which shows his live state.
        tap(whosHere, "Bob Adams");
        assertEquals("Online", text(whosHere, R.id.shift_status_text));
        // Going back pops the detail view, so nothing is left on the back stack.
        whosHere.findViewById(R.id.back_nav_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, whosHere.getFragmentManager().getBackStackEntryCount());

        // A reference to the list fragment is kept so its poll callback can be called after it is
        // no longer shown.
        Whos_Here_Fragment list = (Whos_Here_Fragment) whosHere.getFragmentManager().findFragmentById(R.id.content);
        GlobalData.careHolder.removeIf(caregiver -> caregiver.ID.equals("2")); // Bob went, his tile not yet
        tap(whosHere, "Bob Adams");
        // The detail view shows "Not Online" for a caregiver who is no longer among the loaded
        // caregivers.
        assertEquals("Not Online", text(whosHere, R.id.logged_in_date));
        User_Expanded_Fragment expanded = (User_Expanded_Fragment) whosHere.getFragmentManager().findFragmentById(R.id.content);
        list.onTaskCompleted(); // a poll that was under way when the list was left
        // The callback must not queue another poll once the list has been replaced.
        assertFalse(polling(list, "caregiverPollRunnable"));
        whosHere.findViewById(R.id.back_nav_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Likewise the detail view, once left, must not queue its own poll again.
        expanded.onTaskCompleted();
        assertFalse(polling(expanded, "pollRunnable"));

        GlobalData.careHolder.clear(); // a poll that finds no one
        list.onTaskCompleted();
        // A poll with no caregivers must still update the count, down to zero.
        assertEquals("0 " + string(R.string.OnlineCounter), text(whosHere, R.id.online_count));
    }

    /**
     * Whether the screen has its next caregiver poll queued.
     */
    private static boolean polling(android.app.Fragment screen, String poll) throws Exception {
        // Reads the fragment's private handler and poll runnable by reflection;
        // Handler.hasCallbacks reports whether that runnable is still queued.
        java.lang.reflect.Field handler = screen.getClass().getDeclaredField("pollHandler");
        java.lang.reflect.Field runnable = screen.getClass().getDeclaredField(poll);
        handler.setAccessible(true);
        runnable.setAccessible(true);
        return ((android.os.Handler) handler.get(screen)).hasCallbacks((Runnable) runnable.get(screen));
    }

    @Test
    public void theProfileShowsTheCaregiverAndOpensWhosHereWithABackButton() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        assertEquals("Alice Moreau", text(profile, R.id.name_field));
        // The login time is expected as a three-letter word, a day number, a comma, a four-digit
        // year, a slash and then the rest.
        assertTrue(text(profile, R.id.logged_in_date).matches("\\w{3} \\d+, \\d{4} / .*"));
        layOut(profile);
        advance(100);
        // Layout and a short run of the looper let the images load before their drawables are
        // checked.
        assertNotNull(((ImageView) profile.findViewById(R.id.main_user_image)).getDrawable()); // no picture: the avatar
        assertNotNull(((ImageView) profile.findViewById(R.id.user_image)).getDrawable());
        for (int button : new int[]{R.id.break_button, R.id.picture_library_button}) {
            assertNull(((Button) profile.findViewById(button)).getTransformationMethod()); // shown as written
        }
        String shift = text(profile, R.id.shift_duration_counter);
        Thread.sleep(1100); // the counter reads the clock
        advance(1000);
        // After more than a second of real time and one tick of app time, the shift counter text
        // must have changed.
        assertNotEquals(shift, text(profile, R.id.shift_duration_counter));

        tap(profile, string(R.string.WhosHereButton));
        // Opened from the profile, the list shows its back button, which leads back to the
        // profile.
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.back_nav_button).getVisibility());
        profile.findViewById(R.id.back_nav_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Alice Moreau", text(profile, R.id.name_field));
    }

    @Test
    public void thePasswordChangesOnlyWithTheRightSecurityCode() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        tap(profile, string(R.string.ChangePasswordButton));
        assertTrue(started(profile, ResetPasswordActivity.class));
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();

        ((TextView) reset.findViewById(R.id.security_code_field)).setText("4321");
        reset.findViewById(R.id.change_password_button).performClick();
        assertEquals(string(R.string.PasswordAndCodeRequired), dialogMessage());

        // The wrong code is tried first and must give the server's error text; the right code then
        // gives the success dialog.
        for (String code : new String[]{"0000", "4321"}) {
            ((TextView) reset.findViewById(R.id.password_field)).setText("newSecret1");
            ((TextView) reset.findViewById(R.id.security_code_field)).setText(code);
            reset.findViewById(R.id.change_password_button).performClick();
            String expected = code.equals("0000") ? "The security code is incorrect." : string(R.string.PasswordChanged);
            waitFor(() -> expected.equals(dialogMessage()));
        }

        // The cached session is cleared so the new password is really checked by a fresh login.
        BlocMobile.clearCachedCaregiver();
        LoginActivity login = logIn("alice", "newSecret1");
        waitFor(login::isFinishing);

        server.stop();
        // With the server stopped, a further attempt must show the connection dialog and leave the
        // screen open.
        reset.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> string(R.string.UnableToTalkToStratos).equals(dialogMessage()));
        confirm();
        assertFalse(reset.isFinishing());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheProfilePicture() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        // With picture changes turned off in the settings, tapping the picture only shows the
        // refusal dialog.
        GlobalData.settings.AllowPictureChanges = false;
        profile.findViewById(R.id.main_user_image).performClick();
        assertEquals("Picture Changes are not allowed. See Settings for more info.", dialogMessage());

        GlobalData.settings.AllowPictureChanges = true;
        // The camera permission is granted, so the tap opens the source dialog.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.main_user_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_library_button).performClick();
        // The library button is expected to ask the system to pick an image for a result.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri chosen = Uri.parse("content://media/external/images/media/7");
        // The chosen content address is made to return the PNG bytes when the app opens it.
        shadowOf(profile.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(png()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        // The picture is uploaded in the background, so the test waits until the caregiver has an
        // image set.
        waitFor(() -> !BlocMobile.getCaregiver().getCareImage().isEmpty());
        assertEquals(1, BlocMobile.getCaregiver().ImageLibrary.size());
    }

    @Test
    public void aPictureChosenFromTheLibraryBecomesTheProfilePicture() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png(), 0, png().length);
        // Two uploads of the same bitmap give a library of two pictures, and the first entry is
        // kept as the older one.
        new Post_Image_Upload(bitmap).execute().get();
        new Post_Image_Upload(bitmap).execute().get();
        String older = BlocMobile.getCaregiver().ImageLibrary.get(0).Image;

        tap(profile, string(R.string.PictureLibraryButton));
        assertTrue(started(profile, PictureLibraryActivity.class));
        Robolectric.buildActivity(PictureLibraryActivity.class).setup();
        PictureLibraryActivity library = Robolectric.buildActivity(PictureLibraryActivity.class).setup().get();
        layOut(library);
        // The library screen's grid is the first child of its content view.
        GridView grid = (GridView) ((android.view.ViewGroup) library.findViewById(android.R.id.content)).getChildAt(0);
        grid.getChildAt(0).findViewById(R.id.picture_view).performClick(); // undated: in the library's order
        // Choosing a picture asks for confirmation; after it the screen finishes and the older
        // picture becomes the selected one.
        confirm();
        waitFor(library::isFinishing);
        assertEquals(older, BlocMobile.getCaregiver().SelectedImage);

        List<Image> pictures = new ArrayList<>();
        // String.valueOf turns the missing date into the text "null", which lets each picture be
        // recognised by its Image field after sorting.
        for (String createdAt : new String[]{"2026-12-01T10:00:00", null, "2026-12-02T10:00:00"}) {
            pictures.add(new Image(String.valueOf(createdAt)));
            pictures.get(pictures.size() - 1).CreatedAt = createdAt;
        }
        new StratosPictureAdapter(library).setPictures(pictures);
        // setPictures sorts the given list in place, newest first and the undated picture last.
        assertEquals(Arrays.asList("2026-12-02T10:00:00", "2026-12-01T10:00:00", "null"),
                Arrays.asList(pictures.get(0).Image, pictures.get(1).Image, pictures.get(2).Image)); // newest first, undated last

        PictureLibraryActivity offline = Robolectric.buildActivity(PictureLibraryActivity.class).setup().get();
        layOut(offline);
        // The server is stopped after the screen has loaded its grid, so only the selection
        // request fails.
        server.stop();
        ((GridView) ((android.view.ViewGroup) offline.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)
                .findViewById(R.id.picture_view).performClick();
        confirm();
        // The failure shows a toast, and the library screen stays open.
        waitFor(() -> "Image upload failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(offline.isFinishing());
    }

    private static byte[] png() throws Exception {
        // Reads the app's avatar image from the source tree, relative to the directory the tests
        // run in.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/avatar.png"));
    }
}

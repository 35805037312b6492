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

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import quatetix.blocmobile.API_Tasks.Post_Image_Upload;
import quatetix.blocmobile.Models.GlobalData;
import quatetix.blocmobile.ViewControllers.Activities.AlarmsActivity;
import quatetix.blocmobile.ViewControllers.Activities.PictureLibraryActivity;
import quatetix.blocmobile.ViewControllers.Activities.ProfileActivity;
import quatetix.blocmobile.ViewControllers.Activities.ResetPasswordActivity;
import quatetix.blocmobile.ViewControllers.Activities.LoginActivity;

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
        openDrawer(alarms);
        tap(alarms, entry);
        Intent intent = shadowOf(alarms).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void whosHereListsTheOnlineCaregiversSortedAndExpandsOne() throws Exception {
        AlarmsActivity alarms = signIn("alice", "alice123");
        String bob = new JSONObject(stratos("/caregiver/authenticate", "{\"Username\":\"bob\",\"Password\":\"bob123\"}")).getString("Token");
        ProfileActivity whosHere = fromDrawer(alarms, string(R.string.WhosHereButton));
        waitFor(() -> text(whosHere, R.id.online_count).equals("2 " + string(R.string.OnlineCounter)));

        layOut(whosHere);
        TextView first = (TextView) ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container)).getChildAt(0).findViewById(R.id.care_name);
        assertEquals("Alice Moreau", first.getText().toString()); // by first name
        assertTrue(((TextView) find(whosHere.getWindow().getDecorView(), "Alice Moreau").getRootView().findViewById(R.id.shift_duration))
                .getText().toString().startsWith(string(R.string.ShiftDuration)));
        assertEquals(android.view.View.GONE, whosHere.findViewById(R.id.back_nav_button).getVisibility());

        ((android.widget.Spinner) whosHere.findViewById(R.id.sort_spinner)).setSelection(1); // by last name
        waitFor(() -> "Bob Adams".equals(((TextView) ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container))
                .getChildAt(0).findViewById(R.id.care_name)).getText().toString()));

        stratos("/caregiver/logout", "", bob); // Bob's tile goes at the next poll
        waitFor(() -> {
            advance(5000);
            return ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container)).getChildCount() == 1;
        });
        stratos("/caregiver/authenticate", "{\"Username\":\"bob\",\"Password\":\"bob123\"}");
        waitFor(() -> {
            advance(5000);
            return ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container)).getChildCount() == 2;
        });
        assertEquals("Bob Adams", ((TextView) ((android.view.ViewGroup) whosHere.findViewById(R.id.whos_here_container))
                .getChildAt(0).findViewById(R.id.care_name)).getText().toString()); // inserted in sorted place
        tap(whosHere, "Bob Adams");
        assertEquals("Online", text(whosHere, R.id.shift_status_text));
        whosHere.findViewById(R.id.back_nav_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, whosHere.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theProfileShowsTheCaregiverAndOpensWhosHereWithABackButton() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        assertEquals("Alice Moreau", text(profile, R.id.name_field));
        assertTrue(text(profile, R.id.logged_in_date).matches("\\w{3} \\d+, \\d{4} / .*"));
        layOut(profile);
        advance(100);
        assertNotNull(((ImageView) profile.findViewById(R.id.main_user_image)).getDrawable()); // no picture: the avatar
        assertNotNull(((ImageView) profile.findViewById(R.id.user_image)).getDrawable());
        for (int button : new int[]{R.id.break_button, R.id.picture_library_button}) {
            assertNull(((Button) profile.findViewById(button)).getTransformationMethod()); // shown as written
        }
        String shift = text(profile, R.id.shift_duration_counter);
        Thread.sleep(1100); // the counter reads the clock
        advance(1000);
        assertNotEquals(shift, text(profile, R.id.shift_duration_counter));

        tap(profile, string(R.string.WhosHereButton));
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

        for (String code : new String[]{"0000", "4321"}) {
            ((TextView) reset.findViewById(R.id.password_field)).setText("newSecret1");
            ((TextView) reset.findViewById(R.id.security_code_field)).setText(code);
            reset.findViewById(R.id.change_password_button).performClick();
            String expected = code.equals("0000") ? "The security code is incorrect." : string(R.string.PasswordChanged);
            waitFor(() -> expected.equals(dialogMessage()));
        }

        BlocMobile.clearCachedCaregiver();
        LoginActivity login = logIn("alice", "newSecret1");
        waitFor(login::isFinishing);

        server.stop();
        reset.findViewById(R.id.change_password_button).performClick();
        waitFor(() -> string(R.string.UnableToTalkToStratos).equals(dialogMessage()));
        confirm();
        assertFalse(reset.isFinishing());
    }

    @Test
    public void aPictureFromTheGalleryBecomesTheProfilePicture() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        GlobalData.settings.AllowPictureChanges = false;
        profile.findViewById(R.id.main_user_image).performClick();
        assertEquals("Picture Changes are not allowed. See Settings for more info.", dialogMessage());

        GlobalData.settings.AllowPictureChanges = true;
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.main_user_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.from_library_button).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(png()));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        waitFor(() -> !BlocMobile.getCaregiver().getCareImage().isEmpty());
        assertEquals(1, BlocMobile.getCaregiver().ImageLibrary.size());
    }

    @Test
    public void aPictureChosenFromTheLibraryBecomesTheProfilePicture() throws Exception {
        ProfileActivity profile = fromDrawer(signIn("alice", "alice123"), string(R.string.ProfileTitle));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png(), 0, png().length);
        new Post_Image_Upload(bitmap).execute().get();
        new Post_Image_Upload(bitmap).execute().get();
        String older = BlocMobile.getCaregiver().ImageLibrary.get(0).Image;

        tap(profile, string(R.string.PictureLibraryButton));
        assertTrue(started(profile, PictureLibraryActivity.class));
        Robolectric.buildActivity(PictureLibraryActivity.class).setup();
        PictureLibraryActivity library = Robolectric.buildActivity(PictureLibraryActivity.class).setup().get();
        layOut(library);
        GridView grid = (GridView) ((android.view.ViewGroup) library.findViewById(android.R.id.content)).getChildAt(0);
        grid.getChildAt(1).findViewById(R.id.picture_view).performClick(); // newest first, at each opening
        confirm();
        waitFor(library::isFinishing);
        assertEquals(older, BlocMobile.getCaregiver().SelectedImage);
    }

    private static byte[] png() throws Exception {
        return Files.readAllBytes(Paths.get("src/main/res/drawable/avatar.png"));
    }
}

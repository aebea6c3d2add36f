/*
 * Drives LoginActivity in Robolectric against a running Parse server, reading the server's logged
 * mails and, with the master key, its stored users. The first test signs up through the form and
 * checks that the server user gets Author and TileMap. It then follows the verification link, logs
 * in, dismisses the dialog that follows and expects the activity to finish with RESULT_OK. The
 * second test checks the cases that leave the page open: empty email, wrong password and
 * mismatched sign-up passwords, along with the reset mail and the Google sign-in notice.
 */
package com.cytevo.tiledmapmaker.activities;

import static com.cytevo.tiledmapmaker.TestSupport.await;
import static com.cytevo.tiledmapmaker.TestSupport.mail;
import static com.cytevo.tiledmapmaker.TestSupport.master;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cytevo.tiledmapmaker.R;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/** Log in, sign up and password reset through the real screen against the running Parse server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Each test instance gets a random address, so mail() finds only this run's messages and
     * sign-up never meets an existing user.
     */
    private final String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    @Test
    public void signUpVerifyByMailLinkThenLogInEndsWithOkAndVerifiedUser() throws Exception {
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            // The first register click opens the sign-up form inside the dummy view; the second
            // click, scoped to that form, submits it.
            activity.findViewById(R.id.framework_register).performClick();
            type(activity, R.id.framework_insert_name, "Mira Quill");
            type(activity, R.id.framework_email, email);
            type(activity, R.id.framework_password, "secret-1");
            type(activity, R.id.framework_confirm_password, "secret-1");
            activity.findViewById(R.id.dummy).findViewById(R.id.framework_register).performClick();

            assertTrue(await(() -> ParseUser.getCurrentUser() != null));
            // Sign-up leaves a user logged in, but the activity stays open.
            assertFalse(activity.isFinishing());
            assertTrue(await(() -> mail("verifyEmail", email) != null));
            String link = mail("verifyEmail", email).getString("link");
            // LoginActivity tags the new user on the server: name into Author and TileMap, in one save.
            String id = ParseUser.getCurrentUser().getObjectId();
            // await retries the master-key read until TileMap is set. Both fields are written in
            // one save, so Author must be there by then.
            assertTrue(await(() -> serverUser(id).optBoolean("TileMap")));
            assertEquals("Mira Quill", serverUser(id).getString("Author"));

            HttpURLConnection get = (HttpURLConnection) new URL(link).openConnection();
            // Opening the link verifies the address on the server, which answers 200.
            assertEquals(200, get.getResponseCode());

            type(activity, R.id.framework_password, "secret-1");
            activity.findViewById(R.id.framework_login).performClick();
            assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling lets the work queued by the button run, so the finish and the result code are
            // in place before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The local user now reports the verified flag the server set when the link was
            // opened.
            assertTrue(ParseUser.getCurrentUser().getBoolean("emailVerified"));
        }
    }

    @Test
    public void errorsAreShownAndThePageStays() throws Exception {
        // A real account is created and logged out, so the form's failures below meet an existing
        // user.
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("right-pw");
        user.signUp();
        ParseUser.logOut();

        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            EditText emailField = activity.findViewById(R.id.framework_email);

            // empty email: refused before any request
            type(activity, R.id.framework_password, "wrong-pw");
            activity.findViewById(R.id.framework_login).performClick();
            // An empty email stops at a field error holding the required string.
            assertEquals(activity.getString(R.string.framework_field_required), emailField.getError().toString());

            // wrong password: the server's error is shown, nobody is logged in
            type(activity, R.id.framework_email, email);
            activity.findViewById(R.id.framework_login).performClick();
            // The server's rejection appears as a toast.
            assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
            assertNull(ParseUser.getCurrentUser());
            assertFalse(activity.isFinishing());

            // forgot password: a reset mail is logged
            activity.findViewById(R.id.framework_link_forgot).performClick();
            assertTrue(await(() -> mail("passwordReset", email) != null));
            assertTrue(await(() -> activity.getString(R.string.framework_reset_sent).equals(ShadowToast.getTextOfLatestToast())));

            // Google sign-in is not available here, and the page says so
            activity.findViewById(R.id.framework_google_signin).performClick();
            assertEquals("Google sign-in is not available here.", ShadowToast.getTextOfLatestToast());

            // sign-up with passwords that differ is refused
            activity.findViewById(R.id.framework_register).performClick();
            type(activity, R.id.framework_insert_name, "Other");
            // The "x" prefix gives an address not yet on the server, so the mismatch is the only
            // reason for refusal.
            type(activity, R.id.framework_email, "x" + email);
            type(activity, R.id.framework_password, "secret-1");
            type(activity, R.id.framework_confirm_password, "secret-2");
            activity.findViewById(R.id.dummy).findViewById(R.id.framework_register).performClick();
            EditText confirm = activity.findViewById(R.id.framework_confirm_password);
            assertEquals(activity.getString(R.string.framework_password_mismatch), confirm.getError().toString());
            // Idling after the refusal shows that no late request logged anyone in.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ParseUser.getCurrentUser());
            assertFalse(activity.isFinishing());
        }
    }

    /** Types into the visible field with that id: the sign-up form's while it is open. */
    private static void type(Activity activity, int id, String text) {
        // The same ids exist in both the login and the sign-up layout. A plain activity lookup
        // returns the first match, which may be the hidden login field, so the dummy view is
        // searched first.
        android.view.View form = activity.findViewById(R.id.dummy);
        EditText field = form.getVisibility() == android.view.View.VISIBLE ? form.findViewById(id) : null;
        if (field == null) {
            field = activity.findViewById(id);
        }
        field.setText(text);
    }

    /** The user as the server keeps it (read with the master key). */
    private static JSONObject serverUser(String id) {
        try {
            // Checked exceptions are wrapped so the call can run inside the await lambdas.
            return new JSONObject(master("GET", "users/" + id, null));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

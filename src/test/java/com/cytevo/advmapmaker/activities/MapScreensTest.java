/*
 * Drives four screens under Robolectric. The create screen, the text editor and the language
 * picker are built from intents carrying the extras their callers set, while the rate dialog
 * fragment is shown on a bare activity. Map files are written beforehand through Utils into the
 * TiledMapMaker folder. Results are checked both in each activity's result intent and by reading
 * the saved file back. The rating test signs up a user, so tearDown clears the session after every
 * test.
 */
package com.cytevo.advmapmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.fragments.MapMakerSendRateFragment;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.UUID;

/** The create, text, language and rating screens, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

    /**
     * Application context shared by the intents and by every map file read and write in the tests.
     */
    private final Context app = ApplicationProvider.getApplicationContext();

    /**
     * Runs after every test, failed ones included. Logging out first keeps a user signed up by the
     * rating test from carrying into the next test, and the destroy call then resets the test
     * access state.
     */
    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    /**
     * Writes a minimal map with display name Old name and one data byte under fileName, so screens
     * that load a file by name find one. The assertion stops the test at once if the save fails.
     * The text editor test relies on that stored name.
     */
    private void saveMap(String fileName, String language) {
        MapMakerMapFile map = MapMakerMapFile.newMap(fileName, "Old name", null, language, 1, "1", new byte[]{1}, null, null, null);
        assertTrue(Utils.getInstance().saveMapFile(app, fileName, map.prepareSaveFileData(), "TiledMapMaker"));
    }

    /**
     * Builds a start intent with the fName and folderName extras that the file-based screens read.
     */
    private Intent intent(Class<?> screen, String fileName) {
        Intent intent = new Intent(app, screen);
        intent.putExtra("fName", fileName);
        intent.putExtra("folderName", "TiledMapMaker");
        return intent;
    }

    /**
     * Crypt is saved first so the name check has a taken name to hit. The create screen gets only
     * the folder extra because it names a new map.
     */
    @Test
    public void createRefusesAnEmptyAndATakenNameThenAnswersTheMap() {
        saveMap("Crypt", "en");
        Intent start = new Intent(app, MapMakerCreateMapActivity.class).putExtra("folderName", "TiledMapMaker");
        try (ActivityController<MapMakerCreateMapActivity> controller = Robolectric.buildActivity(MapMakerCreateMapActivity.class, start).setup()) {
            Activity activity = controller.get();
            EditText name = activity.findViewById(R.id.adv_map_maker_create_map_name);
            ((EditText) activity.findViewById(R.id.adv_map_maker_level_name)).setText("Hall");

            // The first click, with the name still empty, must put the empty-name error on the
            // name field.
            activity.findViewById(R.id.create).performClick();
            assertEquals(activity.getString(R.string.adv_map_maker_map_name_is_empty), name.getError().toString());
            name.setText("Crypt");
            // Crypt already exists in the folder, so the error switches to the exists message and
            // the screen stays open.
            activity.findViewById(R.id.create).performClick();
            assertEquals(activity.getString(R.string.adv_map_maker_map_name_exists), name.getError().toString());
            assertFalse(activity.isFinishing());

            // A free name and a width of 12 pass the checks. The height is left at its picker
            // default, which the result reports as 20.
            name.setText("Cave");
            ((NumberPicker) activity.findViewById(R.id.adv_map_maker_level_width)).setValue(12);
            activity.findViewById(R.id.create).performClick();
            // The create screen answers its caller through the result intent. The name, level name
            // and size extras are all checked there.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("Cave", result.getStringExtra("fName"));
            assertEquals("Hall", result.getStringExtra("lName"));
            assertEquals(12, result.getIntExtra("lWidth", -1));
            assertEquals(20, result.getIntExtra("lHeight", -1));
        }
    }

    @Test
    public void textEditorRefusesAnEmptyNameAndSavesTheTexts() {
        saveMap("notes", "en");
        // isEditText opens the editor over the saved map, so the name field starts with Old name.
        Intent start = intent(MapMakerTextEditorActivity.class, "notes").putExtra("isEditText", true);
        try (ActivityController<MapMakerTextEditorActivity> controller = Robolectric.buildActivity(MapMakerTextEditorActivity.class, start).setup()) {
            Activity activity = controller.get();
            EditText name = activity.findViewById(R.id.adv_map_maker_text_name);
            assertEquals("Old name", name.getText().toString());
            // A cleared name must be refused with the same empty-name message the create screen
            // uses.
            name.setText("");
            activity.findViewById(R.id.adv_map_maker_text_save).performClick();
            assertEquals(activity.getString(R.string.adv_map_maker_map_name_is_empty), name.getError().toString());
            assertFalse(activity.isFinishing());

            name.setText("Sunken Keep");
            ((EditText) activity.findViewById(R.id.adv_map_maker_text_author)).setText("Ada");
            ((EditText) activity.findViewById(R.id.adv_map_maker_text_short_desc)).setText("Flooded halls");
            // A valid save finishes the activity. The file is read back only after the try block
            // has closed the controller.
            activity.findViewById(R.id.adv_map_maker_text_save).performClick();
            assertTrue(activity.isFinishing());
        }
        MapMakerMapFile saved = Utils.getInstance().loadMapFile(app, "notes", "TiledMapMaker");
        assertEquals("Sunken Keep", saved.getName());
        assertEquals("Ada", saved.getAuthor());
        assertEquals("Flooded halls", saved.getShortDesc());
        // a changed map is a newer version, so it can be sent as an update
        assertEquals(2, saved.getMapVersion());
    }

    @Test
    public void selectLanguageStoresTheCodeAndAnswersTheFile() {
        saveMap("tongue", "en");
        try (ActivityController<MapMakerSelectLanguage> controller = Robolectric.buildActivity(MapMakerSelectLanguage.class, intent(MapMakerSelectLanguage.class, "tongue")).setup()) {
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // Idling the main looper lets the RecyclerView lay out its rows before a view holder
            // is fetched by position.
            shadowOf(Looper.getMainLooper()).idle();
            // rows follow the framework's language list: en, it, fr, ...
            list.findViewHolderForAdapterPosition(2).itemView.performClick();

            // Picking a row answers with the file and folder names. The chosen code itself is
            // written into the map file, which is checked after the controller closes.
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("tongue", result.getStringExtra("fName"));
            assertEquals("TiledMapMaker", result.getStringExtra("folderName"));
        }
        assertEquals("fr", Utils.getInstance().loadMapFile(app, "tongue", "TiledMapMaker").getLanguage());
    }

    @Test
    public void rateDialogRefusesWithoutUserAndAnswersTheRate() throws Exception {
        // A bare AppCompatActivity is enough here, because the dialog needs only a fragment
        // manager.
        try (ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup()) {
            ArrayList<Float> answers = new ArrayList<>();
            AppCompatActivity activity = controller.get();

            // With no user signed in, confirming must show the not-logged toast and never call
            // back.
            confirmRate(activity, answers);
            assertEquals(activity.getString(R.string.framework_user_not_logged), ShadowToast.getTextOfLatestToast());
            assertTrue(answers.isEmpty());

            // A random username keeps this account from clashing with ones left by earlier runs.
            // signUp runs synchronously, so the next confirm sees a signed-in user.
            ParseUser user = new ParseUser();
            String name = "r" + UUID.randomUUID().toString().substring(0, 8);
            user.setUsername(name);
            user.setEmail(name + "@example.com");
            user.setPassword("secret-" + name);
            user.signUp();
            confirmRate(activity, answers);
            // The callback now fires exactly once, with the 4 stars passed in through the
            // arguments.
            assertEquals(1, answers.size());
            assertEquals(4f, answers.get(0), 0f);
        }
    }

    /** Opens the dialog as the details page does, with 4 stars touched, and confirms. */
    private static void confirmRate(AppCompatActivity activity, ArrayList<Float> answers) {
        // The ratingValue argument presets 4 stars in the dialog before it is shown.
        MapMakerSendRateFragment fragment = new MapMakerSendRateFragment();
        Bundle bundle = new Bundle();
        bundle.putFloat("ratingValue", 4f);
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "rate");
        // The listener is set before the looper is idled, so it is in place before the dialog is
        // built and its button is clicked.
        fragment.setOnFragmentDataExchange(b -> answers.add(b.getFloat("Rate")));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) fragment.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null dialog after the click and a second idle shows that the fragment dismissed
        // itself, both with and without a user.
        assertNull(fragment.getDialog());
    }
}

/*
 * Robolectric tests that drive MainActivity through its own widgets: the toolbar search, the
 * speed-dial buttons, the row menu sheet, dialogs and the navigation drawer. Each test stores map
 * files with Utils, builds the activity, then reads the names back from the laid-out RecyclerView
 * rows. A hand-off between screens is simulated in three steps: take the intent the activity
 * started for a result, build that target activity from it, and pass its result back with
 * receiveResult. The helpers idle the main looper before reading views or dialogs, because clicks
 * and results post their work to it. The publish test needs a running Parse server, and tearDown
 * logs out and destroys Parse so no session carries over to the next test.
 */
package com.cytevo.tiledmapmaker.activities;

import static com.cytevo.tiledmapmaker.TestSupport.await;
import static com.cytevo.tiledmapmaker.TestSupport.forgetFileProviderRoots;
import static com.cytevo.tiledmapmaker.TestSupport.signUpVerified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.activities.MapMakerCreateMapActivity;
import com.cytevo.advmapmaker.activities.MapMakerSelectLanguage;
import com.cytevo.advmapmaker.activities.MapMakerTextEditorActivity;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.R;
import com.google.android.material.navigation.NavigationView;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The app shell through MainActivity's own controls: home list, search, create, import, row menu, publish, gallery. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static because the static helpers below share it; maps saved through it land under the app's
     * external files folder "TiledMapMaker".
     */
    private static final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        // Logging out runs first, while Parse is still set up; destroy then resets the client for
        // the next test.
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    @Test
    public void startListsTheStoredMapsAndSearchFiltersByName() {
        // Both maps are saved before the activity is built, so the home list must load them at
        // start.
        save(map("cave", "Dark Cave"));
        save(map("tower", "Wizard Tower"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Sorted first because this test does not fix the list's order.
        assertEquals(Arrays.asList("Dark Cave", "Wizard Tower"), sorted(names(activity)));
        // With no user signed in, the drawer offers the login item.
        assertNotNull(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_login));
        // "CAVE" still matches "Dark Cave", so the filter ignores case; the empty query that
        // follows brings both rows back.
        search(activity, "CAVE");
        assertEquals(Collections.singletonList("Dark Cave"), names(activity));
        search(activity, "");
        assertEquals(2, names(activity).size());
    }

    @Test
    public void createRefusesAnEmptyNameThenTheEditorSavesTheNewMapIntoTheList() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the create button, checks the request code, and keeps the intent so the form can be
        // built from it.
        IntentForResult create = action(activity, R.id.action_create);
        assertEquals(1001, create.requestCode);
        assertEquals(MapMakerCreateMapActivity.class.getName(), create.intent.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(MapMakerCreateMapActivity.class, create.intent).setup().get();
        ((EditText) form.findViewById(R.id.adv_map_maker_level_name)).setText("Hall");
        // Only the level name is filled in, so this click must leave the form open: an empty map
        // name is refused.
        form.findViewById(R.id.create).performClick();
        assertFalse(form.isFinishing());
        ((EditText) form.findViewById(R.id.adv_map_maker_create_map_name)).setText("Crypt");
        form.findViewById(R.id.create).performClick();
        // Passing the form's result back is what makes MainActivity start the editor.
        shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());

        IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, editor.requestCode);
        assertEquals(MapMakerMapEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        // The editor receives the map name as "fName" and the level name as "lName".
        assertEquals("Crypt", editor.intent.getStringExtra("fName"));
        assertEquals("Hall", editor.intent.getStringExtra("lName"));
        assertTrue(editor.intent.getBooleanExtra("newMap", false));

        MapMakerMapEditorActivity map = Robolectric.buildActivity(MapMakerMapEditorActivity.class, editor.intent).setup().get();
        // Going back from a new map ends the editor, and its result code is passed on. After that
        // the list holds "Crypt", so the map was saved.
        map.onBackPressed();
        shadowOf(activity).receiveResult(editor.intent, shadowOf(map).getResultCode(), null);
        assertEquals(Collections.singletonList("Crypt"), names(activity));
    }

    @Test
    public void importByViewSendAndPickerWithOverwriteRenameAndGarbage() {
        // Serves a real map's saved bytes from a content URI, as another app would hand the file
        // over.
        Uri first = stream("first.tmm", map("dungeon", "Dungeon").prepareSaveFileData());
        MainActivity viewer = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(first, "application/tmm")).setup().get();
        assertEquals(Collections.singletonList("Dungeon"), names(viewer));
        assertNull(viewer.getIntent().getAction());

        // SEND carries the file in EXTRA_STREAM; the name is taken, and "No" stores it renamed
        MainActivity sender = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, first)).setup().get();
        // Both activities in this test share one Maps folder. "dungeon" already exists from the
        // VIEW import, so a dialog asks, and "No" keeps both copies by saving this one as
        // dungeon_1.
        button(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(mapFile("dungeon_1").exists());
        assertEquals(2, names(sender).size());

        // the picker (request 1006): "Yes" overwrites
        IntentForResult picker = action(sender, R.id.action_import_file);
        assertEquals(1006, picker.requestCode);
        // Same file name as before but a new title, so this import hits the overwrite question
        // again.
        Uri second = stream("second.tmm", map("dungeon", "Dungeon v2").prepareSaveFileData());
        shadowOf(sender).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(second));
        button(DialogInterface.BUTTON_POSITIVE);
        // dungeon.tmm now holds "Dungeon v2" and dungeon_1 still holds "Dungeon". In reverse order
        // the longer name sorts first because the two share a prefix.
        assertEquals(Arrays.asList("Dungeon v2", "Dungeon"), sortedDesc(names(sender)));

        Uri garbage = stream("garbage.tmm", "not a map at all".getBytes());
        shadowOf(sender).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(garbage));
        // Idling lets the failed import show its error dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(sender.getString(R.string.framework_unknown_error), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // mapFile("") is used only for its parent, the Maps folder. Still holding just dungeon and
        // dungeon_1 shows that the unreadable file wrote nothing.
        assertEquals(2, mapFile("").getParentFile().list().length);
    }

    @Test
    public void rowMenuSharesAndDeletes() {
        save(map("keep", "Keep"));
        save(map("crypt", "Crypt"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Share copies the map into a Share folder and starts a chooser that wraps a SEND intent
        // carrying a content URI.
        rowMenu(activity, "Crypt", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // Two parents up is the TiledMapMaker folder, so the Share folder sits beside Maps and the
        // copy is named after the map's title.
        assertTrue(new File(mapFile("").getParentFile().getParentFile(), "Share/Crypt.tmm").exists());

        rowMenu(activity, "Crypt", "Delete");
        // Deletion waits for the confirm dialog; "Yes" removes crypt.tmm and its row.
        button(DialogInterface.BUTTON_POSITIVE);
        assertFalse(mapFile("crypt").exists());
        assertEquals(Collections.singletonList("Keep"), names(activity));
    }

    /** Needs the Parse server: publish, send an update, update a local copy, the gallery's sheets, log out. */
    @Test
    public void publishedMapsShowInTheGalleryAndUpdateTheLocalCopy() throws Exception {
        // The user name is written into both titles. Searching for it narrows the home list and
        // the gallery to this test's maps, even when the server holds others.
        ParseUser user = signUpVerified("shell");
        String run = user.getUsername();
        save(map("alpha", "Alpha " + run));
        save(map("beta", "Beta " + run));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.nav_logout));
        // opening the search box reloads the shown list once, so it is opened here, at home
        search(activity, run);

        ParseObject alpha = publish(activity, "Alpha " + run);
        ParseObject beta = publish(activity, "Beta " + run);
        // The published row records the owner's objectId, not the user name.
        assertEquals(user.getObjectId(), alpha.getString("Owner"));
        // Setting Rate directly on the server lets Beta pass the rating filter later and show 4.0
        // in its home row.
        beta.put("Rate", 4.0);
        beta.save();
        // Keeps alpha's file as first published. It is written back later to make the local copy
        // older than the server's.
        byte[] published = Files.readAllBytes(mapFile("alpha").toPath());

        // edit the text, then send it as an update (the menu offers it once the server info is in)
        rowMenu(activity, "Alpha " + run, "Edit text");
        IntentForResult text = shadowOf(activity).getNextStartedActivityForResult();
        Activity editor = Robolectric.buildActivity(MapMakerTextEditorActivity.class, text.intent).setup().get();
        ((EditText) editor.findViewById(R.id.adv_map_maker_text_name)).setText("Alpha2 " + run);
        editor.findViewById(R.id.adv_map_maker_text_save).performClick();
        shadowOf(activity).receiveResult(text.intent, Activity.RESULT_OK, null);
        // The row info mentions downloads only once the server data for the renamed map is in; the
        // update item is offered only from then on.
        assertTrue(await(() -> info(activity, "Alpha2 " + run).contains("downloads")));
        rowMenu(activity, "Alpha2 " + run, "Send update");
        // The file name is read before the update, so a changed name proves a new file was
        // uploaded.
        String firstFile = alpha.getParseFile("Map").getName();
        assertTrue(await(() -> fetch(alpha).getInt("MapVersion") == 2 && !firstFile.equals(fetch(alpha).getParseFile("Map").getName())));
        assertEquals("Alpha2 " + run, fetch(alpha).getString("Title"));

        // the gallery: newest update first; the sort sheet and the rating sheet change the list
        Files.write(mapFile("alpha").toPath(), published);
        nav.getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        assertTrue(await(() -> names(activity).contains("Beta " + run)));
        search(activity, run);
        // Before any sort is chosen, Alpha2, the last map updated, comes first.
        assertTrue(await(() -> names(activity).equals(Arrays.asList("Alpha2 " + run, "Beta " + run))));
        // Chip 0 opens the sort sheet; picking "most recent" changes the order to Beta, then
        // Alpha2.
        sheet(activity, 0, R.id.adv_map_maker_most_recent);
        assertTrue(await(() -> names(activity).equals(Arrays.asList("Beta " + run, "Alpha2 " + run))));
        // Chip 1 opens the rating sheet. The rating-3 filter keeps Beta, whose Rate is 4.0, and
        // drops Alpha2, whose Rate is still 0.
        sheet(activity, 1, R.id.adv_map_maker_rating_3);
        assertTrue(await(() -> names(activity).equals(Collections.singletonList("Beta " + run))));
        // Tapping a gallery row starts the details page for a result and passes the server
        // objectId as "parseObjId".
        rows(activity).get(0).performClick();
        IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1007, details.requestCode);
        assertEquals(beta.getObjectId(), details.intent.getStringExtra("parseObjId"));
        // a recreated view keeps its rows and sends no search again
        Fragment gallery = activity.getSupportFragmentManager().findFragmentByTag("FRAG_ONLINE");
        // Detaching and attaching the gallery fragment rebuilds its view without creating a new
        // fragment.
        activity.getSupportFragmentManager().beginTransaction().detach(gallery).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(gallery).commitNow();
        // Rows are read only after the progress bar hides; otherwise a new search still loading
        // could go unnoticed.
        assertTrue(await(() -> activity.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        assertEquals(Collections.singletonList("Beta " + run), names(activity));

        // home again: the local copy is older than the server's, and "Update" replaces it
        nav.getMenu().performIdentifierAction(R.id.nav_home, 0);
        // Back home, the restored copy carries the old title "Alpha", and its row shows server
        // info once it is loaded.
        assertTrue(await(() -> info(activity, "Alpha " + run).contains("downloads")));
        // the rating comes from the server's Rate column
        assertTrue(info(activity, "Beta " + run).contains("4.0"));
        rowMenu(activity, "Alpha " + run, "Update from server");
        button(DialogInterface.BUTTON_POSITIVE);
        // The update replaces the local file, so the home list now shows the server's title
        // Alpha2.
        assertTrue(await(() -> sorted(names(activity)).equals(Arrays.asList("Alpha2 " + run, "Beta " + run))));
        // The update keeps the local file name "alpha" and raises its version to the server's 2.
        assertEquals(2, Utils.getInstance().loadMapFile(app, "alpha", "TiledMapMaker").getMapVersion());

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logging out needs a confirmation; afterwards the drawer offers login again.
        button(DialogInterface.BUTTON_POSITIVE);
        assertNull(ParseUser.getCurrentUser());
        assertNotNull(nav.getMenu().findItem(R.id.nav_login));
    }

    /** Row menu "Publish online", the language screen, and back: waits for the server's row with its file. */
    private static ParseObject publish(MainActivity activity, String name) throws Exception {
        // Publishing first opens the language screen; the first language row is chosen and its
        // result is passed back.
        rowMenu(activity, name, "Publish online");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1004, pick.requestCode);
        Activity language = Robolectric.buildActivity(MapMakerSelectLanguage.class, pick.intent).setup().get();
        rows(language).get(0).performClick();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(language).getResultIntent());
        // Matching on both the title and an existing Map makes the wait end only when the row and
        // its uploaded file are both on the server.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps").whereEqualTo("Title", name).whereExists("Map");
        assertTrue(await(() -> count(query) == 1));
        return query.getFirst();
    }

    /** Taps the gallery's chip at that index and the sheet's radio button. */
    private static void sheet(Activity activity, int chip, int button) {
        ((ViewGroup) activity.findViewById(R.id.filter_group)).getChildAt(chip).performClick();
        // Idling lets the chip's sheet dialog appear before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static String info(Activity activity, String name) {
        for (View row : rows(activity)) {
            if (name.contentEquals(((TextView) row.findViewById(R.id.adv_map_maker_map_row_name)).getText())) {
                return ((TextView) row.findViewById(R.id.adv_map_maker_map_row_info)).getText().toString();
            }
        }
        // An empty result when no row matches lets await predicates keep polling instead of
        // failing.
        return "";
    }

    private static ParseObject fetch(ParseObject object) {
        try {
            return ParseQuery.getQuery("TiledMaps").get(object.getObjectId());
        } catch (ParseException e) {
            // Turned into an unchecked error so this can be called inside await lambdas.
            throw new AssertionError(e);
        }
    }

    private static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    // ---- helpers ----

    static MapMakerMapFile map(String fileName, String name) {
        // Maps made here differ only in file name and title; every other field is the same.
        return MapMakerMapFile.newMap(fileName, name, "Ada", "en", 1, "1", new byte[]{1, 2}, null, null, null);
    }

    static void save(MapMakerMapFile map) {
        // saveMapFile reports success as a boolean, so a failed write stops the test right here.
        assertTrue(Utils.getInstance().saveMapFile(app, map.getFileName(), map.prepareSaveFileData(), "TiledMapMaker"));
    }

    static File mapFile(String fileName) {
        // The same path the app uses for the "TiledMapMaker" folder. An empty name gives a path
        // whose parent is the Maps folder.
        return new File(app.getExternalFilesDir(null), "TiledMapMaker/Maps/" + fileName + ".tmm");
    }

    private static Uri stream(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://files.example/" + name);
        // The supplier creates a new stream on every open, so one URI can be read more than once;
        // "first" is imported twice.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** The names the shown list holds, in its order. */
    static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity)) {
            names.add(((TextView) row.findViewById(R.id.adv_map_maker_map_row_name)).getText().toString());
        }
        return names;
    }

    static List<View> rows(Activity activity) {
        // Idling first lets posted adapter updates reach the list before it is measured.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // An exact 720 by 20000 pixel size makes the list lay out every row in one pass. Only
        // laid-out children are returned, so rows beyond 20000 pixels would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    private static List<String> sortedDesc(List<String> list) {
        list.sort(Collections.reverseOrder());
        return list;
    }

    static void search(Activity activity, String text) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // Opened only once, since opening the search box reloads the list.
        if (!item.isActionViewExpanded()) {
            item.expandActionView();
        }
        ((SearchView) item.getActionView()).setQuery(text, true);
    }

    static IntentForResult action(MainActivity activity, int id) {
        ((FabWithLabelView) activity.findViewById(id)).getFab().performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Opens the row's menu sheet and taps the item with that title. */
    static void rowMenu(Activity activity, String mapName, String item) {
        for (View row : rows(activity)) {
            if (mapName.equals(((TextView) row.findViewById(R.id.adv_map_maker_map_row_name)).getText().toString())) {
                row.findViewById(R.id.adv_map_maker_map_row_menu).performClick();
                // The row's menu opens as the latest dialog; its items are the children of that
                // container.
                ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.framework_menu_items);
                for (int i = 0; i < items.getChildCount(); i++) {
                    if (item.contentEquals(((TextView) items.getChildAt(i)).getText())) {
                        items.getChildAt(i).performClick();
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
                throw new AssertionError("no menu item " + item);
            }
        }
        throw new AssertionError("no row " + mapName);
    }

    static void button(int which) {
        // Idling before the click makes sure the dialog is showing; idling after it runs the
        // button's handler.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

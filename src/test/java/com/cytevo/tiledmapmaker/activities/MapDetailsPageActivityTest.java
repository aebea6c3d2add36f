/*
 * Tests the published-map details page against a running Parse server. publish() creates or
 * updates a TiledMaps row the way the app does: the row first, then the uploaded file, then Map
 * set on the row. open() builds the page from an objectId and waits for the title to fill in. The
 * tests step the download button through download, open, update and send update, then check rating
 * rows in TiledMapRating and the totals on the map's row. They also cover an upload that fails
 * after the session is removed, and a page built from a parceled row. A random suffix keeps file
 * names and titles unique on the shared server, and tearDown logs out and destroys Parse after
 * each test.
 */
package com.cytevo.tiledmapmaker.activities;

import static com.cytevo.tiledmapmaker.TestSupport.await;
import static com.cytevo.tiledmapmaker.TestSupport.forgetFileProviderRoots;
import static com.cytevo.tiledmapmaker.TestSupport.signUpVerified;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.framework.utils.ParseFileUtils;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.TestSupport;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The details page of a published map and rating it, against the running Parse server. */
@RunWith(RobolectricTestRunner.class)
public class MapDetailsPageActivityTest {

    private final Context app = ApplicationProvider.getApplicationContext();
    /**
     * Eight characters of a random UUID, added to file names and titles so rows from other runs
     * never match.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
    }

    @After
    public void tearDown() {
        ParseUser.logOut();
        ParseTestAccess.destroy();
    }

    @Test
    public void downloadOpenUpdateAndSendUpdateFromThePageButton() throws Exception {
        signUpVerified("own");
        // The new map starts at version 1, as the download check below shows.
        MapMakerMapFile map = MapMakerMapFile.newMap("crypt" + run, "Crypt " + run, "Ann", "en", 116, "1.1.6",
                new byte[]{0, 0, 0, 18}, null, null, null);
        ParseObject row = publish(map, null);

        ActivityController<MapDetailsPageActivity> page = open(row.getObjectId());
        assertEquals("Crypt " + run, text(page, R.id.adv_map_maker_title));
        assertEquals("Crypt " + run, page.get().getSupportActionBar().getTitle());
        assertEquals("Ann", text(page, R.id.adv_map_maker_map_author));
        // Built with the same default-locale format as the page, so the decimal separator matches
        // in any locale.
        assertEquals(String.format(Locale.getDefault(), "%.01f", 0.0), text(page, R.id.adv_map_maker_rating));
        assertEquals(app.getString(R.string.adv_map_maker_map_download), text(page, R.id.adv_map_maker_download));

        // The first tap downloads the map. Once the button reads "open" again, the local copy is
        // version 1 and the server has counted one download.
        page.get().findViewById(R.id.adv_map_maker_download).performClick();
        awaitButton(page, R.string.adv_map_maker_map_open);
        assertEquals(1, local(map).getMapVersion());
        assertEquals(1, server(row).getInt("DownloadNumber"));

        // open: no interstitial is loaded, so the page goes on and starts the viewer
        page.get().findViewById(R.id.adv_map_maker_download).performClick();
        // With no interstitial loaded, the tap goes straight on to start MapViewActivity with the
        // file name and folder.
        Intent viewer = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(map.getFileName(), viewer.getStringExtra("fName"));
        assertEquals("TiledMapMaker", viewer.getStringExtra("folderName"));
        assertFalse(page.get().isFinishing());
        page.close();

        // the server gets version 2: update, confirmed, replaces the local copy
        map.progressUpdate();
        publish(map, row);
        page = open(row.getObjectId());
        assertEquals(app.getString(R.string.adv_map_maker_map_update), text(page, R.id.adv_map_maker_download));
        page.get().findViewById(R.id.adv_map_maker_download).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitButton(page, R.string.adv_map_maker_map_open);
        assertEquals(2, local(map).getMapVersion());
        page.close();

        // the owner's local copy reaches version 3 (as the viewer saves it): it is sent as an update
        MapMakerMapFile mine = local(map);
        mine.progressUpdate();
        Utils.getInstance().saveMapFile(app, mine.getFileName(), mine.prepareSaveFileData(), "TiledMapMaker");
        page = open(row.getObjectId());
        assertEquals(app.getString(R.string.adv_map_maker_send_update), text(page, R.id.adv_map_maker_download));
        page.get().findViewById(R.id.adv_map_maker_download).performClick();
        awaitButton(page, R.string.adv_map_maker_map_open);
        ParseObject sent = server(row);
        assertEquals(3, sent.getInt("MapVersion"));
        // The uploaded file is parsed back to confirm that its contents are version 3 as well as
        // the MapVersion column.
        assertEquals(3, MapMakerMapFile.create(sent.getParseFile("Map").getData()).getMapVersion());
        page.close();
    }

    @Test
    public void ratingSavesTheRowAndMovesTheTotalsASecondRatingReplacesTheFirst() throws Exception {
        signUpVerified("own");
        MapMakerMapFile map = MapMakerMapFile.newMap("hall" + run, "Hall " + run, "Bo", "en", 116, "1.1.6",
                new byte[]{0, 0, 0, 18}, null, null, null);
        ParseObject row = publish(map, null);
        // A second user does the rating, so the rating row is owned by someone other than the
        // map's owner.
        ParseUser.logOut();
        String rater = signUpVerified("rate").getObjectId();

        ActivityController<MapDetailsPageActivity> page = open(row.getObjectId());
        page.get().findViewById(R.id.adv_map_maker_download).performClick();
        awaitButton(page, R.string.adv_map_maker_map_open);
        rate(page, 4);
        // Waits until both the row's count and the rater's rating row have arrived, since they are
        // separate saves.
        assertTrue(await(() -> server(row).getInt("TotalRated") == 1 && ratings(row, rater).size() == 1));
        assertEquals(4.0, server(row).getDouble("TotalRate"), 0);
        // With one rating of 4, Rate equals TotalRate divided by TotalRated: 4 / 1 = 4.0.
        assertEquals(4.0, server(row).getDouble("Rate"), 0);
        assertEquals(4.0, ratings(row, rater).get(0).getDouble("Rate"), 0);
        page.close();

        // a new page finds this user's rating; rating again replaces it in the totals
        page = open(row.getObjectId());
        // A new page loads this user's earlier rating into the bar.
        assertEquals(4f, ((RatingBar) page.get().findViewById(R.id.adv_map_maker_feedback_rating)).getRating(), 0);
        rate(page, 2);
        // The second rating replaces the first instead of adding to it: TotalRate becomes 2, not 4
        // + 2 = 6, TotalRated stays 1, and Rate is 2.0.
        assertTrue(await(() -> server(row).getDouble("TotalRate") == 2.0));
        assertEquals(1, server(row).getInt("TotalRated"));
        assertEquals(2.0, server(row).getDouble("Rate"), 0);
        assertTrue(await(() -> ratings(row, rater).get(0).getDouble("Rate") == 2.0));
        assertEquals(1, ratings(row, rater).size());
        page.close();
    }

    @Test
    public void failedUploadEndsTheLoadingAPageFromTheObjectReloadsAndRatingNeedsAUser() throws Exception {
        ParseUser owner = signUpVerified("own");
        MapMakerMapFile map = MapMakerMapFile.newMap("vault" + run, "Vault " + run, "Cy", "en", 116, "1.1.6",
                new byte[]{0, 0, 0, 18}, null, null, null);
        ParseObject row = publish(map, null);

        // the owner's newer copy is sent while the session has ended: the error shows, the button is free again
        map.progressUpdate();
        Utils.getInstance().saveMapFile(app, map.getFileName(), map.prepareSaveFileData(), "TiledMapMaker");
        ActivityController<MapDetailsPageActivity> page = open(row.getObjectId());
        // Looks up the owner's session by its token with the master key, then deletes it. The
        // client keeps a token the server no longer accepts.
        String sessions = TestSupport.master("GET", "sessions?where=" + URLEncoder.encode(
                "{\"sessionToken\":\"" + owner.getSessionToken() + "\"}", "UTF-8"), null);
        TestSupport.master("DELETE", "sessions/" + new JSONObject(sessions).getJSONArray("results").getJSONObject(0).getString("objectId"), null);
        page.get().findViewById(R.id.adv_map_maker_download).performClick();
        // The upload must fail and show an error dialog; the button must then be enabled again.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.get().findViewById(R.id.adv_map_maker_download).isEnabled());
        page.close();
        ParseUser.logOut();

        // opened with only the parceled row, the page reloads it after recreation
        page = Robolectric.buildActivity(MapDetailsPageActivity.class, new Intent(app, MapDetailsPageActivity.class)
                .putExtra("currentParseObject", server(row)).putExtra("folderName", "TiledMapMaker")).setup();
        page.recreate();
        assertFalse(page.get().isFinishing());
        // A final copy of the controller for use in the lambda, since page is reassigned.
        ActivityController<MapDetailsPageActivity> recreated = page;
        assertTrue(await(() -> ("Vault " + run).equals(text(recreated, R.id.adv_map_maker_title))));
        page.close();

        // signed out with a copy from another owner, the rating bar shows; rating opens no dialog
        map.setParseOwnerObjectId("someone");
        Utils.getInstance().saveMapFile(app, map.getFileName(), map.prepareSaveFileData(), "TiledMapMaker");
        page = open(row.getObjectId());
        RatingBar bar = page.get().findViewById(R.id.adv_map_maker_feedback_rating);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Counting the shown dialogs before and after the rating shows that no confirm dialog
        // opened.
        int shown = ShadowDialog.getShownDialogs().size();
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, 3, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        page.close();
    }

    /** Publishes as MainActivity's createNewObj, updateObj and upLoadMap do: the row, then the file, then Map on the row. */
    private ParseObject publish(MapMakerMapFile map, ParseObject row) throws Exception {
        // Only a new row gets these starting fields and an owner; on an update the existing row is
        // changed in place.
        if (row == null) {
            row = new ParseObject("TiledMaps");
            row.put("Owner", ParseUser.getCurrentUser().getObjectId());
            row.put("Rate", 0d);
            row.put("Public", true);
            row.put("TotalRate", 0);
            row.put("TotalRated", 0);
            row.put("DownloadNumber", 0);
            map.setParseOwnerObjectId(ParseUser.getCurrentUser().getObjectId());
        }
        row.put("EditorVersion", map.getEditorNumVersion());
        row.put("EditorVersionString", map.getEditorVersion());
        row.put("MapVersion", map.getMapVersion());
        row.put("UpdateDate", Calendar.getInstance().getTime());
        row.put("Language", map.getLanguage());
        row.put("Title", map.getName());
        row.put("Author", map.getAuthor());
        // The row is saved before the upload so its objectId can be stored in the map, and so in
        // the data that is uploaded.
        save(row);
        map.setParseObjectId(row.getObjectId());
        // A one-slot array lets the callback hand the saved file back to this method.
        ParseFile[] file = new ParseFile[1];
        ParseFileUtils.getInstance().saveFileData(app, map.prepareSaveFileUploadData(), null, map.getFileName() + ".tmm",
                new ParseFileUtils.OnSaveFileDataListener() {
                    public void onSavedCorrectly(ParseFile saved, HashMap<String, Object> extras) {
                        file[0] = saved;
                    }

                    // Errors are ignored on purpose: an empty slot makes the await below fail.
                    public void onSavedError(Exception e, HashMap<String, Object> extras) {
                    }

                    public void onSavedErrorOffline(HashMap<String, Object> extras) {
                    }

                    public void onSavedErrorUnknown(HashMap<String, Object> extras) {
                    }
                });
        assertTrue(await(() -> file[0] != null));
        row.put("Map", file[0]);
        // A second save attaches the uploaded file as Map, the last step before the row counts as
        // published.
        save(row);
        return row;
    }

    private void save(ParseObject row) throws InterruptedException {
        boolean[] saved = new boolean[1];
        ParseUtils.getInstance().Save(app, row, null, new ParseUtils.OnPinAndSaveListener() {
            public void onSavedCorrectly(HashMap<String, Object> extras, boolean isPinned) {
                saved[0] = true;
            }

            public void onSavedError(ParseException e, HashMap<String, Object> extras, boolean isPinned) {
            }

            public void onSavedConnectionError(HashMap<String, Object> extras) {
            }
        }, true);
        // Returns only after the save callback has fired, so callers can read the row's objectId.
        assertTrue(await(() -> saved[0]));
    }

    /** Opens the page as the gallery row does, and waits for the map's fields. */
    private ActivityController<MapDetailsPageActivity> open(String objectId) throws InterruptedException {
        Intent intent = new Intent(app, MapDetailsPageActivity.class);
        intent.putExtra("parseObjId", objectId);
        intent.putExtra("folderName", "TiledMapMaker");
        ActivityController<MapDetailsPageActivity> page = Robolectric.buildActivity(MapDetailsPageActivity.class, intent).setup();
        // The title view may be missing or empty until the map has loaded, so both cases are
        // waited out.
        assertTrue(await(() -> page.get().findViewById(R.id.adv_map_maker_title) != null
                && !text(page, R.id.adv_map_maker_title).isEmpty()));
        return page;
    }

    /** Moves the rating bar as a user does and confirms the rate dialog. */
    private void rate(ActivityController<MapDetailsPageActivity> page, float stars) {
        RatingBar bar = page.get().findViewById(R.id.adv_map_maker_feedback_rating);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Calling the listener with fromUser true acts like a user dragging the bar, without
        // touching the view's own state.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitButton(ActivityController<MapDetailsPageActivity> page, int textId) throws InterruptedException {
        Button button = page.get().findViewById(R.id.adv_map_maker_download);
        // The button stays disabled while work runs, so the wait needs both the enabled state and
        // the expected label.
        assertTrue(await(() -> button.isEnabled() && app.getString(textId).equals(button.getText().toString())));
    }

    private MapMakerMapFile local(MapMakerMapFile map) {
        return Utils.getInstance().loadMapFile(app, map.getFileName(), "TiledMapMaker");
    }

    private static String text(ActivityController<MapDetailsPageActivity> page, int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    private static ParseObject server(ParseObject row) {
        try {
            return ParseQuery.getQuery("TiledMaps").get(row.getObjectId());
        } catch (ParseException e) {
            // Unchecked, so it can be called from await lambdas.
            throw new RuntimeException(e);
        }
    }

    private static List<ParseObject> ratings(ParseObject row, String owner) {
        try {
            // Ratings are looked up by the map's objectId in MapObj and the rater's objectId in
            // Owner.
            return ParseQuery.getQuery("TiledMapRating").whereEqualTo("MapObj", row.getObjectId()).whereEqualTo("Owner", owner).find();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}

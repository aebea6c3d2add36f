/*
 * Opens the map viewer under Robolectric on a two-level map that the @Before method builds and
 * saves through the map view and the map file. The tests check level switching and close, fog
 * reveals and token changes that persist across a reopen, label editing and party mode, the menu's
 * description sheet and image export, and the dice-roller link. open() starts the viewer with the
 * home list's extras and waits until the title is filled, which marks the map as loaded. touch()
 * sends touches at fractional tile positions, and the main looper is idled after clicks so posted
 * work runs before checks.
 */
package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.utils.MapMakerTileCategories;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {

    /**
     * The application context is used both to save the test map and to build the viewer's intent.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Two levels, Hall and Cellar; on the Hall a bandit token at tile (1,1) and label 1 at tile
     * (3,0), whose tile is revealed. Built and saved through the map view and the map file as
     * the editor does.
     */
    @Before
    public void saveKeep() {
        MapMakerTiledMapView view = new MapMakerTiledMapView(context);
        // editTouched takes map coordinates, so tile (x,y) is hit at ((x+0.5)*t, (y+0.5)*t), the
        // centre of that tile.
        float t = MapMakerTiledMapView.TILE_SIZE;
        view.createNewDungeon("Keep", "Hall", 6, 6);
        view.addLevel("Cellar", 4, 4);
        // prepareView on the first level makes Hall the level that the edits below apply to.
        view.prepareView(view.getLevelData().get(0));
        // An ACTION_UP with a tile set places it at tile (1,1). The tile is then cleared so that
        // later touches do not place more.
        view.setTile(context, (MapMakerTileStruct) MapMakerTileCategories.getCategoryTiles(context, 29).get(0));
        view.editTouched(1.5f * t, 1.5f * t, MotionEvent.ACTION_UP, false);
        view.setTile(context, null);
        view.setTool(MapMakerTiledMapView.TOOL_LABEL);
        // With the label tool, an up at tile (3,0) creates the label that getLabel returns under
        // id 1.
        view.editTouched(3.5f * t, 0.5f * t, MotionEvent.ACTION_UP, false);
        MapMakerLabelItem label = view.getLabel("1");
        label.title = "Altar";
        label.partyDesc = "A cold altar.";
        label.masterDesc = "Hides a lever.";
        // With fog shown, a down and an up on the label's tile reveal that tile.
        view.setFogOfWarShow(true);
        view.editTouched(3.5f * t, 0.5f * t, MotionEvent.ACTION_DOWN, false);
        view.editTouched(3.5f * t, 0.5f * t, MotionEvent.ACTION_UP, false);
        MapMakerMapFile map = MapMakerMapFile.newMap("keep", "Keep", "Ann", "en", 1, "1.0",
                view.getData(), view.getHiddenData(), view.getLabelData(), view.getTokenData());
        map.setShortDesc("A keep on a hill.");
        map.setLongDesc("The lord is a vampire.");
        byte[] file = map.prepareSaveFileData();
        // saveMapFile must report success, or every test would start without the map.
        assertTrue(Utils.getInstance().saveMapFile(context, "keep", file, "TiledMapMaker"));
    }

    /** The intent of the home list's row tap (HomeFragment "itemView"). */
    private ActivityController<MapViewActivity> open() {
        // The extras match the home list's row tap: the file and folder to load, plus the fog and
        // write flags.
        Intent intent = new Intent(context, MapViewActivity.class)
                .putExtra("fName", "keep")
                .putExtra("folderName", "TiledMapMaker")
                .putExtra("hasFogWar", true)
                .putExtra("canWrite", true);
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class, intent).setup();
        TextView title = controller.get().findViewById(R.id.adv_map_maker_title);
        long end = System.currentTimeMillis() + 10000;
        // Loading finishes after setup, and the title is filled from the loaded map. An empty
        // title therefore means the map is not loaded yet, and it is polled for up to 10 seconds.
        while (title.getText().length() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return controller;
    }

    /** Touches the map at a point given in tiles, as a finger does. */
    private static void touch(MapMakerTiledMapView grid, int action, float tileX, float tileY) {
        RectF r = grid.getRealRect();
        MapMakerDungeonLevel level = grid.getCurrentLevel();
        // Tile positions scale by the level's tile count on each axis. On the 6-wide Hall, tileX
        // 1.5 lands a quarter of the way across the drawn rect.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                r.left + tileX / level.tile_w * r.width(), r.top + tileY / level.tile_h * r.height(), 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    private static ArrayList<View> find(View panel, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText collects the views whose text contains the string, so the list can
        // hold several views or none.
        panel.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoLevelsOpenSwitchAndCloseAnswersOk() {
        try (ActivityController<MapViewActivity> controller = open()) {
            MapViewActivity activity = controller.get();
            MapMakerTiledMapView grid = activity.findViewById(R.id.adv_map_maker_gridImageView);
            Spinner levels = activity.findViewById(R.id.adv_map_maker_level_spinner);
            assertEquals("Keep", ((TextView) activity.findViewById(R.id.adv_map_maker_title)).getText().toString());
            assertEquals("Hall", grid.getCurrentLevelName());
            // Both saved levels show in the spinner, and Hall is opened first.
            assertEquals(2, levels.getCount());
            // The label button is expected to be visible on Hall, which has a label, and gone on
            // Cellar after switching.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.adv_map_maker_label_trigger).getVisibility());
            // Opening shows a tutorial dialog for construct mode.
            assertEquals(activity.getString(R.string.adv_map_maker_tutorial_construct_mode),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

            levels.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Cellar", grid.getCurrentLevelName());
            assertEquals(View.GONE, activity.findViewById(R.id.adv_map_maker_label_trigger).getVisibility());

            activity.findViewById(R.id.adv_map_maker_close).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void revealedFogAndHiddenTokenStayAfterSavingAndReopening() {
        try (ActivityController<MapViewActivity> controller = open()) {
            MapViewActivity activity = controller.get();
            MapMakerTiledMapView grid = activity.findViewById(R.id.adv_map_maker_gridImageView);
            // The visibility button opens the token panel together with the unhide tool.
            activity.findViewById(R.id.adv_map_maker_visibility_trigger).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.adv_map_maker_maker_token_layout).getVisibility());
            assertTrue(activity.findViewById(R.id.adv_map_maker_unhide).isShown());

            activity.findViewById(R.id.adv_map_maker_unhide).performClick();
            // Dragging from tile (0,5) to tile (1,5) with unhide on reveals both of those tiles.
            touch(grid, MotionEvent.ACTION_DOWN, 0.5f, 5.5f);
            touch(grid, MotionEvent.ACTION_MOVE, 1.5f, 5.5f);
            touch(grid, MotionEvent.ACTION_UP, 1.5f, 5.5f);

            RecyclerView tokens = activity.findViewById(R.id.adv_map_maker_recycler_view);
            // The Hall has one token, so the token list shows one row.
            assertEquals(1, tokens.getChildCount());
            tokens.getChildAt(0).performClick();
            // The token is selected and deleted, then save writes the change, after which the
            // unhide tool is no longer shown.
            activity.findViewById(R.id.adv_map_maker_delete).performClick();
            activity.findViewById(R.id.adv_map_maker_save).performClick();
            assertFalse(activity.findViewById(R.id.adv_map_maker_unhide).isShown());
        }
        try (ActivityController<MapViewActivity> controller = open()) {
            MapMakerTiledMapView grid = controller.get().findViewById(R.id.adv_map_maker_gridImageView);
            ByteBuffer hidden = ByteBuffer.wrap(grid.getHiddenData());
            // revealed tiles as (level, x, y): the two painted and the label's
            for (int value : new int[]{3, 0, 0, 5, 0, 1, 5, 0, 3, 0}) {
                assertEquals(value, hidden.getInt());
            }
            ByteBuffer token = ByteBuffer.wrap(grid.getTokenData());
            // One token is still stored, and the int at byte 20 must now read 0.
            assertEquals(1, token.getInt());
            assertEquals(0, token.getInt(20)); // visible flag
        }
    }

    @Test
    public void labelTextsAreSavedAndPartyModeShowsThePartyTextAlone() {
        try (ActivityController<MapViewActivity> controller = open()) {
            MapViewActivity activity = controller.get();
            MapMakerTiledMapView grid = activity.findViewById(R.id.adv_map_maker_gridImageView);
            View panel = activity.findViewById(R.id.adv_map_maker_labelLayout);
            // The label button opens the panel with editable master and party texts, which are
            // found by their current text.
            activity.findViewById(R.id.adv_map_maker_label_trigger).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            ((EditText) find(panel, "Hides a lever.").get(0)).setText("The lever opens the crypt.");
            ((EditText) find(panel, "A cold altar.").get(0)).setText("An altar of black stone.");
            // Closing the panel writes the edited texts into the saved file, which then reads as
            // map version 2.
            panel.findViewById(R.id.adv_map_maker_close).performClick();
            assertEquals(View.GONE, panel.getVisibility());
            MapMakerMapFile saved = Utils.getInstance().loadMapFile(activity, "keep", "TiledMapMaker");
            // The label data is decoded as UTF-8 so plain substring checks can find the new texts.
            String labels = new String(saved.getLabelData(), StandardCharsets.UTF_8);
            assertTrue(labels.contains("An altar of black stone.") && labels.contains("The lever opens the crypt."));
            assertEquals(2, saved.getMapVersion());

            // Party mode needs a confirmation. After it, the type view shows party mode, the edit
            // buttons are gone and the level spinner is locked.
            activity.findViewById(R.id.adv_map_maker_party_mode).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.adv_map_maker_party_mode),
                    ((TextView) activity.findViewById(R.id.adv_map_maker_type_view)).getText().toString());
            for (int id : new int[]{R.id.adv_map_maker_label_trigger, R.id.adv_map_maker_visibility_trigger, R.id.adv_map_maker_party_mode}) {
                assertEquals(View.GONE, activity.findViewById(id).getVisibility());
            }
            assertFalse(activity.findViewById(R.id.adv_map_maker_level_spinner).isEnabled());

            // Tapping the label's tile (3,0) in party mode opens the panel with the party text as
            // plain text and no master text.
            touch(grid, MotionEvent.ACTION_DOWN, 3.5f, 0.5f);
            touch(grid, MotionEvent.ACTION_UP, 3.5f, 0.5f);
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertFalse(find(panel, "An altar of black stone.").get(0) instanceof EditText);
            assertTrue(find(panel, "The lever opens the crypt.").isEmpty());
        }
    }

    @Test
    public void menuShowsTheDescriptionAndExportsTheLevelAsAnImage() throws IOException {
        try (ActivityController<MapViewActivity> controller = open()) {
            MapViewActivity activity = controller.get();
            // Menu entry 0 opens a sheet with the short description in the party field and the
            // long one in the master field.
            menu(activity, 0);
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertEquals("A keep on a hill.", ((TextView) sheet.findViewById(R.id.adv_map_maker_desc_party)).getText().toString());
            assertEquals("The lord is a vampire.", ((TextView) sheet.findViewById(R.id.adv_map_maker_desc)).getText().toString());
            // closed by back or a tap outside, the sheet leaves its manager and does not come back
            sheet.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // No fragment's child manager may still hold the sheet under the rate tag.
            for (Fragment screen : activity.getSupportFragmentManager().getFragments()) {
                assertNull(screen.getChildFragmentManager().findFragmentByTag("rate"));
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            // The content root's child count is recorded so the check after the export can show
            // that no view was left behind.
            int views = content.getChildCount();

            ByteArrayOutputStream image = new ByteArrayOutputStream();
            // Downloads id 1 receives the image, and the stream registered there captures the
            // written JPEG bytes.
            Uri download = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
            shadowOf(activity.getContentResolver()).registerOutputStream(download, image);
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            menu(activity, 1);
            clickDialog(DialogInterface.BUTTON_POSITIVE); // high quality
            long end = System.currentTimeMillis() + 10000;
            // The export runs asynchronously, and a clip on the clipboard marks its end. It is
            // polled in 100 ms looper steps for up to 10 seconds.
            while (clipboard.getPrimaryClip() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // The clip holds the download URI of the saved image.
            assertEquals(download, clipboard.getPrimaryClip().getItemAt(0).getUri());
            // the export leaves no view behind
            assertEquals(views, content.getChildCount());
            assertEquals("Keep_Hall.jpeg", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                    .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // high quality is the full size: the square level fills four times the screen's short side
            DisplayMetrics screen = activity.getResources().getDisplayMetrics();
            assertEquals(4 * Math.min(screen.widthPixels, screen.heightPixels),
                    ImageIO.read(new ByteArrayInputStream(image.toByteArray())).getWidth());
        }
    }

    private static void menu(Activity activity, int position) {
        // Opens the menu popup, finds the ListView in the latest popup window, and clicks the row
        // at the given position.
        activity.findViewById(R.id.adv_map_maker_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findList(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView());
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        // Depth-first search: a view that is neither a ListView nor a ViewGroup ends its branch
        // with null.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void diceRollerOffersTheLinkOrStartsTheInstalledApp() {
        try (ActivityController<MapViewActivity> controller = open()) {
            MapViewActivity activity = controller.get();
            // Without the dice app installed, the button asks first, and the positive button must
            // open the app's web link from resources.
            activity.findViewById(R.id.adv_map_maker_dice_roller).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(activity.getString(R.string.framework_dice_url), link.getDataString());

            String pkg = activity.getString(R.string.framework_dice_pkg);
            ShadowPackageManager pm = shadowOf(activity.getPackageManager());
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Installing the package and giving its JoinActivity an https VIEW filter makes it
            // resolvable, so the next press goes straight to the app without the dialog.
            pm.installPackage(info);
            ComponentName join = new ComponentName(pkg, pkg + ".JoinActivity");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            pm.addActivityIfNotPresent(join);
            pm.addIntentFilterForActivity(join, filter);
            activity.findViewById(R.id.adv_map_maker_dice_roller).performClick();
            Intent roll = shadowOf(activity).getNextStartedActivity();
            // The started intent is pinned to the dice package, and its data carries the map title
            // Keep as the r query parameter.
            assertEquals(pkg, roll.getPackage());
            assertEquals("https://dice-host.example/dice_roller/join/?r=Keep", roll.getDataString());
        }
    }
}

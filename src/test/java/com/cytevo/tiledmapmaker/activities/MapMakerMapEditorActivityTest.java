/*
 * Runs the map editor activity under Robolectric with the intents its callers build and checks it
 * end to end. The tests cover placing, moving, rotating and undoing tiles, nested group matrices,
 * the add-level, label and shop screens it starts for results, saving and reopening, and PDF or
 * image export. Helpers open the editor and poll the main looper until a level is loaded, turn
 * cell coordinates into touch points on the map view, and answer started screens through the
 * shadow activity. Each helper that sends input idles the main looper afterward, so posted work
 * runs before the next assertion.
 */
package com.cytevo.tiledmapmaker.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.adapter.MapMakerCategoryAdapter;
import com.cytevo.tiledmapmaker.adapter.MapMakerLayerAdapter;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.utils.MapMakerTileCategories;
import com.google.android.material.tabs.TabLayout;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The map editor started with the intents its callers build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp")
public class MapMakerMapEditorActivityTest {

    /**
     * newMap true, a level name and a 10 by 8 size make the editor create a fresh map under the
     * given file name in the TiledMapMaker folder.
     */
    private static Intent newMap(String name) {
        // as MainActivity forwards the create screen's result
        return new Intent().putExtra("fName", name).putExtra("lName", "Ground").putExtra("lWidth", 10)
                .putExtra("lHeight", 8).putExtra("folderName", "TiledMapMaker").putExtra("newMap", true);
    }

    private static ActivityController<MapMakerMapEditorActivity> open(Intent intent) {
        intent.setClass(ApplicationProvider.getApplicationContext(), MapMakerMapEditorActivity.class);
        // setup takes the activity through create, start and resume, and the wait below covers
        // work that finishes after that, before the grid or the layer list is used.
        ActivityController<MapMakerMapEditorActivity> controller = Robolectric.buildActivity(MapMakerMapEditorActivity.class, intent).setup();
        // Ready means a current level exists or the activity is finishing, the state that
        // exportWith waits for, so an export intent does not time out here.
        waitFor(() -> grid(controller.get()).getCurrentLevel() != null || controller.get().isFinishing());
        return controller;
    }

    /**
     * Polls the condition for at most 20 seconds of wall time. It runs pending main-looper tasks
     * before each check and sleeps 20 ms between checks so background work can progress, and it
     * throws AssertionError when time runs out.
     */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            SystemClock.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    private static MapMakerTiledMapView grid(Activity a) {
        return a.findViewById(R.id.adv_map_maker_gridImageView);
    }

    private static MapMakerLayerAdapter layers(Activity a) {
        // The search starts at the lateral panel, so only a recycler view inside that panel can
        // match.
        RecyclerView list = a.findViewById(R.id.adv_map_maker_editor_lateral).findViewById(R.id.adv_map_maker_recycler_view);
        return (MapMakerLayerAdapter) list.getAdapter();
    }

    /** Touches the map view in the middle of a cell: a press and, elsewhere or in place, a release. */
    private static void touch(Activity a, int action, int cellX, int cellY) {
        MapMakerTiledMapView grid = grid(a);
        RectF r = grid.getRealRect();
        // Cell size is the drawn width divided by the level's width in tiles, and it is used on
        // both axes. For example, a 500-wide rect on a 10-tile level gives a size of 50, and cell
        // (2,3) lands at left+125, top+175.
        float size = r.width() / grid.getCurrentLevel().tile_w;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, r.left + (cellX + 0.5f) * size, r.top + (cellY + 0.5f) * size, 0);
        grid.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity a, int cellX, int cellY) {
        touch(a, MotionEvent.ACTION_DOWN, cellX, cellY);
        // A press and a release in one cell, with no move between them.
        touch(a, MotionEvent.ACTION_UP, cellX, cellY);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    private static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the looper clock past the long-press timeout lets the view's posted long-press
        // check run while the finger is still down. The extra 100 ms keeps the release clear of
        // the boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // The release reuses the press's down time, so the view treats both events as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row that shows text. */
    private static void clickText(View root, String text) {
        // Finds the first view whose text matches, then climbs to the nearest ancestor with a
        // click listener, because the matching text view itself may not hold the listener.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text in a TextView still
        // matches the plain string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        // Searches depth-first over children in order. The first match wins, and null means
        // nothing under this view shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void newMapTilePlacedMovedRotatedThenUndoneAndRedone() {
        try (ActivityController<MapMakerMapEditorActivity> controller = open(newMap("Crypt"))) {
            MapMakerMapEditorActivity editor = controller.get();
            // The new map must already be on disk right after opening, under the given name and
            // folder.
            MapMakerMapFile file = Utils.getInstance().loadMapFile(editor, "Crypt", "TiledMapMaker");
            assertEquals("Crypt", file.getName());
            assertEquals("Ground", grid(editor).getCurrentLevel().name);

            View bottom = editor.findViewById(R.id.adv_map_maker_editor_bottom_tools);
            click(bottom, R.id.adv_map_maker_current_tile);
            // the category list's footer link asks first; cancel and open read apart
            View categories = find(editor.findViewById(R.id.adv_map_maker_editor_category), editor.getString(R.string.adv_map_maker_floor_stone));
            while (!(categories instanceof RecyclerView && ((RecyclerView) categories).getAdapter() instanceof MapMakerCategoryAdapter)) categories = (View) categories.getParent();
            // A recycler view only creates the rows that fit. Measuring and laying it out at 720
            // by 20000 pixels makes every row exist, down to the footer with the link, so its id
            // can be found.
            categories.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            categories.layout(0, 0, 720, 20000);
            click(categories, R.id.adv_map_maker_url);
            AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
            // The prompt's negative button must carry the cancel text, and pressing it closes the
            // prompt so the tile list can be used next.
            assertEquals(editor.getString(R.string.adv_map_maker_cancel), link.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            link.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // Choosing a tile from the list is expected to switch the bottom bar to its recent
            // button.
            clickText(editor.findViewById(R.id.adv_map_maker_editor_category), editor.getString(R.string.adv_map_maker_floor_stone));
            assertTrue(bottom.findViewById(R.id.adv_map_maker_recent).isSelected());
            tap(editor, 2, 3);
            ArrayList<MapMakerDrawItem> items = layers(editor).getList();
            // One tap with a tile chosen adds exactly one item to the layer list.
            assertEquals(1, items.size());
            MapMakerDrawItem item = items.get(0);
            // The item's start position is kept to measure the move and its undo.
            float x = item.getX(), y = item.getY();

            // selected in the layer list, dragged two cells right, rotated by a typed value
            click(editor.findViewById(android.R.id.content), R.id.adv_map_maker_open_lateral);
            RecyclerView list = editor.findViewById(R.id.adv_map_maker_editor_lateral).findViewById(R.id.adv_map_maker_recycler_view);
            // Clicking the first row selects the placed item, so the drag below moves it instead
            // of placing another.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            touch(editor, MotionEvent.ACTION_DOWN, 2, 3);
            // Pressing in cell (2,3) and releasing in (4,3) shifts the item two cells right, so x
            // grows by 2 * TILE_SIZE.
            touch(editor, MotionEvent.ACTION_UP, 4, 3);
            assertEquals(x + 2 * MapMakerTiledMapView.TILE_SIZE, item.getX(), 0.01);
            click(bottom, R.id.adv_map_maker_rotate);
            // The rotate panel's rotation button opens a dialog where the angle is typed.
            click(editor.findViewById(R.id.adv_map_maker_editor_rotate), R.id.rotation);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.adv_map_maker_value)).setText("90");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(90, item.getRot());

            // Undo runs newest first: two undos revert the 90 degree turn and then the move, and a
            // third removes the placement itself.
            click(bottom, R.id.adv_map_maker_undo);
            click(bottom, R.id.adv_map_maker_undo);
            assertEquals(0, item.getRot());
            assertEquals(x, item.getX(), 0.01);
            click(bottom, R.id.adv_map_maker_undo);
            assertEquals(0, layers(editor).getList().size());
            // Three redos replay the placement, the move and the turn in order, and the same item
            // object must come back with all three applied.
            click(bottom, R.id.adv_map_maker_redo);
            click(bottom, R.id.adv_map_maker_redo);
            click(bottom, R.id.adv_map_maker_redo);
            assertEquals(1, layers(editor).getList().size());
            assertEquals(90, item.getRot());
            assertEquals(x + 2 * MapMakerTiledMapView.TILE_SIZE, item.getX(), 0.01);
            assertEquals(y, item.getY(), 0.01);
        }
    }

    @Test
    public void placingInsideTurnedStretchedAndNestedGroupsUndoesTheirWholeMatrix() {
        try (ActivityController<MapMakerMapEditorActivity> controller = open(newMap("Nest"))) {
            MapMakerMapEditorActivity editor = controller.get();
            MapMakerTiledMapView grid = grid(editor);
            // setTile picks the first tile of category 9 directly, without going through the tile
            // browser.
            grid.setTile(editor, (MapMakerTileStruct) MapMakerTileCategories.getCategoryTiles(editor, 9).get(0));
            tap(editor, 1, 1);
            tap(editor, 3, 1);
            tap(editor, 2, 4);
            List<MapMakerDrawItem> items = new ArrayList<>(layers(editor).getList());
            // createGroup wraps the first two items and sets their group field, which is how inner
            // is reached on the next line.
            grid.createGroup(new ArrayList<>(items.subList(0, 2)), "Inner");
            MapMakerTiledMapGroup inner = items.get(0).group;
            // The outer group holds the inner group and the third item, so inner.group is the
            // outer one.
            grid.createGroup(new ArrayList<>(Arrays.asList(inner, items.get(2))), "Outer");
            // Both groups are rotated and stretched on different axes, so the combined transform
            // is not trivial. Getting identity back after the round trip needs each group undone
            // in the right order.
            inner.setRot(30);
            inner.setScaleX(2);
            inner.group.setRot(45);
            inner.group.setScaleY(3);

            Matrix matrix = new Matrix();
            inner.getMatrix(matrix);
            // getMatrix fills the matrix with the forward transform, and getReverseMatrix is
            // applied to that same matrix. The check passes only when the reverse cancels the
            // forward transform through both groups.
            inner.getReverseMatrix(matrix);
            float[] values = new float[9];
            matrix.getValues(values);
            assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, values, 0.001f);
        }
    }

    @Test
    public void levelLabelsAndPacksGoThroughTheirScreens() {
        try (ActivityController<MapMakerMapEditorActivity> controller = open(newMap("Keep"))) {
            MapMakerMapEditorActivity editor = controller.get();
            MapMakerTiledMapView grid = grid(editor);
            // The menu button shows a popup, and its listener is then called directly with the
            // add-level item instead of clicking a drawn menu row.
            click(editor.findViewById(android.R.id.content), R.id.adv_map_maker_menu);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.adv_map_maker_add_level));
            // The editor must have started the add-level screen. Answering with Cellar at 6 by 5
            // should add a second level and switch to it.
            answer(editor, MapMakerAddLevelActivity.class, Activity.RESULT_OK,
                    new Intent().putExtra("lName", "Cellar").putExtra("lWidth", 6).putExtra("lHeight", 5));
            assertEquals(2, grid.getLevelData().size());
            assertEquals("Cellar", grid.getCurrentLevel().name);
            assertEquals(2, ((Spinner) editor.findViewById(R.id.adv_map_maker_level_spinner)).getCount());

            // With the label tool on, a tap starts the label form. The intent it was started with
            // must carry labelId 1.
            click(editor.findViewById(R.id.adv_map_maker_editor_right_tools), R.id.adv_map_maker_label);
            tap(editor, 1, 1);
            assertEquals("1", answer(editor, MapMakerCreateLabelActivity.class, Activity.RESULT_OK, new Intent()
                    .putExtra("lName", "Hall").putExtra("pDesc", "Dusty").putExtra("mDesc", "Trap").putExtra("labelId", "1")).getStringExtra("labelId"));
            // The returned texts land on label 1: lName as its title and mDesc as its master
            // description.
            assertEquals("Hall", grid.getLabel("1").title);
            assertEquals("Trap", grid.getLabel("1").masterDesc);
            // a label left without its text goes again
            tap(editor, 3, 1);
            // The next tap starts label 2. A cancelled answer must leave no label 2 and must take
            // its marker out of the layer list, so only label 1 stays.
            assertEquals("2", answer(editor, MapMakerCreateLabelActivity.class, Activity.RESULT_CANCELED, new Intent().putExtra("labelId", "2")).getStringExtra("labelId"));
            assertNull(grid.getLabel("2"));
            assertEquals(1, layers(editor).getList().size());

            // a tile of a pack not owned opens the shop on that pack
            View category = editor.findViewById(R.id.adv_map_maker_editor_category);
            ((TabLayout) category.findViewById(R.id.adv_map_maker_tab_layout)).getTabAt(5).select();
            // Selecting a tab posts work, so the looper is idled before the row is searched for.
            shadowOf(Looper.getMainLooper()).idle();
            clickText(category, editor.getString(R.string.adv_map_maker_human_female_cook_01));
            // The shop is started with the pack's id as its id extra.
            assertEquals("com.cytevo.assets_pack_token_female_1",
                    answer(editor, ShopActivity.class, Activity.RESULT_CANCELED, new Intent()).getStringExtra("id"));

            // The file on disk must already equal the view's level and label data, so these edits
            // are saved without any explicit save step.
            MapMakerMapFile file = Utils.getInstance().loadMapFile(editor, "Keep", "TiledMapMaker");
            assertArrayEquals(grid.getData(), file.getData());
            assertArrayEquals(grid.getLabelData(), file.getLabelData());
        }
    }

    /** Answers the screen the editor started last, and gives the intent it was started with. */
    private static Intent answer(Activity editor, Class<?> screen, int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the oldest start that has not been checked yet, so
        // calls must follow the order in which the editor started its screens.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        // receiveResult delivers the code and data to the editor as if the screen had finished,
        // and idling then lets the editor's posted follow-up run.
        shadowOf(editor).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return started.intent;
    }

    @Test
    public void savedMapOpensAgainWithTheSameLevelsItemsGroupsLabelsFogAndTokens() {
        byte[][] saved;
        try (ActivityController<MapMakerMapEditorActivity> controller = open(newMap("Vault"))) {
            MapMakerMapEditorActivity editor = controller.get();
            MapMakerTiledMapView grid = grid(editor);
            // Two tiles of category 9 and one of category 42 fill layer positions 0, 1 and 2, and
            // the third is cast to a map item.
            grid.setTile(editor, (MapMakerTileStruct) MapMakerTileCategories.getCategoryTiles(editor, 9).get(0));
            tap(editor, 1, 1);
            tap(editor, 2, 1);
            grid.setTile(editor, (MapMakerTileStruct) MapMakerTileCategories.getCategoryTiles(editor, 42).get(0));
            tap(editor, 4, 4);
            // The third item is kept so it can be rotated and hidden by its createdId below.
            MapMakerTiledMapItem token = (MapMakerTiledMapItem) layers(editor).getList().get(2);
            token.setRot(45);

            // the two chairs grouped in the layer list
            click(editor.findViewById(android.R.id.content), R.id.adv_map_maker_open_lateral);
            View lateral = editor.findViewById(R.id.adv_map_maker_editor_lateral);
            RecyclerView list = lateral.findViewById(R.id.adv_map_maker_recycler_view);
            // Long-pressing rows 0 and 1 puts both into the multi-selection that the group button
            // acts on.
            longPress(list.findViewHolderForAdapterPosition(0).itemView);
            longPress(list.findViewHolderForAdapterPosition(1).itemView);
            click(lateral, R.id.adv_map_maker_group_ungroup);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.adv_map_maker_rename_edit_text)).setText("Chairs");
            // Confirming the name dialog replaces the two items with one group, so the list drops
            // from three entries to two.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(2, layers(editor).getList().size());
            // the group button divides the group chosen in the list, and no item that is not one
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            assertTrue(lateral.findViewById(R.id.adv_map_maker_group_ungroup).isEnabled());
            shadowOf(Looper.getMainLooper()).idle();
            // Row 1 is the token, a plain item, so choosing it must disable the group button.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertFalse(lateral.findViewById(R.id.adv_map_maker_group_ungroup).isEnabled());

            click(editor.findViewById(R.id.adv_map_maker_editor_right_tools), R.id.adv_map_maker_label);
            tap(editor, 6, 6);
            // Only a title and a labelId come back, so label 1 is stored without party or master
            // text.
            answer(editor, MapMakerCreateLabelActivity.class, Activity.RESULT_OK, new Intent().putExtra("lName", "Hall").putExtra("labelId", "1"));
            // one cell revealed, the token hidden
            grid.setHiddenData(editor, ByteBuffer.allocate(24).putInt(1).putInt(0).putInt(3).putInt(2).putInt(1).putInt(token.createdId).array(), true);

            // The hidden data set just above is six ints, 24 bytes in ByteBuffer's default
            // big-endian order, and its last int is the token's createdId. This snapshot of all
            // four arrays is compared with what the reopened editor loads.
            saved = new byte[][]{grid.getData(), grid.getHiddenData(), grid.getLabelData(), grid.getTokenData()};
            // Back must finish the editor with RESULT_OK, and the reopen below only passes if
            // closing leaves the map written.
            editor.onBackPressed();
            assertTrue(editor.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        }
        // newMap false with the same file and folder makes the editor load the saved map instead
        // of creating one.
        try (ActivityController<MapMakerMapEditorActivity> controller =
                     open(new Intent().putExtra("fName", "Vault").putExtra("folderName", "TiledMapMaker").putExtra("newMap", false))) {
            MapMakerTiledMapView grid = grid(controller.get());
            assertArrayEquals(saved[0], grid.getData());
            assertArrayEquals(saved[1], grid.getHiddenData());
            assertArrayEquals(saved[2], grid.getLabelData());
            assertArrayEquals(saved[3], grid.getTokenData());
            // The group keeps its name through the save and sits first in the layer list.
            assertEquals("Chairs", layers(controller.get()).getList().get(0).name);
            assertEquals("Hall", grid.getLabel("1").title);
        }
    }

    @Test
    public void justPdfAndJustImageExportTheMap() throws Exception {
        // A bare Activity is enough as a context to build and save the map view without the editor
        // screen.
        Activity context = Robolectric.setupActivity(Activity.class);
        MapMakerTiledMapView view = new MapMakerTiledMapView(context);
        // Two levels, 4 by 3 and 3 by 3, let the image export produce one file per level.
        view.createNewDungeon("Atlas", "Top", 4, 3);
        view.addLevel("Bottom", 3, 3);
        MapMakerMapFile map = MapMakerMapFile.newMap("atlas", "Atlas", "Ann", "en", 116, "1.1.6",
                view.getData(), view.getHiddenData(), view.getLabelData(), view.getTokenData());
        Utils.getInstance().saveMapFile(context, "atlas", map.prepareSaveFileData(), "TiledMapMaker");
        ArrayList<ByteArrayOutputStream> outputs = new ArrayList<>();
        // Each of the three Downloads ids gets a supplier that records the stream it hands out, so
        // outputs holds the written files in the order they were opened.
        for (int id = 1; id <= 3; id++) {
            shadowOf(context.getContentResolver()).registerOutputStreamSupplier(
                    Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + id), () -> {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        outputs.add(out);
                        return out;
                    });
        }

        Intent export = new Intent().putExtra("fName", "atlas").putExtra("folderName", "TiledMapMaker");
        // justPDF alone must produce one stream, and the text of its first page must contain the
        // map name.
        exportWith(new Intent(export).putExtra("justPDF", true));
        assertEquals(1, outputs.size());
        PdfReader pdf = new PdfReader(outputs.get(0).toByteArray());
        assertTrue(new PdfTextExtractor(pdf).getTextFromPage(1).contains("Atlas"));

        exportWith(new Intent(export).putExtra("justImage", true));
        // Inserts are recorded across both exports, so index 0 belongs to the PDF and indexes 1
        // and 2 to the level images. Each image is named as map name, underscore, level name.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(3, outputs.size());
        assertEquals("Atlas_Top.jpeg", inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Atlas_Bottom.jpeg", inserts.get(2).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        for (int i = 1; i <= 2; i++) {
            byte[] jpeg = outputs.get(i).toByteArray();
            // The first two bytes of each image must be 0xFF 0xD8, the JPEG start-of-image marker.
            assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        }
    }

    private static void exportWith(Intent intent) {
        // open returns once there is a level or the activity is finishing. Waiting for finishing
        // makes sure the export has ended before the result code is read.
        try (ActivityController<MapMakerMapEditorActivity> controller = open(intent)) {
            waitFor(() -> controller.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        }
    }
}

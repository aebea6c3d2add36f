package com.cytevo.tiledmapmaker.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.activities.MapMakerMapEditorActivity;
import com.cytevo.tiledmapmaker.activities.MapViewActivity;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Maps of the old data versions open in the editor (and the viewer) as version 18, with their tiles, labels, fog
 * and tokens; a newer version is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MapConversionTest {

    // fog: cell (2,3) of level 1 revealed, the barrel (createdId 4) hidden
    private static final byte[] HIDDEN = ByteBuffer.allocate(24).putInt(1).putInt(1).putInt(2).putInt(3).putInt(1).putInt(4).array();
    private static final byte[] LABELS = bytes(1, "1", "Gate", "A door", "Trapped");

    private Activity activity;
    private Class<? extends Activity> screen = MapMakerMapEditorActivity.class;

    private static void put(ByteBuffer b, Object... fields) {
        for (Object f : fields) {
            if (f instanceof Float) b.putFloat((Float) f);
            else if (f instanceof String) b.putInt(((String) f).getBytes(StandardCharsets.UTF_8).length).put(((String) f).getBytes(StandardCharsets.UTF_8));
            else b.putInt((Integer) f);
        }
    }

    private static byte[] bytes(Object... fields) {
        ByteBuffer b = ByteBuffer.allocate(4096);
        put(b, fields);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void item(ByteBuffer b, int v, boolean tagged, int label, int id, String str, float x, float y) {
        if (v == 10) { // tile cell, label, rot, centre and anchor, size, id, hideToParty, name without its prefix
            put(b, (int) x, (int) y, label, 0, 0f, 0f, .5f, .5f, 1, 1, id, 0, str.substring("adv_map_maker_".length()));
            return;
        }
        if (tagged) put(b, 1);
        put(b, label, 0, 1, 1, -1, id, 0, 0); // label rot tw th groupId createdId centerType unused
        int token = str.endsWith("guard") ? 1 : 0;
        if (v == 12) put(b, 45, 1); // stepSize, pivot mode
        else if (v <= 14) put(b, 45, 1, token, 0, -1); // … isToken resId groupResId
        else put(b, token, 0, -1);
        if (v == 17) put(b, 255); // alpha
        put(b, 0f, 0f, x, y);
        if (v >= 15) put(b, .5f, .5f, 1f, 1f);
        put(b, str, "");
    }

    /**
     * Map data of version v as its converter reads it: level 1 "Hall" with a floor tile, a chair
     * with label 1 and a guard token (from 12 on inside a group); level 2 "Cellar" with a barrel.
     */
    private static byte[] mapData(int v) {
        ByteBuffer b = ByteBuffer.allocate(4096);
        put(b, v, "Old keep", 2, 1, 10, 8, "Hall", 2, 6, 6, "Cellar", 3, 2, 1, 3); // level 1: 3 entries (v10: in layer 0 of 12)
        item(b, v, true, -1, 1, "adv_map_maker_floor_stone", 2, 3);
        item(b, v, true, 1, 2, "adv_map_maker_chair", 4, 4);
        if (v == 10) {
            item(b, v, true, -1, 3, "adv_map_maker_guard", 5, 5);
            put(b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        } else {
            // a group two tiles wide: its pivot is the middle of its first tile (in 14 from pivot mode 0)
            put(b, 0, "Guards", 0, 7);
            if (v <= 14) put(b, 45, 0, 5f, 5f, 2); // stepSize, pivot mode, x y, children
            else if (v == 15) put(b, 9, 5f, 5f, .25f, .5f, 1f, 1f, 2);
            else put(b, 9, 255, 5f, 5f, .25f, .5f, 1f, 1f, 2);
            item(b, v, v >= 15, -1, 3, "adv_map_maker_guard", 5, 5);
            item(b, v, v >= 15, -1, 5, "adv_map_maker_stool", 6, 5);
        }
        put(b, 2, 1);
        item(b, v, true, -1, 4, "adv_map_maker_barrel", 1, 1);
        if (v == 10) put(b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        return Arrays.copyOf(b.array(), b.position());
    }

    /**
     * Saves the map as the app does, opens it in the editor or the viewer as the home list does and
     * waits for the screen's answer: the dialog it shows, or null once the map is shown.
     */
    private AlertDialog open(byte[] data) throws InterruptedException {
        Context c = ApplicationProvider.getApplicationContext();
        MapMakerMapFile map = MapMakerMapFile.newMap("old", "Old keep", "Ann", "en", 116, "1.1.6", data, HIDDEN, LABELS, null);
        assertTrue(Utils.getInstance().saveMapFile(c, "old", map.prepareSaveFileData(), "TiledMapMaker"));
        Intent intent = new Intent(c, screen).putExtra("fName", "old").putExtra("folderName", "TiledMapMaker")
                .putExtra("hasFogWar", true).putExtra("canWrite", true);
        activity = Robolectric.buildActivity(screen, intent).setup().get();
        MapMakerTiledMapView grid = grid();
        String warning = activity.getString(R.string.adv_map_maker_warning);
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Dialog d : ShadowDialog.getShownDialogs()) { // the screen's warning, not a tutorial
                TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
                if (d.isShowing() && title != null && warning.contentEquals(title.getText())) return (AlertDialog) d;
            }
            if (grid.getCurrentLevel() != null) return null;
        }
        fail("the map never opened");
        return null;
    }

    private MapMakerTiledMapView grid() {
        return activity.findViewById(R.id.adv_map_maker_gridImageView);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Opens a map of version v; 10 to 14 ask first and are accepted, 15 to 17 convert silently.
     * Then checks the loaded map.
     */
    private void opensAsVersion18(int v) throws InterruptedException {
        AlertDialog dialog = open(mapData(v));
        if (v < 15) {
            assertNotNull(dialog);
            assertEquals(activity.getString(R.string.adv_map_maker_upper_dungeon_version), message(dialog));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            assertNull(dialog);
        }
        MapMakerTiledMapView grid = grid();
        assertEquals(18, grid.getCurrentMapVersion());
        assertEquals("Old keep", grid.getDungeonName());
        assertEquals("Old keep", ((TextView) activity.findViewById(R.id.adv_map_maker_title)).getText().toString());
        assertEquals("Hall", grid.getCurrentLevelName());
        StringBuilder levels = new StringBuilder();
        grid.getLevelData().forEach(l -> levels.append(l.id).append(' ').append(l.name).append(' ').append(l.tile_w).append('x').append(l.tile_h).append(';'));
        assertEquals("1 Hall 10x8;2 Cellar 6x6;", levels.toString());

        MapMakerTiledMapItem floor = (MapMakerTiledMapItem) grid.getItem(1);
        assertEquals("adv_map_maker_floor_stone", floor.strId);
        assertEquals(2 * 50f, floor.getX(), .01f);
        assertEquals(3 * 50f, floor.getY(), .01f);
        assertEquals(1, ((MapMakerTiledMapItem) grid.getItem(2)).label);
        assertEquals("adv_map_maker_barrel", ((MapMakerTiledMapItem) grid.getItem(4)).strId);
        // the guard is a token (from the catalogue for 10 and 12), visible at its place
        ByteBuffer tokens = ByteBuffer.wrap(grid.getTokenData());
        assertEquals(Arrays.asList(1, 3, 0, 5f, 5f, 1),
                Arrays.asList(tokens.getInt(), tokens.getInt(), tokens.getInt(), tokens.getFloat(), tokens.getFloat(), tokens.getInt()));

        MapMakerDrawItem group = null; // renumbered by the converters
        for (int id = 5; id < 20; id++) if (grid.getItem(id) instanceof MapMakerTiledMapGroup) group = grid.getItem(id);
        if (v > 10) assertEquals(Arrays.asList(.25f, .5f), Arrays.asList(group.getPivotX(), group.getPivotY()));
        assertEquals("Gate", grid.getLabel("1").title);
        assertArrayEquals(HIDDEN, grid.getHiddenData());
    }

    @Test
    public void version10() throws InterruptedException {
        opensAsVersion18(10);
    }

    @Test
    public void version12() throws InterruptedException {
        opensAsVersion18(12);
    }

    @Test
    public void version13() throws InterruptedException {
        opensAsVersion18(13);
    }

    @Test
    public void version14() throws InterruptedException {
        opensAsVersion18(14);
    }

    @Test
    public void version15() throws InterruptedException {
        opensAsVersion18(15);
    }

    @Test
    public void version17() throws InterruptedException {
        opensAsVersion18(17);
    }

    @Test
    public void version14InTheViewer() throws InterruptedException {
        screen = MapViewActivity.class;
        opensAsVersion18(14);
    }

    @Test
    public void versionAbove18IsRefusedWithItsMessage() throws InterruptedException {
        AlertDialog dialog = open(bytes(19, "New keep", 0, 0, 0, 0));
        assertEquals(activity.getString(R.string.adv_map_maker_lower_dungeon_version), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}

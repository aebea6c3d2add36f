/*
 * Checks under Robolectric that each category id in IDS yields at least one tile and that every
 * tile's drawables decode: its drawableId, its name, and the _br variant for brushes or the _45
 * and _end variants for walls. Groups are opened into their member tiles, and at least one group
 * must turn up somewhere. The flat list from getWholeList must then hold exactly as many entries
 * as were counted, none of them a group.
 */
package com.cytevo.tiledmapmaker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.test.core.app.ApplicationProvider;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.items.MapMakerTileBase;
import com.cytevo.tiledmapmaker.items.MapMakerTileGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapMakerTileCategoriesTest {
    /** The ids Utils.getCategory asks for. */
    private static final int[] IDS = {0, 2, 3, 4, 5, 6, 7, 8, 12, 9, 10, 11, 13, 15, 14, 16, 17, 18, 20, 21, 22, 23, 24,
            42, 28, 31, 36, 38, 35, 37, 34, 39, 29, 40, 33, 32, 43, 26, 30, 27, 41, 25};

    private final Context c = ApplicationProvider.getApplicationContext();

    /**
     * getIdentifier gives 0 for a name with no drawable, so the id check fails with the name as
     * its message before any decode is tried.
     */
    private void decodes(String name) {
        int id = c.getResources().getIdentifier(name, "drawable", c.getPackageName());
        assertTrue(name, id > 0);
        assertNotNull(name, BitmapFactory.decodeResource(c.getResources(), id));
    }

    @Test
    public void everyCategoryHasTilesWhoseBitmapsDecode() {
        // the grid's width is the map view's tile size
        Bitmap grid = BitmapFactory.decodeResource(c.getResources(), R.drawable.adv_map_maker_squared_grid);
        assertEquals(50, grid.getWidth());

        // Counts single tiles over all categories, so the categories together must yield exactly
        // as many tiles as the flat list holds.
        int count = 0;
        boolean group = false;
        for (int id : IDS) {
            ArrayList<MapMakerTileStruct> tiles = new ArrayList<>();
            for (MapMakerTileBase base : MapMakerTileCategories.getCategoryTiles(c, id)) {
                if (base instanceof MapMakerTileGroup) {
                    group = true;
                    // A group adds its members rather than itself, which is why the flat list may
                    // contain no groups.
                    tiles.addAll(((MapMakerTileGroup) base).tileGroup);
                } else {
                    tiles.add((MapMakerTileStruct) base);
                }
            }
            // The id goes into the message so that an empty category is named when it fails.
            assertFalse("category " + id, tiles.isEmpty());
            for (MapMakerTileStruct t : tiles) {
                assertNotNull(BitmapFactory.decodeResource(c.getResources(), t.drawableId));
                decodes(t.tileName);
                if (t.type == MapMakerTileStruct.TYPE_BRUSH) decodes(t.tileName + "_br");
                // A wall named w needs w_45 and w_end as well as w itself.
                if (t.type == MapMakerTileStruct.TYPE_WALL) {
                    decodes(t.tileName + "_45");
                    decodes(t.tileName + "_end");
                }
                count++;
            }
        }
        assertTrue(group);
        // the converters look tiles up by name in the flat list
        ArrayList<MapMakerTileBase> whole = MapMakerTileCategories.getWholeList(c);
        assertEquals(count, whole.size());
        for (MapMakerTileBase base : whole) assertTrue(base instanceof MapMakerTileStruct);
    }
}

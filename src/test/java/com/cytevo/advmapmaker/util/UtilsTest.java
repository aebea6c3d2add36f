package com.cytevo.advmapmaker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.cytevo.advmapmaker.items.MapMakerMapFile;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void savedMapLoadsBackAndRenamesAreFree() {
        Context c = ApplicationProvider.getApplicationContext();
        Utils utils = Utils.getInstance();
        MapMakerMapFile map = MapMakerMapFile.newMap("keep", "Keep", null, "en", 1, "1.1.6", new byte[]{0, 0, 0, 18}, null, null, null);

        assertTrue(utils.saveMapFile(c, map.getFileName(), map.prepareSaveFileData(), null));
        File maps = new File(new File(c.getExternalFilesDir(null), "TiledMapMaker"), "Maps");
        assertTrue(new File(maps, "keep.tmm").isFile());
        MapMakerMapFile back = utils.loadMapFile(c, "keep", "TiledMapMaker");
        assertEquals("Keep", back.getName());
        assertArrayEquals(new byte[]{0, 0, 0, 18}, back.getData());
        assertNull(utils.loadMapFile(c, "missing", "TiledMapMaker"));
        assertFalse(utils.saveMapFile(c, "../outside", new byte[1], "TiledMapMaker"));

        assertTrue(utils.saveMapFile(c, "Keep", new byte[1], "TiledMapMaker", true));
        assertTrue(new File(new File(new File(c.getExternalFilesDir(null), "TiledMapMaker"), "Share"), "Keep.tmm").isFile());

        // MainActivity renames an import until the name is free: each call must give a new name
        Set<String> names = new HashSet<>();
        names.add(map.getFileName());
        for (int i = 0; i < 3; i++) {
            map.changeFileName();
            assertTrue(names.add(map.getFileName()));
            assertFalse(new File(maps, map.getFileName() + ".tmm").exists());
        }
        assertEquals(map.getFileName(), MapMakerMapFile.create(map.prepareSaveFileData()).getFileName());

        assertTrue(utils.mustConvertIt(10) && utils.mustConvertIt(17));
        assertFalse(utils.mustConvertIt(9) || utils.mustConvertIt(18));
    }
}

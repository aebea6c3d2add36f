package com.cytevo.advmapmaker.items;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MapMakerMapFileTest {

    private static MapMakerMapFile map() {
        MapMakerMapFile map = MapMakerMapFile.newMap("cave", "Dark Cave", "Ann", "it", 116, "1.1.6",
                new byte[]{0, 0, 0, 18, 1}, new byte[]{2}, new byte[]{0, 0, 0, 0}, new byte[0]);
        map.setShortDesc("Wet");
        map.setParseObjectId("obj1");
        map.setParseOwnerObjectId("user1");
        return map;
    }

    @Test
    public void savedBytesGiveTheSameMapAndBrokenBytesGiveNull() {
        byte[] saved = map().prepareSaveFileData();
        MapMakerMapFile back = MapMakerMapFile.create(saved);
        assertEquals(Arrays.asList("cave", "Dark Cave", "Ann", "Wet", null, "it", "obj1", "user1", 1, 116, "1.1.6"),
                Arrays.asList(back.getFileName(), back.getName(), back.getAuthor(), back.getShortDesc(), back.getLongDesc(),
                        back.getLanguage(), back.getParseObjectId(), back.getParseOwnerObjectId(), back.getMapVersion(),
                        back.getEditorNumVersion(), back.getEditorVersion()));
        assertArrayEquals(new byte[]{0, 0, 0, 18, 1}, back.getData());
        assertArrayEquals(new byte[]{2}, back.getHiddenData());
        assertArrayEquals(new byte[]{0, 0, 0, 0}, back.getLabelData());
        assertArrayEquals(new byte[0], back.getTokenData());

        // the upload keeps the ids that link a download to its gallery row, not the session state
        MapMakerMapFile upload = MapMakerMapFile.create(map().prepareSaveFileUploadData());
        assertEquals("obj1", upload.getParseObjectId());
        assertEquals("user1", upload.getParseOwnerObjectId());
        assertNull(upload.getHiddenData());

        assertNull(MapMakerMapFile.create(new byte[0]));
        assertNull(MapMakerMapFile.create(Arrays.copyOf(saved, saved.length - 1)));
        assertNull(MapMakerMapFile.create(Arrays.copyOf(saved, saved.length + 1)));
        assertNull(MapMakerMapFile.create("PK\u0003\u0004 not a map at all".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void updateRulesAndLabelBytes() {
        MapMakerMapFile map = map();
        assertFalse(map.gotUpdate() || map.canSendUpdate() || map.isUpdateAvailable());
        assertTrue(map.checkUpdate(2));
        assertFalse(map.checkUpdate(1));

        map.progressUpdate(); // local version 2
        map.setUpdateCheck(1, "user1");
        assertTrue(map.gotUpdate() && map.canSendUpdate());
        assertFalse(map.isUpdateAvailable());
        map.setUpdateCheck(1, "someoneElse");
        assertFalse(map.canSendUpdate());
        map.setUpdateCheck(3, "user1");
        assertTrue(map.isUpdateAvailable());
        assertFalse(map.canSendUpdate());
        // the home list takes the server owner as the map's owner
        map.setUpdate(4.5, 7, 1, "user2");
        assertEquals("user2", map.getParseOwnerObjectId());
        assertTrue(map.canSendUpdate());

        // labels in the map view's own layout: count, then id, title, party and master text
        MapMakerLabelItem label = new MapMakerLabelItem();
        label.id = "3";
        label.title = "Door";
        map.updateLabels(new ArrayList<>(Arrays.asList(label)));
        ByteBuffer expected = ByteBuffer.allocate(4 + 4 + 1 + 4 + 4 + 4 + 4);
        expected.putInt(1).putInt(1).put((byte) '3').putInt(4).put("Door".getBytes(StandardCharsets.UTF_8)).putInt(0).putInt(0);
        assertArrayEquals(expected.array(), map.getLabelData());
    }
}

package com.cytevo.tiledmapmaker.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Rewrites a version-13 dungeon buffer as a version-14 buffer. Field order in prepareData mirrors
 * the read order in convert, and a change to one must be matched in the other.
 */
public class ConvertFrom13 extends Converter {

    private String dungeonName;

    private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<>();

    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();

    private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();

    private final ArrayList<String> hiddenList = new ArrayList<>();

    private int levelCount = 0;

    private byte[] convertedArr;

    /**
     * Null until convert has finished without throwing.
     */
    public byte[] getConvertedArr() {
        return this.convertedArr;
    }

    /**
     * Keeps stepSize and current_pivot from the input so prepareData can write them back
     * unchanged.
     */
    private class SaveItem extends  MapMakerTiledMapItem{

        int stepSize;
        int current_pivot;
    }

    private class SaveGroup extends MapMakerTiledMapGroup {

        int stepSize;
        int current_pivot;
    }

    /**
     * Always returns 0; a truncated or corrupt buffer surfaces as a BufferUnderflowException from
     * the reads. Mutates the caller's bitmapMap (as a cache) and labelIds (adds free label ids,
     * then sorts).
     */
    public int convert(Context context, byte[] data, HashMap<String, Bitmap> bitmapMap, ArrayList<Integer> labelIds) {

        convertTimeStart();

        ByteBuffer buf = ByteBuffer.wrap(data);

        // The input version int is skipped; the output is always stamped 14 in prepareData.
        buf.getInt();
        int nameLength = buf.getInt();
        byte[] name_byte = readBytes(buf, nameLength);
        this.dungeonName = new String(name_byte, StandardCharsets.UTF_8);
        int levelListSize = buf.getInt();
        this.levelList = new ArrayList<>();

        for (int i = 0; i < levelListSize; i++) {
            MapMakerDungeonLevel dungeonLevel = new MapMakerDungeonLevel();

            dungeonLevel.id = buf.getInt();
            dungeonLevel.tile_w = buf.getInt();
            dungeonLevel.tile_h = buf.getInt();


            nameLength = buf.getInt();
            byte[] floor_name_byte = readBytes(buf, nameLength);
            dungeonLevel.name = new String(floor_name_byte, StandardCharsets.UTF_8);
            levelList.add(dungeonLevel);
        }

        // Read separately from levelListSize and written back as-is; the two are not reconciled.
        this.levelCount = buf.getInt();

        tileListMap = new HashMap<>();
        ArrayList<Integer> currentLabels = new ArrayList<>();
        int biggestLabel = -1;

        int tileListMapKeySize = buf.getInt();
        for(int i=0; i<tileListMapKeySize; i++) {

            int tl = buf.getInt();
            ArrayList<MapMakerDrawItem> listArr = new ArrayList<>();

            int listArrSize = buf.getInt();
            if(listArrSize > 0) {
                for (int ii = 0; ii < listArrSize; ii++) {

                    // 0 marks a group; any other value is read as a single item, and single items
                    // are always written back with 1.
                    int ISGROUP = buf.getInt();
                    SaveGroup g;
                    SaveItem i_temp;

                    if (ISGROUP == 0) {
                        g = new SaveGroup();

                        int stringLength = buf.getInt();
                        if(stringLength > 0) {
                            byte[] groupitem = readBytes(buf, stringLength);
                            g.name = new String(groupitem, StandardCharsets.UTF_8);
                        }

                        g.setRot(buf.getInt());
                        g.groupId = buf.getInt();
                        g.stepSize = buf.getInt();
                        g.current_pivot = buf.getInt();

                        // Positions are stored scaled down by TILE_SIZE; prepareData divides by
                        // TILE_SIZE again, so a stored 1.5 round-trips as 1.5 up to float
                        // rounding.
                        g.setX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        g.setY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);

                        int groupListSize = buf.getInt();
                        for (int iii = 0; iii < groupListSize; iii++) {

                            i_temp = new SaveItem();
                            i_temp.label = buf.getInt();
                            // -1 marks an item without a label; only labelled items count toward
                            // the free-label scan and start with a TILE_SIZE by TILE_SIZE bitmap
                            // size.
                            if (i_temp.label != -1) {

                                currentLabels.add(i_temp.label);
                                if (i_temp.label > biggestLabel) {
                                    biggestLabel = i_temp.label;
                                }
                                i_temp.bSizeW = MapMakerTiledMapView.TILE_SIZE;
                                i_temp.bSizeH = MapMakerTiledMapView.TILE_SIZE;
                            }

                            i_temp.setRot(buf.getInt());
                            i_temp.tw = buf.getInt();
                            i_temp.th = buf.getInt();
                            i_temp.groupId = buf.getInt();
                            i_temp.createdId = buf.getInt();

                            i_temp.centerType = buf.getInt();
                            // This int is discarded and written back as 0.
                            buf.getInt();
                            i_temp.stepSize = buf.getInt();
                            i_temp.current_pivot = buf.getInt();
                            i_temp.isToken = buf.getInt();

                            i_temp.resId = buf.getInt();
                            i_temp.groupResId = buf.getInt();

                            i_temp.setOffX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                            i_temp.setOffY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                            // The third and fourth floats land in X and Y, and are written back
                            // from getX and getY in the same slots.
                            float sizeW = buf.getFloat() * MapMakerTiledMapView.TILE_SIZE;
                            float sizeH = buf.getFloat() * MapMakerTiledMapView.TILE_SIZE;
                            i_temp.setX(sizeW);
                            i_temp.setY(sizeH);

                            // Set only when an unlabelled item's image fails to load, so that item
                            // is left out of the output.
                            boolean passMe = false;
                            stringLength = buf.getInt();
                            // A length of 0 means no strId; a negative length makes readBytes
                            // throw.
                            if (stringLength != 0) {

                                byte[] gitem = readBytes(buf, stringLength);
                                i_temp.strId = new String(gitem, StandardCharsets.UTF_8);

                                // Unlabelled items have their strId passed through stepBackToken
                                // before lookup, so the bitmap cache is keyed by the converted id.
                                if(i_temp.label == -1){
                                    i_temp.strId = stepBackToken(i_temp.strId);
                                }

                                // Any throwable lands in the catch, including a null bitmap from
                                // the map or from BitmapFactory, which returns null when it cannot
                                // decode. A labelled item then keeps its TILE_SIZE sizes.
                                try {
                                    Bitmap b;
                                    if (bitmapMap.containsKey(i_temp.strId)) {
                                        b = bitmapMap.get(i_temp.strId);
                                    } else {
                                        b = BitmapFactory.decodeResource(context.getResources(), Utils.getInstance().getResourceId(context, i_temp.strId, "drawable"));
                                        bitmapMap.put(i_temp.strId, b);
                                    }
                                    i_temp.bSizeW = b.getWidth();
                                    i_temp.bSizeH = b.getHeight();
                                } catch (Throwable t) {
                                    // A token whose image can't be loaded is dropped.
                                    if(i_temp.label == -1){
                                        passMe = true;
                                    }

                                    t.printStackTrace();
                                }
                            }

                            stringLength = buf.getInt();
                            if (stringLength != 0) {
                                byte[] gitem = readBytes(buf, stringLength);
                                i_temp.name = new String(gitem, StandardCharsets.UTF_8);
                            }

                            // Skipping the item here is safe for the output count, because
                            // prepareData writes getGroupList().size() rather than the count that
                            // was read.
                            if (!passMe) {
                                g.getGroupList().add(i_temp);
                            }
                        }

                        listArr.add(g);

                    } else {
                        boolean passMe = false;
                        i_temp = new SaveItem();
                        i_temp.label = buf.getInt();

                        if (i_temp.label != -1) {

                            currentLabels.add(i_temp.label);
                            if (i_temp.label > biggestLabel) {
                                biggestLabel = i_temp.label;
                            }
                            i_temp.bSizeW = MapMakerTiledMapView.TILE_SIZE;
                            i_temp.bSizeH = MapMakerTiledMapView.TILE_SIZE;
                        }

                        i_temp.setRot(buf.getInt());
                        i_temp.tw = buf.getInt();
                        i_temp.th = buf.getInt();
                        i_temp.groupId = buf.getInt();
                        i_temp.createdId = buf.getInt();

                        i_temp.centerType = buf.getInt();
                        buf.getInt();

                        i_temp.stepSize = buf.getInt();
                        i_temp.current_pivot = buf.getInt();
                        i_temp.isToken = buf.getInt();

                        i_temp.resId = buf.getInt();
                        i_temp.groupResId = buf.getInt();

                        i_temp.setOffX(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        i_temp.setOffY(buf.getFloat() * MapMakerTiledMapView.TILE_SIZE);
                        float sizeW = buf.getFloat() * MapMakerTiledMapView.TILE_SIZE;
                        float sizeH = buf.getFloat() * MapMakerTiledMapView.TILE_SIZE;
                        i_temp.setX(sizeW);
                        i_temp.setY(sizeH);

                        int stringLength = buf.getInt();
                        if (stringLength != 0) {
                            byte[] gitem = readBytes(buf, stringLength);
                            i_temp.strId = new String(gitem, StandardCharsets.UTF_8);

                            if(i_temp.label == -1){
                                i_temp.strId = stepBackToken(i_temp.strId);
                            }

                            try {
                                Bitmap b;
                                if (bitmapMap.containsKey(i_temp.strId)) {
                                    b = bitmapMap.get(i_temp.strId);
                                } else {
                                    b = BitmapFactory.decodeResource(context.getResources(), Utils.getInstance().getResourceId(context, i_temp.strId, "drawable"));
                                    bitmapMap.put(i_temp.strId, b);
                                }
                                bitmapMap.put(i_temp.strId, b);
                                i_temp.bSizeW = b.getWidth();
                                i_temp.bSizeH = b.getHeight();
                            } catch (Throwable t) {
                                // A token whose image can't be loaded is dropped.
                                if(i_temp.label == -1){
                                    passMe = true;
                                }

                                t.printStackTrace();
                            }
                        }

                        stringLength = buf.getInt();
                        if (stringLength != 0) {
                            byte[] gitem = readBytes(buf, stringLength);
                            i_temp.name = new String(gitem, StandardCharsets.UTF_8);
                        }

                        // Dropped items shrink listArr, and prepareData writes listArr.size(), so
                        // the written count matches the entries.
                        if(!passMe) {
                            listArr.add(i_temp);
                        }
                    }
                }
            }
            // A duplicate tl key replaces the earlier list; the output then has one fewer list.
            tileListMap.put(tl, listArr);
        }

        // Collects unused labels strictly between 0 and biggestLabel. For example, labels {1, 4}
        // add 2 and 3 if labelIds lacks them. With no labelled items, biggestLabel stays -1 and
        // nothing is added.
        for(int i = 1; i< biggestLabel; i++){
            boolean found = false;
            for(Integer label : currentLabels){
                if(label == i){
                    found = true;
                }
            }
            if(!found && !labelIds.contains(i)){
                labelIds.add(i);
            }
        }

        // The list is sorted after the additions, so callers see it ordered by LabelComparator.
        Collections.sort(labelIds, new MapMakerTiledMapView.LabelComparator());


        this.convertedArr = prepareData();

        convertTimeEnd(13);
        return 0;
    }

    /**
     * Checks the length before allocating, so a negative or oversized length throws instead of
     * creating a huge array or reading past the end.
     */
    private static byte[] readBytes(ByteBuffer buf, int length) {
        if (length < 0 || length > buf.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return bytes;
    }

    /**
     * Computes the exact byte size first and then writes into a buffer of that size. Any write not
     * counted in the size pass throws BufferOverflowException, and any over-count leaves trailing
     * zero bytes.
     */
    private byte[] prepareData() {

        byte[] name_byte = dungeonName.getBytes(StandardCharsets.UTF_8);

        // version, name length, name, level count
        int size = name_byte.length + 12;
        // Per level: id, tile_w, tile_h and the name length are 16 bytes, plus the UTF-8 name
        // bytes.
        for (MapMakerDungeonLevel dungeonLevel : levelList) {
            size += 16;
            size += dungeonLevel.name.getBytes(StandardCharsets.UTF_8).length;
        }
        // levelCount.
        size += 4;
        // Number of tl keys.
        size += 4;

        for (Integer tl : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> listArr = tileListMap.get(tl);
            // tl and the list size, then 4 more per entry for the group/item flag.
            size += 4;
            size += 4;
            if (listArr.size() > 0) {
                for (MapMakerDrawItem drawItem : listArr) {
                    size += 4;
                    if (drawItem instanceof SaveGroup) {
                        SaveGroup g = (SaveGroup) drawItem;
                        size += 4;
                        if (g.name != null) {
                            size += g.name.getBytes(StandardCharsets.UTF_8).length;
                        }
                        // rot, groupId, stepSize and current_pivot.
                        size += 16;
                        // X and Y floats plus the group list size.
                        size += 8 + 4;
                        for (MapMakerDrawItem groupItem : g.getGroupList()) {
                            MapMakerTiledMapItem i_temp = (MapMakerTiledMapItem) groupItem;
                            // 13 ints (52) plus 4 floats (16) plus the strId and name length ints
                            // (8) make 76. For example, an item with strId "ab" and a null name
                            // takes 4 + 76 + 2 = 82 bytes at top level.
                            size += 76;
                            if (i_temp.strId != null) {
                                size += i_temp.strId.getBytes(StandardCharsets.UTF_8).length;
                            }
                            if (i_temp.name != null) {
                                size += i_temp.name.getBytes(StandardCharsets.UTF_8).length;
                            }
                        }
                        continue;
                    }
                    SaveItem i_temp = (SaveItem) drawItem;
                    size += 76;
                    if (i_temp.strId != null) {
                        size += i_temp.strId.getBytes(StandardCharsets.UTF_8).length;
                    }
                    if (i_temp.name != null) {
                        size += i_temp.name.getBytes(StandardCharsets.UTF_8).length;
                    }
                }
            }
        }

        // ByteBuffer is big-endian by default, the same as the wrap in convert, so values
        // round-trip byte for byte.
        ByteBuffer buf = ByteBuffer.allocate(size);
        // The version tag for the converted format.
        buf.putInt(14);
        int levelListSize = levelList.size();
        buf.putInt(name_byte.length);
        buf.put(name_byte);
        buf.putInt(levelListSize);
        for (MapMakerDungeonLevel dungeonLevel : levelList) {
            buf.putInt(dungeonLevel.id);
            buf.putInt(dungeonLevel.tile_w);
            buf.putInt(dungeonLevel.tile_h);
            byte[] floor_name_byte = dungeonLevel.name.getBytes(StandardCharsets.UTF_8);
            buf.putInt(floor_name_byte.length);
            buf.put(floor_name_byte);
        }

        buf.putInt(levelCount);
        buf.putInt(tileListMap.keySet().size());
        // The keys come in HashMap order, not input order. Both passes iterate the same unmodified
        // map, so the size count still matches.
        for (Integer tl : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> listArr = tileListMap.get(tl);
            buf.putInt(tl.intValue());
            buf.putInt(listArr.size());
            if (listArr.size() > 0) {
                for (MapMakerDrawItem drawItem : listArr) {
                    if (drawItem instanceof MapMakerTiledMapGroup) {
                        buf.putInt(0);
                        SaveGroup g = (SaveGroup) drawItem;
                        // A null name is written as length 0, which convert reads back as no name.
                        if (g.name != null) {
                            byte[] gitem = g.name.getBytes(StandardCharsets.UTF_8);
                            buf.putInt(gitem.length);
                            buf.put(gitem);
                        } else {
                            buf.putInt(0);
                        }
                        buf.putInt(g.getRot());
                        buf.putInt(g.groupId);
                        buf.putInt(g.stepSize);
                        buf.putInt(g.current_pivot);
                        buf.putFloat(g.getX() / MapMakerTiledMapView.TILE_SIZE);
                        buf.putFloat(g.getY() / MapMakerTiledMapView.TILE_SIZE);
                        buf.putInt(g.getGroupList().size());
                        for (MapMakerDrawItem groupItem : g.getGroupList()) {
                            MapMakerTiledMapItem i_temp = (MapMakerTiledMapItem) groupItem;
                            buf.putInt(i_temp.label);
                            buf.putInt(i_temp.getRot());
                            buf.putInt(i_temp.tw);
                            buf.putInt(i_temp.th);
                            buf.putInt(i_temp.groupId);
                            buf.putInt(i_temp.createdId);
                            buf.putInt(i_temp.centerType);
                            // The placeholder for the int that convert discards.
                            buf.putInt(0);
                            SaveItem saveItem = (SaveItem) i_temp;
                            buf.putInt(saveItem.stepSize);
                            buf.putInt(saveItem.current_pivot);
                            buf.putInt(i_temp.isToken);
                            buf.putInt(i_temp.resId);
                            buf.putInt(i_temp.groupResId);
                            buf.putFloat(i_temp.getOffX() / MapMakerTiledMapView.TILE_SIZE);
                            buf.putFloat(i_temp.getOffY() / MapMakerTiledMapView.TILE_SIZE);
                            buf.putFloat(i_temp.getX() / MapMakerTiledMapView.TILE_SIZE);
                            buf.putFloat(i_temp.getY() / MapMakerTiledMapView.TILE_SIZE);
                            if (i_temp.strId != null) {
                                byte[] gitem = i_temp.strId.getBytes(StandardCharsets.UTF_8);
                                buf.putInt(gitem.length);
                                buf.put(gitem);
                            } else {
                                buf.putInt(0);
                            }
                            if (i_temp.name != null) {
                                byte[] gitem = i_temp.name.getBytes(StandardCharsets.UTF_8);
                                buf.putInt(gitem.length);
                                buf.put(gitem);
                                // Skips the zero length written for a null name.
                                continue;
                            }
                            buf.putInt(0);
                        }
                        continue;
                    }
                    SaveItem i_temp = (SaveItem) drawItem;
                    buf.putInt(1);
                    buf.putInt(i_temp.label);
                    buf.putInt(i_temp.getRot());
                    buf.putInt(i_temp.tw);
                    buf.putInt(i_temp.th);
                    buf.putInt(i_temp.groupId);
                    buf.putInt(i_temp.createdId);
                    buf.putInt(i_temp.centerType);
                    buf.putInt(0);
                    buf.putInt(i_temp.stepSize);
                    buf.putInt(i_temp.current_pivot);
                    buf.putInt(i_temp.isToken);
                    buf.putInt(i_temp.resId);
                    buf.putInt(i_temp.groupResId);
                    buf.putFloat(i_temp.getOffX() / MapMakerTiledMapView.TILE_SIZE);
                    buf.putFloat(i_temp.getOffY() / MapMakerTiledMapView.TILE_SIZE);
                    buf.putFloat(i_temp.getX() / MapMakerTiledMapView.TILE_SIZE);
                    buf.putFloat(i_temp.getY() / MapMakerTiledMapView.TILE_SIZE);
                    if (i_temp.strId != null) {
                        byte[] gitem = i_temp.strId.getBytes(StandardCharsets.UTF_8);
                        buf.putInt(gitem.length);
                        buf.put(gitem);
                    } else {
                        buf.putInt(0);
                    }
                    if (i_temp.name != null) {
                        byte[] gitem = i_temp.name.getBytes(StandardCharsets.UTF_8);
                        buf.putInt(gitem.length);
                        buf.put(gitem);
                        continue;
                    }
                    buf.putInt(0);
                }
            }
        }
        // The buffer is exactly full here when the size pass matches the writes.
        return buf.array();
    }

}

/*
 * Converts a dungeon byte stream of format 15 or 16 into a format 17 byte array, which is kept in
 * convertedArr. convert reads the header and the levels, then each level's draw list through
 * loadItems, which sends each entry to loadItem or, recursively, to loadGroup. While reading, the
 * loaders record every label seen and raise the latestLabel and tilesId fields to the highest
 * label and createdId found. After reading, convert gives top-level groups fresh ids, reports
 * unused labels, and calls prepareData. prepareData sizes the buffer with the getMemoryNeeded
 * methods and then fills it with the saveMemory methods, so those two pairs must agree field for
 * field.
 */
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
 Converter for dungeon data of versions 15 and 16
 */
public class ConvertFrom15or16 extends Converter {

    /**
     * Output of the last convert call; stays null until convert finishes.
     */
    private byte[] convertedArr;
    private String dungeonName;
    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();
    private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<>();
    /**
     * Bitmap cache handed in by convert's caller; loadItem reads from it and adds newly decoded
     * drawables to it, so the caller's map grows.
     */
    private HashMap<String, Bitmap> bitmapMap;

    private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();
    private final ArrayList<String> hiddenList = new ArrayList<>();

    /**
     * Read from the input and written back unchanged; it is separate from levelList.size().
     */
    private int levelCount = 0;

    /**
     * Highest label seen by loadItem; -1 while no labelled item has been read, which keeps
     * convert's unused-label loop from running.
     */
    private int latestLabel = -1;
    /**
     * Highest createdId seen while loading; convert then continues counting from it to number
     * top-level groups.
     */
    private int tilesId = -1;

    public byte[] getConvertedArr() {
        return convertedArr;
    }

    //Unused labels below the highest loaded label are added to labelList
    public int convert(Context ctx, byte[] dungArr, HashMap<String, Bitmap> bmMap, ArrayList<Integer> labelList) {
        // ByteBuffer.wrap reads big-endian, and ByteBuffer.allocate in prepareData writes
        // big-endian, so the output keeps the input's byte order.
        convertTimeStart();
        ByteBuffer byteBuffer = ByteBuffer.wrap(dungArr);
        //version
        byteBuffer.getInt();

        bitmapMap = bmMap;

        // Each string is stored as an int byte length followed by that many UTF-8 bytes; readBytes
        // rejects a negative or oversized length.
        int dungeonNameSize = byteBuffer.getInt();
        byte [] stringArr = readBytes(byteBuffer, dungeonNameSize);
        dungeonName = new String(stringArr, StandardCharsets.UTF_8);

        int levelListSize = byteBuffer.getInt();

        levelList = new ArrayList<>();

        // Each level record is id, tile_w, tile_h and a length-prefixed name, in that order;
        // prepareData writes the same layout back.
        for (int count = 0; count < levelListSize; count++) {
            MapMakerDungeonLevel level = new MapMakerDungeonLevel();
            level.id = byteBuffer.getInt();
            level.tile_w = byteBuffer.getInt();
            level.tile_h = byteBuffer.getInt();
            int strLen = byteBuffer.getInt();
            byte [] strArr = readBytes(byteBuffer, strLen);
            level.name = new String(strArr, StandardCharsets.UTF_8);
            levelList.add(level);
        }

        levelCount = byteBuffer.getInt();

        tileListMap = new HashMap<>();

        //Load tile list - items/groups from each level
        ArrayList<Integer> labelLoadedList = new ArrayList<>();

        int listCount = byteBuffer.getInt();

        // One list per level id: the id, an item count, then the items; a count of zero or less
        // leaves the level with an empty list.
        for (int count = 0; count < listCount; count++) {
            int levelId = byteBuffer.getInt();

            ArrayList<MapMakerDrawItem> itemList = new ArrayList<>();

            int sizeOfList = byteBuffer.getInt();
            if (sizeOfList > 0) {
                for (int i = 0; i < sizeOfList; i++) {
                    itemList.add(loadItems(ctx, byteBuffer, labelLoadedList, null));
                }
            }

            tileListMap.put(levelId, itemList);
        }

        // After loading, tilesId holds the highest createdId read, so numbering starts one above
        // it. For example, if the highest is 7, the first top-level group gets 8 and the next gets
        // 9. Groups nested inside other groups keep their stored createdId.
        tilesId++;
        for (MapMakerDungeonLevel level: levelList) {
            ArrayList<MapMakerDrawItem> tList = tileListMap.get(level.id);
            for (MapMakerDrawItem item: tList) {
                if (item instanceof MapMakerTiledMapGroup) {
                    ((MapMakerTiledMapGroup) item).createdId = tilesId;
                    tilesId++;
                }
            }
        }

        // Labels from 1 up to latestLabel - 1 that no item used are reported. For example, with
        // loaded labels 2 and 5, latestLabel is 5, so 1, 3 and 4 are added unless labelList
        // already holds them.
        for (int i = 1; i < latestLabel; i++) {
            boolean loaded = false;
            for (int l : labelLoadedList) {
                if (l == i) {
                    loaded = true;
                }
            }

            if (!loaded) {
                //Load to global labels list - labelList
                if (!labelList.contains(i)) {
                    labelList.add(i);
                }
            }
        }

        // Sorting runs after the additions, so entries the caller already had in labelList are
        // reordered as well.
        Collections.sort(labelList, new MapMakerTiledMapView.LabelComparator());

        convertedArr = prepareData();

        convertTimeEnd(15);

        // Errors are not reported through this value: a short or corrupt stream throws
        // BufferUnderflowException from getInt or readBytes.
        return 0;
    }

    /**
     * Checks the length before allocating, so a corrupt negative or oversized length fails with
     * the same exception type as a short read, without allocating a large array.
     */
    private static byte[] readBytes(ByteBuffer byteBuffer, int size) {
        if (size < 0 || size > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte [] arr = new byte[size];
        byteBuffer.get(arr);
        return arr;
    }

    /**
     * Shared entry point for top-level list entries and group children, so groups can nest to any
     * depth the stream describes. parentName is null at top level.
     */
    private MapMakerDrawItem loadItems(Context ctx, ByteBuffer byteBuffer, ArrayList<Integer> labelLoadedList, String parentName) {
        //0 marks a group, any other value a single item
        int classType = byteBuffer.getInt();
        if (classType == 0) {
            return loadGroup(ctx, byteBuffer, labelLoadedList);
        } else {
            return loadItem(ctx, byteBuffer, labelLoadedList, parentName);
        }
    }

    /**
     * Reads one item in the 15/16 field order, which has no alpha. saveMemoryItem writes alpha and
     * a zero in place of the dropped center width.
     */
    private MapMakerDrawItem loadItem(Context ctx, ByteBuffer byteBuffer, ArrayList<Integer> labelLoadedList, String parentName) {
        MapMakerTiledMapItem item = new MapMakerTiledMapItem();
        item.label = byteBuffer.getInt();
        // A label of -1 means the item has no label. Only labelled items get a default bitmap size
        // of one tile, which a drawable found below can replace.
        if (item.label != -1) {
            labelLoadedList.add(item.label);
            if (item.label > latestLabel) {
                latestLabel = item.label;
            }

            item.bSizeW = MapMakerTiledMapView.TILE_SIZE;
            item.bSizeH = MapMakerTiledMapView.TILE_SIZE;
        }

        int rotation = byteBuffer.getInt();
        item.setRot(rotation);

        item.tw = byteBuffer.getInt();
        item.th = byteBuffer.getInt();

        item.groupId = byteBuffer.getInt();

        item.createdId = byteBuffer.getInt();
        // The highest createdId is tracked so that convert can hand out ids that do not collide
        // with stored ones.
        if (tilesId < item.createdId) {
            tilesId = item.createdId;
        }

        item.centerType = byteBuffer.getInt();
        // Read only to advance the buffer; centerW is set from tw further down.
        int centerW = byteBuffer.getInt();

        item.isToken = byteBuffer.getInt();

        item.resId = byteBuffer.getInt();

        item.groupResId = byteBuffer.getInt();

        // Offsets and positions are stored in tile units and kept in pixels, so a stored x of 2.5
        // becomes 2.5 * TILE_SIZE. saveMemoryItem divides by TILE_SIZE to turn them back into tile
        // units.
        item.setOffX(MapMakerTiledMapView.TILE_SIZE * byteBuffer.getFloat());
        item.setOffY(MapMakerTiledMapView.TILE_SIZE * byteBuffer.getFloat());

        //Update float values to pixel positions
        item.setX(MapMakerTiledMapView.TILE_SIZE * byteBuffer.getFloat());
        item.setY(MapMakerTiledMapView.TILE_SIZE * byteBuffer.getFloat());

        item.setPivotX(byteBuffer.getFloat());
        item.setPivotY(byteBuffer.getFloat());
        item.setScaleX(byteBuffer.getFloat());
        item.setScaleY(byteBuffer.getFloat());

        //Add drawable name/id
        int idSize = byteBuffer.getInt();
        // A zero length means no drawable name, which leaves strId null and the bitmap size
        // unchanged.
        if (idSize != 0) {
            byte [] idArr = readBytes(byteBuffer, idSize);
            item.strId = new String(idArr, StandardCharsets.UTF_8);

            try {
                Bitmap bitmap = null;
                //Bitmap size is taken from the cached or decoded drawable
                if (bitmapMap.containsKey(item.strId)) {
                    bitmap = bitmapMap.get(item.strId);
                } else {
                    int resId = Utils.getInstance().getResourceId(ctx, item.strId, "drawable");
                    bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
                    bitmapMap.put(item.strId, bitmap);
                }

                if (bitmap != null) {
                    item.bSizeW = bitmap.getWidth();
                    item.bSizeH = bitmap.getHeight();
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The center defaults to the item's tile footprint, and the suffix rule below can override
        // it.
        item.centerW = item.tw;
        item.centerH = item.th;
        //Special token patches
        if (item.strId != null) {
            if (item.strId.endsWith("_br")) {
                //items with the _br suffix get a 3x3 center
                item.centerW = 3;
                item.centerH = 3;
            }
        }

        //name
        int nameLen = byteBuffer.getInt();
        // An unnamed item inside a group takes the group's name. An unnamed top-level item keeps
        // its default name.
        if (nameLen != 0) {
            byte [] nameArr = readBytes(byteBuffer, nameLen);
            item.name = new String(nameArr, StandardCharsets.UTF_8);
        } else {
            if (parentName != null) {
                item.name = parentName;
            }
        }

        return item;
    }

    /**
     * A group record is name, rotation, groupId, createdId, position, pivot, scale and a child
     * count, followed by the children themselves. The leading 0 type marker was already consumed
     * by loadItems.
     */
    private MapMakerDrawItem loadGroup(Context ctx, ByteBuffer byteBuffer, ArrayList<Integer> labelLoadedList) {
        MapMakerTiledMapGroup group = new MapMakerTiledMapGroup();

        //name
        int nameLen = byteBuffer.getInt();
        // Only a positive length reads name bytes; a zero or negative length consumes nothing
        // more.
        if (nameLen > 0) {
            byte [] nameArr = readBytes(byteBuffer, nameLen);
            group.name = new String(nameArr, StandardCharsets.UTF_8);
        }

        int rotation = byteBuffer.getInt();
        group.setRot(rotation);

        group.groupId = byteBuffer.getInt();

        group.createdId = byteBuffer.getInt();
        if (tilesId < group.createdId) {
            tilesId = group.createdId;
        }

        group.setX(MapMakerTiledMapView.TILE_SIZE * byteBuffer.getFloat());
        group.setY(MapMakerTiledMapView.TILE_SIZE * byteBuffer.getFloat());
        group.setPivotX(byteBuffer.getFloat());
        group.setPivotY(byteBuffer.getFloat());
        group.setScaleX(byteBuffer.getFloat());
        group.setScaleY(byteBuffer.getFloat());

        //load how many items in the group
        int itemsSize = byteBuffer.getInt();
        //then load each item
        for (int n = 0; n < itemsSize; n++) {
            // The group's name is passed down so that unnamed children inherit it. It must
            // therefore be read before the children.
            group.addToGroup(loadItems(ctx, byteBuffer, labelLoadedList, group.name), false);
        }
        // refresh runs once, after every child has been added.
        group.refresh();

        return group;
    }

    /**
     * Two passes over the same data: the first sums exact byte counts and the second writes into a
     * buffer of that size. Any mismatch makes put overflow or leaves unused bytes at the end.
     */
    private byte[] prepareData() {
        int currentSize = 0;

        //Store the version and the dungeon name
        byte [] dungeonNameArr = dungeonName.getBytes(StandardCharsets.UTF_8);
        currentSize += 4 + 4 + dungeonNameArr.length;

        //Store the number of dungeon levels
        currentSize += 4;
        //Store the levels itself
        for (MapMakerDungeonLevel level: levelList) {
            currentSize += 4;
            currentSize += 4;
            currentSize += 4;
            byte[] nameArr = level.name.getBytes(StandardCharsets.UTF_8);
            int strSize = nameArr.length;
            currentSize += 4;
            currentSize += strSize;
        }

        //Store level count
        currentSize += 4;

        //Store how many lists of items we are going to store to file
        currentSize += 4;
        //Store how many items in each list and this list content
        for (Integer key : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> tilesList = tileListMap.get(key);
            currentSize += 4;
            //Store how many items in each list
            currentSize += 4;
            //Store whats in this list
            if (tilesList.size() > 0) {
                for (MapMakerDrawItem item: tilesList) {
                    if (item instanceof MapMakerTiledMapGroup) {
                        currentSize += getMemoryNeededGroup((MapMakerTiledMapGroup) item);
                    } else {
                        MapMakerTiledMapItem itemTile = (MapMakerTiledMapItem) item;
                        currentSize += getMemoryNeededItem(itemTile);
                    }
                }
            }
        }
        // Space for the closing zero int written after the last list.
        currentSize += 4;
        ByteBuffer bb = ByteBuffer.allocate(currentSize);
        //format version
        bb.putInt(17);
        int levelSize = levelList.size();
        bb.putInt(dungeonNameArr.length);
        bb.put(dungeonNameArr);
        bb.putInt(levelSize);

        for (MapMakerDungeonLevel level: levelList) {
            bb.putInt(level.id);
            bb.putInt(level.tile_w);
            bb.putInt(level.tile_h);
            byte[] nameArr = level.name.getBytes(StandardCharsets.UTF_8);
            int strSize = nameArr.length;
            bb.putInt(strSize);
            bb.put(nameArr);
        }

        //Store level count
        bb.putInt(levelCount);

        bb.putInt(tileListMap.keySet().size());
        // Lists are written in HashMap iteration order, not in level order. Each list carries its
        // level id, so readers can match lists to levels by id.
        for (Integer levelId: tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> tilesList = tileListMap.get(levelId);
            bb.putInt(levelId);
            bb.putInt(tilesList.size());
            if (tilesList.size() > 0) {
                for (MapMakerDrawItem item: tilesList) {
                    if (item instanceof MapMakerTiledMapGroup) {
                        saveMemoryGroup((MapMakerTiledMapGroup) item, bb);
                    } else {
                        MapMakerTiledMapItem itemTile = (MapMakerTiledMapItem) item;
                        saveMemoryItem(itemTile, bb);
                    }
                }
            }
        }
        // A closing zero int, already counted in the sizing pass.
        bb.putInt(0);

        return bb.array();
    }

    /**
     Calculate memory size needed to store item
     **/
    public int getMemoryNeededItem(MapMakerTiledMapItem item) {
        // Fixed part of an item is 23 four-byte values, 92 bytes in all, plus the UTF-8 bytes of
        // strId and name. This matches exactly what saveMemoryItem writes.
        int cSize = 4;
        //0
        cSize += 4;
        //strId size and value
        cSize += 4;
        if (item.strId != null) {
            cSize += item.strId.getBytes(StandardCharsets.UTF_8).length;
        }
        //createdID
        cSize += 4;
        cSize += 4;//centertype
        cSize += 4;//what group token belongs to
        cSize += 4;//is token counter or not
        cSize += 4;//item id from resource
        cSize += 4;//views group id
        //alpha
        cSize += 4;
        //offX, offY
        cSize += 4 * 2;
        //x, y
        cSize += 4 * 2;
        //pivotX, pivotY
        cSize += 4 * 2;
        //scaleX, scaleY
        cSize += 4 * 2;
        cSize += 4 * 2;//tile_w, tile_h
        cSize += 4;//groupID
        cSize += 4;//rotation
        cSize += 4;//length of char [] value
        if (item.name != null)
            cSize += item.name.getBytes(StandardCharsets.UTF_8).length;
        return cSize;
    }

    /**
     Calculate memory size needed to store group
     **/
    public int getMemoryNeededGroup(MapMakerTiledMapGroup group) {
        // Fixed part of a group is 13 four-byte values, 52 bytes in all, plus the name bytes and
        // the recursive sizes of all its children, matching saveMemoryGroup.
        int cSize = 4;
        //name size and value
        cSize += 4;
        if (group.name != null) {
            byte [] nameArr = group.name.getBytes(StandardCharsets.UTF_8);
            cSize += nameArr.length;
        }
        cSize += 4;//rotation
        cSize += 4;//groupID
        cSize += 4;//createdID
        cSize += 4;//alpha
        //x, y
        cSize += 4 * 2;
        //pivotX, pivotY
        cSize += 4 * 2;
        //scaleX, scaleY
        cSize += 4 * 2;
        //items  size
        cSize += 4;

        for (MapMakerDrawItem item: group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                MapMakerTiledMapGroup childGroup = (MapMakerTiledMapGroup) item;
                cSize += getMemoryNeededGroup(childGroup);
            } else {
                MapMakerTiledMapItem childItem = (MapMakerTiledMapItem) item;
                cSize += getMemoryNeededItem(childItem);
            }
        }
        return cSize;
    }

    /**
     Save tile item to byte array
     **/
    public void saveMemoryItem(MapMakerTiledMapItem item, ByteBuffer bb) {
        //not 0, actual item
        bb.putInt(1);
        // A type marker of 1 identifies an item; loadItems treats any nonzero value as an item.
        bb.putInt(item.label);

        bb.putInt(item.getRot());

        bb.putInt(item.tw);
        bb.putInt(item.th);
        bb.putInt(item.groupId);
        bb.putInt(item.createdId);
        bb.putInt(item.centerType);
        //placeholder value
        bb.putInt(0);
        bb.putInt(item.isToken);
        bb.putInt(item.resId);
        bb.putInt(item.groupResId);
        // Alpha is new in format 17; both the item and group sizes count it.
        bb.putInt(item.getAlpha());
        // Divides the pixel values back into tile units, reversing the scaling done when loading.
        bb.putFloat(item.getOffX() / MapMakerTiledMapView.TILE_SIZE);
        bb.putFloat(item.getOffY() / MapMakerTiledMapView.TILE_SIZE);
        bb.putFloat(item.getX() / MapMakerTiledMapView.TILE_SIZE);
        bb.putFloat(item.getY() / MapMakerTiledMapView.TILE_SIZE);
        bb.putFloat(item.getPivotX());
        bb.putFloat(item.getPivotY());
        bb.putFloat(item.getScaleX());
        bb.putFloat(item.getScaleY());

        if (item.strId != null) {
            byte[] dataArr = item.strId.getBytes(StandardCharsets.UTF_8);
            bb.putInt(dataArr.length);
            bb.put(dataArr);
        } else {
            // A null string is written as length 0, which readers treat as absent.
            bb.putInt(0);
        }

        //Save item name
        if (item.name != null) {
            byte[] dataArr = item.name.getBytes(StandardCharsets.UTF_8);
            bb.putInt(dataArr.length);
            bb.put(dataArr);
        } else {
            bb.putInt(0);
        }
    }

    /**
     Save tile group to byte array including all the tiles inside group
     **/
    public void saveMemoryGroup(MapMakerTiledMapGroup group, ByteBuffer bb) {
        // A type marker of 0 identifies a group.
        bb.putInt(0);

        //Store name
        if (group.name != null) {
            byte[] dataArr = group.name.getBytes(StandardCharsets.UTF_8);
            bb.putInt(dataArr.length);
            bb.put(dataArr);
        } else {
            bb.putInt(0);
        }

        bb.putInt(group.getRot());

        bb.putInt(group.groupId);
        bb.putInt(group.createdId);
        bb.putInt(group.getAlpha());
        bb.putFloat(group.getX() / MapMakerTiledMapView.TILE_SIZE);
        bb.putFloat(group.getY() / MapMakerTiledMapView.TILE_SIZE);
        bb.putFloat(group.getPivotX());
        bb.putFloat(group.getPivotY());
        bb.putFloat(group.getScaleX());
        bb.putFloat(group.getScaleY());

        //first store how many tile items in the group
        bb.putInt(group.getGroupList().size());
        //then each individual tile
        for (MapMakerDrawItem item: group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                MapMakerTiledMapGroup childGroup = (MapMakerTiledMapGroup) item;
                saveMemoryGroup(childGroup, bb);
            } else {
                MapMakerTiledMapItem childItem = (MapMakerTiledMapItem) item;
                saveMemoryItem(childItem, bb);
            }
        }
    }
}

/*
 * Reads a map in the version-14 binary layout and rebuilds its levels and each level's list of
 * tiled items and groups as objects. It then writes them back in a layout whose leading version
 * int is 15, and keeps the result in convertedArr. convert walks the buffer strictly in field
 * order, so every read, even of a discarded int, must stay in step with the layout. While reading
 * it sizes items from bitmaps shared through the caller's bitmapCache, derives pivots from tile
 * counts, renumbers groups and appends unused labels to the caller's missingList. prepareData then
 * sizes and writes the output in two passes that must agree byte for byte.
 */
package com.cytevo.tiledmapmaker.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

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
 * convert fills the fields and prepareData reads them. convert replaces levelList and tileListMap
 * with new objects but only overwrites the other fields.
 */
public class ConvertFrom14 extends Converter {
	/**
	 * Never null once convert has parsed the header, which matters because prepareData calls
	 * getBytes on it without a check.
	 */
	private String dungeonName;
    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();
    /**
     * Keyed by level id; each list holds groups and standalone items in file order. A level id
     * that repeats in the input replaces the earlier list.
     */
    private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<>();
    
    private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();
    private final ArrayList<String> hiddenList = new ArrayList<>();
    
    /**
     * Null until convert has finished.
     */
    private byte[] convertedArr;
	/**
	 * Read from the input and written back unchanged, with no check against the size of levelList.
	 */
	private int levelCount = 0;

	/**
	 * Returns the field itself rather than a copy, and null before convert has run.
	 */
	public byte[] getConvertedArr() 
	{
		return convertedArr;
	}
	
    /**
     * Reads big-endian ints and floats, ByteBuffer's default order. A truncated or malformed
     * buffer lets BufferUnderflowException escape, while bitmap failures are caught item by item.
     * bitmapCache is read and extended, and missingList is appended to and then sorted. Returns 0
     * whenever it returns.
     */
    public int convert(Context ctx, byte[] dataArr, HashMap<String, Bitmap> bitmapCache, ArrayList<Integer> missingList) {
		convertTimeStart();
        ByteBuffer bb = ByteBuffer.wrap(dataArr);
        // Read only to move past it; nothing here checks the value.
        bb.getInt(); // file version
        int dungeonNameLen = bb.getInt();
        // Length-prefixed UTF-8 string; readBytes throws if the length is negative or larger than
        // what is left.
        byte[] strByte = readBytes(bb, dungeonNameLen);
        dungeonName = new String(strByte, StandardCharsets.UTF_8);
        int levelListSize = bb.getInt();
        levelList = new ArrayList<>();
        for (int i = 0; i < levelListSize; i++) {
            MapMakerDungeonLevel level = new MapMakerDungeonLevel();
            level.id = bb.getInt();
            level.tile_w = bb.getInt();
            level.tile_h = bb.getInt();
            int levelNameLen = bb.getInt();
            byte[] levelNameArr = readBytes(bb, levelNameLen);
            level.name = new String(levelNameArr, StandardCharsets.UTF_8);
            levelList.add(level);
        }
        levelCount = bb.getInt();
        tileListMap = new HashMap<>();
        // Labels of every labeled item across all levels, gathered for the gap search after
        // parsing.
        ArrayList<Integer> labelList = new ArrayList<>();
        int tileListSize = bb.getInt();
        // Both start at -1, so a file with no items gives group ids from 0 and finds no label
        // gaps.
        int maxCreatedId = -1;
        int maxLabel = -1;
        for (int i = 0; i < tileListSize; i++) {
            int levelId = bb.getInt();
            ArrayList<MapMakerDrawItem> listTile = new ArrayList<>();
            int listSize = bb.getInt();
            // A count of zero or below skips the loop and stores an empty list for the level.
            if (listSize > 0) {
                for (int j = 0; j < listSize; j++) {
                    int tClassType = bb.getInt();
                    // Any class type other than 0 is read as a single item.
                    if (tClassType == 0) { // Tiled Map Group
                        MapMakerTiledMapGroup gItem = new MapMakerTiledMapGroup();
                        int gItemNameLen = bb.getInt();
                        // A length of zero or below leaves the name null and reads no bytes;
                        // prepareData writes a null name back as length 0.
                        if (gItemNameLen > 0) {
                            byte[] groupNameArr = readBytes(bb, gItemNameLen);
                            gItem.name = new String(groupNameArr, StandardCharsets.UTF_8);
                        }
                        gItem.setRot(bb.getInt());
                        gItem.groupId = bb.getInt();
                        // Read and discarded; every group gets a new createdId after all levels
                        // are read.
                        bb.getInt();
                        // Kept until the children are added, because the non-center case depends
                        // on their bounding box.
                        int groupPivotMode = bb.getInt();
                        gItem.setX(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                        gItem.setY(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel

                        // Children in a group carry no class-type int in this layout, though
                        // prepareData writes a 1 before each one.
                        int groupSize = bb.getInt();
                        for (int k = 0; k < groupSize; k++) {
                            MapMakerTiledMapItem item = new MapMakerTiledMapItem();
                            item.label = bb.getInt();
                            // -1 marks an unlabeled item. A labeled item starts at one tile
                            // square, and a bitmap that loads below replaces that size.
                            if (item.label != -1) {
                                labelList.add(item.label);
                                if (item.label > maxLabel)
                                    maxLabel = item.label;
                                item.bSizeW = MapMakerTiledMapView.TILE_SIZE;
                                item.bSizeH = MapMakerTiledMapView.TILE_SIZE;
                            }
                            item.setRot(bb.getInt());
                            item.tw = bb.getInt();
                            item.th = bb.getInt();
                            item.groupId = bb.getInt();
                            item.createdId = bb.getInt();
                            // Dropped items count too, so the new group ids stay above every
                            // createdId in the file.
                            if (maxCreatedId < item.createdId)
                                maxCreatedId = item.createdId;
                            item.centerType = bb.getInt(); // 0: 도형 중심, 1:이미지 중심
                            // Two ints are discarded; the output writes a single zero in their
                            // place.
                            bb.getInt();
                            bb.getInt();
                            // Children always get a centered pivot. The int read next, in the slot
                            // where standalone items keep their pivot mode, is discarded.
                            item.setPivotX(0.5F);
                            item.setPivotY(0.5F);
                            bb.getInt();
                            item.isToken = bb.getInt();
                            item.resId = bb.getInt();
                            item.groupResId = bb.getInt();
                            item.setOffX(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                            item.setOffY(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel

                            item.setX(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                            item.setY(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                            boolean dropItem = false;
                            int strIdLen = bb.getInt();
                            // A zero length means no image, so the item keeps its tile size or
                            // default size. A negative length makes readBytes throw.
                            if (strIdLen != 0) {
                                byte[] strIdArr = readBytes(bb, strIdLen);
                                item.strId = new String(strIdArr, StandardCharsets.UTF_8);
                                try {
                                    Bitmap bitmap;
                                    // BitmapFactory.decodeResource returns null when it can't
                                    // decode, and that null is cached too. Later items with the
                                    // same strId then fail in getWidth without another decode and
                                    // land in the catch below.
                                    if (bitmapCache.containsKey(item.strId)) {
                                        bitmap = bitmapCache.get(item.strId);
                                    } else {
                                        bitmap = BitmapFactory.decodeResource(
                                                ctx.getResources(),
                                                Utils.getInstance().getResourceId(ctx, item.strId, "drawable")
                                        );

                                        bitmapCache.put(item.strId, bitmap);
                                    }
                                    // For labeled items these replace the one-tile size set above.
                                    item.bSizeW = bitmap.getWidth();
                                    item.bSizeH = bitmap.getHeight();
                                } catch (Throwable e) {
                                    // items without a label are dropped when their resource can't be loaded
                                    if (item.label == -1) {
                                        dropItem = true;
                                    }
                                    // The parse goes on: an item with a label keeps its earlier
                                    // size, and one without a label is dropped.
                                    e.printStackTrace();
                                }
                            }
                            
                            // The name is read even for a dropped item, so the buffer position
                            // stays correct for the next item.
                            int nameLen = bb.getInt();
                            if (nameLen != 0) {
                                byte[] nameArr = readBytes(bb, nameLen);
                                item.name = new String(nameArr, StandardCharsets.UTF_8);
                            }

                            // The item has already been fully read, so leaving it out does not
                            // shift the buffer.
                            if (!dropItem) {
                                gItem.getGroupList().add(item);
                            }
                        }
                        // Computed after every child has been read, so it covers only the children
                        // that were kept.
                        RectF bBox = gItem.getInnerBoundingBox();
                        if (groupPivotMode == 1) { // pivot mode: center
                            gItem.setPivotX(0.5F);
                            gItem.setPivotY(0.5F);
                        } else { // (0: pivot mode - 주어진 pivot, 1: center)
                            if (bBox.width() == bBox.height()) { // 정사각형으로 표현되는 도형은 중심을 기본을 한다
                                gItem.setPivotX(0.5F);
                                gItem.setPivotY(0.5F);
                            } else {
                                // Widths are truncated to whole tiles: a box 2.5 tiles wide gives
                                // 2, which is even, so pivotX becomes 0.25.
                                int tempTw = (int) (bBox.width() / MapMakerTiledMapView.TILE_SIZE);
                                if (bBox.width() < MapMakerTiledMapView.TILE_SIZE) tempTw = 1;
                                int tempTh = (int) (bBox.height() / MapMakerTiledMapView.TILE_SIZE);
                                if (bBox.height() < MapMakerTiledMapView.TILE_SIZE) tempTh = 1;
                                if (tempTw % 2 == 1) { // 만약 홀수 개수로 바닥타일이 구성된다면 중심에 배치한다.
                                    gItem.setPivotX(0.5F);
                                } else {
                                    // For an even tile count the pivot is the middle of the first
                                    // tile column, as a fraction of the box like the items' pivots:
                                    // a box 4 tiles wide gives 1/8. Widths under one tile count as
                                    // 1, so tempTw is never 0.
                                    gItem.setPivotX(1f / (tempTw * 2f));
                                }
                                // Height follows the same rule as width: 3 tiles tall gives 0.5
                                // and 2 tiles tall gives 0.25.
                                if (tempTh % 2 == 1) { // 만약 홀수 개수로 바닥타일이 구성된다면 중심에 배치한다.
                                    gItem.setPivotY(0.5F);
                                } else {
                                    gItem.setPivotY(1f / (tempTh * 2f));
                                }
                            }
                        }
                        listTile.add(gItem);
                    } else { // Tiled Map Item
                        // Fields come in the same order as for a group child, but here the
                        // pivot-mode slot is kept and used.
                        MapMakerTiledMapItem item = new MapMakerTiledMapItem();
                        item.label = bb.getInt();
                        if (item.label != -1) {
                            labelList.add(item.label);
                            if (item.label > maxLabel)
                                maxLabel = item.label;
                            item.bSizeW = MapMakerTiledMapView.TILE_SIZE;
                            item.bSizeH = MapMakerTiledMapView.TILE_SIZE;
                        }
                        item.setRot(bb.getInt());
                        item.tw = bb.getInt();
                        item.th = bb.getInt();
                        item.groupId = bb.getInt();
                        item.createdId = bb.getInt();
                        if (maxCreatedId < item.createdId)
                            maxCreatedId = item.createdId;
                        item.centerType = bb.getInt(); // 0: 도형 중심, 1:이미지 중심
                        bb.getInt();
                        bb.getInt();
                        // Held until strId is known, because the "_br" case below depends on it.
                        int itemPivotMode = bb.getInt(); // pivot mode (Pivot: 0, CENTER: 1)
                        item.isToken = bb.getInt();
                        item.resId = bb.getInt();
                        item.groupResId = bb.getInt();
                        item.setOffX(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                        item.setOffY(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                        item.setX(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                        item.setY(bb.getFloat() * MapMakerTiledMapView.TILE_SIZE); // convert unit -> pixel
                        boolean dropItem = false;
                        int strIdLen = bb.getInt();
                        if (strIdLen != 0) {
                            byte[] strIdArr = readBytes(bb, strIdLen);
                            item.strId = new String(strIdArr, StandardCharsets.UTF_8);
                            try {
                                Bitmap bitmap;
                                if (bitmapCache.containsKey(item.strId)) {
                                    bitmap = bitmapCache.get(item.strId);
                                } else {
                                    bitmap = BitmapFactory.decodeResource(
                                            ctx.getResources(),
                                            Utils.getInstance().getResourceId(ctx, item.strId, "drawable")
                                    );

                                    bitmapCache.put(item.strId, bitmap);
                                }
                                bitmapCache.put(item.strId, bitmap);
                                item.bSizeW = bitmap.getWidth();
                                item.bSizeH = bitmap.getHeight();
                            } catch (Throwable e) {
                                // items without a label are dropped when their resource can't be loaded
                                if (item.label == -1) {
                                    dropItem = true;
                                }
                                e.printStackTrace();
                            }
                        }

                        int nameLen = bb.getInt();
                        if (nameLen != 0) {
                            byte[] nameArr = readBytes(bb, nameLen);
                            item.name = new String(nameArr, StandardCharsets.UTF_8);
                        }

                        // Mode 1 always centers; any other value goes through the tile-count rules
                        // below.
                        if (itemPivotMode == 1) // pivot mode: center
                        {
                            item.setPivotX(0.5F);
                            item.setPivotY(0.5F);
                        }
                        else
                        {
                            // Equal tile counts always center: tw = th = 2 gives 0.5, not the 0.25
                            // an even count would give otherwise.
                            if (item.tw == item.th) { // 정사각형으로 표현되는 도형은 중심을 기본을 한다
                                item.setPivotX(0.5F);
                                item.setPivotY(0.5F);
                            } else {
                                int temptw = item.tw;
                                int tempth = item.th;
                                // A strId ending in "_br" counts as 3 by 3, so it always takes the
                                // centered branch just below, whatever tw and th are.
                                if (item.strId != null && item.strId.endsWith("_br"))
                                {
                                    temptw = 3;
                                    tempth = 3;
                                }
                                if (temptw == tempth) {
                                    item.setPivotX(0.5F);
                                    item.setPivotY(0.5F);
                                } else {
                                    // Example: tw = 2 and th = 3 give pivotX 1/4 and pivotY 0.5;
                                    // tw = 4 and th = 1 give 1/8 and 0.5.
                                    if (temptw % 2 == 1) { // 만약 홀수 개수로 바닥타일이 구성된다면 중심에 배치한다.
                                        item.setPivotX(0.5F);
                                    } else {
                                        item.setPivotX(1f / (temptw * 2f));
                                    }
                                    if (tempth % 2 == 1) { // 만약 홀수 개수로 바닥타일이 구성된다면 중심에 배치한다.
                                        item.setPivotY(0.5F);
                                    } else {
                                        item.setPivotY(1f / (tempth * 2f));
                                    }
                                }
                            }
                        }
                        // The item has been fully read either way, so dropping it does not disturb
                        // the buffer.
                        if (!dropItem) {
                            listTile.add(item);
                        }
                    }
                }
            }
            // Stored even when empty, so every level id read from the file has an entry.
            tileListMap.put(levelId, listTile);
        }
        // give every group a fresh createdId above the highest item id
        int createdId = maxCreatedId + 1;
        // Walks levelList in order and then each level's list, so groups are numbered in that
        // order. Only top-level groups are renumbered; their children keep the ids read from the
        // file. Example: maxCreatedId 41 and three groups give 42, 43 and 44.
        for (MapMakerDungeonLevel level : levelList)
        {
        	for (MapMakerDrawItem item : tileListMap.get(level.id))
        	{
        		if (item instanceof MapMakerTiledMapGroup)
        		{
        			((MapMakerTiledMapGroup) item).createdId = createdId;
        			createdId++;
        		}
        	}
        }

        // collect labels below the highest label that no item uses
        for (int i = 1; i < maxLabel; i++)
        {
        	// Example: labels {1, 3, 5} give maxLabel 5, so i runs from 1 to 4 and adds 2 and 4.
        	// maxLabel is always in use, so the bound leaves it out. With no labels, maxLabel
        	// stays -1 and nothing is added.
        	boolean haveItem = false;
        	for (int label : labelList) {
        		if (label == i) {
        			haveItem = true;
        		}
        	}
        	// Skips values already in the caller's list, so repeated conversions add no
        	// duplicates.
        	if (!haveItem && !missingList.contains(i))
        		missingList.add(i);
        }
        // Sorts the whole list, including entries the caller passed in.
        Collections.sort(missingList, new MapMakerTiledMapView.LabelComparator());
        
        // prepareData reads the fields set above, so it can only run after parsing is done.
        convertedArr = prepareData();
        convertTimeEnd(14);
        return 0;
    }

    /**
     * Checks the length before allocating, so a corrupt length fails with
     * BufferUnderflowException. A negative length therefore never reaches the array allocation,
     * and a length past the data never allocates a large array. A length of zero returns an empty
     * array.
     */
    private static byte[] readBytes(ByteBuffer bb, int len) {
        if (len < 0 || len > bb.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] arr = new byte[len];
        bb.get(arr);
        return arr;
    }

    /**
     * The first pass adds up the exact byte count and the second writes into a buffer of that
     * size. Each putInt or putFloat in the write pass needs a matching 4 in the count, or the
     * buffer overflows or ends with stray zero bytes. Levels come out in HashMap key order, which
     * is the same in both passes because the map is not changed between them.
     */
    private byte[] prepareData() {
        int size = 0;
        // fileVersion
        size += 4;

        // dungeonName
        byte[] nameArr = dungeonName.getBytes(StandardCharsets.UTF_8);
        // dungeonName_size, nameArr_length
        size += 4 + nameArr.length;

        // levelList_size
        size += 4;

        // convert always sets level.name, so getBytes here has no null to meet.
        for (MapMakerDungeonLevel level : levelList) {
            // levelId, tile_w, tile_h, nameArr_length [4*4 = 16]
            size += 16;
            // nameArr
            size += level.name.getBytes(StandardCharsets.UTF_8).length;
        }

        size += 4; // level count

            // tileList_map_size
        size += 4;
        // Follows the same key order as the write loop, so the counted and written entries line
        // up.
        for (int levelId : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> tileList = tileListMap.get(levelId);
            // levelId -> size
            size += 4;
            // item_arr size
            size += 4;
            if (tileList.size() > 0) {
                for (MapMakerDrawItem tileItem : tileList) {
                    size += 4; // classTypeId
                    // A group header, with its class type, name length and ten other ints and
                    // floats, is 48 bytes plus the name. Each child is 88 bytes plus its strings,
                    // so a group named "A" with one child that has no strId or name takes 137
                    // bytes.
                    if (tileItem instanceof MapMakerTiledMapGroup)
                    {
                    	MapMakerTiledMapGroup groupItem = (MapMakerTiledMapGroup) tileItem;
                    	size += 4; // name_length;
                    	if (groupItem.name != null)
                    		size += groupItem.name.getBytes(StandardCharsets.UTF_8).length; // name
                    	size += 4; // rot
                    	size += 4; // groupId
                    	size += 4; // createdId
                    	size += 4; // x;
                    	size += 4; // y;
                    	size += 4; // pivotX;
                    	size += 4; // pivotY;
                    	size += 4; // scaleX;
                    	size += 4; // scaleY;

                    	size += 4; // group->groupList.size();
                    	for (MapMakerDrawItem item : groupItem.getGroupList())
                    	{
                    		// The cast holds because convert only ever puts MapMakerTiledMapItem
                    		// objects into a group.
                    		MapMakerTiledMapItem gItem = (MapMakerTiledMapItem) item;
                    		size += 4; // tClassType

                    		size += 4; // label
                    		size += 4; // rot
                    		size += 4; // tw
                    		size += 4; // th
                    		size += 4; // groupId
                    		size += 4; // createdId
                    		size += 4; // centerType (0: center of shape, 1: center of image)
                    		size += 4; // zero field
                    		size += 4; // isToken;
                    		size += 4; // resId;
                    		size += 4; // groupResId;
                    		size += 4; // offX;
                    		size += 4; // offY;
                    		size += 4; // x;
                    		size += 4; // y;
                    		size += 4; // pivotX;
                    		size += 4; // pivotY;
                    		size += 4; // scaleX;
                    		size += 4; // scaleY;
                    		size += 4; // strId length
                    		if (gItem.strId != null)
                    			size += gItem.strId.getBytes(StandardCharsets.UTF_8).length; // strId
                    		size += 4; // name length
                    		if (gItem.name != null)
                    			size += gItem.name.getBytes(StandardCharsets.UTF_8).length; // name
                    	}
                    }
                    else
                    {
	                    // Any entry that is not a group is taken as an item and counted as 88
	                    // bytes plus strId and name, the same as a group child.
	                    MapMakerTiledMapItem item = (MapMakerTiledMapItem) tileItem;
	
	                    size += 4; // label
	                    size += 4; // rot
	                    size += 4; // tw
	                    size += 4; // th
	                    size += 4; // groupId
	                    size += 4; // createdId
	                    size += 4; // centerType (0: center of shape, 1: center of image)
	                    size += 4; // zero field
	                    size += 4; // isToken;
	                    size += 4; // resId;
	                    size += 4; // groupResId;
	                    size += 4; // offX;
	                    size += 4; // offY;
	                    size += 4; // x;
	                    size += 4; // y;
	                    size += 4; // pivotX;
	                    size += 4; // pivotY;
	                    size += 4; // scaleX;
	                    size += 4; // scaleY;
	                    size += 4; // strId length
	                    if (item.strId != null)
	                        size += item.strId.getBytes(StandardCharsets.UTF_8).length; // strId
	                    size += 4; // name length
	                    if (item.name != null)
	                        size += item.name.getBytes(StandardCharsets.UTF_8).length; // name
                    }
                }
            }
        }

        // Matches the final putInt(0) in the write pass.
        size += 4; // trailing zero
        // ByteBuffer.allocate zero-fills and writes big-endian, the same order convert used to
        // read the input.
        ByteBuffer bb = ByteBuffer.allocate(size);
        // The version int that the count above calls fileVersion; it is written as 15 whatever the
        // input held.
        bb.putInt(15);
        int levelListSize = levelList.size();
        // dungeonName
        bb.putInt(nameArr.length);
        bb.put(nameArr);

        bb.putInt(levelListSize);
        for (MapMakerDungeonLevel level : levelList) {
            bb.putInt(level.id);
            bb.putInt(level.tile_w);
            bb.putInt(level.tile_h);
            byte[] arr = level.name.getBytes(StandardCharsets.UTF_8);
            bb.putInt(arr.length);
            bb.put(arr);
        }
        
        bb.putInt(levelCount);

        // One entry per distinct level id; the loop below writes exactly that many.
        bb.putInt(tileListMap.keySet().size());
        for (int levelId : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> tileList = tileListMap.get(levelId);
            bb.putInt(levelId); // level id
            bb.putInt(tileList.size());
            if (tileList.size() > 0) {
                for (MapMakerDrawItem tileItem : tileList) {
                    // tClassName: <Tiled Map Item> or <Tiled Map Group>?
                    if (tileItem instanceof MapMakerTiledMapGroup)
                    {
                    	MapMakerTiledMapGroup groupItem = (MapMakerTiledMapGroup) tileItem;
                    	// Class type 0 marks a group, the same value convert reads to mean a
                    	// group.
                    	bb.putInt(0);
                    	if (groupItem.name != null) {
                    		byte[] arr = groupItem.name.getBytes(StandardCharsets.UTF_8);
	                        bb.putInt(arr.length);
	                        bb.put(arr);
                    	} else {
                            bb.putInt(0);
                    	}
                    	bb.putInt(groupItem.getRot());
                        bb.putInt(groupItem.groupId);
                        // This is the id given in convert's renumbering pass, not the int
                        // discarded on read.
                        bb.putInt(groupItem.createdId);
                        bb.putFloat(groupItem.getX() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
                        bb.putFloat(groupItem.getY() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
                        // The pivots come from convert; scale is never set in this class, so it is
                        // written as the group object holds it.
                        bb.putFloat(groupItem.getPivotX());
                        bb.putFloat(groupItem.getPivotY());
                        bb.putFloat(groupItem.getScaleX());
                        bb.putFloat(groupItem.getScaleY());

                        bb.putInt(groupItem.getGroupList().size());
                        for (MapMakerDrawItem item : groupItem.getGroupList())
                    	{
                    		MapMakerTiledMapItem gItem = (MapMakerTiledMapItem) item;
                    		// Each child gets an explicit class type 1, which the version-14 input
                    		// did not have.
                    		bb.putInt(1);
                    		bb.putInt(gItem.label);
                    		bb.putInt(gItem.getRot());
                    		bb.putInt(gItem.tw);
                    		bb.putInt(gItem.th);
                    		bb.putInt(gItem.groupId);
                    		bb.putInt(gItem.createdId);
                    		bb.putInt(gItem.centerType);
                    		// A single zero takes the place of the two ints that convert
                    		// discarded.
                    		bb.putInt(0);
                    		bb.putInt(gItem.isToken);
                    		bb.putInt(gItem.resId);
                    		bb.putInt(gItem.groupResId);
                    		bb.putFloat(gItem.getOffX() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
                    		bb.putFloat(gItem.getOffY() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
                    		bb.putFloat(gItem.getX() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
                    		bb.putFloat(gItem.getY() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
                    		bb.putFloat(gItem.getPivotX());
                    		bb.putFloat(gItem.getPivotY());
                    		bb.putFloat(gItem.getScaleX());
                    		bb.putFloat(gItem.getScaleY());
                    		// A null strId is written as length 0, which convert reads back as an
                    		// item with no image.
                    		if (gItem.strId != null) {
	                            byte[] arr = gItem.strId.getBytes(StandardCharsets.UTF_8);
	                            bb.putInt(arr.length);
	                            bb.put(arr);
                    		} else {
                                bb.putInt(0);
                    		}
                    		if (gItem.name != null) {
                                byte[] arr = gItem.name.getBytes(StandardCharsets.UTF_8);
                                bb.putInt(arr.length);
                                bb.put(arr);
                    		} else {
                                bb.putInt(0);
                    		}
                    	}
                    }
                    else
                    {
	                    MapMakerTiledMapItem item = (MapMakerTiledMapItem) tileItem;
	                    // Class type 1 marks a standalone item; convert treats any nonzero type
	                    // this way.
	                    bb.putInt(1);
	                    bb.putInt(item.label);
	                    bb.putInt(item.getRot());
	                    bb.putInt(item.tw);
	                    bb.putInt(item.th);
	                    bb.putInt(item.groupId);
	                    bb.putInt(item.createdId);
	                    bb.putInt(item.centerType);
	                    bb.putInt(0);
	                    bb.putInt(item.isToken);
	                    bb.putInt(item.resId);
	                    bb.putInt(item.groupResId);
	                    bb.putFloat(item.getOffX() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
	                    bb.putFloat(item.getOffY() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
	                    bb.putFloat(item.getX() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
	                    bb.putFloat(item.getY() / MapMakerTiledMapView.TILE_SIZE); // convert pixel -> unit
	                    bb.putFloat(item.getPivotX());
	                    bb.putFloat(item.getPivotY());
	                    bb.putFloat(item.getScaleX());
	                    bb.putFloat(item.getScaleY());
	                    if (item.strId != null) {
	                        byte[] arr = item.strId.getBytes(StandardCharsets.UTF_8);
	                        bb.putInt(arr.length); // strLen
	                        bb.put(arr); // strId
	                    } else {
	                        bb.putInt(0); // strId Len == 0
	                    }
	                    if (item.name != null) {
	                        byte[] arr = item.name.getBytes(StandardCharsets.UTF_8);
	                        bb.putInt(arr.length); // nameLen
	                        bb.put(arr); // name
	                    } else {
	                        bb.putInt(0);
	                    }
                    }
                }
            }
        }
        
        // Trailing zero int, counted in the size pass.
        bb.putInt(0);
        // If the two passes agree, the buffer is exactly full; its backing array is returned
        // directly.
        return bb.array();
	}

}

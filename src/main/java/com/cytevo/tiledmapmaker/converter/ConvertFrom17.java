/*
 * Rebuilds a map byte array. It reads the map into levels and nested tile items and groups, then
 * writes it back out as a new array whose header is 18. convert reads the stream in order: dungeon
 * name, levels, level count, then one item list per key, recursing through loadItems, loadItem and
 * loadGroup. While they load, the loaders raise the latestLabel and tilesId fields to the highest
 * label and created id seen. Top-level groups are then renumbered and label gaps are reported.
 * prepareData sizes the output with the getMemoryNeeded methods and fills it with the saveMemory
 * methods, so each pair must keep the same field order and widths.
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

public class ConvertFrom17 extends Converter {
	private String dungeonName;
	/**
	 * Levels in stream order; every level id must also appear as a key in tileListMap, or the
	 * renumbering loop in convert gets a null list.
	 */
	private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<MapMakerDungeonLevel>();
	/**
	 * Item lists keyed by the int read before each list; a repeated key replaces the earlier list.
	 */
	private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<Integer, ArrayList<MapMakerDrawItem>>();
	
	private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<Integer, boolean[][]>();
	private final ArrayList<String> hiddenList = new ArrayList<String>();

	/**
	 * Read from the input and written back unchanged.
	 */
	private int levelCount = 0;
	
	/**
	 * Highest item label read so far; stays -1 if no labelled item is read.
	 */
	private int latestLabel = -1;
	/**
	 * Highest createdId read from any item or group; after loading it becomes the next free id for
	 * renumbering.
	 */
	private int tilesId = -1;
	/**
	 * Bitmap cache shared with the caller; loadItem adds each strId it decodes.
	 */
	private HashMap<String, Bitmap> bitmapMap;

	/**
	 * Output of prepareData, only set once convert has run.
	 */
	private byte[] convertedArr;
	
	public byte[] getConvertedArr(){
		return convertedArr;
	}
	/**
	 * missingLabels is changed in place: it gains the unused labels and is then sorted. This always
	 * returns 0. Truncated or corrupt input throws BufferUnderflowException out of this method.
	 */
	public int convert(Context context, byte[] arr, HashMap<String, Bitmap> bitmapMap, ArrayList<Integer> missingLabels) {
		convertTimeStart();
		// ByteBuffer.wrap is big-endian by default, so every int and float below is read
		// big-endian.
		ByteBuffer byteB = ByteBuffer.wrap(arr);

		// version header, not needed here
		byteB.getInt();

		this.bitmapMap = bitmapMap;
		byte[] dungeonNameArr = readBytes(byteB, byteB.getInt());
		dungeonName = new String(dungeonNameArr, StandardCharsets.UTF_8);

		int levelNum = byteB.getInt();

		// Replaced rather than cleared, but latestLabel and tilesId keep their values from any
		// earlier call.
		levelList = new ArrayList<MapMakerDungeonLevel>();
		convertTimeStep(17, "step1");
		for (int i = 0; i < levelNum; i++) {
			MapMakerDungeonLevel level = new MapMakerDungeonLevel();
			level.id = byteB.getInt();
			level.tile_w = byteB.getInt();
			level.tile_h = byteB.getInt();

			byte[] levelNameArr = readBytes(byteB, byteB.getInt());
			level.name = new String(levelNameArr, StandardCharsets.UTF_8);

			levelList.add(level);
		}
		convertTimeStep(17, "step2");

		levelCount = byteB.getInt();

		tileListMap = new HashMap<Integer, ArrayList<MapMakerDrawItem>>();
		ArrayList<Integer> usedList = new ArrayList<Integer>();
		int listCount = byteB.getInt();
		convertTimeStep(17, "step3");
		for (int i = 0; i < listCount; i++) {
			int key = byteB.getInt();

			ArrayList<MapMakerDrawItem> itemList = new ArrayList<MapMakerDrawItem>();
			int itemCount = byteB.getInt();
			// A zero or negative count reads no items and stores an empty list.
			if (itemCount > 0) {
				for (int j = 0; j < itemCount; j++) {
					// Top-level items get no group name to inherit.
					MapMakerDrawItem item = loadItems(context, byteB, usedList, null);
					itemList.add(item);
				}
			}
			tileListMap.put(key, itemList);
		}
		convertTimeStep(17, "step4");

		// give every top-level group a fresh id after the highest one read
		tilesId++;
		for (MapMakerDungeonLevel level : levelList) {
			for (MapMakerDrawItem item : tileListMap.get(level.id)) {
				if (item instanceof MapMakerTiledMapGroup) {
					((MapMakerTiledMapGroup) item).createdId = tilesId;
					tilesId++;
				}
			}
		}
		convertTimeStep(17, "step5");

		// Labels run from 1 to latestLabel - 1, so 0 and the highest label are never reported.
		// Example: used labels {1, 4} add 2 and 3, unless missingLabels already holds them.
		for (int i = 1; i < latestLabel; i++) {
			boolean found = false;
			for (Integer used : usedList) {
				if (used == i) {
					found = true;
				}
			}
			if (!found) {
				if (!missingLabels.contains(i)) {
					missingLabels.add(i);
				}
			}
		}
		convertTimeStep(17, "step6");

		Collections.sort(missingLabels, new MapMakerTiledMapView.LabelComparator());

		// prepareData reads the fields filled above, so it must run after all loading and
		// renumbering.
		convertedArr = prepareData();
		convertTimeEnd(17);
		return 0;
	}
	
	private static byte[] readBytes(ByteBuffer byteB, int length) {
		// A negative length, or one past the end of the buffer, throws BufferUnderflowException
		// before any allocation; a length of zero returns an empty array.
		if (length < 0 || length > byteB.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] arr = new byte[length];
		byteB.get(arr);
		return arr;
	}

	private MapMakerDrawItem loadItems(Context context, ByteBuffer byteB, ArrayList<Integer> used, String groupName) {
		int classType = byteB.getInt();
		// Flag 0 means a group; any other value is read as a single item.
		if (classType == 0) {
			return loadGroup(context, byteB, used);
		} else {
			return loadItem(context, byteB, used, groupName);
		}
	}

	private MapMakerDrawItem loadItem(Context context, ByteBuffer byteB, ArrayList<Integer> used, String groupName) {
		// the item/group flag has already been read by loadItems
		MapMakerTiledMapItem item = new MapMakerTiledMapItem();
		item.label = byteB.getInt();
		// -1 means unlabelled: it is not counted as used, and the base size is not set to
		// TILE_SIZE.
		if (item.label != -1) {
			used.add(item.label);

			if (item.label > latestLabel) {
				latestLabel = item.label;
			}
			item.bSizeW = MapMakerTiledMapView.TILE_SIZE;
			item.bSizeH = MapMakerTiledMapView.TILE_SIZE;
		}
		item.setRot(byteB.getInt());
		item.tw = byteB.getInt();
		item.th = byteB.getInt();
		item.groupId = byteB.getInt();
		
		item.createdId = byteB.getInt();
		if (tilesId < item.createdId) {
			tilesId = item.createdId;
		}

		item.centerType = byteB.getInt();
		// In the input an unused int sits between centerType and isToken; saveMemoryItem writes it
		// as 0 after isToken instead.
		byteB.getInt();
		item.isToken = byteB.getInt();
		item.resId = byteB.getInt();
		item.groupResId = byteB.getInt();
		item.setAlpha(byteB.getInt());

		// Offsets and positions are stored in tile units and scaled to pixels here; pivot and
		// scale are kept as read.
		item.setOffX(byteB.getFloat() * MapMakerTiledMapView.TILE_SIZE);
		item.setOffY(byteB.getFloat() * MapMakerTiledMapView.TILE_SIZE);
		item.setX(byteB.getFloat() * MapMakerTiledMapView.TILE_SIZE);
		item.setY(byteB.getFloat() * MapMakerTiledMapView.TILE_SIZE);
		item.setPivotX(byteB.getFloat());
		item.setPivotY(byteB.getFloat());
		item.setScaleX(byteB.getFloat());
		item.setScaleY(byteB.getFloat());
		int strIdLen = byteB.getInt();
		// Zero leaves strId unset and skips the bitmap lookup.
		if (strIdLen != 0) {
			byte[] strIdArr = readBytes(byteB, strIdLen);
			item.strId = new String(strIdArr, StandardCharsets.UTF_8);
			try {
				Bitmap bm;
				// Each strId is decoded at most once per cache; a null decode result is cached too
				// and leaves the size unchanged.
				if (bitmapMap.containsKey(item.strId)) {
					bm = bitmapMap.get(item.strId);
				} else {
					bm = BitmapFactory.decodeResource(context.getResources(),
							Utils.getInstance().getResourceId(context, item.strId, "drawable"));
					bitmapMap.put(item.strId, bm);
				}
				if (bm != null) {
					item.bSizeW = bm.getWidth();
					item.bSizeH = bm.getHeight();
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}

		// The center area defaults to the tile span; a strId ending in "_br" forces 3 x 3.
		item.centerW = item.tw;
		item.centerH = item.th;
		if (item.strId != null && item.strId.endsWith("_br")) {
			item.centerW = 3;
			item.centerH = 3;
		}

		int nameLen = byteB.getInt();
		if (nameLen != 0) {
			byte[] nameArr = readBytes(byteB, nameLen);
			item.name = new String(nameArr, StandardCharsets.UTF_8);
		} else {
			// An unnamed child of a group takes the group's name.
			if (groupName != null) {
				item.name = groupName;
			}
		}

		return item;
	}

	private MapMakerDrawItem loadGroup(Context context, ByteBuffer byteB, ArrayList<Integer> used) {
		MapMakerTiledMapGroup group = new MapMakerTiledMapGroup();

		// Unlike items, a group starts with its name; a zero or negative length reads no bytes.
		int nameLen = byteB.getInt();
		if (nameLen > 0) {
			byte[] nameArr = readBytes(byteB, nameLen);
			group.name = new String(nameArr, StandardCharsets.UTF_8);
		}
		group.setRot(byteB.getInt());

		group.groupId = byteB.getInt();
		
		group.createdId = byteB.getInt();
		if (tilesId < group.createdId) {
			tilesId = group.createdId;
		}

		group.setAlpha(byteB.getInt());

		group.setX(byteB.getFloat() * MapMakerTiledMapView.TILE_SIZE);
		group.setY(byteB.getFloat() * MapMakerTiledMapView.TILE_SIZE);
		group.setPivotX(byteB.getFloat());
		group.setPivotY(byteB.getFloat());
		group.setScaleX(byteB.getFloat());
		group.setScaleY(byteB.getFloat());

		// Children follow their count. Each child is read through loadItems, so groups can nest to
		// any depth.
		int size = byteB.getInt();

		for (int i = 0; i < size; i++) {
			MapMakerDrawItem item = loadItems(context, byteB, used, group.name);
			group.addToGroup(item, false);
		}
		group.refresh();
		return group;
	}

	/**
	 * Works in two passes over the same data: first it sums the exact byte size, then it writes
	 * into a buffer of that size. Any mismatch between the passes throws BufferOverflowException
	 * or leaves trailing zero bytes.
	 */
	private byte[] prepareData() {
		// 4 - header (version)
		// 4 - map dungeon name int
		// string - dungeon name
		// 4 - Levels list size int
		// 1st level to last
		// 4 - level id
		// 4 - level width
		// 4 - level height
		// 4 - lv name string length
		// string - lv name
		// 4 - LevelCount counting
		// 4 - tileMap size int
		// 1st stuff to last
		// 4 - level id
		// 4 - stuff size int
		// objects
		// detailed below
		// 4 - end marker
		// object
		// 4 - item/group int
		// item
		// 4 - label
		// 4 - rotation
		// 4 - tw
		// 4 - th
		// 4 - group id
		// 4 - onmap Id
		// 4 - center info
		// 4 - token
		// 4 - unused
		// 4 - resId
		// 4 - groupResId
		// 4 - transparency
		// 4 - offx
		// 4 - offy
		// 4 - x
		// 4 - y
		// 4 - pivotx
		// 4 - pivoty
		// 4 - scalex
		// 4 - scaley
		// 4 - string length
		// string strId
		// 4 - name length
		// string name
		// group
		// object
		// 4 - item/group int
		// group
		// 4 - name length
		// string - name
		// 4 - rotation
		// 4 - group id
		// 4 - onMap Id
		// 4 - transparency
		// 4 - x
		// 4 - y
		// 4 - pivotx
		// 4 - pivoty
		// 4 - scalex
		// 4 - scaley
		// object size int
		// object
		// detailed above

		byte[] dungeonNameArr = dungeonName.getBytes(StandardCharsets.UTF_8);
		// Header, name length, name bytes and level count.
		int memoryNeeded = 4 + 4 + dungeonNameArr.length + 4;

		int lvListSize = levelList.size();
		for (MapMakerDungeonLevel level : levelList) {
			// Id, width, height and name length, at 4 bytes each.
			memoryNeeded += 16;
			byte[] levelNameArr = level.name.getBytes(StandardCharsets.UTF_8);
			memoryNeeded += levelNameArr.length;
		}

		// Level count.
		memoryNeeded += 4;
		// Number of item lists.
		memoryNeeded += 4;

		for (Integer key : tileListMap.keySet()) {
			ArrayList<MapMakerDrawItem> mapItems = tileListMap.get(key);
			// List key.
			memoryNeeded += 4;

			// Item count.
			memoryNeeded += 4;
			if (mapItems.size() > 0) {
				for (MapMakerDrawItem item : mapItems) {
					if (item instanceof MapMakerTiledMapGroup) {
						memoryNeeded += getMemoryNeededGroup((MapMakerTiledMapGroup) item);
					} else {
						memoryNeeded += getMemoryNeededItem((MapMakerTiledMapItem) item);
					}
				}
			}
		}

		// End marker.
		memoryNeeded += 4;

		ByteBuffer byteB = ByteBuffer.allocate(memoryNeeded);

		byteB.putInt(18);

		byteB.putInt(dungeonNameArr.length);
		byteB.put(dungeonNameArr);

		byteB.putInt(lvListSize);
		for (MapMakerDungeonLevel level : levelList) {
			byteB.putInt(level.id);
			byteB.putInt(level.tile_w);
			byteB.putInt(level.tile_h);
			byte[] levelNameArr = level.name.getBytes(StandardCharsets.UTF_8);
			byteB.putInt(levelNameArr.length);
			byteB.put(levelNameArr);
		}

		byteB.putInt(levelCount);

		// The key set is walked in the same order as in the sizing pass, because the map is not
		// changed in between.
		byteB.putInt(tileListMap.keySet().size());
		for (Integer key : tileListMap.keySet()) {
			ArrayList<MapMakerDrawItem> mapItems = tileListMap.get(key);
			byteB.putInt(key);

			byteB.putInt(mapItems.size());
			if (mapItems.size() > 0) {
				for (MapMakerDrawItem item : mapItems) {
					if (item instanceof MapMakerTiledMapGroup) {
						saveMemoryGroup((MapMakerTiledMapGroup) item, byteB);
					} else {
						saveMemoryItem((MapMakerTiledMapItem) item, byteB);
					}
				}
			}
		}

		byteB.putInt(0);

		// The backing array is exactly memoryNeeded bytes long.
		return byteB.array();
	}

	public int getMemoryNeededItem(MapMakerTiledMapItem item) {
		// Twenty-three ints or floats make 92 bytes. Example: strId "ab" and a null name give 94.
		int memory = 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + // itemint + label + rot + tw + th + groupid + itemid + centertype + isToken
						4 + 4 + 4 + 4 + 4 + // unused + resId + groupResId + alpha + offx
						4 + 4 + 4 + 4 + 4 + // offy + posx + posy + pivotx + pivoty
						4 + 4 + 4 + 4;	// scalex + scaley + string + string
		if (item.strId != null) {
			byte[] strIdArr = item.strId.getBytes(StandardCharsets.UTF_8);
			memory += strIdArr.length;
		}
		if (item.name != null) {
			byte[] nameArr = item.name.getBytes(StandardCharsets.UTF_8);
			memory += nameArr.length;
		}

		return memory;
	}

	public int getMemoryNeededGroup(MapMakerTiledMapGroup group) {
		// Thirteen fields make 52 bytes. The name bytes and every child, sized recursively, are
		// added to that.
		int memory = 4 + 4 + // groupint + string
				4 + 4 + 4 + 4 + // rot + groupid + itemid + alpha
				4 + 4 + 4 + 4 + // pivotx + pivoty + scalex + scaley
				4 + 4 + 4;	// posx + posy + groupsize
		if (group.name != null) {
			byte[] nameArr = group.name.getBytes(StandardCharsets.UTF_8);
			memory += nameArr.length;
		}

		for (MapMakerDrawItem item : group.getGroupList()) {
			if (item instanceof MapMakerTiledMapGroup) {
				memory += getMemoryNeededGroup((MapMakerTiledMapGroup) item);
			} else {
				memory += getMemoryNeededItem((MapMakerTiledMapItem) item);
			}
		}

		return memory;
	}

	public void saveMemoryItem(MapMakerTiledMapItem item, ByteBuffer byteB) {

		// Written as 1 whatever nonzero flag was read.
		byteB.putInt(1);
		byteB.putInt(item.label);
		byteB.putInt(item.getRot());
		byteB.putInt(item.tw);
		byteB.putInt(item.th);
		byteB.putInt(item.groupId);
		byteB.putInt(item.createdId);

		byteB.putInt(item.centerType);
		byteB.putInt(item.isToken);
		byteB.putInt(0);
		byteB.putInt(item.resId);
		byteB.putInt(item.groupResId);
		byteB.putInt(item.getAlpha());

		// Divided by TILE_SIZE to return to the tile units that loadItem multiplied out.
		byteB.putFloat(item.getOffX() / MapMakerTiledMapView.TILE_SIZE);
		byteB.putFloat(item.getOffY() / MapMakerTiledMapView.TILE_SIZE);
		byteB.putFloat(item.getX() / MapMakerTiledMapView.TILE_SIZE);
		byteB.putFloat(item.getY() / MapMakerTiledMapView.TILE_SIZE);
		byteB.putFloat(item.getPivotX());
		byteB.putFloat(item.getPivotY());
		byteB.putFloat(item.getScaleX());
		byteB.putFloat(item.getScaleY());
		// A null strId or name is written as length 0, which reads back as unset.
		if (item.strId != null) {
			byte[] strIdArr = item.strId.getBytes(StandardCharsets.UTF_8);
			byteB.putInt(strIdArr.length);
			byteB.put(strIdArr);
		} else {
			byteB.putInt(0);
		}
		if (item.name != null) {
			byte[] nameArr = item.name.getBytes(StandardCharsets.UTF_8);
			byteB.putInt(nameArr.length);
			byteB.put(nameArr);
		} else {
			byteB.putInt(0);
		}
	}

	public void saveMemoryGroup(MapMakerTiledMapGroup group, ByteBuffer byteB) {
		byteB.putInt(0);

		if (group.name != null) {
			byte[] nameArr = group.name.getBytes(StandardCharsets.UTF_8);
			byteB.putInt(nameArr.length);
			byteB.put(nameArr);
		} else {
			byteB.putInt(0);
		}

		byteB.putInt(group.getRot());
		byteB.putInt(group.groupId);
		byteB.putInt(group.createdId);
		byteB.putInt(group.getAlpha());

		byteB.putFloat(group.getX() / MapMakerTiledMapView.TILE_SIZE);
		byteB.putFloat(group.getY() / MapMakerTiledMapView.TILE_SIZE);

		byteB.putFloat(group.getPivotX());
		byteB.putFloat(group.getPivotY());
		byteB.putFloat(group.getScaleX());
		byteB.putFloat(group.getScaleY());
		// The child count comes before the children, which are written depth first in the same
		// order getMemoryNeededGroup counts them.
		byteB.putInt(group.getGroupList().size());
		for (MapMakerDrawItem item : group.getGroupList()) {
			if (item instanceof MapMakerTiledMapGroup) {
				saveMemoryGroup((MapMakerTiledMapGroup) item, byteB);
			} else {
				saveMemoryItem((MapMakerTiledMapItem) item, byteB);
			}
		}
	}
}

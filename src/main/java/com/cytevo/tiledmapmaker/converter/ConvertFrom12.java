/*
 * Rewrites a saved dungeon map from the older layout (version 12) into the newer layout (version
 * 13), both as big-endian ByteBuffer streams. convert parses the header, the levels and the
 * per-key lists of tiles and tile groups into SaveItem and SaveGroup objects. Along the way it
 * fills tile sizes from bitmaps in a caller-owned cache, and fills token and resource ids from the
 * whole tile list. It also reports label numbers below the highest label that no tile uses.
 * prepareData then measures and writes the parsed state in the new layout, and getConvertedArr
 * only has a result after convert has run.
 */
package com.cytevo.tiledmapmaker.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTileBase;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.utils.MapMakerTileCategories;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static com.cytevo.tiledmapmaker.view.MapMakerTiledMapView.TILE_SIZE;

public class ConvertFrom12 extends Converter
{
    /**
     * Tile type used for every tile parsed here, adding the stepSize and current_pivot values read
     * from the old layout so prepareData can write them back unchanged; prepareData casts each
     * non-group entry and each group member to this type.
     */
    private class SaveItem extends MapMakerTiledMapItem
    {
        int current_pivot, stepSize;
    }

    /**
     * Group type used for every group parsed here, adding stepSize and current_pivot; prepareData
     * recognises groups by this exact type when writing.
     */
    private class SaveGroup extends MapMakerTiledMapGroup
    {
        int current_pivot, stepSize;
    }

    private byte[] convertedArr;
    /**
     * Null until convert has finished; holds the complete version 13 stream built by prepareData.
     */
    public byte[] getConvertedArr() { return convertedArr; }

    private String dungeonName;
    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();
    /**
     * Maps each key read from the stream to its ordered list of tiles and groups; rebuilt on each
     * convert call.
     */
    private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<>();
    private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();
    private final ArrayList<String> hiddenList = new ArrayList<>();
    /**
     * Stored count read right after the level records and written back as is; it is not derived
     * from levelList.
     */
    private int levelCount = 0;


    // convert from v12 to v13 editor map
    public int convert(Context activity, byte[] arr, HashMap<String, Bitmap> bitmapCache, ArrayList<Integer> missingLabels)
    {
        // Reads the old stream in strict field order, so any change must mirror the version 12
        // layout exactly; truncated or corrupt input throws BufferUnderflowException out of this
        // method rather than returning an error code.
        convertTimeStart();

        ByteBuffer buf = ByteBuffer.wrap(arr);
        // The stored version is skipped because prepareData always writes 13.
        buf.getInt(); // save version
        int str_len = buf.getInt();
        // readBytes rejects a negative or oversized length before allocating, so a corrupt length
        // prefix fails fast instead of allocating or reading past the end.
        byte[] str_arr = readBytes(buf, str_len);

        dungeonName = new String(str_arr, StandardCharsets.UTF_8);
        int level_count = buf.getInt();
        // Reset so that calling convert again on the same instance does not append levels to an
        // earlier result.
        levelList = new ArrayList<>();

        for(int i = 0; i < level_count; i++)
        {
            MapMakerDungeonLevel level = new MapMakerDungeonLevel();

            level.id = buf.getInt();
            level.tile_w = buf.getInt();
            level.tile_h = buf.getInt();

            int str_size = buf.getInt();
            byte[] b_str = readBytes(buf, str_size);
            level.name = new String(b_str, StandardCharsets.UTF_8);

            levelList.add(level);
        }

        this.levelCount = buf.getInt();

        tileListMap = new HashMap<>();

        // Loaded once and scanned by name for every unlabeled tile that has an image id.
        ArrayList<MapMakerTileBase> wholeList = MapMakerTileCategories.getWholeList(activity);
        ArrayList<Integer> usedLabels = new ArrayList<>();
        // Starting at -1 means a map with no labels leaves the missing-label loop below with
        // nothing to check.
        int maxLabel = -1;
        int levelTileCount = buf.getInt();
        for(int i = 0; i < levelTileCount; i++)
        {
            int key = buf.getInt();
            ArrayList<MapMakerDrawItem> tList = new ArrayList<>();
            int listSize = buf.getInt();

            // A zero or negative size still stores an empty list under the key.
            if(listSize > 0)
            {
                for(int k = 0; k < listSize; k++)
                {
                    int isNotGroupInt = buf.getInt();
                    // A value of 0 marks a group; any other value is read as a single tile.
                    if(isNotGroupInt == 0)
                    {
                        // it is a group
                        SaveGroup item = new SaveGroup();

                        // group name
                        int strNameLen = buf.getInt();
                        // Only a positive length is read, so zero or negative leaves the group
                        // name unset.
                        if (strNameLen > 0)
                        {
                            byte[] group_name_arr = readBytes(buf, strNameLen);
                            item.name = new String(group_name_arr, StandardCharsets.UTF_8);
                        }

                        item.setRot(buf.getInt());

                        item.groupId = buf.getInt();
                        item.stepSize = buf.getInt();
                        item.current_pivot = buf.getInt();
                        // Positions are stored in tile units and scaled up here; prepareData
                        // divides by TILE_SIZE again, so a stored 2.5 becomes 2.5 * TILE_SIZE in
                        // memory and about 2.5 again on output.
                        item.setX(buf.getFloat() * TILE_SIZE);
                        item.setY(buf.getFloat() * TILE_SIZE);

                        int groupSize = buf.getInt();

                        for(int g = 0; g < groupSize; g++)
                        {
                            SaveItem tItem = new SaveItem();
                            // Each group member uses the same field order as a standalone tile.
                            tItem.label = buf.getInt();

                            // A label of -1 marks an unlabeled tile; labeled tiles get a one-tile
                            // size here, which is later replaced by the bitmap size when an image
                            // id is present and loads.
                            if(tItem.label != -1)
                            {
                                usedLabels.add(tItem.label);

                                if(tItem.label > maxLabel)
                                    maxLabel = tItem.label;

                                tItem.bSizeW = TILE_SIZE;
                                tItem.bSizeH = TILE_SIZE;
                            }

                            tItem.setRot(buf.getInt());

                            tItem.tw = buf.getInt();
                            tItem.th = buf.getInt();
                            tItem.groupId = buf.getInt();
                            tItem.createdId = buf.getInt();
                            tItem.centerType = buf.getInt();

                            // The old layout has a value in this slot that is discarded;
                            // prepareData writes 0 in the same position.
                            buf.getInt(); // unused
                            tItem.stepSize = buf.getInt();
                            tItem.current_pivot = buf.getInt();

                            tItem.setOffX(buf.getFloat() * TILE_SIZE);
                            tItem.setOffY(buf.getFloat() * TILE_SIZE);
                            tItem.setX(buf.getFloat() * TILE_SIZE);
                            tItem.setY(buf.getFloat() * TILE_SIZE);

                            int str_sz = buf.getInt();

                            // A zero length means the tile has no image id, so no bitmap size or
                            // tile-list lookup happens.
                            if(str_sz != 0)
                            {
                                byte[] curr_str = readBytes(buf, str_sz);
                                Bitmap tmpBmap;
                                tItem.strId = new String(curr_str, StandardCharsets.UTF_8);

                                try
                                {
                                    // The cache is shared with the caller, so each image id is
                                    // decoded at most once across tiles and across convert calls.
                                    if(bitmapCache.containsKey(tItem.strId))
                                    {
                                        tmpBmap = bitmapCache.get(tItem.strId);
                                    }
                                    else
                                    {
                                        // The image id is resolved as a drawable resource name
                                        // before decoding.
                                        int resId = Utils.getInstance().getResourceId(activity, tItem.strId, "drawable");
                                        tmpBmap = BitmapFactory.decodeResource(activity.getResources(), resId);
                                        bitmapCache.put(tItem.strId, tmpBmap);
                                    }
                                    tItem.bSizeW = tmpBmap.getWidth();
                                    tItem.bSizeH = tmpBmap.getHeight();
                                }
                                catch (Throwable e)
                                {
                                    // Any failure while fetching or measuring the bitmap is only
                                    // printed, and the tile keeps whatever size it had before.
                                    e.printStackTrace();
                                }

                                // Only unlabeled tiles take token flag, resource id and group
                                // resource id from the first tile-list entry whose name equals the
                                // image id; labeled tiles keep the item's defaults for these.
                                if(tItem.label == -1)
                                {
                                    for (MapMakerTileBase tile : wholeList)
                                    {
                                        // Every entry of the whole list is treated as a
                                        // MapMakerTileStruct here.
                                        MapMakerTileStruct tStruct = (MapMakerTileStruct) tile;
                                        if (tStruct.tileName.equals(tItem.strId))
                                        {
                                            tItem.isToken = tStruct.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
                                            tItem.resId = tStruct.realId;
                                            tItem.groupResId = tStruct.groupId;
                                            break;
                                        }
                                    }
                                }
                            }

                            int nameLen = buf.getInt();
                            // Any non-zero length is read, so a negative name length ends the
                            // conversion through readBytes.
                            if(nameLen != 0)
                            {
                                byte[] b_nam = readBytes(buf, nameLen);
                                tItem.name = new String(b_nam, StandardCharsets.UTF_8);
                            }

                            item.getGroupList().add(tItem);
                        }
                        tList.add(item);
                    }
                    else
                    {
                        // A standalone tile follows the same read order and the same size and
                        // lookup rules as a group member.
                        SaveItem tItem = new SaveItem();
                        tItem.label = buf.getInt();
                        if(tItem.label != -1)
                        {
                            usedLabels.add(tItem.label);

                            if (tItem.label > maxLabel)
                                maxLabel = tItem.label;

                            tItem.bSizeW = TILE_SIZE;
                            tItem.bSizeH = TILE_SIZE;
                        }

                        tItem.setRot(buf.getInt());
                        tItem.tw = buf.getInt();
                        tItem.th = buf.getInt();
                        tItem.groupId = buf.getInt();
                        tItem.createdId = buf.getInt();
                        tItem.centerType = buf.getInt();

                        buf.getInt(); // unused
                        tItem.stepSize = buf.getInt();
                        tItem.current_pivot = buf.getInt();

                        tItem.setOffX(buf.getFloat() * TILE_SIZE);
                        tItem.setOffY(buf.getFloat() * TILE_SIZE);
                        tItem.setX(buf.getFloat() * TILE_SIZE);
                        tItem.setY(buf.getFloat() * TILE_SIZE);

                        // Same image handling as for group members: cached bitmap size, printed
                        // failures, and a tile-list lookup for unlabeled tiles only.
                        int str_sz = buf.getInt();

                        if(str_sz != 0)
                        {
                            byte[] curr_str = readBytes(buf, str_sz);
                            Bitmap tmpBmap;
                            tItem.strId = new String(curr_str, StandardCharsets.UTF_8);

                            try
                            {
                                if(bitmapCache.containsKey(tItem.strId))
                                {
                                    tmpBmap = bitmapCache.get(tItem.strId);
                                }
                                else
                                {
                                    int resId = Utils.getInstance().getResourceId(activity, tItem.strId, "drawable");
                                    tmpBmap = BitmapFactory.decodeResource(activity.getResources(), resId);
                                    bitmapCache.put(tItem.strId, tmpBmap);
                                }
                                bitmapCache.put(tItem.strId, tmpBmap);
                                tItem.bSizeW = tmpBmap.getWidth();
                                tItem.bSizeH = tmpBmap.getHeight();
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }

                            if(tItem.label == -1)
                            {
                                for(MapMakerTileBase tile : wholeList)
                                {
                                    MapMakerTileStruct tStruct = (MapMakerTileStruct)tile;
                                    if (tStruct.tileName.equals(tItem.strId))
                                    {
                                        tItem.isToken = tStruct.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
                                        tItem.resId = tStruct.realId;
                                        tItem.groupResId = tStruct.groupId;
                                        break;
                                    }
                                }
                            }
                        }


                        // As with members, any non-zero length is read and a negative one throws.
                        int nameLen = buf.getInt();
                        if(nameLen != 0)
                        {
                            byte[] b_nam = readBytes(buf, nameLen);
                            tItem.name = new String(b_nam, StandardCharsets.UTF_8);
                        }

                        tList.add(tItem);
                    }
                }
            }
            // The list is stored even when empty, and a repeated key replaces the earlier list.
            tileListMap.put(key, tList);
        }

        // have to check for missing labels
        // going from 1 to last label and check for missing labels, if found, add it to other list
        for(int i = 1; i < maxLabel; i++)
        {
            // Label 1 up to one below the highest label is checked; with used labels 1, 3 and 5
            // the loop tests 1 to 4 and adds 2 and 4, while the highest label is always in use.
            boolean found = false;
            for(Integer label1 : usedLabels)
            {
                if(label1 == i)
                {
                    found = true;
                }
            }
            // Labels the caller already listed are not added twice, and earlier entries stay in
            // the list.
            if(found == false && !missingLabels.contains(i))
            {
                missingLabels.add(i);
            }
        }
        // The caller's list is sorted in place, including entries it held before this call.
        Collections.sort(missingLabels, new MapMakerTiledMapView.LabelComparator());

        
        // Runs only after every field has been parsed, because it measures the whole parsed state
        // to size its buffer.
        convertedArr = prepareData();

        convertTimeEnd(12);

        // Always 0; failures surface as exceptions instead.
        return 0;
    }

    private static byte[] readBytes(ByteBuffer buf, int len)
    {
        // Checks both bounds before new byte[len], which would otherwise throw on a negative
        // length or allocate a huge array for a corrupt one.
        if(len < 0 || len > buf.remaining())
            throw new BufferUnderflowException();
        byte[] out = new byte[len];
        buf.get(out);
        return out;
    }

    private byte[] prepareData()
    {

        // Two passes over the same state: the first adds up the exact byte count, the second
        // writes into a buffer of that size, so each write added to the second pass needs a
        // matching size term in the first.
        byte[] dungeon_name_arr = dungeonName.getBytes(StandardCharsets.UTF_8);
        int itemVal = 4;
        int int_size = 4;
        int float_size = 4;

        // Counts the version, the name length prefix, the level count and the name bytes.
        int byteCounter =
                + 3 * itemVal // save version + dungeon name length + level count
                + dungeon_name_arr.length;

        for(MapMakerDungeonLevel level : levelList)
        {
            // Counts id, tile_w, tile_h and the name length prefix, with the name bytes added
            // next.
            byteCounter += itemVal * 4; // id + tile_w + tile_h + sizeof name
            byteCounter += level.name.getBytes(StandardCharsets.UTF_8).length;
        }

        // Counts levelCount and the number of keys.
        byteCounter += 2 * itemVal;

        // Key order follows HashMap iteration, not input order; the same order applies in the
        // write pass because the map is not changed in between.
        for (Integer i : tileListMap.keySet())
        {
            ArrayList<MapMakerDrawItem> currList = tileListMap.get(i);

            byteCounter += itemVal; // id
            byteCounter += itemVal; // listSize

            // save every scene map
            if(currList.size() > 0)
            {
                for(MapMakerDrawItem curr : currList)
                {
				    // Counts the int that tells a group from a single tile.
				    byteCounter += itemVal; //isValidItem
                    // save group
                    if(curr instanceof MapMakerTiledMapGroup)
                    {
                        MapMakerTiledMapGroup tGroup = (MapMakerTiledMapGroup)curr;
                        byteCounter += itemVal; // strNameLen

                        if(tGroup.name != null)
                            byteCounter += (tGroup.name.getBytes(StandardCharsets.UTF_8).length);

                        // Covers the x and y floats plus stepSize and current_pivot.
                        byteCounter += 2 * float_size + 2 * int_size;
                        byteCounter += (int_size + int_size); // rot and groupId
                        byteCounter += int_size; // groupListSize

                        for(MapMakerDrawItem group_item : tGroup.getGroupList())
                        {
                            MapMakerTiledMapItem tTile = (MapMakerTiledMapItem)group_item;

                            // 19 slots of four bytes each: 13 ints, 4 floats and the two length
                            // prefixes for image id and name.
                            byteCounter += int_size * 19;

                            if (tTile.strId != null)
                                byteCounter += tTile.strId.getBytes(StandardCharsets.UTF_8).length;
                            if (tTile.name != null)
                                byteCounter += tTile.name.getBytes(StandardCharsets.UTF_8).length;
                        }
                    }
                    else
                    {
                        MapMakerTiledMapItem tTile = (MapMakerTiledMapItem)curr;


                        // Same 19-slot size as a group member.
                        byteCounter += int_size * 19;

                        if (tTile.strId != null)
                            byteCounter += tTile.strId.getBytes(StandardCharsets.UTF_8).length;
                        if (tTile.name != null)
                            byteCounter += tTile.name.getBytes(StandardCharsets.UTF_8).length;
                    }
                }
            }
        }

        // Allocated to the exact total; if the counts and writes disagree, the writes either
        // overflow this buffer or leave trailing zero bytes.
        ByteBuffer buf = ByteBuffer.allocate(byteCounter);

        int savedVersion = 13; // at the time of this conversion, the save version id is 13
        buf.putInt(savedVersion);
        int levelListSize = levelList.size();
        buf.putInt(dungeon_name_arr.length);
        buf.put(dungeon_name_arr);
        buf.putInt(levelListSize);

        for(MapMakerDungeonLevel level : levelList)
        {
            buf.putInt(level.id);
            buf.putInt(level.tile_w);
            buf.putInt(level.tile_h);

            byte[] levelTitleArr = level.name.getBytes(StandardCharsets.UTF_8);
            buf.putInt(levelTitleArr.length);
            buf.put(levelTitleArr);
        }

        // Written back unchanged from the value read in convert.
        buf.putInt(levelCount);

        int levelTileCount = tileListMap.keySet().size();
        buf.putInt(levelTileCount);

        for (Integer i : tileListMap.keySet())
        {
            ArrayList<MapMakerDrawItem> currList = tileListMap.get(i);
            buf.putInt(i);
            int listSize = currList.size();
            buf.putInt(listSize);

            if(currList.size() > 0)
            {
                for (MapMakerDrawItem curr : currList)
                {
                    // The size pass tests for MapMakerTiledMapGroup, while this pass tests for
                    // SaveGroup; the two agree because every group built by convert is a
                    // SaveGroup.
                    if (curr instanceof SaveGroup)
                    {
                        buf.putInt(0); // isValidItem means group
                        SaveGroup tGroup = (SaveGroup)curr;

                        if (tGroup.name != null)
                        {
                            byte[] group_name_arr = tGroup.name.getBytes(StandardCharsets.UTF_8);
                            buf.putInt(group_name_arr.length);
                            buf.put(group_name_arr);
                        }
                        else
                            buf.putInt(0);

                        buf.putInt(tGroup.getRot());

                        buf.putInt(tGroup.groupId);

                        buf.putInt(tGroup.stepSize);
                        buf.putInt(tGroup.current_pivot);

                        // Divides by TILE_SIZE again to return positions to tile units.
                        buf.putFloat(tGroup.getX() / TILE_SIZE);
                        buf.putFloat(tGroup.getY() / TILE_SIZE);

                        buf.putInt(tGroup.getGroupList().size());

                        for(MapMakerDrawItem group_item : tGroup.getGroupList())
                        {
                            MapMakerTiledMapItem tTile = (MapMakerTiledMapItem)group_item;

                            buf.putInt(tTile.label);
                            buf.putInt(tTile.getRot());

                            buf.putInt(tTile.tw);
                            buf.putInt(tTile.th);

                            buf.putInt(tTile.groupId);

                            buf.putInt(tTile.createdId);

                            buf.putInt(tTile.centerType);
                            // Fills the slot whose old value was discarded during parsing.
                            buf.putInt(0);
                            buf.putInt(((SaveItem)tTile).stepSize);
                            buf.putInt(((SaveItem)tTile).current_pivot);
                            // These three ints are the values added by the new layout, taken from
                            // the tile-list lookup or left at the item's defaults.
                            buf.putInt(tTile.isToken);
                            buf.putInt(tTile.resId);
                            buf.putInt(tTile.groupResId);

                            buf.putFloat(tTile.getOffX() / TILE_SIZE);
                            buf.putFloat(tTile.getOffY() / TILE_SIZE);
                            buf.putFloat(tTile.getX() / TILE_SIZE);
                            buf.putFloat(tTile.getY() / TILE_SIZE);

                            if(tTile.strId != null)
                            {
                                byte[] curr_str = tTile.strId.getBytes(StandardCharsets.UTF_8);
                                buf.putInt(curr_str.length);
                                buf.put(curr_str);
                            }
                            else
                                buf.putInt(0);

                            if(tTile.name != null)
                            {
                                byte[] curr_name = tTile.name.getBytes(StandardCharsets.UTF_8);
                                buf.putInt(curr_name.length);
                                buf.put(curr_name);
                            }
                            else
                                buf.putInt(0);
                        }
                    }
                    else
                    {
                        // Every non-group entry parsed in convert is a SaveItem, so this cast
                        // matches what was stored.
                        SaveItem tTile = (SaveItem)curr;
                        // Marks a single tile, with 1 as the value for this case.
                        buf.putInt(1); // isValidItem means item
                        buf.putInt(tTile.label);
                        buf.putInt(tTile.getRot());
                        buf.putInt(tTile.tw);
                        buf.putInt(tTile.th);
                        buf.putInt(tTile.groupId);
                        buf.putInt(tTile.createdId);
                        buf.putInt(tTile.centerType);
                        buf.putInt(0);

                        buf.putInt(tTile.stepSize);
                        buf.putInt(tTile.current_pivot);
                        buf.putInt(tTile.isToken);
                        buf.putInt(tTile.resId);
                        buf.putInt(tTile.groupResId);

                        buf.putFloat(tTile.getOffX() / TILE_SIZE);
                        buf.putFloat(tTile.getOffY() / TILE_SIZE);
                        buf.putFloat(tTile.getX() / TILE_SIZE);
                        buf.putFloat(tTile.getY() / TILE_SIZE);

                        if(tTile.strId != null)
                        {
                            byte[] curr_str = tTile.strId.getBytes(StandardCharsets.UTF_8);
                            buf.putInt(curr_str.length);
                            buf.put(curr_str);
                        }
                        else
                            buf.putInt(0);

                        if(tTile.name != null)
                        {
                            byte[] curr_name = tTile.name.getBytes(StandardCharsets.UTF_8);
                            buf.putInt(curr_name.length);
                            buf.put(curr_name);
                        }
                        else
                            buf.putInt(0);
                    }
                }
            }
        }
        // Returns the whole backing array, which is fully written when the size pass matches the
        // writes.
        return buf.array();
    }
}

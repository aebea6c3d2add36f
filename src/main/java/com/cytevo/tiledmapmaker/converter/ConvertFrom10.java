/*
 * Rewrites a serialized dungeon map into a byte layout whose header version is 12. convert walks a
 * big-endian ByteBuffer for the dungeon name, the level headers, a level count and, for each map
 * key, twelve layer lists of tile items. For each item it computes a pixel position from its tile
 * cell and, when its drawable loads, from the bitmap size and pivot. It then adds label numbers
 * that no item uses to the caller's list and calls prepareData, which sizes and fills the output
 * from the fields convert filled. Results are read through the two getters after convert returns.
 */
package com.cytevo.tiledmapmaker.converter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;
import com.google.gson.JsonObject;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ConvertFrom10 extends Converter {
    /**
     * Holds the output of prepareData; null until convert has run.
     */
    private byte[] convertedArr;
    /**
     * Set to the same array reference passed to convert as hidden; convert does not alter its
     * contents.
     */
    private byte[] convertedHidden;
    private String dungeonName;
    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();
    /**
     * Keyed by the map key read from the input; each value holds LAYER_LABEL + 1 lists, one per
     * layer index, with items in input order.
     */
    private HashMap<Integer, ArrayList<TiledMapItem>[]> tileListMap = new HashMap<>();
    private final HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();
    private final ArrayList<String> hiddenList = new ArrayList<>();
    /**
     * Read from the input after the level headers and written back unchanged.
     */
    private int levelCount = 0;

    //레벨관련
    public int LAYER_LABEL = 11;

    public byte[] getConvertedArr() {
        return convertedArr;
    }

    public byte[] getConvertedHidden() {
        return convertedHidden;
    }

    /**
     * Parsing is strictly sequential: each getInt or getFloat advances the buffer, so the field
     * order must match the input exactly. A short input throws BufferUnderflowException out of
     * this method; on success it always returns 0. gBitmapMap serves as a decode cache shared with
     * the caller, and convertLabelList is modified in place.
     */
    public int convert(Context context, byte[] data, byte[] hidden, HashMap<String, Bitmap> gBitmapMap, ArrayList<Integer> convertLabelList) {
        convertTimeStart();
        ByteBuffer wrapped = ByteBuffer.wrap(data);

        // Not carried into the output; prepareData writes its own fixed header version.
        int version = wrapped.getInt();

        int dungeonStrLen = wrapped.getInt();

        byte[] dungeonNameB = readBytes(wrapped, dungeonStrLen);
        dungeonName = new String(dungeonNameB, StandardCharsets.UTF_8);

        int levelSize = wrapped.getInt();
        // Reassigned on each call so a reused converter does not keep levels from an earlier
        // input.
        levelList = new ArrayList<>();
        for (int i = 0; i < levelSize; i++) {
            MapMakerDungeonLevel level = new MapMakerDungeonLevel();
            level.id = wrapped.getInt();
            level.tile_w = wrapped.getInt();
            level.tile_h = wrapped.getInt();
            int levelStrLen = wrapped.getInt();
            byte[] levelNameB = readBytes(wrapped, levelStrLen);
            level.name = new String(levelNameB, StandardCharsets.UTF_8);
            levelList.add(level);
        }

        levelCount = wrapped.getInt();

        tileListMap = new HashMap<>();
        //레이어 참조
        ArrayList<Integer> itemLabelList = new ArrayList<>();
        int mapSize = wrapped.getInt();
        // Starting at -1 means an input with no labelled items leaves maxLabel at -1, and the
        // label scan below then does nothing.
        int maxLabel = -1;
        int maxTilesId = -1;
        for (int i = 0; i < mapSize; i++) {
            int key = wrapped.getInt();
            ArrayList<TiledMapItem>[] values = new ArrayList[LAYER_LABEL + 1];

            for (int ii = 0; ii <= LAYER_LABEL; ii++) {
                values[ii] = new ArrayList<>();
                int layerSize = wrapped.getInt();

                if (layerSize > 0) {
                    for (int iii = 0; iii < layerSize; iii++) {
                        TiledMapItem item = new TiledMapItem();
                        item.tileX = wrapped.getInt();
                        item.tileY = wrapped.getInt();
                        item.label = wrapped.getInt();
                        // -1 is the default meaning no label; only real labels feed the gap scan
                        // below.
                        if(item.label != -1){
                            itemLabelList.add(item.label);
                            if(item.label > maxLabel){
                                maxLabel = item.label;
                            }
                        }
                        item.rot = wrapped.getInt();
                        item.cx = wrapped.getFloat();
                        item.cy = wrapped.getFloat();
                        item.px = wrapped.getFloat();
                        item.py = wrapped.getFloat();
                        item.tw = wrapped.getInt();
                        item.th = wrapped.getInt();
                        item.tilesId = wrapped.getInt();
                        if(maxTilesId < item.tilesId){
                            maxTilesId = item.tilesId;
                        }
                        item.hideToParty = wrapped.getInt();

                        // Pixel coordinates: the local cx/cy computed here is the centre of the
                        // item's tile cell and shadows the item's own cx/cy fields read above.
                        float topLeftX = (item.tileX * MapMakerTiledMapView.TILE_SIZE);
                        float topLeftY = (item.tileY * MapMakerTiledMapView.TILE_SIZE);
                        float cx = topLeftX + MapMakerTiledMapView.TILE_SIZE / 2f;
                        float cy = topLeftY + MapMakerTiledMapView.TILE_SIZE / 2f;

                        //보정
                        float posx = 0;
                        float posy = 0;
                        // A zero length means no drawable id, and the item is then placed at its
                        // cell's top-left corner.
                        int len = wrapped.getInt();
                        if(len != 0){
                            byte[] itemStrB = readBytes(wrapped, len);
                            item.strId = new String(itemStrB, StandardCharsets.UTF_8);
                            // The prefix is added before the cache and resource lookups, so
                            // gBitmapMap keys and the stored strId both carry it; prepareData
                            // strips it again for the display name.
                            item.strId = "adv_map_maker_" + item.strId;

                            Bitmap bitmap = null;
                            try{
                                // Whatever decodeResource returns, null included, is cached, so
                                // later items with the same id skip decoding. Any failure is
                                // caught and leaves bitmap null, which falls back to top-left
                                // placement.
                                if(gBitmapMap.containsKey(item.strId)){
                                    bitmap = gBitmapMap.get(item.strId);
                                }
                                else{
                                    bitmap = BitmapFactory.decodeResource(context.getResources(), Utils.getInstance().getResourceId(context, item.strId, "drawable"));
                                    gBitmapMap.put(item.strId, bitmap);
                                }
                            }
                            catch (Throwable e){
                                e.printStackTrace();
                            }

                            if(bitmap != null){
                                // The pivot fractions place the bitmap relative to the cell
                                // centre: with a 64-pixel-wide bitmap and px 0.5, posx is cx minus
                                // 32, which centres the image horizontally on the cell.
                                posx = (cx - bitmap.getWidth() * item.px);
                                posy = (cy - bitmap.getHeight() * item.py);
                            }
                            else{
                                posx = (cx - MapMakerTiledMapView.TILE_SIZE / 2f);
                                posy = (cy - MapMakerTiledMapView.TILE_SIZE / 2f);
                            }
                        }
                        else{
                            // Centre minus half a tile gives tileX * TILE_SIZE, so an item at
                            // tileX 3 lands at three tiles and is written as 3.0 once prepareData
                            // divides by TILE_SIZE.
                            posx = (cx - MapMakerTiledMapView.TILE_SIZE / 2f);
                            posy = (cy - MapMakerTiledMapView.TILE_SIZE / 2f);
                        }

                        // rotated unlabeled tiles with an even, non-square size get shifted
                        if (item.label == -1 && item.rot != 0 && item.th % 2 == 0 && item.tw != item.th) {
                            // Offsets are whole tiles: rot 180 moves down two tiles, rot 90 moves
                            // right and down one, rot 270 moves left and down one; any other
                            // rotation value gets no shift.
                            if(item.rot == 180){
                                posy += MapMakerTiledMapView.TILE_SIZE * 2f;
                            }
                            if(item.rot == 90){
                                posx += MapMakerTiledMapView.TILE_SIZE * 1f;
                                posy += MapMakerTiledMapView.TILE_SIZE * 1f;
                            }
                            if(item.rot == 270){
                                posx -= MapMakerTiledMapView.TILE_SIZE * 1f;
                                posy += MapMakerTiledMapView.TILE_SIZE * 1f;
                            }
                        }

                        item.x = posx;
                        item.y = posy;

                        values[ii].add(item);
                    }
                }
            }

            tileListMap.put(key, values);
        }

        // Collects label numbers from 1 up to maxLabel - 1 that no item carries. Labels {1, 3, 5}
        // give maxLabel 5 and add 2 and 4; maxLabel itself always comes from an item, so the
        // exclusive bound drops nothing. Numbers already in the list are not added twice.
        for(int i = 1; i < maxLabel; i++){
            boolean exist = false;
            for(Integer number : itemLabelList){
                if(number == i){
                    exist = true;
                }
            }

            if(!exist){
                if(! convertLabelList.contains(i)){
                    convertLabelList.add(i);
                }
            }
        }
        // Sorted after the additions, so the caller gets the whole list in the view's label order.
        Collections.sort(convertLabelList, new MapMakerTiledMapView.LabelComparator());

        // prepareData reads every field filled above, so it must run after parsing completes.
        convertedArr = prepareData();
        convertedHidden = hidden;


        convertTimeEnd(10);
        return 0;
    }

    private static byte[] readBytes(ByteBuffer buffer, int len) {
        // Checking before allocation turns a negative or oversized length prefix into
        // BufferUnderflowException, instead of a NegativeArraySizeException or a large array
        // allocated before get fails.
        if (len < 0 || len > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Two passes over the same data: the first sums byte counts to size the buffer, the second
     * writes. A put past the allocated size throws BufferOverflowException, so the size pass must
     * count at least everything the write pass puts. Both passes iterate keySet() on an unchanged
     * map, so they see the keys in the same order.
     */
    private byte[] prepareData(){
        int ByteSize = 0;
        //version
        ByteSize += 4;

        //dungeonName
        ByteSize += 4;
        byte[] dungeonNameB = dungeonName.getBytes(StandardCharsets.UTF_8);
        ByteSize += dungeonNameB.length;

        //levelList;
        ByteSize += 4;
        for(MapMakerDungeonLevel level : levelList){
            // id, tile_w, tile_h and the name length prefix, four ints.
            ByteSize += 16;
            byte[] levelNameB = level.name.getBytes(StandardCharsets.UTF_8);
            ByteSize += levelNameB.length;
        }

        ByteSize += 4;                                    //levelCount

        ByteSize += 4;
        for (Integer key : tileListMap.keySet()){
            ArrayList<TiledMapItem>[] layerList = tileListMap.get(key);
            int layerCount = 0;
            for(int i = 0; i < layerList.length; i++){
                layerCount += layerList[i].size();
            }

            ByteSize += 4;    //key
            ByteSize += 4;    //count

            if(layerCount > 0){
                for(int ii = 0; ii < layerList.length; ii++){
                    for (TiledMapItem item : layerList[ii]) {
                        ByteSize += 4;

                        ByteSize += 80;

                        if (item.strId != null) {
                            byte[] strB = item.strId.getBytes(StandardCharsets.UTF_8);
                            ByteSize += strB.length;
                        }

                        if (item.strId != null) {
                            // Must build the display name exactly as the write pass does, so the
                            // counted length matches the bytes written.
                            String name = item.strId.replace("adv_map_maker_", "");

                            name = name.replace("_", " ");
                            byte[] strB = name.getBytes(StandardCharsets.UTF_8);
                            ByteSize += strB.length;
                        }
                    }
                }
            }
        }


        ByteBuffer byteBuffer = ByteBuffer.allocate(ByteSize);

        byteBuffer.putInt(12);                      //version

        int tiledMapSize = levelList.size();
        byteBuffer.putInt(dungeonNameB.length);
        byteBuffer.put(dungeonNameB);

        byteBuffer.putInt(tiledMapSize);
        for(MapMakerDungeonLevel level : levelList){
            byteBuffer.putInt(level.id);
            byteBuffer.putInt(level.tile_w);
            byteBuffer.putInt(level.tile_h);
            byte[] levelNameB = level.name.getBytes(StandardCharsets.UTF_8);
            byteBuffer.putInt(levelNameB.length);
            byteBuffer.put(levelNameB);
        }

        byteBuffer.putInt(levelCount);


        int mapSize = tileListMap.keySet().size();
        byteBuffer.putInt(mapSize);

        for (Integer key : tileListMap.keySet()){
            ArrayList<TiledMapItem>[] layerList = tileListMap.get(key);
            byteBuffer.putInt(key);

            int layerCount = 0;
            for(int i = 0; i < layerList.length; i++){
                layerCount += layerList[i].size();
            }

            byteBuffer.putInt(layerCount);

            if(layerCount > 0){
                for(int ii = 0; ii < layerList.length; ii++){
                    for (TiledMapItem item : layerList[ii]) {
                        // Every item is written as a fixed run of ints and floats followed by two
                        // length-prefixed strings. The constant values in this run are the same
                        // for every item.
                        byteBuffer.putInt(1);

                        byteBuffer.putInt(item.label);
                        byteBuffer.putInt(item.rot);
                        byteBuffer.putInt(item.tw);
                        byteBuffer.putInt(item.th);
                        byteBuffer.putInt(-1);
                        byteBuffer.putInt(item.tilesId);
                        byteBuffer.putInt(MapMakerTiledMapView.CENTER_TYPE_STANDARD);
                        byteBuffer.putInt(item.hideToParty);
                        byteBuffer.putInt(45);
                        byteBuffer.putInt(1);

                        // cx, cy, px and py are not written; two zero floats and the tile-unit
                        // position take their place.
                        byteBuffer.putFloat(0);
                        byteBuffer.putFloat(0);
                        // Dividing by TILE_SIZE stores the pixel position computed in convert in
                        // tile units.
                        byteBuffer.putFloat(item.x / MapMakerTiledMapView.TILE_SIZE);
                        byteBuffer.putFloat(item.y / MapMakerTiledMapView.TILE_SIZE);

                        // A null strId is written as a zero length with no bytes, the same zero
                        // that convert treats as no drawable id.
                        if (item.strId != null) {
                            byte[] strB = item.strId.getBytes(StandardCharsets.UTF_8);
                            byteBuffer.putInt(strB.length);
                            byteBuffer.put(strB);
                        }
                        else{
                            byteBuffer.putInt(0);
                        }


                        if (item.strId != null) {
                            // Display name: the prefix is removed and underscores become spaces,
                            // so adv_map_maker_stone_wall becomes stone wall.
                            String name = item.strId.replace("adv_map_maker_", "");

                            name = name.replace("_", " ");
                            byte[] strB = name.getBytes(StandardCharsets.UTF_8);
                            byteBuffer.putInt(strB.length);
                            byteBuffer.put(strB);
                        }
                        else{
                            byteBuffer.putInt(0);
                        }
                    }
                }
            }
        }

        // array() returns the buffer's backing array, whose length is the size computed in the
        // first pass.
        return byteBuffer.array();
    }

    /**
     * One parsed tile item: x/y is the computed pixel position and tileX/tileY the cell; label
     * stays -1 until set, and strId is null when the input gave no drawable id.
     */
    private class TiledMapItem {

        private float x, y;
        private float cx, cy, px, py;
        private int rot;
        private int tw, th;
        private int tileX, tileY;
        private int label = -1;
        private String strId = null;
        private int tilesId;
        private boolean visible = true;
        private int hideToParty;

        private TiledMapItem() {
        }

        /**
         * hideToParty is set to 1 here, whereas the JSON constructor sets 0 when the key is
         * absent.
         */
        private TiledMapItem(float x, float y, int tileX, int tileY, float cx, float cy, float px, float py, int tw, int th, int tilesId) {
            this.cx = cx;
            this.cy = cy;
            this.px = px;
            this.py = py;
            this.tw = tw;
            this.th = th;
            this.x = x;
            this.y = y;
            this.tileX = tileX;
            this.tileY = tileY;
            this.tilesId = tilesId;

            hideToParty = 1;
        }

        private TiledMapItem(JsonObject jsonObject, float x, float y, int tileX, int tileY, int tilesId) {
            // strName through tileSizeH must be present; hideToParty is optional and maps true to
            // 1, and false or absent to 0.
            strId = jsonObject.get("strName").getAsString();

            cx = jsonObject.get("centerX").getAsFloat();
            cy = jsonObject.get("centerY").getAsFloat();
            px = jsonObject.get("posX").getAsFloat();
            py = jsonObject.get("posY").getAsFloat();
            tw = jsonObject.get("tileSizeW").getAsInt();
            th = jsonObject.get("tileSizeH").getAsInt();

            this.x = x;
            this.y = y;
            this.tileX = tileX;
            this.tileY = tileY;
            this.tilesId = tilesId;

            if (jsonObject.has("hideToParty")) {
                if(jsonObject.get("hideToParty").getAsBoolean()) hideToParty = 1;
                else hideToParty = 0;
            } else {
                hideToParty = 0;
            }
        }

        private void setVisible(boolean visible) {
            this.visible = visible;
        }

        private boolean isVisible() {
            return this.visible;
        }

        private void setLabel(int label) {
            this.label = label;
        }

        private void setPos(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * The argument is subtracted, and 360 is added back at most once: rot 90 with
         * addRotation(180) gives -90, then 270. A result below -360 stays negative after that
         * single add.
         */
        private void addRotation(int rotation) {
            this.rot -= rotation;
            if (rot < 0) rot += 360;
        }
    }
}

package com.cytevo.tiledmapmaker.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cytevo.advmapmaker.engine.actions.AddItemAction;
import com.cytevo.advmapmaker.engine.actions.MoveAction;
import com.cytevo.advmapmaker.engine.utils.UndoRedoTool;
import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerLabelItem;
import com.cytevo.advmapmaker.util.Utils;
import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.converter.ConvertFrom10;
import com.cytevo.tiledmapmaker.converter.ConvertFrom12;
import com.cytevo.tiledmapmaker.converter.ConvertFrom13;
import com.cytevo.tiledmapmaker.converter.ConvertFrom14;
import com.cytevo.tiledmapmaker.converter.ConvertFrom15or16;
import com.cytevo.tiledmapmaker.converter.ConvertFrom17;
import com.cytevo.tiledmapmaker.fragments.MapMakerBottomToolFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerCategoryContainerFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerFogOfWarToolFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerLateralLayoutFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerRightToolFragment;
import com.cytevo.tiledmapmaker.fragments.MapMakerTokenLayoutFragment;
import com.cytevo.tiledmapmaker.items.MapMakerDrawItem;
import com.cytevo.tiledmapmaker.items.MapMakerTileStruct;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapGroup;
import com.cytevo.tiledmapmaker.items.MapMakerTiledMapItem;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnGridImageClickListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnLabelModifiedListener;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnTwoFingerListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

/**
 * The Tiled Map Maker Class that can handle all data in view
 */
@SuppressWarnings({"unchecked", "unused", "UnusedReturnValue"})
public class MapMakerTiledMapView extends PhotoView {
    /**
     * The tool ids
     * 0 - is Pan Map
     * 4 - is Label Mode
     */
    public static int TOOL_PAN = 0;
    // Tool ids are plain ints compared with ==. A currentTool of -1 means no tool is active;
    // setTile, selectItem and setCurrentlySelected reset it to -1.
    public static int TOOL_LABEL = 4;
    /**
     * The list of supported center types
     * 0 - Standard type, we used center of item
     * 1 - Tile Centering type, we used tile of item as center
     */
    public static int CENTER_TYPE_STANDARD = 0;
    // With CENTER_TYPE_TILE, drawTile rotates and scales the item around its position before the
    // offset, which is the grid corner a wall starts from. With the standard type it pivots at the
    // getCenter() fraction of the bitmap.
    public static int CENTER_TYPE_TILE = 1;
    // Set from the first int of the main data in fromData. Version 18 is parsed directly, a higher
    // version is refused, and a lower one goes through tryUpdate when it can be converted
    // silently.
    public int currentMapVersion = 0;
    /**
     * The size of tile. That's useful in scale things
     */
    public static float TILE_SIZE = 50;
    /**
     * Click time struct
     */
    private final int CLICK_TIME = 300;
    // milliPress and pressed together decide what counts as a tap. An ACTION_UP within CLICK_TIME
    // ms of the down, while the attacher is not dragging, is a tap.
    private long milliPress = 0;
    private boolean pressed = false;
    // View coordinates minus padding, which is the same space as attacher.getDisplayRect(), so
    // they can be tested with contains().
    private float oldX = 0, oldY = 0;
    /**
     * The amount of tiles shown in the view
     */
    private float TILE_PER_W = 20, TILE_PER_H = 20;
    // When true, placement, fog painting and drag deltas are rounded to whole TILE_SIZE multiples.
    private boolean snapGrid = true;
    /**
     * Main Struct we used to save all data inside bitmaps
     */
    private Bitmap gridTile = null, fogOfWarTile = null, pivot = null, selector = null;

    /**
     * HashMap per level for save Hidden Tiles
     */
    private HashMap<Integer, boolean[][]> fog_of_war_tiles = new HashMap<>();
    /**
     * The Cache map tha we used to retrive bitmap from resources ids.
     */
    private final HashMap<String, Bitmap> bitmapMap = new HashMap<>();
    /**
     * The list of hidden items.
     */
    private ArrayList<String> hiddenList = new ArrayList<>();
    // Label texts for the whole dungeon, not per level. Items refer to a label by its number,
    // whose decimal string must equal MapMakerLabelItem.id.
    private ArrayList<MapMakerLabelItem> labelList = new ArrayList<>();

    // Scratch 3x3 matrix values shared by every draw step. onDraw fills them from the attacher's
    // image matrix, then each step overwrites only the translate entries before matrix.setValues.
    // drawToBitmap overwrites scale and translate for off-screen rendering, and the next onDraw
    // reloads them.
    private final float[] values = new float[9];
    // Integer rect of the map area in screen pixels; internalDraw clips the canvas to it when not
    // printing.
    private final Rect visibleRect = new Rect();
    private final Matrix matrix = new Matrix();
    private final RectF drawRect = new RectF();
    // Scratch rect for measuring label digits so they can be centred vertically.
    private final Rect bounds = new Rect();
    // Display density, used to scale label text in drawTile.
    private float DP = 0;

    /**
     * The list of items to draw.
     */
    private HashMap<Integer, ArrayList<MapMakerDrawItem>> tileListMap = new HashMap<>();
    // Label numbers that are free for reuse, either released by removal or never used below
    // latestLabel. checkLabelTool takes the first entry before allocating latestLabel + 1, and the
    // list is sorted ascending after loading.
    private final ArrayList<Integer> missingLabels = new ArrayList<>();
    // Level metadata in save order. getData, getHiddenData and getTokenData all iterate it, so
    // every level here needs an entry in fog_of_war_tiles and in tileListMap.
    private ArrayList<MapMakerDungeonLevel> levelList = new ArrayList<>();
    // getData encodes this without a null check, so it must be set before saving.
    private String DungeonName = null;
    // levelCount is the id the next added level receives, not the size of levelList; deleteLevel
    // does not decrease it. latestLabel is the highest label number handed out so far.
    private int levelCount = 0, latestLabel = 0;
    // tilesId is the next createdId to hand out; loading moves it one past the highest createdId
    // seen. groupId is the next group number assigned to new groups.
    private int tilesId = 0, groupId = 0;
    /**
     * The current selected level
     */
    private MapMakerDungeonLevel currentLevel = null;

    /**
     * Current selected Tool
     */
    private int currentTool = -1;
    // Anchor of the drag in progress, in map units; -1 when no drag is active.
    private float startX = -1, startY = -1;
    // Tile chosen in the picker; null means no placement tool is active.
    private MapMakerTileStruct currentDetail = null;
    // Bitmap for currentDetail. The placement paths dereference it, so it must be set whenever
    // currentDetail is non-null.
    private Bitmap currentBitmap = null;
    // Rectangle or wall line being dragged out. It is drawn translucent and committed on
    // ACTION_UP.
    private PreviewTiledMapItem previewItem = null;
    // A single item (normal tile or label marker) that follows the finger until it is committed.
    private MapMakerTiledMapItem currentItem = null;
    // selectedItem comes from the label menu or the lateral list. dragItem is the item being moved
    // and is cleared on ACTION_UP.
    private MapMakerDrawItem selectedItem = null, dragItem = null;
    // Multi-selection from the lateral layout; null and empty both mean nothing is selected.
    private ArrayList<MapMakerDrawItem> currentlySelected = null;
    // wasTwoFinger latches when a second pointer appears and swallows the gesture until the next
    // ACTION_UP, so a pinch does not also place or move tiles.
    private boolean wasTwoFinger = false, isMaster = false, keepPartyDescLabel = false;
    // forcePartyMode is set only inside drawToBitmap, to render the map as players see it. isReady
    // turns true in updateAttacher, and getRealRect stops all drawing until then.
    private boolean isFogOfWarEnabled = true, isDragType = false, isBrushType = false, isWallType = false, forcePartyMode = false, isReady = false;
    /**
     * Struct that manage the current mode editing.
     */
    private boolean editMode = false;
    // Third editing mode, accepted wherever editMode is. In it a selected trap cannot be dragged,
    // and a selected item is searched for within its own group.
    private boolean foggedEditMode= false;
    // editFogOfWar routes touches to fog painting. fogOfWarShow is the value written into painted
    // tiles: true reveals a tile, false covers it.
    private boolean editFogOfWar = false, fogOfWarShow = false;
    private MapMakerLateralLayoutFragment lateralLayoutFragment;
    private MapMakerBottomToolFragment bottomToolFragment;
    private MapMakerCategoryContainerFragment containerFragment;
    private MapMakerRightToolFragment rightToolFragment;
    private MapMakerTokenLayoutFragment tokenLayoutFragment;
    private MapMakerFogOfWarToolFragment mapMakerFogOfWarToolFragment;
    private PhotoViewAttacher attacher;
    private MapMakerOnGridImageClickListener onGridImageClickListener;
    private MapMakerOnTwoFingerListener twoFingerListener;
    private RelativeLayout openLateralLayout;
    private View lateralView;
    private MapMakerOnLabelModifiedListener mapMakerOnLabelModified;
    // paint is shared and mutated (colour, style, alpha, text size) by many draw steps, so each
    // step sets what it needs before drawing.
    private Paint paint, alphaSelectedPaint, alphaHiddenPaint, paintStroke;
    // Next suffix number per base name, used by getUniqueName and getName. A name not yet present
    // yields " 1".
    private final HashMap<String, Integer> nameMap = new HashMap<>();
    // ARGB colour painted over the whole map after the items; 0 means no filter. It is saved as
    // the last int of the main data.
    private int filterColor = 0;

    /**
     * Construct the class
     *
     * @param context the context
     */
    public MapMakerTiledMapView(Context context) {
        super(context);
        // Every constructor must call this. It creates the attacher and the paints that the other
        // methods use without null checks.
        loadResources();
    }

    /**
     * Construct the class
     *
     * @param context the context
     * @param attrs   The AttributeSet
     */
    public MapMakerTiledMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResources();
    }

    /**
     * Construct the class
     *
     * @param context  the context
     * @param attrs    The Attribute Set
     * @param defStyle int def style
     */
    public MapMakerTiledMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResources();
    }

    /**
     * Set the Map data in view
     *
     * @param con               context
     * @param data              data of map
     * @param dataFoggedHidden  data of hidden and fogged tiles
     * @param dataLabel         data of label
     * @param dataToken         data of tokens
     * @param clean             if true we clean previous details
     * @return 0 on success, otherwise the string resource of the error
     */
    public int setData(Context con, byte[] data, byte[] dataFoggedHidden, byte[] dataLabel, byte[] dataToken, boolean clean) {
        // A null data array clears the view instead of failing, and the attacher is still
        // recentred.
        int res = 0;
        if (data == null) {
            currentLevel = null;
            DungeonName = null;
            setImageDrawable(null);
        } else {
            // Free label numbers belong to the map they came from; the load finds this map's.
            missingLabels.clear();
            res = fromData(con, data, dataFoggedHidden, dataLabel, dataToken, clean);
        }
        // On a load error, the error string resource id is returned and the view is not recentred.
        if (res != 0)
            return res;
        attacher.centerScale(this);
        return 0;
    }

    /**
     * Set the fog of war tool
     *
     * @param mapMakerFogOfWarToolFragment fog of war tool
     */
    public void setFogOfwarTool(MapMakerFogOfWarToolFragment mapMakerFogOfWarToolFragment) {
        this.mapMakerFogOfWarToolFragment = mapMakerFogOfWarToolFragment;
    }

    /**
     * Set the label modified listener.
     *
     * @param mapMakerOnLabelModified action that control changes in label
     */
    public void setMapMakerOnLabelModified(MapMakerOnLabelModifiedListener mapMakerOnLabelModified) {
        this.mapMakerOnLabelModified = mapMakerOnLabelModified;
    }

    /**
     * Set the two finger listener
     *
     * @param listener action listener
     */
    public void setTwoFingerListener(MapMakerOnTwoFingerListener listener) {
        this.twoFingerListener = listener;
    }

    /**
     * Refresh tokens
     */
    public void refreshToken() {
        if (tokenLayoutFragment != null) {
            tokenLayoutFragment.refresh();
        }
    }

    // When enabled, the attacher needs two fingers to pan or zoom, which leaves one-finger touches
    // free for drawing and moving.
    public void setTwoFinger(boolean enabled) {
        if (twoFingerListener != null) {
            twoFingerListener.isTwoFinger(enabled);
        }
        if (attacher != null) {
            attacher.setTwoFingerNeeded(enabled);
        }
    }


    /**
     * Prepare the view with new Level
     *
     * @param level The current Level
     */
    public void prepareView(MapMakerDungeonLevel level) {
        prepareView(level, false);
    }

    /**
     * Prepare the view with new Level
     *
     * @param level The current Level
     * @param clean clean tiles
     */
    public void prepareView(MapMakerDungeonLevel level, boolean clean) {
        // TILE_PER_W and TILE_PER_H are copied from the level here. Touch mapping, clamping and
        // the attacher size all depend on them, so levels should be switched through this method.
        currentLevel = level;

        TILE_PER_W = currentLevel.tile_w;
        TILE_PER_H = currentLevel.tile_h;

        // The list is null for a level without an entry in tileListMap and is passed on as is.
        ArrayList<MapMakerDrawItem> list = tileListMap.get(currentLevel.id);


        //in this moment we update the tile view on tiles layout
        if (lateralLayoutFragment != null) {
            lateralLayoutFragment.setListFromTileView(list, clean);
        }
        if (tokenLayoutFragment != null) {
            tokenLayoutFragment.setListFromTileView(getTokenList(currentLevel.id), clean);
        }
        // Resizes the attacher to the new level's pixel size, so it must run after TILE_PER_W and
        // TILE_PER_H are set.
        updateAttacher();
    }

    /**
     * Get the Inner items content on group
     *
     * @param group The current group to scan to get items
     * @return the list of inner items
     */
    public ArrayList<MapMakerTiledMapItem> getInnerItems(MapMakerTiledMapGroup group) {
        // Depth-first and in child order. Groups are flattened away and only leaf items are
        // returned. Every non-group child is cast, so group lists may hold only these two item
        // types.
        ArrayList<MapMakerTiledMapItem> list = new ArrayList<>();
        for (MapMakerDrawItem item : group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                list.addAll(getInnerItems((MapMakerTiledMapGroup) item));
            } else {
                list.add((MapMakerTiledMapItem) item);
            }
        }
        return list;
    }

    /**
     * Get the Inner groups content on group
     *
     * @param group The current group to scan to get groups
     * @return the list of inner groups
     */
    private ArrayList<MapMakerTiledMapGroup> getInnerGroups(MapMakerTiledMapGroup group) {
        // Nested groups in pre-order; the given group itself is not included.
        ArrayList<MapMakerTiledMapGroup> list = new ArrayList<>();
        for (MapMakerDrawItem item : group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                MapMakerTiledMapGroup g = (MapMakerTiledMapGroup) item;
                list.add(g);
                list.addAll(getInnerGroups(g));
            }
        }
        return list;
    }

    /**
     * Get the whole items and groups with a specific level
     *
     * @param levelId the level id we need
     * @return list that contains whole items and groups content
     */
    private ArrayList<MapMakerDrawItem> getWholeItemsAndGroup(int levelId) {
        // Flattens the level into leaf items in draw order. An unknown level gives an empty list.
        ArrayList<MapMakerDrawItem> newList = new ArrayList<>();
        ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
        if (list == null) return newList;
        for (MapMakerDrawItem item : list) {
            if (item instanceof MapMakerTiledMapGroup) {
                for (MapMakerTiledMapItem inner : getInnerItems((MapMakerTiledMapGroup) item)) {
                    newList.add(inner);
                }
            } else {
                newList.add((MapMakerTiledMapItem) item);
            }
        }
        return newList;
    }

    /**
     * Get the real item position in list (it's include groups too)
     *
     * @param tItem the item we need to get position
     * @return the item position
     */
    public int getItemPosition(MapMakerDrawItem tItem) {
        // A top-level item returns its root index. An item inside a group returns its index within
        // that group's flattened leaf list, not a root index.
        if (currentLevel == null) return -1;
        ArrayList<MapMakerDrawItem> list = tileListMap.get(currentLevel.id);
        if (list == null) return -1;
        for (int i = 0; i < list.size(); i++) {
            MapMakerDrawItem item = list.get(i);
            if (item == tItem) return i;

            if (item instanceof MapMakerTiledMapGroup) {
                ArrayList<MapMakerTiledMapItem> listInItems = getInnerItems((MapMakerTiledMapGroup) item);
                for (int j = 0; j < listInItems.size(); j++) {
                    MapMakerDrawItem wItem = listInItems.get(j);
                    if (wItem == tItem) {
                        return j;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Get token items that in whole levels
     *
     * @return the list of token items
     */
    private ArrayList<MapMakerDrawItem> getWholeTokenList() {
        // Tokens and traps of every level, flattened out of groups. setTokenData matches saved
        // records against this list by createdId.
        ArrayList<MapMakerDrawItem> newList = new ArrayList<>();
        for (int key : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(key);
            if (list == null) continue;
            for (MapMakerDrawItem item : list) {
                if (item instanceof MapMakerTiledMapGroup) {
                    for (MapMakerTiledMapItem inner : getInnerItems((MapMakerTiledMapGroup) item)) {
                        if (inner.isToken == 1 || inner.isTrap == 1) {
                            newList.add(inner);
                        }
                    }
                } else {
                    MapMakerTiledMapItem inner = (MapMakerTiledMapItem) item;
                    if (inner.isToken == 1 || inner.isTrap == 1) {
                        newList.add(inner);
                    }
                }
            }
        }
        return newList;
    }

    /**
     * Get the token list items in a level
     *
     * @param levelId the level id
     * @return the list of Tokens.
     */
    private ArrayList<MapMakerDrawItem> getTokenList(int levelId) {
        ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
        ArrayList<MapMakerDrawItem> newList = new ArrayList<>();
        if (list == null) return newList;
        for (MapMakerDrawItem item : list) {
            if (item instanceof MapMakerTiledMapGroup) {
                for (MapMakerTiledMapItem inner : getInnerItems((MapMakerTiledMapGroup) item)) {
                    if (inner.isToken == 1 || inner.isTrap == 1) {
                        newList.add(inner);
                    }
                }
            } else {
                MapMakerTiledMapItem inner = (MapMakerTiledMapItem) item;
                if (inner.isToken == 1 || inner.isTrap == 1) {
                    newList.add(inner);
                }
            }
        }
        return newList;
    }

    /**
     * Load resources from internal tool drawables.
     */
    public void loadResources() {
        // A hardware layer for the whole view, set before anything is drawn.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        DP = getResources().getDisplayMetrics().density;


        gridTile = BitmapFactory.decodeResource(getResources(), R.drawable.adv_map_maker_squared_grid);
        fogOfWarTile = BitmapFactory.decodeResource(getResources(), R.drawable.adv_map_maker_fog_of_war);
        pivot = BitmapFactory.decodeResource(getResources(), R.drawable.adv_map_maker_pivot);
        selector = BitmapFactory.decodeResource(getResources(), R.drawable.adv_map_maker_selector);
        // TILE_SIZE is static and taken from the decoded grid bitmap width, which depends on the
        // drawable's density bucket. It is shared by all instances. Saved files store positions
        // divided by TILE_SIZE, so they do not depend on it.
        TILE_SIZE = gridTile.getWidth();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);


        alphaSelectedPaint = new Paint();
        // Adds yellow to selections and previews, and alpha 60 of 255 keeps the map visible
        // underneath.
        alphaSelectedPaint.setColorFilter(new PorterDuffColorFilter(0x55FFFF00, PorterDuff.Mode.ADD));
        alphaSelectedPaint.setAlpha(60);
        alphaSelectedPaint.setAntiAlias(true);
        alphaSelectedPaint.setFilterBitmap(true);
        alphaSelectedPaint.setDither(true);

        alphaHiddenPaint = new Paint();
        // Alpha 120 of 255 makes fog see-through for the master and while fog is being edited.
        alphaHiddenPaint.setAlpha(120);
        alphaHiddenPaint.setAntiAlias(true);
        alphaHiddenPaint.setFilterBitmap(true);
        alphaHiddenPaint.setDither(true);

        paintStroke = new Paint(Paint.DITHER_FLAG);
        paintStroke.setAntiAlias(true);
        paintStroke.setFilterBitmap(true);

        // The attacher handles pan and zoom, and this callback sees every touch first. Returning
        // true consumes the event; returning false lets the attacher pan or zoom.
        attacher = new PhotoViewAttacher(this);
        attacher.setManualClick(event -> {
            if (currentLevel == null) return false;
            // The pan tool never edits: any preview is dropped and the touch goes to the attacher.
            if (currentTool == TOOL_PAN) {
                //clean preview
                previewItem = null;
                currentItem = null;
                return false;
            }

            // A second pointer cancels any placement or drag in progress.
            if (event.getPointerCount() > 1) {
                wasTwoFinger = true;
                //clean preview
                previewItem = null;
                currentItem = null;
                dragItem = null;
                return false;
            }
            int act = event.getAction() & MotionEvent.ACTION_MASK;
            if (act == MotionEvent.ACTION_DOWN) {
                // After a multi-touch gesture, new downs are ignored until the ACTION_UP branch
                // clears wasTwoFinger.
                if (wasTwoFinger) return false;
                oldX = event.getX() - getPaddingStart();
                oldY = event.getY() - getPaddingTop();
                milliPress = System.currentTimeMillis();
                pressed = true;
                if (editMode || editFogOfWar || foggedEditMode) {
                    //a selected item starts moving
                    if (!editFogOfWar && (selectedItem != null || (currentlySelected != null && !currentlySelected.isEmpty()))) {
                        RectF b = attacher.getDisplayRect();
                        if (b != null && b.contains(oldX, oldY)) {
                            // Screen to map units: the fraction across the displayed rect times
                            // the map size in pixels. For example, x 300 in a rect from 100 that
                            // is 400 wide, on 20 tiles of 50, gives 0.5 * 1000 = 500.
                            float touchX = (oldX - b.left) / b.width(), touchY = (oldY - b.top) / b.height();
                            touchX *= TILE_PER_W * TILE_SIZE;
                            touchY *= TILE_PER_H * TILE_SIZE;
                            editTouched(touchX, touchY, MotionEvent.ACTION_MOVE, false);
                            return true;
                        }
                        return false;
                    }
                    // Only the drag, wall and fog tools need a down event, to record the start of
                    // their rectangle or line.
                    if (isDragType || isWallType || editFogOfWar) {
                        RectF b = attacher.getDisplayRect();
                        if (b != null && b.contains(oldX, oldY)) {
                            float touchX = (oldX - b.left) / b.width(), touchY = (oldY - b.top) / b.height();
                            touchX *= TILE_PER_W * TILE_SIZE;
                            touchY *= TILE_PER_H * TILE_SIZE;
                            editTouched(touchX, touchY, MotionEvent.ACTION_DOWN, false);
                            return true;
                        }
                    }
                }
            } else if (act == MotionEvent.ACTION_UP) {
                if (wasTwoFinger) {
                    wasTwoFinger = false;
                    return false;
                }
                if (editMode || editFogOfWar || foggedEditMode) {
                    RectF b = attacher.getDisplayRect();
                    // The test uses the down position. Drag, wall and fog tools commit even if the
                    // finger started outside the map, because their end points are clamped later.
                    if (b != null && (b.contains(oldX, oldY) || isDragType || isWallType || editFogOfWar)) {
                        oldX = event.getX() - getPaddingStart();
                        oldY = event.getY() - getPaddingTop();
                        float touchX = (oldX - b.left) / b.width(), touchY = (oldY - b.top) / b.height();
                        touchX *= TILE_PER_W * TILE_SIZE;
                        touchY *= TILE_PER_H * TILE_SIZE;
                        // The last flag marks a quick tap. It is used to place a single tile,
                        // paint a single fog tile or select, as opposed to finishing a drag.
                        editTouched(touchX, touchY, MotionEvent.ACTION_UP, pressed && System.currentTimeMillis() - milliPress < CLICK_TIME && !attacher.mScaleDragDetector.isDragging());
                        pressed = false;
                        return true;
                    }
                    pressed = false;
                } else if (pressed && System.currentTimeMillis() - milliPress < CLICK_TIME && !attacher.mScaleDragDetector.isDragging()) {
                    //ok this isn't edit mode it's free pan view
                    RectF b = attacher.getDisplayRect();
                    if (b != null && b.contains(oldX, oldY)) {
                        float touchX = (oldX - b.left) / b.width(), touchY = (oldY - b.top) / b.height();
                        touchX *= TILE_PER_W * TILE_SIZE;
                        touchY *= TILE_PER_H * TILE_SIZE;
                        viewTouched(event, touchX, touchY);
                        pressed = false;
                        return false;
                    }
                    pressed = false;
                }
            } else if (act == MotionEvent.ACTION_MOVE && (editMode || editFogOfWar || foggedEditMode)) {
                if (wasTwoFinger) return false;
                // A normal tile starts following the finger only after CLICK_TIME ms. Drag, wall
                // and fog tools track from the first move.
                if (pressed && (isDragType || isWallType || editFogOfWar || System.currentTimeMillis() - milliPress >= CLICK_TIME)) {
                    RectF b = attacher.getDisplayRect();
                    if (b != null) {
                        // A normal tile dragged from outside the map: the preview is dropped, but
                        // the reference point keeps updating so a later move back inside works.
                        if (!b.contains(oldX, oldY) && !isDragType && !isWallType && !editFogOfWar) {
                            oldX = event.getX() - getPaddingStart();
                            oldY = event.getY() - getPaddingTop();
                            previewItem = null;
                            currentItem = null;
                            invalidate();
                            return true;
                        }
                        oldX = event.getX() - getPaddingStart();
                        oldY = event.getY() - getPaddingTop();
                        float touchX = (oldX - b.left) / b.width(), touchY = (oldY - b.top) / b.height();
                        touchX *= TILE_PER_W * TILE_SIZE;
                        touchY *= TILE_PER_H * TILE_SIZE;
                        editTouched(touchX, touchY, MotionEvent.ACTION_MOVE, false);
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Update the attacher
     */
    public void updateAttacher() {
        // The attacher treats the map as an image of TILE_PER_W * TILE_SIZE by TILE_PER_H *
        // TILE_SIZE pixels; for example, 20 by 20 tiles of 50 give 1000 by 1000.
        attacher.update((int) (TILE_PER_W * TILE_SIZE), (int) (TILE_PER_H * TILE_SIZE));
        isReady = true;
        invalidate();
    }

    /**
     * Set the Tool in Tile view
     *
     * @param tool the tool we need to use like LABEL
     */
    public void setTool(int tool) {
        currentTool = tool;
        setTwoFinger(true);
        invalidate();
    }

    /**
     * Divide an group and add content to main list
     *
     * @param item The current group to divide.
     */
    public void divideGroup(MapMakerDrawItem item) {
        // Non-groups are ignored. The children take the dissolved group's place in its parent
        // container.
        if (!(item instanceof MapMakerTiledMapGroup)) {
            return;
        }
        MapMakerTiledMapGroup group = (MapMakerTiledMapGroup) item;
        ArrayList<MapMakerDrawItem> list;
        if (group.group != null) {
            list = group.group.getGroupList();
        } else {
            list = tileListMap.get(currentLevel.id);
        }
        int position = list.indexOf(group);
        list.remove(group);

        for (MapMakerDrawItem it : group.getGroupList()) {
            // it.group is normally the dissolved group itself, so this moves the child up one
            // level; at the root it becomes null.
            if (it.group != null) {
                it.group = it.group.group;
            } else {
                it.group = null;
            }

            // Each child is inserted at the same index, so the group's last child ends up first in
            // the container.
            if (position != -1) {
                list.add(position, it);
            } else {
                list.add(it);
            }
        }
        // Empties the dissolved group so it no longer holds the moved children.
        group.clearList();

        if (lateralLayoutFragment != null) {
            lateralLayoutFragment.setListFromTileView(list);
        }

        previewItem = null;
        invalidate();
    }

    /**
     * Create group and Merge list to the group
     *
     * @param refItems the list we need to group
     * @param name     the name to give to group
     */
    public void createGroup(ArrayList<MapMakerDrawItem> refItems, String name) {
        // The new group goes into the container of the first item, or the level root if that item
        // has no parent. All refItems should share that container.
        ArrayList<MapMakerDrawItem> list;
        if (refItems == null || refItems.isEmpty() || refItems.get(0).group == null) {
            list = tileListMap.get(currentLevel.id);
        } else {
            list = refItems.get(0).group.getGroupList();
        }


        MapMakerTiledMapGroup mapMakerTiledMapGroup = new MapMakerTiledMapGroup(tilesId);
        tilesId++;
        mapMakerTiledMapGroup.name = name;
        mapMakerTiledMapGroup.setRot(0);
        mapMakerTiledMapGroup.groupId = groupId;
        if (refItems != null && !refItems.isEmpty() && refItems.get(0).group != null) {
            mapMakerTiledMapGroup.group = refItems.get(0).group;
        }
        groupId++;

        int position = -1;
        // position ends as the container index of the last item in the caller's order. The new
        // group takes that slot before the items are removed.
        for (MapMakerDrawItem item : refItems) {
            position = item.tempIndex = list.indexOf(item);
        }
        // Sorting by container index keeps the items' relative draw order inside the new group.
        Collections.sort(refItems, (lhs, rhs) -> {
            return Integer.compare(lhs.tempIndex, rhs.tempIndex);
        });


        for (MapMakerDrawItem item : refItems) {
            item.group = mapMakerTiledMapGroup;
            mapMakerTiledMapGroup.addToGroup(item);
        }
        if (list != null && position != -1) {
            list.set(position, mapMakerTiledMapGroup);
        } else if (list != null) {
            list.add(mapMakerTiledMapGroup);
        }

        // removeAll runs after the group has taken one item's slot, so the group stays in place
        // and the other items' slots close up.
        list.removeAll(refItems);

        if (lateralLayoutFragment != null) {
            lateralLayoutFragment.setListFromTileView(list);
        }
        previewItem = null;
        invalidate();
    }

    /**
     * get filter color
     *
     * @return return the color we need set to filter
     */
    public int getFilterColor() {
        return this.filterColor;
    }

    /**
     * Set the filter color
     *
     * @param color the color we need to set to filter
     */
    public void setFilterColor(int color) {
        this.filterColor = color;
        invalidate();
    }

    public void setTokenLayout(MapMakerTokenLayoutFragment tokenLayoutFragment) {
        this.tokenLayoutFragment = tokenLayoutFragment;
        // The fragment gets a back reference to this view.
        this.tokenLayoutFragment.setTileView(this);
    }

    /**
     * Set the open lateral layout
     *
     * @param openLateralLayout The Button of open lateral layout.
     */
    public void setCloseLateralLayout(RelativeLayout openLateralLayout, View lateral) {
        this.openLateralLayout = openLateralLayout;
        this.lateralView = lateral;
    }

    public void setLateralLayoutVisible(boolean visible) {
        if (attacher != null) {
            // Saves the current scale and position before the layout change resizes the view.
            attacher.saveScalePos();
        }

        if (bottomToolFragment != null) {
            bottomToolFragment.setLateralLayoutVisible(visible);
        }
        if (rightToolFragment != null) {
            rightToolFragment.setLateralLayoutVisible(visible);
        }
        if (lateralView != null) {
            lateralView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (openLateralLayout != null) {
            openLateralLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Set the Custom layout with lateral layout
     *
     * @param layout the Lateral layout
     */
    public void setLateralLayoutFragment(MapMakerLateralLayoutFragment layout) {
        this.lateralLayoutFragment = layout;
        this.lateralLayoutFragment.setTileView(this);
        // The lateral list owns reordering. Its callback replaces the whole current level list, so
        // currentLevel must be set before the callback fires.
        this.lateralLayoutFragment.setItemListListener(itemList -> {
            tileListMap.put(currentLevel.id, itemList);
            invalidate();
        });
        if (bottomToolFragment != null) {
            this.lateralLayoutFragment.setBottomTool(bottomToolFragment);
            this.bottomToolFragment.setLateralLayout(this.lateralLayoutFragment);
        }
        if (rightToolFragment != null) {
            this.lateralLayoutFragment.setRightTool(rightToolFragment);
            this.rightToolFragment.setLateralLayout(this.lateralLayoutFragment);
        }
    }

    public void setRightToolFragment(MapMakerRightToolFragment rightToolFragment) {
        this.rightToolFragment = rightToolFragment;
        this.rightToolFragment.setTileView(this);
        if (lateralLayoutFragment != null) {
            this.lateralLayoutFragment.setRightTool(rightToolFragment);
            this.rightToolFragment.setLateralLayout(this.lateralLayoutFragment);
        }
        if (bottomToolFragment != null) {
            this.bottomToolFragment.setRightTool(rightToolFragment);
            this.rightToolFragment.setBottomTool(this.bottomToolFragment);
        }
    }

    /**
     * Set the Custom layout with Bottom Tool
     *
     * @param layout the Bottom Tool layout
     */
    public void setBottomToolFragment(MapMakerBottomToolFragment layout) {
        this.bottomToolFragment = layout;
        this.bottomToolFragment.setTileView(this);
        if (lateralLayoutFragment != null) {
            this.lateralLayoutFragment.setBottomTool(bottomToolFragment);
            this.bottomToolFragment.setLateralLayout(lateralLayoutFragment);
        }
        if (containerFragment != null) {
            this.containerFragment.setBottomTool(bottomToolFragment);
            this.bottomToolFragment.setCategoryContainer(containerFragment);
        }
        if (rightToolFragment != null) {
            this.bottomToolFragment.setRightTool(rightToolFragment);
            this.rightToolFragment.setBottomTool(bottomToolFragment);
        }
    }

    /**
     * Set the category container
     *
     * @param layout the Category Container layout
     */
    public void setCategoryContainer(MapMakerCategoryContainerFragment layout) {
        this.containerFragment = layout;
        this.containerFragment.setTileView(this);
        if (bottomToolFragment != null) {
            this.containerFragment.setBottomTool(bottomToolFragment);
            this.bottomToolFragment.setCategoryContainer(containerFragment);
        }
    }

    /**
     * Set the tile that select by user on container layout
     *
     * @param con    the Context
     * @param detail The struct that contains details of tile
     */
    public void setTile(Context con, MapMakerTileStruct detail) {
        currentDetail = detail;
        if (currentDetail != null) {
            currentTool = -1;
            // Brush and floor tiles are dragged out as rectangles; walls are drawn as lines.
            isDragType = currentDetail.type == MapMakerTileStruct.TYPE_BRUSH || currentDetail.type == MapMakerTileStruct.TYPE_FLOOR;
            isBrushType = currentDetail.type == MapMakerTileStruct.TYPE_BRUSH;
            isWallType = currentDetail.type == MapMakerTileStruct.TYPE_WALL;
            if (lateralLayoutFragment != null) {
                lateralLayoutFragment.blockTools();
            }
            if (tokenLayoutFragment != null) {
                tokenLayoutFragment.blockTools();
            }
            setTwoFinger(true);
            // Related drawables follow a naming rule: "_45" is the diagonal wall, "_end" its cap
            // and "_br" the brush border tile. All are looked up by resource name.
            String tileTag = currentDetail.tileName + "_45";
            String tileEnd = currentDetail.tileName + "_end";
            String tileDragTag = currentDetail.tileName + "_br";
            // Only bitmaps missing from bitmapMap are decoded; cached ones are reused for the life
            // of this view.
            if (!bitmapMap.containsKey(currentDetail.tileName)
                    || (isWallType && (!bitmapMap.containsKey(tileTag) || !bitmapMap.containsKey(tileEnd)))
                    || (isBrushType && !bitmapMap.containsKey(tileDragTag))) {
                if (isBrushType) {
                    Bitmap brushHoleBmp = BitmapFactory.decodeResource(getResources(), Utils.getInstance().getResourceId(con, tileDragTag, "drawable"));
                    bitmapMap.put(tileDragTag, brushHoleBmp);
                    currentBitmap = BitmapFactory.decodeResource(getResources(), Utils.getInstance().getResourceId(con, currentDetail.tileName, "drawable"));
                } else {
                    currentBitmap = BitmapFactory.decodeResource(getResources(), currentDetail.drawableId);
                }
                bitmapMap.put(currentDetail.tileName, currentBitmap);
                if (isWallType) {
                    Bitmap bitmapTag = BitmapFactory.decodeResource(getResources(), Utils.getInstance().getResourceId(con, tileTag, "drawable"));
                    Bitmap bitmapEnd = BitmapFactory.decodeResource(getResources(), Utils.getInstance().getResourceId(con, tileEnd, "drawable"));
                    bitmapMap.put(tileTag, bitmapTag);
                    bitmapMap.put(tileEnd, bitmapEnd);
                }
            } else {
                currentBitmap = bitmapMap.get(currentDetail.tileName);
            }

        } else {
            // A null detail leaves the placement tools and restores one-finger panning.
            setTwoFinger(false);
            currentBitmap = null;
            if (containerFragment != null) {
                containerFragment.resetTiles(false);
            }
            if (tokenLayoutFragment != null) {
                tokenLayoutFragment.blockTools();
            }
        }
    }

    public void setIsMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFogOfWarEnabled(boolean fogOfWarEnabled) {
        this.isFogOfWarEnabled = fogOfWarEnabled;
    }

    /**
     * Set the party mode is enabled or disabled
     *
     * @param enabled              if true we remove label that haven't party desc
     * @param excludeOnLocalPlayer if true we keep labels
     */
    public void setPartyModeLabel(boolean enabled, boolean excludeOnLocalPlayer) {
        // keepPartyDescLabel lets non-master viewers still see label markers when the local player
        // is not excluded.
        keepPartyDescLabel = !excludeOnLocalPlayer;
        // Enabled together with exclusion only records the flag; item visibility is left
        // unchanged.
        if (enabled && excludeOnLocalPlayer) {
            return;
        }

        ArrayList<MapMakerDrawItem> list = tileListMap.get(currentLevel.id);
        if (list == null) return;
        for (MapMakerDrawItem item : list) {
            if (item instanceof MapMakerTiledMapGroup) {
                for (MapMakerTiledMapItem inner : getInnerItems((MapMakerTiledMapGroup) item)) {
                    if (inner.label != -1) {
                        MapMakerLabelItem label = getLabel(inner.label);
                        if (label != null) {
                            // In party mode, a labelled item stays visible only if its label has a
                            // non-empty party description. With party mode off, every labelled
                            // item is shown again.
                            inner.visible = (label.partyDesc != null && !label.partyDesc.isEmpty()) || !enabled;
                        }
                    }
                }
            } else {
                MapMakerTiledMapItem inner = (MapMakerTiledMapItem) item;
                if (inner.label != -1) {
                    MapMakerLabelItem label = getLabel(inner.label);
                    if (label != null) {
                        inner.visible = (label.partyDesc != null && !label.partyDesc.isEmpty()) || !enabled;
                    }
                }
            }
        }
    }

    public void setEditFogOfWar(boolean enabled) {
        this.editFogOfWar = enabled;
        setTwoFinger(enabled);
        invalidate();
    }


    public void setFogOfWarShow(boolean enabled) {
        // Painting fog requires fog-edit mode, so it is switched on first.
        if (!editFogOfWar) {
            setEditFogOfWar(true);
        }
        //in this moment we need disable scroll move in view
        setTwoFinger(true);
        fogOfWarShow = enabled;
    }

    public boolean isEditFogOfWar() {
        return this.editFogOfWar;
    }

    public boolean isLocked() {
        return attacher.getLocked();
    }

    /**
     * Set the double tap mode
     *
     * @param mode the double tap mode
     */
    public void setDoubleTap(int mode) {
        attacher.setDoubleTap(mode);
    }

    /**
     * Set the double click listener
     *
     * @param doubleClickListener action listener for double tap
     */
    public void setOnDoubleClickListener(PhotoViewAttacher.OnDoubleClickListener doubleClickListener) {
        attacher.setOnDoubleClickListener(doubleClickListener);
    }

    /**
     * Set Single Click listener
     *
     * @param onGridImageClickListener The action control click on view
     */
    public void setOnSingleClickListener(MapMakerOnGridImageClickListener onGridImageClickListener) {
        this.onGridImageClickListener = onGridImageClickListener;
    }

    /**
     * get data from view
     *
     * @param event The Motion Event
     * @param px    pos x on view
     * @param py    pos y on view
     */
    public void viewTouched(MotionEvent event, float px, float py) {
        // Both operands are cast to int, giving the tile index; for example, px 175 with TILE_SIZE
        // 50 gives tile 3. Casting truncates toward zero, so a px of -10 also gives tile 0.
        int x = (int) px / (int) TILE_SIZE;
        int y = (int) py / (int) TILE_SIZE;
        //camera mode need scan label
        if (x >= 0 && x < TILE_PER_W && y >= 0 && y < TILE_PER_H && tileListMap != null && currentLevel != null) {

            ArrayList<MapMakerDrawItem> list = getWholeItemsAndGroup(currentLevel.id);

            for (MapMakerDrawItem item : list) {
                if (item == null) continue;
                if (item instanceof MapMakerTiledMapItem) {
                    MapMakerTiledMapItem t = (MapMakerTiledMapItem) item;
                    // Only visible labelled items are hit-tested, and the first hit in draw order
                    // wins.
                    if (t.label != -1 && t.visible) {
                        MapMakerDrawItem inside = isInside(item, px, py, false);
                        if (inside == null) {
                            continue;
                        }
                        // For players, a label on a tile that is not revealed swallows the tap,
                        // and no callback fires.
                        if (!isMaster && !fog_of_war_tiles.get(currentLevel.id)[x][y]) {
                            return;
                        }
                        if (onGridImageClickListener != null) {
                            onGridImageClickListener.onLabelClick(getLabel(t.label));
                        }
                        return;
                    }
                }
            }
        }

        // Reached only when no labelled item was hit, so the caller receives a plain tap.
        if (onGridImageClickListener != null) {
            onGridImageClickListener.onSingleClick(event);
        }
    }

    /**
     * Check if we are touching a preview item
     *
     * @return if preview item exist return true otherwise false
     */
    private boolean checkPreviewItem() {
        // True when the dragged rectangle starts and ends in the same tile, meaning the gesture
        // was a tap rather than a drag. For example, a start of 120 and an end of 140 with
        // TILE_SIZE 50 both fall in tile 2.
        if (previewItem == null) return false;
        int sx = (int) previewItem.startX / (int) TILE_SIZE;
        int ex = (int) previewItem.endX / (int) TILE_SIZE;
        int sy = (int) previewItem.startY / (int) TILE_SIZE;
        int ey = (int) previewItem.endY / (int) TILE_SIZE;
        return sx == ex && sy == ey;
    }

    /**
     * Check the behaviour of user on tap on floor or brush to draw
     *
     * @param touchX  user point x
     * @param touchY  user point y
     * @param x       pos x on view
     * @param y       pos y on view
     * @param preview if we was preview to do
     * @param action  the motion action
     */
    private void checkFloorBrushTouch(float touchX, float touchY, int x, int y, boolean preview, int action) {
        // A tap places one item centred on the tile instead of filling a rectangle.
        if (preview && checkPreviewItem()) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(currentLevel.id);
            // Tile centre; for example, tile 3 with TILE_SIZE 50 gives 175.
            if (snapGrid) {
                touchY = (y * TILE_SIZE) + (TILE_SIZE / 2);
                touchX = (x * TILE_SIZE) + (TILE_SIZE / 2);
            }

            // Shifts to the bitmap's top-left so the bitmap is centred on the point.
            touchX -= currentBitmap.getWidth() * 0.5f;
            touchY -= currentBitmap.getHeight() * 0.5f;
            // A brush item is the 3x3 border bitmap, so it moves one more tile up and left, which
            // keeps the touched tile in the middle.
            if (isBrushType) {
                touchX -= TILE_SIZE;
                touchY -= TILE_SIZE;
            }

            MapMakerTiledMapItem item = new MapMakerTiledMapItem(currentDetail, touchX, touchY, tilesId, currentBitmap.getWidth(), currentBitmap.getHeight());
            item.isToken = currentDetail.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
            item.isTrap = currentDetail.type == MapMakerTileStruct.TYPE_TRAP ? 1 : 0;
            // centerW/H of 3 and the tripled bounding size mark a 3x3 brush tile, the same values
            // loadItem sets for "_br" ids.
            if (isBrushType) {
                item.strId = item.strId.concat("_br");
                item.centerW = 3;
                item.centerH = 3;
                item.bSizeW *= 3;
                item.bSizeH *= 3;
            }
            item.resId = currentDetail.realId;
            item.groupResId = currentDetail.groupId;
            item.name = getUniqueName(currentDetail.stringName);
            tilesId++;
            previewItem = null;
            // The undo action is registered before the item is added; an index of -1 means append.
            UndoRedoTool.getInstance().addUndoAction(new AddItemAction(item, currentLevel.id, -1));
            addItem(currentLevel.id, item, false);
            return;
        }


        if (action == MotionEvent.ACTION_DOWN) {
            startX = touchX;
            startY = touchY;
            if (snapGrid) {
                startX = x * TILE_SIZE;
                startY = y * TILE_SIZE;
                startX += TILE_SIZE / 2;
                startY += TILE_SIZE / 2;
            }

            // A brush starts a full bitmap up and left, so the cell sits inside the border bitmap.
            // Other tiles start half a bitmap up and left, which centres them on the cell.
            if (isBrushType) {
                startX -= currentBitmap.getWidth();
                startY -= currentBitmap.getHeight();
            } else {
                startX -= currentBitmap.getWidth() * 0.5f;
                startY -= currentBitmap.getHeight() * 0.5f;
            }

            previewItem = new PreviewTiledMapItem();
            // The preview item has size 0 because only its detail and strId are needed, to look up
            // bitmaps while drawing.
            previewItem.item = new MapMakerTiledMapItem(currentDetail, startX, startY, tilesId, 0, 0);
            previewItem.startX = startX;
            previewItem.startY = startY;
            previewItem.endX = startX;
            previewItem.endY = startY;

            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (previewItem == null) {
                invalidate();
                return;
            }
            // Applies the same brush offset as ACTION_DOWN so start and end share one reference
            // point.
            if (isBrushType) {
                touchX -= currentBitmap.getWidth();
                touchY -= currentBitmap.getHeight();
            }

            // The end point is clamped to the map in map units, so the filled rectangle cannot
            // extend past the grid.
            touchX = Math.max(0, touchX);
            touchY = Math.max(0, touchY);
            touchX = Math.min(touchX, TILE_SIZE * TILE_PER_W);
            touchY = Math.min(touchY, TILE_SIZE * TILE_PER_H);

            previewItem.endX = touchX;
            previewItem.endY = touchY;
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(currentLevel.id);
            if (previewItem == null) {
                invalidate();
                return;
            }
            MapMakerTiledMapItem item = previewItem.item;
            MapMakerTiledMapGroup mapMakerTiledMapGroup = new MapMakerTiledMapGroup(tilesId);
            tilesId++;
            mapMakerTiledMapGroup.name = getUniqueName(currentDetail.stringName);
            mapMakerTiledMapGroup.setRot(0);
            mapMakerTiledMapGroup.groupId = groupId;
            groupId++;

            // A preview created in this method never has diagonal set, so the plain tile bitmap is
            // used here.
            String tileName = currentDetail.tileName;
            if (previewItem.diagonal) {
                tileName += "_45";
            }
            Bitmap bit = bitmapMap.get(tileName);
            // A missing bitmap ends the gesture without committing anything.
            if (bit == null) return;

            float sx = Math.min(previewItem.startX, previewItem.endX);
            float ex = Math.max(previewItem.startX, previewItem.endX);
            float sy = Math.min(previewItem.startY, previewItem.endY);
            float ey = Math.max(previewItem.startY, previewItem.endY);
            // Rounds down to the tile grid; for example, 137 with TILE_SIZE 50 becomes 100.
            if (snapGrid) {
                sx = ((int) (sx / TILE_SIZE)) * TILE_SIZE;
                sy = ((int) (sy / TILE_SIZE)) * TILE_SIZE;
                ex = ((int) (ex / TILE_SIZE)) * TILE_SIZE;
                ey = ((int) (ey / TILE_SIZE)) * TILE_SIZE;
            }
            // Steps by the tile's footprint, so a 2x2 tile fills every other cell. The bounds are
            // inclusive, so a one-cell rectangle still places one tile.
            for (float px = sx; px <= ex; px += item.tw * TILE_SIZE) {
                for (float py = sy; py <= ey; py += item.th * TILE_SIZE) {
                    MapMakerTiledMapItem tile = new MapMakerTiledMapItem(currentDetail, px, py, tilesId, bit.getWidth(), bit.getHeight());
                    // Edge cells get the 3x3 brush border bitmap. Inner cells move one tile down
                    // and right, which undoes the brush start offset so they sit on their own
                    // cell.
                    if (isBrushType && (px == sx || px + (item.tw * TILE_SIZE) >= ex || py == sy || py + (item.th * TILE_SIZE) >= ey)) {
                        tile.strId = tile.strId.concat("_br");
                        tile.centerW = 3;
                        tile.centerH = 3;
                        tile.bSizeW *= 3;
                        tile.bSizeH *= 3;
                    } else if (isBrushType) {
                        tile.setX(tile.getX() + TILE_SIZE);
                        tile.setY(tile.getY() + TILE_SIZE);
                    }
                    tile.isToken = currentDetail.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
                    tile.isTrap = currentDetail.type == MapMakerTileStruct.TYPE_TRAP ? 1 : 0;
                    tile.resId = currentDetail.realId;
                    tile.groupResId = currentDetail.groupId;
                    // All tiles from one gesture share the group's unique name; they do not each
                    // get a new number.
                    tile.name = mapMakerTiledMapGroup.name;
                    tilesId++;
                    mapMakerTiledMapGroup.addToGroup(tile);
                }
            }
            startX = -1;
            startY = -1;
            previewItem = null;
            // One undo entry covers the whole filled group.
            UndoRedoTool.getInstance().addUndoAction(new AddItemAction(mapMakerTiledMapGroup, currentLevel.id, -1));
            addItem(currentLevel.id, mapMakerTiledMapGroup, false);
        }
    }

    /**
     * Check the behaviour of user on tap on walls to draw
     *
     * @param touchX user point x
     * @param touchY user point y
     * @param x      pos x on view
     * @param y      pos y on view
     * @param action the motion action
     */
    private void checkWallsTouch(float touchX, float touchY, int x, int y, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Walls are anchored on grid corners, at the corner of the touched cell nearest the
            // touch. For example, a touch at 80 in cell 1 (50 to 100) is more than half past 50,
            // so the start becomes 100.
            startX = x * TILE_SIZE;
            startY = y * TILE_SIZE;
            if ((touchX - startX) > (TILE_SIZE * 0.5f)) {
                startX += TILE_SIZE; //right
            }
            if ((touchY - startY) > (TILE_SIZE * 0.5f)) {
                startY += TILE_SIZE; //bottom
            }

            previewItem = new PreviewTiledMapItem();
            previewItem.item = new MapMakerTiledMapItem(currentDetail, startX, startY, tilesId, 0, 0);
            previewItem.startX = startX;
            previewItem.startY = startY;
            previewItem.endX = startX;
            previewItem.endY = startY;
            // A straight wall is centred across its line by half the bitmap width.
            previewItem.offsetX = -currentBitmap.getWidth() * 0.5f;
            previewItem.offsetY = 0;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (previewItem == null) {
                invalidate();
                return;
            }
            // Clamped to TILE_PER_W/H inclusive, because a wall can end on the far edge corner.
            x = Math.max(0, x);
            y = Math.max(0, y);
            x = Math.min(x, (int) TILE_PER_W);
            y = Math.min(y, (int) TILE_PER_H);
            touchX = Math.max(0, touchX);
            touchY = Math.max(0, touchY);

            touchX = Math.min(touchX, TILE_SIZE * TILE_PER_W);
            touchY = Math.min(touchY, TILE_SIZE * TILE_PER_H);

            previewItem.endX = TILE_SIZE * x;
            previewItem.endY = TILE_SIZE * y;
            if ((touchX - previewItem.endX) > (TILE_SIZE * 0.5f)) {
                previewItem.endX += TILE_SIZE; //right
            }
            if ((touchY - previewItem.endY) > (TILE_SIZE * 0.5f)) {
                previewItem.endY += TILE_SIZE; //bottom
            }
            // Drag direction in degrees, turned so that 0 points up (screen y grows downward) and
            // normalised to 0..360, then split into eight 45-degree sectors. For example, a drag
            // to the right gives atan2 0, which becomes 90: EAST.
            double angle = Math.atan2((previewItem.endY - previewItem.startY), (previewItem.endX - previewItem.startX));
            angle = angle * 180 / Math.PI + 90;
            if (angle < 0) {
                angle += 360;
            }

            // Straight directions snap the end onto the start's row or column. Diagonal sectors
            // keep both coordinates and switch to the "_45" bitmaps.
            previewItem.diagonal = false;
            if (angle >= 337.5 || angle < 22.5) { //NORTH
                previewItem.rot = 180;
                previewItem.offsetX = -currentBitmap.getWidth() * 0.5f;
                previewItem.offsetY = 0;
                previewItem.endX = previewItem.startX; //reset x
            } else if (angle >= 22.5 && angle < 67.5) {//NORTH EAST
                previewItem.diagonal = true;
                previewItem.rot = 180;
                Bitmap preview = bitmapMap.get(previewItem.item.strId + "_45");
                if (preview != null) {
                    // Diagonal bitmaps are centred on the corner: one tile left, plus half of
                    // their overhang beyond one tile.
                    previewItem.offsetX = -TILE_SIZE - ((preview.getWidth() - TILE_SIZE) * 0.5f);
                    previewItem.offsetY = -((preview.getHeight() - TILE_SIZE) * 0.5f);
                }
            } else if (angle >= 67.5 && angle < 112.5) { //EAST
                previewItem.rot = 270; //rotate preview
                previewItem.offsetX = -currentBitmap.getWidth() * 0.5f;
                previewItem.offsetY = 0;
                previewItem.endY = previewItem.startY;//reset y
            } else if (angle >= 112.5 && angle < 157.5) {//SOUTH EAST
                previewItem.diagonal = true;
                previewItem.rot = 270;
                Bitmap preview = bitmapMap.get(previewItem.item.strId + "_45");
                if (preview != null) {
                    previewItem.offsetX = -TILE_SIZE - ((preview.getWidth() - TILE_SIZE) * 0.5f);
                    previewItem.offsetY = -((preview.getHeight() - TILE_SIZE) * 0.5f);
                }
            } else if (angle >= 157.5 && angle < 202.5) { //SOUTH
                previewItem.rot = 0;
                previewItem.offsetX = -currentBitmap.getWidth() * 0.5f;
                previewItem.offsetY = 0;
                previewItem.endX = previewItem.startX;
            } else if (angle >= 202.5 && angle < 247.5) { //SOUTH WEST
                previewItem.diagonal = true;
                previewItem.rot = 0;
                Bitmap preview = bitmapMap.get(previewItem.item.strId + "_45");
                if (preview != null) {
                    previewItem.offsetX = -TILE_SIZE - ((preview.getWidth() - TILE_SIZE) * 0.5f);
                    previewItem.offsetY = -((preview.getHeight() - TILE_SIZE) * 0.5f);
                }
            } else if (angle >= 247.5 && angle < 292.5) { //WEST
                previewItem.rot = 90;
                previewItem.offsetX = -currentBitmap.getWidth() * 0.5f;
                previewItem.offsetY = 0;
                previewItem.endY = previewItem.startY; //reset y
            } else if (angle >= 292.5 && angle < 337.5) { //NORTH WEST
                previewItem.diagonal = true;
                previewItem.rot = 90;
                Bitmap preview = bitmapMap.get(previewItem.item.strId + "_45");
                if (preview != null) {
                    previewItem.offsetX = -TILE_SIZE - ((preview.getWidth() - TILE_SIZE) * 0.5f);
                    previewItem.offsetY = -((preview.getHeight() - TILE_SIZE) * 0.5f);
                }
            }//ok we finished to choose
        } else if (action == MotionEvent.ACTION_UP) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(currentLevel.id);
            if (previewItem == null) {
                invalidate();
                return;
            }

            float sx = previewItem.startX, sy = previewItem.startY, ex = previewItem.endX, ey = previewItem.endY;
            // Span in tiles, computed as start minus end, so a drag to the right gives a negative
            // tx. A zero span is raised to 1 so the loops still place one segment.
            int tx = (int) ((sx - ex) / TILE_SIZE), ty = (int) ((sy - ey) / TILE_SIZE);
            if (isWallType && tx == 0) {
                tx = 1;
            }
            if (isWallType && ty == 0) {
                ty = 1;
            }

            MapMakerTiledMapGroup mapMakerTiledMapGroup = new MapMakerTiledMapGroup(tilesId);
            tilesId++;
            mapMakerTiledMapGroup.name = getUniqueName(currentDetail.stringName);
            mapMakerTiledMapGroup.setRot(0);
            mapMakerTiledMapGroup.groupId = groupId;
            groupId++;

            // Iterates from the far segment back to the start. For a diagonal (both spans
            // nonzero), my is tied to mx and the inner loop breaks after one pass, which gives one
            // segment per step along the diagonal.
            for (int mx = Math.abs(tx) - 1; mx >= 0; mx--) {
                for (int my = Math.abs(ty) - 1; my >= 0; my--) {
                    if (sx != ex && sy != ey) {
                        my = mx;
                    }
                    // tx < 0 means the end lies right of the start, so positions grow from the
                    // start. For example, a start of 100 and tx -3 give 200, 150 and 100 with
                    // TILE_SIZE 50.
                    float pX = sx + (mx * (tx < 0 ? 1 : -1) * TILE_SIZE), pY = sy + (my * (ty < 0 ? 1 : -1) * TILE_SIZE);
                    String tileName = currentDetail.tileName;
                    if (previewItem.diagonal) {
                        tileName += "_45";
                    }
                    Bitmap bit = bitmapMap.get(tileName);
                    // A missing bitmap skips this segment but keeps the rest of the wall.
                    if (bit == null) continue;
                    MapMakerTiledMapItem item = new MapMakerTiledMapItem(currentDetail, pX, pY, tilesId, bit.getWidth(), bit.getHeight());
                    item.isToken = currentDetail.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
                    item.isTrap = currentDetail.type == MapMakerTileStruct.TYPE_TRAP ? 1 : 0;
                    item.resId = currentDetail.realId;
                    item.groupResId = currentDetail.groupId;
                    item.setOffX(previewItem.offsetX);
                    item.setOffY(previewItem.offsetY);
                    item.centerType = MapMakerTiledMapView.CENTER_TYPE_TILE;
                    item.setRot(previewItem.rot);
                    item.name = mapMakerTiledMapGroup.name;
                    if (previewItem.diagonal) {
                        item.strId += "_45";
                    }
                    tilesId++;
                    mapMakerTiledMapGroup.addToGroup(item);
                    //check if we need add end of wall
                    int lx = Math.abs(tx) - 1;
                    int ly = Math.abs(ty) - 1;
                    if (isWallType && sx != ex && sy != ey) {
                        ly = lx;
                    }
                    // Caps go at both ends: index 0 is the start corner and lx/ly is the far end.
                    if ((mx == 0 && my == 0) || (mx == lx && my == ly)) {
                        Bitmap end = bitmapMap.get(previewItem.item.strId + "_end");
                        float posX = previewItem.offsetX, posY = previewItem.offsetY;
                        if (mx == 0 && my == 0) {
                            pX = sx;
                            pY = sy;
                            if (end != null) {
                                // Before rotation, the start cap sits its full height above the
                                // anchor. Diagonal caps are centred on the corner instead.
                                posY = -end.getHeight();
                            }
                            if (previewItem.diagonal && end != null) {
                                posY = -end.getHeight() * 0.5f;
                                posX = -end.getWidth() * 0.5f;
                            }
                        } else {
                            // Before rotation, the far cap sits one tile past the last segment.
                            // For diagonals the anchor moves one tile further along the drawn
                            // direction, chosen by rot.
                            posY = TILE_SIZE;
                            if (previewItem.diagonal && end != null) {
                                posX = -end.getWidth() * 0.5f;
                                posY = -end.getHeight() * 0.5f;
                                if (previewItem.rot == 180) { //north east
                                    pX += TILE_SIZE;
                                    pY -= TILE_SIZE;
                                } else if (previewItem.rot == 0) {//south west
                                    pX -= TILE_SIZE;
                                    pY += TILE_SIZE;
                                } else if (previewItem.rot == 90) {//north west
                                    pX -= TILE_SIZE;
                                    pY -= TILE_SIZE;
                                } else if (previewItem.rot == 270) {//south east
                                    pX += TILE_SIZE;
                                    pY += TILE_SIZE;
                                }
                            }
                        }

                        tileName = currentDetail.tileName + "_end";
                        end = bitmapMap.get(tileName);
                        if (end != null) {
                            item = new MapMakerTiledMapItem(currentDetail, pX, pY, tilesId, end.getWidth(), end.getHeight());
                            item.isToken = currentDetail.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
                            item.isTrap = currentDetail.type == MapMakerTileStruct.TYPE_TRAP ? 1 : 0;
                            item.resId = currentDetail.realId;
                            item.groupResId = currentDetail.groupId;
                            item.setOffX(posX);
                            item.setOffY(posY);
                            item.strId += "_end";
                            item.setRot(previewItem.rot);
                            if (previewItem.diagonal) {
                                // Diagonal caps turn an extra 45 degrees to line up with the
                                // diagonal segments.
                                item.setRot(item.getRot() + 45);
                            }
                            item.centerType = MapMakerTiledMapView.CENTER_TYPE_TILE;
                            item.name = mapMakerTiledMapGroup.name;
                            tilesId++;
                            mapMakerTiledMapGroup.addToGroup(item);
                        }
                    }
                    if (sx != ex && sy != ey) {
                        break;
                    }
                }
            }

            previewItem = null;
            UndoRedoTool.getInstance().addUndoAction(new AddItemAction(mapMakerTiledMapGroup, currentLevel.id, -1));
            addItem(currentLevel.id, mapMakerTiledMapGroup, false);
            return;
        }
        invalidate();
    }

    /**
     * Check the behaviour of user on tap on fogOfWar to draw
     *
     * @param touchX        user point x
     * @param touchY        user point y
     * @param touchedTileX  pos x on view
     * @param touchedTileY  pos y on view
     * @param tapToProcess      if we was preview to do
     * @param actionTaken           the motion action
     */
    private void checkFogOfWarTouch(float touchX, float touchY, int touchedTileX, int touchedTileY, boolean tapToProcess, int actionTaken) {
        // A tap sets only the touched tile to fogOfWarShow.
        if (tapToProcess && checkPreviewItem()) {
            boolean[][] fog = fog_of_war_tiles.get(currentLevel.id);
            if (fog != null) {
                fog[touchedTileX][touchedTileY] = fogOfWarShow;
            }
            previewItem = null;
        } else if (actionTaken == MotionEvent.ACTION_DOWN) {
            startX = touchX;
            startY = touchY;
            if (snapGrid) {
                startX = touchedTileX * TILE_SIZE;
                startY = touchedTileY * TILE_SIZE;
                startX += TILE_SIZE / 2;
                startY += TILE_SIZE / 2;
            }
            // With snapGrid, the net start is the cell's top-left corner.
            startX -= TILE_SIZE * 0.5f;
            startY -= TILE_SIZE * 0.5f;

            previewItem = new PreviewTiledMapItem();
            previewItem.startX = startX;
            previewItem.startY = startY;
            previewItem.endX = startX;
            previewItem.endY = startY;
        } else if (actionTaken == MotionEvent.ACTION_MOVE) {
            if (previewItem == null) {
                invalidate();
                return;
            }
            touchX = Math.max(0, touchX);
            touchY = Math.max(0, touchY);
            touchX = Math.min(touchX, TILE_SIZE * TILE_PER_W);
            touchY = Math.min(touchY, TILE_SIZE * TILE_PER_H);
            previewItem.endX = touchX;
            previewItem.endY = touchY;
        } else if (actionTaken == MotionEvent.ACTION_UP) {
            if (previewItem == null) {
                invalidate();
                return;
            }

            float sx = Math.min(previewItem.startX, previewItem.endX);
            float ex = Math.max(previewItem.startX, previewItem.endX);
            float sy = Math.min(previewItem.startY, previewItem.endY);
            float ey = Math.max(previewItem.startY, previewItem.endY);
            if (snapGrid) {
                sx = ((int) (sx / TILE_SIZE)) * TILE_SIZE;
                sy = ((int) (sy / TILE_SIZE)) * TILE_SIZE;
                ex = ((int) (ex / TILE_SIZE)) * TILE_SIZE;
                ey = ((int) (ey / TILE_SIZE)) * TILE_SIZE;
            }

            for (float px = sx; px <= ex; px += TILE_SIZE) {
                for (float py = sy; py <= ey; py += TILE_SIZE) {
                    boolean[][] fog = fog_of_war_tiles.get(currentLevel.id);
                    if (fog == null) continue;
                    // Indexes are clamped into the array, so a rectangle reaching the map edge
                    // writes to the last column. For example, ex 1000 on a 20-tile map with
                    // TILE_SIZE 50 gives index 20, clamped to 19.
                    int limitX = Math.max(0, Math.min((int) (px / TILE_SIZE), fog.length - 1));
                    int limitY = Math.max(0, Math.min((int) (py / TILE_SIZE), fog[limitX].length - 1));
                    fog[limitX][limitY] = fogOfWarShow;
                }
            }
            startX = -1;
            startY = -1;
            previewItem = null;
        }
        invalidate();
    }

    /**
     * Check the behaviour of user on tap on selected item to manage with moveAction.
     *
     * @param touchX user point x
     * @param touchY user point y
     * @param x      pos x on view
     * @param y      pos y on view
     * @param action the motion action
     */
    private void checkSelectedItem(float touchX, float touchY, int x, int y, int action) {
        // In fogged edit mode a selected trap stays where it is.
        if(foggedEditMode && selectedItem != null && selectedItem instanceof MapMakerTiledMapItem && ((MapMakerTiledMapItem) selectedItem).isTrap == 1){
            return;
        }
        ArrayList<MapMakerDrawItem> list;
        // Search scope, in order: the lateral layout's open group or selection, then the selected
        // item's own group in fogged edit mode, then the level root.
        if (lateralLayoutFragment != null && lateralLayoutFragment.isSelectedOrGroup()) {
            list = lateralLayoutFragment.getGroupOrSelectedList();
        } else if(foggedEditMode && selectedItem != null && selectedItem.group != null) {
            list = selectedItem.group.getGroupList();
        } else {
            list = tileListMap.get(currentLevel.id);
        }

        // Searched back to front, so the item drawn on top under the finger is picked.
        for (int i = list.size() - 1; i >= 0; i--) {
            MapMakerDrawItem item = list.get(i);
            if(item == null) continue;
            //remember that we have already group and selected. we need to move it.
            if (item == selectedItem || (currentlySelected != null && currentlySelected.contains(item))) {
                MapMakerDrawItem inside = isInside(item, touchX, touchY, true);
                // Only the first hit starts a drag. Later touches fall through and move dragItem.
                if (inside != null && dragItem == null) {
                    dragItem = inside;
                    float[] pos = inside.getTransformPosition();
                    dragItem.tempX = pos[0];
                    dragItem.tempY = pos[1];
                    // tempOff keeps the grab point, so the item moves by the finger's delta rather
                    // than jumping to the finger.
                    dragItem.tempOffX = pos[0] - touchX;
                    dragItem.tempOffY = pos[1] - touchY;
                    // The original position is kept for the undo MoveAction.
                    dragItem.originalX = inside.getX();
                    dragItem.originalY = inside.getY();
                    invalidate();
                    return;
                }
            }
        }

        if (dragItem != null) {
            float cX = 0, cY = 0;
            if (dragItem.group != null) {
                // The group centre is taken before the move so the pivot can be recomputed to stay
                // at the same absolute point.
                PointF center = dragItem.group.getCenter();
                cX = center.x;
                cY = center.y;
            }
            touchX = touchX + dragItem.tempOffX;
            touchY = touchY + dragItem.tempOffY;

            float offX = dragItem.tempX - touchX;
            float offY = dragItem.tempY - touchY;
            if (snapGrid) {
                // The delta is truncated toward zero to whole tiles, so the item moves in tile
                // steps; for example, a delta of 70 with TILE_SIZE 50 moves 50.
                offX = ((int) (offX / TILE_SIZE)) * TILE_SIZE;
                offY = ((int) (offY / TILE_SIZE)) * TILE_SIZE;
            }
            dragItem.setPosition(dragItem.tempX - offX, dragItem.tempY - offY);
            if (dragItem.group != null) {
                RectF b = dragItem.group.getInnerBoundingBox();
                // The pivot is a fraction of the group's inner bounds. Recomputing it keeps the
                // group's rotation centre fixed while a child moves.
                dragItem.group.setPivotX((cX - b.left) / b.width());
                dragItem.group.setPivotY((cY - b.top) / b.height());
            }
            if (action == MotionEvent.ACTION_UP) {
                if (lateralLayoutFragment != null) {
                    lateralLayoutFragment.sendModification();
                }
                // One undo entry per finished drag, from the original position to the final one.
                UndoRedoTool.getInstance().addUndoAction(new MoveAction(dragItem, dragItem.originalX, dragItem.originalY, dragItem.getX(), dragItem.getY()));
                dragItem = null;
            }
            invalidate();
        }
    }

    /**
     * Check the behaviour of user on tap on label tool to manage with addAction.
     *
     * @param touchX user point x
     * @param touchY user point y
     * @param x      pos x on view
     * @param y      pos y on view
     * @param action the motion action
     */
    private void checkLabelTool(float touchX, float touchY, int x, int y, int action) {
        if (currentTool == TOOL_LABEL) {
            // Label markers snap to the cell's top-left whether or not snapGrid is set.
            float px = x * TILE_SIZE;
            float py = y * TILE_SIZE;
            if (currentItem == null) {
                currentItem = new MapMakerTiledMapItem(px, py, 1, 1, tilesId);
                tilesId++;
                // The smallest freed number is reused first; otherwise the next new number is
                // taken.
                if (missingLabels.size() == 0) {
                    latestLabel++;
                    currentItem.label = latestLabel;
                } else {
                    currentItem.label = missingLabels.remove(0);
                }
            }
            if (action != MotionEvent.ACTION_UP) {
                currentItem.setX(px);
                currentItem.setY(py);
            } else {
                // The display name is the label resource string, a space and the number.
                currentItem.name = getContext().getResources().getString(R.string.adv_map_maker_label).concat(" " + currentItem.label);
                MapMakerTiledMapItem item = currentItem;
                currentItem = null;
                MapMakerLabelItem label = new MapMakerLabelItem();
                // The label text entry is keyed by the number as a string, which is what
                // getLabel(int) compares against.
                label.id = "" + item.label;
                labelList.add(label);
                if (mapMakerOnLabelModified != null) {
                    mapMakerOnLabelModified.OnLabelAdded("" + item.label);
                }
                UndoRedoTool.getInstance().addUndoAction(new AddItemAction(item, currentLevel.id, -1));
                addItem(currentLevel.id, item, false);
            }
            invalidate();
        }
    }


    /**
     * Check the behaviour of user on tap on generic tile to manage with addAction and select.
     *
     * @param x       pos x on view
     * @param y       pos y on view
     * @param tileX   pos x on table
     * @param tileY   pos y on table
     * @param isOnTap if we have singleTapUp
     * @param action  the motion action
     */
    private void checkNormalTiles(float x, float y, int tileX, int tileY, boolean isOnTap, int action) {
        float px = x, py = y;
        if (snapGrid) {
            px = tileX * TILE_SIZE;
            // Snapped items are anchored at the bottom-left of the cell. Subtracting the bitmap
            // height below then puts the bitmap's bottom edge on the cell's bottom.
            py = tileY * TILE_SIZE + TILE_SIZE;
        }
        // A quick tap selects instead of placing: every item under the point is handed to the
        // lateral layout.
        if (isOnTap && action == MotionEvent.ACTION_UP) {
            ArrayList<MapMakerDrawItem> list = new ArrayList<>();
            ArrayList<MapMakerDrawItem> myList;
            if (lateralLayoutFragment != null && lateralLayoutFragment.isSelectedOrGroup()) {
                myList = lateralLayoutFragment.getGroupOrSelectedList();
            } else {
                myList = tileListMap.get(currentLevel.id);
            }

            if (myList != null) {
                for (MapMakerDrawItem item : myList) {
                    if (item == null) continue;
                    // full is true here, so a group is hit on its own bounding box and returned
                    // whole.
                    MapMakerDrawItem inside = isInside(item, x, y, true);
                    if (inside != null) {
                        list.add(inside);
                    }
                }
            }

            if (!list.isEmpty() && lateralLayoutFragment != null) {
                lateralLayoutFragment.setSelectedList(list, true);
            }
            return;
        }
        // py becomes the bitmap's top edge for both the preview and the commit.
        py -= currentBitmap.getHeight();
        if (action != MotionEvent.ACTION_UP) {
            if (currentItem == null) {
                currentItem = new MapMakerTiledMapItem(currentDetail, px, py, -1, 0, 0);
                currentItem.isToken = currentDetail.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
                currentItem.isTrap = currentDetail.type == MapMakerTileStruct.TYPE_TRAP ? 1 : 0;
                currentItem.resId = currentDetail.realId;
                currentItem.groupResId = currentDetail.groupId;
            }
            currentItem.setX(px);
            currentItem.setY(py);

            // Multi-tile, tile-centred items move half their size left and down to centre on the
            // cell; for example, tw 3 shifts one tile, since integer 3/2 is 1.
            if (currentItem.tw > 1 && currentItem.th > 1) {
                if (currentItem.centerType == MapMakerTiledMapView.CENTER_TYPE_TILE) {
                    currentItem.setX(currentItem.getX() - (currentItem.tw / 2) * TILE_SIZE);
                    currentItem.setY(currentItem.getY() + (currentItem.th / 2) * TILE_SIZE);
                }
            }
        } else {
            currentItem = null;
            String tileName = currentDetail.tileName;
            Bitmap bit = bitmapMap.get(tileName);
            // Uses the bitmap setTile cached under the tile name.
            MapMakerTiledMapItem item = new MapMakerTiledMapItem(currentDetail, px, py, tilesId, bit.getWidth(), bit.getHeight());
            item.isToken = currentDetail.type == MapMakerTileStruct.TYPE_TOKEN ? 1 : 0;
            item.isTrap = currentDetail.type == MapMakerTileStruct.TYPE_TRAP ? 1 : 0;
            item.resId = currentDetail.realId;
            item.groupResId = currentDetail.groupId;

            if (item.tw > 1 && item.th > 1) {
                if (item.centerType == MapMakerTiledMapView.CENTER_TYPE_TILE) {
                    item.setX(item.getX() - (item.tw / 2) * TILE_SIZE);
                    item.setY(item.getY() + (item.th / 2) * TILE_SIZE);
                }
            }
            tilesId++;

            item.name = getUniqueName(currentDetail.stringName);
            UndoRedoTool.getInstance().addUndoAction(new AddItemAction(item, currentLevel.id, -1));
            addItem(currentLevel.id, item, false);
        }
        invalidate();
    }

    /**
     * add item to list that we get from layout data.
     *
     * @param levelId       the current level
     * @param item          the item to add to main list
     * @param affectOnGroup if true affect on the current group if exists otherwise add to root list
     */
    public void addItem(int levelId, MapMakerDrawItem item, boolean affectOnGroup) {
        ArrayList<MapMakerDrawItem> list;
        // When the lateral layout has a group open, new items go into that group instead of the
        // level root, and levelId is not used.
        if (lateralLayoutFragment != null && lateralLayoutFragment.isOnGroup()) {
            lateralLayoutFragment.getGroup().addToGroup(item);
            list = lateralLayoutFragment.getGroupList();
        } else {
            list = tileListMap.get(levelId);
            // The level's list must already exist in tileListMap.
            list.add(item);
        }
        if (lateralLayoutFragment != null) {
            lateralLayoutFragment.setListFromTileView(list);
        }
        // Redraws only when affectOnGroup is true.
        if (affectOnGroup) {
            invalidate();
        }
    }

    /**
     * add item to list that we get from layout data and put it in the same position memorized.
     *
     * @param levelId       the current level selected
     * @param item          the item to add to main list
     * @param affectOnGroup if true affect on the current group if exists otherwise add to root list
     * @param tempIndex     the temp index for recovery the old position (undo action)
     */
    public void addItem(int levelId, MapMakerDrawItem item, boolean affectOnGroup, int tempIndex) {
        // Undo counterpart: reinserts at the remembered index, inside the item's own group or in
        // the root. An index of -1 or past the end appends.
        ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
        if (item.group != null) {
            item.group.addToGroup(item, tempIndex);
            if (lateralLayoutFragment != null) {
                MapMakerTiledMapGroup group = lateralLayoutFragment.getGroup();
                if (group != null && group == item.group) {
                    lateralLayoutFragment.setListAndSelectedFromTileView(list, item.group.getGroupList());
                } else {
                    lateralLayoutFragment.setListFromTileView(list);
                }
            }
        } else {
            if (tempIndex != -1 && tempIndex < list.size()) {
                list.add(tempIndex, item);
            } else {
                list.add(item);
            }
            if (lateralLayoutFragment != null) {
                lateralLayoutFragment.setListFromTileView(list);
            }
        }

        if (affectOnGroup) {
            invalidate();
        }
    }

    /**
     * remove item from list that we get from layout data.
     *
     * @param levelId       the current level selected
     * @param item          the item to remove from main list
     * @param affectOnGroup if true affect on the current group if exists otherwise add to root list
     */
    public void removeItem(int levelId, MapMakerDrawItem item, boolean affectOnGroup) {
        // Removes the item from its own group or from the root, and also from the lateral
        // selection so it does not stay selected.
        ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
        if (item.group != null) {
            item.group.removeFromGroup(item);
        } else {
            list.remove(item);
        }


        ArrayList<MapMakerDrawItem> itemList = null;
        if (lateralLayoutFragment != null && lateralLayoutFragment.isSelectedOrGroup()) {
            itemList = lateralLayoutFragment.getGroupOrSelectedList();
        }

        if (itemList != null) {
            itemList.remove(item);
        }

        if (lateralLayoutFragment != null && itemList != null) {
            lateralLayoutFragment.setListAndSelectedFromTileView(list, itemList);
        } else if (lateralLayoutFragment != null) {
            lateralLayoutFragment.setListFromTileView(list);
        }
        if (affectOnGroup) {
            invalidate();
        }
    }

    /**
     * get data from view for edit
     *
     * @param px    pos x on view
     * @param py    pos y on view
     * @param type  type of action (TOUCH_UP, TOUCH_MOVE, ect.)
     * @param clean if true we clean previous editing data
     */
    public void editTouched(float px, float py, int type, boolean clean) {
        // Integer tile index, the same as in viewTouched.
        int x = (int) px / (int) TILE_SIZE;
        int y = (int) py / (int) TILE_SIZE;
        // Out-of-grid touches are dropped, except moves and ups of the drag, wall and fog tools,
        // whose end points are clamped. A tap (clean) outside the grid is always dropped.
        if (!((x < 0 || x >= TILE_PER_W || y < 0 || y >= TILE_PER_H) && (!((type == MotionEvent.ACTION_MOVE || type == MotionEvent.ACTION_UP) && (isDragType || isWallType || editFogOfWar)) || clean))) {
            // With no tile, label tool, selection or fog mode, only a tap is processed, and it
            // acts as a selection.
            if (currentBitmap == null && currentTool != TOOL_LABEL && selectedItem == null && !editFogOfWar && (currentlySelected == null || currentlySelected.isEmpty())) {
                if (clean) {
                    checkNormalTiles(px, py, x, y, true, type);
                }
                return;
            }

            // Priority: fog editing, then moving a selection, then the label tool, walls, drag
            // tiles and finally single tiles.
            if (editFogOfWar) {
                checkFogOfWarTouch(px, py, x, y, clean, type);
            } else if (selectedItem != null || (currentlySelected != null && !currentlySelected.isEmpty())) {
                checkSelectedItem(px, py, x, y, type);
            } else if (currentTool == TOOL_LABEL) {
                checkLabelTool(px, py, x, y, type);
            } else if (isWallType) {
                checkWallsTouch(px, py, x, y, type);
            } else if (isDragType) {
                checkFloorBrushTouch(px, py, x, y, clean, type);
            } else {
                checkNormalTiles(px, py, x, y, false, type);
            }
        }
    }

    /**
     * remove label from memory
     *
     * @param id the label to remove from list
     */
    public void removedLabel(String id) {
        if (labelList != null) {
            MapMakerLabelItem toRemove = null;
            for (MapMakerLabelItem item : labelList) {
                if (item.id.equals(id)) {
                    toRemove = item;
                    break;
                }
            }
            if (toRemove != null) {
                labelList.remove(toRemove);
            }
        }
        // The freed number goes back into missingLabels for reuse. id must be a decimal integer,
        // or parseInt throws NumberFormatException.
        if (!missingLabels.contains(Integer.parseInt(id))) {
            missingLabels.add(Integer.parseInt(id));
        }
    }

    /**
     * get the label item from list
     *
     * @param id the label item to get
     * @return return the MapMakerLabelItem
     */
    public MapMakerLabelItem getLabel(String id) {
        if (labelList != null) {
            for (MapMakerLabelItem item : labelList) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * get unique names when add new tile
     *
     * @param name the original name
     * @return the name followed by a progressive number
     */
    private String getUniqueName(String name) {
        // The first use of a name gives "name 1" and stores 2 for the next; three placements of
        // "Door" give "Door 1", "Door 2" and "Door 3".
        if (nameMap != null && nameMap.containsKey(name)) {
            int num = nameMap.get(name);
            nameMap.put(name, num + 1);
            name = name.concat(" " + num);
        } else {
            if (nameMap != null) {
                nameMap.put(name, 2);
                name = name.concat(" 1");
            }
        }
        return name;
    }

    /**
     * Get Name from String ID and add a progressive number to it
     *
     * @param name String Name
     * @return name
     */
    private String getName(String name) {
        // Uses the string resource if one exists for the name. Otherwise the name is made readable
        // by dropping the prefix and replacing underscores with spaces.
        int strId = Utils.getInstance().getResourceId(getContext(), name, "string");
        if (strId > 0) {
            name = getContext().getResources().getString(strId);
        } else {
            name = name.replace("adv_map_maker_", "");
            name = name.replace("_", " ");
        }

        if (nameMap.containsKey(name)) {
            int num = nameMap.get(name);
            nameMap.put(name, num + 1);
            name = name.concat(" " + num);
        } else {
            nameMap.put(name, 2);
            name = name.concat(" 1");
        }
        return name;
    }

    /**
     * get the real rect of view to draw
     *
     * @return the drawable rect
     */
    public RectF getRealRect() {
        RectF b = attacher.getDisplayRect();
        // Null until updateAttacher has run, so nothing is drawn before a level is prepared.
        if (b == null || !isReady) return null;
        return b;
    }

    public void setFoggedEditMode(boolean enabled) {
        foggedEditMode = enabled;
    }

    /**
     * set item we are selected (by label menu)
     *
     * @param item the item selected
     */
    public void selectItem(MapMakerDrawItem item) {
        selectedItem = item;
        currentTool = -1;
        setTwoFinger(selectedItem != null);
        invalidate();
    }

    public void setCurrentlySelected(ArrayList<MapMakerDrawItem> list) {
        currentTool = -1;
        // list must not be null; an empty list restores one-finger panning.
        setTwoFinger(!list.isEmpty());
        currentlySelected = list;
        invalidate();
    }

    /**
     * notify to fog of war tool if selected or not
     */
    public void notifyFogOfWarItem() {
        if (mapMakerFogOfWarToolFragment != null) {
            mapMakerFogOfWarToolFragment.itemSelected(selectedItem);
        }
    }

    /**
     * update label list from caller
     *
     * @param list the updated labels
     */
    public void updateLabelList(ArrayList<MapMakerLabelItem> list) {
        if (labelList == null) return;
        for (MapMakerLabelItem item : labelList) {
            for (MapMakerLabelItem label : list) {
                if (item.id.equals(label.id)) {
                    item.copy(label);
                    break;
                }
            }
        }
    }

    /**
     * call when use label preview panel to gather information about label created
     *
     * @return the list of the labels for level
     */
    public ArrayList<MapMakerLabelItem> getCompleteLabelList() {
        return labelList;
    }

    /**
     * call when use label preview panel to gather information about label created
     *
     * @param level The current Level
     * @return the list of the labels for level
     */
    public ArrayList<MapMakerLabelItem> getLabelListPerLevel(int level) {
        ArrayList<MapMakerLabelItem> labelList = new ArrayList<>();
        ArrayList<MapMakerDrawItem> tileList = tileListMap.get(level);
        if (tileList == null) {
            return labelList;
        }
        for (MapMakerDrawItem item : tileList) {
            if (item instanceof MapMakerTiledMapGroup) {
                for (MapMakerTiledMapItem inner : getInnerItems((MapMakerTiledMapGroup) item)) {
                    if (inner.label != -1) {
                        MapMakerLabelItem label = getLabel(inner.label);
                        if (label != null) {
                            labelList.add(label);
                        }
                    }
                }
            } else {
                MapMakerTiledMapItem m = (MapMakerTiledMapItem) item;
                if (m.label != -1) {
                    MapMakerLabelItem label = getLabel(m.label);
                    if (label != null) {
                        labelList.add(label);
                    }
                }
            }
        }

        //now we need sort labels.
        Collections.sort(labelList, new LabelListComparator());
        return labelList;
    }

    /**
     * get the map in format bitmap
     *
     * @param activity The Activity Caller of the function
     * @param level    The Level to draw
     * @return return the Bitmap
     */
    public Bitmap drawToBitmap(Activity activity, MapMakerDungeonLevel level, boolean isPartyMode, boolean isMini) {
        // The target starts at 4x the screen size (2x for mini), and the map is then fitted into
        // it with its aspect ratio kept.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;
        if (!isMini) {
            w *= 4;
            h *= 4;
        } else {
            w *= 2;
            h *= 2;
        }

        float levelMapWidth = level.tile_w * TILE_SIZE;
        float levelMapHeight = level.tile_h * TILE_SIZE;


        // The scale is the smaller of the long-side and short-side ratios. For example, a
        // 4320x7680 target and a 1000x2000 map give a long ratio of 3.84 and a short ratio of
        // 4.32, so 3.84 and a 3840x7680 bitmap.
        float scale = Math.max(w, h) / Math.max(levelMapWidth, levelMapHeight);
        scale = Math.min(Math.min(w, h) / Math.min(levelMapWidth, levelMapHeight), scale);
        w = (int) (levelMapWidth * scale);
        h = (int) (levelMapHeight * scale);


        // values now holds the export scale with no translation, and internalDraw reads it
        // directly. The next onDraw reloads it from the attacher.
        if (attacher != null) {
            attacher.getImageMatrix().getValues(values);
            values[Matrix.MSCALE_X] = scale;
            values[Matrix.MSCALE_Y] = scale;
            values[Matrix.MTRANS_X] = 0;
            values[Matrix.MTRANS_Y] = 0;
        }

        MapMakerTiledMapView dummyView = new MapMakerTiledMapView(activity);
        activity.addContentView(dummyView, new RelativeLayout.LayoutParams(w, h));
        // Halves both sides on each out-of-memory error until allocation succeeds.
        Bitmap bitmap = searchMaxSize(w, h);
        // The helper view is taken out again, so repeated exports do not pile views up.
        ((ViewGroup) dummyView.getParent()).removeView(dummyView);
        if (bitmap == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Party mode is forced only for this draw and cleared before returning.
        this.forcePartyMode = isPartyMode;
        // viewX/viewY of 0 and print set to true: no clip, and no selection or preview overlays.
        internalDraw(canvas, level.id, 0, 0, level.tile_w, level.tile_h, true);
        this.forcePartyMode = false;
        return bitmap;
    }

    /**
     * Get the map in format bitmap
     *
     * @param activity The Activity Caller of the function
     * @param level    The Level to draw
     * @return return the Bitmap
     */
    public Bitmap drawToBitmap(Activity activity, MapMakerDungeonLevel level, boolean isPartyMode) {
        return drawToBitmap(activity, level, isPartyMode, false);
    }

    /**
     * Method used to search Max size of bitmap
     *
     * @param w the semi width of view
     * @param h the semi height of view
     * @return the bitmap maximum size
     */
    private Bitmap searchMaxSize(int w, int h) {
        Bitmap bitmap = null;
        try {
            // For example, 8000x6000 failing retries at 4000x3000. If a side reaches 0,
            // createBitmap throws IllegalArgumentException, which propagates to the caller.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {//retry with half size
            e.printStackTrace();
            return searchMaxSize(w / 2, h / 2);
        }
        return bitmap;
    }

    /**
     * Update the content of view using onDraw in View.
     *
     * @param canvas Canvas in View
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn over the base image until data and a level are loaded.
        if (tileListMap == null || tileListMap.isEmpty() || currentLevel == null)
            return;

        if (attacher != null) {
            // values is refreshed from the live zoom and pan every frame before internalDraw reads
            // it.
            attacher.getImageMatrix().getValues(values);
            internalDraw(canvas, currentLevel.id, getPaddingLeft(), getPaddingTop(), currentLevel.tile_w, currentLevel.tile_h, false);
        }
    }


    /**
     * Get the parent alpha
     */
    private int getParentAlpha(MapMakerTiledMapGroup group, int value) {
        // Each ancestor subtracts its own transparency: a = value - (255 - groupAlpha). For
        // example, an item at 255 in groups at 200 and 155 gives 255 - 55 - 100 = 100. The result
        // is clamped at 0 only at the root.
        int a = value - (255 - group.getAlpha());
        if (group.group != null) {
            return getParentAlpha(group.group, a);
        }
        return Math.max(a, 0);
    }

    private void drawGrouped(Canvas canvas, MapMakerTiledMapGroup group, float px, float py, float viewX, float viewY, float scaleX, float scaleY, boolean printing) {
        // Hidden groups skip all their children. Canvas transforms nest, so children inherit the
        // group's translate, rotate and scale, and save/restore keeps siblings unaffected.
        if (!group.visible) return;
        canvas.save();
        // Group centre in screen pixels, used as the pivot for the group's rotation and scale.
        float pX = (group.getCenter().x * scaleX) + px + viewX;
        float pY = (group.getCenter().y * scaleY) + py + viewY;
        values[Matrix.MTRANS_X] = pX;
        values[Matrix.MTRANS_Y] = pY;
        matrix.setValues(values);
        // A selected group gets a translucent box over its bounding box before its children are
        // drawn.
        if (group == selectedItem) {
            RectF b = group.getBoundingBox();
            canvas.drawRect((b.left * scaleX) + px + viewX, (b.top * scaleY) + py + viewY, (b.right * scaleX) + px + viewX, (b.bottom * scaleY) + py + viewY, alphaSelectedPaint);
        }
        canvas.translate(group.getX() * scaleX, group.getY() * scaleY);
        canvas.rotate(group.getRot(), pX, pY);
        canvas.scale(group.getScaleX(), group.getScaleY(), pX, pY);

        //now we get all children
        for (MapMakerDrawItem item : group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                drawGrouped(canvas, (MapMakerTiledMapGroup) item, px, py, viewX, viewY, scaleX, scaleY, printing);
            } else {
                drawTile(canvas, px, py, scaleX, scaleY, viewX, viewY, (MapMakerTiledMapItem) item);
            }
        }
        canvas.restore();
    }

    private void drawSelectedGrouped(Canvas canvas, MapMakerTiledMapGroup group, float px, float py, float viewX, float viewY, float scaleX, float scaleY, boolean printing) {
        // Recurses with the same nested transforms as drawGrouped, so corner markers and pivots
        // line up with the drawn items.
        float pX = (group.getCenter().x * scaleX) + px + viewX;
        float pY = (group.getCenter().y * scaleY) + py + viewY;

        RectF rect = group.getBoundingBox();
        if (group == selectedItem || (currentlySelected != null && currentlySelected.contains(group))) {
            drawSelector(canvas, px, py, scaleX, scaleY, viewX, viewY, rect);
        }

        canvas.save();
        canvas.translate(group.getX() * scaleX, group.getY() * scaleY);
        canvas.rotate(group.getRot(), pX, pY);
        canvas.scale(group.getScaleX(), group.getScaleY(), pX, pY);
        // Places the pivot bitmap centred on the group centre.
        values[Matrix.MTRANS_X] = pX - (pivot.getWidth() * 0.5f * scaleX);
        values[Matrix.MTRANS_Y] = pY - (pivot.getHeight() * 0.5f * scaleY);
        matrix.setValues(values);

        if (group == selectedItem || (currentlySelected != null && currentlySelected.contains(group))) {
            canvas.drawBitmap(pivot, matrix, paint);
        }

        for (MapMakerDrawItem item : group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                this.drawSelectedGrouped(canvas, (MapMakerTiledMapGroup) item, px, py, viewX, viewY, scaleX, scaleY, printing);
            } else {
                this.drawSelectedTile(canvas, px, py, scaleX, scaleY, viewX, viewY, (MapMakerTiledMapItem) item);
            }
        }
        canvas.restore();
    }

    /**
     * method that draw data in canvas
     *
     * @param canvas the canvas we used to draw content
     * @param id     the current level id we need to draw
     * @param viewX  the position x
     * @param viewY  the position y
     * @param tileW  the max tile list horizontal available
     * @param tileH  the max tile list vertical available
     * @param print  if we are printing drawing we need to remove all possible move on cameras
     */
    private void internalDraw(Canvas canvas, int id, float viewX, float viewY, float tileW, float tileH, boolean print) {
        //draw item direct
        if (attacher == null || getRealRect() == null)
            return;
        ArrayList<MapMakerDrawItem> list = tileListMap.get(id);
        if (list == null) return;


        // Current translation and scale, from the attacher or the export scale. Every map
        // coordinate becomes screen = map * scale + translate + view offset.
        float px = values[Matrix.MTRANS_X];
        float py = values[Matrix.MTRANS_Y];
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        visibleRect.set((int) (px + viewX), (int) (py + viewY), (int) (px + viewX + (TILE_PER_W * TILE_SIZE * scaleX)), (int) (py + viewY + (TILE_PER_H * TILE_SIZE * scaleY)));
        // Printing draws onto a bitmap sized for the whole map, so it is not clipped.
        if (!print) canvas.clipRect(visibleRect);

        //manage hidden tiles and drawable tiles
        paint.setAntiAlias(false);

        // Grey background while editing; black for viewing and exports.
        if (editMode && !forcePartyMode) {
            paint.setColor(0xFF7F7F7F);
        } else {
            paint.setColor(0xFF000000);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);


        for (MapMakerDrawItem item : list) {
            if (item instanceof MapMakerTiledMapGroup) {
                drawGrouped(canvas, (MapMakerTiledMapGroup) item, px, py, viewX, viewY, scaleX, scaleY, print);
            } else {
                drawTile(canvas, px, py, scaleX, scaleY, viewX, viewY, (MapMakerTiledMapItem) item);
            }
        }


        // Reset because items set per-item alpha on the shared paint.
        paint.setAlpha(255);

        if ((editMode || editFogOfWar || foggedEditMode) && !print) {
            if (this.selectedItem != null || (currentlySelected != null && !currentlySelected.isEmpty())) {
                //editing
                for (MapMakerDrawItem item : list) {
                    if (item instanceof MapMakerTiledMapGroup) {
                        drawSelectedGrouped(canvas, (MapMakerTiledMapGroup) item, px, py, viewX, viewY, scaleX, scaleY, print);
                    } else {
                        drawSelectedTile(canvas, px, py, scaleX, scaleY, viewX, viewY, (MapMakerTiledMapItem) item);
                    }
                }
            }
        }

        // The filter is painted over the items but under fog, previews and the grid.
        if (filterColor != 0) {
            paint.setAntiAlias(false);
            paint.setColor(filterColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPaint(paint);
        }

        // Fog is drawn for party-mode exports and for on-screen viewing with fog enabled, never in
        // on-screen edit mode. A true entry means revealed, so only false tiles get fog.
        if (forcePartyMode || (!editMode && !print && isFogOfWarEnabled)) {
            for (int nX = 0; nX < tileW; nX++) {
                for (int nY = 0; nY < tileH; nY++) {

                    if (fog_of_war_tiles.get(id) == null || fog_of_war_tiles.get(id)[nX][nY]) {
                        continue;
                    }

                    float fX = nX * TILE_SIZE;
                    float fY = nY * TILE_SIZE;
                    fX *= scaleX;
                    fY *= scaleY;
                    fX = fX + px + viewX;
                    fY = fY + py + viewY;


                    values[Matrix.MTRANS_X] = fX;
                    values[Matrix.MTRANS_Y] = fY;
                    matrix.setValues(values);
                    if (gridTile != null) { //minimun grid
                        float maxSide = Math.max(fogOfWarTile.getWidth() * scaleX, fogOfWarTile.getHeight() * scaleY);
                        visibleRect.left = (int) (fX - maxSide);
                        visibleRect.right = (int) (fX + maxSide);
                        visibleRect.top = (int) (fY - maxSide);
                        visibleRect.bottom = (int) (fY + maxSide);
                        // The master and the fog editor see fog half-transparent; players and
                        // exports see it opaque.
                        if (!forcePartyMode && (editFogOfWar || isMaster)) {
                            canvas.drawBitmap(fogOfWarTile, matrix, alphaHiddenPaint);
                        } else {
                            canvas.drawBitmap(fogOfWarTile, matrix, paint);
                        }
                    }
                }
            }
        }


        // The preview is screen-only and mirrors the commit loops in checkWallsTouch and
        // checkFloorBrushTouch, so any change to placement math must be made in both places.
        if (previewItem != null && !print) {
            if (!isDragType && !editFogOfWar) {
                if (isWallType) {
                    MapMakerTiledMapItem item = previewItem.item;
                    float sx = previewItem.startX, sy = previewItem.startY, ex = previewItem.endX, ey = previewItem.endY;
                    // Same span rule as the wall commit: start minus end in tiles, with 0 raised
                    // to 1.
                    int tx = (int) ((sx - ex) / TILE_SIZE), ty = (int) ((sy - ey) / TILE_SIZE);
                    if (tx == 0) {
                        tx = 1;
                    }
                    if (ty == 0) {
                        ty = 1;
                    }
                    for (int mx = Math.abs(tx) - 1; mx >= 0; mx--) {
                        for (int my = Math.abs(ty) - 1; my >= 0; my--) {
                            if (isWallType && sx != ex && sy != ey) {
                                my = mx;
                            }
                            float pX = sx + (mx * (tx < 0 ? 1 : -1) * TILE_SIZE), pY = sy + (my * (ty < 0 ? 1 : -1) * TILE_SIZE);


                            float fX = pX + previewItem.offsetX, fY = pY + previewItem.offsetY;
                            fX *= scaleX;
                            fY *= scaleY;
                            fX = fX + px + viewX;
                            fY = fY + py + viewY;
                            values[Matrix.MTRANS_X] = fX;
                            values[Matrix.MTRANS_Y] = fY;
                            matrix.setValues(values);
                            canvas.save();

                            Bitmap preview = bitmapMap.get(item.strId);
                            if (isWallType && previewItem.diagonal) {
                                preview = bitmapMap.get(item.strId + "_45");
                            }
                            if (preview != null) {
                                // The rotation pivot is the point before the offset, which is the
                                // wall's grid corner.
                                canvas.rotate(previewItem.rot, fX - previewItem.offsetX * scaleX, fY - previewItem.offsetY * scaleY);
                                canvas.drawBitmap(preview, matrix, alphaSelectedPaint);
                                if (isWallType) {
                                    int lx = Math.abs(tx) - 1;
                                    int ly = Math.abs(ty) - 1;
                                    if (isWallType && sx != ex && sy != ey) {
                                        ly = lx;
                                    }
                                    if ((mx == 0 && my == 0) || (mx == lx && my == ly)) {
                                        // Cap rotation is separate from the segment's, so the
                                        // canvas is reset before the cap is drawn.
                                        canvas.restore();
                                        canvas.save();
                                        Bitmap end = bitmapMap.get(item.strId + "_end");
                                        float posX = previewItem.offsetX, posY = 0;
                                        if (mx == 0 && my == 0) {
                                            pX = sx;
                                            pY = sy;
                                            if (end != null) {
                                                posY = -end.getHeight();
                                            }
                                            if (previewItem.diagonal && end != null) {
                                                posY = -end.getHeight() * 0.5f;
                                                posX = -end.getWidth() * 0.5f;
                                            }
                                            fX = pX + posX;
                                            fY = pY + posY;
                                            fX *= scaleX;
                                            fY *= scaleY;
                                            fX = fX + px + viewX;
                                            fY = fY + py + viewY;
                                            values[Matrix.MTRANS_X] = fX;
                                            values[Matrix.MTRANS_Y] = fY;
                                            matrix.setValues(values);
                                            if (isWallType && previewItem.diagonal) {
                                                canvas.rotate(previewItem.rot + 45, fX - posX * scaleX, fY - posY * scaleY);
                                            } else {
                                                canvas.rotate(previewItem.rot, fX - posX * scaleX, fY - posY * scaleY);
                                            }
                                            if (end != null)
                                                canvas.drawBitmap(end, matrix, alphaSelectedPaint);
                                        } else {
                                            posY = TILE_SIZE;
                                            if (previewItem.diagonal && end != null) {
                                                posX = -end.getWidth() * 0.5f;
                                                posY = -end.getHeight() * 0.5f;
                                                if (previewItem.rot == 180) { //north east
                                                    pX += TILE_SIZE;
                                                    pY -= TILE_SIZE;
                                                } else if (previewItem.rot == 0) { //south west
                                                    pX -= TILE_SIZE;
                                                    pY += TILE_SIZE;
                                                } else if (previewItem.rot == 90) { //north west
                                                    pX -= TILE_SIZE;
                                                    pY -= TILE_SIZE;
                                                } else if (previewItem.rot == 270) { //south east
                                                    pX += TILE_SIZE;
                                                    pY += TILE_SIZE;
                                                }
                                            }
                                            fX = pX + posX;
                                            fY = pY + posY;
                                            fX *= scaleX;
                                            fY *= scaleY;
                                            fX = fX + px + viewX;
                                            fY = fY + py + viewY;
                                            values[Matrix.MTRANS_X] = fX;
                                            values[Matrix.MTRANS_Y] = fY;
                                            matrix.setValues(values);
                                            if (isWallType && previewItem.diagonal) {
                                                canvas.rotate(previewItem.rot + 45, fX - posX * scaleX, fY - posY * scaleY);
                                            } else {
                                                canvas.rotate(previewItem.rot, fX - posX * scaleX, fY - posY * scaleY);
                                            }
                                            if (end != null)
                                                canvas.drawBitmap(end, matrix, alphaSelectedPaint);
                                        }
                                    }
                                }
                            }
                            canvas.restore();
                            if (isWallType && sx != ex && sy != ey) {
                                break;
                            }
                        }
                    }
                }
            } else {
                // The fog preview marks single tiles. Drag tools step by the tile footprint, and
                // brushes by one tile.
                int tx = 1, ty = 1;
                if (isDragType) {
                    MapMakerTiledMapItem item = previewItem.item;
                    tx = item.tw;
                    ty = item.th;
                }

                if (isBrushType) {
                    tx = 1;
                    ty = 1;
                }

                float sx = Math.min(previewItem.startX, previewItem.endX);
                float ex = Math.max(previewItem.startX, previewItem.endX);
                float sy = Math.min(previewItem.startY, previewItem.endY);
                float ey = Math.max(previewItem.startY, previewItem.endY);
                if (snapGrid) {
                    sx = ((int) (sx / TILE_SIZE)) * TILE_SIZE;
                    sy = ((int) (sy / TILE_SIZE)) * TILE_SIZE;
                    ex = ((int) (ex / TILE_SIZE)) * TILE_SIZE;
                    ey = ((int) (ey / TILE_SIZE)) * TILE_SIZE;
                }
                for (float mx = sx; mx <= ex; mx += tx * TILE_SIZE) {
                    for (float my = sy; my <= ey; my += ty * TILE_SIZE) {
                        float fX = mx + previewItem.offsetX, fY = my + previewItem.offsetY;
                        fX *= scaleX;
                        fY *= scaleY;
                        fX = fX + px + viewX;
                        fY = fY + py + viewY;
                        values[Matrix.MTRANS_X] = fX;
                        values[Matrix.MTRANS_Y] = fY;
                        matrix.setValues(values);
                        canvas.save();
                        if (isDragType) {
                            MapMakerTiledMapItem item = previewItem.item;
                            Bitmap bit = bitmapMap.get(item.strId);
                            Bitmap bBit = bitmapMap.get(item.strId + "_br");
                            // Same edge rule as the commit: border cells show the brush border
                            // bitmap, and inner cells show the plain bitmap shifted one tile.
                            if (isBrushType && bBit != null && (mx == sx || (mx + (tx * TILE_SIZE) >= ex) || my == sy || (my + (ty * TILE_SIZE) >= ey))) {
                                canvas.drawBitmap(bBit, matrix, paint);
                            } else if (bit != null) {
                                if (isBrushType) {
                                    values[Matrix.MTRANS_X] = fX + TILE_SIZE * scaleX;
                                    values[Matrix.MTRANS_Y] = fY + TILE_SIZE * scaleY;
                                    matrix.setValues(values);
                                }
                                canvas.drawBitmap(bit, matrix, paint);
                            }
                        } else {
                            // A fog rectangle is shown as highlighted tile squares.
                            canvas.drawRect(fX, fY, fX + (TILE_SIZE * scaleX), fY + (TILE_SIZE * scaleY), alphaSelectedPaint);
                        }
                        canvas.restore();
                    }
                }
            }
        }
        if (currentItem != null) {
            if (currentItem.label != -1) {
                // A label marker is a filled, outlined circle with a radius of 2/5 of a tile,
                // centred on the cell; TILE_SIZE 50 gives a radius of 20 before scaling.
                float currX = (currentItem.getX() + TILE_SIZE / 2f) * scaleX;
                float currY = (currentItem.getY() + TILE_SIZE / 2f) * scaleY;
                float cx = currX + px + viewX;
                float cy = currY + py + viewY;
                paint.setColor(0xFFFFFFFF);
                float side = ((TILE_SIZE / 5f) * 2f);
                drawRect.set(cx - (side * scaleX), cy - (side * scaleY), cx + (side * scaleX), cy + (side * scaleY));
                paintStroke.setStyle(Paint.Style.STROKE);
                paintStroke.setColor(0xFF000000);
                paintStroke.setStrokeWidth(1.5f * scaleX);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(drawRect, paint);
                canvas.drawOval(drawRect, paintStroke);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFF000000);
                paint.setTextSize(17f * scaleX);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.getTextBounds(currentItem.label + "", 0, (currentItem.label + "").length(), bounds);
                // Centres the digits vertically on the circle using the measured text bounds.
                cy = cy + (bounds.height() / 2f) - bounds.bottom;
                String label = currentItem.label + "";
                canvas.drawText(label, cx, cy, paint);
            } else {

                float fX = currentItem.getX() * scaleX;
                float fY = currentItem.getY() * scaleY;
                fX = fX + px + viewX;
                fY = fY + py + viewY;
                values[Matrix.MTRANS_X] = fX;
                values[Matrix.MTRANS_Y] = fY;
                matrix.setValues(values);
                canvas.save();
                Bitmap bit = bitmapMap.get(currentItem.strId);
                if (bit != null) {
                    canvas.rotate(currentItem.getRot(), fX + bit.getWidth() * scaleX, fY + bit.getHeight() * scaleY);
                    canvas.drawBitmap(bit, matrix, alphaSelectedPaint);
                }
                canvas.restore();
            }
        }


        //draw fillGrid
        for (int nX = 0; nX < tileW; nX++) {
            for (int nY = 0; nY < tileH; nY++) {
                float fX = nX * TILE_SIZE;
                float fY = nY * TILE_SIZE;
                fX *= scaleX;
                fY *= scaleY;
                fX = fX + px + viewX;
                fY = fY + py + viewY;

                values[Matrix.MTRANS_X] = fX;
                values[Matrix.MTRANS_Y] = fY;
                matrix.setValues(values);
                if (gridTile != null) { //minimun grid
                    float maxSide = Math.max(gridTile.getWidth() * scaleX, gridTile.getHeight() * scaleY);
                    visibleRect.left = (int) (fX - maxSide);
                    visibleRect.right = (int) (fX + maxSide);
                    visibleRect.top = (int) (fY - maxSide);
                    visibleRect.bottom = (int) (fY + maxSide);
                    canvas.drawBitmap(gridTile, matrix, paint);
                }
            }
        }


    }

    /**
     * Draw the select item on group
     *
     * @param canvas  the canvas to draw on
     * @param viewX   the view start x
     * @param viewY   the view start y
     * @param scaleX  the W Scale of view
     * @param scaleY  the H Scale of view
     * @param parentX the parent X to offset
     * @param parentY the parent Y to offset
     * @param b       The rect to draw pivot
     */
    private void drawSelector(Canvas canvas, float viewX, float viewY, float scaleX, float scaleY, float parentX, float parentY, RectF b) {
        canvas.save();


        // Four corner markers at the bounding box corners. Each is the same bitmap, rotated 0, 90,
        // 180 or 270 degrees about its own centre.
        values[Matrix.MTRANS_X] = (b.left * scaleX) + viewX + parentX - (selector.getWidth() * 0.5f * scaleX);
        values[Matrix.MTRANS_Y] = (b.top * scaleY) + viewY + parentY - (selector.getHeight() * 0.5f * scaleY);
        matrix.setValues(values);
        canvas.drawBitmap(selector, matrix, paint);
        canvas.restore();

        canvas.save();


        //draw angle
        values[Matrix.MTRANS_X] = (b.right * scaleX) + viewX + parentX - (selector.getWidth() * 0.5f * scaleX);
        values[Matrix.MTRANS_Y] = (b.top * scaleY) + viewY + parentY - (selector.getHeight() * 0.5f * scaleY);
        matrix.setValues(values);
        canvas.rotate(90, values[Matrix.MTRANS_X] + (selector.getWidth() * 0.5f * scaleX), values[Matrix.MTRANS_Y] + (selector.getHeight() * 0.5f * scaleY));
        canvas.drawBitmap(selector, matrix, paint);
        canvas.restore();

        canvas.save();

        //draw angle
        values[Matrix.MTRANS_X] = (b.right * scaleX) + viewX + parentX - (selector.getWidth() * 0.5f * scaleX);
        values[Matrix.MTRANS_Y] = (b.bottom * scaleY) + viewY + parentY - (selector.getHeight() * 0.5f * scaleY);
        matrix.setValues(values);
        canvas.rotate(180, values[Matrix.MTRANS_X] + (selector.getWidth() * 0.5f * scaleX), values[Matrix.MTRANS_Y] + (selector.getHeight() * 0.5f * scaleY));
        canvas.drawBitmap(selector, matrix, paint);
        canvas.restore();

        canvas.save();

        //draw angle
        values[Matrix.MTRANS_X] = (b.left * scaleX) + viewX + parentX - (selector.getWidth() * 0.5f * scaleX);
        values[Matrix.MTRANS_Y] = (b.bottom * scaleY) + viewY + parentY - (selector.getHeight() * 0.5f * scaleY);
        matrix.setValues(values);
        canvas.rotate(270, values[Matrix.MTRANS_X] + (selector.getWidth() * 0.5f * scaleX), values[Matrix.MTRANS_Y] + (selector.getHeight() * 0.5f * scaleY));
        canvas.drawBitmap(selector, matrix, paint);
        canvas.restore();
    }

    /**
     * method that draw data in canvas for selected items
     *
     * @param canvas  the canvas we used to draw content
     * @param viewX   the position x
     * @param viewY   the position y
     * @param scaleX  the scale w
     * @param scaleY  the scale h
     * @param parentX the parent X to offset
     * @param parentY the parent Y to offset
     * @param item    The item to draw
     */
    private void drawSelectedTile(Canvas canvas, float viewX, float viewY, float scaleX, float scaleY, float parentX, float parentY, MapMakerTiledMapItem item) {
        if (item.label != -1) {
            // Only the master can see selection markers on label items.
            if (!isMaster) return;
            if (item == selectedItem || (currentlySelected != null && currentlySelected.contains(item))) {
                drawSelector(canvas, viewX, viewY, scaleX, scaleY, parentX, parentY, item.getBoundingBox());
            } else {
                return;
            }
        } else {
            if (item == selectedItem || (currentlySelected != null && currentlySelected.contains(item))) {
                float pX = (item.getX() + item.getOffX()) * scaleX;
                float pY = (item.getY() + item.getOffY()) * scaleY;
                pX = pX + viewX + parentX;
                pY = pY + viewY + parentY;
                // Tile-centred items show the pivot marker at their grid corner before the offset;
                // other items show it at the centre fraction of their bounding size.
                if (item.centerType == MapMakerTiledMapView.CENTER_TYPE_TILE) { //draw angle
                    values[Matrix.MTRANS_X] = pX - (item.getOffX() * scaleX) - (pivot.getWidth() * 0.5f * scaleX);
                    values[Matrix.MTRANS_Y] = pY - (item.getOffY() * scaleY) - (pivot.getHeight() * 0.5f * scaleY);
                } else {
                    values[Matrix.MTRANS_X] = pX + (item.bSizeW * scaleX * item.getCenter().x) - (pivot.getWidth() * 0.5f * scaleX);
                    values[Matrix.MTRANS_Y] = pY + (item.bSizeH * scaleY * item.getCenter().y) - (pivot.getHeight() * 0.5f * scaleY);
                }
                matrix.setValues(values);
                canvas.drawBitmap(pivot, matrix, paint);
                RectF b = item.getBoundingBox();
                drawSelector(canvas, viewX, viewY, scaleX, scaleY, parentX, parentY, b);
            } else {
                return;
            }
        }
    }

    /**
     * method that draw data in canvas
     *
     * @param canvas  the canvas we used to draw content
     * @param pX    the position x
     * @param pY    the position y
     * @param scaleX  the scale w
     * @param scaleY  the scale h
     * @param parentX the parent X to offset
     * @param parentY the parent Y to offset
     * @param item    The item to draw
     */
    private void drawTile(Canvas canvas, float pX, float pY, float scaleX, float scaleY, float parentX, float parentY, MapMakerTiledMapItem item) {
        if (!item.visible) return;
        // Effective alpha combines the item's alpha with that of every parent group.
        int a = item.getAlpha();
        if (item.group != null) {
            a = getParentAlpha(item.group, a);
        }
        if (item.label != -1) {
            // Label markers are hidden in exports, and from players unless keepPartyDescLabel is
            // set.
            if (forcePartyMode || (!isMaster && !keepPartyDescLabel)) return;
            float fX = (item.getX() + item.getOffX() + TILE_SIZE / 2f) * scaleX;
            float fY = (item.getY() + item.getOffY() + TILE_SIZE / 2f) * scaleY;
            float cx = fX + pX + parentX;
            float cy = fY + pY + parentY;
            paint.setColor(0xFFFFFFFF);
            float side = ((TILE_SIZE / 5f) * 2f);
            drawRect.set(cx - (side * scaleX), cy - (side * scaleY), cx + (side * scaleX), cy + (side * scaleY));
            paintStroke.setStyle(Paint.Style.STROKE);
            paintStroke.setColor(0xFF000000);
            paintStroke.setStrokeWidth(1.5f * scaleX);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawOval(drawRect, paint);
            canvas.drawOval(drawRect, paintStroke);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF000000);
            // Text size here uses density, unlike the placement preview, which uses a fixed 17.
            paint.setTextSize((DP * 20) * scaleX);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAlpha(a);
            paint.getTextBounds(item.label + "", 0, (item.label + "").length(), bounds);
            cy = cy + (bounds.height() / 2f) - bounds.bottom;
            String label = item.label + "";
            canvas.drawText(label, cx, cy, paint);
        } else {
            float fX = (item.getX() + item.getOffX()) * scaleX;
            float fY = (item.getY() + item.getOffY()) * scaleY;
            fX = fX + pX + parentX;
            fY = fY + pY + parentY;
            values[Matrix.MTRANS_X] = fX;
            values[Matrix.MTRANS_Y] = fY;
            matrix.setValues(values);
            Bitmap bit = bitmapMap.get(item.strId);
            if (bit != null) {
                visibleRect.left = (int) fX;
                visibleRect.right = (int) (fX + (bit.getWidth() * scaleX));
                visibleRect.top = (int) fY;
                visibleRect.bottom = (int) (fY + (bit.getHeight() * scaleY));
                canvas.save();
                // Rotation and scale pivot: the grid corner for tile-centred items, otherwise the
                // centre fraction of the bitmap.
                if (item.centerType == MapMakerTiledMapView.CENTER_TYPE_TILE) {
                    canvas.rotate(item.getRot(), fX - (item.getOffX() * scaleX), fY - (item.getOffY() * scaleY));
                    canvas.scale(item.getScaleX(), item.getScaleY(), fX - (item.getOffX() * scaleX), fY - (item.getOffY() * scaleY));
                } else {
                    canvas.rotate(item.getRot(), fX + (bit.getWidth() * scaleX * item.getCenter().x), fY + (bit.getHeight() * scaleY * item.getCenter().y));
                    canvas.scale(item.getScaleX(), item.getScaleY(), fX + (bit.getWidth() * scaleX * item.getCenter().x), fY + (bit.getHeight() * scaleY * item.getCenter().y));
                }
                paint.setAlpha(a);
                canvas.drawBitmap(bit, matrix, paint);
                canvas.restore();
            }
        }
    }

    /**
     * Get the current map version of content imported
     * @return the current map version
     */
    public int getCurrentMapVersion() {
        return currentMapVersion;
    }

    /**
     * get the Dungeon Name
     *
     * @return the name of dungeon
     */
    public String getDungeonName() {
        return this.DungeonName;
    }

    /**
     * get the current show level
     *
     * @return the level we selected on the lateral menu
     */
    public MapMakerDungeonLevel getCurrentLevel() {
        return currentLevel;
    }

    /**
     * get the current level Name
     *
     * @return the level name we selected on the lateral menu
     */
    public String getCurrentLevelName() {
        return currentLevel.name;
    }

    /**
     * get all labels
     *
     * @return the array list of dungeon labels
     */
    public ArrayList<String> getDungeonLabels() {
        ArrayList<String> labels = new ArrayList<>();
        for (int key : tileListMap.keySet()) {
            for (MapMakerDrawItem item : tileListMap.get(key)) {
                if (item instanceof MapMakerTiledMapGroup) {
                    for (MapMakerTiledMapItem inner : getInnerItems((MapMakerTiledMapGroup) item)) {
                        if (inner.label != -1) {
                            labels.add(inner.label + "");
                        }
                    }
                } else {
                    MapMakerTiledMapItem inner = (MapMakerTiledMapItem) item;
                    if (inner.label != -1) {
                        labels.add(inner.label + "");
                    }
                }
            }
        }
        return labels;
    }

    /**
     * Get the Token data as byte array
     *
     * @return return byte array that contains Token data
     */
    public byte[] getTokenData() {
        int size = 0;
        for (MapMakerDungeonLevel level : levelList) {
            size += getTokenList(level.id).size();
        }
        ByteBuffer buf = ByteBuffer.allocate(size * 28 + 4);
        // Layout: the count, then per token createdId, rotation, x and y in tiles, and a visible
        // flag (1 or 0).
        buf.putInt(size);
        for (MapMakerDungeonLevel level : levelList) {
            for (MapMakerDrawItem item : getTokenList(level.id)) {
                MapMakerTiledMapItem mItem = (MapMakerTiledMapItem) item;
                buf.putInt(mItem.createdId);
                buf.putInt(mItem.getRot());
                // Positions are saved in tile units so the data does not depend on TILE_SIZE; x
                // 125 with TILE_SIZE 50 is saved as 2.5.
                buf.putFloat((mItem.getX() / TILE_SIZE));
                buf.putFloat((mItem.getY() / TILE_SIZE));
                buf.putInt(mItem.visible ? 1 : 0);
            }
        }
        return buf.array();
    }

    /**
     * get the Hidden and Fog of War data as byte array
     *
     * @return return byte array that contains hidden data
     */
    public byte[] getHiddenData() {
        // Stores only revealed (true) tiles, each as level id, x, y (12 bytes), then the count and
        // createdIds of hidden items. Every level in levelList needs a fog array here.
        int size = 0;
        for (MapMakerDungeonLevel level : levelList) {
            boolean[][] fog = fog_of_war_tiles.get(level.id);
            for (int x = 0; x < level.tile_w; x++) {
                for (int y = 0; y < level.tile_h; y++) {
                    if (fog[x][y]) {
                        size++;
                    }
                }
            }
        }
        // For example, 3 revealed tiles and 2 hidden items need 3*12 + 4 + 4 + 2*4 = 52 bytes.
        ByteBuffer buf = ByteBuffer.allocate((size * 12) + 4 + 4 + (hiddenList.size() * 4));
        buf.putInt(size);
        for (MapMakerDungeonLevel level : levelList) {
            boolean[][] fog = fog_of_war_tiles.get(level.id);
            for (int x = 0; x < level.tile_w; x++) {
                for (int y = 0; y < level.tile_h; y++) {
                    if (fog[x][y]) {
                        buf.putInt(level.id);
                        buf.putInt(x);
                        buf.putInt(y);
                    }
                }
            }
        }
        //now save hidden
        buf.putInt(hiddenList.size());
        for (String id : hiddenList) {
            // Hidden ids must be decimal integers.
            buf.putInt(Integer.parseInt(id));
        }
        return buf.array();
    }

    /**
     * get labels info from all levels
     *
     * @return return a byte array that contains imported label data
     */
    public byte[] getLabelData() {
        // Layout: the count, then for each label four length-prefixed UTF-8 strings (id, title,
        // party text, master text). A null field is written as length 0 and read back as null.
        int bufSize = 4;
        //labels
        for (MapMakerLabelItem item : labelList) {
            // The size pass must follow exactly the same fields as the write pass below, because
            // the buffer is allocated once at this size.
            bufSize += 4; //save text size
            if (item.id != null) bufSize += item.id.getBytes(StandardCharsets.UTF_8).length;
            bufSize += 4;
            if (item.title != null) bufSize += item.title.getBytes(StandardCharsets.UTF_8).length;
            bufSize += 4;
            if (item.partyDesc != null)
                bufSize += item.partyDesc.getBytes(StandardCharsets.UTF_8).length;
            bufSize += 4;
            if (item.masterDesc != null)
                bufSize += item.masterDesc.getBytes(StandardCharsets.UTF_8).length;
        }

        ByteBuffer buf = ByteBuffer.allocate(bufSize);
        buf.putInt(labelList.size());
        for (MapMakerLabelItem label : labelList) {
            if (label.id != null) {
                byte[] bytes = label.id.getBytes(StandardCharsets.UTF_8);
                buf.putInt(bytes.length);
                buf.put(bytes);
            } else {
                buf.putInt(0);
            }

            if (label.title != null) {
                byte[] bytes = label.title.getBytes(StandardCharsets.UTF_8);
                buf.putInt(bytes.length);
                buf.put(bytes);
            } else {
                buf.putInt(0);
            }

            if (label.partyDesc != null) {
                byte[] bytes = label.partyDesc.getBytes(StandardCharsets.UTF_8);
                buf.putInt(bytes.length);
                buf.put(bytes);
            } else {
                buf.putInt(0);
            }

            if (label.masterDesc != null) {
                byte[] bytes = label.masterDesc.getBytes(StandardCharsets.UTF_8);
                buf.putInt(bytes.length);
                buf.put(bytes);
            } else {
                buf.putInt(0);
            }
        }
        return buf.array();
    }

    /**
     * Get the MapMakerLabelItem from ID
     *
     * @param id the id to retrive data
     * @return the label item
     */
    private MapMakerLabelItem getLabel(int id) {
        if (labelList == null) return null;
        for (MapMakerLabelItem item : labelList) {
            // Labels are stored by string id, and the numeric label matches its decimal form.
            if (item.id != null && item.id.equals("" + id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Set Label data on tile
     *
     * @param con  the context
     * @param data the Label content
     */
    private void setLabelData(Context con, byte[] data) {
        // The label list is replaced even when the data is null or empty.
        labelList = new ArrayList<>();
        if (data == null || data.length == 0) return;

        ByteBuffer buf = ByteBuffer.wrap(data);
        int l = buf.getInt();
        for (int i = 0; i < l; i++) {
            MapMakerLabelItem label = new MapMakerLabelItem();
            final int s = buf.getInt(); //get label Size
            // A zero length leaves the field null.
            if (s != 0) {
                final byte[] b1 = new byte[s];
                buf.get(b1);
                label.id = new String(b1, StandardCharsets.UTF_8);
            }

            final int t = buf.getInt(); //get label Size Title
            if (t != 0) {
                final byte[] b2 = new byte[t];
                buf.get(b2);
                label.title = new String(b2, StandardCharsets.UTF_8);
            }

            final int p = buf.getInt(); //get label Size Party
            if (p != 0) {
                final byte[] b3 = new byte[p];
                buf.get(b3);
                label.partyDesc = new String(b3, StandardCharsets.UTF_8);
            }

            final int m = buf.getInt(); //get label Size Master
            if (m != 0) {
                final byte[] b4 = new byte[m];
                buf.get(b4);
                label.masterDesc = new String(b4, StandardCharsets.UTF_8);
            }
            labelList.add(label);
        }
    }

    /**
     * Set Tokens data on tile
     *
     * @param con   the context
     * @param clean if true the view is redrawn
     * @param data  the Tokens content
     */
    private void setTokenData(Context con, byte[] data, boolean clean) {
        if (data == null) return;
        ByteBuffer tokenBuffer = ByteBuffer.wrap(data);
        // An empty array is treated the same as no token data.
        if (!tokenBuffer.hasRemaining()) return;
        int tokenCount = tokenBuffer.getInt(); //tokens size
        if (tokenCount == 0) return;
        // Saved tokens are applied to existing items by createdId, and records without a match are
        // skipped. The main data must therefore be loaded first.
        ArrayList<MapMakerDrawItem> list = getWholeTokenList();
        for (int i = 0; i < tokenCount; i++) {
            int createdId = tokenBuffer.getInt(); //tokens createdId + 4
            int rot = tokenBuffer.getInt(); //tokens rotation + 4 = 8
            float x = tokenBuffer.getFloat(); // + 4 = 12
            float y = tokenBuffer.getFloat(); // + 4 = 16
            int visible = tokenBuffer.getInt(); // + 4 = 20 byte
            for (MapMakerDrawItem item : list) {
                MapMakerTiledMapItem mItem = (MapMakerTiledMapItem) item;
                if (mItem.createdId == createdId) {
                    mItem.setRot(rot);
                    mItem.setX(x * TILE_SIZE);
                    mItem.setY(y * TILE_SIZE);
                    mItem.visible = visible == 1;
                    break;
                }
            }
        }
        if (clean) invalidate();
    }

    /**
     * Set Hidden and FogOfWar data on tile
     *
     * @param con  the context
     * @param data the Hidden and Fog of war content
     */
    public void setHiddenData(Context con, byte[] data, boolean cleanLast) {
        // Fog arrays are rebuilt for every level in levelList, all covered (false), before the
        // data is applied, so levelList must already be loaded.
        fog_of_war_tiles = new HashMap<>();
        hiddenList = new ArrayList<>();
        for (MapMakerDungeonLevel level : levelList) {
            int w = level.tile_w;
            int h = level.tile_h;
            boolean[][] usedTiles = new boolean[w][h];
            for (int x = 0; x < level.tile_w; x++) {
                for (int y = 0; y < level.tile_h; y++) {
                    usedTiles[x][y] = false;
                }
            }
            fog_of_war_tiles.put(level.id, usedTiles);
        }

        if (data != null) {
            ByteBuffer utBuffer = ByteBuffer.wrap(data);
            int revealedCount = utBuffer.getInt(); //get revealed tile count
            for (int i = 0; i < revealedCount; i++) {
                int _levelId = utBuffer.getInt();
                int _x = utBuffer.getInt();
                int _y = utBuffer.getInt();
                // A tile for a level id not in levelList throws NullPointerException; an x or y
                // outside the level throws ArrayIndexOutOfBoundsException.
                Objects.requireNonNull(fog_of_war_tiles.get(_levelId))[_x][_y] = true;
            }

            //now the hidden items
            int hiddenCount = utBuffer.getInt();
            for (int i = 0; i < hiddenCount; i++) {
                // Hidden item createdIds, kept as strings to match the removal calls in clearLevel
                // and deleteLevel.
                int cID = utBuffer.getInt();
                hiddenList.add(cID + "");
            }
        }

        if (cleanLast) invalidate();
    }

    /**
     * Set main data on tile
     *
     * @param con   the context
     * @param data  the main content
     * @param clean if true we clean previous tiles and update them
     * @return the code of loader
     */
    private int fromData(Context con, byte[] data, boolean clean) {
        return fromData(con, data, null, null, null, clean);
    }

    /**
     * Load the items from buffer and add label
     * @param context the context
     * @param buffer the buffer to load
     * @param labels list of labels
     * @param finalGroupName the group name
     * @return the loaded item or group
     */
    private MapMakerDrawItem loadItems(Context context, ByteBuffer buffer, ArrayList<Integer> labels, String finalGroupName){
        //read the entry type: 0 is a group
        final int entryType = buffer.getInt();

        MapMakerDrawItem item;
        // Any nonzero tag is read as an item; saveMemoryItem writes 1.
        if(entryType == 0){
            item = loadGroup(context, buffer, labels);
        } else {
            item = loadItem(context, buffer, labels, finalGroupName); //load data from item
        }
        return item;
    }

    /**
     * Load the groups from buffer and add strings and coordinates
     * @param context the context
     * @param buffer the buffer to load
     * @param labels list of labels
     * @return the loaded group
     */
    private MapMakerDrawItem loadGroup(Context context, ByteBuffer buffer, ArrayList<Integer> labels){
        // The field order must match saveMemoryGroup exactly, after the type tag.
        MapMakerTiledMapGroup group = new MapMakerTiledMapGroup();
        final int nameSize = buffer.getInt(); //get name size
        if (nameSize > 0) {
            final byte[] b = new byte[nameSize];
            buffer.get(b); //get the name inside the array
            group.name = new String(b, StandardCharsets.UTF_8);
        }


        group.setRot(buffer.getInt()); //get Rotation
        group.groupId = buffer.getInt();
        group.createdId = buffer.getInt();
        // tilesId tracks the highest createdId seen, so items created after loading get fresh ids.
        if (tilesId < group.createdId) {
            tilesId = group.createdId;
        }
        group.setAlpha(buffer.getInt());
        // Positions are stored in tile units and converted back to pixels here.
        group.setX(buffer.getFloat() * TILE_SIZE);
        group.setY(buffer.getFloat() * TILE_SIZE);
        group.setPivotX(buffer.getFloat()); //load pivot x
        group.setPivotY(buffer.getFloat()); //load pivot Y
        group.setScaleX(buffer.getFloat()); //load scale x
        group.setScaleY(buffer.getFloat()); //load scale y

        //now children
        int s = buffer.getInt();
        for (int g = 0; g < s; g++) {
            // Children are read recursively, and a child with an empty name takes this group's
            // name.
            group.addToGroup(loadItems(context, buffer, labels, group.name), false);
        }
        group.refresh();
        return group;
    }

    /**
     * Load the data from buffer and add strings and coordinates
     * @param con the context
     * @param buffer the buffer to load
     * @param labels list of labels
     * @param finalGroupName the group name
     * @return the loaded item
     */
    private MapMakerDrawItem loadItem(Context con, ByteBuffer buffer, ArrayList<Integer> labels, String finalGroupName){
        // The field order must match saveMemoryItem exactly, after the type tag.
        MapMakerTiledMapItem item = new MapMakerTiledMapItem();
        item.label = buffer.getInt();
        // A labelled item registers its number and gets a one-tile bounding size.
        if (item.label != -1) {
            labels.add(item.label);
            if (item.label > latestLabel) {
                latestLabel = item.label;
            }
            item.bSizeW = TILE_SIZE;
            item.bSizeH = TILE_SIZE;
        }
        item.setRot(buffer.getInt()); //get Rotation
        item.tw = buffer.getInt(); //get tile size w
        item.th = buffer.getInt(); //get tile size h
        item.groupId = buffer.getInt();
        item.createdId = buffer.getInt();
        if (tilesId < item.createdId) {
            tilesId = item.createdId;
        }
        item.centerType = buffer.getInt();
        item.isToken = buffer.getInt();
        item.isTrap = buffer.getInt();
        item.resId = buffer.getInt();
        item.groupResId = buffer.getInt();
        item.setAlpha(buffer.getInt());
        item.setOffX(buffer.getFloat() * TILE_SIZE);
        item.setOffY(buffer.getFloat() * TILE_SIZE);
        float posX = buffer.getFloat() * TILE_SIZE; //load x
        float posY = buffer.getFloat() * TILE_SIZE; //load y
        item.setX(posX);
        item.setY(posY);
        item.setPivotX(buffer.getFloat()); //load pivot x
        item.setPivotY(buffer.getFloat()); //load pivot Y
        item.setScaleX(buffer.getFloat()); //load scale x
        item.setScaleY(buffer.getFloat()); //load scale y

        final int size = buffer.getInt(); //get the str id size
        if (size != 0) {
            final byte[] b = new byte[size];
            buffer.get(b);
            item.strId = new String(b, StandardCharsets.UTF_8);
            // Any error while resolving or decoding the drawable is caught, and the item keeps its
            // earlier bounding size.
            try {
                Bitmap bitmap;
                if (bitmapMap.containsKey(item.strId)) {
                    bitmap = bitmapMap.get(item.strId);
                } else {
                    bitmap = BitmapFactory.decodeResource(con.getResources(), Utils.getInstance().getResourceId(con, item.strId, "drawable"));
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
        // The centre footprint defaults to the tile size.
        item.centerW = item.tw;
        item.centerH = item.th;
        // Brush border items, recognised by the "_br" suffix, use a 3x3 footprint.
        if (item.strId != null && item.strId.endsWith("_br")) {
            item.centerW = 3;
            item.centerH = 3;
        }

        final int nameSize = buffer.getInt(); //get name size
        if (nameSize != 0) {
            final byte[] b = new byte[nameSize];
            buffer.get(b); //get the name inside the array
            item.name = new String(b, StandardCharsets.UTF_8);
        } else if (finalGroupName != null) {
            item.name = finalGroupName; //if size is zero we get the name of previous group
        }
        return item;
    }

    /**
     * Set main data on tile
     *
     * @param con        the context
     * @param data       the main content
     * @param dataHidden the hidden content
     * @param dataLabel  the label content
     * @param dataToken  the token content
     * @param clean      if true we clean previous tiles and update them
     * @return the code of loader
     */
    private int fromData(Context con, byte[] data, byte[] dataHidden, byte[] dataLabel, byte[] dataToken, boolean clean) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Only version 18 is parsed here. A higher version is refused. A lower version is
            // converted by tryUpdate when silent conversion is allowed, and one that needs no
            // conversion is read on as version 18.
            currentMapVersion = buffer.getInt();
            if (currentMapVersion > 18) {
                // String resource ids double as error codes; 0 means success.
                return R.string.adv_map_maker_lower_dungeon_version;
            } else if(currentMapVersion < 18) {
                if (Utils.getInstance().mustConvertIt(currentMapVersion) && Utils.getInstance().canDoSilentConversion(currentMapVersion)) {
                    return tryUpdate(con, data, dataHidden, dataLabel, dataToken, clean);
                } else if(Utils.getInstance().mustConvertIt(currentMapVersion)){
                    return R.string.adv_map_maker_upper_dungeon_version;
                }
            }

            final int nameSize = buffer.getInt(); //get Dungeon Name
            final byte[] b1 = new byte[nameSize];
            buffer.get(b1);
            DungeonName = new String(b1, StandardCharsets.UTF_8);

            int l = buffer.getInt();
            levelList = new ArrayList<>();
            for (int i = 0; i < l; i++) {
                MapMakerDungeonLevel level = new MapMakerDungeonLevel();
                level.id = buffer.getInt();
                level.tile_w = buffer.getInt();
                level.tile_h = buffer.getInt();
                final int levelNameSize = buffer.getInt(); //get level name size
                final byte[] b2 = new byte[levelNameSize];
                buffer.get(b2);
                level.name = new String(b2, StandardCharsets.UTF_8);
                levelList.add(level);
            }
            levelCount = buffer.getInt();

            tileListMap = new HashMap<>();
            ArrayList<Integer> labels = new ArrayList<>();
            // Both start at -1 so any value in the data wins. Afterwards tilesId moves one past
            // the largest createdId.
            latestLabel = -1;
            tilesId = -1;
            l = buffer.getInt(); //get map size (number of levels)
            for (int i = 0; i < l; i++) {
                // Level entries are keyed by their stored id, so their order in the data does not
                // matter.
                int idLevel = buffer.getInt();

                ArrayList<MapMakerDrawItem> localList = new ArrayList<>();
                final int sizeItem = buffer.getInt(); //get size item in level
                if (sizeItem > 0) {
                    for (int a = 0; a < sizeItem; a++) { //retrive Items
                        MapMakerDrawItem item = loadItems(con, buffer, labels, null); //create item
                        localList.add(item);
                    }
                }
                tileListMap.put(idLevel, localList);
            }
            // filterColor is the last field of the main data.
            filterColor = buffer.getInt(); //get the color filter

            // Makes tilesId the first unused id.
            tilesId++;
            //check missing labels label.
            for (int i = 1; i < latestLabel; i++) {
                boolean find = false;
                for (int label : labels) {
                    if (label == i) find = true;
                }
                if (!find && !missingLabels.contains(i)) {
                    missingLabels.add(i);
                }
            }
            // When no label is found, latestLabel stays -1; it is lifted to 0 so the next label
            // gets 1.
            if (latestLabel < 0) {
                latestLabel = 0;
            }
            Collections.sort(missingLabels, new LabelComparator());

            // Hidden data needs levelList, and token data needs tileListMap, so both are applied
            // after parsing.
            setHiddenData(con, dataHidden, clean);
            setLabelData(con, dataLabel);
            setTokenData(con, dataToken, clean);
            return 0;
        } catch (Throwable e) {
            return R.string.adv_map_maker_unknown_error;
        }
    }

    /**
     * Get the level list from map
     *
     * @return the level array list
     */
    public ArrayList<MapMakerDungeonLevel> getLevelData() {
        return this.levelList;
    }

    /**
     * try update the data from conversion library
     *
     * @param con        the context
     * @param data       the main content
     * @param dataHidden the hidden content
     * @param dataLabel  the label content
     * @param dataToken  the token content
     * @param clean      if true we clean previous tiles and update them
     * @return return the result code
     */
    public int tryUpdate(Context con, byte[] data, byte[] dataHidden, byte[] dataLabel, byte[] dataToken, boolean clean) {
        // Converters chain: each one produces the next format and feeds it back here, until
        // version 17 converts straight to 18 and fromData parses it. The step from 17 calls
        // fromData without token data.
        int version = ByteBuffer.wrap(data).getInt();
        switch (version) {
            case 10:
                ConvertFrom10 from10 = new ConvertFrom10();
                // Version 10 also converts the hidden data; later steps pass it through unchanged.
                if (from10.convert(con, data, dataHidden, bitmapMap, missingLabels) == 0) {
                    byte[] cData = from10.getConvertedArr();
                    byte[] cHidden = from10.getConvertedHidden();
                    return tryUpdate(con, cData, cHidden, dataLabel, dataToken, clean);
                }
                break;
            case 11:
            case 12:
                ConvertFrom12 from12 = new ConvertFrom12();
                if (from12.convert(con, data, bitmapMap, missingLabels) == 0) {
                    return tryUpdate(con, from12.getConvertedArr(), dataHidden, dataLabel, dataToken, clean);
                }
                break;
            case 13:
                ConvertFrom13 from13 = new ConvertFrom13();
                if (from13.convert(con, data, bitmapMap, missingLabels) == 0) {
                    return tryUpdate(con, from13.getConvertedArr(), dataHidden, dataLabel, dataToken, clean);
                }
                break;
            case 14:
                ConvertFrom14 from14 = new ConvertFrom14();
                if (from14.convert(con, data, bitmapMap, missingLabels) == 0) {
                    return tryUpdate(con, from14.getConvertedArr(), dataHidden, dataLabel, dataToken, clean);
                }
                break;
            case 15:
            case 16:
                ConvertFrom15or16 from15or = new ConvertFrom15or16();
                if (from15or.convert(con, data, bitmapMap, missingLabels) == 0) {
                    return tryUpdate(con, from15or.getConvertedArr(), dataHidden, dataLabel, dataToken, clean);
                }
                break;
            case 17:
                ConvertFrom17 from17 = new ConvertFrom17();
                if (from17.convert(con, data, bitmapMap, missingLabels) == 0) {
                    return fromData(con, from17.getConvertedArr(), dataHidden, dataLabel, null, clean);
                }
                break;
            default:
                break;
        }
        // An unknown version or a failed conversion returns the generic error.
        return R.string.adv_map_maker_unknown_error;
    }

    /**
     * Get the item from createdID
     *
     * @param id the id of the item
     * @return the item got with id
     */
    public MapMakerDrawItem getItem(int id) {
        // Only top-level items of each level are searched, not items inside groups.
        for (int key : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(key);
            if (list == null) continue;
            for (MapMakerDrawItem item : list) {
                if (item.createdId == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Get the memory need for the item
     *
     * @param item the item to get needed space
     * @return get the memory size occupied
     */
    public int getMemoryNeededItem(MapMakerTiledMapItem item) {
        // Must match saveMemoryItem field for field, because getData allocates its buffer from
        // this value.
        int s = 92; // TYPE +4, LABEL +4, ROT +4, TW +4, TH + 4, GROUPID + 4, CREATEID + 4, CENTERTYPE + 4, ISTOKEN + 4, ISTRAP + 4 RESID + 4, GROUPRESID + 4,
        // ALPHA(ITEM) + 4
        // OFFX + 4, OFFY + 4, POSX + 4, POSY + 4, PIVOTX + 4, PIVOTY + 4, SCALEX + 4, SCALEY + 4, STRSIZE + 4, NAMESIZE + 4
        if (item.strId != null) {
            s += item.strId.getBytes(StandardCharsets.UTF_8).length;
        }
        if (item.name != null) {
            s += item.name.getBytes(StandardCharsets.UTF_8).length;
        }
        return s;
    }

    /**
     * Get the memory need for the group
     *
     * @param group the group to get needed space
     * @return get the memory size occupied
     */
    public int getMemoryNeededGroup(MapMakerTiledMapGroup group) {
        // Must match saveMemoryGroup, including all nested children, because getData allocates its
        // buffer from this value.
        int s = 52; // TYPE +4, NAMESIZE + 4, ROT +4, GROUPID + 4, CREATEID + 4, ALPHA + 4, POSX + 4, POSY + 4,
        // PIVOTX + 4, PIVOTY + 4, SCALEX + 4, SCALEY + 4, GROUPSIZE + 4,
        if (group.name != null) {
            s += group.name.getBytes(StandardCharsets.UTF_8).length;
        }
        for (MapMakerDrawItem item : group.getGroupList()) {
            s += item instanceof MapMakerTiledMapGroup ? getMemoryNeededGroup((MapMakerTiledMapGroup) item) : getMemoryNeededItem((MapMakerTiledMapItem) item);
        }
        return s;
    }

    /**
     * Save the item occupied in a specific Byte Buffer for memory
     *
     * @param item the cast of the item to save
     * @param buf  the Bytebuffer where we need to save
     */
    public void saveMemoryItem(MapMakerTiledMapItem item, ByteBuffer buf) {
        // Type tag 1 tells loadItems this entry is an item.
        buf.putInt(1);
        buf.putInt(item.label);
        buf.putInt(item.getRot());
        buf.putInt(item.tw);
        buf.putInt(item.th);
        buf.putInt(item.groupId);
        buf.putInt(item.createdId);
        buf.putInt(item.centerType);
        buf.putInt(item.isToken);
        buf.putInt(item.isTrap);
        buf.putInt(item.resId);
        buf.putInt(item.groupResId);
        buf.putInt(item.getAlpha());
        // Offsets and positions are stored in tile units; pivot and scale are stored as they are.
        buf.putFloat((item.getOffX() / TILE_SIZE));
        buf.putFloat((item.getOffY() / TILE_SIZE));
        buf.putFloat((item.getX() / TILE_SIZE));
        buf.putFloat((item.getY() / TILE_SIZE));
        buf.putFloat(item.getPivotX());
        buf.putFloat(item.getPivotY());
        buf.putFloat(item.getScaleX());
        buf.putFloat(item.getScaleY());
        if (item.strId != null) {
            byte[] b = item.strId.getBytes(StandardCharsets.UTF_8);
            buf.putInt(b.length);
            buf.put(b);
        } else {
            buf.putInt(0);
        }
        if (item.name != null) {
            byte[] b = item.name.getBytes(StandardCharsets.UTF_8);
            buf.putInt(b.length);
            buf.put(b);
        } else {
            buf.putInt(0);
        }
    }

    /**
     * Save the group occupied in a specific Byte Buffer for memory
     *
     * @param group the cast of the group to save
     * @param buf   the Bytebuffer where we need to save
     */
    public void saveMemoryGroup(MapMakerTiledMapGroup group, ByteBuffer buf) {
        // Type tag 0 tells loadItems this entry is a group.
        buf.putInt(0);
        if (group.name != null) {
            byte[] b = group.name.getBytes(StandardCharsets.UTF_8);
            buf.putInt(b.length);
            buf.put(b);
        } else {
            buf.putInt(0);
        }
        buf.putInt(group.getRot());
        buf.putInt(group.groupId);
        buf.putInt(group.createdId);
        buf.putInt(group.getAlpha());
        buf.putFloat((group.getX() / TILE_SIZE));
        buf.putFloat((group.getY() / TILE_SIZE));
        buf.putFloat(group.getPivotX());
        buf.putFloat(group.getPivotY());
        buf.putFloat(group.getScaleX());
        buf.putFloat(group.getScaleY());
        // The child count comes before the children, which are written recursively in list order.
        buf.putInt(group.getGroupList().size());
        for (MapMakerDrawItem item : group.getGroupList()) {
            if (item instanceof MapMakerTiledMapGroup) {
                saveMemoryGroup((MapMakerTiledMapGroup) item, buf);
            } else {
                saveMemoryItem((MapMakerTiledMapItem) item, buf);
            }
        }
    }

    /**
     * Get the data as byte array
     *
     * @return format byte array
     */
    public byte[] getData() {
        //put first string
        byte[] nameBytes = DungeonName.getBytes(StandardCharsets.UTF_8);
        // The sizes computed here must equal the bytes written below. ByteBuffer.allocate is
        // fixed, so writing more throws BufferOverflowException.
        int size = 4 + nameBytes.length + 8; //version + nameSize + dungeonName + levelsSize
        for (MapMakerDungeonLevel level : levelList) {
            size += 4 + 4 + 4 + 4 + level.name.getBytes(StandardCharsets.UTF_8).length; //id,tileW,tileH,nameSize,nameBytesSize
        }
        size += 4 + 4; // levelCount + mapSize
        for (int levelId : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
            size += 4; //level id
            size += 4; //item size
            if (list.size() > 0) {
                for (MapMakerDrawItem item : list) {
                    size += item instanceof MapMakerTiledMapGroup ? getMemoryNeededGroup((MapMakerTiledMapGroup) item) : getMemoryNeededItem((MapMakerTiledMapItem) item);
                }
            }
        }
        size += 4; //filterColor
        ByteBuffer buf = ByteBuffer.allocate(size);
        // Always written as version 18, the only version fromData parses directly.
        buf.putInt(18); //version
        int levelsSize = levelList.size();
        buf.putInt(nameBytes.length);
        buf.put(nameBytes);
        buf.putInt(levelsSize);
        for (MapMakerDungeonLevel level : levelList) {
            buf.putInt(level.id);
            buf.putInt(level.tile_w);
            buf.putInt(level.tile_h);
            byte[] levelNameBytes = level.name.getBytes(StandardCharsets.UTF_8);
            buf.putInt(levelNameBytes.length);
            buf.put(levelNameBytes);
        }
        buf.putInt(levelCount);
        // Keys come in HashMap order, which is harmless because fromData reads each level id
        // explicitly.
        buf.putInt(tileListMap.keySet().size());
        for (int levelId : tileListMap.keySet()) {
            ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
            buf.putInt(levelId);
            buf.putInt(list.size());
            if (list.size() > 0) {
                for (MapMakerDrawItem item : list) {
                    if (item instanceof MapMakerTiledMapGroup) {
                        saveMemoryGroup((MapMakerTiledMapGroup) item, buf);
                    } else {
                        saveMemoryItem((MapMakerTiledMapItem) item, buf);
                    }
                }
            }
        }
        buf.putInt(this.filterColor);
        return buf.array();
    }

    /**
     * clear data in a specific level
     *
     * @param levelId the levelID to clear from data
     * @return the new byteArray
     */
    public byte[] clearLevel(int levelId) {
        // Frees the label numbers and drops the hidden ids of everything in the level, then clears
        // its fog, and returns the re-encoded data.
        ArrayList<MapMakerDrawItem> list = tileListMap.get(levelId);
        if (list != null) {
            for (MapMakerDrawItem item : list) {
                if (item instanceof MapMakerTiledMapGroup) {
                    MapMakerTiledMapGroup grp = (MapMakerTiledMapGroup) item;
                    for (MapMakerTiledMapItem inner : getInnerItems(grp)) {
                        if (inner.label != -1) {
                            removedLabel(inner.label + "");
                        }
                        hiddenList.remove(inner.createdId + "");
                    }
                    for (MapMakerTiledMapGroup inner : getInnerGroups(grp)) {
                        hiddenList.remove(inner.createdId + "");
                    }
                    hiddenList.remove(grp.createdId + "");
                } else {
                    MapMakerTiledMapItem m = (MapMakerTiledMapItem) item;
                    if (m.label != -1) {
                        removedLabel(m.label + "");
                    }
                    hiddenList.remove(m.createdId + "");
                }
            }
            list.clear();
        }

        boolean[][] fog = fog_of_war_tiles.get(levelId);
        for (int x = 0; x < fog.length; x++) {
            for (int y = 0; y < fog[x].length; y++) {
                fog[x][y] = false;
            }
        }
        return getData();
    }

    /**
     * remove a level from data
     *
     * @param levelId the levelID to remove from data
     * @return the new byteArray
     */
    public byte[] deleteLevel(int levelId) {
        // The level id is not reused, because levelCount is not decreased.
        ArrayList<MapMakerDrawItem> list = tileListMap.remove(levelId);
        for (MapMakerDrawItem item : list) {
            if (item instanceof MapMakerTiledMapGroup) {
                MapMakerTiledMapGroup grp = (MapMakerTiledMapGroup) item;
                for (MapMakerTiledMapItem inner : getInnerItems(grp)) {
                    if (inner.label != -1) {
                        removedLabel(inner.label + "");
                    }
                    hiddenList.remove(inner.createdId + "");
                }
                for (MapMakerTiledMapGroup inner : getInnerGroups(grp)) {
                    hiddenList.remove(inner.createdId + "");
                }
                hiddenList.remove(grp.createdId + "");
            } else {
                MapMakerTiledMapItem m = (MapMakerTiledMapItem) item;
                if (m.label != -1) {
                    removedLabel(m.label + "");
                }
                hiddenList.remove(m.createdId + "");
            }
        }

        fog_of_war_tiles.remove(levelId);
        MapMakerDungeonLevel level = null;
        for (MapMakerDungeonLevel l : levelList) {
            if (l.id == levelId) {
                level = l;
                break;
            }
        }
        if (level != null) {
            levelList.remove(level);
        }
        return getData();
    }

    /**
     * add a level from data
     *
     * @param levelName the levelName to add to data
     * @param tileW     the tileW to apply in level
     * @param tileH     the tileH to apply in level
     * @return the new byteArray
     */
    public byte[] addLevel(String levelName, int tileW, int tileH) {
        addLevelInternal(levelName, tileW, tileH);
        // The new level takes the old levelCount as its id, and the count is then incremented.
        levelCount++;
        return getData();
    }

    /**
     * add a level internal capabilities
     *
     * @param levelName the levelName to add to data
     * @param w         the tileW to apply in level
     * @param h         the tileH to apply in level
     */
    private void addLevelInternal(String levelName, int w, int h) {
        ArrayList<MapMakerDrawItem> list = new ArrayList<>();
        // The new level's id is the current levelCount.
        tileListMap.put(levelCount, list);
        MapMakerDungeonLevel level = new MapMakerDungeonLevel();
        level.id = levelCount; //start with zero
        level.name = levelName;
        level.tile_w = w;
        level.tile_h = h;
        levelList.add(level);

        // Java initialises boolean arrays to false, so a new level starts fully fogged.
        boolean[][] usedTiles = new boolean[level.tile_w][level.tile_h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                usedTiles[0][0] = false;
            }
        }
        fog_of_war_tiles.put(level.id, usedTiles);
    }

    /**
     * create new dungeon
     *
     * @param dungeonName the dungeons name.
     * @param levelName   the level name to default
     * @param w           the w size to default
     * @param h           the h size to default
     * @return the bytes of new dungeon
     */
    public byte[] createNewDungeon(String dungeonName, String levelName, int w, int h) {
        DungeonName = dungeonName;
        levelList.clear();
        tileListMap.clear();
        addLevelInternal(levelName, w, h);
        // The first level took id 0, so the next level id is 1.
        levelCount = 1;
        return getData();
    }

    /**
     * Check if the point is inside the rect retrived by item
     * @param item the item to check
     * @param px the point x
     * @param py the point y
     * @param full if true a group is checked on its own bounding box, otherwise on its children
     * @return the drawItem
     */
    private MapMakerDrawItem isInside(MapMakerDrawItem item, float px, float py,boolean full) {
        // Items are hit-tested on getReverseBoundingBox. With full false, a group returns the
        // first child hit in list order.
        if (item instanceof MapMakerTiledMapItem) {
            RectF tR = ((MapMakerTiledMapItem) item).getReverseBoundingBox();
            if (tR == null) {
                return null;
            }
            if (tR.contains(px, py)) {
                return item;
            }
        } else {
            MapMakerTiledMapGroup g = (MapMakerTiledMapGroup) item;
            if(full) {
                RectF tRg = g.getBoundingBox();
                if (tRg == null) {
                    return null;
                } else if(tRg.contains(px, py)) {
                    return g;
                }
                return null;
            }
            for (MapMakerDrawItem child : g.getGroupList()) {
                MapMakerDrawItem inside = isInside(child, px, py, false);
                if (inside != null) return inside;
            }
        }
        return null;
    }


    /**
     * struct that needed to correct preview content
     */
    private static class PreviewTiledMapItem {
        /**
         * The Item Content
         */
        MapMakerTiledMapItem item;
        /**
         * The values representations
         */
        private float startX, startY, endX, endY, offsetX, offsetY;
        /**
         * rot is in degrees, a multiple of 90, and diagonal selects the "_45" bitmaps.
         */
        private int rot;
        private boolean diagonal;
    }

    /**
     * return the order of label.
     */
    public static class LabelListComparator implements Comparator<MapMakerLabelItem> {

        @Override
        public int compare(MapMakerLabelItem lhs, MapMakerLabelItem rhs) {
            // Ids are compared as numbers, so "10" sorts after "9". A non-numeric id throws
            // NumberFormatException.
            return Integer.compare(Integer.parseInt(lhs.id), Integer.parseInt(rhs.id));
        }
    }

    /**
     * return the order of label numbers.
     */
    public static class LabelComparator implements Comparator<Integer> {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            // Ascending numeric order, so checkLabelTool reuses the smallest free label first.
            return Integer.compare(lhs, rhs);
        }
    }
}

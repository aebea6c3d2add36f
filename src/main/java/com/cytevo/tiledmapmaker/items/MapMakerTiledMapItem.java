/*
 * A single placed tile: it holds the tile name, its grid counts tw/th, and a drawing box size
 * bSizeW/bSizeH. Both constructors set x/y and derive the pivot from the counts. Positions are
 * moved into a parent group's space through that group's matrix and inverse. The bounding box is
 * built from x/y plus offset plus size, padded up to TILE_SIZE, then rotated and scaled either
 * about x/y or about the pivot point, depending on centerType.
 */
package com.cytevo.tiledmapmaker.items;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

public class MapMakerTiledMapItem extends MapMakerDrawItem {

    /**
     * A name ending in "_br" makes the constructors center on a 3 by 3 area whatever the tile
     * size.
     */
    public String strId;
    public int resId;
    public int groupResId = -1;

    /**
     * Set to TILE_SIZE by the size constructor and to bw/bh by the struct constructor; this is the
     * size the bounding box spans.
     */
    public float bSizeW;
    public float bSizeH;

    public int tw;
    public int th;

    public int isTrap;
    public int isToken;

    public int centerType;

    /**
     * Matrix for the bounding box only; getBoundingBox resets it, while getReverseBoundingBox
     * seeds it with the parent chain first.
     */
    private Matrix matrix = new Matrix();
    public int label = -1;

    private Matrix workingMatrix = new Matrix();
    /**
     * Counts used to pick the pivot; they equal tw/th except for "_br" tiles.
     */
    public int centerW;
    public int centerH;

    public int groupId = -1;

    public MapMakerTiledMapItem(){}

    /**
     * strId is null here, so the pivot always comes from w and h.
     */
    public MapMakerTiledMapItem(float offsetX, float offsetY, int w, int h, int id) {
        strId = null;
        this.tw = w;
        this.th = h;

        setX(offsetX);
        setY(offsetY);
        bSizeW = MapMakerTiledMapView.TILE_SIZE;
        bSizeH = MapMakerTiledMapView.TILE_SIZE;
        createdId = id;

        centerW = w;
        centerH = h;

        if (strId != null) {
            if (strId.endsWith("_br")) {
                centerW = 3;
                centerH = 3;
            }
        }

        // Square counts and odd sides center at 0.5; an even side puts the pivot in the middle of
        // its first cell. For example, 2 by 3 gives pivotX 1/(2*2) = 0.25 and pivotY 0.5.
        if (centerW == centerH) {
            setPivotX(.5f);
            setPivotY(.5f);
        } else {
            if (centerW%2 == 1) {
                setPivotX(.5f);
            } else {
                setPivotX(1f/(centerW*2f));
            }

            if (centerH%2 == 1) {
                setPivotY(.5f);
            } else {
                setPivotY(1f/(centerH*2f));
            }
        }
    }

    /**
     * Same pivot rule as the size constructor, but with the size and name taken from the struct
     * and the box size from bw/bh.
     */
    public MapMakerTiledMapItem(MapMakerTileStruct ds, float offsetX, float offsetY, int id, int bw, int bh) {
        this.strId = ds.tileName;
        this.tw = ds.tileSizeW;
        this.th = ds.tileSizeH;

        setX(offsetX);
        setY(offsetY);
        createdId = id;

        centerW = tw;
        centerH = th;

        if (strId != null) {
            if (strId.endsWith("_br")) {
                centerW = 3;
                centerH = 3;
            }
        }

        if (centerW == centerH) {
            setPivotX(.5f);
            setPivotY(.5f);
        } else {
            if (centerW%2 == 1) {
                setPivotX(.5f);
            } else {
                setPivotX(1f/(centerW*2f));
            }

            if (centerH%2 == 1) {
                setPivotY(.5f);
            } else {
                setPivotY(1f/(centerH*2f));
            }
        }

        bSizeW = bw;
        bSizeH = bh;

    }

    /**
     * Unlike getBoundingBox, this includes every ancestor group's transform and ignores isDirty,
     * so it always recomputes.
     */
    public RectF getReverseBoundingBox(){
        matrix.reset();
        if (group != null) group.getMatrix(matrix);

        return getBB();
    }

    /**
     * Moves an outer-space point into the group's local space: the translation of the group
     * matrix, with its translation swapped for the point, times the inverse gives the local x/y.
     * With no group the point is stored as is.
     */
    @Override
    public void setPosition(float offsetX, float offsetY) {
        if (group == null) {
            setX(offsetX);
            setY(offsetY);
        } else {

            workingMatrix.reset();
            group.getMatrix(workingMatrix);
            workingMatrix.getValues(values);
            values[Matrix.MTRANS_X] = offsetX;
            values[Matrix.MTRANS_Y] = offsetY;
            workingMatrix.setValues(values);

            group.getReverseMatrix(workingMatrix);
            workingMatrix.getValues(values);
            setX(values[Matrix.MTRANS_X]);
            setY(values[Matrix.MTRANS_Y]);

        }
    }
    /**
     * Converts against an explicit group, even when the group field is null, and leaves that field
     * unchanged.
     */
    @Override
    public void setPosition(float offsetX, float offsetY, MapMakerTiledMapGroup groupItem) {
        workingMatrix.reset();
        groupItem.getMatrix(workingMatrix);
        workingMatrix.getValues(values);
        values[Matrix.MTRANS_X] = offsetX;
        values[Matrix.MTRANS_Y] = offsetY;
        workingMatrix.setValues(values);

        groupItem.getReverseMatrix(workingMatrix);

        workingMatrix.getValues(values);
        setX(values[Matrix.MTRANS_X]);
        setY(values[Matrix.MTRANS_Y]);

    }

    /**
     * Returns the shared values array. Its translation is the local point, and for an unrotated
     * group its scale entries are this item's scale over the group's scale.
     */
    @Override
    public float[] getPosition(float offX, float offY, MapMakerTiledMapGroup group) {
        workingMatrix.reset();
        group.getMatrix(workingMatrix);
        workingMatrix.getValues(values);
        values[Matrix.MTRANS_X] = offX;
        values[Matrix.MTRANS_Y] = offY;
        values[Matrix.MSCALE_X] = getScaleX();
        values[Matrix.MSCALE_Y] = getScaleY();
        workingMatrix.setValues(values);

        group.getReverseMatrix(workingMatrix);
        workingMatrix.getValues(values);

        return values;
    }

    /**
     * x/y mapped through the parent chain; unlike the group version, this returns a fresh array
     * each call.
     */
    @Override
    public float[] getTransformPosition() {
        workingMatrix.reset();
        workingMatrix.getValues(values);
        values[Matrix.MTRANS_X] = getX();
        values[Matrix.MTRANS_Y] = getY();
        workingMatrix.setValues(values);

        if (group != null) group.getMatrix(workingMatrix);
        workingMatrix.getValues(values);

        return new float[]{values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    /**
     * Local rotation and scale are pre-concatenated onto whatever matrix holds, so callers must
     * reset or seed it first. That makes them apply before any group transform.
     */
    private RectF getBB() {
        if (centerType == MapMakerTiledMapView.CENTER_TYPE_TILE) {
            matrix.preRotate(getRot(), getX(), getY());
            matrix.preScale(getScaleX(), getScaleY(), getX(), getY());
        } else {
            // getCenter returns pivot fractions, so the pivot point is x/y plus the box size times
            // those; for example, bSizeW 64 with pivotX 0.5 gives x + 32.
            matrix.preRotate(getRot(), getX() + bSizeW * getCenter().x, getY() + bSizeH * getCenter().y);
            matrix.preScale(getScaleX(), getScaleY(), getX() + bSizeW * getCenter().x, getY() + bSizeH * getCenter().y);
        }

        // Tiles smaller than a grid cell are padded so the box covers the whole cell
        float overW = 0f;
        float overH = 0f;

        // For example, a box 20 narrower than TILE_SIZE gets 10 added on each side; boxes at least
        // TILE_SIZE wide get no padding.
        if (bSizeW < MapMakerTiledMapView.TILE_SIZE) {
            overW = (MapMakerTiledMapView.TILE_SIZE - bSizeW)/2f;
        }
        if (bSizeH < MapMakerTiledMapView.TILE_SIZE) {
            overH = (MapMakerTiledMapView.TILE_SIZE - bSizeH)/2f;
        }

        // The offset shifts the box but not the rotation point computed above.
        boundingBox.bottom = getY() + getOffY() + bSizeH + overH;
        boundingBox.top = getY() + getOffY() - overH;
        boundingBox.left = getX() + getOffX() - overW;
        boundingBox.right = getX() + getOffX() + bSizeW + overW;

        // mapRect leaves the axis-aligned bounds of the transformed corners, so a rotated box
        // grows to enclose them.
        matrix.mapRect(boundingBox);

        return boundingBox;
    }

    /**
     * Returns the cached box while isDirty is false; otherwise it is recomputed with no group
     * transform.
     */
    @Override
    public RectF getBoundingBox(){
        if (!isDirty) return boundingBox;
        matrix.reset();

        return getBB();
    }

    public void setLabel(int l) {
        label = l;
    }

    /**
     * Returns the pivot fractions themselves, not a point in map coordinates.
     */
    @Override
    public PointF getCenter() {
        center.x = getPivotX();
        center.y = getPivotY();
        return center;
    }
}

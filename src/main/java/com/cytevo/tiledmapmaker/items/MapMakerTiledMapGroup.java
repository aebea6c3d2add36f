/*
 * Treats a list of draw items as one movable unit with its own x/y, rotation and scale. Its center
 * and inner box come from the union of the children's boxes. getMatrix chains this transform with
 * the parent group's by recursing up the group links, and getReverseMatrix inverts that chain. The
 * position, rotation and scale conversions use these to move values between the outer space and
 * group-local space. Adds and removes re-run the bounding box unless the caller asks not to.
 */
package com.cytevo.tiledmapmaker.items;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

public class MapMakerTiledMapGroup extends MapMakerDrawItem {
    /**
     * Separate matrices let getBoundingBox, getMatrix and getReverseMatrix run without clobbering
     * one another; each ancestor uses its own workingMatrix while recursing.
     */
    private Matrix bbMatrix = new Matrix();
    private Matrix workingMatrix = new Matrix();
    private Matrix reverseMatrix = new Matrix();
    /**
     * Returned by getTransformPosition and overwritten on each call.
     */
    private float[] tempRes = new float[2];
    private ArrayList<MapMakerDrawItem> groupList = new ArrayList<>();

    public int groupId;

    public MapMakerTiledMapGroup(){
        setPivotX(0.5f);
        setPivotY(0.5f);
    }

    public MapMakerTiledMapGroup(int createdId){
        this.createdId = createdId;
        setPivotX(0.5f);
        setPivotY(0.5f);
    }

    /**
     * The group keeps the passed list itself, so later edits through either reference are seen by
     * both, clearList included.
     */
    public void setGroupList(ArrayList<MapMakerDrawItem> list){
        groupList = list;
    }

    public void clearList(){
        groupList.clear();
    }

    /**
     * Points the item back at this group but does not remove it from any earlier group's list;
     * pass false to batch adds and call refresh once afterwards.
     */
    public void addToGroup(MapMakerDrawItem item, boolean doRefresh){
        item.group = this;
        groupList.add(item);
        isDirty = true;
        if (doRefresh) refresh();
    }

    public void addToGroup(MapMakerDrawItem item){
        addToGroup(item, true);
    }

    /**
     * -1 or a position past the end appends; for example, with 3 children position 5 lands at
     * index 3, while position 1 inserts and shifts the rest up.
     */
    public void addToGroup(MapMakerDrawItem item, int position){
        item.group = this;
        if (position != -1) {
            if (position >= groupList.size()) {
                groupList.add(item);
            } else {
                groupList.add(position, item);
            }
        } else {
            groupList.add(item);
        }

        refresh();
    }



    /**
     * The removed item keeps its group field pointing here.
     */
    public void removeFromGroup(MapMakerDrawItem item){
        groupList.remove(item);
        refresh();
    }

    /**
     * Recomputes the box only for its side effect on boundingBox and center; the returned box is
     * discarded.
     */
    public void refresh(){
        getBoundingBox();
    }

    /**
     * Overwrites boundingBox with the children's union, then places the center by the pivot
     * fractions; children spanning left 0 to 200 with pivot 0.5 give center.x 100, in the
     * children's coordinates.
     */
    @Override
    public PointF getCenter(){
        boundingBox = getInnerBoundingBox();

        center.x = boundingBox.left + (boundingBox.width() * getPivotX());
        center.y = boundingBox.top + (boundingBox.height() * getPivotY());
        return center;
    }

    public ArrayList<MapMakerDrawItem> getGroupList(){
        return groupList;
    }

    /**
     * Each side starts at the sentinel 99999999f, and the sentinel test lets the first child's box
     * replace it. Later children widen it to the minimum left/top and maximum right/bottom. With
     * no children every side stays at the sentinel, giving a zero-size box there.
     */
    public RectF getInnerBoundingBox(){
        boundingBox.bottom = 99999999f;
        boundingBox.right = 99999999f;
        boundingBox.left = 99999999f;
        boundingBox.top = 99999999f;

        for (MapMakerDrawItem i : groupList) {
            // Skipping itself avoids endless recursion, since its own getBoundingBox calls
            // getCenter, which comes back here.
            if (i == this) {
                System.out.println("AZA group equals");
                continue;
            }
            RectF bb = i.getBoundingBox();

            // Each child's getBoundingBox must return a box, not null.
            if ((boundingBox.left == 99999999f ) || (boundingBox.left > bb.left)){
                boundingBox.left = bb.left;
            }

            if ((boundingBox.top == 99999999f ) || (boundingBox.top > bb.top)){
                boundingBox.top = bb.top;
            }

            if ((boundingBox.right == 99999999f ) || (boundingBox.right < bb.right)){
                boundingBox.right = bb.right;
            }

            if ((boundingBox.bottom == 99999999f ) || (boundingBox.bottom < bb.bottom)){
                boundingBox.bottom = bb.bottom;
            }
        }

        return boundingBox;
    }

    /**
     * Appends to m the inverse of getMatrix: scale, rotation about the center, the parent chain
     * and this group's x/y are built as there, then inverted. With a zero scale invert fails and
     * leaves the forward matrix.
     */
    public void getReverseMatrix(Matrix m) {
        getCenter();
        reverseMatrix.reset();
        if (group != null) group.getMatrix(reverseMatrix);
        reverseMatrix.postTranslate(getX(), getY());
        reverseMatrix.preRotate(getRot(), center.x, center.y);
        reverseMatrix.preScale(getScaleX(), getScaleY(), center.x, center.y);

        reverseMatrix.invert(reverseMatrix);

        m.postConcat(reverseMatrix);

    }

    /**
     * Appends to m the product of this group's x/y translation, the parent chain, then rotation
     * and scale about the center. A point is scaled and rotated about the center, passed through
     * the parent chain, then shifted by x/y.
     */
    public void getMatrix(Matrix m) {
        getCenter();
        workingMatrix.reset();
        if (group != null) group.getMatrix(workingMatrix);
        workingMatrix.postTranslate(getX(), getY());
        workingMatrix.preRotate(getRot(), center.x, center.y);
        workingMatrix.preScale(getScaleX(), getScaleY(), center.x, center.y);

        m.postConcat(workingMatrix);
    }


    /**
     * Maps this group's x/y through the parent chain only (its own rotation and scale are left
     * out) and returns the shared tempRes array.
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
        tempRes[0] = values[Matrix.MTRANS_X];
        tempRes[1] = values[Matrix.MTRANS_Y];
        return tempRes;
    }

    /**
     * Turns an outer-space point into the parent group's local x/y: the parent's matrix with its
     * translation replaced by the point, times the parent's inverse, leaves only the local
     * translation. With an unrotated, unscaled parent at (100, 0), the point (150, 40) becomes
     * (50, 40).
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
     * Same conversion against an explicit group, used even when this group's group field is null;
     * the field itself is not changed.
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
     * Returns the whole shared values array: the translation holds the local point, and for an
     * unrotated group the scale entries hold this group's scale divided by groupItem's, for
     * example 2 / 2 = 1.
     */
    @Override
    public float[] getPosition(float offX, float offY, MapMakerTiledMapGroup groupItem) {
        workingMatrix.reset();
        groupItem.getMatrix(workingMatrix);
        workingMatrix.getValues(values);
        values[Matrix.MTRANS_X] = offX;
        values[Matrix.MTRANS_Y] = offY;
        values[Matrix.MSCALE_X] = getScaleX();
        values[Matrix.MSCALE_Y] = getScaleY();

        workingMatrix.setValues(values);

        groupItem.getReverseMatrix(workingMatrix);

        workingMatrix.getValues(values);

        return values;
    }

    /**
     * Peels off ancestor rotations first, then this one's, wrapping once. For example, an angle of
     * 30 under a 90-degree group gives -60, which becomes 300.
     */
    public int getReverseRot(int angle) {
        int newAngle = angle;

        if (group != null) newAngle = group.getReverseRot(angle);
        newAngle -= getRot();
        if (newAngle < 0) newAngle += 360;
        if (newAngle > 360) newAngle -= 360;

        return newAngle;
    }

    /**
     * Subtracts 1 - 1/scale for each level instead of dividing. For example, 1.5 under scale 2
     * gives 1.0 and under scale 0.5 gives 2.5, and the result is floored at 0.1.
     */
    public float getReverseScaleX(float scale) {
        float newScale = scale;
        if (group != null) newScale = group.getReverseScaleX(scale);
        newScale -= (1 - (1 / getScaleX()));
        if (newScale < 0.1f) newScale = 0.1f;

        return newScale;
    }

    public float getReverseScaleY(float scale) {
        float newScale = scale;
        if (group != null) newScale = group.getReverseScaleY(scale);
        newScale -= (1 - (1 / getScaleY()));
        if (newScale < 0.1f) newScale = 0.1f;

        return newScale;
    }


    /**
     * The cached box is reused only while isDirty is false. Otherwise the children's union is
     * mapped through this group's own translation, rotation and scale, without the parent chain,
     * into the axis-aligned bounds that mapRect produces.
     */
    @Override
    public RectF getBoundingBox() {
        if (!isDirty) return boundingBox;
        getCenter();

        bbMatrix.reset();
        bbMatrix.postTranslate(getX(), getY());
        bbMatrix.preRotate(getRot(), center.x, center.y);
        bbMatrix.preScale(getScaleX(), getScaleY(), center.x, center.y);

        bbMatrix.mapRect(boundingBox);

        return boundingBox;
    }
}

/*
 * Base state for anything placed on the map: position, offset, pivot fractions, scale, rotation in
 * degrees and alpha, plus a link to an owning group. Each setter stores its value and sets
 * isDirty, which subclasses check before reusing a cached bounding box. The bounding-box, center
 * and position-conversion methods here do nothing or return null, and the group and tiled-item
 * subclasses override each of them.
 */
package com.cytevo.tiledmapmaker.items;

import android.graphics.PointF;
import android.graphics.RectF;

import com.cytevo.advmapmaker.engine.item.EngineItem;

public class MapMakerDrawItem extends EngineItem {
    public int createdId;
    public float tempX;
    public float tempY;
    public float tempOffX;
    public float tempOffY;
    public float originalX;
    public float originalY;
    public boolean visible = true;
    /**
     * Set by the group's addToGroup and null for top-level items; subclasses convert positions
     * through this group's matrices when it is set.
     */
    public MapMakerTiledMapGroup group;
    private float x;
    private float y;
    private float offX;
    private float offY;

    /**
     * Pivot is a fraction of the box, so 0.5 places the rotation and scale center in the middle.
     */
    private float pivotX = 0.5f;
    private float pivotY = 0.5f;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private int rot;

    protected int alpha = 255;
    /**
     * Starts true so the first bounding-box request always computes instead of returning the empty
     * box.
     */
    protected boolean isDirty = true;
    /**
     * Reused instance: every getCenter call returns this same object, so callers must copy values
     * they want to keep.
     */
    protected PointF center = new PointF();
    public int tempIndex = -1;
    public String name;
    RectF boundingBox = new RectF();

    /**
     * Unlike setPivotX and setPivotY, this does not set isDirty, so a cached bounding box is not
     * recomputed.
     */
    public void changePivot(float pivotX, float pivotY){
        this.pivotX = pivotX;
        this.pivotY = pivotY;
    }

    public PointF getCenter() {
        return center;
    }

    public void setAlpha(int alpha){
        this.alpha = alpha;
        isDirty = true;
    }

    public int getAlpha(){
        return alpha;
    }

    public void setRot(int rot){
        this.rot = rot;
        isDirty = true;
    }

    public int getRot(){
        return rot;
    }

    public void setX(float x){
        this.x = x;
        isDirty = true;
    }

    public float getX(){
        return x;
    }

    public void setY(float y){
        this.y = y;
        isDirty = true;
    }

    public float getY(){
        return y;
    }

    public void setOffX(float offX) {
        this.offX = offX;
        isDirty = true;
    }

    public float getOffX() {
        return offX;
    }

    public void setOffY(float offY) {
        this.offY = offY;
        isDirty = true;
    }

    public float getOffY() {
        return offY;
    }

    public void setPivotX(float pivotX){
        this.pivotX = pivotX;
        isDirty = true;
    }

    public float getPivotX(){
        return pivotX;
    }

    public void setPivotY(float pivotY){
        this.pivotY = pivotY;
        isDirty = true;
    }

    public float getPivotY(){
        return pivotY;
    }

    public void setScaleX(float scaleX){
        this.scaleX = scaleX;
        isDirty = true;
    }

    public float getScaleX(){
        return scaleX;
    }

    public void setScaleY(float scaleY){
        this.scaleY = scaleY;
        isDirty = true;
    }

    public float getScaleY(){
        return scaleY;
    }

    public RectF getBoundingBox(){
        return null;
    }

    /**
     * Scratch array in Matrix.getValues order, shared by the subclass matrix methods; getPosition
     * returns it directly, so the next matrix call overwrites what a caller holds.
     */
    protected float[] values = new float[9];

    public void setPosition(float x, float y) {
    }

    public void setPosition(float x, float y, MapMakerTiledMapGroup group) {
    }
    public float[] getPosition(float x, float y, MapMakerTiledMapGroup group) {
        return null;
    }

    public float[] getTransformPosition() { return null; }

}

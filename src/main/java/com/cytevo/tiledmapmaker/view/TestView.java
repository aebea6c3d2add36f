/*
 * Keeps a translation (x, y) and one uniform scale, and turns them into a transform matrix on
 * demand. Each constructor stores the context and then calls init, which does nothing.
 * getZoomMatrix takes the view's matrix and overwrites its entries with those fields.
 */
package com.cytevo.tiledmapmaker.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;

import ua.polohalo.zoomabletextureview.ZoomableTextureView;

public class TestView extends ZoomableTextureView {
    private Context context;

    public TestView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public TestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public TestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
    }

    private float height = 0, scale = 1.0f, minScale = 1.0f, maxScale = 5.0f;
    private float[] values = new float[9];
    private float x, y = 0;
    private float width;

    private boolean isSingleTouch;

    public Matrix getZoomMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }

        // The values array starts as zeros, so every entry not set below stays zero and any skew
        // is dropped. For example, with scale 2, x 10 and y 0, the point (5, 5) maps to (20, 10).
        matrix = getMatrix();
        // translation and a uniform scale
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        values[Matrix.MSCALE_X] = scale;
        values[Matrix.MSCALE_Y] = scale;
        // The last perspective entry must be 1 so that mapped points are divided by 1 and stay as
        // they are.
        values[Matrix.MPERSP_2] = 1;
        matrix.setValues(values);
        return matrix;
    }

    private Matrix matrix;
    private ScaleGestureDetector SGD;
    int top, left, bottom, right;
    private boolean scaleMode;
    private float mPrevX;
    private float mPrevY;
    /**
     * This works out to 0.5625.
     */
    private final float TOUCH_SCALE_FACTOR = 180.0f / 320;

    private ScaleGestureDetector scaler;
}

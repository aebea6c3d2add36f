package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Stand-in for the PhotoViewAttacher of a forked outside library that no package registry serves:
 * a small replacement written from its only caller (MapMakerTiledMapView), not the library's code.
 * <p>
 * It zooms and pans an image of the size given to update(w, h) inside the view's content area
 * (the view less its padding). The display matrix maps image pixels to content pixels: the image
 * starts fitted and centred, zooms from that fit to MAX_ZOOM times it, and stays centred on an
 * axis where it is smaller than the view, or else covers the view on that axis. A pinch zooms
 * around the fingers, dragging pans (with two fingers only when two are needed), a double tap
 * zooms in and back out.
 * <p>
 * The manual-click listener sees each touch first. When it returns true the touch is its own: the
 * detectors still follow it, so drag state and gestures stay whole, but the matrix does not move.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    /**
     * Double tap mode that zooms; any other mode only tells the double-click listener.
     */
    public static final int DOUBLE_TAP_ZOOM = 0;
    private static final float MID_ZOOM = 3f, MAX_ZOOM = 8f;

    /**
     * Gets each touch before the attacher; true keeps the attacher from zooming or panning with it.
     */
    public interface OnManualClickListener {
        boolean onManualClick(MotionEvent event);
    }

    public interface OnDoubleClickListener {
        void onDoubleClick(MotionEvent event);
    }

    public final ScaleDragDetector mScaleDragDetector;
    private final ImageView view;
    private final GestureDetector tapDetector;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private float imageW, imageH, fitScale = 1f;
    private boolean fitted, applying = true, twoFingerNeeded;
    private int doubleTapMode = DOUBLE_TAP_ZOOM;
    private OnManualClickListener manualClick;
    private OnDoubleClickListener doubleClickListener;
    // saveScalePos: zoom relative to the fit and the image point at the centre, or null
    private float[] saved;

    public PhotoViewAttacher(ImageView imageView) {
        view = imageView;
        mScaleDragDetector = new ScaleDragDetector();
        tapDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!applying) return false;
                if (doubleClickListener != null) doubleClickListener.onDoubleClick(e);
                if (doubleTapMode == DOUBLE_TAP_ZOOM && fitted) {
                    if (scale() < fitScale * MID_ZOOM * 0.99f) {
                        zoomBy(fitScale * MID_ZOOM / scale(), e.getX() - view.getPaddingLeft(), e.getY() - view.getPaddingTop());
                    } else {
                        centerScale(view);
                    }
                }
                return true;
            }
        });
        view.setOnTouchListener(this);
        view.addOnLayoutChangeListener(this);
    }

    public void setManualClick(OnManualClickListener listener) {
        manualClick = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setDoubleTap(int mode) {
        doubleTapMode = mode;
    }

    /**
     * With true, one finger no longer pans; two fingers still pan and zoom.
     */
    public void setTwoFingerNeeded(boolean needed) {
        twoFingerNeeded = needed;
    }

    /**
     * True while one finger cannot pan.
     */
    public boolean getLocked() {
        return twoFingerNeeded;
    }

    /**
     * Sets the image size in pixels. A new size fits the image again; the same size keeps the zoom.
     */
    public void update(int width, int height) {
        boolean changed = width != imageW || height != imageH;
        imageW = width;
        imageH = height;
        if (changed || !fitted) {
            centerScale(view);
        } else {
            clamp();
        }
    }

    /**
     * Fits the whole image into the view's content area, centred.
     */
    public void centerScale(ImageView v) {
        float w = contentWidth(v), h = contentHeight(v);
        fitted = w > 0 && h > 0 && imageW > 0 && imageH > 0;
        if (!fitted) return; // done again once the view is laid out
        fitScale = Math.min(w / imageW, h / imageH);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((w - imageW * fitScale) / 2f, (h - imageH * fitScale) / 2f);
        v.invalidate();
    }

    /**
     * Keeps the zoom and the image point at the centre for the next change of the view's size.
     */
    public void saveScalePos() {
        if (!fitted) return;
        float[] centre = {contentWidth(view) / 2f, contentHeight(view) / 2f};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(centre);
        saved = new float[]{scale() / fitScale, centre[0], centre[1]};
    }

    /**
     * The image's rectangle in content coordinates, or null before it is fitted.
     */
    public RectF getDisplayRect() {
        if (!fitted) return null;
        RectF rect = new RectF(0, 0, imageW, imageH);
        matrix.mapRect(rect);
        return rect;
    }

    /**
     * The display matrix (image pixels to content pixels).
     */
    public Matrix getImageMatrix() {
        return matrix;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (fitted && right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
        centerScale(view);
        if (fitted && saved != null) {
            zoomBy(saved[0], 0, 0);
            float[] point = {saved[1], saved[2]};
            matrix.mapPoints(point);
            matrix.postTranslate(contentWidth(view) / 2f - point[0], contentHeight(view) / 2f - point[1]);
            saved = null;
            clamp();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        applying = manualClick == null || !manualClick.onManualClick(event);
        tapDetector.onTouchEvent(event);
        mScaleDragDetector.onTouchEvent(event);
        applying = true;
        return true;
    }

    private float scale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Zooms by factor around a content point, within the fit and MAX_ZOOM times it.
     */
    private void zoomBy(float factor, float x, float y) {
        float target = Math.max(fitScale, Math.min(scale() * factor, fitScale * MAX_ZOOM));
        float f = target / scale();
        matrix.postScale(f, f, x, y);
        clamp();
    }

    private void clamp() {
        RectF r = getDisplayRect();
        if (r == null) return;
        matrix.postTranslate(shift(r.left, r.right, contentWidth(view)), shift(r.top, r.bottom, contentHeight(view)));
        view.invalidate();
    }

    private static float shift(float start, float end, float size) {
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    private static float contentWidth(View v) {
        return v.getWidth() - v.getPaddingLeft() - v.getPaddingRight();
    }

    private static float contentHeight(View v) {
        return v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
    }

    /**
     * Pinch zoom through ScaleGestureDetector and drag pan on the mean point of the fingers. A
     * gesture becomes a drag once that point has moved past the touch slop since the first down.
     */
    public class ScaleDragDetector {
        private final ScaleGestureDetector scaleDetector;
        private final float touchSlop;
        private boolean dragging;
        private float lastX, lastY;

        ScaleDragDetector() {
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
            scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (applying && fitted) {
                        zoomBy(detector.getScaleFactor(), detector.getFocusX() - view.getPaddingLeft(), detector.getFocusY() - view.getPaddingTop());
                    }
                    return true;
                }
            });
            scaleDetector.setQuickScaleEnabled(false);
        }

        /**
         * True once the current gesture has moved past the touch slop, until the next first down.
         */
        public boolean isDragging() {
            return dragging;
        }

        void onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            // mean point of the fingers that stay down
            int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            float x = 0, y = 0;
            int count = 0;
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i == skip) continue;
                x += event.getX(i);
                y += event.getY(i);
                count++;
            }
            if (count == 0) return;
            x /= count;
            y /= count;
            if (action == MotionEvent.ACTION_DOWN) {
                dragging = false;
                lastX = x;
                lastY = y;
            } else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                lastX = x;
                lastY = y;
            } else if (action == MotionEvent.ACTION_MOVE) {
                float dx = x - lastX, dy = y - lastY;
                if (!dragging && Math.hypot(dx, dy) < touchSlop) return;
                dragging = true;
                lastX = x;
                lastY = y;
                if (applying && fitted && (!twoFingerNeeded || count > 1)) {
                    matrix.postTranslate(dx, dy);
                    clamp();
                }
            }
        }
    }
}

/*
 * Renders the zoomable grid preview on its own thread. After prepareSurfaceView sets up the paint,
 * the bitmap and the TestView, surfaceCreated stores the holder and starts run. run then
 * repeatedly locks a canvas, waits out the rest of a 60 fps frame, draws while holding a lock on
 * the holder, and posts the canvas. Each frame clears to black and draws the selector bitmap
 * through the TestView's zoom matrix.
 */
package com.cytevo.tiledmapmaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.view.SurfaceHolder;

import com.cytevo.tiledmapmaker.R;
import com.cytevo.tiledmapmaker.view.TestView;

public class MapViewHandler extends Thread implements SurfaceHolder.Callback {
    private boolean mRun = false;
    private SurfaceHolder surface;
    private Paint paint;

    /**
     * Time of the last post; starting at -1 makes the first computed sleep negative, so the first
     * frame is not delayed.
     */
    private long lastEventTime = -1;

    private TestView zoomSurfaceView;
    private Matrix matrix;
    private float[] values = new float[9];

    private Bitmap gridTile = null;

    /**
     * Must run before the surface exists, since onDraw uses paint and zoomSurfaceView without null
     * checks.
     */
    public void prepareSurfaceView(Context context, TestView zoomSurfaceView){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        gridTile =  BitmapFactory.decodeResource(context.getResources(), R.drawable.adv_map_maker_selector);

        this.zoomSurfaceView = zoomSurfaceView;
        matrix = zoomSurfaceView.getZoomMatrix();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        this.surface = surfaceHolder;
        mRun = true;
        start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void run() {
        float fps = 60;
        // 1000/60 truncates to 16 ms; if the last post was 5 ms ago, sleepTime is 11.
        long rate = (long) (1000F/fps);

        while (mRun) {
            Canvas c = null;
            long sleepTime = rate - (System.currentTimeMillis() - lastEventTime);
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c = this.surface.lockHardwareCanvas();
                } else {
                    c = this.surface.lockCanvas();
                }

                if (c != null) {
                    // throttle to the target frame rate
                    if(sleepTime > 0) sleep(sleepTime);
                    synchronized (this.surface){
                        this.onDraw(c);
                    }
                } else {
                    // No canvas is available yet, so the loop backs off 50 ms and tries again.
                    sleep(50);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            finally {
                if(c != null){
                    this.surface.unlockCanvasAndPost(c);
                    lastEventTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Shifts the matrix by 10 bitmap units before drawing: at scale 2 the translation grows by 20
     * px on each axis. The change is written into the object returned by getZoomMatrix.
     */
    private void onDraw(Canvas canvas) {
        matrix = zoomSurfaceView.getZoomMatrix();

        if(matrix == null) return;

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        matrix.getValues(values);

        values[Matrix.MTRANS_X] += 10 * values[Matrix.MSCALE_X];
        values[Matrix.MTRANS_Y] += 10 * values[Matrix.MSCALE_Y];

        matrix.setValues(values);

        if (gridTile != null) {
            canvas.save();
            canvas.drawBitmap(this.gridTile, matrix, paint);
            canvas.restore();
        }
    }


}

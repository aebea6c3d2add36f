/*
 * Exports dungeon levels from a MapMakerTiledMapView as JPEG files in the public Downloads folder.
 * The work runs on a new background thread, but each level's bitmap is drawn on the UI thread
 * while the worker waits on a latch. The file is written through MediaStore on Android Q and
 * later, and as a plain file on earlier versions. Progress and the final result go to the listener
 * on the UI thread. A Uri is kept only when a single level is exported.
 */
package com.cytevo.tiledmapmaker.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cytevo.advmapmaker.items.MapMakerDungeonLevel;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.tiledmapmaker.listeners.MapMakerOnProgressListener;
import com.cytevo.tiledmapmaker.view.MapMakerTiledMapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class ImageGenerator {
    /**
     * One shared instance, so imageUri belongs to whichever export ran last.
     */
    private static ImageGenerator instance;

    /**
     * Set by the worker thread and read by processTerminated for onProgressComplete; it stays null
     * for an export of all levels.
     */
    private Uri imageUri;

    public static ImageGenerator getInstance() {
        return instance != null ? instance : ( instance = new ImageGenerator());
    }

    /**
     * Exports every level (levelId -1), with or without the playerOnly restriction.
     */
    public void createImage(final Activity activity, final MapMakerMapFile file, final MapMakerTiledMapView view, boolean playerOnly, final MapMakerOnProgressListener listener) {
        createImage(activity, file, view,-1, playerOnly, listener);
    }

    /**
     * Exports every level in full (levelId -1, playerOnly false).
     */
    public void createImage(final Activity activity, final MapMakerMapFile file, final MapMakerTiledMapView view, final MapMakerOnProgressListener listener) {
        createImage(activity, file, view, -1, false, listener);
    }


    /**
     * A levelId of -1 exports all levels; any other value exports only the level with that id. The
     * method returns at once and reports through the listener.
     */
    public void createImage(final Activity activity, final MapMakerMapFile file, final MapMakerTiledMapView view, final int levelId, final boolean playerOnly, final MapMakerOnProgressListener listener) {
        new Thread(() -> {
            // An all-levels export reports no uri, whatever an earlier export left here.
            imageUri = null;
            try {
                ArrayList<MapMakerDungeonLevel> levels = view.getLevelData();

                int counter = 0;
                int max = 0;

                String filename;
                // max is the denominator for progress: with 4 levels the listener gets 25, 50, 75
                // and 100. An id that matches no level gives no progress, and the result is still
                // true with a null Uri.
                if ( levelId != -1 )
                    max = 1;
                else
                    max = levels.size();

                // A null or empty map name gives names such as "file_<level name>.jpeg".
                if ( file.getName() == null || file.getName().isEmpty() )
                    filename = "file";
                else
                    filename = file.getName();

                for (MapMakerDungeonLevel level : levels) {
                    OutputStream fos = null;
                    if ( levelId != -1 && level.id != levelId )
                        continue;

                    // The bitmap is drawn on the UI thread; this worker thread waits until the
                    // draw has returned.
                    final Bitmap[] pic = new Bitmap[1];
                    final CountDownLatch drawn = new CountDownLatch(1);
                    activity.runOnUiThread(() -> {
                        try {
                            // The third argument is true only for a single-level export.
                            pic[0] = view.drawToBitmap(activity, level, (levelId != -1), playerOnly);
                        } finally {
                            drawn.countDown();
                        }
                    });

                    // wait until the UI thread has rendered the level
                    drawn.await();

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        ContentResolver resolver = activity.getContentResolver();
                        ContentValues contentValues = new ContentValues();

                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + "_" + level.name + ".jpeg");
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                        // This local imageUri hides the field; the field is set only for a
                        // single-level export.
                        Uri imageUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                        if (levelId != -1)
                            this.imageUri = imageUri;

                        // If insert returns null, requireNonNull throws, which stops the export
                        // with result false.
                        fos = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                    } else {
                        String imagesDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS).toString();

                        File image = new File(imagesDir, filename + "_" + level.name + ".jpeg");
                        fos = new FileOutputStream(image);

                        if (levelId != -1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // On Android N and later a content Uri is built through
                                // FileProvider; the authority is the package name plus
                                // ".fileprovider", and a provider with that authority must be
                                // declared.
                                imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
                            } else {
                                imageUri = Uri.fromFile(image);
                            }
                        }
                    }

                    // Written at JPEG quality 100; the bitmap is recycled right after, so it must
                    // not be used again.
                    pic[0].compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    pic[0].recycle();

                    counter ++;
                    // Progress is reported after the image is written, before the stream is
                    // closed.
                    updateListener(activity, counter, max,listener);

                    try {
                        fos.close();
                        fos = null;
                    } catch (Throwable ignore) {
                    }
                }
            } catch (Exception e) {
                // Any exception stops the remaining levels and reports false, with whatever
                // imageUri has been set so far.
                e.printStackTrace();
                processTerminated(activity, false, listener);
                return;
            }
            processTerminated(activity, true, listener);
        }).start();
    }

    private void processTerminated(Activity activity, boolean result, MapMakerOnProgressListener listener) {
        // Nothing is reported once the activity is finishing, so the listener may never get a
        // completion.
        if (listener != null && activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> listener.onProgressComplete(result, imageUri));
        }

    }

    private void updateListener(Activity activity, int progress, int max, MapMakerOnProgressListener listener) {
        if (listener != null && activity != null && !activity.isFinishing()) {
            // Float division, then truncation: 1 of 3 levels reports 33, not 33.33.
            float percentage = (float) progress / max;
            activity.runOnUiThread(() -> {
                listener.onProgress((int) (percentage * 100));
            });
        }
    }
}

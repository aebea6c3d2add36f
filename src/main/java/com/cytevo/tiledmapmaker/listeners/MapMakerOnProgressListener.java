/*
 * Progress callback: ImageGenerator sends whole percentages up to 100, then one result flag with a
 * Uri that may be null.
 */
package com.cytevo.tiledmapmaker.listeners;

import android.net.Uri;

public interface MapMakerOnProgressListener {
    void onProgress(int progress);
    void onProgressComplete(boolean result, Uri uri);
}

package com.cytevo.advmapmaker.util;

import android.content.Context;
import android.content.res.Resources;

import com.cytevo.advmapmaker.items.MapMakerMapFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Map files on disk, resource look-up by name and the map format policy. Maps live under
 * getExternalFilesDir(null)/folderName/Maps/name.tmm, shared copies under .../Share/. Holds no
 * state, so this instance and the one of the app's subclass can be used alike.
 */
public class Utils {
    private static final String DEFAULT_FOLDER = "TiledMapMaker";
    /**
     * The map data version the view reads directly; older ones go through the converters.
     */
    private static final int CURRENT_MAP_VERSION = 18;
    /**
     * The oldest version a converter reads.
     */
    private static final int OLDEST_MAP_VERSION = 10;
    /**
     * From this version on the conversion keeps every item. Older conversions drop items whose
     * drawable is gone, so the user is asked first.
     */
    private static final int SILENT_FROM_VERSION = 15;

    private static Utils instance;

    public static Utils getInstance() {
        if (instance == null) instance = new Utils();
        return instance;
    }

    /**
     * The id of a resource of the app by name, or 0 when there is none.
     */
    public int getResourceId(Context c, String name, String defType) {
        return c.getResources().getIdentifier(name, defType, c.getPackageName());
    }

    /**
     * Versions that a converter brings up to the current one.
     */
    public boolean mustConvertIt(int version) {
        return version >= OLDEST_MAP_VERSION && version < CURRENT_MAP_VERSION;
    }

    public boolean canDoSilentConversion(int version) {
        return version >= SILENT_FROM_VERSION && version < CURRENT_MAP_VERSION;
    }

    public int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The map stored as fileName, or null when it is missing or does not read.
     */
    public MapMakerMapFile loadMapFile(Context c, String fileName, String folderName) {
        File file = new File(folder(c, folderName, "Maps"), fileName + ".tmm");
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int read;
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
            return MapMakerMapFile.create(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean saveMapFile(Context c, String fileName, byte[] data, String folderName) {
        return saveMapFile(c, fileName, data, folderName, false);
    }

    /**
     * Writes data as fileName.tmm under Maps, or under Share when share is true. A null folder
     * name stands for the app's folder. A name that leads out of the folder is refused.
     */
    public boolean saveMapFile(Context c, String fileName, byte[] data, String folderName, boolean share) {
        File dir = folder(c, folderName, share ? "Share" : "Maps");
        File file = new File(dir, fileName + ".tmm");
        try {
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return false;
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static File folder(Context c, String folderName, String sub) {
        return new File(new File(c.getExternalFilesDir(null), folderName == null ? DEFAULT_FOLDER : folderName), sub);
    }
}

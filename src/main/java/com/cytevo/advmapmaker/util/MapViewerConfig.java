package com.cytevo.advmapmaker.util;

/**
 * What the map viewer opens and what it may do: the stored file (folderName/Maps/fileName.tmm),
 * whether it may write, fog of war and edit mode, and for a gallery map the Parse object with the
 * fog and token state kept there.
 */
public class MapViewerConfig {
    public String fileName;
    public String folderName;
    public boolean canWrite;
    public boolean hasFogOfWar;
    public boolean isEditMode;
    public boolean useParseFile;
    public byte[] hiddenData;
    public byte[] tokenData;
    public String parseObjId;
    /**
     * The level id shown first; -1 for the first level.
     */
    public int startLevel = -1;
}

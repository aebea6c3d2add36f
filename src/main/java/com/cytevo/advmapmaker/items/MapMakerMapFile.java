package com.cytevo.advmapmaker.items;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One map as stored in a .tmm file: its metadata and four payloads (main map data, fog and hidden
 * items, labels, tokens). The payloads are kept as the bytes the map view reads and writes.
 * <p>
 * The container, big-endian: int MAGIC, int FORMAT, then the strings fileName, name, author,
 * shortDesc, longDesc, language, parseObjectId, parseOwnerObjectId, the int mapVersion, the int
 * editorNumVersion, the string editorVersion, and last the four payloads. Strings are int length
 * plus UTF-8 bytes and payloads int length plus bytes; length -1 stands for null. This layout is
 * this project's own: .tmm files written by other programs are not read.
 * <p>
 * The update fields (rating, downloads, server version and owner) come from the server at run
 * time and are not stored.
 */
public class MapMakerMapFile {
    private static final int MAGIC = 0x544D4D46; // "TMMF"
    private static final int FORMAT = 1;
    private static final Pattern NUMBERED = Pattern.compile("(.*)_(\\d+)");

    private String fileName;
    private String name;
    private String author;
    private String shortDesc;
    private String longDesc;
    private String language;
    private String parseObjectId;
    private String parseOwnerObjectId;
    private int mapVersion;
    private int editorNumVersion;
    private String editorVersion;
    private byte[] data;
    private byte[] hiddenData;
    private byte[] labelData;
    private byte[] tokenData;

    private boolean gotUpdate = false;
    private double rating;
    private long downloadNumber;
    private int serverMapVersion;
    private String serverOwner;

    private MapMakerMapFile() {
    }

    /**
     * A map that was never saved nor uploaded: map version 1, no Parse ids.
     */
    public static MapMakerMapFile newMap(String fileName, String name, String author, String language,
                                         int editorNumVersion, String editorVersion,
                                         byte[] data, byte[] hiddenData, byte[] labelData, byte[] tokenData) {
        MapMakerMapFile map = new MapMakerMapFile();
        map.fileName = fileName;
        map.name = name;
        map.author = author;
        map.language = language;
        map.mapVersion = 1;
        map.editorNumVersion = editorNumVersion;
        map.editorVersion = editorVersion;
        map.data = data;
        map.hiddenData = hiddenData;
        map.labelData = labelData;
        map.tokenData = tokenData;
        return map;
    }

    /**
     * Reads a whole .tmm file. Empty, cut short, longer than the fields or foreign bytes give null.
     */
    public static MapMakerMapFile create(byte[] bytes) {
        if (bytes == null || bytes.length < 8) return null;
        try {
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            if (buf.getInt() != MAGIC || buf.getInt() != FORMAT) return null;
            MapMakerMapFile map = new MapMakerMapFile();
            map.fileName = readString(buf);
            map.name = readString(buf);
            map.author = readString(buf);
            map.shortDesc = readString(buf);
            map.longDesc = readString(buf);
            map.language = readString(buf);
            map.parseObjectId = readString(buf);
            map.parseOwnerObjectId = readString(buf);
            map.mapVersion = buf.getInt();
            map.editorNumVersion = buf.getInt();
            map.editorVersion = readString(buf);
            map.data = readBytes(buf);
            map.hiddenData = readBytes(buf);
            map.labelData = readBytes(buf);
            map.tokenData = readBytes(buf);
            return buf.hasRemaining() ? null : map;
        } catch (RuntimeException e) {
            // BufferUnderflowException for cut bytes, IllegalArgumentException for bad lengths
            return null;
        }
    }

    private static byte[] readBytes(ByteBuffer buf) {
        int len = buf.getInt();
        if (len == -1) return null;
        if (len < 0 || len > buf.remaining()) throw new IllegalArgumentException("length " + len);
        byte[] b = new byte[len];
        buf.get(b);
        return b;
    }

    private static String readString(ByteBuffer buf) {
        byte[] b = readBytes(buf);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The whole file as it is now.
     */
    public byte[] prepareSaveFileData() {
        return write(hiddenData, tokenData);
    }

    /**
     * Takes the four payloads, then gives the whole file.
     */
    public byte[] prepareSaveFileData(byte[] data, byte[] hidden, byte[] label, byte[] token) {
        this.data = data;
        this.hiddenData = hidden;
        this.labelData = label;
        this.tokenData = token;
        return prepareSaveFileData();
    }

    /**
     * The file shared through the gallery: the map with its ids and labels, without the fog and
     * token state of the uploader's own sessions (the viewer keeps that on the Parse row).
     */
    public byte[] prepareSaveFileUploadData() {
        return write(null, null);
    }

    private byte[] write(byte[] hidden, byte[] token) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT);
            for (String s : new String[]{fileName, name, author, shortDesc, longDesc, language, parseObjectId, parseOwnerObjectId}) {
                writeBytes(out, s == null ? null : s.getBytes(StandardCharsets.UTF_8));
            }
            out.writeInt(mapVersion);
            out.writeInt(editorNumVersion);
            writeBytes(out, editorVersion == null ? null : editorVersion.getBytes(StandardCharsets.UTF_8));
            writeBytes(out, data);
            writeBytes(out, hidden);
            writeBytes(out, labelData);
            writeBytes(out, token);
        } catch (IOException e) {
            // a ByteArrayOutputStream does not throw
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    /**
     * Encodes the labels as the map view's getLabelData does: the count, then per label the id,
     * title, party text and master text, each an int length plus UTF-8 (0 for null).
     */
    public void updateLabels(ArrayList<MapMakerLabelItem> labels) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(labels.size());
            for (MapMakerLabelItem label : labels) {
                for (String s : new String[]{label.id, label.title, label.partyDesc, label.masterDesc}) {
                    byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(b.length);
                    out.write(b);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        labelData = bytes.toByteArray();
    }

    public void updateMapInfoToken(byte[] hiddenData, byte[] tokenData) {
        this.hiddenData = hiddenData;
        this.tokenData = tokenData;
    }

    /**
     * Marks a new version of the map, so that the server copy becomes older.
     */
    public void progressUpdate() {
        mapVersion++;
    }

    /**
     * A new name on each call: "cave" becomes "cave_1", then "cave_2", and so on.
     */
    public void changeFileName() {
        Matcher m = NUMBERED.matcher(fileName == null ? "" : fileName);
        if (m.matches()) {
            fileName = m.group(1) + "_" + (Long.parseLong(m.group(2)) + 1);
        } else {
            fileName = (fileName == null ? "" : fileName) + "_1";
        }
    }

    /**
     * Server info for a map of the local list; a non-null server owner also becomes the owner.
     */
    public void setUpdate(double rating, long downloadNumber, int serverMapVersion, String serverOwner) {
        this.rating = rating;
        this.downloadNumber = downloadNumber;
        if (serverOwner != null) parseOwnerObjectId = serverOwner;
        setUpdateCheck(serverMapVersion, serverOwner);
    }

    public void setUpdateCheck(int serverMapVersion, String serverOwner) {
        this.serverMapVersion = serverMapVersion;
        this.serverOwner = serverOwner;
        gotUpdate = true;
    }

    public boolean gotUpdate() {
        return gotUpdate;
    }

    /**
     * The local copy is newer than the server one and has the same owner.
     */
    public boolean canSendUpdate() {
        return gotUpdate && parseOwnerObjectId != null && parseOwnerObjectId.equals(serverOwner) && mapVersion > serverMapVersion;
    }

    /**
     * The server copy is newer than the local one.
     */
    public boolean isUpdateAvailable() {
        return gotUpdate && serverMapVersion > mapVersion;
    }

    /**
     * The server version differs from the local one.
     */
    public boolean checkUpdate(int serverMapVersion) {
        return serverMapVersion != mapVersion;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getHiddenData() {
        return hiddenData;
    }

    public byte[] getLabelData() {
        return labelData;
    }

    public byte[] getTokenData() {
        return tokenData;
    }

    /**
     * The base name of the file under Maps, without ".tmm".
     */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    /**
     * A language code.
     */
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getParseObjectId() {
        return parseObjectId;
    }

    public void setParseObjectId(String parseObjectId) {
        this.parseObjectId = parseObjectId;
    }

    public String getParseOwnerObjectId() {
        return parseOwnerObjectId;
    }

    public void setParseOwnerObjectId(String parseOwnerObjectId) {
        this.parseOwnerObjectId = parseOwnerObjectId;
    }

    public int getMapVersion() {
        return mapVersion;
    }

    public int getEditorNumVersion() {
        return editorNumVersion;
    }

    public String getEditorVersion() {
        return editorVersion;
    }

    public double getRating() {
        return rating;
    }

    public long getDownloadNumber() {
        return downloadNumber;
    }
}

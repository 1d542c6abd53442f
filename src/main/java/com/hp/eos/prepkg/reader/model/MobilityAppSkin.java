package com.hp.eos.prepkg.reader.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

// One skin of an app: its size (0x0 = any size), where its file table lies, and the files read from it.
public class MobilityAppSkin {

    private final short width;

    private final short height;

    private final int offset;

    /**
     * The table's end offset as the reader passes it; size is length - offset, e.g. 100 to 160 is
     * 60 bytes.
     */
    private final int length;

    private final Map<String, MobilityAppFile> files = new LinkedHashMap<String, MobilityAppFile>();

    /**
     * @param offset absolute start of the file table
     * @param length absolute end of the file table (not a size)
     */
    public MobilityAppSkin(short width, short height, int offset, int length) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.length = length;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public void addFile(MobilityAppFile file) {
        // Keyed by path: a second file with the same path replaces the first but keeps its place
        // in iteration order.
        files.put(file.getPath(), file);
    }

    public Collection<MobilityAppFile> getFiles() {
        // A live view of the map: files added later show up in it.
        return files.values();
    }

    public MobilityAppFile getFileByPath(String path) {
        return files.get(path);
    }
}

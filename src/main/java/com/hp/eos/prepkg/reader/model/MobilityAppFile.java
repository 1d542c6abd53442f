package com.hp.eos.prepkg.reader.model;

// One entry of a skin's file table: path, absolute offset and length of its bytes, infixed type.
public class MobilityAppFile {

    private final String path;

    /**
     * Absolute position in the package file.
     */
    private final int offset;

    private final int length;

    private final byte infixedType;

    public MobilityAppFile(String path, int offset, int length, byte infixedType) {
        this.path = path;
        this.offset = offset;
        this.length = length;
        this.infixedType = infixedType;
    }

    public String getPath() {
        return path;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public boolean isInfixedPath() {
        // Any non-zero type byte counts as infixed.
        return infixedType != 0;
    }
}

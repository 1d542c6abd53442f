package com.hp.eos.prepkg.reader.model;

// Size of the device window that a prepkg skin is matched against.
public class DeviceInfo {

    /**
     * A short like the skin sizes read from the package; both widen to int when compared.
     */
    private final short width;

    private final short height;

    public DeviceInfo(short width, short height) {
        this.width = width;
        this.height = height;
    }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }
}

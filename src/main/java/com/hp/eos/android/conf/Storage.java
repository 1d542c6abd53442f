package com.hp.eos.android.conf;

/**
 * Where the sandbox keeps its files: chosen by free space, or the SD card.
 */
public enum Storage {
    AUTO,
    /**
     * Used only while the card is mounted. Otherwise the app's files folder is used, as for AUTO.
     */
    SDCARD
}

package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

// Reads the app index at the start of a prepkg package (apps, their skins and skin table ranges).
public class MobilityAppReader {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public MobilityAppReader() {
    }

    /**
     * Layout from offset 0: int appCount; per app int nameLen, UTF-8 name, int skinCount; per skin
     * short width, short height, int tableOffset, int tableEnd.
     */
    public List<MobilityApp> load(RandomAccessFile accessFile) throws IOException {
        // The index always starts at offset 0, whatever the file position was.
        accessFile.seek(0L);
        int appCount = readCount(accessFile);
        List<MobilityApp> apps = new ArrayList<MobilityApp>();
        for (int i = 0; i < appCount; i++) {
            // The name length passes the same check, so a corrupt length cannot allocate more than
            // the file size.
            byte[] name = new byte[readCount(accessFile)];
            accessFile.readFully(name);
            int skinCount = readCount(accessFile);
            List<MobilityAppSkin> skins = new ArrayList<MobilityAppSkin>();
            for (int j = 0; j < skinCount; j++) {
                // RandomAccessFile reads big-endian; sizes are signed shorts.
                short width = accessFile.readShort();
                short height = accessFile.readShort();
                int tableOffset = accessFile.readInt();
                // An end offset, stored as the skin's length.
                int tableEnd = accessFile.readInt();
                skins.add(new MobilityAppSkin(width, height, tableOffset, tableEnd));
            }
            apps.add(new MobilityApp(new String(name, UTF_8), skins));
        }
        return apps;
    }

    private static int readCount(RandomAccessFile accessFile) throws IOException {
        int count = accessFile.readInt();
        // Rejects negative counts and counts above the file length in bytes; one that passes can
        // still end in EOFException.
        if (count < 0 || count > accessFile.length()) {
            throw new IOException("Bad count in prepkg app index: " + count);
        }
        return count;
    }
}

/*
 * Reads one skin's file index from a package file. The constructor jumps to an index block whose
 * position is stored near the end of the file and checks a four-byte magic value there. load first
 * reads the string constant pool, once per reader, from wherever the file pointer then stands, so
 * the first load must run while the pointer still sits just after the magic value. It then walks
 * the skin's fixed-size file records and adds them to the skin.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MobilityAppSkinReader {

    /**
     * Shared with the caller, so the position left by every read here affects the caller's next
     * read unless it seeks first.
     */
    private RandomAccessFile skinIndexFile;

    /**
     * Stays null until the first load, so later loads reuse the pool without touching the file.
     */
    private String[] constPool = null;

    /*
     * constructor.
     * 
     * @param accessFile
     *            pkg access file pointer
     */
    public MobilityAppSkinReader(RandomAccessFile accessFile) throws IOException {
        skinIndexFile = accessFile;
        // the index position is stored 16 bytes before the end of the file
        skinIndexFile.seek(skinIndexFile.length() - 16L);
        // The long at length minus 16 is the absolute position of the index block, and the magic
        // check reads from there.
        skinIndexFile.seek(skinIndexFile.readLong());

        boolean success = verifyMagicNumber(accessFile);
        if (!success) {
            throw new IllegalArgumentException("Failed to verify the magic number for skin index file.");
        }
    }

    /*
     * verify the file magic number
     * 
     * @return true: matched, false: not matched.
     */
    private boolean verifyMagicNumber(RandomAccessFile accessFile) throws IOException {
        // Consumes four bytes; the second short is read only if the first one matches.
        return (accessFile.readShort() == -21574) && (accessFile.readShort() == -17730);
    }

    public void load(MobilityAppSkin skin) throws IOException {
        initConstPool();
        loadFiles(skin);
    }

    private void loadFiles(MobilityAppSkin skin) throws IOException {
        int offset = skin.getOffset();
        int length = skin.getLength();
        skinIndexFile.seek(offset);

        // The loop stops once the absolute file pointer reaches the skin's length value. Each
        // record is 13 bytes, so offset 100 and length 126 yield two files.
        while (skinIndexFile.getFilePointer() < length) {
            int pathIndex = skinIndexFile.readInt();
            // The path is an index into the constant pool.
            String path = constPool[pathIndex];
            int fileOffset = skinIndexFile.readInt();
            int fileLength = skinIndexFile.readInt();
            byte infixedType = skinIndexFile.readByte();
            skin.addFile(new MobilityAppFile(path, fileOffset, fileLength, infixedType));
        }
    }

    private void initConstPool() throws IOException {
        if (constPool == null) {
            int constCount = skinIndexFile.readInt();
            constPool = new String[constCount];
            for (int i = 0; i < constCount; i++) {
                // Each entry is an int byte count followed by that many bytes, decoded with the
                // platform default charset.
                byte[] bytes = new byte[skinIndexFile.readInt()];
                skinIndexFile.read(bytes);
                constPool[i] = new String(bytes);
            }
        }
    }

}

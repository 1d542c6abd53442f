/*
 * Wraps an image already on disk as a LuaImage. The path given to the constructor is the only
 * state, and each method reads the file on demand, returning null when the path was empty, the
 * file is absent, or reading or copying fails.
 */
package com.hp.eos.android.data;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 图片的包装，将文件图片转码为base64
 *
 */
public class FileImageWrapper extends LuaImage{
    private static final String TAG = FileImageWrapper.class.getName();
    private File imageFile;

    /**
     * 图片
     *
     * @param imagePath
     */
    public FileImageWrapper(String imagePath) {
        // A null or empty path leaves imageFile null, so every method except recycle returns null.
        if (StringUtils.isEmpty(imagePath)) {
            imageFile = null;
        } else {
            imageFile = new File(imagePath);
        }
    }

    @Override
    public String getBase64String() {
        if (imageFile != null && imageFile.exists()) {
            try {
                return new String(Base64.encodeBase64(FileUtils.readFileToByteArray(imageFile)));
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String writeToFile(String pathname) {
        if (imageFile != null && imageFile.exists()) {
            try {
                FileUtils.copyFile(imageFile, new File(pathname));
                return pathname;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public File getImageFile() {
        // Returns the File even when nothing exists at that path.
        return imageFile;
    }

    /**
     * No bitmap is held, so there is nothing to free.
     */
    @Override
    public void recycle() {
        // ignored
    }
}

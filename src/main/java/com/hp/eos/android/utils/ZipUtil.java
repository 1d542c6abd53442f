/*
 * Extracts a zip archive by streaming each entry's bytes straight into files under the destination
 * folder, after checking where each entry would land.
 */
package com.hp.eos.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

/**
 * Unpacks zip files.
 */
public class ZipUtil {

    /** Unpacks {@code zip} into {@code destDir}; an entry that would land outside it is refused. */
    public static void unzip(File zip, File destDir) throws IOException {
        // The trailing separator stops a sibling such as "/data/app2" from passing a prefix check
        // against "/data/app".
        String base = destDir.getCanonicalPath() + File.separator;
        InputStream in = new FileInputStream(zip);
        try {
            ZipInputStream entries = new ZipInputStream(in);
            for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
                File target = new File(destDir, entry.getName());
                // The canonical path resolves ".." parts, so an entry named "../x" fails the check
                // and stops extraction; files already written stay.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parents are made here because an entry's file may come before its folder's
                // entry, or the zip may have no folder entry.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    IOUtils.copy(entries, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}

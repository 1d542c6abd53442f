package com.hp.eos.android.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file or URL, from its extension.
 */
public class MimeTypeUtils {

    /** Null when the extension is unknown. */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // A URL with no extension gives null without a lookup.
        if (extension == null || extension.length() == 0) {
            return null;
        }
        // Lower-cased in the root locale, so "PDF" finds the same type as "pdf" whatever the
        // device language.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}

package com.hp.eos.android.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * The "documentpreview" service: opens a document, a local file or a URL, in the viewer app that
 * the system picks for its MIME type.
 */
public class LUA_DocumentPreviewServiceImpl implements IService {

    private final Context context;

    public LUA_DocumentPreviewServiceImpl(Context context) {
        this.context = context;
    }

    /** Opens {@code path} with the MIME type of its extension; false when no app takes it. */
    public boolean preview(String path) {
        return preview(path, mimeType(path));
    }

    /**
     * Opens {@code path}, a file path, a file:// URL or any other URL, as {@code mimeType}; false
     * when the file is missing or no app takes it. A file is handed over through the app's
     * FileProvider.
     */
    public boolean preview(String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getScheme() == null ? path : uri.getPath());
            if (!file.isFile()) {
                return false;
            }
            // The authority must match the provider declared as "<package>.fileprovider".
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            // Lets the viewer read the content URI without any storage permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, mimeType);
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The MIME type of the extension of a path or URL, or the wildcard type when it is unknown. */
    static String mimeType(String path) {
        String name = path.contains("://") ? Uri.parse(path).getPath() : path;
        name = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }
}

package com.hp.eos.android.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "email" service: opens the user's mail app with a message filled in, for the user to send.
 */
public class LUA_EmailServiceImpl implements IService {

    private final Context context;

    public LUA_EmailServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Opens a new message. {@code params}: to, cc, bcc (an address, several separated by commas,
     * or a list), subject, body, attachments (a list of file paths, handed over through the app's
     * FileProvider). False when no mail app takes it.
     */
    public boolean compose(Map<String, Object> params) {
        ArrayList<Uri> attachments = new ArrayList<Uri>();
        for (String path : strings(params.get("attachments"))) {
            // Each attachment must lie under the FileProvider's configured paths, or getUriForFile
            // throws before any mail app is opened.
            attachments.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
        }
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        Intent intent;
        // Without files, SENDTO with mailto already limits the choice to mail apps.
        if (attachments.isEmpty()) {
            intent = mailto;
        } else {
            // SEND carries the files; the mailto selector keeps the choice to mail apps
            intent = new Intent(attachments.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            // The receiving app reads EXTRA_STREAM in a different shape for each action: SEND
            // expects one Uri, SEND_MULTIPLE an ArrayList. The action and the extra must change
            // together.
            intent.setType("message/rfc822");
            intent.setSelector(mailto);
            if (attachments.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }
            // Lets the mail app read the content URIs of the attachments.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // An absent key gives an empty array, not a missing extra.
        intent.putExtra(Intent.EXTRA_EMAIL, strings(params.get("to")).toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_CC, strings(params.get("cc")).toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_BCC, strings(params.get("bcc")).toArray(new String[0]));
        if (params.get("subject") != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, params.get("subject").toString());
        }
        if (params.get("body") != null) {
            intent.putExtra(Intent.EXTRA_TEXT, params.get("body").toString());
        }
        // Needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** A list's items, or the comma separated parts of a string. */
    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<String>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // List items are trimmed but kept even when empty. Only strings are split and
                // filtered.
                out.add(String.valueOf(item).trim());
            }
        } else if (value != null) {
            // "a@x, b@y,," gives ["a@x", "b@y"].
            for (String part : value.toString().split(",")) {
                if (!part.trim().isEmpty()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }
}

/*
 * Decodes URL-encoded text as UTF-8; a null text comes back as null.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class NetworkServiceImpl implements NetworkService {

    public NetworkServiceImpl(GlobalSandbox globalSandbox) {
    }

    @Override
    public String urldecode(String text) {
        try {
            return text == null ? null : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Computes the MD5 hex digest of script text with Commons Codec's md5Hex, which hashes the UTF-8
 * bytes; null text gives null, not a digest.
 */
package com.hp.eos.android.service;

import com.hp.eos.android.sandbox.GlobalSandbox;

import org.apache.commons.codec.digest.DigestUtils;

public class BaseServiceImpl implements BaseService {

    public BaseServiceImpl(GlobalSandbox globalSandbox) {
    }

    @Override
    public String md5String(String text) {
        return text == null ? null : DigestUtils.md5Hex(text);
    }
}

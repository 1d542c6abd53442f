package com.hp.eos.android.service;

/**
 * Plain helpers for scripts.
 */
public interface BaseService {

    /**
     * A proxy: every call goes to the baseService of the global sandbox current at that moment.
     */
    BaseService baseService = CurrentService.of(BaseService.class, "baseService");

    /** The MD5 digest of the UTF-8 text, in lower-case hex. */
    String md5String(String text);
}

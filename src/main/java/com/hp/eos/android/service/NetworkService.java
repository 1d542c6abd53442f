package com.hp.eos.android.service;

/**
 * URL helpers for scripts and widgets.
 */
public interface NetworkService {

    /**
     * The instance is found through CurrentService under the name "networkService".
     */
    NetworkService networkService = CurrentService.of(NetworkService.class, "networkService");

    /** Decodes a URL-encoded (UTF-8) text. */
    String urldecode(String text);
}

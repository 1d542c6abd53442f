/*
 * Callback told the new URL each time a request is redirected.
 */
package com.torderio.china.eshowcase.phone.service;

public interface GenericRedirectListener {
    void redirect(GenericDownloadInfo request, String redirectUrl);
}

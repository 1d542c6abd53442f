package com.torderio.china.eshowcase.phone.sns;

/**
 * Sharing to QQ zone for the app: the share service of com.hp.torderio.sns2.
 */
public class QzoneService extends com.hp.torderio.sns2.QzoneService {
}

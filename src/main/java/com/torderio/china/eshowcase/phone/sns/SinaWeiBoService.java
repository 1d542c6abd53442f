package com.torderio.china.eshowcase.phone.sns;

/**
 * Sharing to Sina Weibo for the app: the share service of com.hp.torderio.sns2.
 */
public class SinaWeiBoService extends com.hp.torderio.sns2.SinaWeiBoService {
}

package com.torderio.china.eshowcase.phone.sns;

/**
 * Sharing to Tencent Weibo for the app: the share service of com.hp.torderio.sns2.
 */
public class TencentWeiBoService extends com.hp.torderio.sns2.TencentWeiBoService {
}

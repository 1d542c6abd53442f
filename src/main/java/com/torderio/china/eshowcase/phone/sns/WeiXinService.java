package com.torderio.china.eshowcase.phone.sns;

/**
 * Sharing to WeChat for the app: the share service of com.hp.torderio.sns2, which WXEntryActivity
 * hands WeChat's answers to.
 */
public class WeiXinService extends com.hp.torderio.sns2.WeiXinService {
}

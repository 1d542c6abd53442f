/*
 * Public static, non-final app ids, keys, the Weibo redirect URL and a scope string. QzoneService
 * copies TX_QZONE_APP_ID into mAppid per instance; SinaWeiBoService reads the Weibo key and
 * redirect URL when creating its Weibo instance.
 */
package com.hp.torderio.sns2;

/**
 * The Constants
 * 
 */
public class SnsConstants {

	public static String TX_WEIBO_APP_KEY = "YOUR_TX_WEIBO_APP_KEY";

	public static String TX_WEIBO_APP_ID = "YOUR_TX_WEIBO_APP_ID";

	public static String TX_QZONE_APP_KEY = "YOUR_TX_QZONE_APP_KEY";

	public static String TX_QZONE_APP_ID = "YOUR_TX_QZONE_APP_ID";

	public static String TX_WEIXIN_APP_ID = "YOUR_TX_WEIXIN_APP_ID";

	public static String SINA_WIBO_APP_KEY = "YOUR_SINA_WEIBO_APP_KEY";

	public static String SINA_WIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	public static String SINA_WEIBO_SCOPE = "get_user_info,get_user_profile,add_share,add_topic,"

	+ "list_album,upload_pic,add_album";

}

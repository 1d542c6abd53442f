/*
 * Holds social platform app identifiers, keys, the Sina Weibo redirect URL and its OAuth scope.
 * These are public static non-final strings, so any code can reassign them at runtime. The scope
 * is one comma-separated permission list, joined from three literals.
 */
package com.torderio.china.eshowcase.phone.live.sns;

public class SnsConstants
{

    //微信APP_ID   
   public static String TX_WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
    
    //微信APP_SECRET   
   public static String TX_WEIXIN_APP_SECRET = "YOUR_WEIXIN_APP_SECRET";
   
   public static String TX_WEIBO_APP_ID = "YOUR_TX_APP_ID";
   
   public static String TX_WEIBO_APP_KEY = "YOUR_TX_APP_KEY";
   
   public static String TX_QZONE_APP_ID = "YOUR_TX_APP_ID";
   
   public static String TX_QZONE_APP_KEY = "YOUR_TX_APP_KEY";
   
   //weibo AppKey
   public static String SINA_WIBO_APP_KEY = "YOUR_SINA_WEIBO_APP_KEY";
   
   //weibo redirect
   public static String SINA_WIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
   
   //新浪微博 scope
   public static String SINA_WEIBO_SCOPE = "email,direct_messages_read,direct_messages_write," +
           "friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog," + "invitation_write";
}

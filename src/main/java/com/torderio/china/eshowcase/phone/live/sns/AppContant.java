/*
 * Groups shared constants: byte codes 10 to 14 for share targets and share actions, byte codes 1
 * and 2 for the container type, and string keys for timeline, session and favorite. All byte codes
 * in both groups are distinct, so one byte can carry either kind.
 */
package com.torderio.china.eshowcase.phone.live.sns;

public interface AppContant
{

    // 微信
    public static final byte SHARE_WECHAT = 13;
    
    // 朋友圈
    public static final byte SHARE_PENGYOUQUAN = 14;
    
    // 节目单分享
    public static final byte SHARE_LIVE_PLAYBILL_SHARE = 10;
    
    // 直播链接分享
    public static final byte SHARE_LIVE_URL_SHARE = 11;
    
    // 直播链接复制
    public static final byte SHARE_LIVE_URL_COPY = 12;
    
    // 容器是播放器
    public static final byte CONTAINERTYPE_VIDEO = 2;
    
    // 容器是列表
    public static final byte CONTAINERTYPE_PL = 1;
    
    /** 时间轴 **/
    public static final String LUA_TIMELINE = "timeline";
    
    /** 历史节目(热门) **/
    public static final String LUA_SESSION = "session";
    
    /** 收藏 **/
    public static final String LUA_FAVROITE = "favorite";
    
}

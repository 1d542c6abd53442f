/*
 * Chooses drawable resource ids for player icons by player type. In every method, type 1 selects
 * the pl_p_ variant and any other value, including 0 or negative, selects the pl_ variant. Adding
 * another player style means changing every method.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import com.torderio.china.eshowcase.phone.R;

public class IconUtils {

    /**
     * Example: getAnimationClose(1) returns pl_p_animation_close and getAnimationClose(2) returns
     * pl_animation_close.
     */
    public static int getAnimationClose(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_animation_close;
        else
            return R.drawable.pl_animation_close;
    }
    public static int getAnimationOpen(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_animation_open;
        else
            return R.drawable.pl_animation_open;
    }
    /**
     * getDownload and getDownloadLoading return the _n and _h drawables of the same download icon.
     */
    public static int getDownload(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_download_icon_n;
        else
            return R.drawable.pl_download_icon_n;
    }
    public static int getDownloadFinish(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_download_finish_icon;
        else
            return R.drawable.pl_download_finish_icon;
    }
    public static int getDownloadLoading(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_download_icon_h;
        else
            return R.drawable.pl_download_icon_h;
    }
    public static int getDownloadPauseIcon(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_download_pause_icon;
        else
            return R.drawable.pl_download_pause_icon;
    }
    public static int getMediaPauseIcon(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_ic_media_pause;
        else
            return R.drawable.pl_ic_media_pause;
    }
    public static int getMediaPlayIcon(int playerType){
        if (1 == playerType)
            return R.drawable.pl_p_ic_media_play;
        else
            return R.drawable.pl_ic_media_play;
    }

}

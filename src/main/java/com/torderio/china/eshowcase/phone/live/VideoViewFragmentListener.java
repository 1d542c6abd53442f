/*
 * Callback for passing a listener a whole message list or one new chat message.
 */
package com.torderio.china.eshowcase.phone.live;

import java.util.List;

import mk.mkimlibrary.entity.MKIMMessage;

/**
 * 播放器界面
 */
public interface VideoViewFragmentListener {

    void refreshList(List<MKIMMessage> messages);

    void appendMsg(MKIMMessage meg);

}

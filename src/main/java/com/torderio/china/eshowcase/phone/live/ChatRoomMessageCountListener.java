/*
 * Callback that receives a total message count as one int.
 */
package com.torderio.china.eshowcase.phone.live;

public interface ChatRoomMessageCountListener {
    void totalCount(int totalCount);
}

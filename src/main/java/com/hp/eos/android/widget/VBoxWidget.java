package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * The "vbox" container: its shown children flow from top to bottom, each below the previous one
 * and its margins. Children without a height share what the others leave of the content height;
 * a vbox without a height is as tall as its children.
 */
public class VBoxWidget extends ViewWidget<VBoxModel> {

    public VBoxWidget(VBoxModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    protected void measureChildren(ERect frame, ESize parentContentSize) {
        contentRect = contentRect(frame, parentContentSize);
        float contentHeight = contentRect.height;
        float taken = 0;
        int sharing = 0;
        for (AbstractUIWidget<?> child : subitems) {
            UIModel m = child.getModel();
            if (m.hidden) {
                continue;
            }
            // Margins count for every shown child, with or without a height. Percent margins are
            // of the content height.
            taken += m.marginTop.getValue(contentHeight, 0) + m.marginBottom.getValue(contentHeight, 0);
            if (hasHeight(m)) {
                taken += m.height.getValue(contentHeight, 0);
            } else {
                sharing++;
            }
        }
        // For example, a content height of 300, with 120 taken by fixed heights and margins, gives
        // each of two sharing children 90. When the fixed parts take more than the content height,
        // the share is 0.
        float share = sharing == 0 ? 0 : Math.max(0, contentHeight - taken) / sharing;

        float y = contentRect.y;
        for (AbstractUIWidget<?> child : subitems) {
            UIModel m = child.getModel();
            if (m.hidden) {
                continue;
            }
            // A child with a height is measured against the full content height, so its percent
            // height is of that height. A sharing child gets its share as its room.
            ESize room = new ESize(contentRect.width, hasHeight(m) ? contentHeight : share);
            ERect childFrame = child.measureRect(room, true);
            childFrame.x += contentRect.x;
            // The flow sets y, so any top of the child's own is replaced.
            childFrame.y = y + m.marginTop.getValue(contentHeight, 0);
            child.setCurrentRect(childFrame);
            y = childFrame.y + childFrame.height + m.marginBottom.getValue(contentHeight, 0);
        }
        if (!hasHeight(model)) {
            // The last term is the bottom padding, so the height is the end of the last child plus
            // that padding. For example, children ending at 210 with a bottom padding of 5 give a
            // height of 215.
            frame.height = y + (frame.height - contentRect.y - contentRect.height);
        }
    }

    private static boolean hasHeight(UIModel m) {
        PNum height = m.height;
        return height.isNotNull() && !height.isAuto();
    }
}

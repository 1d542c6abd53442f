package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hp.eos.android.widget.AbstractUIWidget;

/**
 * A frame around a view that a subclass makes for a widget (the refreshable view) and tells
 * when it is scrolled to its start or end, as a pull-to-refresh view needs.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /** Told how far the content is pulled. */
    public interface OnScrollEvent {
        void onScrollEvent(int l, int t);
    }

    protected AbstractUIWidget<?> widget;
    protected T mRefreshableView;
    protected OnScrollEvent onScrollEvent;

    public PullToRefreshBase(Context context, PullInfoBase pullInfo) {
        super(context);
        widget = pullInfo.widget;
        mRefreshableView = createRefreshableView(context, null);
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public abstract FrameLayout createSectionHeader();

    public void setOnScrollEvent(OnScrollEvent onScrollEvent) {
        this.onScrollEvent = onScrollEvent;
    }
}

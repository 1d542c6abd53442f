package com.torderio.china.eshowcase.phone.live.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes over an activity, from the change of the window's
 * visible height: a drop of more than 200 pixels is the keyboard opening, a rise of as much its
 * closing, each with the keyboard's height.
 */
public class SoftKeyBoardListener {

    private static final int KEYBOARD_MIN_HEIGHT = 200;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private final View rootView;
    private int visibleHeight;
    private OnSoftKeyBoardChangeListener listener;

    private SoftKeyBoardListener(Activity activity) {
        rootView = activity.getWindow().getDecorView();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                rootView.getWindowVisibleDisplayFrame(frame);
                int height = frame.height();
                // Zero means "not measured yet". The first layout only records the starting height
                // and reports nothing.
                if (visibleHeight == 0) {
                    visibleHeight = height;
                    return;
                }
                // The change is positive when the visible area shrank.
                int change = visibleHeight - height;
                // Changes of 200 px or less keep the old baseline. Successive small drops are
                // therefore measured together against it, and may add up to a reported opening.
                if (change > KEYBOARD_MIN_HEIGHT) {
                    visibleHeight = height;
                    if (listener != null) {
                        listener.keyBoardShow(change);
                    }
                } else if (-change > KEYBOARD_MIN_HEIGHT) {
                    visibleHeight = height;
                    if (listener != null) {
                        listener.keyBoardHide(-change);
                    }
                }
            }
        });
    }

    public static void setListener(Activity activity, OnSoftKeyBoardChangeListener listener) {
        // Each call registers another layout listener on the activity's decor view. That
        // registration keeps the new instance reachable.
        new SoftKeyBoardListener(activity).listener = listener;
    }
}

/*
 * Watches a content view's height through global layout callbacks to report when a soft keyboard
 * appears or goes away. The constructor registers the listener, and the first non-zero height
 * becomes the original height. Each later height change calls the listener with whether the view
 * is now shorter than that original, and by how much. destroy unregisters the listener.
 */
package com.torderio.china.eshowcase.phone.live.widget.flowanimation;

import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class keyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener{

    private static final String TAG = "ListenerHandler";
    private ViewGroup mContentView;
    /**
     * mPreHeight is the last height seen, where 0 means none is recorded yet; mOriginHeight is
     * fixed at the first non-zero height.
     */
    private int mPreHeight;
    private int mOriginHeight;
    private keyboardListener mKeyboardListener;

    public void setKeyboardLisener(keyboardListener l) {
        mKeyboardListener = l;
    }

    public keyboardChangeListener(ViewGroup contentLayout) {
        mContentView = contentLayout;
        if (contentLayout != null) {
            addContentTreeObserver();
        }
    }

    private void addContentTreeObserver() {
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);  //设置监听(激活)
    }

    @Override
    public void onGlobalLayout() {
        int currHeight = mContentView.getHeight();  //获取当前View的高度
        Log.i("222",""+currHeight);
        // A height of 0 occurs before layout, and skipping it keeps 0 from becoming the original
        // height.
        if (currHeight == 0) {
            return;
        }

        boolean hasChange = false;   //flag标志位
        if (mPreHeight == 0) {  //初始化
            hasChange = false;
            mPreHeight = currHeight;
            mOriginHeight = currHeight;
        } else {
            if (mPreHeight != currHeight) {
                hasChange = true;
                mPreHeight = currHeight;
            } else {
                hasChange = false;
            }
        }
        if (hasChange) {
            boolean isShow = false;
            int keyboardHeight = 0;
            // For example, an original height of 1920 and a current height of 1200 give isShow
            // true with keyboardHeight 720; going back to 1920 gives isShow false with 0.
            if (mPreHeight == mOriginHeight) {   //高度变大
                isShow = false;
            } else {   //高度变小
                isShow = true;
                keyboardHeight = mOriginHeight - currHeight;  //获得键盘高度
            }
            if (mKeyboardListener != null) {
                mKeyboardListener.onKeyboardChange(isShow, keyboardHeight);   //调用回调方法
            }
        }
    }

    public interface keyboardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }

    public void destroy() {    //释放
        // removeOnGlobalLayoutListener exists only from API 16, so on older versions the listener
        // stays registered.
        if (mContentView != null && Build.VERSION.SDK_INT >= 16) {
            mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}

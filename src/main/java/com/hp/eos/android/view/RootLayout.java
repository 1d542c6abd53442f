/*
 * Watches each layout pass of the root container to detect two things. A change of exactly one
 * navigation-bar height in the right edge (landscape) or bottom edge (portrait) sets the device
 * service's navigation-bar-hidden flag and reloads the page container's rect. A large jump in the
 * visible window's bottom is reported as a keyboard rectangle event. Baselines are captured on the
 * first pass and kept in fields between passes, and nothing is checked until a sandbox has been
 * set.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.event.notification.KeyboardRectChangedEvent;
import com.hp.eos.android.event.notification.KeyboardRectWillChangedEvent;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;

public class RootLayout extends RelativeLayout {
	public GlobalSandbox globalSandbox;
	public int layoutbottom;
	public int layoutRight;
	public int navBarHeight;
	/**
	 * Right-edge (landscape) and bottom-edge (portrait) baselines; zero means not yet recorded, so
	 * an edge that really is 0 is recorded again on the next pass.
	 */
	int oldWBottom;
	int oldHBottom;
	/**
	 * Last dispatched keyboard height, computed as oldHight minus the visible frame's bottom.
	 */
	int oldt;
	/**
	 * Reference height: root view height plus status bar height, captured on the first pass after
	 * a sandbox is set.
	 */
	int oldHight;
	
	public RootLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RootLayout(Context context) {
		super(context);
		init();
	}
	
	public void init(){
		navBarHeight=getNavigationBarHeight(getContext());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		layoutbottom=bottom;
		layoutRight=right;
		// Layout extents are stored even without a sandbox; the detection below needs its
		// services.
		if(getGlobalSandbox()==null)return;
		if(Configuration.ORIENTATION_LANDSCAPE==getResources().getConfiguration().orientation){
			if(oldWBottom==0){
				oldWBottom=right;//记录首次布局的值
		    }
			// Only a change of exactly navBarHeight counts. Example: navBarHeight 126, baseline
			// 1794, new right 1920 gives +126, so the bar is hidden. The baseline moves only when
			// such a change is seen.
			if(navBarHeight>0&&Math.abs(right-oldWBottom)==navBarHeight&&globalSandbox.deviceService!=null){//当虚拟导航栏键 消失/显示
				if((right-oldWBottom)>0){//导航栏隐藏
					globalSandbox.deviceService.setNavigationBarHidden(true);
					globalSandbox.pageContainer.reLoadRect();
				}else{//导航栏显示
					globalSandbox.deviceService.setNavigationBarHidden(false);
					globalSandbox.pageContainer.reLoadRect();
				}
				oldWBottom=right;
			}
		}else{//Configuration.ORIENTATION_PORTRAIT
			if(oldHBottom==0){
				oldHBottom=bottom;//记录首次布局的值
		    }
			if(navBarHeight>0&&Math.abs(bottom-oldHBottom)==navBarHeight&&globalSandbox.deviceService!=null){//当虚拟导航栏键 消失/显示
				if((bottom-oldHBottom)>0){//导航栏隐藏
					globalSandbox.deviceService.setNavigationBarHidden(true);
					globalSandbox.pageContainer.reLoadRect();
				}else{//导航栏显示
					globalSandbox.deviceService.setNavigationBarHidden(false);
					globalSandbox.pageContainer.reLoadRect();
				}
				oldHBottom=bottom;
			}
		}
		Rect r = new Rect();
		getWindowVisibleDisplayFrame(r);
        final int h = r.bottom-r.top;//可见区域高度
        if (oldHight == 0) {
        	oldHight = getRootView().getHeight();//根视图高度
        	oldHight=oldHight+DeviceServiceImpl.getstatusBarHeight();//补充状态栏高度
        }
    	// Example: oldHight 1920, visible bottom 1100, oldt 0 gives 820. That is over 200 and not
    	// the width/height difference, so a rect of height 820 is sent and stored in oldt; closing
    	// the keyboard brings it back to 0.
    	if(oldt!=(oldHight-r.bottom)&&Math.abs(oldHight-r.bottom-oldt)>200&&Math.abs(oldHight-r.bottom-oldt)
    			!=Math.abs(getResources().getDisplayMetrics().heightPixels-getResources().getDisplayMetrics().widthPixels)){//变化超过200且不是横竖屏切换造成时 视为键盘弹出/收起
        	final ERect erect=new ERect(left, h, right-left, oldHight-r.bottom);
        	oldt=oldHight-r.bottom;
            // Both events are dispatched on a new background thread, not the UI thread.
            new Thread(){
                 public void run() {
                	 KeyboardRectChangedEvent srce = new KeyboardRectChangedEvent(erect);
                	 getGlobalSandbox().dispatchEvent(srce);
                	 
                	 KeyboardRectWillChangedEvent srwce = new KeyboardRectWillChangedEvent(erect);
                	 getGlobalSandbox().dispatchEvent(srwce);
                 }
                 
            }.start();
        }
	}
	/**
     * 获取虚拟导航栏高度
     *
     * 注意调用getNavigationBarHeight()方法一定要判断NavigationBar是否显示，
     * 否则NavigationBar没显示也返回高度的话UI会偏移的
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // If the resource is absent, getIdentifier returns 0 and getDimensionPixelSize then throws
        // Resources.NotFoundException.
        int id = resources.getIdentifier("navigation_bar_height","dimen", "android");
        int height = resources.getDimensionPixelSize(id);
        return height;
    }

	public GlobalSandbox getGlobalSandbox() {
		return globalSandbox;
	}

	public void setGlobalSandbox(GlobalSandbox sandbox) {
		globalSandbox = sandbox;
	}
}

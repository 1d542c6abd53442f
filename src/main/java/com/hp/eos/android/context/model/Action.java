/*
 * Holds the data of one action as a Serializable bean: target application and page ids, two flags,
 * an animation type and an AppContext. When the context carries an "animationType" entry, getType
 * reads it and it replaces any value given to setType.
 */
package com.hp.eos.android.context.model;

import com.hp.eos.android.data.AppContext;

import java.io.Serializable;

/**
 * Action，行为动作，将一个行为转换为对象
 *
 */
public class Action implements Serializable {
    private static final long serialVersionUID = 7517439601139297759L;

    private AppContext appContext;

    /** 应用id */
    private String applicationId;

    /** 页面id */
    private String pageId;

    private boolean finish;

    private boolean switchAll;

    /*动画类型*/
    private int animType;

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    public int getType() {
        // Parses the entry's text as a float and truncates it, e.g. "2.0" gives 2 and "1.9" gives
        // 1; the result is stored in animType, and non-numeric text throws NumberFormatException.
        if(appContext != null && appContext.containsKey("animationType")){
            animType = (int) Float.parseFloat(appContext.get("animationType").toString());
            }
        return animType;
    }

    public void setType(int type) {
        this.animType = type;
    }

    public boolean isSwitchAll() {
        return switchAll;
    }

    public void setSwitchAll(boolean switchAll) {
        this.switchAll = switchAll;
    }
}

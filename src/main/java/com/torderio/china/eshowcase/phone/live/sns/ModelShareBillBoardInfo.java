/*
 * Serializable holder that carries share parameters, an AppSandbox, tracking data and a billboard
 * image URL as one object. It only stores and returns references and does no checks. Serializing
 * an instance works only if the objects placed in its fields are serializable too.
 */
package com.torderio.china.eshowcase.phone.live.sns;

import com.hp.eos.android.sandbox.AppSandbox;

import java.io.Serializable;
import java.util.Map;

/**
 * 分享参数Model
 */
public class ModelShareBillBoardInfo implements Serializable
{
    // 分享参数
    private Map shareInfo;
    
    // appSandbox
    private AppSandbox appSandbox;
    
    // 跟踪上报数据
    private Object trackingData;
    
    /**
     * Image URL for the billboard; null until it is set.
     */
    private String billboardImageUrl;
    
    public Map getShareInfo()
    {
        return shareInfo;
    }
    
    public void setShareInfo(Map shareinfo)
    {
        this.shareInfo = shareinfo;
    }
    
    public AppSandbox getAppSandbox()
    {
        return appSandbox;
    }
    
    public void setAppSandbox(AppSandbox appSandbox)
    {
        this.appSandbox = appSandbox;
    }
    
    public Object getTrackingData()
    {
        return trackingData;
    }
    
    public void setTrackingData(Object trackingData)
    {
        this.trackingData = trackingData;
    }

    public String getBillboardImageUrl() {
        return billboardImageUrl;
    }

    public void setBillboardImageUrl(String billboardImageUrl) {
        this.billboardImageUrl = billboardImageUrl;
    }
}

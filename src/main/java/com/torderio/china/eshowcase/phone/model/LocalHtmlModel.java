/*
 * Holds the settings for a view that shows a local HTML page. It stores the file path, its
 * package, zoom, busy indicator, form data and plugin flags, a second file path and a touch value.
 * mergeFromModelData reads them after UIModel's keys, and plain getters and setters expose them.
 */
package com.torderio.china.eshowcase.phone.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

/**
 * 用于加载本地 html 的model
 */
public class LocalHtmlModel extends UIModel {

    private static final long serialVersionUID = 1L;

    private String src;//html 文件路径
    private String srcPackage;
    /**
     * The four boolean fields get their values only in mergeFromModelData; before a merge they are
     * false, as Java defaults them.
     */
    private boolean zoomable;
    private boolean showBusy;
    private boolean disableFormData;
    private boolean enablePlugin;
    private String filePath ;
    private Object  onTouch;

    @Override
    public void mergeFromModelData(ModelData data) {
        super.mergeFromModelData(data);
        src = data.getString("src");
        srcPackage = data.getString("srcPackage");
        // Zoom is off unless the script sets it, while the busy indicator is on unless the script
        // turns it off.
        zoomable = data.getBoolean("zoomable", false);
        showBusy = data.getBoolean("showBusy", true);
        // These two reads pass no default, so the value for a missing key comes from
        // ModelData.getBoolean, not from this class.
        disableFormData = data.getBoolean("disableFormData");
        enablePlugin   = data.getBoolean("enablePlugin");
        // Read separately from "src", so a script can set both and the view decides which one to
        // use.
        filePath = data.getString("filePath");
        // Stored as given, with no type check.
        onTouch = data.getObject("onTouch");
    }


    public String getFilePath() {
        return filePath;
    }


    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }


    public Object getOnTouch() {
        return onTouch;
    }


    public void setOnTouch(Object onTouch) {
        this.onTouch = onTouch;
    }


    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
    
    public String getSrcPackage() {
        return srcPackage;
    }
    
    public void setSrcPackage(String srcPackage) {
        this.srcPackage = srcPackage;
    }
    

    public boolean isDisableFormData() {
        return disableFormData;
    }

    public void setDisableFormData(boolean disableFormData) {
        this.disableFormData = disableFormData;
    }
    
    public boolean isEnablePlugin() {
        return enablePlugin;
    }
    
    public void setEnablePlugin(boolean enablePlugin) {
        this.enablePlugin = enablePlugin;
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public boolean isShowBusy() {
        return showBusy;
    }

    public void setShowBusy(boolean showBusy) {
        this.showBusy = showBusy;
    }
    

}

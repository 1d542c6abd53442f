/*
 * Holds the settings for a Weibo widget, read from ModelData after the base UIModel merge: an app
 * key and secret as strings, and four callback entries kept as untyped objects.
 */
package com.torderio.china.eshowcase.phone.communication.model;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

public class WeiboModel extends UIModel {
    public String appkey;
    public String appsecret;

    public Object success;
    public Object fail;
    public Object loginfailed;
    public Object loginsucceed;

    @Override
    public void mergeFromModelData(ModelData modelData) {
	super.mergeFromModelData(modelData);
	success = modelData.getObject("success");
	fail = modelData.getObject("fail");
	loginfailed = modelData.getObject("loginfailed");
	loginsucceed = modelData.getObject("loginsucceed");
	appkey = modelData.getString("appkey");
	appsecret = modelData.getString("appsecret");
    }
}

package com.hp.torderio.sns;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelData;

/**
 * The share panel: the networks it shows, comma-separated ("sms,sina_weibo").
 */
public class ShareModel extends UIModel {

    private String sharetype;

    @Override
    public void mergeFromModelData(ModelData modelData) {
        super.mergeFromModelData(modelData);
        sharetype = modelData.getString("sharetype");
    }

    public String getSharetype() {
        return sharetype;
    }
}

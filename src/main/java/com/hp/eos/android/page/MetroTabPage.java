/*
 * Page backing a Metro-style tab container whose only working action is adding a tab. add accepts
 * a JSON string or a map, registers a tab model through ApplicationModelManager against this
 * page's model, and appends it to the MetroTabActivity's tab controller. The select and rename
 * calls log at most and report false without acting, and release holds nothing to free.
 */
package com.hp.eos.android.page;

import android.util.Log;

import com.hp.eos.android.activity.MetroTabActivity;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.util.Map;

public class MetroTabPage extends Page implements MetroTabPageDelegate {

    protected final String TAG = getClass().getName();

    public static final int TAB_MAX_SIZE = 5;

    public MetroTabPage(PageModel pageModel, PageSandbox pageSandbox) {
        super(pageModel, pageSandbox);
    }

    @Override
    public Object getTarget() {
        return this;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean add(Object params) {

        // A string is parsed as JSON into a map; any type other than a string or a map is rejected
        // with false before the activity is touched.
        Map<String, Object> paramsMap = null;
        if (params instanceof String) {
            paramsMap = JSONUtil.toHashMap((String) params);
        } else if (params instanceof Map<?, ?>) {
            paramsMap = (Map<String, Object>) params;
        } else {
            return false;
        }
        if (activity instanceof MetroTabActivity) {
            MetroTabActivity.TabController controller = ((MetroTabActivity) activity).getController();
            // The new tab goes at the end: with three items already present it gets index 3.
            int index = controller.getTabItems().size();
            Log.d(TAG, "add tab item " + index + " pageModel is "
                    + pageModel.getId());
            TabPageItemModel m = ApplicationModelManager.getInstance()
                    .addTabModel(pageModel, paramsMap);
            controller.addItem(m, index);
        } else {
            Log.e(TAG, "current activity is not MetroTabActivity!");
        }

        // Returns true even when the activity is of another type and nothing was added; only a bad
        // parameter type gives false.
        return true;
    }

    @Override
    public boolean selectByName(String name) {
        Log.i(TAG, "selectByName name is " + name);
        return false;
    }

    @Override
    public boolean selectByIndex(int index) {
        return false;
    }

    @Override
    public boolean updateName(String name, String badge) {
        return false;
    }

}

/*
 * Page backing a tab container hosted in TabActivity. add takes tab settings as a JSON string or a
 * map, registers a tab model with ApplicationModelManager against this page's model, and passes it
 * to the activity's addTab. The select and rename calls report false without acting.
 */
package com.hp.eos.android.page;

import android.util.Log;

import com.hp.eos.android.activity.TabActivity;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.context.model.TabPageItemModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.JSONUtil;

import java.util.Map;

public class TabPage extends Page implements TabPageDelegate {

    protected final String TAG = getClass().getName();

    public static final int TAB_MAX_SIZE = 5;

    public TabPage(PageModel pageModel, PageSandbox pageSandbox) {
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

        // Strings are parsed as JSON; any type other than a string or a map returns false at once.
        Map<String, Object> paramsMap = null;
        if (params instanceof String) {
            paramsMap = JSONUtil.toHashMap((String) params);
        } else if (params instanceof Map<?, ?>) {
            paramsMap = (Map<String, Object>) params;
        } else {
            return false;
        }
        if (activity instanceof TabActivity) {
            TabPageItemModel m = ApplicationModelManager.getInstance()
                    .addTabModel(pageModel, paramsMap);
            ((TabActivity) activity).addTab(m);
        } else {
            Log.e(TAG, "current activity is not TabActivity!");
        }

        // True is returned even when the activity is not a TabActivity and no tab was added.
        return true;
    }

    @Override
    public boolean selectByName(String name) {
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

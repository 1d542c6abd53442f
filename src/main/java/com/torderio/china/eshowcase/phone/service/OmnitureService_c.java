/*
 * Wraps the Analytics and Config classes of the imported mobile analytics library as a singleton
 * service. The constructor hands the library the Android context, then loads the bundled JSON
 * config asset, sets the report suite ids and tracking server from the current SystemConfig, and
 * installs the rewritten JSON as the library's config. Most methods forward directly to the
 * library. track instead gathers pending state: setAppState sets the state name and clears the
 * eVars, then setEvar and setChannel add values, and track sends them in one trackState call and
 * resets all three.
 */
package com.torderio.china.eshowcase.phone.service;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class OmnitureService_c extends AbstractLuaTableCompatible implements IService {

    String tempChannel;

    String tempAppState;

    HashMap<String, Object> eVars = new HashMap<String, Object>();

    public OmnitureService_c(Context context) {
        Config.setContext(context);
        // Any configuration error is only printed, so the service is still built, with the library
        // left on whatever config it already had.
        try {
            configureMeasurement();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public void configureMeasurement() throws Exception {
        String reportSuiteIDs = SystemConfig.CURRENT.get("omniture.reportSuiteIDs");
        String trackingServer = SystemConfig.CURRENT.get("omniture.trackingServer");
        InputStream ins = RuntimeContext.getContext().getAssets().open("ADBMobileConfig.json");
        String strJson = ReadFile(ins);

        JSONObject resultJson = new JSONObject(strJson);

        // getJSONObject throws when the asset lacks an "analytics" object, which ends up in the
        // constructor's catch.
        JSONObject json = resultJson.getJSONObject("analytics");
        json.put("rsids", reportSuiteIDs);
        json.put("server", trackingServer);

        Config.overrideConfigStream(new ByteArrayInputStream(resultJson.toString().getBytes("utf-8")));
    }

    /**
     * Lines are joined with no separator between them; on a read error the text gathered so far is
     * returned, or "" if nothing was read.
     */
    public String ReadFile(InputStream ins) {
        BufferedReader reader = null;
        String laststr = "";
        try {
            reader = new BufferedReader(new InputStreamReader(ins, "utf-8"));
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                laststr += tempString;
            }
            reader.close();
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return laststr;
    }

    @Override
    public boolean singleton() {
        return true;
    }

    public void trackAction(String name) {
        Analytics.trackAction(name, null);
    }

    public void trackAction(String name, HashMap<String, Object> data) {
        Analytics.trackAction(name, data);
    }

    public void trackState(String name) {
        Analytics.trackState(name, null);
    }

    public void trackState(String name, HashMap<String, Object> data) {
        Analytics.trackState(name, data);
    }

    public int getTrackingQueueSize() {
        long temp = Analytics.getQueueSize();
        // The library's long queue size is narrowed to int by a plain cast.
        return (int) temp;
    }

    public void trackingClearQueue() {
        Analytics.clearQueue();
    }

    public String getVersion() {
        return Config.getVersion();
    }

    public void setChannel(String ch) {
        tempChannel = ch;
    }

    public void setDebugLogging(boolean enable) {
        Config.setDebugLogging(enable);
    }

    public void setEvar(int idx, String params) {
        // For example, idx 3 stores the value under "eVar3", replacing any earlier value, until
        // track or setAppState clears it.
        String key = "eVar" + idx;
        eVars.put(key, params);
    }

    public void setAppState(String state) {
        tempAppState = state;
        eVars.clear();
    }

    public void track(HashMap<String, Object> contextData, HashMap<String, Object> variables) {
        // Maps are merged in order contextData, variables, eVars, then channel, so a later source
        // overwrites equal keys in an earlier one. Hashtable rejects null keys and values, so any
        // null entry makes putAll throw NullPointerException.
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        Hashtable<String, Object> parameter_warp = wrap(contextData);
        if (parameter_warp != null) {
            data.putAll(parameter_warp);
        }
        Hashtable<String, Object> data_warp = wrap(variables);
        if (data_warp != null) {
            data.putAll(data_warp);
        }
        if (eVars != null) {
            Hashtable<String, Object> eVars_warp = wrap(eVars);
            if (eVars_warp != null) {
                data.putAll(eVars_warp);
            }
        }
        // The channel is added only when it is non-empty.
        if (!StringUtils.isEmpty(tempChannel)) {
            data.put("channel", tempChannel);
        }
        Analytics.trackState(tempAppState, data);
        tempChannel = null;
        tempAppState = null;
        if (eVars != null)
            eVars.clear();
    }

    /**
     * Returns null for a null or empty map, so callers skip the merge.
     */
    private Hashtable<String, Object> wrap(Map<String, Object> data) {
        if (data != null && !data.isEmpty()) {
            return new Hashtable<String, Object>(data);
        }

        return null;
    }
}

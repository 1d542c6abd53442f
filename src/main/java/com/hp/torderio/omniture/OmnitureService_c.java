/*
 * Configures Adobe Mobile analytics from app properties and a bundled JSON asset, then forwards
 * tracking calls to Analytics. The constructor sets the Config context and writes the report-suite
 * IDs and tracking server into the asset's analytics section. It then hands the result back as an
 * override stream. track sends one state hit built from two caller maps, the stored eVars and the
 * stored channel. It then clears the channel, app state and eVars, so setAppState, then setEvar
 * and setChannel, must come before each track call.
 */
package com.hp.torderio.omniture;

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

public class OmnitureService_c extends AbstractLuaTableCompatible  implements IService{

	HashMap<String, Object> eVars=new HashMap<String, Object>();
	public OmnitureService_c(Context context){
		Config.setContext(context);
		
		// Configuration failures are printed, not rethrown, so the service is still constructed.
		try {
			configureMeasurement();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void configureMeasurement() throws Exception {
		// A missing property makes toString throw, and the constructor catches it.
		String instancesIDs = SystemConfig.CURRENT.getProperties().get("omniture.reportSuiteIDs").toString();
		String server = SystemConfig.CURRENT.getProperties().get("omniture.trackingServer").toString();
		String fileData = ReadFile(RuntimeContext.getContext().getAssets().open("ADBMobileConfig.json"));
		JSONObject config = new JSONObject(fileData);
		JSONObject analytics = config.getJSONObject("analytics");
		analytics.put("rsids", instancesIDs);
		analytics.put("server", server);
	
		Config.overrideConfigStream(new ByteArrayInputStream(config.toString().getBytes("utf-8")));
	}
	
	/**
	 * Joins lines with no separator, which keeps JSON parseable; on IOException it returns the
	 * text read so far.
	 */
	public String ReadFile(InputStream inputStream ){
		String content="";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new InputStreamReader(inputStream, "utf-8"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				content += line;
			}
			reader.close();
			inputStream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(reader != null) reader.close();
			} catch (IOException e) { }
		}
		return content;
	}
	
	public void trackAction(String actionName){
		
		Analytics.trackAction(actionName,null);
	}
	public void trackAction(String actionName, HashMap<String, Object> contextData){
		
		Analytics.trackAction(actionName,contextData);
	}
	public void trackState(String stateName){
		Analytics.trackState(stateName,null);
	}
	public void trackState(String stateName , HashMap<String, Object> contextData){
		Analytics.trackState(stateName, contextData);
	}
	
	public int getTrackingQueueSize(){
		return (int) Analytics.getQueueSize();
	}
	public void trackingClearQueue(){
		Analytics.clearQueue();
	}
	
	public String getVersion(){
		return Config.getVersion();
	}
	String tempChannel;
	public void setChannel(String channel){

		tempChannel=channel;
		
	}
	public void setDebugLogging(boolean enabled){
		Config.setDebugLogging(enabled);
	}
	public void setEvar(int index, String eVar) {
		// The key is "eVar" plus the index, e.g. index 5 stores under "eVar5".
		eVars.put("eVar"+index, eVar);
	}
	String tempAppState;
	/**
	 * Clears pending eVars, so setEvar calls must come after this one.
	 */
	public void setAppState(String action) {
		tempAppState=action;
		eVars.clear();
	}
	
	/**
	 * Merges in the order data, data2, eVars, so a key in a later map overwrites the same key from
	 * an earlier one.
	 */
	public void track(HashMap<String, Object> data, HashMap<String, Object> data2) {
		Hashtable<String, Object> contextData = new Hashtable<String, Object>();
		Hashtable<String, Object> contextData2 = wrap(data);
		if (contextData2!=null) {
			 contextData.putAll(contextData2);	
		}
		contextData2= wrap(data2);
		if (contextData2!=null) {
			 contextData.putAll(contextData2);	
		}
		if (eVars!=null) {
			contextData2= wrap(eVars);
			if (contextData2!=null) {
				 contextData.putAll(contextData2);	
			}
		}
		if (!StringUtils.isEmpty(tempChannel)) {
			contextData.put("channel", tempChannel);
		}
		// Fires with the stored app state; afterwards every pending value is reset, so it applies
		// to one hit only.
		Analytics.trackState(tempAppState, contextData);
		tempChannel=null;
		tempAppState=null;
		if (eVars!=null) {
			eVars.clear();
		}
	}
		
	 /**
	  * Returns null for a null or empty map; the Hashtable copy throws NullPointerException if any
	  * key or value is null.
	  */
	 private  Hashtable<String, Object> wrap(Map<String, Object> m) {
	 		if(m == null || m.isEmpty())
	 			return null;
	 		return new Hashtable<String, Object>(m);
	 	}
	@Override
	public boolean singleton() {
		return true;
	}
}

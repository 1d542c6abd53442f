/*
 * Exposes the Adobe measurement library to the rest of the app as a service. Construction binds
 * the library's shared instance to an Android Context and configures its report suite and tracking
 * server from SystemConfig. Every other method forwards to ADMS_Measurement.sharedInstance(), so
 * this object keeps no state of its own, and two OmnitureService objects would read and write the
 * same variables, queues and settings. Map arguments pass through wrap, which turns empty maps
 * into null and copies the others into the Hashtable the library takes.
 */
package com.torderio.china.eshowcase.phone.service;

import android.content.Context;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;

import java.util.Hashtable;
import java.util.Map;

public class OmnitureService extends AbstractLuaTableCompatible implements IService {

	/**
	 * The context-taking sharedInstance call comes before configureMeasurement, and before every
	 * later method, all of which reach the instance through the no-argument sharedInstance(). The
	 * report suite IDs and the tracking server are read from the omniture.reportSuiteIDs and
	 * omniture.trackingServer entries of the current SystemConfig and passed on unchanged.
	 */
	public OmnitureService(Context context) {
		ADMS_Measurement.sharedInstance(context);
		this.configureMeasurement(
				SystemConfig.CURRENT.get("omniture.reportSuiteIDs"),
				SystemConfig.CURRENT.get("omniture.trackingServer"));
	}

	/**
	 * Returns true, unlike ZBarService; the class has no fields, and every method works through
	 * the library's process-wide shared instance.
	 */
	@Override
	public boolean singleton() {
		return true;
	}

	/**
	 * Can also be called after construction to replace the values read from SystemConfig; the
	 * strings reach the library without any checks here.
	 */
	public void configureMeasurement(String reportSuiteIDs, String trackingServer) {
		ADMS_Measurement.sharedInstance().configureMeasurement(reportSuiteIDs, trackingServer);
	}

	public void clearTrackingQueue() {
		ADMS_Measurement.sharedInstance().clearTrackingQueue();
	}

	public void clearVars() {
		ADMS_Measurement.sharedInstance().clearVars();
	}

	public String getAppSection() {
		return ADMS_Measurement.sharedInstance().getAppSection();
	}

	public void setAppSection(String appSection) {
		ADMS_Measurement.sharedInstance().setAppSection(appSection);
	}

	public String getAppState() {
		return ADMS_Measurement.sharedInstance().getAppState();
	}

	public void setAppState(String appState) {
		ADMS_Measurement.sharedInstance().setAppState(appState);
	}

	public String getCampaign() {
		return ADMS_Measurement.sharedInstance().getCampaign();
	}

	public void setCampaign(String campaign) {
		ADMS_Measurement.sharedInstance().setCampaign(campaign);
	}

	public String getChannel() {
		return ADMS_Measurement.sharedInstance().getChannel();
	}

	public void setChannel(String channel) {
		ADMS_Measurement.sharedInstance().setChannel(channel);
	}

	public String getCharSet() {
		return ADMS_Measurement.sharedInstance().getCharSet();
	}

	public void setCharSet(String charSet) {
		ADMS_Measurement.sharedInstance().setCharSet(charSet);
	}

	public String getCurrencyCode() {
		return ADMS_Measurement.sharedInstance().getCurrencyCode();
	}

	public void setCurrencyCode(String currencyCode) {
		ADMS_Measurement.sharedInstance().setCurrencyCode(currencyCode);
	}

	public void setDebugLogging(boolean debugLogging) {
		ADMS_Measurement.sharedInstance().setDebugLogging(debugLogging);
	}

	/**
	 * The index is passed to the library unchanged; this class checks no range for evarNum,
	 * hierNum, list or propNum, so what an out-of-range index does is left to the library.
	 */
	public String getEvar(int evarNum) {
		return ADMS_Measurement.sharedInstance().getEvar(evarNum);
	}

	public void setEvar(int evarNum, String evar) {
		ADMS_Measurement.sharedInstance().setEvar(evarNum, evar);
	}

	public String getEvents() {
		return ADMS_Measurement.sharedInstance().getEvents();
	}

	public void setEvents(String events) {
		ADMS_Measurement.sharedInstance().setEvents(events);
	}

	public String getGeoState() {
		return ADMS_Measurement.sharedInstance().getGeoState();
	}

	public void setGeoState(String geoState) {
		ADMS_Measurement.sharedInstance().setGeoState(geoState);
	}

	public String getGeoZip() {
		return ADMS_Measurement.sharedInstance().getGeoZip();
	}

	public void setGeoZip(String geoZip) {
		ADMS_Measurement.sharedInstance().setGeoZip(geoZip);
	}

	public String getHier(int hierNum) {
		return ADMS_Measurement.sharedInstance().getHier(hierNum);
	}

	public void setHier(int hierNum, String hier) {
		ADMS_Measurement.sharedInstance().setHier(hierNum, hier);
	}

	public int getLifecycleSessionTimeout() {
		return ADMS_Measurement.sharedInstance().getLifecycleSessionTimeout();
	}

	public void setLifecycleSessionTimeout(int lifecycleSessionTimeout) {
		ADMS_Measurement.sharedInstance().setLifecycleSessionTimeout(lifecycleSessionTimeout);
	}

	public String getLightProfileID() {
		return ADMS_Measurement.sharedInstance().getLightProfileID();
	}

	public String getLightTrackVars() {
		return ADMS_Measurement.sharedInstance().getLightTrackVars();
	}

	public void setLightTrackVars(String lightTrackVars) {
		ADMS_Measurement.sharedInstance().setLightTrackVars(lightTrackVars);
	}

	public String getLinkTrackEvents() {
		return ADMS_Measurement.sharedInstance().getLinkTrackEvents();
	}

	public void setLinkTrackEvents(String linkTrackEvents) {
		ADMS_Measurement.sharedInstance().setLinkTrackEvents(linkTrackEvents);
	}

	public String getLinkTrackVars() {
		return ADMS_Measurement.sharedInstance().getLinkTrackVars();
	}

	public void setLinkTrackVars(String linkTrackVars) {
		ADMS_Measurement.sharedInstance().setLinkTrackVars(linkTrackVars);
	}

	public String getListVar(int list) {
		return ADMS_Measurement.sharedInstance().getListVar(list);
	}

	public void setListVar(int list, String listVar) {
		ADMS_Measurement.sharedInstance().setListVar(list, listVar);
	}

	/**
	 * setOffline and setOnline take no arguments and only switch the shared instance's mode; the
	 * offline hit limit, throttle delay and tracking flag below are separate settings, forwarded
	 * the same way.
	 */
	public void setOffline() {
		ADMS_Measurement.sharedInstance().setOffline();
	}

	public int getOfflineHitLimit() {
		return ADMS_Measurement.sharedInstance().getOfflineHitLimit();
	}

	public void setOfflineHitLimit(int offlineHitLimit) {
		ADMS_Measurement.sharedInstance().setOfflineHitLimit(offlineHitLimit);
	}

	public int getOfflineThrottleDelay() {
		return ADMS_Measurement.sharedInstance().getOfflineThrottleDelay();
	}

	public void setOfflineThrottleDelay(int offlineThrottleDelay) {
		ADMS_Measurement.sharedInstance().setOfflineThrottleDelay(offlineThrottleDelay);
	}

	public boolean isOfflineTrackingEnabled() {
		return ADMS_Measurement.sharedInstance().isOfflineTrackingEnabled();
	}

	public void setOfflineTrackingEnabled(boolean offlineTrackingEnabled) {
		ADMS_Measurement.sharedInstance().setOfflineTrackingEnabled(offlineTrackingEnabled);
	}

	public void setOnline() {
		ADMS_Measurement.sharedInstance().setOnline();
	}

	/**
	 * Returns whatever Hashtable the library gives back. The setter below goes through wrap, so
	 * setting an empty map sends null, the same as setting null.
	 */
	public Hashtable<String, Object> getPersistentContextData() {
		return ADMS_Measurement.sharedInstance().getPersistentContextData();
	}

	public void setPersistentContextData(Map<String, Object> persistentContextData) {
		ADMS_Measurement.sharedInstance().setPersistentContextData(wrap(persistentContextData));
	}

	public String getProducts() {
		return ADMS_Measurement.sharedInstance().getProducts();
	}

	public void setProducts(String products) {
		ADMS_Measurement.sharedInstance().setProducts(products);
	}

	public String getProp(int propNum) {
		return ADMS_Measurement.sharedInstance().getProp(propNum);
	}

	public void setProp(int propNum, String prop) {
		ADMS_Measurement.sharedInstance().setProp(propNum, prop);
	}

	public String getPurchaseID() {
		return ADMS_Measurement.sharedInstance().getPurchaseID();
	}

	public void setPurchaseID(String purchaseID) {
		ADMS_Measurement.sharedInstance().setPurchaseID(purchaseID);
	}

	public String getReportSuiteIDs() {
		return ADMS_Measurement.sharedInstance().getReportSuiteIDs();
	}

	public void setReportSuiteIDs(String reportSuiteIDs) {
		ADMS_Measurement.sharedInstance().setReportSuiteIDs(reportSuiteIDs);
	}

	public void setSSL(boolean ssl) {
		ADMS_Measurement.sharedInstance().setSSL(ssl);
	}

	public int getTrackingQueueSize() {
		return ADMS_Measurement.sharedInstance().getTrackingQueueSize();
	}

	public String getTrackingServer() {
		return ADMS_Measurement.sharedInstance().getTrackingServer();
	}

	public void setTrackingServer(String trackingServer) {
		ADMS_Measurement.sharedInstance().setTrackingServer(trackingServer);
	}

	public String getTransactionID() {
		return ADMS_Measurement.sharedInstance().getTransactionID();
	}

	public void setTransactionID(String transactionID) {
		ADMS_Measurement.sharedInstance().setTransactionID(transactionID);
	}

	public String getVersion() {
		return ADMS_Measurement.sharedInstance().getVersion();
	}

	public String getVisitorID() {
		return ADMS_Measurement.sharedInstance().getVisitorID();
	}

	public void setVisitorID(String visitorID) {
		ADMS_Measurement.sharedInstance().setVisitorID(visitorID);
	}

	/**
	 * The three track overloads differ only in which maps they forward. Each map is wrapped on its
	 * own, so track(emptyMap, {"page": "home"}) sends null for the context data and a one-entry
	 * Hashtable for the overrides.
	 */
	public void track() {
		ADMS_Measurement.sharedInstance().track();
	}

	public void track(Map<String, Object> extcontextData) {
		ADMS_Measurement.sharedInstance().track(wrap(extcontextData));
	}

	public void track(Map<String, Object> extcontextData, Map<String, Object> variableOverrides) {
		ADMS_Measurement.sharedInstance().track(wrap(extcontextData), wrap(variableOverrides));
	}

	public void trackAppState(String appState) {
		ADMS_Measurement.sharedInstance().trackAppState(appState);
	}

	public void trackAppState(String appState, Map<String, Object> extcontextData) {
		ADMS_Measurement.sharedInstance().trackAppState(appState, wrap(extcontextData));
	}

	public void trackEvents(String events) {
		ADMS_Measurement.sharedInstance().trackEvents(events);
	}

	public void trackEvents(String events, Map<String, Object> extcontextData) {
		ADMS_Measurement.sharedInstance().trackEvents(events, wrap(extcontextData));
	}

	/**
	 * The profile ID, storage time and amount are forwarded in the same order; only the two maps
	 * are converted, through wrap.
	 */
	public void trackLight(String profileID, int storeForSeconds, int amount,
			Map<String, Object> extcontextData, Map<String, Object> variableOverrides) {
		ADMS_Measurement.sharedInstance().trackLight(profileID, storeForSeconds, amount, wrap(extcontextData), wrap(variableOverrides));
	}

	/**
	 * url, linkType and linkName are forwarded unchanged. As in trackLight, both maps go through
	 * wrap, so passing null or an empty map for either gives the same call.
	 */
	public void trackLink(String url, String linkType, String linkName, Map<String, Object> extcontextData, Map<String, Object> variableOverrides) {
		ADMS_Measurement.sharedInstance().trackLink(url, linkType, linkName, wrap(extcontextData), wrap(variableOverrides));
	}

	/**
	 * Converts a caller's Map into the Hashtable the library methods take. Null and empty maps
	 * both become null, so an empty table is never sent. A map such as {"a": 1, "b": 2} is copied
	 * into a new Hashtable with the same two entries, so later changes to the caller's map do not
	 * reach this copy. Hashtable rejects null keys and null values, so a non-empty map holding
	 * either makes the copy throw NullPointerException before the library is called.
	 */
	private Hashtable<String, Object> wrap(Map<String, Object> map) {
		return (map == null || map.isEmpty()) ? null : new Hashtable<String, Object>(map);
	}

}

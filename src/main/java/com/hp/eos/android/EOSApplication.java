/*
 * Sets up beacon detection for the whole app. On creation it takes the application's AltBeacon
 * manager and, when the availability check passes, adds a background power saver and an extra
 * beacon layout parser. As the bootstrap notifier, entering a region starts ranging there and
 * sends the ranging results to whatever is registered under "beacon" in the service registry.
 */
package com.hp.eos.android;

import android.app.Application;
import android.os.RemoteException;
import android.util.Log;

import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;

public class EOSApplication extends Application implements BootstrapNotifier{
	private static final String TAG = EOSApplication.class.getSimpleName();

	protected BackgroundPowerSaver mBackgroundPowerSaver;
	private BeaconManager mBeaconManager;

    public EOSApplication(){
    	
    }

    @Override
    public void onCreate() {
    	mBeaconManager = BeaconManager.getInstanceForApplication(this);
		try {
			// Any exception from the availability check is only printed, and the manager is then
			// left without the added parser and power saver.
			if (BeaconManager.getInstanceForApplication(this).checkAvailability()) {
				// Set up a Background Power Saver to reduce battery consumption
				mBackgroundPowerSaver =
						new BackgroundPowerSaver(this);
				// The added parser lets the manager decode frames that match this layout, on top
				// of the parsers it already has.
				mBeaconManager.getBeaconParsers().add(new
					    BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));   //设置ibeacon的layout
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public BeaconManager getmBeaconManager() {
    	return mBeaconManager;
    }

	@Override
	public void didDetermineStateForRegion(int arg0, Region arg1) {
	}

	@Override
	public void didEnterRegion(Region region) {
		  try {
			  Log.d(TAG, "entered region.  starting ranging" + region);
			  // Ranging starts before the notifier is set. Each region entry sets the notifier
			  // again, replacing the previous one. The cast fails if "beacon" is registered as
			  // another type.
			  mBeaconManager.startRangingBeaconsInRegion(region);
			  LUA_BeaconService beaconService = (LUA_BeaconService) ESRegistry.getInstance().getService("beacon");
			  mBeaconManager.setRangeNotifier(beaconService );
		  } catch (RemoteException e) {
			  Log.e(TAG, "Cannot start ranging");
		  }
	}

	@Override
	public void didExitRegion(Region region) {
	}

}

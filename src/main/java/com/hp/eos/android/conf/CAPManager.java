/*
 * Keeps process-wide static state for a container that hosts GlobalSandbox instances per activity:
 * the application context, the current activity and its screen height, sandbox lists keyed by
 * activity hash code, pending permission listeners and a network receiver. Host activities drive
 * it through initCAP, onResume, onStop, onRequestPermissionsResult, onConfigurationChanged and
 * destroy. Sandboxes are added and looked up against whichever activity was last made current.
 * Lifecycle and rotation changes become events that are dispatched, off the calling thread, to a
 * copy of every registered sandbox. The remaining helpers show alerts, toasts and dialogs or look
 * up strings through the current activity or the application context.
 */
package com.hp.eos.android.conf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.util.SimpleArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.hp.eos.android.event.notification.BroadcastEvent;
import com.hp.eos.android.event.notification.HandleAppProcessesEvent;
import com.hp.eos.android.event.notification.WillRotateDirectionEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.receiver.NetWorkStateReceiver;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.ShakeService;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

public class CAPManager {
    /**
     * Assigned by initCAP; most helpers below dereference it, so initCAP has to run before them.
     */
    public static Context appContext;
	/**
	 * Only stored and read through the accessors at the end of the class.
	 */
	public static boolean isHiddenNav;
	/**
	 * Set by initBeacon and used by didEnterRegion, so initBeacon must run before any region
	 * callback arrives.
	 */
	private static BeaconManager mBeaconManager;
    protected static BackgroundPowerSaver mBackgroundPowerSaver;

	/**
	 * Created lazily in onResume and stopped in destroy, but only when the sandbox map was already
	 * empty on entry.
	 */
	private static ShakeService shakeService;

	/**
	 * 定义一个全局的最后一个activity
	 */
	public static Activity currentActivity;
	/**
	 * 全局的屏幕高度
	 * */
	public static int mScreenHeight;

	/**
	 * Sandbox lists keyed by the hashCode of the activity that was current when each sandbox was
	 * added; within a list the newest sandbox is at index 0.
	 */
	public static HashMap<Integer,ArrayList<GlobalSandbox>> ALL_GLOBALSANDBOX = new HashMap<Integer,ArrayList<GlobalSandbox>>(1);

    public static SystemConfig DEFAULT_CONFIG;
    static NetWorkStateReceiver netWorkStateReceiver;

	/**
	 * Listeners waiting for a permission result, keyed by request code; each inner SparseArray
	 * uses indices 0..n-1 in the order the listeners were added, and the whole entry is removed
	 * once a result for that code is delivered.
	 */
	public static SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>> PERMISS_LISTENERS = new SimpleArrayMap<Integer, SparseArray<PermissionHelper.PermissionHelperListener>>();
	public static String TAG = "CAPManager";
	public static boolean isSupportPaddingTopModel = true;
	/**
	 * appContext must be assigned before initNetWorkListener, because that method registers its
	 * receiver on appContext.
	 */
	public static void initCAP(Context context) throws InitializeException {
		appContext = context;
		//初始化信标
		initBeacon(context);
		// 初始化监听网络状态变化监听器
		initNetWorkListener();
	}

	/**
	 * 初始化信标
	 */
	public static void initBeacon(Context context){
		mBeaconManager = BeaconManager.getInstanceForApplication(context);
		try {
			// The extra parser is added only when checkAvailability returns true; any exception
			// from the check is printed and swallowed, leaving mBeaconManager set but without that
			// parser.
			if(BeaconManager.getInstanceForApplication(context).checkAvailability()){
				mBackgroundPowerSaver = new BackgroundPowerSaver(context);
				mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static BeaconManager getmBeaconManager(){
		return mBeaconManager;
	}

	/**
	 * Ranging starts first; each sandbox's "beacon" service is then passed to setRangeNotifier in
	 * turn, in HashMap iteration order. A RemoteException from starting ranging is logged and the
	 * notifier loop is skipped.
	 */
	public static void didEnterRegion(Region region) {
		try {
			Log.d(TAG, "entered region.  starting ranging" + region);
			mBeaconManager.startRangingBeaconsInRegion(region);
			for(Map.Entry<Integer,ArrayList<GlobalSandbox>> entry : ALL_GLOBALSANDBOX.entrySet()){
                for(GlobalSandbox globalSandbox : entry.getValue()){
					if(globalSandbox!=null){
						 LUA_BeaconService luaService=(LUA_BeaconService)globalSandbox.getESRegistry().getService("beacon");
						 mBeaconManager.setRangeNotifier(luaService);
					}
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot start ranging");
		}
	}
	
    public static Context getContext() {
        return appContext;
    }


	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * The screen height is measured before the activity is stored; the argument must be an
	 * Activity because getHasVirtualKey casts it.
	 */
	public static void setCurrentActivity(Activity activity) {
		mScreenHeight = getHasVirtualKey(activity);
		CAPManager.currentActivity = activity;
	}


	public static void setDefaultConfig(CAPContainerOption options) {
		DEFAULT_CONFIG = new SystemConfig(options);
	}

	/**
	 * Throws until setDefaultConfig has been called at least once.
	 */
	public static SystemConfig getDefaultConfig() throws ConfigurationException {
		if (null == DEFAULT_CONFIG) {
			throw new ConfigurationException("option config error");
		} else {
			return DEFAULT_CONFIG;
		}
	}

	/**
	 * 添加一个GlobalSandbox
	 * @param globalSandbox
	 */
	public static void addGlobalSandbox(GlobalSandbox globalSandbox) {
		// Requires a non-null currentActivity, since its hashCode picks the list. Inserting at
		// index 0 keeps the newest first: adding A then B gives [B, A], so getLastGlobalSandbox
		// returns B.
		ArrayList arrayList=ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
		if(arrayList==null){
			arrayList=new ArrayList<GlobalSandbox>();
			ALL_GLOBALSANDBOX.put(currentActivity.hashCode(),arrayList);
		}
		arrayList.add(0,globalSandbox);
	}

	/**
	 * 移除全局globalSandbox对象
	 * @param globalSandbox
	 */
	public static void removeGlobalSandbox(GlobalSandbox globalSandbox) {
		// Without a current activity nothing is removed or released.
		if(currentActivity==null){
			return;
		}
		ArrayList<GlobalSandbox> arrayList=ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
		if(arrayList!=null){
			// release runs whenever the current activity has a list, even if the sandbox was not
			// in it.
			arrayList.remove(globalSandbox);
			globalSandbox.release();
		}
	}

	/**
	 * 获取当前最后一个GloabalSandbox对象
	 * @return
	 */
	public static GlobalSandbox getLastGlobalSandbox(){
		// Returns the most recently added sandbox of the current activity only, or null when there
		// is no activity or its list is empty.
		if(currentActivity==null){
			return null;
		}
		ArrayList<GlobalSandbox> arrayList=ALL_GLOBALSANDBOX.get(currentActivity.hashCode());
		if(arrayList!=null&&arrayList.size()>0){
			return arrayList.get(0);
		}
		return null;
	}



	/**
	 * 在onResume中调用
	 * 
	 * @param activity
	 */
	public static void onResume(Activity activity) {
		// The activity is made current first so that getLastGlobalSandbox reads this activity's
		// list; the foreground event then goes to sandboxes of every activity.
		setCurrentActivity(activity);
		if(getLastGlobalSandbox()!=null&&getLastGlobalSandbox().deviceService!=null){
			getLastGlobalSandbox().deviceService.resumeStatusBarModel();
		}
		OnForegroundOrBackgroundEvent("OnForeground");

		// The shake service is rebuilt when either the instance or its static listener is missing.
		if (shakeService == null || ShakeService.mShakeListener == null) {
			shakeService = new ShakeService(CAPManager.appContext);
		}

	}

    // 初始化监听网络状态变化监听器
    public static void initNetWorkListener() {
        // Registers only once; destroy nulls the receiver, so a later initCAP registers it again.
        if (null == netWorkStateReceiver) {
            netWorkStateReceiver = new NetWorkStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(netWorkStateReceiver, filter);
        }
    }

	/**
	 * 在onStop中调用
	 */
	public static void onStop() {
		// Sends the background event only when no running process named after the package is at
		// foreground importance, so stopping one activity while another of the app stays in front
		// sends nothing.
		if (!isAppOnForeground()) {
			CLog.d(TAG, "The app is on background...");
			OnForegroundOrBackgroundEvent("OnBackground");
		}

	}

	/**
	 * 在onRequest中调用
	 * 
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	public static void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only grantResults[0] is examined, and a null or empty array counts as a denial. Each
		// listener for the code is told once and then dropped; a code with no listeners is
		// ignored.
		if (grantResults == null || grantResults.length == 0
				|| grantResults[0] == PackageManager.PERMISSION_DENIED) {
			SparseArray<PermissionHelper.PermissionHelperListener> permissionHelperListeners = PERMISS_LISTENERS
					.get(requestCode);
			if (permissionHelperListeners != null) {
				for (int i = 0, size = permissionHelperListeners.size(); i < size; i++) {
					permissionHelperListeners.get(i).getPermissionFail(
							requestCode);
				}
				permissionHelperListeners.clear();
				PERMISS_LISTENERS.remove(requestCode);
			}
		} else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			SparseArray<PermissionHelper.PermissionHelperListener> permissionHelperListeners = PERMISS_LISTENERS
					.get(requestCode);
			if (permissionHelperListeners != null) {
				for (int i = 0, size = permissionHelperListeners.size(); i < size; i++) {
					permissionHelperListeners.get(i).getPermissionSuccess(
							requestCode);
				}
				permissionHelperListeners.clear();
				PERMISS_LISTENERS.remove(requestCode);
			}
		}
	}

	public static void addPermissListener(int requestCode,
			PermissionHelper.PermissionHelperListener permissionHelperListener) {
		SparseArray<PermissionHelper.PermissionHelperListener> permissionHelperListeners = PERMISS_LISTENERS
				.get(requestCode);
		if (permissionHelperListeners == null) {
			permissionHelperListeners = new SparseArray<PermissionHelper.PermissionHelperListener>();
			PERMISS_LISTENERS.put(requestCode, permissionHelperListeners);
		}
		// The key is the current size, so listeners added under the same request code land at 0,
		// 1, 2 and are all notified together.
		permissionHelperListeners.put(permissionHelperListeners.size(),
				permissionHelperListener);
	}

	/**
	 * 销毁掉当前Activity的对应的对象
	 */
	public static void destroy() {
		// The network receiver is unregistered on every call, whichever branch follows.
		if (netWorkStateReceiver != null && appContext != null) {
			appContext.unregisterReceiver(netWorkStateReceiver);
			netWorkStateReceiver = null;
		}
		// With at most one activity entry, every sandbox is destroyed and all shared state is
		// reset, including pending permission listeners and currentActivity; otherwise only the
		// current activity's sandboxes are destroyed and its entry removed.
		if (ALL_GLOBALSANDBOX.size() <=1) {
			for(Map.Entry<Integer,ArrayList<GlobalSandbox>> entry : ALL_GLOBALSANDBOX.entrySet()){
                for(GlobalSandbox globalSandbox : entry.getValue()){
					globalSandbox.destroy();
				}
				entry.getValue().clear();
			}
			// This runs before the clear below, and clearing the lists keeps their keys, so with
			// one entry the size is still 1 and the shake service keeps running; it is stopped
			// only when the map was empty on entry.
			if (ALL_GLOBALSANDBOX.size() == 0) {
				if (shakeService != null) {
					shakeService.stop();
					shakeService = null;
				}
			}
			ALL_GLOBALSANDBOX.clear();
			PERMISS_LISTENERS.clear();
			currentActivity = null;
		} else {
			if(currentActivity!=null){
				int hashCode=currentActivity.hashCode();
				ArrayList<GlobalSandbox> arrayList=ALL_GLOBALSANDBOX.get(hashCode);
				if(arrayList!=null){
                    for(GlobalSandbox globalSandbox : arrayList){
						if(globalSandbox!=null){
							globalSandbox.destroy();
						}
					}
					arrayList.clear();
				}
				ALL_GLOBALSANDBOX.remove(hashCode);
			}
		}
	}

	public static void onConfigurationChanged(Configuration newConfig) {
		// The sandbox list is copied on the calling thread before a new thread dispatches from the
		// copy. Landscape sends "left", portrait sends "portrait", and any other orientation sends
		// nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横向
			final List<GlobalSandbox> sandboxes = snapshotSandboxes();
			new Thread() {
				@Override
				public void run() {

					WillRotateDirectionEvent event = new WillRotateDirectionEvent(
							"left");

					for(GlobalSandbox globalSandbox : sandboxes){
						if(globalSandbox!=null){
							globalSandbox.dispatchEvent(event);
						}
					}

				};

			}.start();





		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// 竖向
			final List<GlobalSandbox> sandboxes = snapshotSandboxes();
			new Thread() {
				@Override
				public void run() {

					WillRotateDirectionEvent event = new WillRotateDirectionEvent(
							"portrait");

					for(GlobalSandbox globalSandbox : sandboxes){
						if(globalSandbox!=null){
							globalSandbox.dispatchEvent(event);
						}
					}

				};

			}.start();

		}
	}

	/**
	 * Called with "OnForeground" from onResume and "OnBackground" from onStop.
	 */
	public static void OnForegroundOrBackgroundEvent(String type) {
		HandleAppProcessesEvent event = new HandleAppProcessesEvent(type);
		sendEvent(event);
	}

	/**
	 * 发送event事件
	 * 
	 * @param event
	 */
	public static void sendEvent(final BroadcastEvent event) {
		// Copying before handing off to ThreadPool.executeBack means the background loop never
		// iterates the live lists, which other calls here change.
		final List<GlobalSandbox> sandboxes = snapshotSandboxes();
		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {
                for(GlobalSandbox globalSandbox : sandboxes){
                    if(globalSandbox!=null){
                        globalSandbox.dispatchEvent(event);
                    }
                }
			}
		});
	}

	/**
	 * Flattens the lists of every activity into a new list, in HashMap order and newest first
	 * within each list; entries may be null, which every caller skips.
	 */
	private static List<GlobalSandbox> snapshotSandboxes() {
		List<GlobalSandbox> list = new ArrayList<GlobalSandbox>();
		for (ArrayList<GlobalSandbox> sandboxes : ALL_GLOBALSANDBOX.values()) {
			list.addAll(sandboxes);
		}
		return list;
	}

	/**
	 * Returns false when appContext is unset or the system returns no process list.
	 */
	public static boolean isAppOnForeground() {
		if(CAPManager.appContext==null){
			return false;
		}
		ActivityManager activityManager = (ActivityManager) CAPManager.appContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = CAPManager.appContext.getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 检查主线程
	 * 
	 * @return
	 */
	public static boolean isMainThread() {
		// True only when the calling thread's looper is the main looper.
		return (Looper.myLooper() == Looper.getMainLooper()) ? true : false;
	}

	public static void alert(final String title, final String message,
			final String cancel) {

		// The dialog is built on the UI thread against the current activity; cancel is the label
		// of its only button, which just dismisses it.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getCurrentActivity());
				// The created dialog is discarded; setCancelable still applies to the builder, so
				// the dialog that show() builds later cannot be cancelled.
				alertDialogBuilder.setCancelable(false).create();
				alertDialogBuilder.setTitle(title);
				alertDialogBuilder.setMessage(message);
				alertDialogBuilder.setPositiveButton(cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				// A failure to show, for instance on a finishing activity, is printed and
				// swallowed.
				try {
					alertDialogBuilder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns true when the runnable ran synchronously or was null, and false when it was posted
	 * to the current activity. A posted runnable is not run if appContext or the current activity
	 * is null.
	 */
	public static boolean runOnUiThread(Runnable runnable) {
		if (runnable == null) {
			return true;
		} else if (isMainThread()) {
			// Exceptions from the runnable are logged and swallowed here as well as in the posted
			// path, so callers never see them.
			try {
				runnable.run();
			} catch (Exception e) {
				Log.e(TAG, "isMainThread runOnUiThread " + e.toString());
				e.printStackTrace();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(baos);
				e.printStackTrace(ps);
			}

			return true;
		}

		final Activity activity = getCurrentActivity();
		// Off the main thread the runnable is posted through the current activity; false is
		// returned whether or not it was posted.
		if (getContext() != null && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						runnable.run();
					} catch (Exception e) {
						Log.e(TAG, "rootActivity runOnUiThread " + e.toString());
						e.printStackTrace();
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						PrintStream ps = new PrintStream(baos);
						e.printStackTrace(ps);
					}
				}
			});
		}

		return false;
	}
	
	public static void startActivity(Intent intent) {
		// Requires a current activity.
		getCurrentActivity().startActivity(intent);
	}
	
	
	public static Resources getResources(){
		return appContext.getResources();
	}
	public static String getString(String name){
		// Looks the string up by resource name in the application package; an unknown name gives
		// id 0 and the method returns an empty string.
		int resId = getResources().getIdentifier(name,"string",appContext.getPackageName()); 
		if (resId == 0) {
		    return "";
		}
		return appContext.getString(resId);
	}
	public static void showToast(int resId){
		if(getCurrentActivity()!=null){
			Toast.makeText(getCurrentActivity(), appContext.getString(resId), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Does nothing without a current activity. The dialog cannot be cancelled, is titled "Error",
	 * and its button, labelled by the resource runtime_error_alert_lable_sure, calls clickListener
	 * with a null view.
	 */
	public static void showDialog(final View.OnClickListener clickListener,int resId){
		if(getCurrentActivity()==null){
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
		builder.setCancelable(false).create();
		builder.setTitle("Error");
		builder.setMessage(appContext.getString(resId));
		builder.setPositiveButton(getString("runtime_error_alert_lable_sure"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clickListener.onClick(null);
			}
		});
		builder.show();
	}
	
	public static String getString(String key,Object[] params){
		// Resolves the resource by name, then formats it with params through Context.getString.
		int resId = getResources().getIdentifier(key,"string",appContext.getPackageName()); 
		return appContext.getString(resId,params);
	}

	// 根据应用可用内存计算缓存的大小
	public static int getBitmapCacheSize() {
		int memCacheSize = 0;

		ActivityManager am = (ActivityManager) getContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		// 每个Android应用程序可以使用内存数
		int mLargeMemoryClass = am.getMemoryClass();
		// 给缓存分配2/3内存
		memCacheSize = (mLargeMemoryClass) * 2 / 3 * 1024 * 1024;

		return memCacheSize;
	}

	/**
	 * 獲取當前屏幕尺寸(全面屏需要考虑虚拟键的高度)
	 * @param
	 * @return
	 */
	public static int getScreenHeight(){
		return mScreenHeight;
	}


	/**
	 * 获取屏幕真实尺寸(包含虚拟键)的长边
	 * @param context
	 * @return 屏幕长边的像素数
	 */
	public static int getHasVirtualKey(Context context) {
		int dpi = 0;
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();

		try {
			if(Build.VERSION.SDK_INT >=17){
				display.getRealMetrics(dm);
			}
			else {
				@SuppressWarnings("rawtypes")
				Class c = Class.forName("android.view.Display");
				@SuppressWarnings("unchecked")
				Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
				method.invoke(display, dm);
			}
			dpi = dm.widthPixels>dm.heightPixels?dm.widthPixels:dm.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dpi;
	}

	public static boolean isIsHiddenNav() {
		return isHiddenNav;
	}

	public static void setIsHiddenNav(boolean isHiddenNav) {
		CAPManager.isHiddenNav = isHiddenNav;
	}

}

/*
 * Launch activity that brings up the Lua runtime. It passes the proxy and DNS settings to the
 * native layer and shows a splash screen. It then reads app.properties into a SystemConfig and
 * starts RuntimeContext, with itself as the listener. In debug-runtime mode the start waits until
 * the user has picked an environment and decided whether to wipe its storage. RuntimeContext calls
 * back onInitialize to register services and run the subclass hooks, and onSystemStart to hand
 * over to the page container activity. The shared static isfinish flag lets onDestroy skip a
 * second finish.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.IService;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_ContactsServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_DocumentPreviewServiceImpl;
import com.hp.eos.android.service.LUA_EmailServiceImpl;
import com.hp.eos.android.service.LUA_FileService;
import com.hp.eos.android.service.LUA_ImageServiceImpl;
import com.hp.eos.android.service.LUA_LocalNotificationService;
import com.hp.eos.android.service.LUA_LocationServiceImpl;
import com.hp.eos.android.service.LUA_MP3Service;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.android.service.LUA_PresentationService;
import com.hp.eos.android.service.LUA_ZBarService;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class BootstrapActivity extends Activity implements RuntimeContext.RuntimeContextListener, RuntimeContext.InitializeListener,ProgressMonitor {
	private static final String TAG = BootstrapActivity.class.getSimpleName();
	public Dialog dialog;
	/**
	 * Static, so it is shared by every instance. It is set in finish() and never cleared here.
	 */
	static boolean isfinish=false; //判断activity是否结束

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// set proxy
		String proxyHost = System.getProperty("http.proxyHost");
		String proxyPort = System.getProperty("http.proxyPort");
		// A missing port becomes 0. A non-numeric port throws here, before super.onCreate runs.
		LuaState.setProxy(proxyHost, proxyPort == null ? 0 : Integer.parseInt(proxyPort));
		
		// set custom dns servers
		try {
			// Reads the hidden system properties through reflection. Empty and repeated values are
			// dropped and order is kept, so if dns1 and dns2 are the same address only one entry
			// is passed. Any reflection failure is printed and the DNS list is left unset.
			Class cls = Class.forName("android.os.SystemProperties");
			Method methodGet = cls.getMethod("get", String.class);
			ArrayList<String> servers = new ArrayList<String>();
			for (String name : new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"}) {
				String value = (String)methodGet.invoke(null, name);
				if (value != null && !"".equals(value) && !servers.contains(value))
					servers.add(value);
			}
			if (servers.size() > 0) {
				LuaState.setDNSServers(StringUtils.join(servers, ","));
			}
        } catch (Exception e1) {
        	e1.printStackTrace();
        }
		
		super.onCreate(savedInstanceState);
		// If a root activity already exists, this second bootstrap closes at once, so the runtime
		// is not started twice.
		if (RuntimeContext.getRootActivity() != null) {
			finish();
			return;
		}
		
		beginInitEnv();
		
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RuntimeContext.setCurrentActivity(this);
		RuntimeContext.init(this.getApplicationContext());
		
		int orientation = getResources().getConfiguration().orientation;
		SystemConfig.DEFAULT_CONFIG_ORIENTATION = orientation;
        getWindow().setFormat(PixelFormat.RGB_565);

        RelativeLayout container = new RelativeLayout(this);
		setContentView(container);
		setBackground(container);
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}

		SystemConfig systemConfig = null;
		// A load failure shows the error dialog and returns before the listener is added. A null
		// result means debug mode, where the start is triggered from the environment dialog
		// instead.
		try {
			systemConfig = loadSystemConfig(getAssets());
		} catch (InitializeException e) {
			onInitializeException(e);
			return;
		}
		// Added before start so that onSystemStart and onSystemStop reach this activity.
		RuntimeContext.addListener(this);
		if (systemConfig != null) {
			RuntimeContext.start(this.getApplicationContext(), this, this);
		}
		batteryLevel();
	}
    
	public void beginInitEnv()
	{
	
	}
	

	BroadcastReceiver batteryLevelReceiver;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of back is consumed, so back cannot close the splash during
		// startup. Repeated presses go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns a config for "default" in normal mode. With runtime=on it returns null after showing
	 * a choice. For example, runtime.test=Test with no runtime.default gives the choices
	 * ["default=Default", "test=Test"]. The order of the loop entries follows the Properties key
	 * order, not the file order. A bare "runtime." key is skipped because its name is empty.
	 */
	private SystemConfig loadSystemConfig(AssetManager assets) throws InitializeException {
		Properties props = new Properties();;
		InputStream in = null;
		try {
			in = assets.open("app.properties");
			props.load(in);
		} catch (Exception e) {
			Log.e(TAG, "Unable to load the SystemConfig from the app.properties.", e);
			// Every read or parse failure is turned into an InitializeException with a localized
			// message, and the stream is still closed.
			throw new InitializeException(RuntimeContext.getString("boot_error_property_notfound"));
		} finally {
			IOUtils.closeQuietly(in);
		}
		
		boolean isDebugRuntime = props.getProperty("runtime", "off").equals("on");
		if (isDebugRuntime) {
			final List<String> envs = new ArrayList<String>();
			if (!props.containsKey("runtime.default")) {
				envs.add("default=Default");
			}
			for (Object key : props.keySet()) {
				String propKey = (String)key;
				if (propKey.startsWith("runtime.")) {
					String env = propKey.substring("runtime.".length());
					if (StringUtils.isNotEmpty(env)) {
						envs.add(env + "=" + props.getProperty(propKey));
					}
				}
			}
			final Properties properties = props;
			askForEnv(properties, envs);
		} else {
			return SystemConfig.load("default", props);
		}
		return null;
	}
	
	/**
	 * Shows one button per "name=label" entry, with the label as its text. A click loads the
	 * config for that name and then asks whether to clear storage. Both answers start the runtime,
	 * but "sure" first deletes the environment's storage home. Neither dialog can be cancelled, so
	 * a choice is required.
	 */
	public void askForEnv(final Properties properties, final List<String> envs)
	{
		dialog = new Dialog(this);
		dialog.setTitle(RuntimeContext.getString("boot_dialog_choise_title"));
		LinearLayout radioLayout = new LinearLayout(this);
		radioLayout.setPadding(10, 10, 10, 10);
		radioLayout.setOrientation(LinearLayout.VERTICAL);
		radioLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		for (final String env : envs) {
			Button runtimeButton = new Button(this);
			runtimeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			runtimeButton.setText(StringUtils.substringAfter(env, "="));
			runtimeButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					SystemConfig config = null;
					try {
						config = SystemConfig.load(StringUtils.substringBefore(env, "="), properties);
					} catch (InitializeException e) {
						// A config that fails to load shows the fatal error dialog, and the
						// runtime is not started.
						onInitializeException(e);
						return ;
					}
					final SystemConfig config2 = config;
					
					final DialogInterface.OnClickListener doStart = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RuntimeContext.start(BootstrapActivity.this.getApplicationContext(), BootstrapActivity.this, BootstrapActivity.this);
						}
					};

					AlertDialog networdSet = new AlertDialog.Builder(BootstrapActivity.this)
					.setTitle(RuntimeContext.getString("boot_dialog_clean_title"))
					.setPositiveButton(RuntimeContext.getString("boot_dialog_clean_lable_sure"), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// The storage home is resolved where the sandbox keeps it, and
									// deleted before starting; a failed delete still starts.
									File rootBase = RuntimeContext.getRootFile(BootstrapActivity.this, config2);
									File root = new File(rootBase, config2.getStorageHome());
									try {
										FileUtils.deleteDirectory(root);
									} catch (IOException e) {
									}
									doStart.onClick(dialog,  which);
								}
							})
					.setNegativeButton(RuntimeContext.getString("boot_dialog_clean_lable_cancel"), doStart)
					.create();
					networdSet.setCancelable(false);
					
					// The environment chooser is closed before the confirmation opens, so only one
					// dialog shows at a time.
					dialog.dismiss();
					networdSet.show();
				}
			});
			radioLayout.addView(runtimeButton);
		}
		dialog.setContentView(radioLayout);
		dialog.setCancelable(false);
		dialog.show();
	}
	
	protected void setBackground(RelativeLayout container)
	{
		// Drawables are looked up by name in the app's own package, so each app build supplies its
		// own splash and logo. A missing name yields id 0.
		container.setBackgroundResource(getResources().getIdentifier("splash", "drawable", getPackageName()));
		ImageView logo = new ImageView(container.getContext());
		logo.setBackgroundResource(getResources().getIdentifier("logo", "drawable", getPackageName()));
		RelativeLayout.LayoutParams logoParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams labelPara = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		labelPara.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	/**
	 * Runs in this order: build the global sandbox, run the environment hook, register the
	 * built-in services by name, optionally register WeChat, then run the widget, global-service
	 * and resource hooks. The built-in services are registered before the subclass hooks run.
	 */
	public void onInitialize() throws InitializeException {
		GlobalSandbox sandbox = GlobalSandbox.sandbox();
		initialEnvironment(sandbox);
		
		ESRegistry.getInstance().registerService("documentpreview", LUA_DocumentPreviewServiceImpl.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("location", LUA_LocationServiceImpl.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("email", LUA_EmailServiceImpl.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("contacts", LUA_ContactsServiceImpl.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("photo", LUA_PhotoServiceImpl.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("image", LUA_ImageServiceImpl.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("file", LUA_FileService.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("localnotification", LUA_LocalNotificationService.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("screen", LUA_PresentationService.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("beacon", LUA_BeaconService.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("zbar", LUA_ZBarService.class, this.getApplicationContext());
		ESRegistry.getInstance().registerService("mp3", LUA_MP3Service.class, this.getApplicationContext());
		
		String wxid = getWeixinID();
		if (wxid != null) {
			try {
				// Loaded by name so the class does not have to be on the classpath. If it is
				// absent, the error is printed and startup continues without the "weixin" service.
				Class<IService> weixinServiceCls = (Class<IService>) Class.forName("com.hp.eos.android.service.LUA_WeixinService");
				ESRegistry.getInstance().registerService("weixin", weixinServiceCls, this.getApplicationContext(), wxid);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		registerWidgets();
		registerGlobalServices(sandbox);
		installResources();
	}
	
	protected String getWeixinID() {
		return null;
	}
	
	protected void initialEnvironment(GlobalSandbox sandbox) throws InitializeException{}
	
	protected void registerWidgets() throws InitializeException{
	}
	
	protected void registerGlobalServices(GlobalSandbox sandbox) throws InitializeException {
		SystemConfig config = SystemConfig.CURRENT;
	}

	protected void installResources() throws InitializeException {}

	public void onInitializeException(InitializeException exception) {
		final String message = exception.getLocalizedMessage();
		// Posted to the UI thread because this may be called from outside it. Pressing OK finishes
		// the activity and ends the process.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(BootstrapActivity.this);
				alert.setCancelable(false).create();
				alert.setTitle("Error");
				alert.setMessage(message);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BootstrapActivity.this.finish();
						System.exit(0);
					}
				});
				alert.show();
			}});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards permission results to CAPManager after the superclass has handled them.
		CAPManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void beforeInstallBuiltInApps() {}

	public void afterInstallBuiltInApps() {}

	public void onSystemStart() {
		// The listener is removed before the hand-over, so later runtime events do not reach this
		// finished activity.
		RuntimeContext.removeListener(this);
		runOnUiThread(new Runnable() {
			public void run() { startActivity(); }
		});
	}
	
	/**
	 * Reuses the launching intent and only changes its target class, so the original extras and
	 * data reach the page activity. This activity finishes, and a no-animation transition is
	 * looked up by name.
	 */
	public void startActivity() {
		Intent intent = this.getIntent();
		intent.setClass(this, getPageActivity());
		startActivity(intent);
		this.finish();
		overridePendingTransition(getResources().getIdentifier("eos_no_animation", "anim", getPackageName()),
				getResources().getIdentifier("eos_no_animation", "anim", getPackageName()));
	}

	/**
	 * Closes any open environment dialog, finishes, and ends the whole process.
	 */
	public void onSystemStop() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		this.finish();
		System.exit(0);
	}
	
	/**
	 * Override point for the activity class that hosts pages after startup.
	 */
	protected Class<? extends PageContainerActivity> getPageActivity() {
		return PageContainerActivity.class;
	}

	/**
	 * The ProgressMonitor callbacks do nothing here, and perform always reports 0.
	 */
	public void init(long maxValue) {}
	public void init(long maxValue, long initValue) {}

	public long perform(long value) {return 0;}
	public void done() {}
	public void cancel() {}
	
	@Override
	protected void onDestroy() {	
		// Dismissing the dialog before destruction avoids leaking its window.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
		if (!isfinish) {
			finish(); 
		}
		
	}
	@Override
	public void finish() {
		isfinish = true;
		super.finish();
	}
	
	/**
	 * Takes a single battery reading as a percentage. For example, level 45 with scale 50 gives
	 * 90. A missing level or a scale of 0 or less leaves -1. The value is stored as a string for
	 * the device-info service.
	 */
	private void batteryLevel() {  
	     batteryLevelReceiver = new BroadcastReceiver() {  
	         public void onReceive(Context context, Intent intent) { 
	             // Unregisters on the first broadcast, so only one reading is taken.
	             context.unregisterReceiver(this);  
	             int rawlevel = intent.getIntExtra("level", -1);  
	             int scale = intent.getIntExtra("scale", -1);  
	             int level = -1;  
	             if (rawlevel >= 0 && scale > 0) {  
	                 level = (rawlevel * 100) / scale;  
	             }  
	             LUA_DeviceInfoService.batteryLevel =""+level;
	         }  
	     };  
	     IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
	     registerReceiver(batteryLevelReceiver, batteryLevelFilter);  
	}
}

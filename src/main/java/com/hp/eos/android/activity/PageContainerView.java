/*
 * Hosts the page stack of a Lua-driven app inside a RelativeLayout-based root view and boots it
 * once the view is first laid out. setOption stores the container option and defers initFrameWork
 * to the first global layout pass. initFrameWork configures proxy and DNS for LuaState, builds the
 * GlobalSandbox, page controller and install controller, then either starts the sandbox directly
 * or asks the install controller to pick a runtime environment. The sandbox later calls back
 * through the implemented interfaces: getRootFile for storage, boot for the first application id,
 * initLuaPages to show the first page, and onSystemStop to tear everything down. The hosting
 * context must be a FragmentActivity, because it is cast to Activity and FragmentActivity.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.conf.CAPContainerOption;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.ConfigurationException;
import com.hp.eos.android.conf.Storage;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.data.AppContext;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.view.RootLayout;
import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class PageContainerView extends RootLayout implements GlobalSandbox.GlobalRootPath,InstallControllCallBack,SizeManager{

	public PageController pageContainer;
	public InstallController bootstrapController;
	public boolean isDestory;
	
	public boolean hasActionBar = true;

	public PageContainerView(Context context) {
		super(context);
	}

	public PageContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	 private CAPContainerOption option;

	public void setOption(CAPContainerOption option) {
		this.option=option;
		CAPManager.setDefaultConfig(option);
		// A one-shot layout listener defers initFrameWork until the view has been laid out, so
		// width and height read later in initLuaPages are real. The isFirst flag stops a second
		// run if another layout pass fires before the listener is removed.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean isFirst = true;

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (isFirst) {
					isFirst = false;
					initFrameWork();
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	public void setHasActionBar(boolean hasActionBar) {
		this.hasActionBar = hasActionBar;
	}

    public static String intToIp(int i) {

        return (i & 0xFF)  +"."      +
                ((i >> 8 ) & 0xFF) +"."   +
                ((i >> 16 ) & 0xFF)+"."   +
                ((i >> 24 ) & 0xFF) ;
    }
	 /**
	  * Walks a directory tree depth-first, printing each directory on entry and each file with a
	  * "1" prefix.
	  */
	 public void getLibsInfo(File f) {
		 System.out.println("file====="+f.getAbsolutePath());
         File[] ss = f.listFiles();
         int count = ss.length;
         for (int i = 0; i < count; i++) {
                 File p = ss[i];
                 if (p.isDirectory()) {
                         getLibsInfo(p);
                         
                 } else {
                	 System.out.println("file====="+"1" +p.getAbsolutePath());
                 }
         }

 }
	public  void initFrameWork(){
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        // An unset http.proxyPort becomes port 0; proxyHost is passed as read, even when null.
        LuaState.setProxy(proxyHost, proxyPort==null?0:Integer.parseInt(proxyPort));


        try{
            List<String> ips=new ArrayList<String>();


            WifiManager my = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if(my!=null){
                DhcpInfo d = my.getDhcpInfo();
                if(!"0.0.0.0".equals(intToIp(d.dns1)))
                {
                    ips.add(intToIp(d.dns1));
                    ips.add(intToIp(d.dns2));
                }
            }
            ips.add("114.114.114.114");
            ips.add("8.8.8.8");
            if(ips.size()>0)
                LuaState.setDNSServers(StringUtils.join(ips,","));
            if(ips.size()>0)
                LuaState.setDNSServers(StringUtils.join(ips,","));
        }
        catch(Exception e){
            e.printStackTrace();
        }
		setBackground(this);
		beginInitEnv();
		CAPManager.setCurrentActivity((Activity)getContext());

		globalSandbox =new GlobalSandbox(getContext(),this);
		globalSandbox.setHasActionBar(hasActionBar);
		pageContainer = new PageControllerImpl(((FragmentActivity)getContext()).getSupportFragmentManager(),globalSandbox,getId(),this);
		bootstrapController=new InstallController(getContext(),globalSandbox,this);
		SystemConfig d=null;
		try {
			d =(SystemConfig) CAPManager.getDefaultConfig();
		} catch (ConfigurationException e1) {
			e1.printStackTrace();
		}
		// With an option whose runtime is not a suffix of "on" (for example "off"), the default
		// config is started at once and the battery level is sampled; otherwise the runtime
		// selection below runs.
		if(option!=null&&!"on".endsWith(option.runtime)){//直接运行

			if(d!=null) {
				globalSandbox.setConfig(d);
				globalSandbox.start(pageContainer, bootstrapController);
			}

			batteryLevel();

			return;
		}

		Properties s= d.getProperties();
        List<String> args=new ArrayList<String>();
        // A "default=Default" entry comes first unless the config already defines runtime.default.
        if(!s.containsKey("runtime.default")){
		args.add("default=Default");
        }
		for(Object key:s.keySet()){
            String name=(String)key;
            // Each "runtime.X" property becomes an "X=value" argument, with the 8-character prefix
            // removed; for example runtime.beta=Beta gives "beta=Beta". A bare "runtime." key is
            // skipped.
            if(name.startsWith("runtime.")){
                name=name.substring(8);
                if(StringUtils.isNotEmpty(name)){
                    args.add(name+"="+s.getProperty((String)key));
                }
            }
        }
        bootstrapController.askForEnv(s, args, this,pageContainer,bootstrapController);
	}


	protected void setBackground(RelativeLayout pageContainer) {
		// Drawables are looked up by the names "splash" and "logo" in the app's own package.
		pageContainer.setBackgroundResource(getResources().getIdentifier("splash", "drawable", getContext().getPackageName()));
		ImageView logo = new ImageView(pageContainer.getContext());
		logo.setBackgroundResource(getResources().getIdentifier("logo", "drawable", getContext().getPackageName()));
		RelativeLayout.LayoutParams centerRule = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		centerRule.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams logoRule = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		logoRule.addRule(RelativeLayout.CENTER_HORIZONTAL);
	}

	BroadcastReceiver batteryLevelReceiver;
	private void batteryLevel() {
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself on its first broadcast, so the level is sampled
				// once per call.
				context.unregisterReceiver(this);
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					// Scales the raw level to a percentage with integer division; rawlevel 45 and
					// scale 200 give 22. Missing or invalid extras leave -1.
					level = rawlevel * 100 / scale;
				}
				LUA_DeviceInfoService.batteryLevel=""+level;
			}
		};
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		getContext().registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}
	@Override
	public File getRootFile() {
		SystemConfig config = globalSandbox.config;

		// The cache key joins the app version and storage home, so a changed version or home
		// starts a fresh search instead of reusing an old directory.
		String key = "current_version_root_path_key"+config.getAppVersion() + config.getStorageHome();
		String path = PerfHelper.getStringData(key);
		if (!StringUtils.isEmpty(path)) {
			File sdCardDir = new File(path);
			if (sdCardDir.exists() && sdCardDir.canWrite())
				return sdCardDir;
		}
		// The minimum is configured in megabytes; 50 becomes 52,428,800 bytes.
		long storageLimt = config.getStorageMinLimit() * 1048576L;
		File selectedFile = null;
		File filesDir = getContext().getExternalFilesDir("");
		if (SystemConfig.isDebug)
			filesDir = Environment.getExternalStorageDirectory();
		ArrayList<String> sdCardPaths = DeviceServiceImpl.getExtSDCardPaths();
		// The internal files directory is tried first when no SD card path is known, external
		// storage is missing or not mounted, or the config does not ask for SDCARD; it wins
		// outright if it has more free space than the minimum.
		if (sdCardPaths == null || sdCardPaths.size() == 0 || filesDir == null
				|| !Environment.getExternalStorageState().equals("mounted") || !filesDir.exists()||config.getStorage()!=Storage.SDCARD) {
			selectedFile = getContext().getFilesDir();
			Map<String, Object> fileInfo = DeviceServiceImpl.getFileInfo(selectedFile);
			if(fileInfo!=null&&fileInfo.containsKey("freeSpace")){
				long freeSpace = (Long) (fileInfo.get("freeSpace"));
			    if (freeSpace > storageLimt) return selectedFile;
			}
			if (sdCardPaths == null || filesDir == null)
				return selectedFile;
		}
		int count = sdCardPaths.size();
		for (int i = 0; i < count; i++) {
			String tempStr = sdCardPaths.get(i);
			File tempFile = new File(tempStr);
			if (tempFile.isDirectory() && tempFile.canWrite()) {
				// The first loop only looks at the first writable SD root that contains the app's
				// external files directory; if that root has enough space the files directory
				// itself is returned, and either way the loop stops there.
				if (!filesDir.getAbsolutePath().startsWith(tempFile.getAbsolutePath()))
					continue;
				Map<String, Object> fileInfo = DeviceServiceImpl.getFileInfo(tempFile);
				if (fileInfo != null && fileInfo.containsKey("freeSpace")) {
					long freeSpace = (Long) (fileInfo.get("freeSpace"));
					if (freeSpace > storageLimt)
						return filesDir;
				}
				break;
			}
		}
		// The second loop falls back to any other writable SD root not containing the files
		// directory, returning the first with enough free space.
		for (int i = 0; i < count; i++) {
			String tempStr = sdCardPaths.get(i);
			File tempFile = new File(tempStr);
			if ( tempFile.isDirectory() && tempFile.canWrite()) {
				if (filesDir.getAbsolutePath().startsWith(tempFile.getAbsolutePath()))
					continue;
				Map<String, Object> fileInfo = DeviceServiceImpl.getFileInfo(tempFile);
				if (fileInfo==null||!fileInfo.containsKey("freeSpace")) continue;
				long freeSpace = (Long) (fileInfo.get("freeSpace"));
				if (freeSpace > storageLimt)
					return tempFile;
			}
		}
		// With no candidate meeting the minimum, the internal directory is returned if it was
		// chosen above, else the external files directory.
		return selectedFile == null ? filesDir : selectedFile;

	}
	@Override
	public void dealInitializeException() {
	}

	@Override
	public void initialEnvironment(GlobalSandbox globalContext) throws InitializeException {
	}

	@Override
	public void installResources() throws InitializeException {
	}

	@Override
	public void registerGlobalServices(GlobalSandbox globalSandbox) throws InitializeException {
	}

	@Override
	public void registerWidgets() throws InitializeException {
	}

	@Override
	public String boot() {
		// Without a config the first application id is "Bootstrap".
		if(globalSandbox.config==null) return "Bootstrap";
		return globalSandbox.config.getAppBootstrap();
	}

	@Override
	public void initLuaPages() {
		
		ThreadPool.executeBack(new Runnable() {

			@Override
			public void run() {
				// The .tempApp directory under the sandbox root is deleted on a background thread
				// so startup is not blocked by file I/O.
				File file = new File(globalSandbox.getRoot(), "/.tempApp");
				if (file.exists()) {
					try {
						FileUtils.deleteDirectory(file);
					} catch (Exception eee) {
						eee.printStackTrace();
					}

				}
			}
		});


		((Activity)getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		//此处是打开应用进行推送消息的获取
		final Object value = ((Activity)getContext()).getIntent().getSerializableExtra("body");
    	if (value != null) {
    		// A launch intent carrying a "body" extra is kept in the sandbox as notification_data
    		// and also dispatched as a push event on its own thread.
    		globalSandbox.put("notification_data", value);
        	Thread t = new Thread() {
        		@Override
        		public void run() {
        			PushNotificationEvent event = new PushNotificationEvent(String.valueOf(value));
        			globalSandbox.dispatchEvent(event);        			
        		}
        	}; 
        	t.start();
    	}
		new ESize(getWidth(), getHeight());
		globalSandbox.dialogService.initDialogService(this,this);
		// The first page is pushed only after the dialog service is bound to this view.
		bootApp();
		CAPManager.OnForegroundOrBackgroundEvent("OnForeground");
	}

	public void bootApp() {
		// The boot action names the application returned by boot() and starts with an empty data
		// map.
		Action action = new Action();
		action.setApplicationId(boot());
		action.setAppContext(new AppContext(new HashMap<String,Object>()));
		pageContainer.push(action);
	}

	@Override
	public void onSystemStop() {
		destory();
	}

	public boolean isDestroy() {
		return isDestory;
	}

	public void destory() {
		// Repeated calls are ignored once destroyed; the flag and the nulled controllers are set
		// even if detaching or destroying the sandbox throws.
		if(isDestory) return;
		try{
		ViewGroup pareGroup = (ViewGroup) getParent();
		if(pareGroup!=null) pareGroup.removeView(this);
		globalSandbox.destroy();
		}catch(Exception e){
			e.printStackTrace();
		}
		isDestory = true;
		pageContainer=null;
		bootstrapController=null;

	}

	@Override
	public String getWeixinID() {
		return null;
	}
	
	ESize currentSize;
	@Override
	public ESize getSize () {
		if(currentSize != null) {
			// Orientation 2 is landscape, where the stored width and height take the view's height
			// and width swapped. The first call only records the current size unswapped; later
			// calls refresh the same object.
			if(2 == getResources().getConfiguration().orientation) {//ORIENTATION_LANDSCAPE
				currentSize.width = getHeight();
				currentSize.height = getWidth();	
			} else {
				currentSize.width = getWidth();
				currentSize.height = getHeight();
			}
			return currentSize;		
		} else {
			currentSize = new ESize(getWidth(), getHeight());
			return currentSize;
		}
	}
	/**
	 * Hook run after the splash background is set and before the sandbox is created; empty here,
	 * for subclasses to override.
	 */
	public void beginInitEnv(){};
}

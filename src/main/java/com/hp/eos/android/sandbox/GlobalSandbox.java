/*
 * Builds and runs the global sandbox that hosts mobility apps. start() works on a background
 * thread: it calls the install controller hooks and createSandbox(), which lays out a
 * per-screen-width storage root, publishes reserved properties, and creates the system database,
 * services and preinstalled-package manager. Once phone permission is granted, installation runs
 * on a ThreadPool thread and registered listeners get onSystemStart. App folders under appsRoot
 * are read through localized manifests into MobilityAppRegistry, which holds the AppSandbox
 * instances. createSandbox() must run before any scan, lookup or install method, because it
 * creates the folders and the registry.
 */
package com.hp.eos.android.sandbox;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.hp.eos.android.R;
import com.hp.eos.android.activity.InstallController;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.database.SystemDatabaseImpl;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.app.ManifestVersionMapping;
import com.hp.eos.android.sandbox.app.MobilityAppRegistry;
import com.hp.eos.android.service.AppSwitchService;
import com.hp.eos.android.service.AppSwitchServiceImpl;
import com.hp.eos.android.service.BaseService;
import com.hp.eos.android.service.BaseServiceImpl;
import com.hp.eos.android.service.CacheImageDBService;
import com.hp.eos.android.service.CameraService;
import com.hp.eos.android.service.CameraServiceImpl;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.service.DeviceServiceImpl;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.HttpService;
import com.hp.eos.android.service.HttpServiceImpl;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.android.service.NetworkService;
import com.hp.eos.android.service.NetworkServiceImpl;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.service.dialog.DialogServiceImpl;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.ThreadPool;
import com.hp.eos.android.utils.ZipUtil;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.luajava.LuaState;
import com.hp.eos.prepkg.reader.PrepkgFileManager;
import com.hp.eos.prepkg.reader.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

public class GlobalSandbox extends DefaultSandbox implements GlobalSandboxDelegate {

	private static final String TAG = GlobalSandbox.class.getSimpleName();

	/**
	 * Directories in appsRoot whose names start with this prefix are skipped by scanApps, so
	 * folders named this way are never registered as apps.
	 */
	public final static String TEMP_FOLDER_PREFIX="!"; 
	
	/**
	 * Set in createSandbox: rootBase comes from globalPath, and root is
	 * rootBase/storageHome/widthPixels; apps, data and tmp folders sit under root.
	 */
	private File rootBase;
	private File root;
	private File appsRoot;
	private File dataRoot;
	private File tempRoot;
	
	/**
	 * Read by addListener to decide whether a new listener is called back at once; set to true
	 * only after installController.install() returns.
	 */
	private boolean started;

	/**
	 * Stays null until createSandbox runs, so every app lookup and scan depends on createSandbox
	 * having run.
	 */
	private MobilityAppRegistry registry;
	
	/**
	 * 用于保存临时图片的数据库
	 */
	public CacheImageDBService cacheImageDBService;
	/**
	 * 在页面切换时，进行页面上相应功能的处理
	 */
	public AppSwitchService appSwitchService;
	/**
	 * 页面间的跳转用到的service
	 */
	public PageController pageContainer;
	/**
	 * Native调用需要用到的一些Service
	 */
	public NativeActivityService nativeActivityService;
	/**
	 * 基本的功能service
	 */
	public BaseService baseService;
	/**
	 * 有关网络的service
	 */
	public NetworkService networkService;
	/**
	 * 拍照用到的service
	 */
	public CameraService cameraService;
	/**
	 * http请求用到的service
	 */
	public HttpService httpService;
	/**
	 * 弹出框用到的service
	 */
	public DialogService dialogService;
	/**
	 * 手机机型及操作系统版本的service
	 */
	public DeviceService deviceService;
	
	/**
	 * Filled lazily by getESRegistry; destroy() only calls destroyServices when it has been
	 * fetched.
	 */
	private ESRegistry mESRegistry;
	
	/**
	 * Defaults to 320 unless setBaselineWidth changes it.
	 */
	public int baselineWidth=320;
	
	/**
	 * start() iterates over a copy of this list, so a listener may add or remove listeners inside
	 * onSystemStart; destroy() iterates it directly and then clears it.
	 */
	private final List<RuntimeContextListener> allListener = new ArrayList<RuntimeContextListener>(6);

	public SystemConfig config;

	/**
	 * 用来管理本地预装应用的一个类
	 */
	public PrepkgFileManager prepkgFileManager;

	/**
	 * 存放的本地预装包的地址的字段
	 */
	public String preInstallPackagePath;

	public GlobalRootPath globalPath;

	public Context mContext;

	/**
	 * Only dialogService is built here; the other services come from initService, and config must
	 * be set through setConfig before start, because createSandbox reads it.
	 */
	public GlobalSandbox(Context mContext, GlobalRootPath globalPath) {
		this.globalPath = globalPath;
		this.mContext = mContext;
		dialogService = new DialogServiceImpl();
	}

	/**
	 * 系统的有关的配置对象
	 */
	public SystemConfig getConfig() {
		return config;
	}

	public void setConfig(SystemConfig config) {
		this.config = config;
	}

	/**
	 * 系统数据库
	 */
	public SystemDatabase systemDatabase;

	/**
	 * Get system database which is available in global scope
	 */
	public SystemDatabase getSystemDatabase() {
		return systemDatabase;
	}

	public void setSystemDatabase(SystemDatabase systemDatabase) {
		this.systemDatabase = systemDatabase;
	}

	/**
	 * 系统启动：在后台线程中创建沙箱、检查权限并安装应用
	 * @param installController 安装控制器
	 */
	public void start(final PageController pageController, final InstallController installController) {
		this.pageContainer = pageController;
		// All initialization runs off the caller's thread; completion and failure are reported
		// only through installController callbacks.
		new Thread() {
			public void run() {
				try {
					installController.beforeInitialize();
					LuaState.hello();
					
					createSandbox(config);
					installController.onInitialize();
					// The request code is a random int from 100 to 199, because
					// Math.random()*100+100 lies in [100, 200) and the cast truncates it.
					new PermissionHelper().checkPermission(getContext(), new PermissionHelper.PermissionHelperListener() {
							@Override
							public void getPermissionSuccess(int requestCode) {
								// Installation runs on a ThreadPool background thread; started
								// becomes true and listeners are notified only if install()
								// returns without an InitializeException.
								ThreadPool.executeBack(new Runnable() {
									@Override
									public void run() {
										try {
											installController.install();
											started = true;
											List<RuntimeContextListener> allListeners = new ArrayList<>(allListener);
											Iterator<RuntimeContextListener> iterator = allListeners.iterator();
											while (iterator.hasNext()) {
												RuntimeContextListener next = iterator.next();
												next.onSystemStart();
											}
										} catch (InitializeException e) {
											installController.onInitializeException(e);
										}
									}
								});
							}

							@Override
							public void getPermissionFail(int requestCode) {
								// When permission is refused, install never runs and started stays
								// false; the dialog's button finishes the current activity if
								// there is one.
								CAPManager.showDialog(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if(CAPManager.getCurrentActivity()!=null){
												CAPManager.getCurrentActivity().finish();
											}
										}
									}, R.string.permission_fail_read_phone_status);
							}
						}, PermissionHelper.PHONE, (int)(Math.random() * 100 + 100));
				} catch (InitializeException e) {
					// Catches InitializeException from the initialization steps in the try block;
					// exceptions thrown in the permission callbacks are handled there instead.
					installController.onInitializeException(e);
				}
			}
		}.start();
	}

	/**
	 * 创建沙箱目录，进行service的实例化，初始化预装包管理
	 * @param config  systemConfig
	 */
	public void createSandbox(SystemConfig config) {
		// keep a static ref to the last global sandbox
		CAPManager.addGlobalSandbox(this);
		
		// started stays false until install succeeds, so addListener defers onSystemStart
		// for listeners added from this point on.
		started = false;
		rootBase = globalPath.getRootFile();
		Map fileInfo = DeviceServiceImpl.getFileInfo(rootBase);
		// check inner storage
		if(fileInfo!=null && fileInfo.containsKey("freeSpace") && (Long)fileInfo.get("freeSpace")<config.getStorageMinLimit()/2L*1024*1024){
			//小于系统最小可用内存的一半时，提示用户
			CAPManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(CAPManager.getCurrentActivity(), R.string.boot_error_insufficient_storage_space, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		// Using the screen width in pixels as a folder name gives each width its own tree, e.g.
		// storageHome/1080 on a 1080-pixel-wide screen.
		int scene = mContext.getResources().getDisplayMetrics().widthPixels;
			
		root = new File(rootBase, config.getStorageHome() + "/" + scene);
		root.mkdirs();

		File noMediaFile = new File(root, ".nomedia");
		// The .nomedia marker is created only when root differs from rootBase. If creating it
		// fails, root moves under the app's internal files directory, and no marker is written
		// there.
		if (!rootBase.getAbsolutePath().equals(root.getAbsolutePath())) {
			if (!noMediaFile.exists()) {
				try {
					noMediaFile.createNewFile();
				} catch (IOException e) {
					rootBase = mContext.getFilesDir();
					root = new File(rootBase, config.getStorageHome() + "/" + scene);
					root.mkdirs();
					e.printStackTrace();
				}
			}
		}

		// In prod mode the three folders get dot-prefixed names; otherwise they get plain names.
		appsRoot = new File(root, config.isStorageProdMode() ? ".apps" : "apps");
		appsRoot.mkdir();

		dataRoot = new File(root, config.isStorageProdMode() ? ".data" : "data");
		dataRoot.mkdir();

		tempRoot = new File(root, config.isStorageProdMode() ? ".tmp" : "tmp");
		tempRoot.mkdir();

		registry = new MobilityAppRegistry();
		preInstallPackagePath = config.getPreInstallPackagePath();//存放路径信息

		// Initialize reserved properties which can be 
		// assessed by apps available in global scope
		put_value("$server", config.getServerHttp());
		put_value("$servers", config.getServerHttps());
		put_value("$documentRoot", root.getAbsolutePath());
		// Startup time is stored in seconds as a float, from the millisecond epoch divided by
		// 1000.
		put_value("$startup_time", ((float)new Date().getTime()/1000));		

		// Initialize system database, it requires the dynamic properties are available
		systemDatabase = new SystemDatabaseImpl(this);	
		
		// Initialize all global services (NATIVE APIs)
		initService();
		try {
			// A missing preinstall package is only printed; prepkgFileManager stays null and setup
			// still completes.
			initPrepkgFileManager(new File(preInstallPackagePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}



	public Context getContext() {
		return mContext;
	}

	/**
	 * Listeners added after startup are called at once; those added earlier are called from
	 * start() once install finishes.
	 */
	public void addListener(RuntimeContextListener listener) {
		allListener.add(listener);
		if (started)
			listener.onSystemStart();
	}

	/**
	 * Reads the key "preferredLanguage" from the "$global" scope of the system database. When it
	 * is empty, the default locale string is used, e.g. "zh_CN", which getManifest then trims step
	 * by step.
	 */
	public String preferredLanguage() {
		String preferredLanguage = systemDatabase.loadString("preferredLanguage", "$global");
		if (TextUtils.isEmpty(preferredLanguage))
			preferredLanguage = Locale.getDefault().toString();
		return preferredLanguage;
	}

	public void removeListener(RuntimeContextListener listener) {
		allListener.remove(listener);
	}

	public File getRoot() {
		return root;
	}

	public File getAppsRoot() {
		return appsRoot;
	}

	public File getTempRoot() {
		return tempRoot;
	}

	public File getRootBase() {
		return rootBase;
	}

	/**
	 * Use {@link CAPManager#getLastGlobalSandbox()} instead.
	 */
	@Deprecated
	public static GlobalSandbox sandbox() {
		return CAPManager.getLastGlobalSandbox();
	}

	/**
	 * 初始化各种service
	 */
	public void initService(){
		// deviceService must exist before initPrepkgFileManager, which asks it for the window
		// size.
		baseService = new BaseServiceImpl(this);
		networkService = new NetworkServiceImpl(this);
		appSwitchService = new AppSwitchServiceImpl(pageContainer);
		nativeActivityService = new NativeActivityServiceImpl(this);
		cameraService = new CameraServiceImpl(this);
		httpService = new HttpServiceImpl(this);
		deviceService = new DeviceServiceImpl(this);
		cacheImageDBService = new CacheImageDBService(this);
	}

	/**
	 * 进行预装应用的安装的初始化
	 * @param packageFile 预装包的地址
	 * @throws IOException
	 */
	public void initPrepkgFileManager(File packageFile) throws IOException{
		// A missing package file raises IOException, which createSandbox catches, so
		// prepkgFileManager is left unset.
		if (!packageFile.exists()) {
			throw new IOException();
		}
		// 读取设备信息
		ESize windowSize = deviceService.getAppWindowSize();
		// Window width and height are cast to short for DeviceInfo.
		DeviceInfo dInfo = new DeviceInfo((short) windowSize.width, (short) windowSize.height);
		// 将数据传到实例中
		prepkgFileManager = new PrepkgFileManager(dInfo, packageFile);
	}

	public ESRegistry getESRegistry(){
		if(mESRegistry == null){
			mESRegistry = ESRegistry.getInstance();
		}
		return mESRegistry;
	}

	/**
	 * completed=true deletes the whole root, including the tmp folder, app data and any databases
	 * from openOrCreateDatabase; false deletes only the installed app folders.
	 */
	public void reset(boolean completed) {
		if(completed) {
			FileUtils.deleteQuietly(root);			
		}else {
			FileUtils.deleteQuietly(appsRoot);
		}
	}

	@Override
	@Deprecated
	public List<AppSandbox> listApps(String mode){
		return doListApps(mode);
	}
	
	@Override
	@Deprecated
	public AppSandbox getAppSandboxById(String appId){
		return getAppSandbox(appId);
	}

	@Override
	public AppSandbox _LUA_getAppSandbox(String appId) {
		return getAppSandbox(appId);
	}
	
	/**
	 * 传进appId，确定一个AppSandbox实例对象
	 * @param appId appId
	 * @return AppSandbox
	 */
	public AppSandbox getAppSandbox(String appId){
		return registry.getAppSandbox(appId);
	}
	
	public List<AppSandbox> doListApps(final String mode){
		return registry.getAppSandboxes(mode);
	}

	/**
	 * Returns null when appsRoot is empty or unreadable; otherwise returns the registry after
	 * registering changed apps and starting Lua for the framework and bootstrap apps.
	 */
	public ManifestVersionMapping scanApps() {
		File[] files = appsRoot.listFiles();
		if(files == null || files.length == 0) {
			return null;
		}

		for(int i = 0; i < files.length; i++) {
			File file = files[i];
			if(file.isDirectory()) {
				// Swaps the framework folder into index 0 so it is registered first, e.g. [a,
				// framework, b] becomes [framework, a, b].
				if(file.getName().equals("framework")) {
					// Should initialize the framework firstly
					files[i] = files[0];
					files[0] = file;
					break;
				}			
			}
		}

		for(File file : files){
			if (file.isDirectory() && !file.getName().startsWith(TEMP_FOLDER_PREFIX)) {
				Manifest manifest = loadManifest(file);
				if(manifest == null) {
					continue;
				}

				// Create a new App Sandbox, installing and patching the run-time LUA scripts
				if (registry.isAppChanged(manifest)) {
					AppSandbox sandbox = new AppSandbox(this, manifest, getAppFolder(manifest.getAppId()), getDataFolder(manifest.getAppId()));
					AppSandbox oldSandbox = registry.register(sandbox);
					// A replaced sandbox is destroyed unless its id equals globalPath.boot(); the
					// boot app's old sandbox is left alive.
					if (oldSandbox != null && !StringUtils.equals(oldSandbox.getAppId(), globalPath.boot())) {
						oldSandbox.destroy();
					}
				}
			}
		}

		// Initialize LUA support
		String[] bootApps = new String[]{"framework", getConfig().getAppBootstrap()};
		for (String appId : bootApps) {
			AppSandbox app = registry.getAppSandbox(appId);
			if (app != null) {
				try {
					app.initLuaState();
				} catch (IOException e) {
					//Remove a mobility app as it was corrupted
					Log.w(TAG, "Unable to install or patch the mobility app: "+app.getAppId());
					registry.unregister(app);
					app.destroy();
				}
			}
		}
		return registry;
	}

	/**
	 * Unlike scanApps, this registers the folder even if its manifest is unchanged, and then
	 * reloads the Lua path of every registered app. It returns null if the folder or a valid
	 * manifest is missing.
	 */
	public AppSandbox scanApp(String appDirectoryName) {
		Log.d("doInstallBuiltInApps", "scanApp============start========="+appDirectoryName);
		File file = new File(appsRoot,appDirectoryName);
		if(!file.isDirectory()) {
			return null;
		}

		Manifest manifest = loadManifest(file);
		if(manifest == null) {
			return null;
		}

		// Create a new App Sandbox, installing and patching the run-time LUA scripts
		AppSandbox sandbox = new AppSandbox(this, manifest, getAppFolder(manifest.getAppId()), getDataFolder(manifest.getAppId()));
		AppSandbox oldSandbox = registry.register(sandbox);
		if (oldSandbox != null && !StringUtils.equals(oldSandbox.getAppId(), globalPath.boot())) {
			oldSandbox.destroy();
		}
		//加载所有的app
		List<AppSandbox> appSandboxes = registry.getAppSandboxes();
		for(AppSandbox as:appSandboxes){
			as.loadLuaPath();
		}
		Log.d("doInstallBuiltInApps", "scanApp============end========="+appDirectoryName);
		return sandbox;
	}

	/**
	 * Returns null when the chosen manifest file is missing, cannot be read, or parses to a null
	 * or empty map.
	 */
	private Manifest loadManifest(File appFolder) {
		File manifestFile = getManifest(appFolder, this);
		if(!manifestFile.exists()) {
			Log.d(TAG, "Invalid Mobility App: "+appFolder);
			return null;
		}

		Map<String, Object> manifestMap;

		try {
			String data = FileUtils.readFileToString(manifestFile);
			manifestMap = JSONUtil.toHashMap(data);
			if(manifestMap == null || manifestMap.size() == 0) {
				Log.d(TAG, "Invalid Mobility App: "+appFolder);
				return null;
			}
		} catch (IOException e) {
			Log.w(TAG, "Unable to read the input file: "+manifestFile.getAbsolutePath(), e);
			return null;
		}

		return new Manifest(manifestMap);
	}

	/**
	 * Searches from the most specific name to the least. For "zh_CN" it tries manifest.zh_CN.json,
	 * then manifest.zh.json, then manifest.en.json, and finally returns manifest.json even if that
	 * file does not exist; the caller checks that.
	 */
	public static File getManifest(File appFolder, GlobalSandbox sandbox) {
		String language = sandbox.preferredLanguage();
		File locale;
		
		//Firstly check manifest based on the device specific language code
		while(true) {
			locale = new File(appFolder, String.format("manifest.%s.json", language));
			if(locale.exists()) {
				return locale;
			}
			
			// Each pass drops the last "_" segment, so the loop ends once no underscore is left.
			int i = language.lastIndexOf('_');
			if(i != -1) {
				//Trim the suffix until have searched all the possible locale names based on the existing ones
				language = language.substring(0, i);
			}else {
				//then check the default manifest based on english version
				if(language != "en") {
					locale = new File(appFolder, String.format("manifest.en.json"));
					if(locale.exists()) {
						break;
					}
				}
				
				//if all are failed, then check the default manifest.
				return new File(appFolder, String.format("manifest.json"));
			}
		}
		
		return locale;
	}
	
	public File getAppFolder(String appId) {
		return new File(appsRoot, appId);
	}

	public File getDataFolder(String appId) {
		return new File(dataRoot, appId);
	}

	public File getRootDataFolder() {
		return dataRoot;
	}

	/**
	 * Unzips the archive into appsRoot only; the app is not registered until scanApp or scanApps
	 * runs. Returns false if the source is missing or unzipping fails.
	 */
	public boolean installFile(String srcFilePath, String option) {
		File src = new File(srcFilePath);
		if (!src.exists()) {
			Log.e(TAG, "install file:{"+srcFilePath+"} may be not existed");
			return false;
		}

		try {
			ZipUtil.unzip(src, appsRoot);
			Log.d(TAG, "install file:{"+srcFilePath+"} =====>:"+src.getAbsolutePath());
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Unable to unzip the file: "+src.getAbsolutePath()+" to "+appsRoot.getAbsolutePath(), e);
		}
		return false;
	}

	public SQLiteDatabase openOrCreateDatabase(String dbname) {
		// Recreates root if it was removed, e.g. after reset(true), before the database file is
		// opened in it.
		if (!root.exists()) {
			root.mkdirs();
		}
		return SQLiteDatabase.openOrCreateDatabase(new File(root, dbname), null);
	}

	/**
	 * Prefers the in-memory "$sessionId" property and falls back to the value saved in the system
	 * database under the "$global" scope; getSecureCode works the same way.
	 */
	public String getSessionId() {
		String sessionId = (String) get("$sessionId");
		return sessionId == null ? (getSystemDatabase().loadString("$sessionId", getScopeId())) : sessionId;
	}
	
	public String getSecureCode() {
		String securecode = (String) get("$securecode");
		return securecode == null ? (getSystemDatabase().loadString("$securecode", getScopeId())) : securecode;
}
	

	/**
	 * Reads "serialNumber" from the "$profile" map property and returns null when no profile is
	 * set; getUserName reads "displayName" the same way.
	 */
	public String getUserSN() {
		@SuppressWarnings("unchecked")
		Map<String, String> profileRef = (Map<String, String>) get("$profile");
		return profileRef == null ? null : profileRef.get("serialNumber");
	}
	
	public String getUserName() {
		@SuppressWarnings("unchecked")
		Map<String, String> profileRef = (Map<String, String>) get("$profile");
		return profileRef == null ? null : profileRef.get("displayName");
	}

	/**
	 * 传appId，pageId确定一个页面实例
	 * @param appId  appId
	 * @param pageId pageId
	 * @return PageSandbox
     */
	@Override
	public PageSandbox getPageSandbox(String appId, String pageId) {
		// Returns null when the app is not registered or none of its pages has the given id; the
		// pages are searched in list order.
		AppSandbox app = registry.getAppSandbox(appId);
		if(app == null) {
			return null;
		}
		
		List<PageSandbox> sandboxes = app.getPageSandboxs();
		for(PageSandbox ps : sandboxes) {
			if(ps.getPageId().equals(pageId)) {
				return ps;
			}
		}
		
		return null;
	}

	/**
	 * 传入appId确定一个对象，进行移除该应用
	 * @param appId appId
     */
	public boolean removeApp(final String appId){
		// Returns false for an unknown id. The registry entry is removed before destroy and file
		// deletion, so lookups no longer return the app while its files are being deleted.
		AppSandbox app = getAppSandbox(appId);
		if(app == null){
			return false;
		}
		//首先将缓存。注册中的数据清理掉（以防访问出错）
		registry.unregister(app);
		app.destroy();
		//再将持久化数据清理掉
		FileUtils.deleteQuietly(app.getFolder("."));
		FileUtils.deleteQuietly(app.getDataFile("."));
		return true;
	}

	public int getBaselineWidth() {
		return baselineWidth;
	}

	public void setBaselineWidth(int baselineWidth) {
		this.baselineWidth = baselineWidth;
	}

	/**
	 * 程序销毁
	 */
	@Override
	public void destroy() {
		// isDestory guards against a second run. The steps in the try block are skipped after the
		// first exception, which is swallowed, but the listener list and the service fields below
		// are still cleared.
		if(isDestory)
			return;
		super.destroy();
		try{
			registry.destroyAllApp();
			if (mESRegistry != null) {
				mESRegistry.destroyServices();
			}
			isDestory=true;
			pageContainer.popAll();
			CAPManager.removeGlobalSandbox(this);	
			FileCache.cleanByGlobalSandbox(this);
			// Listeners get onSystemStop only after the registry, services and page stack have
			// been torn down.
			for (RuntimeContextListener listener : allListener) {
				listener.onSystemStop();
			}
		}catch(Exception e){			
		}
		allListener.clear();
		globalPath = null;
		prepkgFileManager = null;
		baseService = null;
		networkService = null;
		appSwitchService = null;
		nativeActivityService = null;
		cameraService = null;
		httpService = null;
		dialogService = null;
		deviceService = null;
		pageContainer = null;
	}

	@Override
	public GlobalSandbox getGlobalSandbox() {
		return this;
	}

	@Override
	public String getScopeId() {
		return "$global";
	}

	/**
	 * Defaults to true until setHasActionBar changes it.
	 */
	private boolean hasActionBar=true;
	public boolean hasActionBar(){
		return hasActionBar;
	}
	public void setHasActionBar(boolean hasActionBar){
		this.hasActionBar=hasActionBar;
	}
	
	/**
	 * getRootFile supplies rootBase for createSandbox; boot() names the app whose old sandbox is
	 * not destroyed when a rescan replaces it.
	 */
	public interface GlobalRootPath{

		public File getRootFile();

		public String boot();

	}

	/**
	 * onSystemStart fires once install completes, or at once for listeners added later;
	 * onSystemStop fires from destroy().
	 */
	public interface RuntimeContextListener {

		public void onSystemStart();


		public void onSystemStop();

	}

	public interface InitializeListener {

		public void beforeInitialize();

		public void onInitialize() throws InitializeException;

		public void beforeInstallBuiltInApps();

		/**
		 * 关键性的一个回调，具体的预装应用的安装由这个方法实现
		 * @param globalSandbox GlobalSandbox
		 * @param assets  AssetManager
		 * @param systemConfig
		 * @param progressMonitor
		 * @throws InitializeException
		 */
		public void doInstallBuiltInApps(GlobalSandbox globalSandbox, AssetManager assets, EOSMap systemConfig,
										 ProgressMonitor progressMonitor)throws InitializeException;

		public void afterInstallBuiltInApps();

		public void onInitializeException(InitializeException ie);
	}

}

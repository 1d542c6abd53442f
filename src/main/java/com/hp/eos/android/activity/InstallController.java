/*
 * Runs the first-start setup of a sandboxed runtime. It lets the user pick an environment,
 * registers the script-facing services, and installs the built-in apps before the sandbox scans
 * them. The constructor registers this controller with the GlobalSandbox as a listener, and
 * install() passes it in as the initialize listener and the progress monitor, whose methods here
 * do nothing. install() uses two stored markers to decide whether the apps must be installed
 * again. It then uses the prepackaged writer if one exists, or else a bundled zip whose files are
 * picked per app by a skin choice fetched from the server. Root paths are stored through
 * PerfHelper, keyed by app version and storage home, so a moved storage root can be detected and
 * its data directory carried over.
 */
package com.hp.eos.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.data.EOSMap;
import com.hp.eos.android.database.SystemDatabase;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.LUA_BeaconService;
import com.hp.eos.android.service.LUA_ContactsServiceImpl;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.service.LUA_DocumentPreviewServiceImpl;
import com.hp.eos.android.service.LUA_EmailServiceImpl;
import com.hp.eos.android.service.LUA_FileService;
import com.hp.eos.android.service.LUA_ImageServiceImpl;
import com.hp.eos.android.service.LUA_LocalNotificationService;
import com.hp.eos.android.service.LUA_LocaleService;
import com.hp.eos.android.service.LUA_LocationServiceImpl;
import com.hp.eos.android.service.LUA_MP3Service;
import com.hp.eos.android.service.LUA_PhotoServiceImpl;
import com.hp.eos.android.service.LUA_PresentationService;
import com.hp.eos.android.service.LUA_ZBarService;
import com.hp.eos.android.service.appmanagement.AppManagementServiceImpl;
import com.hp.eos.android.utils.CLog;
import com.hp.eos.android.utils.PerfHelper;
import com.hp.eos.android.utils.SysInfo;
import com.hp.eos.android.view.ProgressMonitor;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallController implements GlobalSandbox.RuntimeContextListener,
		GlobalSandbox.InitializeListener, ProgressMonitor {
	public static final String TAG = "InstallController";
	/**
	 * Size of the single read buffer shared by all targets of one zip entry while copying.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	public GlobalSandbox globalSandbox;
	private Context mContext;
	/**
	 * Supplies the host-specific steps such as environment setup, widgets, resources and error
	 * handling; cleared in onSystemStop.
	 */
	private InstallControllCallBack controllCallBack;
	/**
	 * Environment chooser built by askForEnv; onSystemStop dismisses it if it is still showing.
	 */
	public Dialog dialog;
	public final boolean reInstallCacheModel = true;
	/**
	 * Preference key prefix completed with app version plus storage home. Its stored root path
	 * shows that this version already installed there; when it is empty, install() forces a
	 * reinstall.
	 */
	public static final String CURRENT_VERSION_ROOT_PATH_KEY = "current_version_root_path_key";
	/**
	 * Preference key prefix completed with storage home only. It holds the root base path written
	 * after a successful install, and install() compares it to detect a moved storage root.
	 */
	public static final String CURRENT_ROOT_PATH_KEY = "current_root_path_key";

	public InstallController(Context context, GlobalSandbox gs,
			InstallControllCallBack callBack) {
		this.mContext = context;
		this.controllCallBack = callBack;
		this.globalSandbox = gs;
		// Registration is what makes the sandbox call back into onInitialize, the install hooks
		// and onSystemStart/onSystemStop on this instance.
		this.globalSandbox.addListener(this);
	}

	/**
	 * Each envKey has the form "name=label". For example, "test=Test Server" gives a button
	 * labelled "Test Server" that loads SystemConfig for "test" from evn. The chooser cannot be
	 * cancelled, so the user must pick one.
	 */
	public void askForEnv(final Properties evn, List<String> envKeys,
			final GlobalSandbox.GlobalRootPath rootPath, final PageController pageController,
			final InstallController bootstrapController) {
		dialog = new Dialog(mContext);
		dialog.setTitle(CAPManager.getString("boot_dialog_choise_title"));
		LinearLayout layout = new LinearLayout(mContext);
		layout.setPadding(10, 10, 10, 10);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		for (final String env : envKeys) {
			Button button = new Button(mContext);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			button.setLayoutParams(params);
			button.setText(StringUtils.substringAfter(env, "="));
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final SystemConfig config;
					try {
						// On a load failure the error dialog is shown and the chooser stays open,
						// because the dismiss below is never reached.
						config = SystemConfig.load(StringUtils.substringBefore(env, "="), evn);
					} catch (InitializeException e) {
						onInitializeException(e);
						return;
					}
					globalSandbox.setConfig(config);
					// The chosen config goes to both the sandbox and the CAPManager default before
					// anything starts.
					CAPManager.DEFAULT_CONFIG = config;
					// Both buttons of the clean prompt end in this listener, so each path starts
					// the sandbox once, after any cleanup.
					final DialogInterface.OnClickListener doStart = new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							globalSandbox.start(pageController,
									bootstrapController);
						}

					};
					AlertDialog alertDialog = new AlertDialog.Builder(
							mContext)
							.setTitle(
									CAPManager
											.getString("boot_dialog_clean_title"))
							.setPositiveButton(
									CAPManager
											.getString("boot_dialog_clean_lable_sure"),
									new android.content.DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											File rootFile = rootPath.getRootFile();
											// Wipes the chosen config's storage home under the
											// root. A failed delete is ignored and startup still
											// goes ahead.
											File data = new File(rootFile,config.getStorageHome());
											try {
												FileUtils.deleteDirectory(data);
											} catch (IOException e) {
											}
											doStart.onClick(dialog,which);
										}

									})
							.setNegativeButton(
									CAPManager
											.getString("boot_dialog_clean_lable_cancel"),
									doStart).create();
					alertDialog.setCancelable(false);
					// The chooser closes before the clean prompt appears, so only one modal dialog
					// is visible.
					dialog.dismiss();
					alertDialog.show();
				}

			});
			layout.addView(button);
		}
		dialog.setContentView(layout);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onInitialize() throws InitializeException {
		GlobalSandbox globalSandbox = this.globalSandbox;
		ESRegistry registry = globalSandbox.getESRegistry();
		controllCallBack.initialEnvironment(globalSandbox);
		registry.registerService("documentpreview",
				LUA_DocumentPreviewServiceImpl.class, mContext);
		registry.registerService("location", LUA_LocationServiceImpl.class,
				mContext);
		registry.registerService("email", LUA_EmailServiceImpl.class, mContext);
		registry.registerService("contacts", LUA_ContactsServiceImpl.class,
				mContext);
		registry.registerService("photo", LUA_PhotoServiceImpl.class, mContext);
		registry.registerService("image", LUA_ImageServiceImpl.class, mContext);
		registry.registerService("file", LUA_FileService.class, mContext);
		registry.registerService("localnotification",
				LUA_LocalNotificationService.class, mContext);
		registry.registerService("screen", LUA_PresentationService.class, mContext);
		registry.registerService("beacon", LUA_BeaconService.class, mContext);
		registry.registerService("zbar", LUA_ZBarService.class, mContext);
		registry.registerService("mp3", LUA_MP3Service.class, mContext);
		// This optional service is registered only when the callback returns a non-null ID and the
		// class can be loaded by name. Otherwise the stack trace is printed and initialization
		// continues.
		String weixinID = controllCallBack.getWeixinID();
		if (weixinID != null) {
			try {
				registry.registerService("weixin", Class.forName(
						"com.hp.eos.android.service.LUA_WeixinService"),
						mContext, weixinID);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		registry.registerService("device", LUA_DeviceInfoService.class,
				mContext);
		// Unlike the others, this service is registered without the Android context.
		registry.registerService("locale", LUA_LocaleService.class);
		registry.registerService("appmanagement",
				AppManagementServiceImpl.class, globalSandbox);
		controllCallBack.registerWidgets();
		controllCallBack.registerGlobalServices(globalSandbox);
		controllCallBack.installResources();
	}

	public void install() throws InitializeException {
		SystemDatabase systemDatabase = this.globalSandbox.systemDatabase;
		SystemConfig config = this.globalSandbox.config;
		AssetManager assets = this.mContext.getAssets();
		// For example, storage home "myhome" reads the key "current_root_path_key" + "myhome",
		// which the install methods write on success.
		String currentRootPath = PerfHelper.getStringData(CURRENT_ROOT_PATH_KEY+config.getStorageHome());
		// Move the data directory over when the storage root has changed
		if (!StringUtils.isEmpty(currentRootPath)&& !currentRootPath.equals(globalSandbox.getRootBase().getAbsolutePath())) {
			// The data subfolder is hidden (dot-prefixed) in prod storage mode.
			String sub = config.isStorageProdMode()?"/.data":"/data";
			File srcDataFile = new File(currentRootPath,config.getStorageHome()+sub);
			if (srcDataFile.exists()) {
				File targetDataFile = new File(globalSandbox.getRoot(), sub);
				// Any existing target is deleted first so the move has an empty place to land.
				// Failures of either step are only logged and installation continues.
				if (targetDataFile.exists()) {
					try {
						FileUtils.deleteDirectory(targetDataFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					FileUtils.moveDirectory(srcDataFile, targetDataFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Database marker saved as "true" only after a complete install for this app version.
		boolean appsbuild = Boolean.valueOf(systemDatabase
				.loadString("appsbuildin" + config.getAppVersion()));
		String pathFile = PerfHelper.getStringData(CURRENT_VERSION_ROOT_PATH_KEY + config.getAppVersion()+config.getStorageHome());
		// The preference marker is also required. Without it a reinstall happens even when the
		// database marker says "true".
		if(StringUtils.isEmpty(pathFile)){
			appsbuild = false;
			Log.d(TAG,"Reinstall buildin apps when app version changed.");
		}
		// Fills the sandbox's own $deviceInfo map, so other readers of that map see these values;
		// it is built even when no install follows.
		EOSMap deviceInfo = createDeviceInfo(this.mContext, config,globalSandbox);
		if (!appsbuild) {
			// Stored before the install starts, so after a failed install only the database marker
			// stays false and the next call installs again.
			PerfHelper.setInfo(CURRENT_VERSION_ROOT_PATH_KEY+ config.getAppVersion()+config.getStorageHome(),globalSandbox.getRootBase().getAbsolutePath());
			try {
				installBuiltInApps(globalSandbox, assets, deviceInfo, this,
						this);
				Log.d(TAG,
						"Start to scan apps from the storage and installing");
				globalSandbox.scanApps();
			} catch (InitializeException e) {
				e.printStackTrace();
				onInitializeException(e);
			}

		} else {
			Log.d(TAG, "Start to scan apps from the storage.");
			globalSandbox.scanApps();
		}
	}

	/**
	 * Writes into the sandbox's "$deviceInfo" map and returns it. calculateSkins reads
	 * device.type, the resolution entries, os.* and framework.* from it, so those key names must
	 * stay in step.
	 */
	private static EOSMap createDeviceInfo(Context context,
			SystemConfig config, GlobalSandbox runtimeContext) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService("phone");
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		EOSMap device = runtimeContext.getMap("$deviceInfo");

		String deviceid = telephonyManager.getDeviceId();
		// Falls back to the secure ANDROID_ID when telephony reports no device id.
		if (StringUtils.isEmpty(deviceid)) {
			deviceid = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		}
		device.put_value("device.uuid", deviceid);
		device.put_value("device.model", Build.MODEL);
		device.put_value("device.type", "Mobile");
		device.put_value("device.manufacturer", Build.MANUFACTURER);
		device.put_value("device.networkType",
				SysInfo.getNetName(telephonyManager.getNetworkType()));
		// Stored as strings, e.g. 1080 becomes "1080", and later sent as query values.
		device.put_value("device.resolutionWidth", dm.widthPixels + "");
		device.put_value("device.resolutionHeight", dm.heightPixels + "");

		device.put_value("os.name", "ANDROID");
		device.put_value("os.version", Build.VERSION.RELEASE);

		device.put_value("framework.name", config.getAppName());
		device.put_value("framework.version", config.getAppVersion());
		device.put_value("name", Build.MODEL);
		device.put_value("bundleidentifier", context.getPackageName());
		return device;
	}

	/**
	 * Calls the listener's before, do and after hooks in that order. install() passes this
	 * controller, whose before and after hooks do nothing.
	 */
	private void installBuiltInApps(GlobalSandbox runtimeContext,
			AssetManager assets, EOSMap deviceInfo,
			GlobalSandbox.InitializeListener eosInitializeListener, ProgressMonitor monitor)
			throws InitializeException {
		Log.d(TAG, "Start to install built in mobility apps.");
		eosInitializeListener.beforeInstallBuiltInApps();
		eosInitializeListener.doInstallBuiltInApps(runtimeContext, assets,
				deviceInfo, monitor);
		eosInitializeListener.afterInstallBuiltInApps();
	}

	@Override
	public void beforeInstallBuiltInApps() {
	}

	@Override
	public void afterInstallBuiltInApps() {
	}

	@Override
	public void beforeInitialize() {
	}

	@Override
	public void onInitializeException(InitializeException e) {
		// The message is read now, so the posted runnable does not need the exception.
		final String message = e.getLocalizedMessage();
		// The dialog is built and shown through CAPManager's UI-thread runner. It cannot be
		// cancelled, so the host's dealInitializeException runs only when OK is pressed.
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setCancelable(false).create();
				alert.setTitle("Error");
				alert.setMessage(message);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						controllCallBack.dealInitializeException();
					}
				});
				alert.show();

			}

		});

	}

	/**
	 * Uses the prepackaged manager when it exists. hasSo becomes true only if writeApps returns
	 * without an IOException, and only that path saves the markers here. Otherwise the zip path
	 * runs, which needs the network and saves its own markers.
	 */
	@Override
	public void doInstallBuiltInApps(GlobalSandbox runtimeContext,
			AssetManager assets, EOSMap deviceInfo, ProgressMonitor monitor)
			throws InitializeException {
		boolean hasSo = false;
		try {
			// Empties the apps root first; on the zip path it is emptied again before copying.
			replaceOldApps(runtimeContext.getAppsRoot());
			PrepkgFileManager prepkgFileManager = runtimeContext.prepkgFileManager;
			if (prepkgFileManager != null) {
				CLog.d("doInstallBuiltInApps", "init with apps.so");
				prepkgFileManager.writeApps(runtimeContext.getAppsRoot());
				hasSo = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (hasSo) {
			runtimeContext.getSystemDatabase().save(
					"appsbuildin"
							+ runtimeContext.config.getAppVersion(),	"true");
			PerfHelper.setInfo(CURRENT_ROOT_PATH_KEY+ runtimeContext.config.getStorageHome(),	runtimeContext.getRootBase().getAbsolutePath());
		} else {
			CLog.d("doInstallBuiltInApps", "init with apps.zip");
			doInstallZipFile(runtimeContext, assets, deviceInfo, monitor);
		}

	}

	/**
	 * The network is required because the skin choice comes from the server. It makes two passes
	 * over the zip: this one keeps apps.list and every manifest's text in memory, and the other
	 * overload reopens the zip to copy files.
	 */
	public void doInstallZipFile(GlobalSandbox runtimeContext,
			AssetManager assets, EOSMap deviceInfo, ProgressMonitor monitor)
			throws InitializeException {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isConnected()) {
			Log.e(TAG, "Unable to connect to the server side.");
			throw new InitializeException("Available data network not found.");
		}

		Map<String, String> lazyTask = new HashMap<String, String>();
		ZipInputStream appsZip = null;
		try {
			appsZip = openAppsZip(assets);
			while (true) {
				ZipEntry entry = appsZip.getNextEntry();
				if (entry == null) {
					break;
				}
				if (entry.getName().equals("apps.list")
						|| entry.getName().endsWith(".manifest")) {
					// IOUtils.toString stops at the end of the current entry, because
					// ZipInputStream reports end of stream there.
					lazyTask.put(entry.getName(), IOUtils.toString(appsZip));
				}
				appsZip.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG,
					"Unable to get apps.list and manifest files from the apps.zip",
					e);
			throw new InitializeException(
					CAPManager.getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(appsZip);
		}

		// Entries keep their full zip names, e.g. "appA/phone.manifest", which matches the key
		// built later as the app key + "/" + skin + ".manifest".
		String appsList = lazyTask.get("apps.list");
		if (appsList == null) {
			Log.e(TAG, "Unable to find the apps.list from the apps.zip");
			throw new InitializeException(
					CAPManager.getString("boot_error_install_lua_fail"));
		}
		String url = getCalculateApiUrl(runtimeContext);
		doInstallBuiltInApps(url, deviceInfo, assets, appsList, lazyTask,
				runtimeContext.getAppsRoot(), monitor);
	}

	public static String getCalculateApiUrl(GlobalSandbox runtime) {
		// Plain concatenation with no separator added, so the $server value must already end with
		// whatever separator the service path needs.
		return runtime.get("$server").toString() + "mobilityappskins";
	}

	/**
	 * The choices map each app folder to a skin name. The chosen manifest's lines,
	 * "source<TAB>target", decide which zip entries are copied and where. Consumed manifests are
	 * removed from the caller's manifestMap. Throws when the server gives no choice.
	 */
	@Deprecated
	public void doInstallBuiltInApps(String url, EOSMap deviceInfo,
			AssetManager assets, String appsList,
			Map<String, String> manifestMap, File appsRoot,
			ProgressMonitor monitor) throws InitializeException {
		Map<String, String> choices = calculateSkins(url, deviceInfo, appsList,globalSandbox);
		if (choices == null) {
			Log.e(TAG, "Unable to get the best skins from the server side.");
			throw new InitializeException(
					CAPManager.getString("boot_error_connect_fail"));
		}

		// Maps each zip entry to the target paths it is copied to
		Map<String, String[]> targetMapping = new HashMap<String, String[]>();
		// MULTILINE lets ^ and $ match on each line. Target names are word characters only. For
		// example, the line "res/a.png\tlogo" for app "appA" maps source "appA/res/a.png" to
		// target "appA/logo".
		Pattern pattern = Pattern.compile("^(.+)\\t(\\w+)$", Pattern.MULTILINE);
		int sum = 0;
		for (Map.Entry<String, String> choice : choices.entrySet()) {
			String keyPath = choice.getKey() + "/";
			String manifest = manifestMap.remove(keyPath + choice.getValue()
					+ ".manifest");
			// Falls back to default.manifest. When the skin already is "default", or neither
			// manifest exists, the app is skipped and none of its files are installed.
			if (StringUtils.isEmpty(manifest)) {
				if (choice.getValue().equals("default")) {
					continue;
				}
				manifest = manifestMap.remove(keyPath + "default.manifest");
				if (StringUtils.isEmpty(manifest)) {
					continue;
				}
			}

			Matcher mather = pattern.matcher(manifest);
			while (mather.find()) {
				String target = keyPath + mather.group(2);
				String from = keyPath + mather.group(1);
				// Several manifest lines may name the same source; its targets pile up in order
				// and are all written from one read of that zip entry.
				String[] src = targetMapping.remove(from);
				if (src == null) {
					targetMapping.put(from, new String[] { target });
				} else {
					String[] newSrc = new String[src.length + 1];
					for (int idx = 0; idx < src.length; idx++) {
						newSrc[idx] = src[idx];
					}
					newSrc[src.length] = target;
					targetMapping.put(from, newSrc);
				}
				// Counts target files rather than distinct sources; it becomes the total given to
				// monitor.init.
				sum++;
			}
		}

		replaceOldApps(appsRoot);
		Log.d(TAG, "Installing the built in mobility apps: " + sum + " files.");

		ZipInputStream appsZip = null;
		boolean allInstalled = true;
		try {
			appsZip = openAppsZip(assets);
			Set<String> mkdirCache = new HashSet<String>();
			if (monitor != null) {
				monitor.init(sum);
			}
			while (true) {
				ZipEntry entry = appsZip.getNextEntry();
				if (entry == null) {
					break;
				}
				// Removing the mapping means each source is handled once. Zip entries with no
				// mapping are passed over, and a source missing from the zip is simply never
				// written.
				String[] targets = targetMapping.remove(entry.getName());
				if (targets != null) {
					OutputStream[] targetStreams = new OutputStream[targets.length];
					for (int idx = 0; idx < targets.length; idx++) {
						File targetFile = new File(appsRoot, targets[idx]);
						// A target that resolves outside the apps root is skipped and its stream
						// slot stays null, yet it still counts toward progress. An IOException
						// from the canonical-path check ends the whole install through the outer
						// catch.
						if (!isInsideDirectory(appsRoot, targetFile)) {
							Log.w(TAG, "Skipping " + targets[idx]
									+ " outside of the apps directory.");
							continue;
						}
						String parent = targetFile.getParent();
						// The cache avoids repeating the existence check for a parent folder
						// shared by many targets.
						if (!mkdirCache.contains(parent)) {
							mkdirCache.add(parent);
							File parentFile = targetFile.getParentFile();
							if (!parentFile.exists()) {
								parentFile.mkdirs();
							}
						}
						try {
							targetStreams[idx] = new FileOutputStream(
									targetFile);
						} catch (Exception e) {
							Log.w(TAG, "Unable to create " + targets[idx], e);
							allInstalled = false;
						}
					}

					// One read pass feeds every target, since the zip stream cannot rewind to an
					// entry.
					byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
					while (true) {
						int size = appsZip.read(buffer);
						if (-1 == size) {
							break;
						}
						for (int idx = 0; idx < targetStreams.length; idx++) {
							OutputStream stream = targetStreams[idx];
							if (stream == null) {
								continue;
							}
							try {
								stream.write(buffer, 0, size);
							} catch (Exception e) {
								IOUtils.closeQuietly(stream);
								targetStreams[idx] = null;
								allInstalled = false;
							}
						}
					}
					for (OutputStream stream : targetStreams) {
						IOUtils.closeQuietly(stream);
					}

					if (monitor != null) {
						// Advances progress by the number of targets, including skipped or failed
						// ones, so the total given to init is reached.
						monitor.perform(targets.length);
					}
				}
				appsZip.closeEntry();
			}

			// Both markers are written only when every target stream opened and wrote without
			// error.
			if (allInstalled) {
				globalSandbox.getSystemDatabase().save(
								"appsbuildin" + globalSandbox.config.getAppVersion(),
								"true");
				PerfHelper.setInfo(CURRENT_ROOT_PATH_KEY+ globalSandbox.config.getStorageHome(),
						globalSandbox.getRootBase().getAbsolutePath());
			}
			if (monitor != null) {
				monitor.done();
			}
		} catch (IOException e) {
			Log.e(TAG,
					"Unable to get apps.list and manifest files from the apps.zip",
					e);
			if (monitor != null) {
				monitor.cancel();
			}
			throw new InitializeException(
					CAPManager.getString("boot_error_install_lua_fail"));
		} finally {
			IOUtils.closeQuietly(appsZip);
		}
	}

	/**
	 * Comparing with the base plus a separator rejects the base itself and any sibling sharing its
	 * prefix. For example, base "/x/apps" rejects "/x/apps2/f", because that does not start with
	 * "/x/apps/".
	 */
	private static boolean isInsideDirectory(File base, File file)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Posts the device description and the raw apps list, with app.seed fixed at "0", and expects
	 * a JSON object mapping app key to skin name. It returns null when there is no response, a
	 * non-200 status, an empty or unreadable body, or invalid JSON, and callers treat null as a
	 * connection failure.
	 */
	public static Map<String, String> calculateSkins(String url,
			EOSMap deviceInfo, String appsList, GlobalSandbox runtimeContext)
			throws InitializeException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("dev.type", deviceInfo.get("device.type").toString());
		queryParams.put("dev.resWidth", deviceInfo.get("device.resolutionWidth")
				.toString());
		queryParams.put("dev.resHeight", deviceInfo
				.get("device.resolutionHeight").toString());
		queryParams.put("os.name", deviceInfo.get("os.name").toString());
		queryParams.put("os.version", deviceInfo.get("os.version").toString());
		queryParams.put("app.name", deviceInfo.get("framework.name").toString());
		queryParams.put("app.version", deviceInfo.get("framework.version")
				.toString());
		queryParams.put("app.seed", "0");
		queryParams.put("mobilityApps", appsList);
		Response response = runtimeContext.httpService.post(url,
				queryParams);
		if (response == null) {
			Log.d(TAG, "Unable to get the response from server.");
			return null;
		}

		int statusCode = response.code();
		if (statusCode != 200) {
			Log.d(TAG,
					"Get invalid status code " + statusCode + " "
							+ response.message());
			if (statusCode == 403) {
				// A 403 usually throws a refusal message from handleForbidden. Only when the body
				// is missing or unreadable does it return, and null follows.
				handleForbidden(response);
			}
			return null;
		}

		ResponseBody entity = response.body();
		if (entity == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return null;
		}

		String skinsString = null;
		try {
			skinsString = entity.string();
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return null;
		}

		if (StringUtils.isEmpty(skinsString)) {
			Log.w(TAG,
					"The server side returns the empty string as the response body.");
			return null;
		}

		try {
			JSONObject jsonObject = new JSONObject(skinsString);
			Map<String, String> choiceMap = new HashMap<String, String>();
			for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
				String key = iter.next();
				choiceMap.put(key, jsonObject.getString(key));
			}
			return choiceMap;
		} catch (JSONException e) {
			Log.w(TAG,
					"Unable to parse the response body to JSON object.", e);
			return null;
		}
	}

	/**
	 * Turns a refusal code from the body into a localized InitializeException and always throws
	 * once the body is read. An empty, unknown or unparsable code gives the generic refusal. Code
	 * "1-2" with an updateUrl passes that URL as the message argument.
	 */
	private static void handleForbidden(Response response)
			throws InitializeException {
		ResponseBody entity = response.body();
		if (entity == null) {
			Log.d(TAG, "Unable to get the response entry.");
			return;
		}

		String skinsString = null;
		try {
			skinsString = entity.string();
		} catch (Exception e) {
			Log.w(TAG, "Unable to get the response body as text.", e);
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(skinsString);
			String code = jsonObject.optString("code");
			if (StringUtils.isEmpty(code)) {
				throw new InitializeException(
						CAPManager.getString("boot_error_refusal_unknow"));
			}
			if (code.equals("1-1")) {
				throw new InitializeException(
						CAPManager.getString("boot_error_refusal_unknow_app"));
			} else if (code.equals("1-2")) {
				String url = jsonObject.optString("updateUrl");
				if (StringUtils.isEmpty(url)) {
					throw new InitializeException(
							CAPManager.getString("boot_error_refusal_invalid_app"));
				} else {
					throw new InitializeException(
							CAPManager.getString("boot_error_invalid_updateapp",new String[] { url }));
				}
			} else if (code.equals("2-1")) {
				throw new InitializeException(
						CAPManager.getString("boot_error_refusal_phone_disabled"));
			} else if (code.equals("2-2")) {
				throw new InitializeException(
						CAPManager.getString("boot_error_refusal_phone_session_timeout"));
			} else if (code.equals("3-1") || code.equals("3-2")
					|| code.equals("3-3")) {
				throw new InitializeException(
						CAPManager.getString("boot_error_refusal_unknow_user"));
			} else {
				throw new InitializeException(
						CAPManager.getString("boot_error_refusal_unknow"));
			}
		} catch (JSONException e) {
			Log.w(TAG,
					"Unable to parse the response body to JSON object.", e);
			throw new InitializeException(
					CAPManager.getString("boot_error_refusal_unknow"));
		}
	}

	/**
	 * The progress monitor methods do nothing, so the progress reported by the install methods
	 * goes nowhere when this controller is the monitor.
	 */
	@Override
	public void init(long max) {
	}

	@Override
	public void init(long min, long max) {
	}

	@Override
	public long perform(long current) {
		// Always reports 0 whatever amount is performed.
		return 0L;
	}

	@Override
	public void done() {
	}

	@Override
	public void cancel() {
	}

	// Moves the existing apps directory aside and recreates it empty
	public void replaceOldApps(File appsRoot) {
		File parentFile = appsRoot.getParentFile();
		// A temp folder left from an earlier install is removed first so that the rename can
		// succeed.
		File temp = new File(parentFile, "/." + "tempApp");
		// Nothing happens when the apps root is absent; the copy loop creates folders as it
		// writes. The moved-aside contents stay in .tempApp until the next call deletes them.
		if (appsRoot.exists()) {
			FileUtils.deleteQuietly(temp);
			appsRoot.renameTo(temp);
			if (!appsRoot.exists())
				appsRoot.mkdirs();
		}
	}

	/**
	 * Input is tried in order: the file at the pre-install package path, then asset
	 * "apps_<env>.zip", then asset "apps.zip". Each call returns a new stream that the caller must
	 * close.
	 */
	public ZipInputStream openAppsZip(AssetManager assets) throws IOException {
		File file = new File(
				this.globalSandbox.config.getPreInstallPackagePath());
		InputStream input = null;
		if (file.exists()) {
			input = new FileInputStream(file);
		}
		if (input == null) {
			try {
				input = assets.open("apps_"
						+ this.globalSandbox.config.getEnv() + ".zip",
						AssetManager.ACCESS_STREAMING);
			} catch (Exception e) {
				IOUtils.closeQuietly(input);
				// Any failure opening the environment-specific asset falls back here, and a
				// failure for apps.zip reaches the caller as an IOException.
				input = assets.open("apps.zip",
						AssetManager.ACCESS_STREAMING);
			}
		}
		return new ZipInputStream(input);
	}

	@Override
	public void onSystemStart() {
		// initLuaPages is handed to CAPManager's UI-thread runner.
		CAPManager.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				controllCallBack.initLuaPages();
			}

		});
	}

	@Override
	public void onSystemStop() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		controllCallBack.onSystemStop();
		// The callback is released after it has been told about the stop.
		controllCallBack = null;
	}
}

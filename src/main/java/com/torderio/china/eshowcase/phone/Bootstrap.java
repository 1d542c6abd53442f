/*
 * Startup activity that configures the app before the host framework runs. It turns off the window
 * title, sets custom busy and progress dialog classes, and registers widget tags and services
 * under string names. Around the built-in app install it keeps one image directory. Before the
 * install, copyToCache copies that directory from the apps root into a cache directory under the
 * sandbox root. After the install, restoreFromCache copies it back and deletes the cache
 * directory. getPageActivity picks the activity used for pages, and getWeixinID returns the WeChat
 * app id from SnsConstants.
 */
package com.torderio.china.eshowcase.phone;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.hp.eos.android.activity.BootstrapActivity;
import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.conf.SystemConfig;
import com.hp.eos.android.exception.InitializeException;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.WebViewModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.NativeActivityService;
import com.hp.eos.android.service.dialog.DialogFactory;
import com.hp.eos.android.utils.WidgetFactory;
import com.torderio.china.eshowcase.phone.contact.ContactModel;
import com.torderio.china.eshowcase.phone.contact.ContactWidget;
import com.torderio.china.eshowcase.phone.dialog.CBusyDialog;
import com.torderio.china.eshowcase.phone.dialog.CProgressDialog;
import com.torderio.china.eshowcase.phone.model.CircleImageModel;
import com.torderio.china.eshowcase.phone.model.DynamicGridModel;
import com.torderio.china.eshowcase.phone.model.LocalHtmlModel;
import com.torderio.china.eshowcase.phone.model.MoueeBookViewModel;
import com.torderio.china.eshowcase.phone.model.RoundViewModel;
import com.torderio.china.eshowcase.phone.model.SpecialScrollViewModel;
import com.torderio.china.eshowcase.phone.model.SpinWheelModel;
import com.torderio.china.eshowcase.phone.service.BeautyFaceServiceImpl;
import com.torderio.china.eshowcase.phone.service.CameraServiceImpl;
import com.torderio.china.eshowcase.phone.service.CapacityServiceImpl;
import com.torderio.china.eshowcase.phone.service.DeviceExtServiceImpl;
import com.torderio.china.eshowcase.phone.service.GenericDownloadServiceImpl;
import com.torderio.china.eshowcase.phone.service.LUA_LivePlayerService;
import com.torderio.china.eshowcase.phone.service.NullPresentationService;
import com.torderio.china.eshowcase.phone.service.OmnitureService_c;
import com.torderio.china.eshowcase.phone.service.SocialNetWorkServiceImpl;
import com.torderio.china.eshowcase.phone.sns.SnsConstants;
import com.torderio.china.eshowcase.phone.widget.CircleImageWidget;
import com.torderio.china.eshowcase.phone.widget.DynamicGridWidget;
import com.torderio.china.eshowcase.phone.widget.LocalHtmlWidget;
import com.torderio.china.eshowcase.phone.widget.MoueeBookViewWidget;
import com.torderio.china.eshowcase.phone.widget.RoundViewWidget;
import com.torderio.china.eshowcase.phone.widget.SpecialScrollViewWidget;
import com.torderio.china.eshowcase.phone.widget.SpecialVboxWidget;
import com.torderio.china.eshowcase.phone.widget.SpecialViewWidget;
import com.torderio.china.eshowcase.phone.widget.SpecialWebViewWidget;
import com.torderio.china.eshowcase.phone.widget.SpinWheelWidget;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Bootstrap extends BootstrapActivity{
	/**
	 * Path of the image directory, taken relative to the apps root.
	 */
	public static final String src_path  = "/BookShelf_phone/remoteImages";
	/**
	 * Backup location for src_path, taken relative to the sandbox root, not the apps root.
	 */
	public static final String des_path  = "/cache/BookShelf_phone/remoteImages";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android only accepts window feature requests before content is set, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Static settings read by DialogFactory, so every busy or progress dialog created after
		// this uses these classes.
		DialogFactory.BUSY_DIALOG = CBusyDialog.class;
		DialogFactory.PROGRESS_DIALOG = CProgressDialog.class;
	}
	
	@Override
	public void beforeInstallBuiltInApps(){		
		// Backs up the images before the install, so they survive it.
		copyRemoteImage(src_path, des_path);
	}
	
	@Override
	protected String getWeixinID(){
		return SnsConstants.TX_WEIXIN_APP_ID;
	}
	
	@Override
	public void afterInstallBuiltInApps() {
		// The arguments are swapped compared with beforeInstallBuiltInApps: the backup becomes the
		// source and the apps path becomes the destination.
		moveRemoteImage(des_path,src_path);
	}
	
	private void copyRemoteImage(String src,String des) {
		copyToCache(src,des);
	}
	
	// 安装前把 apps 下的图片目录备份到 cache
	private void copyToCache(String src,String des) {		
		// Both paths are plain string joins of a sandbox root and a relative path that starts with
		// a slash.
		File srcFile = new File(GlobalSandbox.sandbox().getAppsRoot()+src);
		File desFile = new File(GlobalSandbox.sandbox().getRoot()+des);
		try {
			if(srcFile.exists()){
				// Runs only when the source exists; a missing directory means nothing is backed
				// up, and an IOException is printed and then ignored.
				FileUtils.copyDirectory(srcFile, desFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void moveRemoteImage(String src,String des) {
		restoreFromCache(src,des);
	}
	
	// 安装后把 cache 中的备份拷回 apps 下，并删除 cache 目录
	private void restoreFromCache(String src, String des) {
		try {
			// Here the source is under the sandbox root (the backup) and the destination is under
			// the apps root.
			File srcFile = new File(GlobalSandbox.sandbox().getRoot()+src);
			File desFile = new File(GlobalSandbox.sandbox().getAppsRoot()+des);
			if(srcFile.exists()){
				FileUtils.copyDirectory(srcFile, desFile);
				// The whole /cache directory under the root is deleted, not only the images
				// subdirectory. This happens only after a copy that did not throw.
				File temp = new File(GlobalSandbox.sandbox().getRoot()+"/cache");
				FileUtils.deleteDirectory(temp);
			}
		} catch (IOException e) {
			// A failed copy or delete is printed and ignored, so startup goes on without the
			// images.
			e.printStackTrace();
		}
	}
	
	@Override
	protected void registerWidgets() throws InitializeException {
		super.registerWidgets();
		//SDK 17 以下使用假的展示服务
		if (android.os.Build.VERSION.SDK_INT < 17) {
			// Android's Presentation API for secondary screens starts at API level 17.
			ESRegistry.getInstance().registerService("screen", NullPresentationService.class);
		}
		// Each call binds a layout tag name to a model class and a widget class; "view", "vbox",
		// "webview" and "scrollview" keep their usual names but map to the Special* widgets.
		WidgetFactory.register("gestureView", GestureModel.class, GestureView.class);
		WidgetFactory.register("photoList", DynamicGridModel.class,DynamicGridWidget.class);
		WidgetFactory.register("spinWheel", SpinWheelModel.class,SpinWheelWidget.class);
		WidgetFactory.register("roundView", RoundViewModel.class, RoundViewWidget.class);
		WidgetFactory.register("localHtml", LocalHtmlModel.class, LocalHtmlWidget.class);
		WidgetFactory.register("editPhoto", CircleImageModel.class, CircleImageWidget.class);
		WidgetFactory.register("scrollview", SpecialScrollViewModel.class, SpecialScrollViewWidget.class);
		WidgetFactory.register("view", ViewModel.class, SpecialViewWidget.class);
		WidgetFactory.register("vbox", VBoxModel.class, SpecialVboxWidget.class);
		WidgetFactory.register("ebook", MoueeBookViewModel.class, MoueeBookViewWidget.class);
		WidgetFactory.register("webview", WebViewModel.class, SpecialWebViewWidget.class);
		
		
		//注册通用服务
		ESRegistry.getInstance().registerService("genericdownload", GenericDownloadServiceImpl.class);
		ESRegistry.getInstance().registerService("capacity", CapacityServiceImpl.class);
		ESRegistry.getInstance().registerService("vface", BeautyFaceServiceImpl.class);
		ESRegistry.getInstance().registerService("socialnetwork", SocialNetWorkServiceImpl.class);
		ESRegistry.getInstance().registerService("cameraservice", CameraServiceImpl.class);
		ESRegistry.getInstance().registerService("deviceservice2", DeviceExtServiceImpl.class);
		// Registered with the native activity service under a name, not with ESRegistry like the
		// services around it.
		NativeActivityService.nativeActivityService.regist("MediaPlayer", MediaPlayerActivity.class);
		ESRegistry.getInstance().registerService("qiniu",LUA_LivePlayerService.class);
		/**
		 * 联系人的Widget
		 */
		WidgetFactory.register("contact", ContactModel.class, ContactWidget.class);
	}
	
	@Override
	protected void registerGlobalServices(GlobalSandbox sandbox) throws InitializeException {
		SystemConfig _config = SystemConfig.CURRENT;
		// This service is registered with the application object as an extra argument, unlike the
		// services in registerWidgets.
		ESRegistry.getInstance().registerService("omniture", OmnitureService_c.class, this.getApplication());
	}
	
	
	
	@Override
	protected Class<? extends PageContainerActivity> getPageActivity() {
		// Pages from this bootstrap open in this activity class.
		return EshowCasePagControllerActivity.class;
	}
	
	
	
}

/*
 * Hosts a full-screen page container view: it builds the container's option on create and forwards
 * configuration, lifecycle, permission and activity results to CAPManager and the page container.
 * It also turns the back key into a double-press exit. The back logic runs only when the page
 * container's onKeyBack returns 1. A first such press shows a toast, and a second within 3 seconds
 * destroys and detaches the container view.
 */
package com.hp.eos.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.hp.eos.android.R;
import com.hp.eos.android.conf.CAPContainerOption;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.util.Date;

public class PageViewActivity extends FragmentActivity {

	PageContainerView pageContainerView;

	/**
	 * Starts at creation time, so the 3-second window in onKeyDown also counts from creation until
	 * the first toast resets it.
	 */
	private Date lastBackClickTime = new Date();

	// The system calls this to perform initial setup of a new instance of your
	// activity. As the first state callback, this method is where you do all
	// normal static set up: create views, bind data to lists, and so on. This
	// method is passed a Bundle object containing the activity's previous
	// state, if that state was captured.
	// Always followed by onStart().
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The no-title feature has to be requested before setContentView, since Android rejects it
		// once content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// These flags let the layout extend under the system bars while keeping insets stable.
		int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		getWindow().getDecorView().setSystemUiVisibility(uiOption);

		super.onCreate(savedInstanceState);

		// The activity is being created.
		View view = LayoutInflater.from(this).inflate(R.layout.more_instance, null);
		setContentView((ViewGroup) view);

		// The view with id page1 in the layout must be a PageContainerView, or this cast fails.
		pageContainerView = (PageContainerView) findViewById(R.id.page1);

		// All option fields are filled before setOption hands the option to the container.
		CAPContainerOption option = new CAPContainerOption();

		// 设置参数
		option.env = "dev";
		option.app_bootstrap = "Bootstrap";
		option.app_version = "3.6.0";
		option.storage = "SDCARD";
		option.app_name = "com.example.china.mobilityApp";
		option.http_userAgentSuffix = "ExampleMobility";
		option.http_serverAddress = "http://app.mobility.example/client/";
		option.storage_home = "ExampleHome_preprod";
		option.runtime = "on";

		// getFilesDir().getParentFile() is the app's data directory, so the path points to a
		// libapps.so file in its lib subfolder.
		File lib = new File(getFilesDir().getParentFile(), "lib");
		option.preInstallPackagePath = new File(lib, "libapps.so").getAbsolutePath();

		pageContainerView.setOption(option);
	}

	// onConfigurationChanged指application状态发生变化
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		CAPManager.onConfigurationChanged(config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CAPManager.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		CAPManager.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pageContainerView != null) {
			pageContainerView.destory();
		}
		CAPManager.destroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results go to the page container of the sandbox CAPManager reports as last; with none,
		// the result is dropped.
		if (CAPManager.getLastGlobalSandbox() != null) {
			GlobalSandbox ls = CAPManager.getLastGlobalSandbox();
			ls.pageContainer.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CAPManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A zero repeat count ignores auto-repeat events while the key is held down.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// Once a second press has destroyed the container, later back presses only request
			// garbage collection and are consumed.
			if (pageContainerView == null) {
				System.gc();
				return true;
			}
			
			GlobalSandbox globalSandbox = pageContainerView.globalSandbox;
			// Stays 0 when there is no sandbox or page container, so the press is consumed with no
			// effect.
			int retCode = 0;
			if (globalSandbox != null && globalSandbox.pageContainer != null) { 
				retCode = globalSandbox.pageContainer.onKeyBack();
			}
			
			if (retCode == 1) {
				Date currentTime = new Date();
				// Example: last press at 5000 ms, this one at 10000 ms gives 5000 > 3000, so a
				// toast shows and 10000 is stored; a press at 12000 ms gives 2000, so the
				// container is destroyed.
				if ((currentTime.getTime() - lastBackClickTime.getTime()) > 3000) {
					lastBackClickTime = currentTime;
					Toast.makeText(this, CAPManager.getString("exit_toast"), Toast.LENGTH_SHORT).show();
				} else {
					// 3秒内第二次返回：销毁页面容器
					pageContainerView.destory();
					ViewGroup parent= (ViewGroup)pageContainerView.getParent();
					if(parent != null) {
						parent.removeView(pageContainerView);
					}
					// Cleared so later presses take the early return above and onDestroy skips
					// destroying it again.
					pageContainerView = null;
				}
			}
			
			// The back key is always consumed, so the default back handling never finishes the
			// activity from here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}

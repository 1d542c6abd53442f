/*
 * Keeps a two-level navigation history, a stack of application models each holding a stack of page
 * models, and mirrors it onto fragments in one container view. Each page is shown by a
 * NormalFragment whose tag is its page model's toString(). Every navigation method locks on the
 * fragment manager, opens one transaction, picks an enter/exit animation pair from the action
 * type, changes the model stacks, removes the fragments of dropped pages, shows the new top page
 * through addFragment, and commits. addFragment and removeFragment share oldFragment_tag, the tag
 * of the fragment last shown, so only one page fragment stays attached at a time. onKeyBack
 * returns a code (0, 1 or 2) that the hosting activity acts on.
 */
package com.hp.eos.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.hp.eos.android.context.model.Action;
import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.fragment.NormalFragment;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.service.dialog.DialogService;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.WebViewWidget;

import java.util.Stack;

import org.apache.commons.lang.StringUtils;

public class PageControllerImpl implements PageController{

	public static final String TAG = "PageController";
	/**
	 * Holds one pending result callback; a new registration replaces it and onActivityResult
	 * clears it after one delivery.
	 */
	private PageController.PageActivityIntentCallback pageActivityIntentCallback;
	private ApplicationModelManager modelManager = ApplicationModelManager.getInstance();
	
	/**
	 * Besides running transactions, this object is the lock every navigation method synchronizes
	 * on, so stack changes and oldFragment_tag updates never interleave.
	 */
	public FragmentManager fragmentManger;
	public GlobalSandbox globalSandbox;
	
	/**
	 * Filled by the constructor with three resource ids, index 0 a fade, 1 the from-right pair, 2
	 * the from-left pair; the action type indexes both arrays.
	 */
	int[] anims_in = new int[0];
	int[] anims_out = new int[0];
	
	public Handler handler = new Handler();
	
	public PageControllerImpl(FragmentManager fragmentManger, GlobalSandbox globalSandbox, int layoutID, SizeManager pageContainerSize) {
		this.fragmentManger = fragmentManger;
		this.globalSandbox = globalSandbox;
		
		// globalSandbox must already be assigned here because getAnimId reads its context.
		anims_in = new int[]{getAnimId("eos_fragment_in_alpha"), getAnimId("eos_in_from_right"), getAnimId("eos_in_from_left")};
		anims_out = new int[]{getAnimId("eos_fragment_out_alpha"), getAnimId("eos_out_from_right"), getAnimId("eos_out_from_left")};
	
		this.layoutId = layoutID;
		this.pageContainerSize = pageContainerSize;
	}
	
	/**
	 * Resolves an anim resource by name within the app package; Resources.getIdentifier returns 0
	 * when no resource has that name.
	 */
	public int getAnimId(String name){
		Context context = globalSandbox.getContext();
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}
	
	/**
	 * Pushes the action's page either into the current app or into a new app on top. A finish flag
	 * also drops pages: the current top page when staying in the app, the top app, or with
	 * switch-all every app. Their fragments are removed in the same transaction that adds the new
	 * one. If the global sandbox has no app sandbox for the page's app id, only an error is logged
	 * and the transaction is never committed.
	 */
	@Override
	public void push(Action action) {
		
		// Serialises this push with the other navigation calls that share the model stacks and
		// oldFragment_tag.
		synchronized (fragmentManger) {
			ApplicationModelManager modelManager = getModelManager();
			
			FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
			
			// 动画
			int animationId = action.getType();
			// A type outside 0..2 keeps the default animation.
			if(animationId >= 0 && animationId < anims_in.length) {
				fragmentTransaction.setCustomAnimations(anims_in[animationId], anims_out[animationId]);
			}
			
			ApplicationModel currentApp = modelManager.currentApp();
			// The page's toString() later serves as its fragment tag, so it must stay stable for
			// the page's lifetime.
			PageModel pageModel = new PageModel(action.getPageId());
			pageModel.setAppContext(action.getAppContext());
			
			//判断是push到原来的application中？还是创建一个新的application;
			boolean isInThisApp = (currentApp != null && StringUtils.isNotEmpty(currentApp.getId()) && StringUtils.isNotEmpty(action.getApplicationId()) &&
					currentApp.getId().equals(action.getApplicationId()));
			
			// An action with no application id always stays in the current app, even when the ids
			// could not be compared.
			if (StringUtils.isEmpty(action.getApplicationId())) {
				isInThisApp = true;
			}
			
			//下面是向app或者page中添加新的数据了
			Stack<PageModel> stack = new Stack<PageModel>() ;
			
			//如果是在原来的app中的
			if(isInThisApp){
				//进行页面跳转的时候，是否需要删除页面
				if(action.isFinish() && currentApp!=null){
					//获取当前页面;
					PageModel top = currentApp.getPageModels().pop();
					// The current app must hold at least one page here, since Stack.pop throws
					// EmptyStackException on an empty stack.
					stack.add(top);
				}
				
				//获取当前的applicationModel;
				if(currentApp!=null)
					pageModel.setAppModel(currentApp);
				//获取到当前的pageModel，并进行添加
				modelManager.pushPage(pageModel);
			}else{
				//操作：获取栈顶页面并进行进栈操作；
				int appcounts = modelManager.appModels().size();
				// appcounts is read before popping, so the loop runs once per app that existed.
				// Only when finish is set are the popped apps' pages gathered, so only then are
				// their fragments removed.
				if(action.isSwitchAll()){
					for (int i = 0; i < appcounts; i++) {
						//防止出现空指针异常，要对其进行判断；
						ApplicationModel top = modelManager.popApp();
						//判断是不进行进栈操作；
						if(action.isFinish() && top!=null){
							// When switch-all finishes without staying in the app, these gathered
							// pages are removed below.
							stack.addAll(top.getPageModels());
						}
					}
				}else if(action.isFinish()){
					//只删除父级；
					ApplicationModel top = modelManager.popApp();
					if(top!=null){
						stack.addAll(top.getPageModels());
					}
				}
				// The new app gets the action's application id and is pushed together with the
				// first page; the page carries it through setAppModel.
				ApplicationModel app = new ApplicationModel(action.getApplicationId()) ;
				
				pageModel.setAppModel(app);
				modelManager.pushApp(pageModel);
			}
			
			// Continues only when the sandbox has registered an app sandbox under this app id.
			if ( globalSandbox.getAppSandbox(pageModel.getAppModel().getId()) != null ) {
				
				WidgetFactory.fillPageModel(pageModel, globalSandbox);
	
				//进行不同的切换方式
				if(isInThisApp==false && action.isFinish() && currentApp!=null ){
					//都要删除之前的fragmentManger;
					for(PageModel p : stack) {
						// The stack holds entries only when finish was set, so these branches
						// decide whether the gathered pages' fragments are removed.
						removeFragment(p.toString(), fragmentTransaction);
					}
				}else if(isInThisApp==true && action.isFinish()){
					
					for(PageModel p : stack) {
						removeFragment(p.toString(), fragmentTransaction);
					}
				}
				
				
				// Detaches the previously shown fragment and attaches or creates this page's
				// fragment.
				addFragment(pageModel.toString(), fragmentTransaction);
				// commitAllowingStateLoss commits even after the activity saved its state, at the
				// cost of the change being lost if that state is restored.
				fragmentTransaction.commitAllowingStateLoss();;
				
			} else {
				
				Log.e(TAG ,"there is no app named " + pageModel.getAppModel().getId());
			}
		}
		
	}
	
	/**
	 * Tag of the fragment last added or re-attached, which is the one on screen; removeFragment
	 * resets it to null when it removes that fragment.
	 */
	public String oldFragment_tag;
	
	/**
	 * Shows the fragment for tag, hiding the previous one. Example: with oldFragment_tag "A" and
	 * tag "B", A is detached; if B exists detached it is re-attached, if absent a new
	 * NormalFragment is created and added to layoutId under "B", and oldFragment_tag becomes "B"
	 * either way.
	 */
	public void addFragment(String tag,FragmentTransaction fragmentTransaction){
		NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(tag);
		if(oldFragment_tag!=null&&!tag.equals(oldFragment_tag)){
			NormalFragment _fragment =  (NormalFragment) fragmentManger.findFragmentByTag(oldFragment_tag);
			if(_fragment!=null&& _fragment.isDetached()==false){
				// setBackend is called before the detach so the page is told it is going to the
				// background.
				_fragment.setBackend();
				fragmentTransaction.detach(_fragment); //不是同一个；隐藏之前的，显示现在的；
				
			}
		}
		if(fragment!=null){
			if(fragment.isDetached()){
				oldFragment_tag = fragment.getTag();
				fragmentTransaction.attach(fragment);
			}
		}else{
			fragment = new NormalFragment();
			oldFragment_tag = tag;
			fragment.initLayout(null,globalSandbox);
			fragmentTransaction.add(layoutId,fragment,tag);
		}
	}
	
	/**
	 * Removes the fragment for tag if the manager has one; when it is the shown one, clearing
	 * oldFragment_tag keeps the next addFragment from trying to detach a removed fragment.
	 */
	public void removeFragment(String tag,FragmentTransaction fragmentTransaction){
		NormalFragment fragment = (NormalFragment) fragmentManger.findFragmentByTag(tag);
		if(fragment!=null){
			if(oldFragment_tag!=null&&oldFragment_tag.equals(fragment.getTag())){
				oldFragment_tag = null;
			}
			if(!fragment.isDetached()){
				fragment.setBackend();
			}
			fragmentTransaction.remove(fragment);
		}
	}
	
	/**
	 * Detaches without removing, so the fragment stays in the manager and can be re-attached
	 * later; oldFragment_tag is left unchanged.
	 */
	public void hideFragment(String tag,FragmentTransaction fragmentTransaction){
		Fragment fragment =  fragmentManger.findFragmentByTag(tag);
		if(fragment!=null){
			if(!fragment.isDetached()){
				((NormalFragment)fragment).setBackend();
				fragmentTransaction.detach(fragment);
			}
		}
	}
	
	/**
	 * Goes back one page, always with the fade pair. With one app and one page, that page and app
	 * are popped and the activity finishes, returning before the commit. With more pages, the top
	 * page's fragment is removed and the new top is shown. With several apps and a one-page top
	 * app, that whole app is popped and the top page of the app beneath is shown.
	 */
	@Override
	public void pop() {
		synchronized (fragmentManger) {
			
			FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
			fragmentTransaction.setCustomAnimations(anims_in[0], anims_out[0]);
			
			ApplicationModelManager modelManager = getModelManager();
			if(modelManager.appCount()==1){
				ApplicationModel currentApp = modelManager.currentApp();
				if (currentApp != null && currentApp.getPageModels().size() == 1) {
					currentApp.getPageModels().pop();
					modelManager.popApp();
					if (modelManager.appCount() == 0) {
						if (globalSandbox.getContext() != null) {
							((Activity) globalSandbox.getContext()).finish();
						}
						
						return ;
					}
				}else if(currentApp != null && currentApp.getPageModels().size() > 1 ){
					PageModel pop = currentApp.getPageModels().pop();
					PageModel noshowPage = currentApp.getPageModels().peek();
					removeFragment(pop.toString(), fragmentTransaction);
					addFragment(noshowPage.toString(), fragmentTransaction);
				}
			}else if(modelManager.appCount()>1){
				ApplicationModel currentApp = modelManager.currentApp();
				
				if(currentApp != null && currentApp.getPageModels().size() > 1 ){
					PageModel pop = currentApp.getPageModels().pop();
					removeFragment(pop.toString(), fragmentTransaction);
					
					if(currentApp.getPageModels().size()>0){
						PageModel noShowPageModel = currentApp.getPageModels().peek();
						// A tab page beneath is not re-shown through addFragment.
						if(noShowPageModel.isTab() == false) {
							addFragment(noShowPageModel.toString(), fragmentTransaction);
						}
					}
				}else if(currentApp != null){
					PageModel popPageModel = currentApp.getPageModels().pop();
					modelManager.popApp();
					ApplicationModel _currentApp = modelManager.currentApp();
					removeFragment(popPageModel.toString(), fragmentTransaction);
					if(_currentApp.getPageModels().size()>0){
						PageModel noShowPageModel = _currentApp.getPageModels().peek();
						if(noShowPageModel.isTab() == false) {
							addFragment(noShowPageModel.toString(), fragmentTransaction);
						}
					}
				}
			}
			
			fragmentTransaction.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Unwinds apps down to the one named by the "popToAppId" entry of the action's app context,
	 * then pushes the action's page. It goes into that app when the ids match, or into a new app
	 * above it otherwise. The entry must be present, because toString() is called on its value. An
	 * unknown id only logs an error.
	 */
	@Override
	public void popAndPushApp(Action action) {
		synchronized (fragmentManger) {
			
			ApplicationModelManager modelManager = getModelManager();
			String popAppId = action.getAppContext().get("popToAppId").toString();
			String pushAppId = action.getApplicationId();
			boolean exist = false;
			for(ApplicationModel app : modelManager.appModels()){
				if(app!=null && app.getId().equals(popAppId)){
					exist = true;
					break;
				}
			}
			if(!exist){
				Log.e(TAG,"There is no "+ popAppId+" app. ");
				return;
			}
			
			FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
			if(action.getType() >= 0 && action.getType() < anims_in.length) {
				fragmentTransaction.setCustomAnimations(anims_in[action.getType()], anims_out[action.getType()]);
			}
			ApplicationModel currentApp = modelManager.currentApp();
			if(currentApp == null){
				return ;
			}
			
			// Example: apps X, Y, Z with Z on top and popToAppId X: Z's pages and fragments are
			// removed and Z is popped, then Y, then the loop stops at X. The count check always
			// keeps at least one app.
			while(!currentApp.getId().equals(popAppId) && modelManager.appCount() > 1){
				
				ApplicationModel currentApplicationModel = modelManager.currentApp();
				while(currentApplicationModel != null && currentApplicationModel.getPageModels().size() != 0){
					PageModel pop = currentApplicationModel.getPageModels().pop();
					removeFragment(pop.toString(), fragmentTransaction);
				}
				modelManager.popApp();
				currentApp = modelManager.currentApp();
			}
			
			PageModel pageModel = new PageModel(action.getPageId());
			pageModel.setAppContext(action.getAppContext());
			//获取到当前的pageModel，并进行添加
			if(popAppId.equals(pushAppId)){
				modelManager.pushPage(pageModel);
			}
			else{
				ApplicationModel app = new ApplicationModel(action.getApplicationId()) ;
				pageModel.setAppModel(app);
				modelManager.pushApp(pageModel);
			}
			
			WidgetFactory.fillPageModel(pageModel, globalSandbox);
			addFragment(pageModel.toString(), fragmentTransaction);
			fragmentTransaction.commitAllowingStateLoss();
		
		}
	}
	
	/**
	 * With an application id, pops every app above that one, keeping it. Without an id, pops the
	 * top app entirely and finishes the activity when no app remains. Either way it then re-shows
	 * the top page of whatever app is now current.
	 */
	@Override
	public void popApp(Action action) {
		synchronized (fragmentManger) {
			
			ApplicationModelManager modelManager = getModelManager();
			
			if(modelManager.currentApp() != null){
				FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
				if(action.getType() >= 0 && action.getType() < anims_in.length) {
					fragmentTransaction.setCustomAnimations(anims_in[action.getType()], anims_out[action.getType()]);
				}
				String appId = action.getApplicationId();
				if(!StringUtils.isEmpty(appId)){

					boolean exist = false;
					for(ApplicationModel app : modelManager.appModels()){
						if(app.getId().equals(appId)){
							exist = true;
							break;
						}
					}
					if(!exist){
						Log.e(TAG,"There is no "+ appId+" app. ");
						return;
					}
					ApplicationModel currentApp = modelManager.currentApp();
					while(currentApp!=null && !currentApp.getId().equals(appId) && modelManager.appCount()>1){
						
						ApplicationModel currentApplicationModel = modelManager.currentApp() ;
						while(currentApplicationModel!=null && currentApplicationModel.getPageModels().size()!=0){
							PageModel pop = currentApplicationModel.getPageModels().pop();
							removeFragment(pop.toString(), fragmentTransaction);
						}
						modelManager.popApp();
						currentApp = modelManager.currentApp();
					}
					// 删除整个应用
				}else{
					//删除第一层
					if (modelManager.appCount() >= 1) {
						ApplicationModel currentApplicationModel = modelManager.currentApp() ;
						while(currentApplicationModel!=null && currentApplicationModel.getPageModels().size()!=0){
							PageModel pop = currentApplicationModel.getPageModels().pop();
							removeFragment(pop.toString(), fragmentTransaction);
						}
		
						modelManager.popApp();
						if (modelManager.appCount()==0) {
							if (globalSandbox.getContext() != null) {
								((Activity) globalSandbox.getContext()).finish();
							}
							return ;
						}
					}
				}
				ApplicationModel currentApp = modelManager.currentApp();
				if(currentApp!=null){
					// The current app must hold at least one page here, since Stack.peek throws on
					// an empty stack.
					PageModel pageModel = currentApp.getPageModels().peek();
					addFragment(pageModel.toString(),fragmentTransaction);
				}
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}
	/**
	 * 如果toRoot是true:跳到该应用的根页面
	 * toRoot是false：跳到上级页面；相当于pop
	 */
	@Override
	public void pop(boolean toRoot) {
		if(toRoot){
			
			synchronized (fragmentManger) {
				
				ApplicationModelManager modelManager = getModelManager();
				if(modelManager.currentApp()==null){
					
					return ;
				}
				
				FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
				//动画
				fragmentTransaction.setCustomAnimations(anims_in[0], anims_out[0]);
				
				Stack<PageModel> pageModelStack = modelManager.currentApp().getPageModels();
				
				Stack<PageModel> deleteModels = new Stack<PageModel>() ;
				// Example: pages A, B, C with C on top become deleteModels C, B, leaving A as the
				// page that is shown again; the stack must hold at least one page for the peek
				// below.
				while(pageModelStack.size()>1){
					deleteModels.add(pageModelStack.pop()) ;
				}
				
				PageModel pageModel = pageModelStack.peek() ;
				for(PageModel p : deleteModels){
					if(p!=pageModel)
						removeFragment(p.toString(),fragmentTransaction);
				}
				
				addFragment(pageModel.toString(),fragmentTransaction);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}else{
			pop();
		}
	}

	/**
	 * Empties every app and page stack and removes their fragments in one transaction; unlike pop
	 * it never finishes the activity.
	 */
	@Override
	public void popAll() {
		if(fragmentManger==null){
			
			return ;
		}
		synchronized (fragmentManger) {
			FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
			fragmentTransaction.setCustomAnimations(anims_in[0], anims_out[0]);
	
			ApplicationModelManager modelManager = getModelManager();
			while (modelManager.appCount() > 0) {
				ApplicationModel currentApplicationModel = modelManager.currentApp();
				while (currentApplicationModel != null && currentApplicationModel.getPageModels().size() != 0) {
					PageModel pop = currentApplicationModel.getPageModels().pop();
					removeFragment(pop.toString(), fragmentTransaction);
				}
	
				modelManager.popApp();
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Pops pages off the current app until the topmost page whose id matches the action's page id
	 * is on top, removing the popped fragments and re-showing that page.
	 */
	@Override
	public void popPage(Action action) {
		synchronized (fragmentManger) {
			ApplicationModelManager modelManager = getModelManager();
			ApplicationModel currentApp = modelManager.currentApp();
			if (currentApp != null) {
				FragmentTransaction fragmentTransaction = fragmentManger.beginTransaction();
				if (action.getType() >= 0 && action.getType() < anims_in.length) {
					fragmentTransaction.setCustomAnimations(anims_in[action.getType()], anims_out[action.getType()]);
				}
	
				Stack<PageModel> stack = currentApp.getPageModels();
				String pageId = action.getPageId();
	
				boolean exist = false;
				for (PageModel pageModel : stack) {
					if (pageModel.getId().equals(pageId)) {
						exist = true;
						break;
					}
				}
	
				if (!exist) {
					Log.e(TAG, "There is no this page. ");
					return;
				}
	
				Stack<PageModel> deleteModels = new Stack<PageModel>();
				PageModel pageStack = stack.peek();
				// The search above proved the id is in the stack, so this loop ends before the
				// stack runs empty.
				while (!pageStack.getId().equals(pageId)) {
					deleteModels.add(stack.pop());
					pageStack = stack.peek();
				}
	
				PageModel pageModel = stack.peek();
				for (PageModel p : deleteModels) {
					if (p != pageModel){
						removeFragment(p.toString(), fragmentTransaction);
					}
				}
	
				addFragment(pageModel.toString(),fragmentTransaction);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Set once by the constructor and only returned by the getter.
	 */
	public SizeManager pageContainerSize;
	@Override
	public SizeManager getPageContainerSize() {
		return pageContainerSize;
	}

	/**
	 * The sandbox context must be an Activity for this cast to succeed; only one callback can wait
	 * at a time.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, PageActivityIntentCallback pageActivityIntentCallback) {
		this.pageActivityIntentCallback = pageActivityIntentCallback;
		Log.d(TAG,"regist a callback:"+pageActivityIntentCallback);
		((Activity)globalSandbox.getContext()).startActivityForResult(intent, requestCode) ;
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// The callback receives every result whatever the requestCode, then is dropped.
		if(pageActivityIntentCallback!=null){
			pageActivityIntentCallback.onResult(requestCode, resultCode, data);
		}
		this.pageActivityIntentCallback = null; //每次activity返回的地方，将回调函数制空
	}
	
	@Override
	public void setPageActivityIntentCallback(PageActivityIntentCallback pageActivityIntentCallback) {
		this.pageActivityIntentCallback = pageActivityIntentCallback;
		
	}

	/**
	 * Return codes: 0 while a dialog is showing, 2 when the back press was handled, and 1 when
	 * nothing can go back and the caller may exit. Handled cases are a fullscreen video view being
	 * closed, the page consuming it, or a page being popped.
	 */
	@Override
	public int onKeyBack() {
		ApplicationModelManager modelManager = getModelManager();
		DialogService dialogService = globalSandbox.dialogService;
		if (dialogService != null && dialogService.isShowing()) {
			return 0;
		}
		
		if (WebViewWidget.xCustomView != null && WebViewWidget.videoWebChromeclient != null) {
			WebViewWidget.videoWebChromeclient.onHideCustomView();
			return 2;
		}

		if (modelManager == null || modelManager.appModels().size() == 0) {
			return 1;
		}

		ApplicationModel application = getModelManager().currentApp();
		if (application != null && application.getPageModels().size() != 0) {

			NormalFragment fragment = 
					(NormalFragment)fragmentManger.findFragmentByTag(application.getPageModels().peek().toString());
			// The branch runs when the page does not intercept back navigation or its fragment is
			// already gone.
			if ((fragment != null && !fragment.getPagePanel().interceptNavBack())
					|| fragment == null) { // 页面被移除后
				// 现在页面不处理返回事件
				if (modelManager.appModels().size() <= 1 && 
						modelManager.appModels().peek().getPageModels().size() <= 1) {
					// 双栈只有一个数据
					if (modelManager.appModels().peek().getPageModels().size() == 1
							&& fragment != null && fragment.getPagePanel().onNavBack()) {
						// 已经处理
						return 2;
					}
					return 1;
				}
				// 页面栈双栈都有数据
				if (fragment != null) {
					if (!fragment.getPagePanel().onNavBack()) {
						// 页面未处理返回事件的情况下
						pop();
					}
				}
				// 如果已经处理返回事件 则什么都不做
			}
			//页面事件已经处理
			return 2;
		}else {
			Log.e(TAG,"getModelManager().currentApp() is null");
			return 1;
		}

	}
	
	@Override
	public ApplicationModelManager getModelManager() {
		return modelManager;
	}

	/**
	 * Id of the container view that addFragment adds page fragments into; set by the constructor.
	 */
	public int layoutId = 0;
	@Override
	public int getLayoutID() {
		return this.layoutId ;
	}
	
	@Override
	public void reLoadRect() {
		// Acts only on the fragment last shown, found through oldFragment_tag.
		NormalFragment fragment = (NormalFragment)fragmentManger.findFragmentByTag(oldFragment_tag);
		if(fragment != null) {
			fragment.getPagePanel().reLoadRect();
		}
	}
}

/*
 * Holds a tabbed web view's state read from model data: the selected index and one ItemModel per
 * entry of the "subitems" list. mergeFromModelData copies each entry's label, image, onclick, name
 * and badge, and wraps its "page" value in a PageModel tied to the current application from
 * ApplicationModelManager. That page model is filled through WidgetFactory only when the
 * application has a sandbox and the page has an id. getSubitems hands out the live list, so
 * callers see items added by later merges.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.context.model.ApplicationModel;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.context.model.PageModel;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.WidgetFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabWebViewModel extends UIModel{
	private static final long serialVersionUID = 1L;
	
	private List<ItemModel> subitems = new ArrayList<ItemModel>(2);
	/**
	 * Stays -1 until a merge sets it from the "selected" key.
	 */
	private int selected = -1;
	
	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		selected = modelData.getInteger("selected");
		// Fetched once before the loop, so every item's page shares the same application model.
		ApplicationModel applicationModel = ApplicationModelManager.getInstance().currentApp();
		// Items are appended to whatever the list already holds, so merging twice leaves both sets
		// of tabs in the list.
		for(ModelData item : modelData.each("subitems")){
			ItemModel itemModel = new ItemModel();
			itemModel.setLabel(item.getString("label"));
			itemModel.setImage(item.getString("image"));
			itemModel.setOnclick(item.getString("onclick"));
			itemModel.setName(item.getString("name"));
			itemModel.setBadge(item.getString("badge"));
			
			PageModel pageModel = new PageModel(item.getString("page"));
			pageModel.setAppModel(applicationModel);
			itemModel.setPageModel(pageModel);
			
			// The item is listed before its page model is filled, so it stays in the list even
			// when the filling step is skipped.
			subitems.add(itemModel);
			if (GlobalSandbox.sandbox().getAppSandbox(pageModel.getAppModel().getId()) != null && pageModel.getId() != null) {
				WidgetFactory.fillPageModel(pageModel);
			}
		}
	}
	
	public int getSelected() {
		return selected;
	}
	
	public List<ItemModel> getSubitems(){
		return subitems;
	}
	
	public static class ItemModel implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;//navigation name
		private String label;
		private String image;
		private Object onclick;
		private String badge;
		
		private PageModel pageModel;
				
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public Object getOnclick() {
			return onclick;
		}

		public void setOnclick(Object onclick) {
			this.onclick = onclick;
		}

		public String getBadge() {
			return badge;
		}

		public void setBadge(String badge) {
			this.badge = badge;
		}

		public PageModel getPageModel() {
			return pageModel;
		}
		
		public void setPageModel(PageModel pageModel) {
			this.pageModel = pageModel;
		}
		
	}
	
	
}

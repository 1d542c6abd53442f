/*
 * Shows a three-column photo grid whose first tile is an add tile. setPhotoList turns the script's
 * photo maps into PhotoItems on the UI thread, puts an add tile with id -1 first, and installs a
 * new adapter and click handlers. Clicking the add tile calls the model's doAddPic Lua function,
 * clicking a photo calls showLargePic with its id, and a long press outside edit mode puts a photo
 * into delete mode. enterEditMode needs an adapter from setPhotoList, and it removes the add tile
 * before edit mode starts. getPhotoList reads the ids back from the adapter.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListAdapter;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.model.DynamicGridModel;
import com.torderio.china.eshowcase.phone.view.BaseDynamicGridAdapter;
import com.torderio.china.eshowcase.phone.view.DynamicGridView;
import com.torderio.china.eshowcase.phone.widget.PhotoListDynamicAdapter.PhotoViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicGridWidget extends AbstractUIWidget<DynamicGridModel>
		implements DynamicGridWidgetDelegate {
	protected static final String TAG = DynamicGridWidget.class.getSimpleName();
	/**
	 * The list last passed to setPhotoList; the posted runnable reads whatever list is current
	 * when it runs.
	 */
	private List<Object> mphotoData;

	/**
	 * One grid tile. An id of -1 with an empty path marks the add tile.
	 */
	public class PhotoItem {
		final String photoPath;
		final int photoId;

		public PhotoItem(String path, int id) {
			this.photoPath = path;
			this.photoId = id;
		}
	}

	private DynamicGridView gridView;

	public DynamicGridWidget(DynamicGridModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		gridView = new DynamicGridView(context);
		// Matches the column count of 3 passed to the adapter.
		gridView.setNumColumns(3);
		gridView.setHorizontalSpacing(26);
		gridView.setVerticalSpacing(26);
		gridView.setGravity(Gravity.CENTER);
	}

	@Override
	public View innerView() {
		return gridView;
	}

	@Override
	public void setPhotoList(List<Object> photoData) {
		this.gridView.setPadding(24, 26, 24, 26);
		this.mphotoData = photoData;
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayList<PhotoItem> photoItemLists = new ArrayList<PhotoItem>();
				PhotoItem addPhotoItem = new PhotoItem("", -1);
				photoItemLists.add(addPhotoItem);
				if (mphotoData != null) {
					for (int i = 0; i < mphotoData.size(); i++) {
						@SuppressWarnings("unchecked")
						Map<String, Object> onePhotoData = (Map<String, Object>) mphotoData
								.get(i);
						// Each entry must be a Map with a String path and an id. The id goes
						// through its string form and a float, then is truncated, so 7.0 and "7"
						// both become 7; a missing id parses "null" and throws
						// NumberFormatException.
						String path = (String) onePhotoData.get("path");
						Log.d("testPhoto", "id:" + onePhotoData.get("id"));
						float id = Float.parseFloat("" + onePhotoData.get("id"));
						PhotoItem newPhotoItem = new PhotoItem(path, (int) id);
						photoItemLists.add(newPhotoItem);
					}

				}

				// A new adapter replaces the previous list and any edits on each call.
				gridView.setAdapter(new PhotoListDynamicAdapter(gridView
						.getContext(), photoItemLists, 3));

				gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (!gridView.isEditMode()) {
									PhotoViewHolder holder = (PhotoViewHolder) view
											.getTag();

									// The add tile never enters delete mode, and long presses in
									// edit mode are not consumed.
									if (holder.photoId != -1) {
										holder.deleteMode(view, model,
												pageSandbox);
										// Returning true consumes the long press, so the item
										// click does not also fire.
										return true;
									}
								}
								return false;
							}
						});
				
				gridView.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						PhotoViewHolder holder = (PhotoViewHolder) view
								.getTag();
						if (holder.photoId == -1) {
							LuaFunction doAddPicFunction = (LuaFunction) model
									.getDoAddPic();
							// The argument is this listener object, not the widget.
							doAddPicFunction.executeWithoutReturnValue(this);
						} else {
							LuaFunction showLargePicFunction = (LuaFunction) model
									.getShowLargePic();
							// The photo id is passed first, then the listener.
							showLargePicFunction.executeWithoutReturnValue(
									holder.photoId, this);
						}
					}

				});
			}
		});
	}

	@Override
	public void enterEditMode() {
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		// The cast requires the grid's adapter to be a BaseDynamicGridAdapter, and there is no
		// adapter until setPhotoList has run.
		BaseDynamicGridAdapter theAdapter = (BaseDynamicGridAdapter) gridView
				.getAdapter();
		// Each call removes position 0, which is the add tile only on the first call after
		// setPhotoList.
		theAdapter.removeFirtItem();
		// remove the add photo image
		gridView.removeViews(0, 1);
		gridView.startEditMode();
			}
		});
	}

	@Override
	public void exitEditMode() {
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Stopping edit mode does not bring back the add tile; a later setPhotoList
				// rebuilds it.
				if (gridView.isEditMode()) {
					gridView.stopEditMode();
				}
			}
		});
	}

	@Override
	public List<Object> getPhotoList() {
		// Returns Integer ids in adapter order. For example, after setPhotoList with ids 5 and 9,
		// the adapter holds -1, 5 and 9, and the result is [5, 9].
		List<Object> photoList = new ArrayList<Object>();
		// read from the adapter, which holds the photos scrolled out of view too
		ListAdapter theAdapter = gridView.getAdapter();
		for (int i = 0; theAdapter != null && i < theAdapter.getCount(); i++) {
			PhotoItem item = (PhotoItem) theAdapter.getItem(i);
			// the add tile's -1 is no photo
			if (item.photoId != -1) {
				photoList.add(item.photoId);
			}
		}
		return photoList;
	}

	@Override
	public void finishedDeleteImage(boolean success, String faileMessage) {
	}

}

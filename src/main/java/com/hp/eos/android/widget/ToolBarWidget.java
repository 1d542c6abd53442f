/*
 * Builds a horizontal toolbar from a ToolBarModel, turning each subitem into a view through
 * allocItem: a button for button items, or a blank LinearLayout spacer that either stretches or
 * has a fixed width. onCreateView creates the layout and must run first, since every other method
 * reads toolBar. addChild, updateItemMap, removeAllChildren and removeChildAt then change the
 * child views, and most of them also change the model's subitems. applyViewFrame resizes the
 * button children against the frame height, and onDestroy releases the views and the background
 * bitmap.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hp.eos.android.R;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.ToolBarModel.ToolBarItemMType;
import com.hp.eos.android.model.ToolBarModel.ToolBarItemModel;
import com.hp.eos.android.model.data.MapModelData;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;
import com.hp.eos.android.view.StateButton;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ToolBarWidget extends AbstractUIWidget<ToolBarModel> implements
		ToolBarWidgetDelegate {

	/**
	 * Created in onCreateView; any method called before that would hit a null layout.
	 */
	private LinearLayout toolBar;
	/**
	 * Kept after reloadBackground decodes it, so that onDestroy can recycle it.
	 */
	private Bitmap backgroundImage;

	public View innerView() {
		return toolBar;
	}

	@Override
	protected void applyViewFrame(View view, ERect rect) {
		super.applyViewFrame(view, rect);

		for (int i = 0; i < toolBar.getChildCount(); i++) {
			// The cast relies on each child's params being MarginLayoutParams; the
			// LinearLayout.LayoutParams set in allocItem and createDefaultItemButton qualify.
			ViewGroup.MarginLayoutParams linearParams = (ViewGroup.MarginLayoutParams) (toolBar
					.getChildAt(i).getLayoutParams());
			if (toolBar.getChildAt(i) instanceof StateButton) {
				final StateButton state_button = (StateButton) toolBar
						.getChildAt(i);

				linearParams.leftMargin = OSUtils.dip2pix(3);
				linearParams.topMargin = OSUtils.dip2pix(3);
				linearParams.rightMargin = OSUtils.dip2pix(3);
				linearParams.bottomMargin = OSUtils.dip2pix(3);

				// A button with no text keeps its aspect ratio, scaled so its height is 80% of the
				// frame height. For example, frame height 100 with params 40 wide and 50 high
				// gives proportion 2, height 80 and width 40 × 2 × 0.8 = 64.
				if (state_button.getText().toString().trim().equals("")) {
					float proportion = rect.height
							/ (float) linearParams.height;
					linearParams.height = (int) (rect.height * 0.8);
					linearParams.width = (int) (linearParams.width * proportion * 0.8);

				} else {
					// A text button is 1.5 times its measured text width, but never narrower than
					// it is tall. For example, text width 40 and frame height 100 give height 80
					// and width 60, which is then raised to 80.
					float textwidth = TextViewUtils.getTextViewLength(state_button,
							state_button.getText().toString());
					TextViewUtils.getTextViewHeight(state_button,
							state_button.getText().toString());

					linearParams.height = (int) (rect.height * 0.8);
					linearParams.width = (int) (textwidth * 1.5f);

					if (linearParams.width < linearParams.height) {
						linearParams.width = linearParams.height;
					}
				}
			}
		}
	}

	public ToolBarWidget(ToolBarModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context container) {
		toolBar = new LinearLayout(container);
		toolBar.setPadding(0, 0, 0, 0);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar.setGravity(Gravity.CENTER_VERTICAL);

		List<ToolBarItemModel> items = model.getSubitems();
		// allocItem may return null, and such items get no view, so a child's index can differ
		// from its subitem's index.
		for (int i = 0, count = model.getSubitems().size(); i < count; i++) {
			ToolBarItemModel item = items.get(i);
			View itemView = allocItem(item);
			if (itemView != null)
				toolBar.addView(itemView);
		}
	}

	/**
	 * Only Map values are handled; anything else is ignored. reloadRect runs even when the new
	 * item produced no view.
	 */
	public void addChild(Object value) {
		if (value instanceof Map) {
			MapModelData mapData = new MapModelData((Map) value);
			ToolBarItemModel itemModelData = new ToolBarItemModel();
			ToolBarModel.updateItemModel(itemModelData, mapData);

			// Items that produce no view are skipped, as in onCreateView; otherwise the item is
			// added to the model's subitems alongside its view.
			View view = allocItem(itemModelData);
			if (view != null) {
				model.getSubitems().add(itemModelData);
				toolBar.addView(view);
			}
			super.reloadRect();
		}
	}

	@Override
	public void removeAllChildren() {
		model.getSubitems().clear();
		toolBar.removeAllViews();
	}

	@Override
	public void removeChildAt(int index) {
		// An out-of-range index is ignored, and only the view is removed; the model's subitems are
		// left as they are.
		if (index >= 0 && index < toolBar.getChildCount())
			toolBar.removeViewAt(index);
	}

	@Override
	protected void reloadBackground(View view) {
		backgroundImage = BitmapFactory.decodeResource(toolBar.getResources(),
				R.drawable.toolbar_bg);
		toolBar.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
	}

	/**
	 * Returns null for a null type, for a type outside the three cases, or for a button whose
	 * image fails to load. An image button is sized to the bitmap's pixel width and height.
	 */
	public View allocItem(ToolBarItemModel model) {
		ToolBarItemMType type = model.getType();
		if (type == null)
			return null;

		View view = null;
		switch (model.getType()) {
		case ToolBarItemMTypeButton: {
			if (!model.isDone()) {
				model.isBorder();
			}
			if (StringUtils.isEmpty(model.getImage()))
				view = createDefaultItemButton(model);
			else {
				String img = model.getImage();
				Bitmap bitmap = pageSandbox.getAppSandbox().loadImage(img);
				if (bitmap != null) {
					view = new ToolBarItemButton(toolBar.getContext(), model,
							bitmap);
					view.setLayoutParams(new LinearLayout.LayoutParams(bitmap
							.getWidth(), bitmap.getHeight()));

				}
			}
			break;
		}
		case ToolBarItemMTypeSpaceFill: {
			// NOTE: Invisible view type
			LinearLayout fillSpaceView = new LinearLayout(toolBar.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			// Weight 1 makes every space-fill item share the toolbar's leftover width equally.
			params.weight = 1;
			fillSpaceView.setLayoutParams(params);
			view = fillSpaceView;
			break;
		}
		case ToolBarItemMTypeSpaceFix: {
			// NOTE: Invisible view type
			LinearLayout fillSpaceView = new LinearLayout(toolBar.getContext());
			// The model's width value is truncated to whole pixels and used directly as the spacer
			// width.
			fillSpaceView.setLayoutParams(new LinearLayout.LayoutParams(
					(int) model.getWidth().value,
					LinearLayout.LayoutParams.MATCH_PARENT));
			view = fillSpaceView;
			break;
		}
		default:
			break;
		}

		return view;
	}

	/**
	 * An index at or past the child count appends the item to both the views and the subitems; any
	 * smaller index replaces both in place. The frame is reapplied only once a rect is known, so
	 * that the new button gets sized like the others.
	 */
	public void updateItemMap(ModelData newItemMap, int index) {
		ToolBarItemModel newItemModel = new ToolBarItemModel();

		ToolBarModel.updateItemModel(newItemModel, newItemMap);

		View view = allocItem(newItemModel);
		if (view == null)
			return;
		if (toolBar.getChildCount() <= index) {
			model.getSubitems().add(newItemModel);
			toolBar.addView(view);
		} else {
			model.getSubitems().set(index, newItemModel);
			toolBar.removeViewAt(index);
			toolBar.addView(view, index);
		}

		if (currentRect != null)
			applyViewFrame(toolBar, currentRect);
	}

	@Override
	public void update_index(String value, int index) {
		// Parses the string into ModelData before handing it to updateItemMap.
		updateItemMap(ModelDataFactory.parse(value), index);
	}

	@Override
	public void release() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Children and background are detached before the bitmap is recycled, so that no view
		// still draws from the recycled bitmap.
		toolBar.removeAllViews();
		toolBar.setBackgroundDrawable(null);

		if (backgroundImage != null && !backgroundImage.isRecycled())
			backgroundImage.recycle();
	}

	private ToolBarItemButton createDefaultItemButton(
			ToolBarModel.ToolBarItemModel model) {
		ToolBarItemButton button = new ToolBarItemButton(toolBar.getContext(),
				model, null);
		button.setText(model.getLabel());
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return button;
	}

	/**
	 * A StateButton with white text that keeps its item model, so that a click can run that item's
	 * onclick.
	 */
	class ToolBarItemButton extends StateButton {

		private ToolBarModel.ToolBarItemModel toolBarItemM;

		private ToolBarItemButton(Context context,
				ToolBarItemModel toolBarItemM, Bitmap backgroundImage) {
			super(context);
			setTextColor(Color.WHITE);

			this.toolBarItemM = toolBarItemM;

			if (backgroundImage != null) {
				BitmapDrawable drawable = new BitmapDrawable(backgroundImage);

				// 点击按钮后，灰化处理。
				LayerDrawable pressedBtn = new LayerDrawable(new Drawable[] {
						drawable,
						new ColorDrawable(Color.argb(100, 5, 5, 5)) });
				setBackgroundDrawable(drawable, drawable, pressedBtn);
			} else {
				// With no image, the shared toolbar_button drawable from CAPManager's resources is
				// used for the normal and second states, with the same dark overlay for the third.
				Drawable drawable = CAPManager.getResources().getDrawable(
						R.drawable.toolbar_button);
				LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[] {
						drawable,
						new ColorDrawable(Color.argb(100, 5, 5, 5)) });
				setBackgroundDrawable(drawable, drawable,
						pressedDrawable);
			}

			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The item's onclick is passed to OSUtils.executeDirect together with this
					// widget's page sandbox, and it is read at click time rather than at
					// construction.
					OSUtils.executeDirect(ToolBarItemButton.this.toolBarItemM.getOnclick(), pageSandbox);

					ToolBarItemButton.this.getWidth();
				}
			});
		}
	}
}

/*
 * Fills a three-column grid with photo items. Each cell is a FrameLayout with a 3:4
 * width-to-height ratio, resized from the parent width every time it is shown. A PhotoViewHolder,
 * kept in the cell's tag, stacks a border image under the photo. build fills the holder from a
 * DynamicGridWidget.PhotoItem, startEdit and endEdit inset or restore the photo, and deleteMode
 * lays a translucent mask with confirm and cancel buttons over the cell. Confirming calls the
 * model's doDeleteImage LuaFunction with the holder's current photoId.
 */
package com.torderio.china.eshowcase.phone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.luajava.LuaFunction;
import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.model.DynamicGridModel;
import com.torderio.china.eshowcase.phone.view.BaseDynamicGridAdapter;

import java.util.List;

public class PhotoListDynamicAdapter extends BaseDynamicGridAdapter {

    public PhotoListDynamicAdapter(Context context, List<?> items, int columnCount) {
        super(context, items, columnCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;
        if (convertView == null) {
            convertView = new FrameLayout(mContext);

            // Cell width is what remains after a fixed 100 of horizontal spacing, split three
            // ways, and height is four thirds of that. For example, a 1000-wide parent gives (1000
            // - 100) / 3 = 300 wide by 300 * 4 / 3 = 400 high.
            int totalWidth = parent.getWidth();

            int gridWidth = (totalWidth - (24 + 24 + 26 + 26)) / 3;
            int gridHeight = gridWidth * 4 / 3;// 4 / 3
            convertView.setLayoutParams(new FrameLayout.LayoutParams(gridWidth, gridHeight));

            holder = new PhotoViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();

            // Note: Can have different width & height, if phone rotate..

            int totalWidth = parent.getWidth();

            // Recycled cells are sized the same way, so they follow the parent's current width
            // instead of keeping the size from their first use.
            int gridWidth = (totalWidth - (24 + 24 + 26 + 26)) / 3;
            int gridHeight = gridWidth * 4 / 3;
            convertView.setLayoutParams(new FrameLayout.LayoutParams(gridWidth, gridHeight));
        }

        // Every item must be a DynamicGridWidget.PhotoItem, since build casts it.
        holder.build(getItem(position));

        return convertView;
    }

    public class PhotoViewHolder {
        /**
         * Set by build on each bind and read only when the confirm button is clicked, so a
         * recycled holder deletes the photo it shows at click time.
         */
        public int photoId;
        private DynamicGridModel mmodel;

        private ImageView image = new ImageView(mContext);
        private ImageView borderImage = new ImageView(mContext);

        /**
         * Created on the first deleteMode call and reused afterwards, so its buttons keep the
         * sizes computed from the cell at that time.
         */
        private FrameLayout maskView;

        /**
         * Insets the photo by 10 on every side so the full-size border image beneath shows around
         * it; endEdit restores the full-size photo.
         */
        public void startEdit() {
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            imageLayoutParams.leftMargin = 10;
            imageLayoutParams.topMargin = 10;
            imageLayoutParams.rightMargin = 10;
            imageLayoutParams.bottomMargin = 10;
            image.setLayoutParams(imageLayoutParams);
        }

        public void endEdit() {
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            image.setLayoutParams(imageLayoutParams);
        }

        public void deleteMode(View view, UIModel model, PageSandbox pageSandbox) {
            // Refreshed on every call and read by the confirm listener at click time, which
            // expects doDeleteImage to hold a LuaFunction.
            mmodel = (DynamicGridModel) model;

            FrameLayout.LayoutParams maskLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            if (maskView == null) {
                maskView = new FrameLayout(mContext);
                int background = Color.parseColor("#99999999");
                maskView.setBackgroundColor(background);

                // Buttons are 70% of the cell width with a 150:56 shape, and the free height is
                // split into three equal gaps. For example, a 300x400 cell gives 210x78 buttons at
                // left margin 45, with confirm at top 81 and cancel at 81 * 2 + 78 = 240.
                int okBackWidth = view.getWidth() * 7 / 10;
                int okBackHeight = okBackWidth * 56 / 150;

                int buttonLeftMagin = (view.getWidth() - okBackWidth) / 2;
                int buttonTopMargin = (view.getHeight() - (okBackHeight * 2)) / 3;

                // Add ok button
                FrameLayout.LayoutParams okLayoutParams = new FrameLayout.LayoutParams(okBackWidth, okBackHeight);
                okLayoutParams.topMargin = buttonTopMargin;
                okLayoutParams.leftMargin = buttonLeftMagin;

                final Button okbtn = new Button(mContext);
                okbtn.setBackgroundResource(R.drawable.delete_ok_icon);

                okbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        LuaFunction deleteFun = (LuaFunction) mmodel.getDoDeleteImage();
                        deleteFun.executeWithoutReturnValue(photoId, this);

                    }
                });
                maskView.addView(okbtn, okLayoutParams);

                // Add cancel button
                FrameLayout.LayoutParams cancelLayoutParams = new FrameLayout.LayoutParams(okBackWidth, okBackHeight);
                cancelLayoutParams.topMargin = buttonTopMargin * 2 + okBackHeight;
                cancelLayoutParams.leftMargin = buttonLeftMagin;

                final Button cancelbtn = new Button(mContext);
                cancelbtn.setBackgroundResource(R.drawable.delete_cancel_icon);
                cancelbtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Cancel only hides the mask; the next deleteMode call shows it again.
                        maskView.setVisibility(View.INVISIBLE);

                    }
                });
                maskView.addView(cancelbtn, cancelLayoutParams);

                ((FrameLayout) view).addView(maskView, maskLayoutParams);
            } else {
                maskView.setVisibility(View.VISIBLE);
            }
        }

        private PhotoViewHolder(View view) {
            FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Added before the photo so it draws underneath; the photo and any later mask stack
            // above it.
            borderImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ((FrameLayout) view).addView(borderImage, imageLayoutParams);

            FrameLayout.LayoutParams imageLayoutParams1 = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            ((FrameLayout) view).addView(image, imageLayoutParams1);
        }

        @SuppressLint("NewApi")
        void build(Object photoData) {
            DynamicGridWidget.PhotoItem item = (DynamicGridWidget.PhotoItem) photoData;
            photoId = item.photoId;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, a sixteenth of the pixels, which cuts
            // memory per grid cell.
            opt.inSampleSize = 4;
            Bitmap bit = BitmapFactory.decodeFile(item.photoPath, opt);

            // setBackground exists only from API 16, so older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                image.setBackgroundDrawable(new BitmapDrawable(bit));
            } else {
                image.setBackground(new BitmapDrawable(bit));
            }

            // Set the border
            borderImage.setImageResource(R.drawable.pic_add);

            // An empty path hides the photo so that only the border image shows.
            if ("".equals(item.photoPath))
                image.setVisibility(View.INVISIBLE);
            else
                image.setVisibility(View.VISIBLE);

        }
    }
}

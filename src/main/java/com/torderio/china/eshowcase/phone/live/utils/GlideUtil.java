/*
 * Glide-based image loading helpers. Every load caches the source image on disk. Every load also
 * signs the request with the URL plus the current day bucket, so a cached image is reused within a
 * day and fetched again after the bucket changes. loadCircleImage decodes a bitmap and shows it as
 * a circle. If that load fails, it retries through loadImageDefault with a shortened URL. Target
 * views must be ImageViews because each load casts them.
 */
package com.torderio.china.eshowcase.phone.live.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.signature.StringSignature;

public class GlideUtil {

    private static final int EXPIRATION_TIME_DEFAULT = 450588672;
    public static int AVATAR_SIZE = 240;


    private static Context mContext;

    // 缓存签名的有效期（一天）
    private static int EXPIRATION_TIME_AVATAR = 1000 * 60 * 60 * 24;


    /**
     * Imageview的scaleType
     */
    public static final int FIT_CENTER = 1;
    public static final int CENTER_CROP = 2;


    /**
     * Example: EXPIRATION_TIME_AVATAR is 86,400,000 ms. Any time from 172,800,000 to 259,199,999
     * ms divides to bucket 2, so the signature is the URL followed by 2 for that whole span.
     */
    public static void loadCircleImage(final Context context, final String imageURL, final int placeholder, final View view, final String size) {
        Glide.with(context).load(imageURL).asBitmap().fitCenter().placeholder(placeholder)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .signature(new StringSignature(imageURL + System.currentTimeMillis() / EXPIRATION_TIME_AVATAR))
                .into(new BitmapImageViewTarget((ImageView) view) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> bitmapAnim) {
                        // Creates the RoundedBitmapDrawable and makes it circular.
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        // Inside the anonymous target, view resolves to the ImageView field
                        // inherited from the target, not the outer View parameter.
                        view.setImageDrawable(circularBitmapDrawable);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // 失败时去掉尺寸后缀重新加载
                        if (imageURL != null && imageURL.contains(size)) {
                            int index = imageURL.lastIndexOf("/");
                            String url = imageURL.substring(0, index);
                            loadImageDefault(context, url, placeholder, CENTER_CROP, view);
                        }
                    }
                });

    }


    /*
    *  placeholder 加载中占位符id
    *  scaleType FIT_CENTER 或 CENTER_CROP
    * */
    public static void loadImageDefault(Context context, String imageUrl, int placeholder, int scaleType, View targetView) {
        DrawableTypeRequest request = Glide.with(context).load(imageUrl);
        request.placeholder(placeholder);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        // Any scaleType other than FIT_CENTER or CENTER_CROP applies neither transform.
        switch (scaleType) {
            case FIT_CENTER:
                request.fitCenter();
                break;
            case CENTER_CROP:
                request.centerCrop();
                break;
        }
        request.signature(new StringSignature(imageUrl + System.currentTimeMillis() / EXPIRATION_TIME_AVATAR));

        request.into((ImageView) targetView);
    }

    /*
     *  scaleType FIT_CENTER 或 CENTER_CROP
     * */
    public static void loadImageDefault(Context context, String imageUrl, int scaleType, View targetView) {
        DrawableTypeRequest request = Glide.with(context).load(imageUrl);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        switch (scaleType) {
            case FIT_CENTER:
                request.fitCenter();
                break;
            case CENTER_CROP:
                request.centerCrop();
                break;
        }
        request.signature(new StringSignature(imageUrl + System.currentTimeMillis() / EXPIRATION_TIME_AVATAR));
        request.into((ImageView) targetView);
    }
}

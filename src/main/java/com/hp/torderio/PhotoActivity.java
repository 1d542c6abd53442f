/*
 * Shows a photo handed over through the static NativeActivityServiceImpl.params in a
 * CircleImageView. The path comes from "originalImagePath" as a LuaImage or a String, and the
 * image is decoded at a reduced sample size. Load failures go to the Lua "failed" function, and
 * with no params the splash image is shown instead. The buttons are dispatched in things():
 * confirming creates a new photo, wraps it as a LuaImage, passes it to "success" and closes;
 * cancelling closes; rotating turns the image by 90. finish resets the image view before the
 * activity closes.
 */
package com.hp.torderio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.service.NativeActivityServiceImpl;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.lib.R;
import com.torderio.china.eshowcase.phone.view.CircleImageView;

import java.io.FileInputStream;
import java.util.HashMap;

public class PhotoActivity extends Activity {

    CircleImageView civ;

    // 拍照获得图片路径
    String path;
    // 成功、失败回调
    Object success, fail;

    View btn_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 引入layout xml
        View v = LayoutInflater.from(this).inflate(R.layout.photo, null);

        setContentView(v);

        civ = (CircleImageView) findViewById(R.id.circleimage);
        // API 大于14时 隐藏虚拟按钮
        if (Build.VERSION.SDK_INT > 14) {
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // 获得相机返回的数据，并显示
        @SuppressWarnings ("unchecked")
        HashMap<String, Object> params = (HashMap<String, Object>) NativeActivityServiceImpl.params;
        // A null map means nothing was handed over, so the splash drawable is shown and no
        // callback runs.
        if (params != null) {
            success = params.get("success");
            fail = params.get("failed");
            // 获取原始照片路径
            Object originalImage = params.get("originalImagePath");
            if (originalImage instanceof LuaImage) {
                path = ((LuaImage) originalImage).getPath();
            } else if (originalImage instanceof String) {
                path = originalImage + "";
            }
            // 读路径文件，并显示获得的图片
            if (path != null && !"".equals(path)) {
                FileInputStream fis = null;
                BitmapFactory.Options newOpts = null;
                Rect outPadding = null;
                try {
                    fis = new FileInputStream(path);

                    newOpts = new BitmapFactory.Options();
                    // The first decode only fills outWidth and outHeight, without allocating
                    // pixels.
                    newOpts.inJustDecodeBounds = true;
                    // 设置颜色模式
                    newOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                    // 设置可回收
                    newOpts.inPurgeable = true;
                    // 设置共享
                    newOpts.inInputShareable = true;

                    outPadding = new Rect();

                    // 读文件
                    BitmapFactory.decodeFile(path, newOpts);
                    // 获得屏幕宽度
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    int screenWidth = dm.widthPixels;
                    // 定义缩放模板，保证图片显示大小
                    int xOutWidth = (int) (1.5d * screenWidth);

                    // The smaller side is halved until it drops below 1.5 times the screen width.
                    // With a 1080 px screen the limit is 1620, and a 4000x3000 image gives 3000,
                    // then 1500, so inSampleSize is 2. If the bounds decode fails, outWidth is -1
                    // and the sample size stays 1.
                    int outWidth = Math.min(newOpts.outWidth, newOpts.outHeight);

                    // 计算缩放模板系数
                    int scale = 1;
                    while (true) {
                        if (outWidth < xOutWidth) {
                            break;
                        }
                        scale *= 2;
                        outWidth = outWidth / 2;
                    }
                    newOpts.inSampleSize = scale;
                    newOpts.inJustDecodeBounds = false;
                    // decodeFile opened the path on its own, so fis is still at the start of the
                    // file for this decode.
                    Bitmap bit = BitmapFactory.decodeStream(fis, outPadding, newOpts);
                    civ.setImageBitmap(bit);

                    ExifInterface exif = new ExifInterface(path);
                    String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    System.out.println(orientation + "=====");
                    // Only an EXIF orientation value of "0" applies a turn, here of minus 90.
                    if ("0".equals(orientation)) {
                        civ.setRotate(90 - 180);
                    }
                } catch (Exception e) {
                    // 失败回调
                    if (fail != null) {
                        ((LuaFunction) fail).executeWithoutReturnValue(getString(R.string.photo_error_fail_loadpicture));
                    }
                }
            } else {
                // 失败回调
                if (fail != null) {
                    ((LuaFunction) fail).executeWithoutReturnValue(getString(R.string.photo_error_fail_loadpicture));
                }
            }
        } else {
            // 加载 默认图片
            Bitmap bit = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
            civ.setImageBitmap(bit);

        }
        btn_content = (View) findViewById(R.id.btn_content);
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is widthScreen minus twice mMaskPadding, rounded down to an even number,
        // so 1080 and 41 give 998.
        lp.setMargins(0, (int) ((civ.widthScreen - civ.mMaskPadding * 2) / 2) * 2, 0, 0);
        btn_content.setLayoutParams(lp);

    }

    /**
     * Dispatches a button click by view id. Confirming does nothing when no "success" function was
     * handed over, and if creating the photo throws, the "failed" function is called and the
     * activity stays open.
     */
    public void things(View v) {
        int id = v.getId();
        if (id == R.id.sure) {
            if (success != null) {
                try {
                    // 1 生成新照片，并获得返回值
                    Object result = LuaImage.initByPath(civ.CreatNewPhoto());
                    ((LuaFunction) success).executeWithoutReturnValue(result);

                    // 2 关闭页面
                    finish();

                } catch (Exception e) {
                    // 失败回调
                    if (fail != null) {
                        ((LuaFunction) fail).executeWithoutReturnValue(getString(R.string.photo_error_fail_newpicture));
                    }
                }
            }
        } else if (id == R.id.cancle) {
            // 返回
            finish();
        } else if (id == R.id.rotating_btn) {
            // Each press adds another 90 turn.
            civ.setRotate(90);
        }
    }

    @Override
    public void finish() {
        // Guards the case where onCreate never assigned the view.
        if (civ != null) {
            civ.reSet();
        }
        super.finish();
    }

}

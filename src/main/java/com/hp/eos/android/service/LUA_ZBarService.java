package com.hp.eos.android.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.hp.eos.android.activity.PageController;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "zbar": reads bar codes and QR codes (through ZXing) from an image, or from a photo the camera
 * app takes. Each code found is {type, data}.
 */
public class LUA_ZBarService extends ZBarService {

    /**
     * Tags the result of the camera capture among the page container's results.
     */
    static final int REQUEST_CODE = 0x5a42;

    public LUA_ZBarService(Context context) {
    }

    /** The codes in an image (an image object or a file path); empty when there is none. */
    @Override
    public List<Map<String, Object>> scanImage(Object image) {
        // Anything that is neither an image object nor a path gives a null bitmap, and so an empty
        // list.
        Bitmap bitmap = image instanceof LuaImage ? ((LuaImage) image).getImage()
                : image instanceof String ? LuaImage.initByPath((String) image).getImage() : null;
        return decode(bitmap);
    }

    /** Asks the camera app for a photo and calls back with the codes in it. */
    @UIThread
    @Override
    public void scan(final LuaFunction callback) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        GlobalSandbox.sandbox().pageContainer.startActivityForResult(intent, REQUEST_CODE,
                new PageController.PageActivityIntentCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // A null bitmap from photo() gives the callback an empty list.
                        callback.executeWithoutReturnValue(decode(CameraServiceImpl.photo(resultCode, data)));
                    }
                });
    }

    /**
     * Holds at most one code: MultiFormatReader returns the first it finds.
     */
    static List<Map<String, Object>> decode(Bitmap bitmap) {
        List<Map<String, Object>> codes = new ArrayList<Map<String, Object>>();
        if (bitmap == null) {
            return codes;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 3000x4000 photo takes 12 million ints, 48 MB.
        int[] pixels = new int[width * height];
        // Row stride equal to the width, so rows lie packed one after another as
        // RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            Map<String, Object> code = new HashMap<String, Object>();
            // The ZXing format name, such as "QR_CODE".
            code.put("type", result.getBarcodeFormat().toString());
            code.put("data", result.getText());
            codes.add(code);
        } catch (NotFoundException none) {
            // no code in the image
        }
        return codes;
    }
}

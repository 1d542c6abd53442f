/*
 * Checks that LUA_ZBarService decodes a QR code from an in-memory image and from a PNG file path,
 * and finds nothing in a blank image. The code is drawn from a ZXing bit matrix into a bitmap
 * pixel by pixel and scanned through the LuaImage overload. The same bitmap is then written to a
 * temporary file, and that path is scanned. Each result is a list of maps: "type" holds the format
 * name and "data" holds the decoded text.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.eos.android.data.LuaImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode runs Bitmap pixel writes and PNG compression through real Android graphics
 * code, so the decoder reads back the drawn code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LUA_ZBarServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheCodeOfAnImageOrAFile() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/a", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // A set module becomes a black pixel and a clear one a white pixel. The matrix and
                // the bitmap are both 200 x 200, so x and y index both directly.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        LUA_ZBarService zbar = new LUA_ZBarService(RuntimeEnvironment.getApplication());
        List<Map<String, Object>> codes = zbar.scanImage(LuaImage.create(bitmap));
        assertEquals(1, codes.size());
        assertEquals("QR_CODE", codes.get(0).get("type"));
        assertEquals("https://example.com/a", codes.get(0).get("data"));

        File png = new File(folder.getRoot(), "code.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("https://example.com/a", zbar.scanImage(png.getPath()).get(0).get("data"));
        // A blank 50 x 50 bitmap holds no code, so the scan must return an empty list, not null
        // and not an error.
        assertTrue(zbar.scanImage(LuaImage.create(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))).isEmpty());
    }
}

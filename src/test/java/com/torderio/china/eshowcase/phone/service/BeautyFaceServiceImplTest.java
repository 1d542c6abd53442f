/*
 * Runs the vface service's convertFindFaceImage from a Lua page on a 40 by 20 PNG. It checks that
 * the script gets nil back while the file on disk ends up 20 wide and 40 high. The photo is
 * written before the page is created, because the page's script runs as the page is made. The
 * result is read back with inJustDecodeBounds, so only the size is decoded and not the pixels.
 */
package com.torderio.china.eshowcase.phone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.ESRegistry;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The "vface" service as far as it runs here: the native face library can't be loaded, so
 * Robolectric's instrumentation skips its loading and its calls find no face.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.nortavel.util")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyFaceServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aLandscapePhotoIsTurnedBothWaysWhileNoFaceIsFound() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        // The registry is a single shared instance, and the service must be registered before the
        // script looks it up by name.
        ESRegistry.getInstance().registerService("vface", BeautyFaceServiceImpl.class);
        File photo = folder.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // A landscape image, 40 wide and 20 high, which the service rewrites in place.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        PageSandbox page = Sandboxes.page(global, "demo", "result = sandbox:getGlobalSandbox():getESRegistry()"
                + ":getService('vface'):convertFindFaceImage('" + photo.getPath() + "', 'jpg')");

        // With no face found, the script's result stays nil.
        assertNull(page.getLuaState().doString("return result", "t")[0]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        // The sides are swapped, so the file was written back turned a quarter.
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
    }
}

/*
 * Robolectric tests check photo picking from a Lua page and the initial state of the camera
 * screen. pickPhoto starts a GET_CONTENT request for a result, and the page container routes the
 * result back to the script. A picked image reaches the "picked" callback as an object with a
 * size, and a cancel calls "none". The camera test builds the activity with a temp path and checks
 * which buttons show before any shot.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.torderio.china.eshowcase.phone.MyCameraActivity;
import com.torderio.china.eshowcase.phone.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LUA_PhotoServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickedPhotoOrNoneReachesTheScript() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        // The sandbox context is a FragmentActivity, and both the page container and the photo
        // service are built on it.
        FragmentActivity activity = (FragmentActivity) sandbox.getContext();
        // Activity results reach the script only through this container, so it must be set before
        // the picture is requested; the size supplier gives the page 320x480.
        sandbox.pageContainer = new PageControllerImpl(activity.getSupportFragmentManager(), sandbox, 1, () -> new ESize(320, 480));
        PageSandbox page = Sandboxes.page(sandbox, "demo", "function picked(image) width, height = image:getSize() end\n"
                + "function none() cancelled = true end");
        page.pushGlobalObject("photo", new LUA_PhotoServiceImpl(activity));

        // A 12x8 PNG stands in for the picked picture, so the width read back must be 12.
        File png = new File(folder.getRoot(), "p.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.runLuaBufferDirect("photo:pickPhoto(picked, none)", null);
        // Idling the main looper lets the pick request finish starting before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // The result must carry the request code of the started intent, so the container can match
        // it to the pending pick.
        sandbox.pageContainer.onActivityResult(asked.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(12.0, page.getLuaState().doString("return width", "t")[0]);

        page.runLuaBufferDirect("photo:pickPhoto(picked, none)", null);
        shadowOf(Looper.getMainLooper()).idle();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data must call the "none" callback instead of "picked".
        sandbox.pageContainer.onActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(true, page.getLuaState().doString("return cancelled", "t")[0]);
    }

    @Test
    public void theCameraScreenOffersOkAndReshootOnlyAfterAShot() throws Exception {
        // The camera screen takes the file to write from the "tempPath" extra.
        Intent intent = new Intent().putExtra("tempPath", new File(folder.getRoot(), "camera_temp.jpg").getPath());
        MyCameraActivity camera = Robolectric.buildActivity(MyCameraActivity.class, intent).setup().get();
        // Before any shot only the shutter shows; OK and reshoot stay hidden.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_shutter_btn).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_ok_btn).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_reshutter_btn).getVisibility());
    }
}

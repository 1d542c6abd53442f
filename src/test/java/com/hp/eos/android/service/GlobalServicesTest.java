/*
 * Drives the global services a GlobalSandbox creates on a Robolectric activity. The tests cover
 * static handles that forward to the sandbox's service, starting a native activity by registered
 * name, window-size arithmetic around the status bar, delivering a camera result to a Lua
 * callback, a nested busy overlay, and shake detection. Idling the main looper runs work posted to
 * the UI thread before the assertions. Each test builds its own sandbox in a fresh temporary
 * folder.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.StatusBarModel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.dialog.DialogService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensorManager;

/** The global services of a sandbox, through their classes and their static handles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlobalServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A minimal activity, registered under the name "Screen", so that starting by name has a real
     * class to resolve.
     */
    public static class Screen extends Activity {
    }

    @Test
    public void staticHandlesReachTheCurrentSandboxsServices() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        // The static handles BaseService.baseService and NetworkService.networkService reach the
        // sandbox just created. urldecode turns + into a space and decodes both %2F and the
        // two-byte UTF-8 escape.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseService.baseService.md5String("abc"));
        assertEquals("a b/ü", NetworkService.networkService.urldecode("a+b%2F%C3%BC"));
        // With the sandbox's field cleared, the handle is expected to throw an
        // IllegalStateException that names BaseService; if execution reaches the next line, the
        // call went through and the test fails.
        sandbox.baseService = null;
        try {
            BaseService.baseService.md5String("abc");
            throw new AssertionError("a missing service was reached");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("BaseService"));
        }
    }

    @Test
    public void nativeActivitiesStartByNameWithTheScriptsParameters() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        // The class is registered through the static handle and started through the sandbox's
        // field, so both must reach the same service.
        NativeActivityService.nativeActivityService.regist("Screen", Screen.class);
        java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
        params.put("video", "a.mp4");
        // start returns true for a known name. The intent carries the map as the "param"
        // serializable extra, and the same map object is kept in the static params field. An
        // unregistered name gives false.
        assertTrue(sandbox.nativeActivityService.start("Screen", params));
        Intent started = shadowOf((Activity) sandbox.getContext()).getNextStartedActivity();
        assertEquals(Screen.class.getName(), started.getComponent().getClassName());
        assertEquals(params, started.getSerializableExtra("param"));
        assertSame(params, NativeActivityServiceImpl.params);
        assertFalse(sandbox.nativeActivityService.start("Unknown", params));
    }

    @Test
    public void windowSizeFollowsTheStatusBarModel() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        // getAppWindowSize(true, false) is taken as the full height. (false, false) takes the
        // status bar off it, and (false, true) keeps the full height: with a full height of 640
        // and a bar of 24, these give 616 and 640.
        int statusBar = DeviceServiceImpl.getstatusBarHeight();
        ESize full = sandbox.deviceService.getAppWindowSize(true, false);
        assertEquals(full.height - statusBar, sandbox.deviceService.getAppWindowSize(false, false).height, 0);
        assertEquals(full.height, sandbox.deviceService.getAppWindowSize(false, true).height, 0);

        final AtomicReference<StatusBarModel> told = new AtomicReference<StatusBarModel>();
        StatusBarModel hidden = new StatusBarModel();
        hidden.isHidden = true;
        hidden.style = "style.default";
        // The model is reported to the callback through the main looper, so the looper is idled
        // first. A hidden bar sets FLAG_FULLSCREEN, and the no-argument window size is then the
        // full height.
        sandbox.deviceService.setStatusBarModel(hidden, told::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(hidden, told.get());
        assertEquals(full.height, sandbox.deviceService.getAppWindowSize().height, 0);
        assertEquals("style.default", sandbox.deviceService.getStatusBarStyle());
        int flags = ((Activity) sandbox.getContext()).getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The tab height must equal the window height less the view height.
        assertEquals(sandbox.deviceService.getTabSize().height,
                sandbox.deviceService.getAppWindowSize().height - sandbox.deviceService.getViewSize().height, 0);
    }

    @Test
    public void cameraPhotoReachesTheScript() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        FragmentActivity activity = (FragmentActivity) sandbox.getContext();
        // A page container is needed because the activity result is handed to it through
        // onActivityResult.
        sandbox.pageContainer = new PageControllerImpl(activity.getSupportFragmentManager(), sandbox, 1, () -> new ESize(320, 480));
        PageSandbox page = Sandboxes.page(sandbox, "demo", "");
        page.pushGlobalObject("camera", sandbox.cameraService);
        // takePhoto starts an ACTION_IMAGE_CAPTURE for a result. The success callback stores the
        // first value of image:getSize(), the width, in the global width.
        page.runLuaBufferDirect("camera:takePhoto(function(image) width = image:getSize() end, function() failed = true end)", null);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        // A 40x30 bitmap goes back under the "data" extra with the request code the service used.
        // Lua numbers come back as Double, hence 40.0.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        sandbox.pageContainer.onActivityResult(asked.requestCode, Activity.RESULT_OK, result);
        assertEquals(40.0, page.getLuaState().doString("return width", "t")[0]);
    }

    @Test
    public void busyOverlayNestsAndShowsOverThePageContainer() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        FragmentActivity activity = (FragmentActivity) sandbox.getContext();
        android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is attached to root and sized by the lambda.
        sandbox.dialogService.initDialogService(root, () -> new ESize(320, 480));
        // The two starts nest: root keeps one child after the first stop and loses it only after
        // the second.
        DialogService.dialogService.startBusy(null, "Loading");
        DialogService.dialogService.startBusy("10%", "Loading");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sandbox.dialogService.isShowing());
        assertEquals(1, root.getChildCount());
        DialogService.dialogService.stopBusy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, root.getChildCount());
        DialogService.dialogService.stopBusy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sandbox.dialogService.isShowing());
        assertEquals(0, root.getChildCount());
        // a script's start that comes before the posted hiding of its last stop keeps the box shown
        DialogService.dialogService.startBusy(null, "Loading");
        // From a non-UI thread, a stop and then a start both happen before the looper runs, so the
        // hide posted by the stop must not remove the box the later start shows.
        Thread script = new Thread(() -> {
            DialogService.dialogService.stopBusy();
            DialogService.dialogService.startBusy(null, "Loading");
        });
        script.start();
        script.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sandbox.dialogService.isShowing());
        assertEquals(1, root.getChildCount());
    }

    @Test
    public void shakeReachesTheScripts() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        // The page script defines a global Shake that puts shaken into the page's store, which
        // page.get reads.
        PageSandbox page = Sandboxes.page(sandbox, "demo", "function Shake() sandbox:put('shaken', true) end");
        Application app = (Application) sandbox.getContext().getApplicationContext();
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // The accelerometer is added to the shadow manager before ShakeService is constructed, so
        // a sensor of that type exists when the service is created.
        Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        new ShakeService(app);
        // A reading of 30 on x, with gravity on z, is sent to every registered listener.
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{30, 0, 9.8f}).build());
        // The script runs asynchronously, so the test polls up to 50 times at 100 ms, about 5
        // seconds, before asserting.
        for (int i = 0; i < 50 && page.get("shaken") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(true, page.get("shaken"));
    }
}

package com.torderio.china.eshowcase.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.activity.PageControllerImpl;
import com.hp.eos.android.context.RuntimeContext;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command (README, "Start"): starts the program under Robolectric from its launcher, as
 * Android would, with the apps of a folder (-Dapps=…, src/main/apps by default) as its
 * preinstall package; follows its pages for a while, saving each page shown to target/screens/,
 * and prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // animations are turned off, as a phone's settings can: the screens show still frames (a spinner shows its arc)
        ValueAnimator.setDurationScale(0f);
        File screens = new File("target/screens");
        screens.mkdirs();
        List<String> shown = new ArrayList<String>();
        // the host's part the live room needs, as Android does: a bindService of a service of the manifest (MKIMService)
        // creates and binds it, and the device has an Android ID
        System.setProperty("robolectric.bindRealServices", "true");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // the device is online, as Android's sticky connectivity broadcast tells each receiver that registers for it
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // an http URL's connection is Android's own, which sends a POST's body without setDoOutput(true) (the JVM's refuses)
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        PageContainerActivity pages = launch(new File(System.getProperty("apps", "src/main/apps")));
        // the device's decoder: a medium that a screen plays lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity screen = pages;
        // Runs for -Dseconds, 10 s by default.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            idle(200);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // getNextStartedActivity takes the intent off the queue, so each start is seen once.
            // Starts of other packages are dropped.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(pages.getPackageName())) {
                // a screen of the app that the program starts (a native activity) comes to the front, as on Android
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
                createSurfaces(screen.getWindow().getDecorView());
            } else if (screen != pages && screen.isFinishing()) {
                screen = pages;
            }
            // The page activity is named by its current fragment tag, and any other screen by its
            // class's simple name.
            String page = screen == pages ? ((PageControllerImpl) RuntimeContext.getGlobalSandbox().pageContainer).oldFragment_tag
                    : screen.getClass().getSimpleName();
            // A screen is saved only when its name differs from the last saved one. A page left
            // and shown again is saved again, with numbers 01.png, 02.png and so on.
            if (page != null && !page.equals(shown.isEmpty() ? null : shown.get(shown.size() - 1))) {
                shown.add(page);
                File png = new File(screens, String.format("%02d.png", shown.size()));
                save(screen, png);
                System.out.println("page shown: " + page + " -> " + png);
            }
        }
    }

    /** Places the apps' package where Android puts an app's native files, starts the launcher, and gives back the page activity. */
    static PageContainerActivity launch(File apps) throws Exception {
        return launch(apps, new Intent());
    }

    /** The same, with the extras of {@code extras} in the launch intent (a push notification's payload, "body"). */
    static PageContainerActivity launch(File apps, Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The packed apps go to lib/libapps.so in the app's data folder, the parent of its files
        // folder.
        File lib = new File(app.getFilesDir().getParentFile(), "lib/libapps.so");
        // The packer runs on the same JDK as the tests, as a source-file program. Its relative
        // path needs the project root as the working folder.
        Process pack = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "tools/AppPacker.java",
                apps.getPath(), lib.getPath()).inheritIO().start();
        if (pack.waitFor() != 0) {
            throw new IllegalStateException("unable to pack " + apps);
        }
        // The permissions are granted up front, so the launcher's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Bootstrap.class).putExtras(extras);
        Activity boot = Robolectric.buildActivity(Bootstrap.class, main).setup().get();
        // Waits up to 200 × 50 ms = 10 s. The first activity the launcher starts is taken to be
        // the page activity.
        for (int i = 0; i < 200; i++) {
            idle(50);
            Intent next = shadowOf(boot).getNextStartedActivity();
            if (next != null) {
                @SuppressWarnings("unchecked")
                Class<? extends PageContainerActivity> type =
                        (Class<? extends PageContainerActivity>) Class.forName(next.getComponent().getClassName());
                PageContainerActivity pages = Robolectric.buildActivity(type, next).setup().get();
                idle(100);
                return pages;
            }
        }
        throw new IllegalStateException("the launcher did not hand over to the pages");
    }

    /** Runs what is due on the main thread, waits, and lets the main thread's clock pass by that time, as a phone's does. */
    static void idle(long millis) throws InterruptedException {
        // Due tasks run first. The sleep then lets background threads work, and idleFor moves the
        // paused main clock on by the same time, so delayed messages come due.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Ends the page transitions in a view and its children, since their animations never run
     * here: a page that left is drawn no more, and one that came in stands where it ends.
     */
    static void endTransitions(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endTransitions(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The display's part, which Robolectric leaves out: the surfaces of a screen's SurfaceViews are created. */
    static void createSurfaces(View view) {
        // Only surfaceCreated is delivered. A SurfaceView is not a ViewGroup, so nothing below it
        // is searched.
        if (view instanceof SurfaceView) {
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(((SurfaceView) view).getHolder());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Draws the decor view at its laid-out size. createBitmap throws if the screen has not been
     * laid out, because its width or height is then 0.
     */
    static void save(Activity activity, File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        endTransitions(screen);
        // idle(0) runs what is due after the transitions were ended, without moving the clock.
        idle(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

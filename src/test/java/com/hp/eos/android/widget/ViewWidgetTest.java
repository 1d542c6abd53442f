/*
 * Robolectric tests that build widget trees from JSON layouts through TestPages and check what
 * they produce: pixel frames, the vbox's flow, reloads after a script edits models, tab switching
 * and badges, the busy spinner, and image data. Each test builds its page under a fresh temporary
 * folder. The before-method registers the view and vbox kinds in the static WidgetFactory, and
 * tearDown clears the static app models and global sandboxes, so no test sees another's state.
 * Image tests write PNGs into the demo app's folder and run in native graphics mode, so bitmaps
 * hold real pixels.
 */
package com.hp.eos.android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.utils.WidgetFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric runs each test on a simulated Android with a plain Application, so the manifest's
 * own application class is not started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewWidgetTest {

    /**
     * A new directory for each test, deleted after it; every page and app file a test writes lives
     * under its root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The framework's own kinds, which the app's launcher replaces when a test starts it. */
    @Before
    public void frameworkWidgets() {
        // The registry is static, so a launcher started by another test may have left other
        // classes under these kinds; registering before each test puts these two back.
        WidgetFactory.register("view", ViewModel.class, ViewWidget.class);
        WidgetFactory.register("vbox", VBoxModel.class, VBoxWidget.class);
    }

    @After
    public void tearDown() {
        // Both collections are static and outlive a test; clearing them keeps one test's apps and
        // sandboxes out of the next.
        ApplicationModelManager.getInstance().appModels().clear();
        CAPManager.ALL_GLOBALSANDBOX.clear();
    }

    @Test
    public void laysOutFixedAndPercentFramesInPixels() throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        TestPages.layOut("{\"paddingLeft\": 10, \"paddingTop\": \"4%\", \"subitems\": ["
                + "{\"itemId\": \"a\", \"left\": 10, \"top\": 20, \"width\": \"50%\", \"height\": 100},"
                + "{\"itemId\": \"b\", \"right\": 10, \"bottom\": \"10%\", \"width\": 100, \"height\": \"25%\"},"
                + "{\"itemId\": \"c\", \"kind\": \"view\", \"marginLeft\": 5, \"marginRight\": 5, \"top\": 0, \"height\": 50,"
                + " \"subitems\": [{\"itemId\": \"d\", \"left\": \"10%\", \"width\": \"80%\"}]}]}", page);

        // Frames read x, y, width, height in pixels, and the numbers fit a 640 by 1000 page at two
        // pixels per unit: x = (10 padding + 10 left) × 2 = 40, the 4 percent top padding is 40 of
        // the 1000, so y = 40 + 20 × 2 = 80, and half of the 640 − 20 wide content is 310.
        assertArrayEquals(new int[]{40, 80, 310, 200}, TestPages.frame(TestPages.global(page, "a")));
        // Percent heights and offsets take the 960 pixels below the top padding: height 25 % is
        // 240 and bottom 10 % is 96, so y = 1000 − 96 − 240 = 664; x = 640 − 10 × 2 − 100 × 2 =
        // 420.
        assertArrayEquals(new int[]{420, 664, 200, 240}, TestPages.frame(TestPages.global(page, "b")));
        // With no left or width, c spans the content between its margins: x = 20 + 5 × 2 = 30 and
        // width = 620 − 2 × 10 = 600; top 0 puts it right under the 40 pixels of padding.
        assertArrayEquals(new int[]{30, 40, 600, 100}, TestPages.frame(TestPages.global(page, "c")));
        // d's frame is relative to c: 10 % of c's 600 is 60, 80 % is 480, and with no height it
        // takes c's full 100.
        assertArrayEquals(new int[]{60, 0, 480, 100}, TestPages.frame(TestPages.global(page, "d")));
    }

    @Test
    public void vboxFlowsItsChildrenAndTakesTheirHeight() throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        AbstractUIWidget<?> box = TestPages.layOut("{\"kind\": \"vbox\", \"paddingTop\": 10, \"paddingBottom\": 10,"
                + " \"subitems\": [{\"itemId\": \"first\", \"height\": 40, \"marginBottom\": 5},"
                + " {\"itemId\": \"second\", \"height\": \"10%\", \"marginTop\": 5, \"marginLeft\": 20}]}", page);

        // The vbox stacks from its 10-unit top padding, so first starts at y 20, is 80 high and
        // spans the full 640 width.
        assertArrayEquals(new int[]{0, 20, 640, 80}, TestPages.frame(TestPages.global(page, "first")));
        // Margins add rather than overlap: y = 20 + 80 + 5 × 2 + 5 × 2 = 120; 10 % of the 1000 − 2
        // × 20 pixels inside the padding gives 96, and marginLeft 20 gives x 40 and width 600.
        assertArrayEquals(new int[]{40, 120, 600, 96}, TestPages.frame(TestPages.global(page, "second")));
        // The box takes the sum of its padding, children and margins as its height: 20 + 80 + 10 +
        // 10 + 96 + 20 = 236.
        assertArrayEquals(new int[]{0, 0, 640, 236}, TestPages.frame(box));
    }

    @Test
    public void reloadShowsWhatAScriptChangedInTheModel() throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        TestPages.layOut("{\"kind\": \"vbox\", \"subitems\": [{\"itemId\": \"header\", \"height\": 40},"
                + " {\"itemId\": \"body\", \"height\": 60, \"backgroundColor\": \"#ff0000\"}]}", page);
        AbstractUIWidget<?> header = TestPages.global(page, "header");
        AbstractUIWidget<?> body = TestPages.global(page, "body");
        // Before the script, body sits under the 40-unit header at 80 pixels.
        assertEquals(80, TestPages.frame(body)[1]);

        // The script reaches both widgets as Lua globals named by their itemIds and changes only
        // their models; reload is what carries each change into the views.
        page.runLuaBufferDirect("header:getModel().hidden = true\n"
                + "local m = body:getModel()\n"
                + "m.alpha = 0.5\n"
                + "m.backgroundColor = '#00ff00'\n"
                + "header:reload()\n"
                + "body:reload()", null);

        // A hidden model becomes GONE rather than INVISIBLE, so the vbox gives header no space and
        // body moves up to y 0.
        assertEquals(View.GONE, header.innerView().getVisibility());
        assertEquals(0, TestPages.frame(body)[1]);
        assertEquals(0.5f, body.innerView().getAlpha(), 0f);
        assertEquals(Color.GREEN, ((ColorDrawable) body.innerView().getBackground()).getColor());
    }

    @Test
    public void aTappedTabShowsItsPage() throws Exception {
        PagePanel page = tabs(Sandboxes.create(folder.getRoot()), "{\"label\": \"News\", \"image\": \"tab.png\", \"page\": \"news\"}");

        // The tab view holds the page content as its first child and the bar of tab buttons as its
        // second; the bar's second child is the News tab.
        TabWebViewWidget tabs = (TabWebViewWidget) TestPages.global(page.getPageSandbox(), "tabs");
        ViewGroup content = (ViewGroup) ((ViewGroup) tabs.innerView()).getChildAt(0);
        ViewGroup bar = (ViewGroup) ((ViewGroup) tabs.innerView()).getChildAt(1);
        bar.getChildAt(1).performClick();
        // Switching tabs swaps the page in the content instead of stacking it: one child after
        // each click.
        assertEquals(1, content.getChildCount());
        // Each tab page's view sits one wrapper deep inside the content, hence the two getParent
        // calls; pagePanels follows the order of the subitems.
        assertSame(content, tabs.pagePanels.get(1).getView().getParent().getParent());
        bar.getChildAt(0).performClick();
        assertEquals(1, content.getChildCount());
        assertSame(content, tabs.pagePanels.get(0).getView().getParent().getParent());
    }

    @Test
    public void theShownTabGoesToBackWithItsPage() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.getRoot());
        // news.lua sets a Lua global when its page is sent to the back, which the assertion reads
        // from that page's own state.
        Sandboxes.write(new File(global.getAppsRoot(), "tabs/news.lua"), "function onBackend() back = true end");
        PagePanel page = tabs(global, "{\"label\": \"News\", \"image\": \"tab.png\", \"page\": \"news\"}");
        TabWebViewWidget tabs = (TabWebViewWidget) TestPages.global(page.getPageSandbox(), "tabs");
        ((ViewGroup) ((ViewGroup) tabs.innerView()).getChildAt(1)).getChildAt(1).performClick();

        // Only the outer page is sent to the back; the flag can be set only if that event is
        // passed on to the tab page being shown.
        page.onBackend();
        assertEquals(true, tabs.pagePanels.get(1).getPageSandbox().getLuaState().doString("return back", "t")[0]);
    }

    @Test
    public void aTabShowsItsBadge() throws Exception {
        PagePanel page = tabs(Sandboxes.create(folder.getRoot()), "{\"label\": \"News\", \"image\": \"tab.png\", \"badge\": \"3\"}");
        ViewGroup bar = (ViewGroup) ((ViewGroup) TestPages.global(page.getPageSandbox(), "tabs").innerView()).getChildAt(1);
        // In the News tab button the third child is the badge, whose second child holds its text.
        ViewGroup badge = (ViewGroup) ((ViewGroup) bar.getChildAt(1)).getChildAt(2);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", ((TextView) badge.getChildAt(1)).getText().toString());
    }

    /** An app "tabs" whose index page holds a tabwebview of a tab "Home" and a second tab, opened. */
    private static PagePanel tabs(GlobalSandbox global, String second) throws Exception {
        File app = new File(global.getAppsRoot(), "tabs");
        Sandboxes.write(new File(app, "manifest.json"), "{\"id\": \"tabs\", \"version\": \"1\"}");
        // The tab view holds Home first and the caller's tab second and starts on index 0, so
        // pagePanels.get(1) is always the caller's tab.
        Sandboxes.write(new File(app, "index.json"), "{\"subitems\": [{\"kind\": \"tabwebview\", \"itemId\": \"tabs\","
                + " \"selected\": 0, \"subitems\": [{\"label\": \"Home\", \"image\": \"tab.png\", \"page\": \"home\"}, " + second + "]}]}");
        Sandboxes.write(new File(app, "tab.png"), "");
        // Opens the app's index page and returns its panel, through which the tests reach the tab
        // view by its itemId.
        return TestPages.open(global, "tabs");
    }

    @Test
    public void busyShowsASpinner() throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        // The busy kind's view is a container whose only child is the spinner.
        ViewGroup busy = (ViewGroup) TestPages.layOut("{\"kind\": \"busy\", \"width\": 80, \"height\": 80}", page).innerView();
        assertEquals(1, busy.getChildCount());
        assertTrue(busy.getChildAt(0) instanceof ProgressBar);
    }

    /** A PNG in the demo app of {@link TestPages}: one row of the given pixels. */
    private void png(String name, int... pixels) throws Exception {
        // The file goes into apps/demo under the test's folder, the app TestPages lays pages out
        // in; the bitmap is as many pixels wide as given and one high.
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "apps/demo/" + name))) {
            // PNG is lossless and ignores the quality argument, so each pixel reads back as given.
            Bitmap.createBitmap(pixels, pixels.length, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A page whose image "pic" shows a PNG of the given pixels. */
    private PageSandbox picture(int... pixels) throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        // The framework's static application context is filled in before the layout builds the
        // image widget.
        CAPManager.appContext = RuntimeEnvironment.getApplication();
        png("pic.png", pixels);
        TestPages.layOut("{\"subitems\": [{\"kind\": \"image\", \"itemId\": \"pic\", \"src\": \"pic.png\"}]}", page);
        return page;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void setDataShowsTheNewPicture() throws Exception {
        // Native graphics mode keeps real pixel data in bitmaps, which these pixel checks need.
        PageSandbox page = picture(Color.RED);
        png("blue.png", Color.BLUE);
        // setData takes a file name relative to the app, as src does in the layout.
        page.runLuaBufferDirect("pic:setData('blue.png')", null);
        assertEquals(Color.BLUE, ((ImageWidget) TestPages.global(page, "pic")).getImage().getPixel(0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLowerQualityGivesAShorterBase64String() throws Exception {
        // Lua numbers come back to Java as Double, and # gives each string's length; both strings
        // encode the same two-pixel image, at quality 30 and 100.
        Object[] lengths = picture(Color.RED, Color.BLUE).getLuaState().doString("local photo = pic:getImage()\n"
                + "return #photo:getBase64String(30), #photo:getBase64String(100)", "t");
        assertTrue((Double) lengths[0] < (Double) lengths[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theImageAsBase64KeepsItsDetail() throws Exception {
        PageSandbox page = picture(Color.RED);
        // A 32 by 32 checkerboard: neighbouring pixels alternate white and black, so any blurring
        // or scaling down would pull them toward gray.
        Bitmap board = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                board.setPixel(x, y, (x + y) % 2 == 0 ? Color.WHITE : Color.BLACK);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "apps/demo/board.png"))) {
            board.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        page.runLuaBufferDirect("pic:setData('board.png')", null);

        // The Base64 text is decoded to bytes and then to a bitmap, to compare pixel by pixel with
        // the source.
        byte[] jpeg = Base64.getDecoder().decode((String) page.getLuaState().doString("return pic:getImageBase64String()", "t")[0]);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // Only the red channel is checked; a tolerance under 40 allows compression noise,
                // while a gray near 128 would miss both white at 255 and black at 0.
                assertTrue(Math.abs(Color.red(image.getPixel(x, y)) - Color.red(board.getPixel(x, y))) < 40);
            }
        }
    }
}

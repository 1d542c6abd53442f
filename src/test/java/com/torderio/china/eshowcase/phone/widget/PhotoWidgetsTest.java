/*
 * Tests for six custom widget kinds, which setUp registers with WidgetFactory before it builds a
 * page sandbox in the temporary folder. Each test lays out a JSON page through TestPages, then
 * drives the widget either with Lua run on the page's Lua state or with touch events built by
 * hand. The results are read back through Lua globals, files or pixels. Native graphics mode gives
 * bitmaps real pixel data, which the image tests compare. tearDown clears the static model and
 * global sandbox registries so the next test starts empty.
 */
package com.torderio.china.eshowcase.phone.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.model.ApplicationModelManager;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.TestPages;
import com.torderio.china.eshowcase.phone.GestureModel;
import com.torderio.china.eshowcase.phone.GestureView;
import com.torderio.china.eshowcase.phone.model.CircleImageModel;
import com.torderio.china.eshowcase.phone.model.DynamicGridModel;
import com.torderio.china.eshowcase.phone.model.LocalHtmlModel;
import com.torderio.china.eshowcase.phone.model.RoundViewModel;
import com.torderio.china.eshowcase.phone.model.SpecialScrollViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The app's widgets ("photoList", "editPhoto", "gestureView", "localHtml", "scrollview", "roundView"), made from a page layout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoWidgetsTest {

    /**
     * The root holds the page sandbox and every photo file the tests write.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rebuilt in setUp for every test; lua() runs scripts against it.
     */
    private PageSandbox page;

    @Before
    public void setUp() {
        // Each kind string is mapped to its model and widget classes, and this must happen before
        // any layout names these kinds.
        WidgetFactory.register("photoList", DynamicGridModel.class, DynamicGridWidget.class);
        WidgetFactory.register("editPhoto", CircleImageModel.class, CircleImageWidget.class);
        WidgetFactory.register("gestureView", GestureModel.class, GestureView.class);
        WidgetFactory.register("localHtml", LocalHtmlModel.class, LocalHtmlWidget.class);
        WidgetFactory.register("scrollview", SpecialScrollViewModel.class, SpecialScrollViewWidget.class);
        WidgetFactory.register("roundView", RoundViewModel.class, RoundViewWidget.class);
        page = TestPages.page(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Both collections are static, so without this, models and sandboxes from one test would
        // leak into the next.
        ApplicationModelManager.getInstance().appModels().clear();
        CAPManager.ALL_GLOBALSANDBOX.clear();
    }

    /**
     * Writes a blank, fully transparent bitmap of the given size as a PNG and returns its path.
     */
    private String photo(String name, int width, int height) throws Exception {
        return photo(name, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    /**
     * Writes the bitmap as a lossless PNG (the quality argument has no effect on PNG) and returns
     * the path. Names may contain folders, as in "apps/demo/back.png", and those folders must
     * already exist because FileOutputStream does not create them.
     */
    private String photo(String name, Bitmap picture) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    /** Shows a view in a window, laid out. */
    private void show(View view) {
        // Each call builds a new activity; the fixed 640x900 layout params give the view a size,
        // and idling the main looper lets the posted layout work finish before assertions run.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view, new ViewGroup.LayoutParams(640, 900));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a chunk named "t" and returns its first result, or null when the chunk returns nothing.
     */
    private Object lua(String script) {
        Object[] results = page.getLuaState().doString(script, "t");
        return results.length == 0 ? null : results[0];
    }

    /**
     * Feeds down, move and up events straight to the grid's onTouchEvent, skipping dispatch, at 5
     * pixels inside each child's top-left corner. getLeft and getTop are relative to the grid, so
     * the points fall in grid coordinates. All three events carry the same timestamp.
     */
    private void drag(GridView grid, View from, View to) {
        long now = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from.getLeft() + 5, from.getTop() + 5, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to.getLeft() + 5, to.getTop() + 5, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to.getLeft() + 5, to.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch of the window at a point, which the window hands to the view under it. */
    private void touch(View window, long down, long time, int action, float x, float y) {
        // `down` is when the gesture began and `time` is when this event happens; the meta state
        // is 0.
        window.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    @Test
    public void photoListShowsAnAddTileThenThePhotosAndReordersThemInEditMode() throws Exception {
        // The item id "photos" becomes a Lua global that the scripts below call.
        View root = TestPages.layOut("{\"subitems\": [{\"kind\": \"photoList\", \"itemId\": \"photos\"}]}", page)
                .innerView();
        String a = photo("a.png", 30, 40), b = photo("b.png", 30, 40);
        // The add callback sets the global `added`; the list gives two photos with ids 7 and 9 in
        // that order.
        lua("photos:getModel():setDoAddPic(function() added = true end)\n"
                + "photos:setPhotoList({{path = '" + a + "', id = 7}, {path = '" + b + "', id = 9}})");
        GridView grid = (GridView) TestPages.global(page, "photos").innerView();
        show(root);
        // getPhotoList returns the ids in display order, which table.concat joins as "7,9".
        assertEquals("7,9", lua("return table.concat(photos:getPhotoList(), ',')"));

        // Clicking position 0 outside edit mode runs the add callback, so the add tile comes
        // before the photos.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(true, lua("return added"));

        lua("photos:enterEditMode()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7,9", lua("return table.concat(photos:getPhotoList(), ',')"));
        // Dragging the first shown child onto the second turns 7,9 into 9,7.
        drag(grid, grid.getChildAt(0), grid.getChildAt(1));
        assertEquals("9,7", lua("return table.concat(photos:getPhotoList(), ',')"));
    }

    @Test
    public void photoListGivesThePhotosScrolledOutOfViewToo() throws Exception {
        View root = TestPages.layOut("{\"subitems\": [{\"kind\": \"photoList\", \"itemId\": \"photos\"}]}", page)
                .innerView();
        // All 30 entries reuse one file and take ids 1 to 30, more than the 900-pixel window shows
        // at once.
        lua("local list = {} for id = 1, 30 do list[id] = {path = '" + photo("a.png", 30, 40) + "', id = id} end\n"
                + "photos:setPhotoList(list)");
        show(root);
        // Lua numbers come back as Double, hence 30.0; all 30 ids are counted, including those off
        // screen.
        assertEquals(30.0, lua("return #photos:getPhotoList()"));
    }

    @Test
    public void editPhotoCropsASquareOfThePhotoAndStopsFollowingTouches() throws Exception {
        show(TestPages.layOut("{\"subitems\": [{\"kind\": \"editPhoto\", \"itemId\": \"crop\", \"maskPadding\": 20}]}",
                page).innerView());
        CircleImageWidget crop = (CircleImageWidget) TestPages.global(page, "crop");
        // The 300x400 photo is not square, so the square check below shows that cropping took
        // place.
        crop.setImage(LuaImage.initByPath(photo("face.png", 300, 400)));

        // getCroppedPhoto returns the path of the cropped file.
        String cropped = (String) lua("return crop:getCroppedPhoto()");
        Bitmap image = BitmapFactory.decodeFile(cropped);
        assertTrue(image.getWidth() > 0);
        assertEquals(image.getWidth(), image.getHeight());
        long now = SystemClock.uptimeMillis();
        // Returning false means the view no longer consumes touches once the photo has been
        // cropped.
        assertFalse(crop.innerView().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    @Test
    public void editPhotoGivesThePhotoAsBase64WithItsDetail() throws Exception {
        show(TestPages.layOut("{\"subitems\": [{\"kind\": \"editPhoto\", \"itemId\": \"crop\"}]}", page).innerView());
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // A checkerboard of white and black alternates the red channel between 255 and 0, so any
        // shift or rescale of the picture would break the per-pixel check.
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                picture.setPixel(x, y, (x + y) % 2 == 0 ? Color.WHITE : Color.BLACK);
            }
        }
        ((CircleImageWidget) TestPages.global(page, "crop")).setImage(LuaImage.initByPath(photo("face.png", picture)));

        // The Lua method returns a Base64 string; the decoded bytes are decoded again into a
        // bitmap.
        byte[] jpeg = Base64.getDecoder().decode((String) lua("return crop:getImageBase64String()"));
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // Each of the 32x32 pixels must keep its red value within 40 of the original,
                // which allows for lossy encoding but not for a moved pixel.
                assertTrue(Math.abs(Color.red(image.getPixel(x, y)) - Color.red(picture.getPixel(x, y))) < 40);
            }
        }
    }

    @Test
    public void gestureViewGetsATapAndASwipe() throws Exception {
        View root = TestPages.layOut("{\"subitems\": [{\"kind\": \"gestureView\", \"itemId\": \"pad\"}]}", page).innerView();
        lua("pad:setOnTouch(function() tapped = true end)\n"
                + "pad:setOnSwipe(function(direction) swiped = direction end)");
        show(root);
        // Touches go through the window, the root's parent, so hit testing routes them to the view
        // under the point.
        View window = (View) root.getParent();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap.
        touch(window, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(true, lua("return tapped"));

        // Moving t on by 1000 ms starts the swipe as a new gesture, apart from the tap.
        t += 1000;
        // x drops from 300 to 50 within 50 ms while y stays at 100, a fast leftward move that must
        // be reported as "left".
        touch(window, t, t, MotionEvent.ACTION_DOWN, 300, 100);
        touch(window, t, t + 20, MotionEvent.ACTION_MOVE, 200, 100);
        touch(window, t, t + 40, MotionEvent.ACTION_MOVE, 100, 100);
        touch(window, t, t + 50, MotionEvent.ACTION_UP, 50, 100);
        assertEquals("left", lua("return swiped"));
    }

    @Test
    public void aHorizontalScrollviewGetsASwipe() throws Exception {
        View root = TestPages.layOut("{\"subitems\": [{\"kind\": \"scrollview\", \"itemId\": \"strip\", \"direction\": \"horizontal\","
                + " \"height\": 100}]}", page).innerView();
        lua("strip:setOnSwipe(function(direction) swiped = direction end)");
        show(root);
        View window = (View) root.getParent();
        long t = SystemClock.uptimeMillis();
        touch(window, t, t, MotionEvent.ACTION_DOWN, 300, 100);
        touch(window, t, t + 20, MotionEvent.ACTION_MOVE, 200, 100);
        touch(window, t, t + 40, MotionEvent.ACTION_MOVE, 100, 100);
        touch(window, t, t + 50, MotionEvent.ACTION_UP, 50, 100);
        assertEquals("left", lua("return swiped"));
    }

    @Test
    public void localHtmlHandsALuaLinkToThePageScript() throws Exception {
        GlobalSandbox global = Sandboxes.create(folder.newFolder("root"));
        File app = new File(global.getAppsRoot(), "html");
        Sandboxes.write(new File(app, "manifest.json"), "{\"id\": \"html\", \"version\": \"1\"}");
        File page = new File(app, "page.html");
        Sandboxes.write(page, "<a href='lua:///'>link</a>");
        Sandboxes.write(new File(app, "index.json"), "{\"subitems\": [{\"kind\": \"localHtml\", \"itemId\": \"web\","
                + " \"filePath\": \"" + page.getPath() + "\", \"onTouch\": \"tapped = true\"}]}");
        Sandboxes.write(new File(app, "index.lua"), "function linked(text) link = text end");
        PageSandbox html = TestPages.open(global, "html").getPageSandbox();
        WebView web = (WebView) TestPages.global(html, "web").innerView();

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lua:///{\"func\": \"linked\", \"arg\": \"hi\"}"));
        assertEquals("hi", html.getLuaState().doString("return link", "t")[0]);

        // a tap on the page runs the page's onTouch
        long t = SystemClock.uptimeMillis();
        // A down and an up 20 ms apart at one point count as a tap on the web view.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(true, html.getLuaState().doString("return tapped", "t")[0]);

        // a page from elsewhere can't run the page's Lua
        web.loadUrl("http://127.0.0.1/elsewhere.html");
        // Once a page from another origin is loaded, the same link is still claimed, but linked is
        // not run, so `link` keeps "hi".
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "lua:///{\"func\": \"linked\", \"arg\": \"bye\"}"));
        assertEquals("hi", html.getLuaState().doString("return link", "t")[0]);
    }

    @Test
    public void aRoundViewOfNoWidthIsLaidOutEmpty() throws Exception {
        // A width of 0 must leave the image view without a drawable.
        TestPages.layOut("{\"subitems\": [{\"kind\": \"roundView\", \"itemId\": \"round\", \"width\": 0, \"height\": 80}]}", page);
        assertNull(((ImageView) TestPages.global(page, "round").innerView()).getDrawable());
    }

    /** The picture, left half red and right half blue, fills the view's pixels at 2 pixels a unit. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void roundViewShowsABackgroundImageFileOfTheApp() throws Exception {
        // The static app context is set before the layout is made, since the widget is created
        // during layOut.
        CAPManager.appContext = RuntimeEnvironment.getApplication();
        // A 30x40 picture: columns 0 to 14 are painted red and the rest stay blue.
        Bitmap picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(picture).drawRect(0, 0, 15, 40, red);
        // Written under apps/demo in the folder root, where the layout finds it as "back.png".
        photo("apps/demo/back.png", picture);
        TestPages.layOut("{\"subitems\": [{\"kind\": \"roundView\", \"itemId\": \"round\", \"width\": 120, \"height\": 80,"
                + " \"backgroundImage\": \"back.png\"}]}", page);
        ImageView view = (ImageView) TestPages.global(page, "round").innerView();
        // At xhdpi a unit is 2 pixels, so the 120x80 view is measured and laid out at 240x160.
        view.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 240, 160);
        Bitmap screen = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The picture is stretched over 240 pixels, so its red half covers x 0 to 119: x = 100
        // must be red and x = 140 blue, both at mid height.
        assertEquals(Color.RED, screen.getPixel(100, 80));
        assertEquals(Color.BLUE, screen.getPixel(140, 80));
    }
}

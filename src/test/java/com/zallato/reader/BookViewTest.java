/*
 * Lays out a page with an ebook widget from JSON, then loads book folders written to a temporary
 * folder through the widget's Lua loadBook. It checks parsing, page counts, page turns, the colour
 * of the shown page and the table of contents. AsyncTasks run inline, so a load is done by the end
 * of load's main-looper idle. The page panel is a proxy that answers every call with false or
 * null. The Lua handlers onBookParsed and onTurnPage set the globals parsed and turns. tearDown
 * closes the reader state held statically in QPReaderFrameUtill, so it does not carry into the
 * next test.
 */
package com.zallato.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.page.PagePanel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.widget.TestPages;
import com.torderio.china.eshowcase.phone.model.MoueeBookViewModel;
import com.torderio.china.eshowcase.phone.widget.MoueeBookViewWidget;
import com.zallato.reader.view.book.PageView;
import com.zallato.reader.view.book.ReaderView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The "ebook" widget of a page loads a book folder (content.qpsd read through NativeAgent, whose
 * stand-in library passes it through, metaData and two image pages), turns its pages and lists its
 * contents; a content file that is not a book is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookViewTest {

    /**
     * Pages are listed 2 then 1, and outlines 2, 1, 3. Resource targets such as p1:png name p1.png
     * in the book folder. Outline 2 has parent 1, so the first level holds only outlines 1 and 3,
     * and only outline 1 has a thumbnail.
     */
    static final String CONTENT = "<quickpage>"
            + "<propertylist><property name=\"password4PDF\"><string>secret</string></property></propertylist>"
            + "<pagelist>"
            + "<page number=\"2\" type=\"image\" title=\"Second\">"
            + "<contentref type=\"resource\" target=\"p2:png\"><option name=\"page\">2</option></contentref></page>"
            + "<page number=\"1\" type=\"image\" title=\"First\">"
            + "<contentref type=\"resource\" target=\"p1:png\"><option name=\"page\">1</option></contentref></page>"
            + "</pagelist>"
            + "<pageoutlinelist>"
            + "<pageoutline number=\"2\" parent=\"1\" isleaf=\"true\" title=\"Chapter 1.1\"><contentref type=\"page\" target=\"2\"/></pageoutline>"
            + "<pageoutline number=\"1\" isleaf=\"false\" title=\"Part one\" desc=\"Start\"><contentref type=\"page\" target=\"1\"/>"
            + "<propertylist><property name=\"thumbnail\"><contentref type=\"resource\" target=\"p1:png\"/></property></propertylist>"
            + "</pageoutline>"
            + "<pageoutline number=\"3\" isleaf=\"true\" title=\"Part two\"><contentref type=\"page\" target=\"2\"/></pageoutline>"
            + "</pageoutlinelist>"
            + "</quickpage>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PageSandbox page;
    private MoueeBookViewWidget book;

    @Before
    public void setUp() throws Exception {
        // Each AsyncTask's work runs at once on the submitting thread, so loadBook's parsing is
        // finished before load idles the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        CAPManager.appContext = RuntimeEnvironment.getApplication();
        // Maps the JSON kind "ebook" to its model and widget. This must happen before layOut meets
        // the kind.
        WidgetFactory.register("ebook", MoueeBookViewModel.class, MoueeBookViewWidget.class);
        page = TestPages.page(folder.newFolder("sandbox"));
        // Every PagePanel method the widget calls returns false where it returns a boolean, and
        // null otherwise.
        page.setPage((PagePanel) Proxy.newProxyInstance(PagePanel.class.getClassLoader(),
                new Class<?>[]{PagePanel.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getReturnType() == boolean.class ? false : null;
                    }
                }));
        // onTurnPage counts from nil as 0, so turns is the number of turns reported so far.
        TestPages.layOut("{\"subitems\": [{\"kind\": \"ebook\", \"itemId\": \"book\","
                + " \"onBookParsed\": \"parsed = true\", \"onTurnPage\": \"turns = (turns or 0) + 1\"}]}", page);
        // The widget is looked up by its itemId, the same name the Lua code uses as the global
        // book.
        book = (MoueeBookViewWidget) TestPages.global(page, "book");
    }

    @After
    public void tearDown() {
        // Runs after every test, because QPReaderFrameUtill keeps the loaded book and its contents
        // statically.
        QPReaderFrameUtill.close();
    }

    @Test
    public void loadsABookAndTurnsToAPage() throws Exception {
        load(book(CONTENT));

        assertEquals(true, lua("return parsed"));
        assertEquals(2, ((Number) lua("return book:totalPageNumber()")).intValue());
        assertEquals(1, ((Number) lua("return book:currentPageNumber()")).intValue());
        // Page 1 uses p1.png, which book() fills with red.
        assertEquals(Color.RED, shownColour());
        // The count after loading is the base, so the assert below measures only the two switches.
        int turns = ((Number) lua("return turns")).intValue();

        // Page 2 exists and counts one turn. Page 3 is past the two pages, so the current page
        // stays 2 and turns rises by one in all.
        lua("book:switchToPage(2) book:switchToPage(3)");

        assertEquals(2, ((Number) lua("return book:currentPageNumber()")).intValue());
        assertEquals(turns + 1, ((Number) lua("return turns")).intValue());
        assertEquals(Color.BLUE, shownColour());
    }

    @Test
    public void listsTheContentsFirstLevelWithThumbnails() throws Exception {
        File dir = book(CONTENT);
        load(dir);

        List<Object> toc = book.tableOfContent();

        // Only outlines without a parent are listed: 1 and 3.
        assertEquals(2, toc.size());
        Map<?, ?> first = (Map<?, ?>) toc.get(0);
        assertEquals("Part one", first.get("label"));
        assertEquals("Start", first.get("description"));
        assertEquals(1, first.get("pageNumber"));
        // The thumbnail target p1:png resolves to the full path of p1.png in this book's folder.
        assertEquals(dir + "/p1.png", first.get("thumbnail"));
        Map<?, ?> second = (Map<?, ?>) toc.get(1);
        assertEquals("Part two", second.get("label"));
        assertEquals(2, second.get("pageNumber"));
        assertNull(second.get("thumbnail"));
        // The second level under 1 holds its single child, Chapter 1.1.
        assertEquals(1, ((List<?>) QPReaderFrameUtill.toc().secondLevelOutLines.get(1)).size());
    }

    @Test
    public void refusesAContentFileThatIsNotABookThenLoadsAnother() throws Exception {
        // An unfinished document is refused: parsed stays nil, the page is 0 and there are no
        // contents.
        load(book("<quickpage><pagelist><page number=\"1\" type=\"image\">"));

        assertNull(lua("return parsed"));
        assertEquals(0, book.currentPageNumber());
        assertNull(QPReaderFrameUtill.toc());

        // Well formed, but with root book in place of quickpage, and this is refused too.
        load(book(CONTENT.replace("<quickpage>", "<book>").replace("</quickpage>", "</book>")));
        assertNull(lua("return parsed"));

        // A good book still loads after two refusals, so a refusal leaves the widget able to load.
        load(book(CONTENT));
        assertEquals(true, lua("return parsed"));
    }

    /** A book folder: its content file, metaData and a red and a blue page picture. */
    private File book(String content) throws Exception {
        // A new folder for each call, so books loaded one after another never share files.
        File dir = folder.newFolder();
        write(new File(dir, "content.qpsd"), content.getBytes("UTF-8"));
        write(new File(dir, "metaData"), "{\"orientation\": \"portrait\"}".getBytes("UTF-8"));
        picture(new File(dir, "p1.png"), Color.RED);
        picture(new File(dir, "p2.png"), Color.BLUE);
        return dir;
    }

    private void load(File dir) {
        page.runLuaBufferDirect("book:loadBook('" + dir + "')", null);
        // Idles the main looper so results the load posts there reach the widget before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object lua(String chunk) {
        Object[] values = page.getLuaState().doString(chunk, "test");
        // doString gives an empty array when the chunk returns nothing, and this maps that case to
        // null.
        return values.length == 0 ? null : values[0];
    }

    /** The colour in the middle of the page shown. */
    private int shownColour() {
        // find walks down from the widget's inner view to the first ReaderView. Its current view
        // is the shown PageView, whose first child holds the page picture.
        PageView shown = (PageView) find(book.innerView()).getCurrentView();
        Bitmap picture = ((BitmapDrawable) ((ImageView) shown.getChildAt(0)).getDrawable()).getBitmap();
        // The centre pixel is read, where the solid fill shows its colour whatever the picture's
        // scale.
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /**
     * Depth first, in child order, giving back the first ReaderView found or null when there is
     * none.
     */
    private static ReaderView find(View view) {
        if (view instanceof ReaderView) {
            return (ReaderView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ReaderView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void picture(File file, int colour) throws Exception {
        // A 60 by 80 portrait picture of one solid colour, saved as PNG at full quality.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void write(File file, byte[] bytes) throws Exception {
        // try-with-resources closes the file even when the write fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}

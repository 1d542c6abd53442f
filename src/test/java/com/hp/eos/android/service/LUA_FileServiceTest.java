/*
 * A Lua script running in a page sandbox calls the file service, and the test checks where its
 * paths resolve. Relative paths must land in the data folder of the calling context. Absolute
 * paths are used as given, and a missing file reads as nil.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_FileServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void relativePathsAreInTheCallingAppsDataFolder() throws Exception {
        // The global sandbox lives in a fresh temporary folder; the page runs an empty script and
        // only receives the service as the global "files".
        GlobalSandbox global = Sandboxes.create(folder.newFolder());
        PageSandbox page = Sandboxes.page(global, "demo", "");
        page.pushGlobalObject("files", new LUA_FileService(global.getContext()));
        // write creates the missing "notes" folder itself, and remove deletes "notes" even though
        // it still holds a.txt and sub.
        Object[] results = page.getLuaState().doString(String.join("\n",
                "local wrote = files:write('notes/a.txt', 'hello')",
                "files:mkdir('notes/sub')",
                "return wrote, files:read('notes/a.txt'), files:list('notes'), files:exists('notes/b.txt'),",
                "  files:remove('notes'), files:exists('notes')"), "t");
        assertEquals(true, results[0]);
        assertEquals("hello", results[1]);
        // list returns the bare entry names, and the assertion fixes the order a.txt then sub.
        assertEquals(java.util.Arrays.asList("a.txt", "sub"), results[2]);
        // Results 4 to 6 are: b.txt does not exist, remove succeeded, and notes is gone
        // afterwards.
        assertArrayEquals(new Object[]{false, true, false}, java.util.Arrays.copyOfRange(results, 3, 6));

        // The absolute file sits outside the sandbox data folder; reading "x" back shows that such
        // a path is not rewritten.
        File absolute = new File(folder.getRoot(), "abs.txt");
        Files.write(absolute.toPath(), "x".getBytes("UTF-8"));
        page.pushGlobalObject("path", absolute.getPath());
        assertEquals("x", page.getLuaState().doString("return files:read(path)", "t")[0]);
        // Reading a relative file that was never written must yield nil rather than raise a Lua
        // error.
        assertEquals(null, page.getLuaState().doString("return files:read('none.txt')", "t")[0]);
    }
}

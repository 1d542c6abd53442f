/*
 * Checks that OSUtils.executeDirect runs a handler on a page's Lua state whether the handler is
 * source text or a function value taken from that state. Each handler sets its own global, and one
 * chunk reads both back.
 */
package com.hp.eos.android.utils;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.TestPages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OSUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsAHandlerGivenAsSourceOrAsAFunction() throws Exception {
        PageSandbox page = TestPages.page(folder.getRoot());
        // doString returns the chunk's results as an array, and element 0 is the function itself.
        Object function = page.getLuaState().doString("return function() byFunction = 'yes' end", "test")[0];

        OSUtils.executeDirect("bySource = 'yes'", page);
        OSUtils.executeDirect(function, page);

        assertArrayEquals(new Object[]{"yes", "yes"}, page.getLuaState().doString("return bySource, byFunction", "test"));
    }
}

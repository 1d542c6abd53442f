/*
 * Tests that open a live room view from a Lua table literal through LiveRooms.open, each on a page
 * sandbox built in a fresh temporary folder. Each test then clicks the room's controls and asserts
 * on the player, the tab pager, the vote web view, the share popup, the clipboard or Lua globals.
 * The Lua close callback sets a global `closed`, which the first test reads back through the
 * page's Lua state once the room is closed. LiveRooms.idle is called after an action and before
 * the assertions that depend on it, and LiveRooms.reset runs after every test.
 */
package com.torderio.china.eshowcase.phone.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.widget.cframe.SubNormalFragment;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.torderio.china.eshowcase.phone.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The live room (status 1) that qiniu:show lays over the activity: its player, its tabs, closing
 * it, sharing, and a page pushed over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LiveRoomTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so page sandboxes never
     * share files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() throws Exception {
        LiveRooms.reset();
    }

    /**
     * A tab counts as selected when its first child, cast to TextView, is selected; a tab whose
     * first child is not a TextView throws ClassCastException.
     */
    private static boolean selected(View tab) {
        return ((TextView) ((ViewGroup) tab).getChildAt(0)).isSelected();
    }

    @Test
    public void showOpensTheRoomWhosePlayerTabsAndCloseWork() throws Exception {
        PageSandbox page = LiveRooms.page(folder.newFolder());
        // The params table sets status 1 and turns on the resources and vote tabs; the
        // closeCallBack sets the Lua global `closed` that the last assertion reads.
        PLVideoViewContainer room = LiveRooms.open(page, "{url = 'rtmp://127.0.0.1/live/7', title = 'Launch',"
                + " info = '12 online', live = true, closeCallBack = function() closed = true end,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000, title = 'Launch', desc = 'about',"
                + " canShared = false,"
                + " showResTab = true, resView = {backgroundColor = '#2196F3'},"
                + " showVoteTab = true, voteUrl = 'http://127.0.0.1/vote?a=1'}}", PLVideoViewContainer.class);
        // Kept in a local so playback can still be checked after the room is detached.
        PLVideoTextureView video = (PLVideoTextureView) room.findViewById(R.id.VideoView);

        // on mobile data the start button asks before playing
        room.findViewById(R.id.pl_controller_start).performClick();
        // Clicks confirm on whichever dialog was shown last, so this must come straight after the
        // start click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        LiveRooms.idle();
        assertTrue(video.isPlaying());
        // The pause button toggles: this first click pauses, and the second one below resumes,
        // which needs an idle before the check.
        room.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
        room.findViewById(R.id.pause).performClick();
        LiveRooms.idle();
        assertTrue(video.isPlaying());

        // the info tab first; the resources tab shows the script's view; the vote tab the vote page
        ViewPager pager = (ViewPager) room.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(selected(room.findViewById(R.id.tab_live_info)));
        room.findViewById(R.id.tab_res).performClick();
        LiveRooms.idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(selected(room.findViewById(R.id.tab_res)));
        assertFalse(selected(room.findViewById(R.id.tab_live_info)));
        // Asks the adapter for page 1 and expects its view to hold exactly one child, the view
        // built from resView.
        FragmentResTab res = (FragmentResTab) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1);
        assertEquals(1, ((ViewGroup) res.getView()).getChildCount());
        room.findViewById(R.id.tab_vote).performClick();
        assertEquals(View.VISIBLE, room.findViewById(R.id.vote_webView_layout).getVisibility());
        // The expected URL is voteUrl with one more parameter joined by '&', because voteUrl
        // already carries a query.
        assertEquals("http://127.0.0.1/vote?a=1&x_field_1=c_12_l_3_s_eshowcaseapp",
                shadowOf((WebView) room.findViewById(R.id.vote_webView)).getLastLoadedUrl());
        room.findViewById(R.id.pl_controller_close_webView).performClick();
        assertEquals(View.GONE, room.findViewById(R.id.vote_webView_layout).getVisibility());

        // closing takes the room away and tells the script
        room.findViewById(R.id.pl_controller_close).performClick();
        // Closing must both detach the room and stop the player.
        assertNull(room.getParent());
        assertFalse(video.isPlaying());
        // doString returns an array of results; element 0 is the global `closed`, which only the
        // close callback sets.
        assertEquals(true, page.getLuaState().doString("return closed", "test")[0]);
    }

    @Test
    public void theSharePopupCopiesTheLink() throws Exception {
        PageSandbox page = LiveRooms.page(folder.newFolder());
        // The url is empty and canShared is true, so only the share path is exercised; share_title
        // supplies the text copied with the link.
        PLVideoViewContainer room = LiveRooms.open(page, "{url = '', title = 'Launch', share_title = 'Come', live = true,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000, canShared = true,"
                + " shareUrl = 'http://127.0.0.1/s/7'}}", PLVideoViewContainer.class);

        room.findViewById(R.id.pl_p_controller_share).performClick();
        // The popup is taken from the application's shadow as the one shown most recently.
        PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        assertEquals("http://127.0.0.1/s/7", ((TextView) share.getContentView().findViewById(R.id.tv_url)).getText().toString());
        share.getContentView().findViewById(R.id.ll_share_copy_url).performClick();
        assertFalse(share.isShowing());
        ClipboardManager clipboard = (ClipboardManager) room.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Come  http://127.0.0.1/s/7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aRoomWhoseParamsHaveNoIdOpens() throws Exception {
        PageSandbox page = LiveRooms.page(folder.newFolder());
        // The params have no `id`; the only check is that the room still built its video view.
        PLVideoViewContainer room = LiveRooms.open(page, "{url = '', title = 'Launch', live = true,"
                + " params = {status = 1, roomId = 'r7', beginTime = 1700000000000}}", PLVideoViewContainer.class);
        assertNotNull(room.findViewById(R.id.VideoView));
    }

    @Test
    public void aRecordedVideoIsNotPlayedAsALiveStream() throws Exception {
        PageSandbox page = LiveRooms.page(folder.newFolder());
        PLVideoViewContainer room = LiveRooms.open(page, "{url = 'http://127.0.0.1/past/7.mp4', title = 'Launch', live = false,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000}}", PLVideoViewContainer.class);
        // Reads the player's private `options` field through reflection to see the AVOptions the
        // room passed in.
        Field given = PLVideoTextureView.class.getDeclaredField("options");
        given.setAccessible(true);
        AVOptions options = (AVOptions) given.get(room.findViewById(R.id.VideoView));
        // With live = false, live-streaming is set to 0, while delay-optimization is never set, so
        // the default -1 comes back.
        assertEquals(0, options.getInteger("live-streaming", -1));
        assertEquals(-1, options.getInteger("delay-optimization", -1));
    }

    @Test
    public void aPushedPageShowsInAFrameOfItsOwnUntilBack() throws Exception {
        PageSandbox page = LiveRooms.page(folder.newFolder());
        File app = page.getAppSandbox().getAppPath();
        // The pushed page needs a layout and a script in the app folder; the script's onCreated
        // writes `framed` into the global sandbox to prove it ran.
        Sandboxes.write(new File(app, "second.json"), "{}");
        Sandboxes.write(new File(app, "second.lua"), "function onCreated() sandbox:getGlobalSandbox():put('framed', 'yes') end");
        PLVideoViewContainer room = LiveRooms.open(page, "{url = '', title = 'Launch', live = true,"
                + " params = {status = 1, id = 7, roomId = 'r7', beginTime = 1700000000000}}", PLVideoViewContainer.class);

        page.getLuaState().doString("qiniu:pushFrameWidget('demo', 'second')", "test");
        LiveRooms.idle();
        assertEquals("yes", page.getGlobalSandbox().get("framed"));
        FragmentManager fragments = ((FragmentActivity) CAPManager.getCurrentActivity()).getSupportFragmentManager();
        SubNormalFragment shown = null;
        // Keeps the last SubNormalFragment in the list; if there is none, `shown` stays null and
        // the assertion below throws NullPointerException.
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof SubNormalFragment) {
                shown = (SubNormalFragment) fragment;
            }
        }
        // The pushed page's view must sit directly inside the room's pushFrameView.
        assertEquals(room.pushFrameView, shown.getView().getParent());

        // Back must report that it handled the key, close only the pushed page, clear
        // pushFrameView and remove the fragment, and leave the room attached.
        assertTrue(ActivityLifeManager.doBackKeyDown());
        LiveRooms.idle();
        assertNull(room.pushFrameView);
        assertFalse(shown.isAdded());
        assertNotNull(room.getParent());
    }
}

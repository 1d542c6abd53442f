/*
 * Opens a replay room through LiveRooms on a page of a new sandbox and drives it as a user would.
 * It checks the video's path and play state, the start from the script's time, and the play
 * position reported back to Lua. It then exercises the pause, favourite, fullscreen and close
 * buttons. Each callback the script passes sets a Lua global that the asserts read back with
 * doString. The After method clears the static state a room leaves behind, so no later test sees
 * this one's rooms, IM client or running sandbox.
 */
package com.torderio.china.eshowcase.phone.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.VideoView;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.sandbox.PageSandbox;
import com.torderio.china.eshowcase.phone.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The replay room (status 2) that qiniu:show lays over the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplayRoomTest {

    /**
     * Each test gets a new empty folder as its sandbox root, and JUnit deletes the folder after
     * the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() throws Exception {
        // Runs after every test, even a failing one, because LiveRooms.page sets static state and
        // open rooms keep timers running.
        LiveRooms.reset();
    }

    @Test
    public void replayPlaysFromWhereItWasLeftAndTellsTheScript() throws Exception {
        PageSandbox page = LiveRooms.page(folder.newFolder());
        Activity activity = CAPManager.getCurrentActivity();
        // Status 2 selects the replay room, and playbackTime is given in seconds. The three
        // callbacks write the globals at, liked and closed, which are nil until the room calls
        // them.
        VideoViewContainer room = LiveRooms.open(page, "{url = 'http://127.0.0.1/replay/9.mp4', title = 'Replay',"
                + " playbackTime = 30, onPlaybackTimeChanged = function(t) at = t end,"
                + " onFavoriteClick = function(like) liked = like end, closeCallBack = function() closed = true end,"
                + " params = {status = 2, id = 9}}", VideoViewContainer.class);
        VideoView video = (VideoView) room.findViewById(R.id.video_view);
        assertEquals("http://127.0.0.1/replay/9.mp4", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        // once prepared it goes on from 30 s; playing on past 35 s is reported
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The script's 30 s arrives here in milliseconds: 30 * 1000 = 30000.
        assertEquals(30000, video.getCurrentPosition());
        video.seekTo(40000);
        // Two seconds of main-thread clock let the room check the position and call
        // onPlaybackTimeChanged, so 40000 ms reads back in Lua as 40.0 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(40.0, page.getLuaState().doString("return at", "test")[0]);

        // The same button toggles, so one click pauses and the next click resumes.
        room.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
        room.findViewById(R.id.pause).performClick();
        assertTrue(video.isPlaying());

        room.findViewById(R.id.pl_p_controller_collect).performClick();
        assertEquals(true, page.getLuaState().doString("return liked", "test")[0]);
        // The orientation is read from the activity that hosts the room, not from the room itself.
        room.findViewById(R.id.pl_controller_fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Closing detaches the room from the decor view, gives the orientation back as unspecified
        // and calls closeCallBack.
        room.findViewById(R.id.pl_controller_close).performClick();
        assertNull(room.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(true, page.getLuaState().doString("return closed", "test")[0]);
    }
}

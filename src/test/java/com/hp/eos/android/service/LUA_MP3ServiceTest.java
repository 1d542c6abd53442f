/*
 * Robolectric tests check playback and recording in the MP3 service. Playback uses
 * ShadowMediaPlayer with a registered 3-second clip and lets the main looper run past its end. A
 * Lua end callback must receive the path, unless stop was called first. Recording writes a real
 * file, and its first bytes are checked for an MP3 shape.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.hp.eos.luajava.LuaState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_MP3ServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LUA_MP3Service service = new LUA_MP3Service(RuntimeEnvironment.<Application>getApplication());

    @Test
    public void playsAFileAndTellsTheScriptWhenItEnds() {
        String path = new File(folder.getRoot(), "voice.mp3").getPath();
        // The shadow player only plays sources registered here; MediaInfo gives a 3000 ms length
        // and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        LuaState L = new LuaState();
        L.setGlobal("mp3", service);
        L.doString("mp3:play('" + path + "', function(p) ended = p end)", "t");
        assertTrue(service.isPlaying());
        // Four seconds of idle time pass the 3-second length, so completion fires and the callback
        // stores the path in "ended".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(service.isPlaying());
        assertEquals(path, L.doString("return ended", "t")[0]);
    }

    @Test
    public void stopsPlaybackWithoutTheEndCallback() {
        String path = new File(folder.getRoot(), "voice.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        LuaState L = new LuaState();
        L.setGlobal("mp3", service);
        // stop is called in the same script right after play, and the callback must never run even
        // after the clip's length has passed.
        L.doString("mp3:play('" + path + "', function(p) ended = p end) mp3:stop()", "t");
        assertFalse(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(L.doString("return ended", "t")[0]);
    }

    @Test
    public void recordsIntoTheFileUntilStopped() throws IOException {
        File file = new File(folder.getRoot(), "memo.mp3");
        // startRecord returns true and the service reports recording until stop finishes the file.
        assertTrue(service.startRecord(file.getPath()));
        assertTrue(service.isRecording());
        service.stop();
        assertFalse(service.isRecording());
        byte[] mp3 = Files.readAllBytes(file.toPath());
        // An MP3 frame begins with 11 set sync bits (0xFF, then the top three bits of the next
        // byte), and an ID3 tag begins with the letters "ID3"; raw samples would match neither.
        assertTrue("an MP3 frame or an ID3 tag, not raw samples", mp3.length > 3
                && ((mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0
                    || mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3'));
    }
}

/*
 * Tests MediaPlayerActivity as started by name through a sandbox's native activity service, with a
 * map of script parameters. The open helper creates a fresh sandbox, registers the download
 * service and the activity name, gives the player's shadow a duration for the video URL, starts
 * the activity, and builds the activity from the intent that was sent. One test checks the title
 * and data source when the local file is absent. Two others serve the video from a MockWebServer.
 * They check that tapping download writes the file, and that a second tap during a slow download
 * still lets the record reach complete.
 */
package com.torderio.china.eshowcase.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.NativeActivityService;
import com.torderio.china.eshowcase.phone.service.GenericDownloadInfo;
import com.torderio.china.eshowcase.phone.service.GenericDownloadServiceImpl;
import com.torderio.china.eshowcase.phone.service.GenericDownloadServiceImpl.DownloadStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The "MediaPlayer" native activity, started by name with a script's parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayerActivityTest {

    // one folder for the class: the download service keeps its database under the first sandbox
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsTheVideosUrlWhenItsFileIsMissingUnderItsTitle() throws Exception {
        // The URL is only compared as the data source. The file path points at nothing, so the
        // player must fall back to the URL.
        Uri url = Uri.parse("http://127.0.0.1/intro.mp4");
        MediaPlayerActivity player = open(url, "Intro", folder.getRoot() + "/missing.mp4", "42", "0");

        assertEquals("Intro", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(DataSource.toDataSource(player, url), shadowOf(player.player).getDataSource());
        // In this case, with canDownload "0", the check-video button and the user guide both stay
        // hidden.
        assertEquals(View.GONE, player.findViewById(R.id.goCheckVideoBtn).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.userGuideView).getVisibility());
    }

    @Test
    public void theFirstTapOnDownloadDownloadsTheVideo() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("movie"));
        Uri url = Uri.parse(server.url("/clip.mp4").toString());
        // Unlike the first test, canDownload is "1" here.
        MediaPlayerActivity player = open(url, "Clip", folder.getRoot() + "/clip.mp4", "7", "1");
        // The window's surfaces are created and the main looper is drained before the control bar
        // is searched.
        Start.createSurfaces(player.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        // button returns only a shown Button with exactly this label, or null, so a missing label
        // fails here with a NullPointerException.
        assertEquals("暂停", button(player.findViewById(R.id.videoSurfaceContainer), "暂停").getText().toString());

        button(player.findViewById(R.id.videoSurfaceContainer), "下载").performClick();
        // The download record is keyed by "video" plus the VideoId, so 7 gives video7.
        GenericDownloadInfo info = ((GenericDownloadServiceImpl) ESRegistry.getInstance().getService("genericdownload")).query("video7");
        File file = new File(info.getPath());
        // Waits up to 100 rounds of 100 ms for the downloaded file to appear.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        // The file must hold exactly the body the server sent.
        assertEquals("movie", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.goCheckVideoBtn).getVisibility());
        server.shutdown();
    }

    @Test
    public void aSecondTapWhileTheVideoDownloadsLeavesItsRecordComplete() throws Exception {
        MockWebServer server = new MockWebServer();
        // throttleBody sends one byte every 100 ms, so the 5-byte body takes about half a second,
        // long enough for the second tap to land while the download runs.
        server.enqueue(new MockResponse().setBody("movie").throttleBody(1, 100, TimeUnit.MILLISECONDS));
        Uri url = Uri.parse(server.url("/long.mp4").toString());
        MediaPlayerActivity player = open(url, "Long", folder.getRoot() + "/long.mp4", "8", "1");
        Start.createSurfaces(player.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();

        Button download = button(player.findViewById(R.id.videoSurfaceContainer), "下载");
        // The second tap lands while the first download is still running.
        download.performClick();
        download.performClick();
        GenericDownloadInfo info = ((GenericDownloadServiceImpl) ESRegistry.getInstance().getService("genericdownload")).query("video8");
        for (int i = 0; i < 100 && info.getStatus() != DownloadStatus.DownloadStatusComplete; i++) {
            Thread.sleep(100);
        }
        // After the server is shut down, the 500 ms pause gives any late status change from the
        // second tap time to happen before the final check.
        server.shutdown();
        Thread.sleep(500);
        assertEquals(DownloadStatus.DownloadStatusComplete, info.getStatus());
    }

    /** Starts "MediaPlayer" by name, as a script does, on a new sandbox, and builds the screen it opens. */
    private static MediaPlayerActivity open(Uri url, String title, String file, String videoId, String canDownload) throws Exception {
        // Each call gets its own sandbox folder inside the class-wide temporary folder.
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        ESRegistry.getInstance().registerService("genericdownload", GenericDownloadServiceImpl.class);
        NativeActivityService.nativeActivityService.regist("MediaPlayer", MediaPlayerActivity.class);
        // The shadow player needs media info for a data source before it can prepare it. Here the
        // info is a 60000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sandbox.getContext(), url),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Title", title);
        params.put("FilePath", file);
        params.put("FileUrl", url.toString());
        params.put("VideoId", videoId);
        params.put("canDownload", canDownload);
        sandbox.nativeActivityService.start("MediaPlayer", params);
        // The service started the activity on the sandbox's context. Robolectric builds a real
        // activity from the intent that was recorded.
        Intent started = shadowOf((Activity) sandbox.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(MediaPlayerActivity.class, started).setup().get();
    }

    /**
     * Depth-first search, in child order, for a shown Button whose text equals the label. The
     * first match wins, and null means no match.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()) && view.isShown()) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package com.torderio.china.eshowcase.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.Sandboxes;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.service.NativeActivityService;
import com.torderio.china.eshowcase.phone.service.GenericDownloadServiceImpl;

import java.util.HashMap;

import org.junit.Rule;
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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsTheVideosUrlWhenItsFileIsMissingUnderItsTitle() throws Exception {
        GlobalSandbox sandbox = Sandboxes.create(folder.newFolder());
        ESRegistry.getInstance().registerService("genericdownload", GenericDownloadServiceImpl.class);
        NativeActivityService.nativeActivityService.regist("MediaPlayer", MediaPlayerActivity.class);
        Uri url = Uri.parse("http://127.0.0.1/intro.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sandbox.getContext(), url),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("Title", "Intro");
        params.put("FilePath", folder.getRoot() + "/missing.mp4");
        params.put("FileUrl", url.toString());
        params.put("VideoId", "42");
        params.put("canDownload", "0");

        sandbox.nativeActivityService.start("MediaPlayer", params);
        Intent started = shadowOf((Activity) sandbox.getContext()).getNextStartedActivity();
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup().get();

        assertEquals("Intro", ((TextView) player.findViewById(R.id.title)).getText().toString());
        assertEquals(DataSource.toDataSource(player, url), shadowOf(player.player).getDataSource());
        assertEquals(View.GONE, player.findViewById(R.id.goCheckVideoBtn).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.userGuideView).getVisibility());
    }
}

/*
 * Robolectric tests check the image service against real PNG files drawn with native graphics.
 * getInfo reports width, height and MIME type, or null for a non-image. resize and compress write
 * copies whose format follows the target file's extension. saveToAlbum inserts into MediaStore and
 * copies the bytes into the stream of the inserted row.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LUA_ImageServiceImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LUA_ImageServiceImpl service = new LUA_ImageServiceImpl(RuntimeEnvironment.<Application>getApplication());

    /**
     * TemporaryFolder.newFile fails when the file already exists, so each test can call this
     * helper only once.
     */
    private String png(int width, int height) throws Exception {
        File file = folder.newFile("source.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void readsSizesAndWritesScaledOrRecompressedCopies() throws Exception {
        String source = png(400, 200);
        assertEquals(200, service.getInfo(source).get("height"));
        assertEquals("image/png", service.getInfo(source).get("mimeType"));

        String small = new File(folder.getRoot(), "small.jpg").getPath();
        // The image is scaled to fit the box with its aspect ratio kept: 400x200 in a 100x100 box
        // gives factor min(100/400, 100/200) = 0.25, so 100x50. The ".jpg" target name makes it a
        // JPEG at quality 80.
        assertTrue(service.resize(source, small, 100, 100, 80));
        Map<String, Object> info = service.getInfo(small);
        assertEquals(100, info.get("width"));
        assertEquals(50, info.get("height"));
        assertEquals("image/jpeg", info.get("mimeType"));

        String same = new File(folder.getRoot(), "same.webp").getPath();
        // compress keeps the 400-pixel width and changes only encoding, here WebP at quality 50,
        // chosen by the ".webp" name.
        assertTrue(service.compress(source, same, 50));
        assertEquals(400, service.getInfo(same).get("width"));
        assertEquals("image/webp", service.getInfo(same).get("mimeType"));

        String text = folder.newFile("notes.txt").getPath();
        // A file that is not an image makes getInfo return null and resize return false, without
        // an exception.
        assertNull(service.getInfo(text));
        assertFalse(service.resize(text, small, 10, 10, 80));
    }

    @Test
    public void savesIntoTheGallery() throws Exception {
        ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        // the shadow resolver numbers inserts from 1
        Uri expected = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Bytes the service writes to the inserted row's URI are captured here, so they can be
        // compared with the source afterwards.
        resolver.registerOutputStream(expected, written);
        String source = png(40, 20);

        // The returned string is the inserted row's URI, and the row takes its MIME type and
        // display name from the source file.
        assertEquals(expected.toString(), service.saveToAlbum(source));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("source.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The written bytes must equal the source file exactly, so the image is copied without
        // being encoded again.
        assertArrayEquals(Files.readAllBytes(new File(source).toPath()), written.toByteArray());
    }
}

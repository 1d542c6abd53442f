/*
 * Tests PrepkgFileManager, which reads app files out of one package built from an apps folder and
 * picks, for each app, the resolution skin that fits a device's screen size. Before each test, two
 * apps are written: Shop has 320x480 and 640x960 skin folders, and Plain has no skin folders. Both
 * are packed by running tools/AppPacker.java in a child JVM. The tests then read single files by
 * app and path, check whether entries exist, extract the chosen skin to disk, and compare two
 * packings byte for byte.
 */
package com.hp.eos.prepkg.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.eos.prepkg.reader.model.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrepkgFileManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pkg;

    /**
     * Runs before each test, so every test gets a fresh package in its own temporary folder.
     */
    @Before
    public void packApps() throws Exception {
        File apps = tmp.newFolder("apps");
        put(apps, "Shop/320x480/index.lua", "small");
        put(apps, "Shop/320x480/img/logo.png", "logo-320");
        put(apps, "Shop/640x960/index.lua", "large skin");
        put(apps, "Shop/640x960/img/logo.png", "logo-640");
        put(apps, "Plain/manifest.json", "{\"id\":\"Plain\"}");
        put(apps, "Plain/lib/util/strings.lua", "return {}");
        // An empty file is packed so that zero-length content can be checked to resolve to an
        // empty array, not to null.
        put(apps, "Plain/empty.txt", "");
        pkg = pack(apps, "libapps.so");
    }

    @Test
    public void picksTheSkinThatFitsTheDevice() throws IOException {
        // An exact size match picks that skin's file.
        assertEquals("large skin", text(manager(640, 960).resolve("Shop", "index.lua")));
        assertEquals("small", text(manager(320, 480).resolve("Shop", "index.lua")));
        // no exact size: the widest skin not wider than the device
        assertEquals("logo-320", text(manager(480, 800).resolve("Shop", "img/logo.png")));
        // the 0x0 skin of a plain app serves any device
        assertEquals("return {}", text(manager(1080, 1920).resolve("Plain", "lib/util/strings.lua")));
    }

    @Test
    public void resolvesFileBytesAndUnknownEntries() throws IOException {
        PrepkgFileManager manager = manager(640, 960);
        assertEquals("{\"id\":\"Plain\"}", text(manager.resolve("Plain", "manifest.json")));
        assertArrayEquals(new byte[0], manager.resolve("Plain", "empty.txt"));
        // Null stands for both an unknown file and an unknown app.
        assertNull(manager.resolve("Plain", "missing.lua"));
        assertNull(manager.resolve("Nope", "index.lua"));
        // isExists is true for a file entry but false for a folder path such as img.
        assertTrue(manager.isExists("Shop", "img/logo.png"));
        assertFalse(manager.isExists("Shop", "img"));
    }

    @Test
    public void writeAppsExtractsEveryFileOfTheChosenSkin() throws IOException {
        File root = tmp.newFolder("root");
        // Only the 640x960 skin's files are written, and the skin folder level is dropped, so the
        // file lands at Shop/index.lua rather than Shop/640x960/index.lua.
        manager(640, 960).writeApps(root);
        Map<String, String> expected = new TreeMap<>();
        expected.put("Plain/empty.txt", "");
        expected.put("Plain/lib/util/strings.lua", "return {}");
        expected.put("Plain/manifest.json", "{\"id\":\"Plain\"}");
        expected.put("Shop/img/logo.png", "logo-640");
        expected.put("Shop/index.lua", "large skin");
        Map<String, String> written = new TreeMap<>();
        // try-with-resources closes the Files.walk stream. Paths are made relative to root and
        // given forward slashes, so the keys match the expected ones on any file system.
        try (Stream<Path> walk = Files.walk(root.toPath())) {
            for (Path p : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                written.put(root.toPath().relativize(p).toString().replace(File.separatorChar, '/'),
                        text(Files.readAllBytes(p)));
            }
        }
        // Map equality fails on any extra, missing or differing file, so this also proves nothing
        // outside the chosen skin was written.
        assertEquals(expected, written);
    }

    @Test
    public void packingIsDeterministic() throws Exception {
        // Packs the same apps folder a second time. The bytes must be identical, so the packer's
        // output must not vary between runs on the same input.
        File again = pack(new File(tmp.getRoot(), "apps"), "again.so");
        assertArrayEquals(Files.readAllBytes(pkg.toPath()), Files.readAllBytes(again.toPath()));
    }

    private PrepkgFileManager manager(int width, int height) throws IOException {
        // DeviceInfo takes shorts, so the int sizes are narrowed here.
        return new PrepkgFileManager(new DeviceInfo((short) width, (short) height), pkg);
    }

    private File pack(File appsDir, String name) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // Runs the packer source file directly with the java launcher of the running JDK. The
        // working directory is the project directory so the relative tools path resolves, and
        // stderr is merged into stdout.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "tools/AppPacker.java", appsDir.getPath(), out.getPath())
                .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        // All output is read before waitFor so the child cannot stall on a full pipe. If the exit
        // code is not 0, the log becomes the failure message.
        String log = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("packer failed: " + log, 0, process.waitFor());
        return out;
    }

    private static void put(File dir, String path, String content) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(byte[] bytes) {
        // Passes null through, so a resolve result for a missing entry can be compared with null.
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}

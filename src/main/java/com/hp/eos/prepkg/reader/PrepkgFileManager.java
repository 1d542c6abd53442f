/*
 * Serves the files of the apps stored in one package file, choosing for each app the skin that
 * BestSkinMatcher picks for the device. The constructor opens the file read-only, reads the app
 * list, indexes the apps by name and sets up the skin reader. resolve, isExists and writeApps each
 * look up the app, load and cache its skin's file index on first use through getSkin, and then
 * read file bytes by offset and length. Every part shares one RandomAccessFile, so each read seeks
 * to an absolute position before it starts.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityApp;
import com.hp.eos.prepkg.reader.model.MobilityAppFile;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepkgFileManager {

    private DeviceInfo deviceInfo;

    private RandomAccessFile pkgAccessFile;

    private List<MobilityApp> apps;

    /**
     * Keyed by getAppName. If two apps have the same name, the later one in the list replaces the
     * earlier one.
     */
    private Map<String, MobilityApp> appIdMap;

    private BestSkinMatcher bestSkinMatcher;

    /**
     * Caches one skin per app name. A skin is matched and its index is read only on the first
     * request for that app.
     */
    private HashMap<String, MobilityAppSkin> appIdSkinMap;

    private MobilityAppSkinReader mobilityAppSkinReader;

    public PrepkgFileManager(DeviceInfo dinfo, File pkgFile) throws IOException {
        deviceInfo = dinfo;
        pkgAccessFile = new RandomAccessFile(pkgFile, "r");
        apps = readApps(pkgAccessFile);
        appIdMap = new HashMap<String, MobilityApp>();
        initAppIdMap(appIdMap, apps);
        bestSkinMatcher = new BestSkinMatcher(deviceInfo);
        appIdSkinMap = new HashMap<String, MobilityAppSkin>();
        // Created last, because its constructor moves the shared pointer to the index block and
        // throws IllegalArgumentException if the magic value does not match.
        mobilityAppSkinReader = new MobilityAppSkinReader(pkgAccessFile);
    }

    private List<MobilityApp> readApps(RandomAccessFile accessFile) throws IOException {
        MobilityAppReader reader = new MobilityAppReader();
        List<MobilityApp> apps = reader.load(accessFile);
        return apps;
    }

    private void initAppIdMap(Map<String, MobilityApp> appIdMap, List<MobilityApp> apps) {
        for (MobilityApp mobilityApp : apps) {
            appIdMap.put(mobilityApp.getAppName(), mobilityApp);
        }
    }

    /**
     * Returns null for an unknown app or for a path that is not in the chosen skin. Otherwise it
     * returns getLength bytes starting at getOffset.
     */
    public byte[] resolve(String appId, String relativePath) throws IOException {
        MobilityApp obtainedApp = findAppById(appId);
        if (obtainedApp == null) {
            return null;
        }
        MobilityAppSkin skin = getSkin(bestSkinMatcher, obtainedApp, pkgAccessFile);
        MobilityAppFile file = skin.getFileByPath(relativePath);
        if (file == null) {
            return null;
        }
        // Needed because the shared pointer may have been left anywhere by an earlier read or skin
        // load.
        pkgAccessFile.seek(file.getOffset());
        byte[] bytes = new byte[file.getLength()];
        pkgAccessFile.read(bytes);
        return bytes;
    }

    /**
     * On a cache miss it calls the matcher, loads the skin's records through the skin reader, and
     * stores the result under the app name.
     */
    private MobilityAppSkin getSkin(BestSkinMatcher bestSkinMatcher, MobilityApp obtainedApp,
            RandomAccessFile accessFile) throws IOException {
        MobilityAppSkin skin = appIdSkinMap.get(obtainedApp.getAppName());
        if (skin == null) {
            skin = findBestMatchedSkin(obtainedApp.getSkins());
            readSkinData(skin, mobilityAppSkinReader);
            appIdSkinMap.put(obtainedApp.getAppName(), skin);

        }
        return skin;
    }

    private void readSkinData(MobilityAppSkin skin, MobilityAppSkinReader skinReader) throws IOException {
        skinReader.load(skin);
    }

    private MobilityAppSkin findBestMatchedSkin(List<MobilityAppSkin> skins) {
        return bestSkinMatcher.match(skins);
    }

    private MobilityApp findAppById(String appId) {
        return appIdMap.get(appId);
    }

    /**
     * Extracts every non-infixed file of every app's chosen skin. For example, destination
     * /tmp/out, app "a" and path "img/x.png" become /tmp/out/a/img/x.png, and missing parent
     * folders are created.
     */
    public void writeApps(File destFile) throws IOException {
        for (MobilityApp app : apps) {
            MobilityAppSkin skin = getSkin(bestSkinMatcher, app, pkgAccessFile);
            for (MobilityAppFile file : skin.getFiles()) {
                if (file.isInfixedPath()) {
                    continue;
                }
                File destedFile = new File(destFile.getAbsolutePath() + '/' + app.getAppName() + '/' + file.getPath());
                // Stops with an IOException before writing anything for an entry whose path, such
                // as one containing "..", resolves outside the destination.
                if (!isInsideFolder(destFile, destedFile)) {
                    throw new IOException("Entry path leaves the destination folder: " + app.getAppName() + '/' + file.getPath());
                }
                if (!destedFile.getParentFile().exists()) {
                    destedFile.getParentFile().mkdirs();
                }
                // write content
                pkgAccessFile.seek(file.getOffset());
                byte[] bytes = new byte[file.getLength()];
                pkgAccessFile.read(bytes);
                FileOutputStream out = new FileOutputStream(destedFile);
                out.write(bytes);
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Compares canonical paths and adds a trailing separator to the base. For a base of /tmp/out,
     * the path /tmp/out/a passes, while /tmp/outside/x and /tmp/out itself fail.
     */
    private static boolean isInsideFolder(File folder, File candidate) throws IOException {
        String base = folder.getCanonicalPath();
        String target = candidate.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Does the same lookup as resolve without reading file bytes. It still reads the skin index on
     * the first call for an app.
     */
    public boolean isExists(String appId, String relativePath) throws IOException {
        MobilityApp obtainedApp = findAppById(appId);
        if (obtainedApp == null) {
            return false;
        }
        MobilityAppSkin skin = getSkin(bestSkinMatcher, obtainedApp, pkgAccessFile);
        MobilityAppFile file = skin.getFileByPath(relativePath);
        if (file == null) {
            return false;
        }
        return true;
    }
}

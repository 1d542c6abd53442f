/*
 * Reads app files as bytes or streams. Each read tries a per-sandbox memory cache first, keyed by
 * the normalized absolute path and the file's last-modified time, then the disk, then the
 * sandbox's prepackaged resource store. Paths are mapped to an app id and a resource id by
 * stripping the apps root and splitting at the first slash. The caches live in a static map keyed
 * by the sandbox hash code. getBlockLruCache creates them lazily, and cleanByGlobalSandbox drops
 * one together with the matching bitmap cache.
 */
package com.hp.eos.android.cache;

import android.util.Log;

import com.hp.eos.android.jni.CMemoryBlockLruCache;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.prepkg.reader.PrepkgFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class FileCache {
	private final static String	TAG		= FileCache.class.getSimpleName();
	/**
	 * Keyed by sandbox.hashCode(), so two sandboxes with equal hash codes share one cache.
	 */
	private static final HashMap<Integer, CMemoryBlockLruCache> caches = new HashMap<Integer, CMemoryBlockLruCache>();
	public static InputStream getStream(GlobalSandbox sandbox, final String key,
	                                    final long timestamp) {
		return getBlockLruCache(sandbox).getStream(key, timestamp);
	}

	public static File unpackageFile(File fn, AppSandbox appsandbox) {
		try {
			PrepkgFileManager prepkgFileManager =
					appsandbox.getGlobalSandbox().prepkgFileManager;
			String fname = fn.getAbsoluteFile().getAbsolutePath();

			// Example: with apps root /data/apps and file /data/apps/app1/img/a.png, fname becomes
			// app1/img/a.png and resId becomes img/a.png.
			fname = fname.replace(appsandbox.getGlobalSandbox().getAppsRoot().getAbsolutePath()
							+ "/", "");
			String resId = fname.substring(fname.indexOf("/") + 1, fname.length());

			if (prepkgFileManager != null) {
				// If the store lacks the resource or resolves it to null, the original file is
				// returned unchanged.
				if(!prepkgFileManager.isExists(appsandbox.getAppId(), resId))
				{
					return fn;
				}
				byte[] content = prepkgFileManager.resolve(appsandbox.getAppId(),
						resId);
				if (content == null) {
					return fn;
				}
				// Content is written under the app path at the same resource id, after creating
				// parent directories, replacing any file already there.
				File unpackage = new File(appsandbox.getAppPath(), resId);
				if (!unpackage.getParentFile().exists()) {
					unpackage.getParentFile().mkdirs();
				}

				FileOutputStream outs = new FileOutputStream(unpackage);
				outs.write(content);
				outs.flush();
				outs.close();
				return unpackage;
			}
			return fn;
		} catch (IOException e) {
			// On an I/O failure the original file is returned.
			e.printStackTrace();
		}
		return fn;
	}

	public static byte[] readLibRes(final File file, GlobalSandbox sandbox)
			throws IOException {
		if(sandbox.prepkgFileManager==null){
			return null;
		}
		String fname = file.getAbsoluteFile().getAbsolutePath();

		fname = fname.replace(sandbox.getAppsRoot().getAbsolutePath()
						+ "/", "");
		// appId is the segment before the first slash, app1 in the example above. A path with no
		// slash after the root makes substring throw StringIndexOutOfBoundsException.
		String appId = fname.substring(0, fname.indexOf("/"));
			String resId = fname.substring(fname.indexOf("/") + 1, fname.length());
			return sandbox.prepkgFileManager.resolve(appId, resId);
	}

	public static boolean isExist(File fn, String appid,
			GlobalSandbox sandbox) {
		String fname = fn.getAbsoluteFile().getAbsolutePath();

		fname = fname.replace(sandbox.getAppsRoot().getAbsolutePath()
				+ "/", "");
		String resId = fname.substring(fname.indexOf("/") + 1, fname.length());
		// Only the prepackaged store is checked, not the disk; any exception leaves the result
		// false.
		boolean flag = false;
		try {
			if(sandbox.prepkgFileManager==null){
				return false;
			}
			flag = sandbox.prepkgFileManager.isExists(appid, resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;

	}

	public static InputStream readFileStream(File file, GlobalSandbox sandbox)
	{
		try {
			final String key = FilenameUtils
					.normalize(file.getAbsolutePath());
			// The timestamp is part of the cache check, so a file modified on disk no longer
			// matches its cached bytes.
			long timestamp = file.lastModified();
			InputStream inputStream = getStream(sandbox, key, timestamp);
			if(inputStream==null){
				// On a miss, a disk file is opened as a stream. If it is under 1048576 bytes it is
				// also read whole into the cache, so the next call hits.
				if (file != null && file.exists() && file.isFile()) {
					inputStream = FileUtils.openInputStream(file);
					//read file to cache
					if(file.length()<1048576) {
						put(sandbox, key, timestamp,
							FileUtils.readFileToByteArray(file));
					}
				}

				// Falls back to prepackaged bytes, which are cached under the same size limit.
				if(inputStream==null){
					byte[] result = readLibRes(file, sandbox);
					if(result!=null) {
						inputStream = new ByteArrayInputStream(result);
						if(result.length<1048576) {
						put(sandbox, key, timestamp, result);
						}
					}
				}
			}else{
				Log.d("loadimage","[filecache]\thit "+file.getAbsolutePath());
			}

			return inputStream;
		} catch (IOException ex) {
			Log.w(TAG,ex.getLocalizedMessage());
			return null;
		}
	}

	public static byte[] get(GlobalSandbox sandbox, final String key,
	                         final long timestamp) {
		return getBlockLruCache(sandbox).get(key, timestamp);
	}

	public static void put(GlobalSandbox sandbox, String key, long timestamp,
	        byte[] bytes) {
		getBlockLruCache(sandbox).put(key, bytes, timestamp);
	}

	public static CMemoryBlockLruCache getBlockLruCache(GlobalSandbox sandbox){
		// Lazily creates a cache with capacity 10*1024*1024 the first time a sandbox is seen.
		CMemoryBlockLruCache blocklru= caches.get(sandbox.hashCode());
		if(blocklru==null)
		{
			blocklru=new CMemoryBlockLruCache(10*1024*1024);
			caches.put(sandbox.hashCode(), blocklru);
		}
		return blocklru;
	}

	public static byte[] readFile(File file, GlobalSandbox sandbox) {
		try {
			if (file == null) {
				return null;
			}
			final String key = FilenameUtils.normalize(file
					.getAbsolutePath());
			long timestamp = file.lastModified();
			byte[] result = get(sandbox, key, timestamp);

			// Unlike readFileStream, disk files are cached here whatever their size.
			if (result == null && file != null && file.exists() && file.isFile()) {
				result = FileUtils.readFileToByteArray(file);
				put(sandbox, key, timestamp, result);
			}

			// Falls back to the prepackaged store when the file is not on disk.
			if (result == null) {
				result = readLibRes(file, sandbox);
				if (result != null) {
					put(sandbox, key, timestamp, result);
				}
			}
			return result;
		} catch (IOException ex) {
			Log.w(TAG,ex.getLocalizedMessage());
			return null;
		}
	}

	public static byte[] readFile(String fileName, GlobalSandbox sandbox) {
		// Null or empty names return null without touching any cache.
		if (StringUtils.isEmpty(fileName)) {
			return null;
		}
		return readFile(new File(fileName), sandbox);
	}

	public static void cleanByGlobalSandbox(GlobalSandbox sandbox){
		CMemoryBlockLruCache blocklru= caches.get(sandbox.hashCode());
		if(blocklru!=null){
			// Each cache is emptied before its map entry is removed.
			blocklru.evictAll();
			caches.remove(sandbox.hashCode());
		}
		BitmapLruCache btimapcache=RealtimeDrawable.bitmpaCaches.get(sandbox.hashCode());
		if(btimapcache!=null){
			btimapcache.evictAll();
			RealtimeDrawable.bitmpaCaches.remove(Integer.valueOf(sandbox.hashCode()));
		}
	}

}

/*
 * Downloads one URL into a temporary file under the sandbox's playback folder and resumes from
 * whatever that file already holds. The constructor opens or creates the .tmp file and sets start
 * to its length. run asks for the total size, requests the rest with a Range header, and appends
 * chunks while reporting progress to the listener. Pausing stops the loop, and done reports the
 * offset reached. reNameSaveFile moves the .tmp file to its final name.
 */
package com.torderio.china.eshowcase.phone.download;

import android.util.Log;

import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.service.BaseService;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程下载数据
 *
 */
public final class MultiThreadDownload implements Runnable {

    private final DownloadListener downloadListener;

    private String path;

    public long start;

    private long end;

    /**
     * Bytes now in the file; it starts at the temp file's length and is reset to 0 when the server
     * ignores the range.
     */
    public long currentDownloadSize = 0;

    private RandomAccessFile savedFile;

    private boolean isLoading;

    /**
     * Checked before each read in run; setting it stops the loop after the current chunk.
     */
    private boolean isPause;
    
    private AppSandbox appSandbox;

    public boolean isPause() {
        return isPause;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setPause(boolean isPause) {
        this.isPause = isPause;
    }

    public MultiThreadDownload(String path, DownloadListener downloadListener, AppSandbox appSandbox) throws Exception {
        this.path = path;
        this.appSandbox = appSandbox;
        File saveFile = getTmpFile(appSandbox, path);

        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        if (!saveFile.exists()) {
            saveFile.createNewFile();
        }
        savedFile = new RandomAccessFile(saveFile, "rwd");
        this.downloadListener = downloadListener;
        currentDownloadSize = savedFile.length();
        start = currentDownloadSize;

    }
   public static File getTmpFile(AppSandbox sandbox, String path){
       // The extension runs from the last dot in the path, so a path ending in a.mp4 gives the
       // lowercase MD5 name plus .mp4.tmp; a path with no dot makes substring throw.
       String type=path.substring(path.lastIndexOf("."), path.length());
       File saveFile=new File(sandbox.getDataFolder("playback"), toMd5(path) +type+  ".tmp");  
       return saveFile;
   }
   public static File getSaveFile(AppSandbox sandbox, String path){
       String type=path.substring(path.lastIndexOf("."), path.length());
       File saveFile=new File(sandbox.getDataFolder("playback"), toMd5(path) +type);  
       return saveFile;
   }
   public static String toMd5(String url){
	   return BaseService.baseService.md5String(url).toLowerCase();
   }
    public void reNameSaveFile(){
        // Renaming drops the .tmp suffix, giving the name that getSaveFile returns.
        getTmpFile(appSandbox, path).renameTo(getSaveFile(appSandbox, path));
    }
    /**
     * 获取文件大小
     */
    public static long getFileLength(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        // getContentLength gives -1 when the server sends no length.
        long end = conn.getContentLength();
        conn.disconnect();
        return end;
    }

    @Override
    public void run() {
        try {
            // 获取文件大小
            end = getFileLength(path);

            HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
            // A 200 status rather than 206 Partial Content means the server ignored the Range
            // header.
            if (start > 0 && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The server sent the whole body, so the saved bytes are discarded.
                start = 0;
                currentDownloadSize = 0;
                savedFile.setLength(0);
            }
            if (downloadListener != null) {
                downloadListener.beginLoad(start, end);
            }
            isLoading = true;
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[1024];
            int len;

            int toast=0;
            // Seeking to start appends after the bytes already saved, or writes from the beginning
            // after a reset.
            savedFile.seek(start);
            while (!isPause && (len = in.read(buffer)) != -1) {
                savedFile.write(buffer, 0, len);
                currentDownloadSize += len;
                start += len;
                // Since toast counts chunks of up to 1024 bytes, loading fires on the 6th read and
                // then on every 5th read after it (11th, 16th).
                if(toast==5){
                    toast=0;
                    downloadListener.loading(start);
                }
                toast++;
            }
            // The file is closed even when paused, so this instance cannot write again; a new
            // instance resumes from the temp file's length.
            savedFile.close();
            downloadListener.done(start);
            in.close();
            conn.disconnect();
            if (!isPause) {
                Log.i("Loading", "Thread " + Thread.currentThread().getName() + "finished");            }
        } catch (Exception e) {
            // On any failure the listener still gets done with the offset reached, and finally
            // clears isLoading.
            e.printStackTrace();
            if (downloadListener != null) {
                downloadListener.done(start);
            }
          
        } finally {
    
            isLoading = false;
        }
    }

    public interface DownloadListener {

        /**
         * run passes the starting offset and the total length here.
         */
        void beginLoad(long old, long current);

        /**
         * 下载中执行的方法
         *
         * @param current 当前大小
         */
        void loading(long current);

        /**
         * 下载结束或暂停时执行的方法
         *
         * @param total 已下载大小
         */
        void done(long total);
    }
}

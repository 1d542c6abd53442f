/*
 * Exposes picture selection and deletion, URL opening, clipboard copying and a low-memory check to
 * Lua-side callers as a singleton service. For a select action, selectPicture hands its path, file
 * name, crop flag and the stored select callback to SelectPictureActivity through static fields
 * and then starts that activity. For a delete action, it shows a confirmation dialog on the UI
 * thread when the file exists, and otherwise passes the name straight to the delete callback. The
 * matching callback must be set through its setter before selectPicture is called, and
 * saveFileName carries the name from selectPicture to the dialog's confirm handler.
 */
package com.hp.torderio.beautycontest.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.service.IService;
import com.hp.eos.luajava.LuaFunction;
import com.hp.torderio.beautycontest.SelectPictureActivity;
import com.hp.torderio.lib.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BeautyContestServiceImpl extends AbstractLuaTableCompatible implements IService {

    /**
     * Action types compared in selectPicture; any other value only logs and stores the file name.
     */
    private static final String ACTIONTYPE_SELECT = "select";
    private static final String ACTIONTYPE_DELETE = "delete";
    private Context context;
    private LuaFunction callback_selectPicture;
    private LuaFunction callback_deletePicture;
    /**
     * Name from the latest selectPicture call, read later when the delete is confirmed, so a
     * second call before confirmation changes the name that gets reported.
     */
    private String saveFileName;

    private static final String TAG = BeautyContestServiceImpl.class.getSimpleName();

    public BeautyContestServiceImpl(Context context) {
        this.context = context;
    }


    /**
     * Removes up to three files from one directory; each name is skipped when its file is absent,
     * and the result of each delete is not checked.
     */
    public void deletepictures(String mSavePath, String pictureName, String downloadPushFileName,String pictureIn3GName) {
        File file;
        file = new File(mSavePath + File.separatorChar + pictureName);
        if(file.exists()) {
            file.delete();
        }

        file = new File(mSavePath + File.separatorChar + downloadPushFileName);
        if(file.exists()) {
            file.delete();
        }

        file = new File(mSavePath + File.separatorChar + pictureIn3GName);
        if(file.exists()) {
            file.delete();
        }
    }

    public void selectPicture(String mSavePath, String mSaveFileName, boolean mIsCut, String actionType) {
        // Kept in a field because the confirm button's listener runs after this method returns and
        // must report the same name.
        saveFileName = mSaveFileName;
        Log.d(TAG, mSavePath + ", " + mSaveFileName + "," + mIsCut + "," + actionType);
        final Activity rootActivity = RuntimeContext.getRootActivity();
        if (ACTIONTYPE_SELECT.equals(actionType)) {
            Intent intent = new Intent(context, SelectPictureActivity.class);
            // SelectPictureActivity takes its inputs from static fields, so they must be set
            // before startActivity, and each call overwrites the previous values.
            SelectPictureActivity.mSavePath = mSavePath;
            SelectPictureActivity.mSaveFileName = mSaveFileName;
            SelectPictureActivity.mIsCut = mIsCut;
            SelectPictureActivity.mCallback_selectPicture = callback_selectPicture;
            rootActivity.startActivity(intent);
        } else if (ACTIONTYPE_DELETE.equals(actionType)) {
            // Built as directory, separator, then name; for example "/sdcard/pics" and "a.jpg"
            // give "/sdcard/pics/a.jpg".
            final String filePath = mSavePath + File.separatorChar + mSaveFileName;
            File found = new File(filePath);
            if (found.exists()) {
                final File saveFile = found;
                // Posted with runOnUiThread so the dialog is built and shown on the UI thread
                // whichever thread calls selectPicture.
                rootActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deleteConfirmFileDialog(rootActivity, saveFile).show();
                    }
                });
            } else {
                // With no file on disk the name is reported to the delete callback at once,
                // without asking the user.
                callback_deletePicture.executeWithReturnValue(mSaveFileName);
            }
        }
    }

    public void openUrl(String url){
        Log.d(TAG, "url:" + url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // NEW_TASK is required when an activity is started from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void copyClipboard(String copyText){
        ClipboardManager cmb = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // API 11 and later use ClipData with the label "data"; older releases fall back to the
        // plain-text setText call.
        if (Build.VERSION.SDK_INT >= 11) {
            cmb.setPrimaryClip(ClipData.newPlainText("data",copyText));
        } else {
            cmb.setText(copyText);
        }
    }

    /**
     * The confirm button calls the delete callback only when File.delete returns true; cancel just
     * closes the dialog, and setCancelable(false) keeps the back key and outside taps from
     * dismissing it.
     */
    private Dialog deleteConfirmFileDialog(Context context, final File targetFile) {
        return new AlertDialog.Builder(context).setTitle(context.getString(R.string.bcs_alert_dialog_title))
                .setPositiveButton(
                        context.getString(R.string.bcs_alert_dialog_lable_sure),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (targetFile.delete()) {
                                    callback_deletePicture.executeWithReturnValue(saveFileName);
                                }
                            }
                        }).setNeutralButton(
                        context.getString(R.string.bcs_alert_dialog_lable_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setCancelable(false).create();

    }

    /**
     * Low memory means a total of at most 524288 KB (512 MB); a MemTotal of 1000000 kB gives
     * false, and a failed read, which returns 0, gives true.
     */
    public boolean isLowMemory() {
        Log.d("getTotalMemory()", String.valueOf((int)getTotalMemory()));
        if((int)getTotalMemory() <= 1024*512 ) {
            return true;
        }
        return false;
    }

    //获得系统总内存，单位是KB
    private long getTotalMemory() {
        String str1 = "/proc/meminfo";// 系统内存信息文件
        String str2;
        String[] arrayOfString;
        // Stays 0 when reading /proc/meminfo throws an IOException.
        long initial_memory = 0;
        try {
            FileReader localFileReader = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(
                    localFileReader, 8192);
            // 读取meminfo第一行，系统总内存大小
            str2 = localBufferedReader.readLine();
            // Splits on runs of whitespace, so "MemTotal:   1882844 kB" yields ["MemTotal:",
            // "1882844", "kB"] and index 1 holds the number.
            arrayOfString = str2.split("\\s+");
            for (String num : arrayOfString) {
                Log.i(str2, num + "\t");
            }
            // 获得系统总内存，单位是KB
            initial_memory = Integer.valueOf(arrayOfString[1]).intValue();
            localBufferedReader.close();
        } catch (IOException e) {
        }
        return initial_memory;
    }

    public LuaFunction getCallback_selectPicture() {
        return callback_selectPicture;
    }

    /**
     * The select callback is handed to SelectPictureActivity on each select action, so it has to
     * be set beforehand.
     */
    public void setCallback_selectPicture(LuaFunction callback_selectPicture) {
        this.callback_selectPicture = callback_selectPicture;
    }

    public LuaFunction getCallback_deletePicture() {
        return callback_deletePicture;
    }

    /**
     * The delete callback receives the file name after a confirmed delete, or at once when the
     * file does not exist.
     */
    public void setCallback_deletePicture(LuaFunction callback_deletePicture) {
        this.callback_deletePicture = callback_deletePicture;
    }

    @Override
    public boolean singleton() {
        return true;
    }
}

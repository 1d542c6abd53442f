/*
 * Reports the total and free bytes of external storage, under the keys "total" and "free", as a
 * HashMap for scripts. It uses StatFs on the external storage directory and picks its API by SDK
 * level. singleton() returns true.
 */
package com.torderio.china.eshowcase.phone.service;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.hp.eos.android.service.IService;

import java.util.HashMap;

/**
 * Description： 获取手机 剩余容量
 */
public class CapacityServiceImpl implements IService , CapacityService  {

	@SuppressLint("NewApi")
	@Override
	public HashMap<String,Object> getCapacityInfo(){
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		long blockSize ;
        long blockCounts ;
        long total = 0 ;
        long free  = 0 ;
        
        // The byte getters exist only from API 18, so older devices multiply block counts by block
        // size instead.
        if(Build.VERSION.SDK_INT < 18){
        	// Storing the int results in long variables before multiplying avoids int overflow;
        	// for example, 1,000,000 blocks times 4096 gives 4,096,000,000, which is above the int
        	// range.
        	blockCounts = statFs.getBlockCount() ;
        	blockSize   = statFs.getBlockSize() ;
        	total       = blockCounts * blockSize ;
        	
        	// The cast to long comes before the multiply for the same reason.
        	free        = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() ;
        }else{
        	total = statFs.getTotalBytes() ;
        	free  = statFs.getAvailableBytes() ;
        }
        
        HashMap<String,Object> result = new HashMap<String, Object>() ;
        result.put("total", total);
        result.put("free", free);
        return result ;
	}

	@Override
	public boolean singleton() {
		return true;
	}

}

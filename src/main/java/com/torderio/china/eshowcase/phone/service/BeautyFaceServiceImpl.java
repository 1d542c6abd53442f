/*
 * Passes image paths to the BeautyFaceUtil singleton and turns its results into values for
 * scripts. The two single-image calls return a LuaImage built from the output path, or null when
 * the util returns no path. The two aging calls return the util's boolean as is. singleton()
 * returns true, so one instance serves all callers.
 */
package com.torderio.china.eshowcase.phone.service;

import android.util.Log;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.service.IService;
import com.nortavel.util.BeautyFaceUtil;

public class BeautyFaceServiceImpl implements BeautyFaceService , IService {
	
	private static String TAG = "BeautyFaceServiceImpl" ;

	@Override
	public LuaImage convertVFaceImage(String originalImagePath, String suffix){

		// The util writes a processed image and returns its path; the path is logged before the
		// null check, so a failure shows up as "null" in the log.
		String vFaceOutPath = BeautyFaceUtil.getInstance().vFace(originalImagePath) ;
		Log.i(TAG, "vFace Outpath:" + vFaceOutPath);
		
		// A null path means the util produced no image, so the script gets nil and no LuaImage.
		if(vFaceOutPath == null){
			return null ;
		}

		return LuaImage.initByPath(vFaceOutPath) ;
	}
	
	@Override
	public LuaImage convertFindFaceImage(String originalImagePath, String suffix){
		// Same flow as convertVFaceImage, but it calls findFace instead.
		String vFaceOutPath = BeautyFaceUtil.getInstance().findFace(originalImagePath) ;
		Log.i(TAG, "findFace Outpath:" + vFaceOutPath);
		
		if(vFaceOutPath == null){
			return null ;
		}

		return LuaImage.initByPath(vFaceOutPath) ;
	}
	
	@Override
	public boolean convertAgingFaceImage(String originalImagePath, String suffix, String texture1Path,
			String texture2Path, String texture3Path, String texture4Path, String texture5Path,
			String texture6Path, String jsonPath) {
		
		// Six texture paths and a JSON path go to the util in the order given; the caller gets
		// back only success or failure.
		boolean result = BeautyFaceUtil.getInstance().faceAging(originalImagePath,
																texture1Path,
																texture2Path,
																texture3Path,
																texture4Path,
																texture5Path,
																texture6Path,
																jsonPath) ;
		Log.i(TAG, "faceAging Outpath:" + result);
		return result;
	}
	
	@Override
	public boolean convertAgingFaceImage(String originalImagePath,String dstImagePath, String suffix, String texture1Path,
			String texture2Path, String texture3Path, String texture4Path, String texture5Path,
			String texture6Path, String jsonPath) {
		
		// The same as the overload above, plus dstImagePath, which is passed to the util's
		// faceAging overload that takes a destination.
		boolean result = BeautyFaceUtil.getInstance().faceAging(originalImagePath,
																dstImagePath,
																texture1Path,
																texture2Path,
																texture3Path,
																texture4Path,
																texture5Path,
																texture6Path,
																jsonPath) ;
		Log.i(TAG, "faceAging Outpath:" + result);
		return result;
	}

	@Override
	public boolean singleton() {
		return true;
	}
	
	
}

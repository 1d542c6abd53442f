package com.torderio.china.eshowcase.phone.service;

import com.hp.eos.android.data.LuaImage;

/**
 * Face effects on a photo for scripts (the "vface" service): each takes the photo's path and
 * answers the resulting image, or nil / false when the effect could not be made.
 */
public interface BeautyFaceService {

	/** The photo with the face effect, or null. */
	public LuaImage convertVFaceImage(String originalImagePath, String suffix);

	/** The main face found in the photo, or null. */
	public LuaImage convertFindFaceImage(String originalImagePath, String suffix);

	/** Ages the face of the photo with six textures and a description; true when done. */
	public boolean convertAgingFaceImage(String originalImagePath, String suffix, String texture1Path,
			String texture2Path, String texture3Path, String texture4Path, String texture5Path,
			String texture6Path, String jsonPath);

	/** The same, writing the result to dstImagePath. */
	public boolean convertAgingFaceImage(String originalImagePath, String dstImagePath, String suffix,
			String texture1Path, String texture2Path, String texture3Path, String texture4Path,
			String texture5Path, String texture6Path, String jsonPath);
}

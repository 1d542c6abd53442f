/*
 * Wraps native face routines behind a lazily created singleton whose paths and rotation memory are
 * all static. The static initializer loads OpenCV and the beauty_face_util library, and init
 * copies two assets into a sandbox data folder and fixes the output, train and tracker paths
 * passed to the native calls. findFace and faceAging decode the input and, for landscape images,
 * rotate the file on disk before calling native code. They store the rotation that worked in
 * rotate so later calls try it first. Results come back as the shared output path, null or a
 * boolean.
 */
package com.nortavel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.sandbox.GlobalSandbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.opencv.android.OpenCVLoader;

/**
 * Holds no instance state, so every caller of getInstance shares the same paths and rotation
 * memory.
 */
public class BeautyFaceUtil {

	private static String TAG = "BeautyFaceUtil";
	private static BeautyFaceUtil instance = null;
	/**
	 * Set by init; vFace, findFace and the eight-argument faceAging all write to this one path, so
	 * results from successive calls share one file.
	 */
	private static String outputFileName;
	private static String trainFileName;
	private static String trakerFileName;
	/**
	 * Shared by findFace and faceAging and kept across calls: 1 or 3 is stored after a successful
	 * trial rotation, and 0 after a remembered rotation fails.
	 */
	private static int rotate = 0;// 是否需要旋转，0.原图片、1.图片90度旋转,2.图片180度旋转,3.图片270度旋转

	/**
	 * The first call builds the instance and runs init, which copies the assets; later calls
	 * return the same instance without copying again.
	 */
	public static BeautyFaceUtil getInstance() {
		if (instance == null) {
			instance = new BeautyFaceUtil();
			init();
		}
		return instance;
	}

	private BeautyFaceUtil() {
	}

	public native boolean vFace(String inputFileName, String outputFileName,
			String trakerFileName, String trainFileName);

	public native boolean findFace(String inputFileName, String outputFileName,
			String trakerFileName);

	/**
	 * Returns the shared output path when the native call reports success, otherwise null;
	 * exceptions are logged and also give null.
	 */
	public String vFace(String inputFilePath) {
		Log.d(TAG, "calling vFace");
		String result = null;
		try {
			if (vFace(inputFilePath, outputFileName, trakerFileName,
					trainFileName)) {
				result = outputFileName;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "vFace error!", e);
		}
		return result;
	}

	/**
	 * 识别主要脸
	 */
	public String findFace(String inputFilePath) {

		Log.d(TAG, "calling findFace");
		String result = null;
		// decodeFile returns null for a missing or undecodable file; the finally block then skips
		// recycling.
		Bitmap bitmap = BitmapFactory.decodeFile(inputFilePath);
		try {
			// A null bitmap throws here; the catch logs it and the method returns null.
			Log.d(TAG, "height:" + bitmap.getHeight() + " width:"
					+ bitmap.getWidth());
			// Landscape input, e.g. 800x600, is rotated before the native call, because the native
			// code reads the image from inputFilePath, not from this bitmap; portrait or square
			// input is passed unchanged.
			if (bitmap.getHeight() < bitmap.getWidth()) {
				// 图片高度小于宽度,需要判断图片是否需要旋转
				boolean res = false;
				if (rotate == 1) {// 旋转90度
					bitmap = rotatePic(inputFilePath, bitmap, 90f);
					res = findFace(inputFilePath, outputFileName,
							trakerFileName);
					if (!res) {
						// Reset so the next call tries both rotations again; the file on disk
						// stays rotated.
						rotate = 0;
					}
					if (res) {
						result = outputFileName;
					}
				} else if (rotate == 2) {// 旋转180度
					bitmap = rotatePic(inputFilePath, bitmap, 180f);
					res = findFace(inputFilePath, outputFileName,
							trakerFileName);
					if (!res) {
						rotate = 0;
					}
					if (res) {
						result = outputFileName;
					}
				} else if (rotate == 3) {// 旋转270
					bitmap = rotatePic(inputFilePath, bitmap, 270f);
					res = findFace(inputFilePath, outputFileName,
							trakerFileName);
					if (!res) {
						rotate = 0;
					}
					if (res) {
						result = outputFileName;
					}
				} else {// 旋转90度和旋转270度都试试
					Log.d(TAG, "旋转 90");
					// With no remembered rotation, 90 degrees is tried first and stored as 1 on
					// success.
					bitmap = rotatePic(inputFilePath, bitmap, 90f);
					res = findFace(inputFilePath, outputFileName,
							trakerFileName);
					if (res) {
						rotate = 1;
					} else {
						Log.d(TAG, "旋转270");
						// The file is already turned 90 degrees, so a further 180 gives 270 from
						// the original; an 800x600 image is 600x800 after the first turn and stays
						// 600x800 after this one, now facing the other way.
						bitmap = rotatePic(inputFilePath, bitmap, 180f);
						res = findFace(inputFilePath, outputFileName,
								trakerFileName);
						if (res) {
							rotate = 3;
						}
					}
					if (res) {
						result = outputFileName;
					}
				}
			} else {
				if (findFace(inputFilePath, outputFileName, trakerFileName)) {
					result = outputFileName;
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "findFace error!", e);
		} finally {
			// Only the latest bitmap is recycled here; each earlier one was recycled inside
			// rotatePic.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return result;
	}

	/**
	 * Rotates the bitmap by f degrees, overwrites the file at inputFilePath with the result,
	 * recycles the source bitmap and returns the rotated one for the caller to recycle.
	 */
	private Bitmap rotatePic(String inputFilePath, Bitmap bitmap, float f) {
		Log.d(TAG, "height:" + bitmap.getHeight() + " width:"
				+ bitmap.getWidth() + "rotate:" + f);
		// 创建操作图片用的 matrix 对象
		Matrix matrix = new Matrix();

		// 执行图片的旋转动作
		matrix.setRotate(f);
		// Rotating by 90 or 270 swaps the dimensions, so an 800x600 source gives a 600x800 result;
		// filtering is on.
		Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		try {
			File file = new File(inputFilePath);
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream fOut = new FileOutputStream(file);
			// Only a lowercase .png suffix is written as PNG; every other path is written as JPEG
			// at quality 100.
			if (inputFilePath.endsWith(".png")) {
				newbitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			} else {
				newbitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			}
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			Log.e(TAG, "旋转图片保存出错！", e);
			e.printStackTrace();
		} finally {
			// The source is recycled even when saving fails, so the caller must use only the
			// returned bitmap.
			bitmap.recycle();
		}
		return newbitmap;
	}

	public native boolean faceAging(String inputFilePath,
			String outputFileName, String trakerFileName,
			String texture1Path, String texture2Path, String texture3Path,
			String texture4Path, String texture5Path, String texture6Path,
			String jsonPath);

	/**
	 * Uses the shared output path and tracker path from init.
	 */
	public boolean faceAging(String inputFilePath, String texture1Path,
			String texture2Path, String texture3Path, String texture4Path,
			String texture5Path, String texture6Path, String jsonPath) {
		Log.d(TAG, "calling faceAging old!!");
		return faceAging(inputFilePath, outputFileName, trakerFileName,
				texture1Path, texture2Path, texture3Path, texture4Path,
				texture5Path, texture6Path, jsonPath);
	}

	/**
	 * The outputFileName parameter shadows the static field, so the result goes to the caller's
	 * path while the tracker path still comes from init; the rotation handling matches findFace,
	 * and any exception leaves the result false.
	 */
	public boolean faceAging(String inputFilePath, String outputFileName,
			String texture1Path, String texture2Path, String texture3Path,
			String texture4Path, String texture5Path, String texture6Path,
			String jsonPath) {
		Log.d(TAG, "calling faceAging");
		boolean result = false;
		Bitmap bitmap = BitmapFactory.decodeFile(inputFilePath);
		try {
			Log.d(TAG, "height:" + bitmap.getHeight() + " width:"
					+ bitmap.getWidth());
			if (bitmap.getHeight() < bitmap.getWidth()) {
				// 图片高度小于宽度,需要判断图片是否需要旋转
				if (rotate == 1) {// 旋转90度
					bitmap = rotatePic(inputFilePath, bitmap, 90f);
					result = faceAging(inputFilePath, outputFileName,
							trakerFileName, texture1Path, texture2Path,
							texture3Path, texture4Path, texture5Path,
							texture6Path, jsonPath);
					if (!result) {
						rotate = 0;
					}
				} else if (rotate == 2) {// 旋转180度
					bitmap = rotatePic(inputFilePath, bitmap, 180f);
					result = faceAging(inputFilePath, outputFileName,
							trakerFileName, texture1Path, texture2Path,
							texture3Path, texture4Path, texture5Path,
							texture6Path, jsonPath);
					if (!result) {
						rotate = 0;
					}
				} else if (rotate == 3) {// 旋转270
					bitmap = rotatePic(inputFilePath, bitmap, 270f);
					result = faceAging(inputFilePath, outputFileName,
							trakerFileName, texture1Path, texture2Path,
							texture3Path, texture4Path, texture5Path,
							texture6Path, jsonPath);
					if (!result) {
						rotate = 0;
					}
				} else {// 旋转90度和旋转270度都试试
					Log.d(TAG, "旋转 90");
					bitmap = rotatePic(inputFilePath, bitmap, 90f);
					result = faceAging(inputFilePath, outputFileName,
							trakerFileName, texture1Path, texture2Path,
							texture3Path, texture4Path, texture5Path,
							texture6Path, jsonPath);
					if (result) {
						rotate = 1;
					} else {
						Log.d(TAG, "旋转270");
						// Turns the already rotated file a further 180 degrees, 270 in total.
						bitmap = rotatePic(inputFilePath, bitmap, 180f);
						result = faceAging(inputFilePath, outputFileName,
								trakerFileName, texture1Path, texture2Path,
								texture3Path, texture4Path, texture5Path,
								texture6Path, jsonPath);
						if (result) {
							rotate = 3;
						}
					}
				}
			} else {
				result = faceAging(inputFilePath, outputFileName,
						trakerFileName, texture1Path, texture2Path,
						texture3Path, texture4Path, texture5Path, texture6Path,
						jsonPath);
			}
		} catch (Exception e) {
			Log.d(TAG, "faceAging error!", e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return result;
	}

	// 调用 c++ 实现
	public native int add(int a, int b);

	/**
	 * Builds the three work paths in the sandbox data folder and copies the train.dat and
	 * face2.tracker assets there, replacing existing copies; the native wrappers need these files,
	 * and getInstance runs this on first use.
	 */
	public static void init() {
		Log.i(TAG, "init" + GlobalSandbox.sandbox().getAppsRoot());
		try {
			File dataFolder = GlobalSandbox.sandbox().getDataFolder(
					"VFace_phone");
			String workPath = dataFolder.getAbsolutePath();

			// Paths are set before the copies, so they stay set even if an asset copy fails.
			outputFileName = workPath + "/test.jpg";
			trainFileName = workPath + "/train.dat";
			trakerFileName = workPath + "/face2.tracker";
			// 读取train.dat
			InputStream inputStream = RuntimeContext.getContext().getAssets()
					.open("train.dat");
			FileOutputStream f = new FileOutputStream(trainFileName);

			byte[] buffer = new byte[1024];
			int len1 = 0;
			int pos = 0;
			// Copies in 1024-byte chunks until read returns -1; pos stays 0 because each chunk
			// starts at the beginning of the buffer.
			while ((len1 = inputStream.read(buffer)) != -1) {
				f.write(buffer, pos, len1);
			}
			inputStream.close();
			f.flush();
			f.close();

			InputStream inputStream2 = RuntimeContext.getContext().getAssets()
					.open("face2.tracker");
			// Writes to the same path as trakerFileName.
			FileOutputStream f2 = new FileOutputStream(workPath
					+ "/face2.tracker");
			byte[] buffer2 = new byte[1024];
			int len2 = 0;
			int pos2 = 0;
			while ((len2 = inputStream2.read(buffer2)) != -1) {
				f2.write(buffer2, pos2, len2);
			}
			inputStream2.close();
			f2.flush();
			f2.close();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "initFiles error!", e);
		}
	}

	static {
		// initDebug returns false when OpenCV's bundled libraries could not be loaded, and the two
		// libraries are then loaded by name; beauty_face_util is loaded in every case at class
		// load, before any native method can run.
		if (!OpenCVLoader.initDebug()) {
			System.loadLibrary("opencv_info");
			System.loadLibrary("opencv_java");
		}
		System.loadLibrary("beauty_face_util");
	}

}

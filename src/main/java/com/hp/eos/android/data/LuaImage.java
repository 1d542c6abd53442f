/*
 * Wraps an Android Bitmap, or a file path from which one is decoded on demand, as an image object
 * handed to the Lua engine. Path-based images read only their dimensions up front, and getImage
 * decodes pixels later: subsampled every call when an options object is set, as for lazy
 * thumbnails, and at full size and cached otherwise. Derived images (thumbnail, full-screen,
 * scaled, cropped, masked) are new LuaImage objects, and several of these derivations recycle this
 * object's bitmap, so a later getImage must rebuild it from path. The encoders feed save,
 * writeToFile and the photo-library save, which runs on a background thread after a storage
 * permission check while the caller waits on this object's monitor until saveDone is set.
 */
package com.hp.eos.android.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.conf.PermissionHelper;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Android下对图片对象的封装<br>
 * <br>
 * 本类封装了图片对象可以被用于Lua引擎 <br>
 * 所以这类主要用来 进行处理图片的操作<br>
 */
public class LuaImage extends AbstractLuaTableCompatible  implements LuaTableCompatible{
	/**
	 * Decoded pixels; when null or recycled, getImage without options decodes the file at path
	 * again.
	 */
	public Bitmap bit;
	public String path;
	public String _id;
	public String fileNmae;
	public int width,height;
	public String creationDate,modificationDate;
	/**
	 * When non-null, getImage re-decodes the file with these settings on every call instead of
	 * reusing bit; getFullResolutionImage clears it.
	 */
	public BitmapFactory.Options options;
	/**
	 * Cached result of getThumbnail, returned unchanged on later calls.
	 */
	public LuaImage thumbnail;
	/**
	 * Set by initByPath to the name of the file's parent directory.
	 */
	public String order;
	public long size;
	/**
	 * Result of the photo-library save, or null on failure; written by the worker and read by the
	 * waiting caller.
	 */
	public String tmpPath;
	/**
	 * Guarded by this object's monitor; the waiting caller loops on it, so a stray wakeup cannot
	 * end the wait early.
	 */
	private boolean saveDone;
	
	@Override
	public LuaTable toLuaTable() {
		LuaTable t=new LuaTable();
		t.map.put("creationDate", creationDate);
		t.map.put("modificationDate", modificationDate);
		t.map.put("height", height);
		t.map.put("width", width);
		return t;
	}
	/**
	 * 从 java 的 bitmap 对象 生成LuaImage 对象
	 * @param b
	 * @return
	 */
	public static LuaImage create(Bitmap b)
	{
		LuaImage img=new LuaImage();
		img.bit=b;
		// Dimensions come from the bitmap itself; path stays null.
		img.width=b.getWidth();
		img.height=b.getHeight();
		return img;
	}
	/**
	 * 从 path 创建 LuaImage
	 * @param path
	 * @return
	 */
	public static LuaImage create(String path)
	{
		return LuaImage.initByPath(path);
	}
	/**
	 * 根据LuaImage 的信息 获得 图像文件
	 * @return
	 */
	public File getImageFile()
	{
		return new File(path);
	}
	/**
	 * 从 路径初始化LuaImage
	 * @param path
	 * @return
	 */
	public static LuaImage initByPath(String path)
	{
		LuaImage li=new LuaImage();
		li.path=path;
			// A bounds-only decode allocates no pixels and only fills outWidth and outHeight.
			BitmapFactory.Options options = new BitmapFactory.Options(); 
		    options.inJustDecodeBounds = true; //只读取图片尺寸  
		    BitmapFactory.decodeFile(path, options);  
		    //原始尺寸  
		    li.height=options.outHeight;
		    li.width=options.outWidth;
		
		
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		options.inPurgeable = true;
		options.inInputShareable = true;
		File file =new File(path);
		li.fileNmae=file.getName();
		// The path needs a directory part, because getParentFile returns null for a bare file
		// name.
		li.order=file.getParentFile().getName();
		return li;
	}
	/**
	 * 打印 字符串消息
	 */
	@Override
	public String toString()
	{
		return "LuaImage [path=" + path + "]" + options;
	}
	
	/**
	 * 获得图片对象
	 * @return
	 */
	public Bitmap getImage()
	{
		// Options branch: decodes from a stream with the stored sampling; if decoding throws, bit
		// keeps its previous value.
		if (options != null)
		{
			options.inPurgeable = true;
			options.inInputShareable = true;

			try
			{
				// The stream decode needs inJustDecodeBounds to be false in options, or no pixels
				// come back; getThumbnail and the sampled branches clear it before this is
				// reached.
				InputStream is = new FileInputStream(new File(path));
				Rect r = new Rect();
				bit = BitmapFactory.decodeStream(is, r, options);
				is.close();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if (bit != null && !bit.isRecycled()) return bit;
			try
			{
				InputStream is = new FileInputStream(new File(path));
				// Reads the whole file into memory and decodes it at full resolution.
				byte[] data = IOUtils.toByteArray(is);
				bit = BitmapFactory.decodeByteArray(data, 0, data.length);
				is.close();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		// Null when there is no usable bitmap and decoding failed.
		return bit;
	}
	
	public void recycle()
	{
		// Drops the reference after freeing pixels, so the next getImage reloads from path.
		if (bit != null && !bit.isRecycled())
		{
			bit.recycle();
			bit = null;
		}
	}
	
	/**
	 * 获得缩略图
	 * @return
	 */
	public LuaImage getThumbnail()
	{
		if (thumbnail != null) return thumbnail;

		// No live bitmap: builds a lazy thumbnail that stores only sampling options; its pixels
		// come later from its own getImage.
		if (bit == null || bit.isRecycled())
		{
			thumbnail = new LuaImage();
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inJustDecodeBounds = true; //只读取图片尺寸  
			BitmapFactory.decodeFile(path, options);
			// 缩略图尺寸为屏幕宽度的1/6
			int requiredSize = CAPManager.getCurrentActivity().getResources().getDisplayMetrics().widthPixels / 6;
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			// 图片是否大于requiredSize
			int scale = 1;
			// Halves until either side would fall below requiredSize. Example: 1080-pixel screen
			// gives 180; a 4000x3000 image passes 2000x1500, 1000x750, 500x375, 250x187, then
			// stops at 125x93, so scale is 16.
			while (true)
			{
				width_tmp /= 2;
				height_tmp /= 2;
				if (width_tmp < requiredSize || height_tmp < requiredSize)
				{
					break;
				}
				scale *= 2;
			}
			thumbnail.options = new BitmapFactory.Options();
			thumbnail.options.inSampleSize = scale;
			thumbnail.path = path;
			thumbnail.options.inJustDecodeBounds = true; //只读取图片尺寸
			// With inSampleSize set, this bounds-only decode reports the sampled size, so the
			// thumbnail's width and height match what its getImage will produce.
			BitmapFactory.decodeFile(path, thumbnail.options);
			thumbnail.height = thumbnail.options.outHeight;
			thumbnail.width = thumbnail.options.outWidth;
			thumbnail.options.inPurgeable = true;
			thumbnail.options.inInputShareable = true;
			thumbnail.options.inJustDecodeBounds = false;
			// RGB_565 halves memory per pixel and drops alpha.
			thumbnail.options.inPreferredConfig = Bitmap.Config.RGB_565;
			thumbnail.fileNmae = fileNmae;
			thumbnail.order = order;
		}
		else
		{
			Resources res = CAPManager.getResources();
			// 缩略图尺寸为屏幕宽度的1/6
			int requiredSize = res.getDisplayMetrics().widthPixels / 6;
			// ThumbnailUtils.extractThumbnail center-crops to a square of requiredSize; the source
			// bitmap is then recycled, so this image reloads from path later.
			thumbnail = LuaImage.create(ThumbnailUtils.extractThumbnail(bit, requiredSize, requiredSize));
			recycle();
		}
		return thumbnail;
	}
	/**
	 * 获得全屏尺寸的图片  
	 * 大图先按屏幕短边2倍的尺寸采样解码<br>
	 * 再缩放到铺满屏幕
	 * 
	 * @return
	 */
	public LuaImage getFullScreenImage()
	{

		Resources res = CAPManager.getResources();

		int requiredSizeWidth = res.getDisplayMetrics().widthPixels;
		int requiredSizeHeight = res.getDisplayMetrics().heightPixels;
		LuaImage img = new LuaImage();
		img._id = _id;
		BitmapFactory.Options op = new BitmapFactory.Options(); 
	    op.inJustDecodeBounds = true; //只读取图片尺寸  
	    BitmapFactory.decodeFile(path, op);
		int width_tmp = op.outWidth;
		int height_tmp = op.outHeight;

		int scale = 1;
		Bitmap btp;
		// Threshold is twice the shorter screen side, for example 2160 on a 1080x1920 screen.
		int final_size = Math.min(requiredSizeWidth, requiredSizeHeight);
		double s = final_size;
		s *= 2;
		final_size = (int) s;
		// Small images, or those without a path, are scaled straight from the current bitmap.
		if (width_tmp < final_size || path==null)
		{
			btp = scaleImgFull(getImage(), requiredSizeWidth, requiredSizeHeight);
			img = LuaImage.create(btp);
			// Bitmap.createBitmap can return its source unchanged, so the source is recycled only
			// when a new bitmap was made.
			if (btp != bit) recycle();
		}
		else
		{
			// Example with threshold 2160: 4000x3000 becomes 2000x1500 at scale 2 and stops,
			// because 2000 is below 2160.
			while (width_tmp >= final_size && height_tmp >= final_size)
			{
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			op.inSampleSize = scale;
			// inJustDecodeBounds is still true here, so this reads only the sampled size; it is
			// cleared below so that img.getImage decodes pixels.
			BitmapFactory.decodeFile(path, op);

			img.options = op;
			op.inJustDecodeBounds = false;
			img.path = path;
			img.height = op.outHeight;
			img.width = op.outWidth;
			img.fileNmae = fileNmae;

			LuaImage result = LuaImage.create(scaleImgFull(img.getImage(), requiredSizeWidth, requiredSizeHeight));
			result.path = path;
			// Frees the sampled intermediate; the result keeps only the path.
			img.recycle();
			img = result;
		}
		
		return img;
	}
	
	
	
	
	
	protected Bitmap scaleImgFull(Bitmap bit, int new_width, int new_height)
	{

		int width = bit.getWidth();
		int height = bit.getHeight();
		float scaleWidth = ((float) new_width) / 1;
		float scaleHeight = (float) new_height / 1;

		Matrix matrix = new Matrix();
		// One uniform factor, the larger of the two ratios, keeps aspect and covers both targets.
		// Example: 2000x1500 to 1080x1920 uses 1.28, giving 2560x1920.
		float scale = Math.max(scaleWidth / width, scaleHeight / height);
		matrix.postScale(scale, scale);
		Bitmap b = Bitmap.createBitmap(bit, 0, 0, width, height, matrix, true);

		return b;
	}
	
	/**
	 * 获得完整分辨率的图片
	 * @return
	 */
	public LuaImage getFullResolutionImage()
	{
		// Dropping options and any sampled bitmap makes the next getImage read the file at full
		// size; this object itself is returned.
		if (options != null) bit = null;
		options=null;
	
		return this;
	}
	
	
	public String getBase64String()
	{
		Bitmap btm = this.getImage();
		if (btm == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 100 discards alpha; encodeBase64 yields a single unbroken line.
		btm.compress(Bitmap.CompressFormat.JPEG, 100, baos);try
		{
			String s = new String(Base64.encodeBase64(baos.toByteArray()));
			baos.close();
			return s;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	public String getBase64String(int quality)
	{
		Bitmap btm = this.getImage();
		if (btm == null) return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// quality uses the 0–100 JPEG scale.
		btm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		try
		{
			String s = new String(Base64.encodeBase64(baos.toByteArray()));
			baos.close();
			return s;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 获得PNG数据
	 * @return
	 */
	public byte[] getPNGData()
	{
		Bitmap btm = this.getImage();
		if(btm==null)return null;
		byte[] data;
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect.
			btm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			data = baos.toByteArray();
		}
		return data;
	}
	
	/**
	 * 获得JPEG数据
	 * @param quality
	 * @return
	 */
	public byte[] getJPEGData(float quality)
	{
		Bitmap btm = this.getImage();
		if(btm==null)return null;
		byte[] data;
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Maps 0.0–1.0 onto 0–100; 0.9 becomes 90.
			btm.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100.0f), baos);
			data = baos.toByteArray();
		}
		return data;
	}
	/**
	 * 获得JPEG数据
	 * @param q
	 * @return
	 */
	public LuaData _LUA_getJPEGData(float q)
	{
		return new LuaData(getJPEGData(q));
	}
	
	/**
	 * 获得PNG数据
	 * @return
	 */
	public LuaData _LUA_getPNGData()
	{
		return new LuaData(getPNGData());
	}
	
	/**
	 * 获得图片的尺寸
	 * @return
	 */
	public PackedArray getSize()
	{
		// Reports the recorded width and height fields, not those of a live bitmap.
		return new PackedArray(width,height);
	}
	/**
	 * 将图片缩放到指定尺寸
	 */
		public LuaImage scale(int new_width, int new_height) {
			LuaImage img = new LuaImage();
			img._id = _id;
			BitmapFactory.Options op = new BitmapFactory.Options(); 
		    op.inJustDecodeBounds = true; //只读取图片尺寸  
		    BitmapFactory.decodeFile(path, op);
		    int width_tmp = op.outWidth;
			int height_tmp = op.outHeight;
			
			int scale = 1;
			Bitmap btp;
			// Threshold is 1.2 times the smaller target side, for example 240 for a 300x200
			// target.
			int final_size = (int) (Math.min(new_width, new_height) * 1.2);
			if (width_tmp < final_size || path==null) {
				btp = scaleImg(getImage(), new_width, new_height);
				img = LuaImage.create(btp);
				if (btp != bit)
					recycle();
			} else {	
				// Example with 240: 1600x1200 halves to 800x600, 400x300, then 200x150, so scale
				// is 8 and scaleImg then resizes the decoded image to 300x200.
				while (width_tmp >= final_size && height_tmp >= final_size) {
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;}
				
				op.inSampleSize = scale;
				BitmapFactory.decodeFile(path, op);
				
				img.options = op;
				op.inJustDecodeBounds = false;
				img.path = path;
				img.height = op.outHeight;
				img.width = op.outWidth;
				img.fileNmae = fileNmae;
				LuaImage result = LuaImage.create(scaleImg(img.getImage(), new_width, new_height));
			      result.path = path;
			      img.recycle();
			      img = result;
			}
			
			 return img;}
		  
		  
		  
		  
		  
		protected Bitmap scaleImg(Bitmap bit, int new_width, int new_height) {
			
			int width = bit.getWidth();
			int height = bit.getHeight();
			// The two axes scale independently, so the output is exactly the requested size and
			// the aspect ratio may change.
			float scaleWidth = ((float) new_width) / width;
			float scaleHeight = (float) new_height / height;
                Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap b = Bitmap.createBitmap(bit, 0, 0, width, height, matrix,
					true);

			return b;
		} 
	/**
	 * 创建一个尺寸跟mask相同 但是颜色被mask中完全透明颜色擦除的图片
	 * @param mask
	 * @return
	 */
	public LuaImage mask(LuaImage mask)
	{
		Bitmap b=this.getImage();
		if(b==null)return null;
		Bitmap oldbm=mask.getImage();
		if(oldbm==null)return null;
		// Output takes the mask's size; this image is drawn at the origin unscaled, so anything
		// beyond the mask's bounds is cut off.
		Bitmap bmp= Bitmap.createBitmap(oldbm.getWidth(),oldbm.getHeight(), Bitmap.Config.ARGB_8888);
		
		Canvas canvas=new Canvas(bmp);
		
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN multiplies each already-drawn pixel's alpha by the mask's alpha, so areas where
		// the mask is fully transparent become fully transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		{
			canvas.drawBitmap(b, 0, 0, null);
			canvas.drawBitmap(oldbm, 0, 0, paint);
		}
		paint.setXfermode(null);
		LuaImage actual_result=new LuaImage();
		actual_result.bit=bmp;
		actual_result.width=oldbm.getWidth();
		actual_result.height=oldbm.getHeight();
		return actual_result;
	}
	/**
	 * 返回在图片区域内的一个镂空出来的图片<br>
	 * 类似摄影中的取景框一样<br>
	 * 
	 * @param tlx 左上角x
	 * @param tly 左上角y
	 * @param width
	 * @param height
	 * @return
	 */
	public LuaImage crop(int tlx,int tly,int width,int height)
	{
		 
		LuaImage res = new LuaImage();
		Bitmap bit=this.getImage();
    // Returns this same object, not null, when decoding fails or the rectangle runs past the
    // bitmap's right or bottom edge.
    if (bit == null) {
		return this;
	} else if (bit.getWidth() < tlx+width)
		return this;
	else if (bit.getHeight() < tly+height)
		return this;
	else {
			Bitmap cropped=Bitmap.createBitmap(bit, tlx, tly, width, height);
			res=LuaImage.create(cropped);
			// The source bitmap is freed after cropping; this image must reload from path to be
			// used again.
			recycle();
	return res;
	}
	}
	
	/**
	 * 将图片存盘到路径path<br>
	 * 这里要求用户提供特定的文件名<br>
	 * @param path
	 * @param fmt
	 * @return
	 */
	public boolean save(String path,String fmt)
	{
		// Tries to decode first, so the copy branch below runs only when decoding produced nothing
		// and no options are set.
		if(bit==null || bit.isRecycled())bit=getImage();
		if(bit==null&&options==null)
		{
			//just copy the files
			File orig=new File(this.path);
			if(!orig.exists())
			{
				return false;
			}else
			{
				try {
					// Copies the original bytes unchanged; fmt is ignored in this branch.
					FileUtils.copyFile(orig, new File(path));
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				
			}
		}
		else {
			if(path==null)return false;
			
			try {
				 // Only the exact lowercase "png" selects PNG; any other value, including null,
				 // writes JPEG at quality 90.
				 if("png".equals(fmt))
				{
					FileUtils.writeByteArrayToFile(new File(path), getPNGData());
				}else
				{
					FileUtils.writeByteArrayToFile(new File(path), getJPEGData(0.9f));
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}}
		return false;
	}
	
	public String _LUA_getPath()
	{
		return path;
	}
	
	
	public String getPath()
	{
		return path;
	}
	
	public int getHeight()
	{
		return height;
	}
	public int getWidth()
	{
		return width;
	}
	public String getFileName()
	{
		return fileNmae;
	}
	
	/**
	 * 将图片存盘到路径<br>
	 * @return 如果成功了 返回文件的路径 否则返回null
	 * @param path 所产生的路径和文件名
	 */
	public String writeToFile(String path)
	{
		if(path==null)return null;
		try {
			 // The extension is matched case-insensitively, so "photo.PNG" is written as PNG; any
			 // other name gets JPEG at quality 90.
			 if(path.toLowerCase(Locale.getDefault()).endsWith(".png"))
			{
				FileUtils.writeByteArrayToFile(new File(path), getPNGData());
			}else
			{
				FileUtils.writeByteArrayToFile(new File(path), getJPEGData(0.9f));
			}
			return path;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 保存到图片库 返回值为存盘后的文件路径 失败返回null
	 * 本函数会阻塞 直到存盘线程完成
	 * @return
	 */
	public String _COROUTINE_saveIntoPhotoLibrary() {
		return _COROUTINE_saveIntoPhotoLibrary(null);
	}

	public String _COROUTINE_saveIntoPhotoLibrary(final Object callback) {
		// Reset before the worker starts, so the wait below cannot pass on a flag left over from
		// an earlier save.
		saveDone = false;
		new Thread() {
			public void run() {
				new PermissionHelper().checkPermission(CAPManager.getCurrentActivity(), new PermissionHelper.PermissionHelperListener() {
					@Override
					public void getPermissionSuccess(int requestCode) {
						// Target is the public DCIM folder; if its path string is empty, the
						// configured image directory under the external storage root is used
						// instead.
						File file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
						File sdcardFile = Environment.getExternalStorageDirectory();
						// No decoded pixels and no options: copies the original file under its own
						// name instead of encoding.
						if (bit == null && options == null) {
							File originFile = new File(path);
							if (!originFile.exists()) {
								Log.e("save error", "no path " + path);
								tmpPath = null;
								// Signals from a separate thread that takes this object's monitor,
								// sets the flag and wakes the caller.
								new Thread() {
									public void run() {
										synchronized (LuaImage.this) {
											saveDone = true;
											LuaImage.this.notifyAll();
										}
									}
								}.start();
								return;
							}
							try {
								File destFile;
								if (TextUtils.isEmpty(file_path.getAbsolutePath())) {
									destFile = new File(sdcardFile.getAbsoluteFile() + "/" + CAPManager.getDefaultConfig().getImagesavedir() + "/" + originFile.getName());
								} else {
									destFile = new File(file_path.getAbsoluteFile() + "/" + originFile.getName());
								}
								FileUtils.copyFile(originFile, destFile);
								// Registers the new file with the media scanner; connect returns
								// at once and the scan runs in the client's callback.
								CConnectionClient client = new CConnectionClient(destFile.getAbsolutePath());
								MediaScannerConnection conn = new MediaScannerConnection(CAPManager.getCurrentActivity(), client);
								client.setConnection(conn);
								conn.connect();
								// Written before the signalling thread in finally is started, so
								// the woken caller reads this value.
								tmpPath = destFile.getAbsolutePath();
							} catch (Exception e) {
								e.printStackTrace();
								tmpPath = null;
							} finally {
								new Thread() {
									public void run() {
										synchronized (LuaImage.this) {
											saveDone = true;
											LuaImage.this.notifyAll();
										}
									}
								}.start();
							}
							return;
						}
						try {
							File fileTMP;
							if (TextUtils.isEmpty(file_path.getAbsolutePath())) {
								// createTempFile picks a unique name with the prefix "hydra" and
								// the suffix ".png", matching the PNG bytes written next.
								fileTMP = File.createTempFile("hydra", ".png", new File(sdcardFile.getAbsoluteFile() + "/" + CAPManager.getDefaultConfig().getImagesavedir() + "/"));
							} else {
								fileTMP = File.createTempFile("hydra", ".png", new File(file_path.getAbsoluteFile() + "/"));
							}
							FileUtils.writeByteArrayToFile(fileTMP, getPNGData());
							CConnectionClient client = new CConnectionClient(fileTMP.getAbsolutePath());
							MediaScannerConnection conn = new MediaScannerConnection(CAPManager.getCurrentActivity(), client);
							client.setConnection(conn);
							conn.connect();
							tmpPath = fileTMP.getAbsolutePath();
						} catch (Exception e) {
							e.printStackTrace();
							tmpPath = null;
						} finally {
							new Thread() {
								public void run() {
									synchronized (LuaImage.this) {
										saveDone = true;
										LuaImage.this.notifyAll();
									}
								}
							}.start();
						}
					}
					@Override
					public void getPermissionFail(int requestCode) {
						// Permission denied: signals directly with a null result.
						tmpPath = null;
						synchronized (LuaImage.this) {
							saveDone = true;
							LuaImage.this.notifyAll();
						}
					}
				}, PermissionHelper.STORAGE);
			}
		}.start();
		// Blocks until one of the listener paths sets saveDone; an interrupt ends the wait and
		// returns whatever tmpPath holds.
		synchronized (LuaImage.this) {
			try {
				while (!saveDone) wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A Lua callback receives true exactly when a saved path exists.
		if (callback instanceof LuaFunction)
			((LuaFunction) callback).executeWithoutReturnValue(tmpPath != null);
		return tmpPath;
	}
	
	/**
	 * Holds its connection so the scan can start once connected and the connection can be closed
	 * after the scan.
	 */
	public class CConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
		String path;
		MediaScannerConnection msc;
		public CConnectionClient(String path) {
			this.path = path;
		}

		public void setConnection(MediaScannerConnection msc) {
			this.msc = msc;
		}

		@Override
		public void onMediaScannerConnected() {
			// Passes a fixed MIME type of image/jpeg for every file it scans.
			msc.scanFile(path, "image/jpeg");
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Log.v(TAG, "scan completed");
			msc.disconnect();
		}

	}
	
	
	
	
}

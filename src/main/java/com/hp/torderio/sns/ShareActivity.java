/*
 * Lets the user review and send a share to whichever social services other code has set in the
 * static fields before starting this activity. The intent's extras give the text, an image path or
 * http URL, the title, type and url, and a friend-circle flag. A downloaded image is saved as a
 * PNG in the cache, so services that take a file path get one. WeChat shares as soon as its image
 * is ready and closes the screen. The other services share when the share button is tapped, each
 * reports by toast, and a success closes the screen.
 */
package com.hp.torderio.sns;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.eos.android.conf.CAPManager;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.image.ImageLoader;
import com.hp.eos.android.image.ImageLoader.BitmapCallBack;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.torderio.lib.R;
import com.torderio.china.eshowcase.phone.sns.SnsService.SnsCallback;
import com.weibo.sdk.android.WeiboException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONObject;

public class ShareActivity extends Activity {

	private EditText contentView;
	private ImageView imageView;
	private ImageView shareView;
	private String imagePath;
	private Bitmap showBitmap;
	/**
	 * Each is set by the caller before the activity starts, and a null field means that service is
	 * skipped. Several may be set at once, and each then shares on the same tap.
	 */
	public static SinaWeiBoService sinaWeiBoService;
	public static TencentWeiBoService tencentWeiBoService;
	public static WeiXinService weiXinService;
	public static QzoneService qzoneService;
	public static AppSandbox appSandbox;
	private ProgressDialog dialog;
	private ProgressDialog progressDialog;
	private TextView limit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.share_sent);
		final String content = getIntent().getExtras().getString("content");
		final String image = getIntent().getExtras().getString("image");
		final boolean isFriend = getIntent().getExtras().getBoolean("isFriendCircle");
		final String title = getIntent().getExtras().getString("title");
		final String type = getIntent().getExtras().getString("type");
		final String url = getIntent().getExtras().getString("url");
		limit = (TextView) findViewById(R.id.limit);
		// The counter starts at the incoming text's length even when it is over 140; the watcher
		// corrects it once setText below runs.
		if (content == null)
			limit.setText("");
		else
			limit.setText(content.length() + "/140");
		contentView = (EditText) findViewById(R.id.content);
		contentView.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;// 监听前的文本
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = contentView.getSelectionStart();
				selectionEnd = contentView.getSelectionEnd();
				// temp holds the text before the edit. Above 140 characters, the characters over the
				// limit are removed before the cursor (or from the start if there are too few there)
				// and the cursor is restored.
				if (temp.length() > 140) {
					// Example: with 145 characters and the cursor at 100, excess is 5 and end is
					// max(100, 5) = 100, so characters 95 to 99 are removed and the cursor lands
					// on 95. With the cursor at 2, end becomes 5 and the first five characters go.
					// setText below fires this watcher again, but the text is then within 140, so
					// the trimming stops.
					int excess = temp.length() - 140;
					int end = Math.max(selectionEnd, excess);
					s.delete(end - excess, end);
					int tempSelection = end - excess;
					contentView.setText(s);
					contentView.setSelection(tempSelection);
				}
				limit.setText(contentView.getText().toString().length() + "/" + 140);
			}
		});
		// Set after the watcher is attached, so incoming text longer than 140 is trimmed and the
		// counter updated at once.
		contentView.setText(content);
		imageView = (ImageView) findViewById(R.id.image);
		if (image != null) {
			dialog = new ProgressDialog(this);
			dialog.setMessage("等待中...");
			dialog.show();
			if (image.startsWith("http")) {
				// The bitmap is handled through imageView.post, so views, fields and the dialog
				// are updated on the UI thread.
				ImageLoader.loadBitmap(image, RuntimeContext.getContext().getCacheDir(), new BitmapCallBack() {
					@Override
					public void onLoaded(final Bitmap bitmap) {
						imageView.post(new Runnable() {
							public void run() {
								// The file is named by the current time in milliseconds and filled
								// with a full-quality PNG, and its path becomes imagePath, which
								// Sina Weibo is given. If the file can't be opened, the bitmap is
								// neither shown nor kept, yet the dialog still closes and WeChat
								// still shares, without an image.
								File file = new File(getCacheDir(), System.currentTimeMillis() + "");
								try {
									OutputStream out = new FileOutputStream(file);
									bitmap.compress(CompressFormat.PNG, 100, out);
									imagePath = file.getAbsolutePath();
									imageView.setImageBitmap(bitmap);
									showBitmap = bitmap;
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								dialog.dismiss();
								if (weiXinService != null) {
									shareToWeiXin(title, content, type, url, isFriend);
								}
							}
						});
					}
				}, CAPManager.getLastGlobalSandbox());
			} else {
				File file = new File(image);
				// A local path is used only when the file exists; otherwise imagePath and
				// showBitmap stay null.
				if (file.exists()) {
					imagePath = image;
					showBitmap = BitmapFactory.decodeFile(imagePath);
					imageView.setImageBitmap(showBitmap);
					dialog.dismiss();
				}
			}
			// WeChat shares at once, without showing the editor. Type "text" drops the image and
			// "image" drops the text. A downloaded image is shared once it has loaded.
			if (weiXinService != null && !image.startsWith("http")) {
				shareToWeiXin(title, content, type, url, isFriend);
			}
		} else if (weiXinService != null) {
			shareToWeiXin(title, content, type, url, isFriend);
		}
		shareView = (ImageView) findViewById(R.id.share);
		shareView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are read again from the intent and the editor at tap time, so Tencent and
				// Sina get the edited text. The "$sn" value from the global sandbox selects whose
				// stored token is used.
				final String sn = GlobalSandbox.sandbox().get("$sn").toString();
				String title = getIntent().getExtras().getString("title");
				String type = getIntent().getExtras().getString("type");
				String url = getIntent().getExtras().getString("url");
				String content = contentView.getText().toString();
				boolean isFriend = getIntent().getExtras().getBoolean("isFriendCircle");
				// Tencent Weibo starts only with a loaded bitmap, even though type "text" then
				// drops it and sends text only.
				if (tencentWeiBoService != null && showBitmap != null) {
					// progressDialog is created further down in onCreate, which finishes before
					// any tap can reach this listener.
					progressDialog.show();
					if (type != null && type.equalsIgnoreCase("text")) {
						showBitmap = null;
					}
					tencentWeiBoService.publicTextAndImage(sn, content, showBitmap, new SnsCallback() {
						@Override
						public void success(Object result) {
							RuntimeContext.runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(RuntimeContext.getRootActivity(), "成功分享到腾讯微博！", Toast.LENGTH_SHORT)
											.show();
									ShareActivity.this.finish();
								}
							});
						}

						@Override
						public void fail(final Object data) {
							// A failure leaves the screen open so the user can try again.
							RuntimeContext.runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Toast toast = Toast.makeText(RuntimeContext.getRootActivity(),
											"分享失败:" + (data != null ? data.toString() : ""), Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}
					});
				}
				if (sinaWeiBoService != null) {
					progressDialog.show();
					if (type != null && type.equalsIgnoreCase("text")) {
						imagePath = null;
					}
					sinaWeiBoService.publicTextAndImage(sn, content, imagePath, new SnsCallback() {
						@Override
						public void success(Object result) {
							RuntimeContext.runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									Toast.makeText(RuntimeContext.getRootActivity(), "成功分享到新浪微博！", Toast.LENGTH_SHORT)
											.show();
									ShareActivity.this.finish();
								}
							});
						}

						@Override
						public void fail(final Object data) {
							RuntimeContext.runOnUiThread(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									String errorMessage = null;
									// The failure is read as a WeiboException whose message is a
									// JSON body. Error_code 20019 gets the repeated-content
									// message and other codes show the body's "error" text. Any
									// cast, parse or missing-key failure falls back to the
									// network-timeout message.
									try {
										WeiboException ex = (WeiboException) data;
										errorMessage = ex.getMessage();
										JSONObject json = new JSONObject(errorMessage);
										Map errorMap = JSONUtil.toHashMap(json);
										String errorCode = errorMap.get("error_code").toString();
										if (errorCode.equals("20019")) {
											errorMessage = "请不要在短时间内分享相同的内容！";
										} else {
											errorMessage = errorMap.get("error").toString();
										}
									} catch (Exception e) {
										errorMessage = "网络连接超时，请稍候重试！";
										e.printStackTrace();
									} finally {
										// The toast is shown on every path, after errorMessage has
										// been set by one of the branches above.
										Toast.makeText(RuntimeContext.getRootActivity(), "分享失败:" + errorMessage,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
				}
				if (qzoneService != null) {
					// Qzone gets ShareWidget.url as its link, the edited text as its title and the
					// original image extra, which may be an http URL, rather than the cached file.
					// No progress dialog is shown for this share.
					qzoneService.publishTextAndImage(ShareWidget.url, content, image, new SnsCallback() {

						@Override
						public void success(Object data) {
							RuntimeContext.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(RuntimeContext.getRootActivity(), "成功分享到qq空间！", Toast.LENGTH_SHORT)
											.show();
									ShareActivity.this.finish();
								}
							});
						}

						@Override
						public void fail(final Object data) {
							RuntimeContext.runOnUiThread(new Runnable() {
								public void run() {
									// A "-106" code from QzoneService becomes the repeated-content
									// message; other failures show the object's text.
									String info = data.toString();
									if (info.equals("-106")) {
										info = "请不要在短时间内分享相同的内容！";
									}
									Toast toast = Toast.makeText(RuntimeContext.getContext(), info, Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							});
						}
					});
				}
			}
		});
		// It cannot be cancelled, so it stays up until a success or failure callback dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("分享中...");
		if (weiXinService != null) {
			// WeChat never uses the editor, so the text box and counter are hidden.
			contentView.setVisibility(View.GONE);
			limit.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the screen without sharing.
	 */
	public void back(View view) {
		this.finish();
	}

	private void shareToWeiXin(String title, String content, String type, String url, boolean isFriend) {
		if (type != null && type.equalsIgnoreCase("text")) {
			showBitmap = null;
		} else if (type != null && type.equalsIgnoreCase("image")) {
			content = null;
		}
		// showBitmap is null here for type "text" and also when the image was missing or could not
		// be saved.
		weiXinService.publishTextAndImage(title, content, showBitmap, url, isFriend);
		// Closing right after the hand-off means WeChat users never see the editor; onDestroy then
		// clears weiXinService and recycles showBitmap.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the statics makes each launch start with no services, so the caller must set
		// them again before starting this activity.
		sinaWeiBoService = null;
		tencentWeiBoService = null;
		weiXinService = null;
		qzoneService = null;
		appSandbox = null;
		// The bitmap is recycled only if it has not been recycled already.
		if (showBitmap != null) {
			if (!showBitmap.isRecycled()) {
				showBitmap.recycle();
			}
		}
	}
}

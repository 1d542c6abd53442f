/*
 * Builds the UI for one video overlay: a TextureView surface, cover, decoration and first-frame
 * images, a start/pause button, a full-screen toggle, a seek bar and a time label. It receives
 * local broadcasts under the overlay id to switch between playing, paused and stopped visuals and
 * to resize for orientation changes. As the TextureView's listener it connects a MediaPlayer to
 * the surface once both the player and the texture exist. The player comes either from
 * MediaPlaybackManager through attachPlayer or from setPlayer. surfaceReady, surfaceAttached and
 * resumeOnSurface track the texture's lifetime so that a Surface is set once per texture and
 * playback is paused and resumed when the texture is destroyed and recreated. release() must be
 * called to clear the bitmaps and unregister the receiver.
 */
package com.zallato.reader.view.book.common;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zallato.reader.util.ReaderContext;
import com.zallato.reader.util.ResourceHelper;
import com.zallato.reader.view.book.overlay.VideoHost;
import com.zallato.reader.view.book.overlay.VideoOverlay;
import com.zallato.reader.view.book.model.MediaState;
import com.zallato.reader.view.book.model.QPMediaMessage;
import com.zallato.reader.view.book.model.ScreenState;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class QPVideoControlBar extends BroadcastReceiver implements TextureView.SurfaceTextureListener
{
	public ProgressBar loadingBar;
	
	ToggleButton fullScreenButton;
	private ImageView decorationImage;
	ImageView coverImage;
	private Button startPauseButton;
	private TextureView textureView;
	RelativeLayout controllerLayout;
	// duration of video
	long duration = 0;
	
	/**
	 * Compared by exact string with "landspace" and "portrait"; onReceive writes these same
	 * spellings, so they must stay identical.
	 */
	String screenOrientation = "portrait";
	// flag indicates if video has cover image
	boolean hasCover = false;
	
	ImageView firstFrameView;
	RelativeLayout rootView;
	
	Context context;
	MediaPlayer player;
	
	boolean hidden;
	
	// flag indicates current screen state
	boolean fullScreen;
	
	VideoHost config;
	Handler handler = new UiHandler(this);
	
	View.OnClickListener clickListener = new VideoClickListener(this);
	View.OnTouchListener touchListener = new VideoTouchListener(this); 
	SeekBar.OnSeekBarChangeListener seekBarListener = new VideoSeekListener(this);
	
	ScaleGestureDetector scaleDetector; 
	
	/**
	 * Set by startTimer and cleared by stopTimer, resetControls and texture destruction.
	 */
	boolean timerRunning = false;
	
	public Handler progressHandler = new VideoProgressHandler(this);
	/**
	 * True between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; the player is
	 * connected only while it is true.
	 */
	private boolean surfaceReady;
	/**
	 * True once the player has been given a Surface for the current texture; it prevents a second
	 * Surface being set and is cleared on STOP and on texture destruction.
	 */
	private boolean surfaceAttached = false;
	/**
	 * Records whether the player was playing when the texture was destroyed, so the next available
	 * texture can restart it.
	 */
	private boolean resumeOnSurface = false;
	AlertDialog dialog;
	
	float touchStartX;
	float touchStartY;
	float touchLastX;
	float touchLastY;
	float touchSlop; 
	Bitmap frameBitmap;
	VideoOverlay overlay;
	private ToggleButton playButton;
	SeekBar progressBar;
	TextView progressText;
	boolean hasFirstFrame;
	
	public QPVideoControlBar(Context context, VideoHost configParams)
	{
		this.context = context;
		this.config = configParams;
		overlay = (VideoOverlay) configParams.overlay;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Resolved by name at runtime, so the string must match the layout resource name exactly.
		int layoutId = ResourceHelper.getLayoutId(context, "video_controlle_bar_layout");
		rootView = (RelativeLayout) inflater.inflate(layoutId, null);
		initViews();
		// Registered under the overlay id as action; release() unregisters it.
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(overlay.info.id));
		final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
	}
	
	private void initViews()
	{
		firstFrameView = (ImageView) rootView.findViewById(ResourceHelper.getViewId(context, "media_firstFrameImage"));
		playButton = (ToggleButton) rootView.findViewById(ResourceHelper.getViewId(context, "start_media_btn"));
		progressBar = (SeekBar) rootView.findViewById(ResourceHelper.getViewId(context, "media_progress"));
		progressText = (TextView) rootView.findViewById(ResourceHelper.getViewId(context, "media_progress_text"));
		fullScreenButton = (ToggleButton) rootView.findViewById(ResourceHelper.getViewId(context, "media_full_screen_btn"));
		coverImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId(context, "media_coverImage"));
		decorationImage = (ImageView) rootView.findViewById(ResourceHelper.getViewId(context, "media_decorationImage"));
		startPauseButton = (Button) rootView.findViewById(ResourceHelper.getViewId(context, "media_start_pause_flag"));
		textureView = (TextureView) rootView.findViewById(ResourceHelper.getViewId(context, "media_content"));
		controllerLayout = (RelativeLayout) rootView.findViewById(ResourceHelper.getViewId(context, "media_controller_layout"));
		textureView.setSurfaceTextureListener(this);
		// init loading bar
		loadingBar = (ProgressBar) rootView.findViewById(ResourceHelper.getViewId(context, "media_loading_progress"));
		loadingBar.setVisibility(View.GONE);
		
		// bind click listener
		startPauseButton.setOnClickListener(clickListener);
		fullScreenButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		progressBar.setOnSeekBarChangeListener(seekBarListener);
		
		if (overlay.hideStartButton)
		{
			startPauseButton.setVisibility(View.GONE);
		}
		// With a cover, the cover is shown and the first-frame view hidden; without one, the
		// first-frame view is shown instead.
		if (overlay.coverPath != null && !overlay.coverPath.isEmpty())
		{
			coverImage.setImageBitmap(BitmapLoader.loadScaled(overlay.coverPath, overlay.info.getWidth() * config.layout.scale, overlay.info.getWidth() * config.layout.scale));
			firstFrameView.setVisibility(View.GONE);
			hasCover = true;
		}
		else 
		{
			hasCover = false;
			firstFrameView.setVisibility(View.VISIBLE);
		}
		if (overlay.decorationPath != null && !overlay.decorationPath.isEmpty())
		{
			decorationImage.setImageBitmap(BitmapLoader.loadScaled(overlay.decorationPath, overlay.info.getWidth() * config.layout.scale, overlay.info.getWidth() * config.layout.scale));
		}
		scaleDetector = new ScaleGestureDetector(context, new ZoomListener(config));
		if (!overlay.showController)
		{
			controllerLayout.setVisibility(View.GONE);
		}
		rootView.setLongClickable(true);
		rootView.setOnTouchListener(touchListener);
		scaleDetector = new ScaleGestureDetector(context, new ZoomListener(config));
		startFrameLoader();
	}
	
	private void startFrameLoader()
	{
		// FrameLoader runs on its own new thread, not on the caller's.
		new Thread(new FrameLoader(this)).start();
	}
	
	
	
	final void bindMediaListeners()
	{
		// With no player yet, no listeners are bound; attachPlayer calls this again after each
		// fetch.
		if (player != null)
		{
			player.setOnBufferingUpdateListener(new BufferingListener(this));
			player.setOnSeekCompleteListener(new SeekCompleteListener(this));
		}
	}
	
	/**
	 * format duration number to readable text format
	 */
	public String formatTime(int time)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		String result = sdf.format(time);
		String totalLength = sdf.format(duration);
		return result + "/" + totalLength; 
	}
	
	public void attachPlayer()
	{
		// The player is stored even when the surface is not ready; in that case
		// onSurfaceTextureAvailable connects it later, but only if the manager reports this
		// overlay as active.
		player = MediaPlaybackManager.getInstance().getPlayer(this.overlay, MediaPlaySource.CONTROLLER_PLAY);
		bindMediaListeners();
		if (player != null && surfaceReady)
		{
			if (fullScreen)
			{
				// In full screen an orientation string other than the two known values leaves the
				// view size as it was.
				if (screenOrientation.equals("landspace"))
				{
					resizeForOrientation(player, true);
				}
				else if (screenOrientation.equals("portrait"))
				{
					resizeForOrientation(player, false);
				}
			}
			else 
			{
				resizeVideo(player);
			}
			// Only the first call for a given texture creates a Surface; later calls only resize.
			if (!surfaceAttached)
			{
				Surface surface = new Surface(textureView.getSurfaceTexture());
				player.setSurface(surface);
				surface.release();
				surfaceAttached = true;
			}
		}
	}
	/**
	 * set the video player, resize the video surface and attach the player to it
	 * @param player	MediaPlayer to play the video
	 */
	public void setPlayer(MediaPlayer player)
	{
		// Same sizing and surface steps as attachPlayer, but the player is given directly and no
		// buffering or seek listeners are bound.
		this.player = player;
		if (player != null && surfaceReady)
		{
			if (fullScreen)
			{
				if (screenOrientation.equals("landspace"))
				{
					resizeForOrientation(player, true);
				}
				else if (screenOrientation.equals("portrait"))
				{
					resizeForOrientation(player, false);
				}
			}
			else 
			{
				resizeVideo(player);
			}
			if (!surfaceAttached)
			{
				Surface surface = new Surface(textureView.getSurfaceTexture());
				this.player.setSurface(surface);
				surface.release();
				surfaceAttached = true;
			}
		}
	}
	
	/**
	 * resize the video surface view to fit the full reader size
	 */
	public  void resizeForOrientation(MediaPlayer player, boolean fullWidth)
	{
		ViewGroup.LayoutParams params = textureView.getLayoutParams();
		float videoWidth = player.getVideoWidth();
		float videoHeight = player.getVideoHeight();
		float ratio = 0.0f;
		// Fits the video into the reader size while keeping its aspect ratio: a 1280x720 video in
		// a 1024x768 reader gives min(0.8, 1.0667) = 0.8, so the view is 1024x576.
		float scaleX = ReaderContext.getInstance().width/videoWidth;
		float scaleY = ReaderContext.getInstance().height/videoHeight;
		ratio = Math.min(scaleX, scaleY);
		params.width = (int) (videoWidth * ratio); 
		params.height = (int) (videoHeight * ratio);
		textureView.setLayoutParams(params);
	}
	
	/**
	 * start timer for video progress display
	 */
	public void startTimer()
	{
		timerRunning = true;
		// The Handler uses the calling thread's Looper, so this must run on a thread that has one.
		Handler handler = new Handler();
		handler.post(new TimerRunnable(this, handler));
	}
	
	
	/**
	 * resize the video surface view to fit the overlay area, or the full reader size in full screen
	 */
	public void resizeVideo(MediaPlayer player)
	{
		ViewGroup.LayoutParams params = textureView.getLayoutParams();
		float videoWidth = player.getVideoWidth();
		float videoHeight = player.getVideoHeight();
		float ratio = 0.0f;
		float rootWidth = 0.0f;
		float rootHeight = 0.0f;
		if (fullScreen)
		{
			rootWidth = ReaderContext.getInstance().width;
			rootHeight = ReaderContext.getInstance().height;
		}
		else 
		{
			// Outside full screen the overlay box is scaled by the zoom scale when a zoom exists,
			// otherwise by the layout scale.
			float maxSide = 0.0f;
			if (config.overlay.zoom != null)
			{
				maxSide = config.overlay.zoom.scale;
			}
			else
			{
				maxSide = config.layout.scale;
			}
			// The controller bar's height is taken off the available height when the bar is shown,
			// so the video does not sit under it.
			if (overlay.showController)
			{
				rootHeight = (float) config.overlay.scaleSize(config.overlay.info.getHeight(), maxSide) - context.getResources().getDimension(ResourceHelper.getDimenId(context, "video_controll_bar_height"));
			}
			else
			{
				rootHeight = (float) config.overlay.scaleSize(config.overlay.info.getHeight(), maxSide);
			}
			rootWidth = (float) config.overlay.scaleSize(config.overlay.info.getWidth(), maxSide);
		}
		float scaleX = rootWidth/videoWidth;
		float scaleY = rootHeight/videoHeight;
		// Example: a box of 400x300 minus a 40 px bar leaves 400x260; a 640x480 video gives
		// min(0.625, 0.5417), so the view is 346x260.
		ratio = Math.min(scaleX, scaleY);
		params.width = (int) (videoWidth * ratio); 
		params.height = (int) (videoHeight * ratio);
		textureView.setLayoutParams(params);
	}
	
	public void showControls()
	{
		// Showing and hiding run as posted tasks on the calling thread's Handler, not
		// synchronously.
		Handler handler = new Handler();
		handler.post(new ShowTask(this));
	}
	
	public void hideControls()
	{
		Handler handler = new Handler();
		handler.post(new HideTask(this));
	}
	
	public void stopTimer()
	{
		timerRunning = false;
	}
	
	public RelativeLayout getView()
	{
		return rootView;
	}
	
	public void resetControls()
	{
		playButton.setChecked(false);
		// Unlike the STOP branch of onReceive, this shows the plain time with no "/total" part.
		progressText.setText("00:00:00");
		progressBar.setProgress(0);
		stopTimer();
	}
	
	public void release()
	{
		// Bitmaps are detached from the image views before the receiver is unregistered.
		if (coverImage != null)
		coverImage.setImageBitmap(null);
		if (decorationImage != null)
		decorationImage.setImageBitmap(null);
		if (firstFrameView != null)
		firstFrameView.setImageBitmap(null);
		
		resetControls();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals(overlay.info.id))
		{
			QPMediaMessage message = (QPMediaMessage) intent.getSerializableExtra("overlayInfo");
			// Both the action and the payload's overlay id and page number must match before any
			// control changes.
			if (overlay.info.id.equals(message.overlayId) && overlay.info.getPage().getPageNumber() == message.pageNum)
			{
				if (message.playState == MediaState.PLAYING)
				{
					playButton.setChecked(true);
					Handler delayHandler = new Handler();
					// The DelayedShowTask runs 700 ms after the PLAYING message arrives.
					delayHandler.postDelayed(new DelayedShowTask(this), 700);
					startPauseButton.setVisibility(View.GONE);
					startTimer();
				}
				else if (message.playState == MediaState.PAUSE)
				{
					loadingBar.setVisibility(View.GONE);
					playButton.setChecked(false);
					if (overlay.hideStartButton)
					{
						startPauseButton.setVisibility(View.GONE);
					}
					else 
					{
						startPauseButton.setVisibility(View.VISIBLE);
						startPauseButton.bringToFront();
					}
					firstFrameView.setVisibility(View.GONE);
					stopTimer();
				}
				else if (message.playState == MediaState.STOP)
				{
					loadingBar.setVisibility(View.GONE);
					playButton.setChecked(false);
					progressBar.setProgress(0);
					progressText.setText(formatTime(0));
					// STOP shows the first-frame view again; the cover is restored only outside
					// full screen.
					firstFrameView.setVisibility(View.VISIBLE);
					if (overlay.hideStartButton)
					{
						startPauseButton.setVisibility(View.GONE);
					}
					else 
					{
						startPauseButton.setVisibility(View.VISIBLE);
						startPauseButton.bringToFront();
					}
					if (!fullScreen)
					{
						coverImage.setVisibility(View.VISIBLE);
					}
					stopTimer();
					// Forgetting the player and clearing surfaceAttached means the next player
					// gets a fresh Surface.
					player = null;
					surfaceAttached = false;
				}
				// The screen state is handled after the play state on every matching message; with
				// no player only the orientation string changes, and any other state resizes to
				// the overlay area without touching the orientation string.
				if (message.screenState == ScreenState.LANDSCAPE)
				{
					if (player != null)
					{
						resizeForOrientation(player, true);
					}
					screenOrientation = "landspace";
				}
				else if(message.screenState == ScreenState.PORTRAIT)
				{
					if (player != null)
					{
						resizeForOrientation(player, false);
					}
					screenOrientation = "portrait";
				}
				else 
				{
					if (player != null)
					{
						resizeVideo(player);
					}
				}
			}
		}
	}



	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, 
			int width,
			int height)
	{
		surfaceReady = true;
		// The texture is connected only when the manager reports this overlay as active; unlike
		// attachPlayer, this sets a Surface without checking surfaceAttached.
		if (player != null &&  MediaPlaybackManager.getInstance().isActive(this.overlay.info))
		{
			if (fullScreen)
			{
				if (screenOrientation.equals("landspace"))
				{
					resizeForOrientation(player, true);
				}
				else if (screenOrientation.equals("portrait"))
				{
					resizeForOrientation(player, false);
				}
			}
			else 
			{
				resizeVideo(player);
			}
			Surface surf = new Surface(surface);
			player.setSurface(surf);
			surfaceAttached = true;
			// Playback resumes once the new surface is attached, only if it was playing when the
			// texture was destroyed.
			if (resumeOnSurface)
			{
				player.start();
			}
			// The flag is cleared after use so a later texture does not restart playback by
			// itself.
			resumeOnSurface = false;
			surf.release();
		}
		// In full screen the decoration image is hidden each time a texture becomes available.
		if (fullScreen)
		{
			decorationImage.setVisibility(View.GONE);
		}
	}



	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		surfaceReady = false;
		surfaceAttached = false;
		// Flags are reset first so a texture destroyed without an active player does not carry
		// over an old resume request.
		resumeOnSurface = false;
		if (player != null &&  MediaPlaybackManager.getInstance().isActive(this.overlay.info))
		{
			// Playback state is saved before pausing so onSurfaceTextureAvailable can restart it
			// on the new texture.
			resumeOnSurface = player.isPlaying();
			player.pause();
			player.setDisplay(null);
			surface.release();
		}
		// The progress timer stops on every destruction, whether or not a player was attached.
		stopTimer();
		return false;
	}



	/**
	 * Size changes are ignored; the view is sized only by resizeVideo and resizeForOrientation.
	 */
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
		
	}



	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
		
	}
}

/*
 * Shows one video full screen. onCreate reads a parameter map from the launching intent and builds
 * a VideoInfo from it. It inflates the layout, hands this activity to a VideoControllerView as its
 * playback control, and picks the local file or the remote URL as the data source. Preparation
 * starts only in surfaceCreated; onPrepared then starts playback and adds touch listeners that
 * bring the controls back. View sizes are scaled once, from the measured view size, on the first
 * gain of window focus. The player is released on pause and on destroy, and isFinish makes a late
 * onPrepared release the player instead of starting it.
 */
package com.torderio.china.eshowcase.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.ESRegistry;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;
import com.torderio.china.eshowcase.phone.service.GenericDownloadInfo;
import com.torderio.china.eshowcase.phone.service.GenericDownloadService;
import com.torderio.china.eshowcase.phone.view.VideoControllerView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

public class MediaPlayerActivity extends Activity implements 
	SurfaceHolder.Callback, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, 
	VideoControllerView.MediaPlayerControl {

	private static final String TAG = MediaPlayer.class.getName();
	
	private FrameLayout videoView;
	private Button goCheckVideoBtnView ;
	private View m_busyView;
    SurfaceView videoSurface;
    MediaPlayer player;
    private VideoControllerView controller;
    private FrameLayout navBar;
    private Button mGobackButton;

    /**
     * Built once in onCreate; its flags decide which guide and download views are shown, and its
     * paths pick the data source.
     */
    VideoInfo videoInfo;
    
    /**
     * Set only in finish(); onPrepared reads it so that a preparation that completes after the
     * activity began finishing releases the player instead of playing.
     */
    public boolean isFinish = false;
    
    /**
     * Copied from videoInfo.doUpdate; in onWindowFocusChanged it selects the update tip drawable
     * and its size, and makes the check button visible.
     */
    private boolean videoCanUpdate;
    
    /**
     * Guards onWindowFocusChanged so the scaling runs only on the first focus gain, when the views
     * already have their measured sizes.
     */
    private boolean uiAdjusted;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        videoCanUpdate = false;
        uiAdjusted = false;

        Intent myIntent = getIntent();
        Serializable params = myIntent.getSerializableExtra("param");
        Map<String, Object> values;
        
        // The "param" extra may arrive either as a JSON string or as a ready map; a string is
        // parsed into a map first.
        if(params.getClass().equals(String.class)) {
            values = JSONUtil.toHashMap((String) params);
        }else {
            values = (Map<String, Object>) params;
        }
        
        // When the map wraps the real values under a nested "param" key, that value's text is
        // parsed as JSON and replaces the outer map.
        Object param = values.get("param");
        if (param != null) {
        	values = JSONUtil.toHashMap(param.toString());
        }

		Log.d(TAG, "canDownload:" + values.get("canDownload"));

        videoInfo = new VideoInfo(values);
        
        videoCanUpdate = videoInfo.doUpdate;

		Log.d(TAG, "canDownloadss:" + videoInfo.canDownload);
    	
    	// Window features must be requested before setContentView, so these two calls stay ahead
    	// of inflating the layout.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        videoView = (FrameLayout) inflate.inflate(R.layout.video_player_widget, null);
		setContentView(videoView);
		
		m_busyView = videoView.findViewById(R.id.bufferingBar);
		
		videoSurface = (SurfaceView) videoView.findViewById(R.id.videoSurface);
		SurfaceHolder videoHolder = videoSurface.getHolder();
		// Registering this activity as the surface callback is what later triggers preparation in
		// surfaceCreated.
		videoHolder.addCallback(this);
		
		goCheckVideoBtnView = (Button) videoView.findViewById(R.id.goCheckVideoBtn);
		goCheckVideoBtnView.setVisibility(View.INVISIBLE);
		goCheckVideoBtnView.requestFocus();
		// Closes the player, records "MediaPlayer" as $jumpFrom in the global sandbox, then runs
		// two script strings in the page sandbox of BookShelf_phone / index.
		goCheckVideoBtnView.setOnClickListener( new View.OnClickListener() {
    			public void onClick(View v) {
    				finish();
    				GlobalSandbox.sandbox().put("$jumpFrom", "MediaPlayer");
                    PageSandbox psb = GlobalSandbox.sandbox().getPageSandbox("BookShelf_phone", "index");
                    OSUtils.executeDirect("navigation.buttonClick(2) if myvideos.videoPageCreated then myvideos.refreshOfflineTab() else myvideos.getG(_G) myvideos.onCall() end", psb);
                    OSUtils.executeDirect("local apps = require \"framework.apps\" apps.pop(\"BookShelf_phone\")", psb);
    			}
		});
		
	    player = new MediaPlayer();
        
        // The controller is given the check button and the nav bar so it can change their
        // visibility itself, and is anchored on the surface container.
        controller = new VideoControllerView(MediaPlayerActivity.this, videoInfo);
        controller.mCheckDownloadBtn = goCheckVideoBtnView;
        controller.setLayoutParams(
        		new FrameLayout.LayoutParams(
        				FrameLayout.LayoutParams.MATCH_PARENT,
        				FrameLayout.LayoutParams.MATCH_PARENT));
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) videoView.findViewById(R.id.videoSurfaceContainer));
        
        navBar = (FrameLayout) videoView.findViewById(R.id.navBar);
        controller.mNavBar = navBar;
        
        mGobackButton = (Button) navBar.findViewById(R.id.goBackBtn);
        if (mGobackButton != null) {
        	mGobackButton.requestFocus();
    		mGobackButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				MediaPlayerActivity.this.finish();
    			}
    		});
        }
        
        TextView titleView = (TextView) videoView.findViewById(R.id.title);
        titleView.setText(videoInfo.movieTitle);
        
        
        GenericDownloadInfo dinfo = null;
        // A download record is looked up only when a VideoId was supplied. If one exists, the
        // guide tips are hidden; otherwise the controller hides its download area.
        if (videoInfo.infoId != null) {
	     	GenericDownloadService downloadService = (GenericDownloadService) ESRegistry.getInstance().getService("genericdownload");
	     	dinfo = downloadService.query(videoInfo.infoId);
        }
        if (dinfo != null) {
        	hideTipsArea();
        } else {
        	controller.hideDownloadAreaView();
        }
        
        // When downloading is disallowed, the guide image, its text and the check button are
        // removed from layout with GONE rather than only hidden.
        if (!videoInfo.canDownload) {
            View  userGuideView = m_busyView.findViewById(R.id.userGuideView);
            if (userGuideView != null) {
                userGuideView.setVisibility(View.GONE);
            }
            View  userGuideTextView = m_busyView.findViewById(R.id.userGuideTextView);
            if (userGuideTextView != null) {
                userGuideTextView.setVisibility(View.GONE);
            }
            View  goCheckVideoBtn = findViewById(R.id.goCheckVideoBtn);
            if (goCheckVideoBtn != null) {
                goCheckVideoBtn.setVisibility(View.GONE);
            }
        }

        
        // Raises the buffering overlay and the nav bar above the video surface so they stay
        // visible and touchable.
        m_busyView.bringToFront();
        navBar.bringToFront();

		try {

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Prefers the local file when it exists. Any exception on the file route falls back to
            // the URL. Exceptions from the fallback reach the outer catches, which print the trace
            // and skip setting the listeners.
            try {
            	File f = new File(videoInfo.filePath);
            	if (f.exists()) {
            		player.setDataSource(videoInfo.filePath);
            	} else {
            		player.setDataSource(this, Uri.parse(videoInfo.movieUrl));
            	}
            } catch(Exception e) {
            	player.setDataSource(this, Uri.parse(videoInfo.movieUrl));
            }
            player.setOnPreparedListener(this);
            player.setOnInfoListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	  @Override
	  protected void onPause(){
	     // Releasing here means the player does not survive leaving the screen; the control
	     // methods below check for null and become no-ops afterwards.
	     releaseResoures();
	     super.onPause();
	  }
	
	  @Override
	  public void onStop(){
		  super.onStop();		  
	  }
	  
	  /**
	   * A playing player is stopped, reset and released on the calling thread. An idle one is
	   * reset and released on a new thread, which reads the player field when it runs and then
	   * sets it to null.
	   */
	  private void releaseResoures() {
		    if (player != null) {
		      if (player.isPlaying()) {
		        player.stop();
		        player.reset();
		        player.release();
		        player = null;
		      } else {
		    	  new Thread() {
		    		  public void run() {
		    			  try {  
				    		  	player.reset();
					    		player.release();
					    		player = null;
		    			  } catch (Exception e) {
		    				  e.printStackTrace();
		    			  }
		    		  };
		    	  }.start();
		      }
		    }
		  }
	  
		@Override
		public void finish() {
			// The flag is set before super.finish() so that an onPrepared arriving afterwards sees
			// it.
			isFinish = true;
			super.finish();
		}
		
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			if (hasFocus && !uiAdjusted) {
				uiAdjusted = true;
				
		    	FrameLayout.LayoutParams navBarParams = (FrameLayout.LayoutParams) navBar.getLayoutParams();
		    	int videoViewHeight = videoView.getHeight();
		    	int videoViewWidth  = videoView.getWidth();
		    	
		    	DisplayMetrics dm = new DisplayMetrics();  
		        getWindowManager().getDefaultDisplay().getMetrics(dm);
		        
		        	// Diagonal in inches from pixels over dpi. For example, 1136×600 px at 320 dpi
		        	// gives 3.55 and 1.875 inches, and sqrt(12.60 + 3.52) ≈ 4.0. The result is
		        	// passed to controller.adjustUI.
		        	double x = Math.pow(videoViewWidth/dm.xdpi, 2);  
		        	double y = Math.pow(videoViewHeight/dm.ydpi, 2);  
		        	double screenInches = Math.sqrt(x+y);// 屏幕尺寸 

		    	TextView view = (TextView) videoView.findViewById(R.id.title);
		    	// Sizes are scaled from a 1136×600 reference. For a view height of 1080 the nav
		    	// bar becomes 1080*70/600 = 126 px.
		    	navBarParams.height =  videoViewHeight * 70 / 600 ;
		    	navBar.setLayoutParams(navBarParams);
		    	
		    	View goBackIcon = navBar.findViewById(R.id.goBackIcon);
		    	FrameLayout.LayoutParams  params = (FrameLayout.LayoutParams) goBackIcon.getLayoutParams();
		    	
		    	params.leftMargin = videoViewWidth * 30 / 1136;
		    	params.height  = videoViewHeight * 35 / 600;
		    	// The icon keeps a 24:40 width to height ratio. At a height of 1080, the icon
		    	// height is 63 and its width is 63*24/40 = 37 after integer division.
		    	params.width  = params.height * 24 / 40;
		    	goBackIcon.setLayoutParams(params);
		    	
		    	View goBackBtn = navBar.findViewById(R.id.goBackBtn);
		    	FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) goBackBtn.getLayoutParams();
		    	params1.leftMargin = videoViewWidth * 15 / 1136;
		    	params1.height  = videoViewHeight * 70 / 600;
		    	// The width uses 600 as its divisor, not 1136. For a width of 1136 the button is
		    	// 1136*75/600 = 142 px wide.
		    	params1.width  = videoViewWidth * 75/ 600;
		    	goBackBtn.setLayoutParams(params1);
		    	
		    	View userGuide = m_busyView.findViewById(R.id.userGuideView);
		    	RelativeLayout.LayoutParams userGuideParams = (RelativeLayout.LayoutParams) userGuide.getLayoutParams();
		    	userGuideParams.width = videoViewWidth * 118 / 1136 ;
		    	// Keeps the guide image at a 118:152 aspect ratio, whatever its scaled width.
		    	userGuideParams.height = userGuideParams.width * 152 / 118 ;
		    	userGuideParams.rightMargin = videoViewWidth * 8 / 1136;
		    	userGuideParams.bottomMargin = videoViewHeight * 6 / 600;
		    	userGuide.setLayoutParams(userGuideParams);
		    	
		    	View textTips = m_busyView.findViewById(R.id.userGuideTextView);
		    	RelativeLayout.LayoutParams textTipParams = (RelativeLayout.LayoutParams) textTips.getLayoutParams();
		    	
		    	// The update tip uses its own drawable at 318:86. Otherwise the existing
		    	// background is kept at 200:60.
		    	if(videoCanUpdate)
		    	{
		    		textTips.setBackgroundResource(R.drawable.media_player_update_tip);
		    		textTipParams.width = videoViewWidth * 318 / 1136 ;
			    	textTipParams.height = textTipParams.width * 86 / 318 ;
		    	}
		    	else
		    	{
		    		textTipParams.width = videoViewWidth * 200 / 1136 ;
			    	textTipParams.height = textTipParams.width * 60 / 200 ;
		    	}
		    	
		    	
		    	textTipParams.rightMargin = videoViewWidth * 56 / 1136;
		    	// Places the tip text 10 px above the top of the guide image, which shares the
		    	// same bottom-right anchoring.
		    	textTipParams.bottomMargin = userGuideParams.height + 10;
		    	textTips.setLayoutParams(textTipParams);
		    	
		    	FrameLayout.LayoutParams checkBtnParams = (FrameLayout.LayoutParams) goCheckVideoBtnView.getLayoutParams();
		    	checkBtnParams.width = videoViewWidth * 188 / 1136;
		    	checkBtnParams.height = checkBtnParams.width * 62 / 188 ;
		    	checkBtnParams.rightMargin = videoViewWidth * 20 / 1136;
		    	// Sits above the nav bar, with a gap of 20/600 of the view height.
		    	checkBtnParams.bottomMargin = navBarParams.height + videoViewHeight * 20 / 600;
		    	goCheckVideoBtnView.setLayoutParams(checkBtnParams);
		    	
		    	// With an update pending, the check button is shown at once rather than waiting
		    	// for buffering or a touch.
		    	if(videoCanUpdate) {
		    		goCheckVideoBtnView.setVisibility(View.VISIBLE);
		    		goCheckVideoBtnView.setBackgroundResource(R.drawable.media_player_check_update_bg);
		    	}

		    	
		    	View bufferingProgress = m_busyView.findViewById(R.id.bufferingProgress);
		    	LinearLayout.LayoutParams bufferingParms = (LinearLayout.LayoutParams) bufferingProgress.getLayoutParams();
		    	bufferingParms.width = videoViewWidth * 60 / 1136 ;
		    	bufferingParms.height = bufferingParms.width ;
		    	bufferingProgress.setLayoutParams(bufferingParms);
		    	
		    	TextView view1 = (TextView) m_busyView.findViewById(R.id.bufferingText);
		    	
		    	// The controller scales its own views from the same measured size and the computed
		    	// diagonal.
		    	controller.adjustUI(videoViewWidth, videoViewHeight, screenInches);
		    	
		    	// Repeated after the scaling because the update branch just above may have made
		    	// the check button visible again.
		    	if (!videoInfo.canDownload) {
		            View  userGuideView = m_busyView.findViewById(R.id.userGuideView);
		            if (userGuideView != null) {
		                userGuideView.setVisibility(View.GONE);
		            }
		            View  userGuideTextView = m_busyView.findViewById(R.id.userGuideTextView);
		            if (userGuideTextView != null) {
		                userGuideTextView.setVisibility(View.GONE);
		            }
		            View  goCheckVideoBtn = findViewById(R.id.goCheckVideoBtn);
		            if (goCheckVideoBtn != null) {
		                goCheckVideoBtn.setVisibility(View.GONE);
		            }
		        }

			}
		}
		
		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}

		/**
		 * At buffering start it shows the overlay, the nav bar, the controller and, if the
		 * controller asks for it, the check button. At buffering end it hides only the overlay.
		 * Returning false leaves the event unhandled.
		 */
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				if (controller.mShouldDisplayCheckDownloadBtn) {
					goCheckVideoBtnView.setVisibility(View.VISIBLE);
				}
				m_busyView.setVisibility(View.VISIBLE);
				navBar.setVisibility(View.VISIBLE);
				m_busyView.bringToFront();
				navBar.bringToFront();
				controller.show();
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				m_busyView.setVisibility(View.INVISIBLE);
			}
			return false;
		}

		public void surfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			// not use
			
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// The display must be attached before preparation so video frames have a target.
			// Because this callback can come again after the surface is recreated, the player may
			// already be null by then, and then there is nothing to attach.
			if (player == null) {
				return;
			}
			player.setDisplay(holder);
			// Asynchronous preparation; completion arrives in onPrepared, which starts playback.
			player.prepareAsync();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// not use
			
		}
		
		/**
		 * INVISIBLE keeps the tips' layout space, unlike the GONE used when downloading is
		 * disallowed.
		 */
		public void hideTipsArea() {
			View  userGuideView = m_busyView.findViewById(R.id.userGuideView);
			View  userGuideTextView = m_busyView.findViewById(R.id.userGuideTextView);
			if (userGuideView != null) {
				userGuideView.setVisibility(View.INVISIBLE);
			}
			if (userGuideTextView != null) {
				userGuideTextView.setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * Counterpart of hideTipsArea; it only touches views that the layout actually contains.
		 */
		public void showTipsArea() {
			View  userGuideView = m_busyView.findViewById(R.id.userGuideView);
			View  userGuideTextView = m_busyView.findViewById(R.id.userGuideTextView);
			if (userGuideView != null) {
				userGuideView.setVisibility(View.VISIBLE);
			}
			if (userGuideTextView != null) {
				userGuideTextView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// The activity is already finishing, so the player is released and playback never
			// starts.
			if (isFinish) {
				if (player != null) {
					player.reset();
					player.release();
					player = null;
				}
				return;
			}
			controller.showDownloadAreaView();
			controller.show();
			m_busyView.setVisibility(View.INVISIBLE);
			hideTipsArea();
	         
	         // A touch on the buffering overlay or on the surface brings back the controller, the
	         // nav bar and, when flagged, the check button. Returning true consumes the touch.
	         m_busyView.setOnTouchListener(new View.OnTouchListener() {
	    		@Override
	    	    public boolean onTouch(View v, MotionEvent event) {
		    		System.out.print("buys view onTouched");
		    		if (controller.mShouldDisplayCheckDownloadBtn) {
		    			goCheckVideoBtnView.setVisibility(View.VISIBLE);
		    		}
		    		controller.show();
		    		navBar.setVisibility(View.VISIBLE);
		    		navBar.bringToFront();
		    		return true;
	    		}
    	 	});
	         
	         videoSurface.setOnTouchListener(new View.OnTouchListener() {
		    		@Override
		    	    public boolean onTouch(View v, MotionEvent event) {
			    		if (controller.mShouldDisplayCheckDownloadBtn) {
			    			goCheckVideoBtnView.setVisibility(View.VISIBLE);
			    		}
			    		controller.show();
			    		navBar.setVisibility(View.VISIBLE);
			    		navBar.bringToFront();
			    		return true;
		    		}
	    	 });
	         
	         // Tells the controller the player is prepared, so its controls can now act on it.
	         controller.mMediaPlayerValid = true;
	         
			player.start();
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public boolean canSeekBackward() {
			return true;
		}

		@Override
		public boolean canSeekForward() {
			return true;
		}

		@Override
		public int getBufferPercentage() {
			// No buffering progress is tracked, so the controller always sees 0.
			return 0;
		}

		@Override
		public int getCurrentPosition() {
			// These methods check for null because releaseResoures sets the player to null,
			// possibly later on another thread.
			return this.player!= null ?  this.player.getCurrentPosition() : 0;
		}

		@Override
		public int getDuration() {
			return this.player != null ? this.player.getDuration() : 0;
		}

		@Override
		public boolean isPlaying() {
			return this.player != null ? this.player.isPlaying() : false;
		}

		@Override
		public void pause() {
			if (this.player != null) {
				this.player.pause();
			}
		}

		@Override
		public void seekTo(int position) {
			if (this.player != null) {
				this.player.seekTo(position);
			}
		}

		@Override
		public void start() {
			if (this.player != null) {
				this.player.start();
			}
		}

		@Override
		public boolean isFullScreen() {
			// The activity is always full screen, so toggleFullScreen below has nothing to switch.
			return true;
		}

		@Override
		public void toggleFullScreen() {
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			
			// Calling finish() here sets isFinish before the key is passed on to the default
			// handling.
			if (keyCode == KeyEvent.KEYCODE_BACK){
					finish();
			}
			return super.onKeyDown(keyCode, event);
		}
		
	    @Override
	    protected void onDestroy() {
	      // The player is usually already released by onPause, so the null check in
	      // releaseResoures skips it.
	      releaseResoures();
	      super.onDestroy();
	      System.gc();
	    } 
      
     /**
      * Turns the parameter map into typed fields. Title, FilePath and FileUrl must be present,
      * because toString() is called on them without a null check.
      */
     public class VideoInfo {
      	
      	public String infoId;
      	public String movieTitle;
      	public String filePath;
      	public String movieUrl;
      	public boolean canDownload = true;
        public boolean doUpdate = false;
      	
      	
      	public VideoInfo(Map<String,Object> values) {
      		if(values.get("doUpdate")!=null)
          	{
      		    // Any value other than "0" counts as an update; "1" or "true" both give true.
      		    doUpdate = !values.get("doUpdate").toString().equals("0");
			}
      		// For example, VideoId 42 gives infoId "video42", the key queried in
      		// GenericDownloadService.
      		if (values.get("VideoId") != null) {
      			// download id is the video id prefixed with 'video'
      			infoId = String.format("video%s", values.get("VideoId").toString());
      		}
      		
      		movieTitle = values.get("Title").toString();
			filePath = values.get("FilePath").toString();
      		movieUrl = values.get("FileUrl").toString();
      		if (values.get("canDownload") != null) {
      			// Only the text "false" or "0" disables downloading; any other value keeps the
      			// default of true.
      			if ("false".equals(values.get("canDownload").toString()) || "0".equals(values.get("canDownload").toString())) {
      				canDownload = false;
      			}
      		}
      	}
      }
}

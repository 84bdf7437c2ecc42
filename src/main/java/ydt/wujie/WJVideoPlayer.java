package ydt.wujie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;

import app.proxy.LocalProxy;
import app.proxy.ProxyUtils;

public class WJVideoPlayer extends Activity implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, 
OnVideoSizeChangedListener,SurfaceHolder.Callback, MediaPlayerControl{

	public int videoWidth = 0;
    public int videoHeight = 0;
    public int backgroundId; //used to display null or audio background using drawable pictures
    public MediaPlayer mediaPlayer = null; //our main player class
    public SurfaceView surfaceView; //our main video surface handler class
    public SurfaceHolder surfaceHolder; //our main video surface holder class
    public ProgressDialog loadingDialog; //our loading dialog
    public boolean prepared = false; //if player activity on our main video surface is ready
    public String url = null; //the URL of the stream to be played
    public boolean isVideo = false; //is media a single video, used in conjunction with back ground id
    public boolean hasControl = true; //was the activity launched with controls?
    public boolean customRatio = false; //should we use a custom aspect ratio of 4:3?
    public MediaController mediaController = null; //a reference to our media controller
    public Handler handler = new Handler(); //a reference to a handler to post runnables
    public boolean isLive = false; //is it live media, used to disable rewind forward features
    public int bufferPercent = 0; //buffer percentage available for the seekBar
    public boolean keepAwake = true;
    public PowerManager.WakeLock wakeLock = null;
    public boolean playbackStarted = false;
    public int retriesLeft = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		
		//set up main video surface activity once it's ready
		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceView.requestFocus();
		surfaceView.setOnKeyListener(new OnKeyListener() {			
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				//the back key closes the screen, whose onDestroy tears down the player
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					finish();
					return true;
				}
				
				return v.onKeyDown(keyCode, event);
			}
		});
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		//get our url used for streaming
		url = getIntent().getStringExtra("url");
	
        //get a background id, if no background id is passed a default id is set to -1
        //if -1 then we set the audio background if not a video or nothing if video
        backgroundId = getIntent().getIntExtra("backgroundid", -1);

        //is it a single video file? if the video is the only media, then we can use a canned background
        isVideo = getIntent().getBooleanExtra("isvideo", false);
        hasControl = getIntent().getBooleanExtra("hascontrol", true);
        customRatio = getIntent().getBooleanExtra("iscustomratio", false);
        isLive = getIntent().getBooleanExtra("islive", false);
        keepAwake = getIntent().getBooleanExtra("awake", true);
        
        //set background id if our backgroundid is not -1 ie it was set to some drawable using an id
        if(backgroundId != -1) {               
        	surfaceView.setBackgroundResource(this.backgroundId);
        }else
            //not a video, use the audio background
        	if(!isVideo){        		
        		surfaceView.setBackgroundResource(R.drawable.audio);
        	}
        	//a video sets a blank background
        	else {      		
        		surfaceView.setBackgroundDrawable(null); 
        	}
	}
	
	//our custom start playback method
	public final void startPlayback()
	{
		// The size is cleared so a restart does not keep the previous stream's dimensions.
		videoWidth = 0;
		videoHeight = 0;
		
		try{
			
			//set up our media player
			if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
			
			//make sure it's an audio type
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The data source must be set before prepareAsync. After onError or onCompletion the
			// player has been reset or recreated, so it is idle again here.
			mediaPlayer.setDataSource(url);
			mediaPlayer.setDisplay(surfaceHolder);

            //set up a loading dialog, closing the one of an earlier try
            if(loadingDialog != null) loadingDialog.dismiss();
            loadingDialog = ProgressDialog.show(WJVideoPlayer.this,
                    getResources().getText(R.string.wait).toString(),
                    getResources().getText(R.string.loadingvideo).toString(), true, true);

            // Listeners are attached before prepareAsync so that onPrepared and early errors are
            // delivered to this activity.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnErrorListener(this);

            // The controller is created only once and reused across restarts, and onPrepared
            // relies on it being non-null whenever hasControl is set.
            if(hasControl && mediaController == null) {
                mediaController = new MediaController(WJVideoPlayer.this);
            }

            mediaPlayer.prepareAsync();


            // The lock is taken at most once and is dropped in releasePlayer.
            if(this.keepAwake && wakeLock == null) {
                // acquire the wakelock
                final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "Partial Wake Lock");
                wakeLock.acquire();
            }
        }catch(Throwable ex) {            
            // Any setup failure closes the screen with result 1 (playback failed); onDestroy then
            // tears the half-configured MediaPlayer down.
            setResult(1);
            finish();
        }
	}
		

	@Override
	public void onDestroy() {
		//check if local proxy, cancel the stream
        if(url != null && url.startsWith("http://127.0.0.1:" + ProxyUtils.localPortC)) {
	    	LocalProxy.cancelled.set(true);
        }
		
		releasePlayer();
		videoWidth = 0;
		videoHeight = 0;
		super.onDestroy();
	}	
	
	public final void releasePlayer()
	{
		try{
			//hide the loading dialog and release it
			loadingDialog.dismiss();
			
			if(mediaPlayer != null){
				// stop is only called after preparation, because MediaPlayer rejects stop before
				// it has been prepared.
				if(prepared) mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			//release the media controller
			if(mediaController != null) {
				mediaController.hide();
				mediaController.setVisibility(View.GONE);
				mediaController.setEnabled(false);
				mediaController = null;
			}
		}catch(Throwable exd){
			// The fallback path still frees the native player even when an earlier step in the try
			// block threw.
			if(mediaPlayer != null){				
				//stop and release any instances
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		//release our power lock
        if(wakeLock != null) {
            // This runs outside the try so the wake lock is always released, even when the player
            // teardown fails.
            wakeLock.release();
            wakeLock = null;
        }
	}

	public void surfaceCreated(SurfaceHolder holder) {
		//call our custom start playback method as we are guaranteed the surface holder is created;
		//a player kept from before the surface was destroyed only gets the new one and plays on
		if(mediaPlayer != null) mediaPlayer.setDisplay(holder);
		else startPlayback();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		//release our loading dialog, if setup got as far as showing it
		if(loadingDialog != null) loadingDialog.dismiss();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	//called when video dimensions have changed
	//set and adjust mediaplayer view size
	public void onVideoSizeChanged(MediaPlayer player, int mwidth, int mheight) {
		loadingDialog.dismiss();

        // Try to resize to fit screen
        if(mwidth != 0 && mheight != 0) {
        	//for interesting aspect ratios a user-defined override
        	if(customRatio) {
	        	//change to 4:3
	        	mwidth = 4;
	        	mheight = 3;
        	}
        	ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
        	Integer screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        	Integer screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        	//compare screen and video aspect ratios
        	Double screenRatio = ((screenWidth)*1.0)/(screenHeight)*1.0;
        	Double videoRatio = (mwidth*1.0)/(mheight)*1.0;
        	
        	// This fits the video inside the screen while keeping its shape, using integer
        	// division. For example, a 1280x720 screen (ratio 1.78) with 640x480 video (1.33)
        	// gives 960x720; a 720x1280 screen (0.56) gives 720x540.
        	if(screenRatio > videoRatio){
        		videoHeight = screenHeight;
        		videoWidth = (screenHeight*mwidth) / mheight;
        	}else{
        		videoWidth = screenWidth;
        		videoHeight = (screenWidth*mheight) / mwidth;
        	}
        	
        	//adjust dimensions
        	layout.width = videoWidth;
        	layout.height = videoHeight;
        	
        	surfaceView.setLayoutParams(layout);
        	surfaceHolder.setFixedSize(videoWidth, videoHeight);
        }
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		try{
			prepared = true;
			
			//not a single video, so release the loading dialog as the buffering meter will display
			if(!this.isVideo){
				loadingDialog.dismiss();
			}
			
			//set up our media controller and show it
			if(hasControl){
				// mediaController was created in startPlayback whenever hasControl is true.
				mediaController.setMediaPlayer(this);
				mediaController.setAnchorView(surfaceView);			
				// The controller is shown from a posted runnable, after this callback has
				// returned.
				handler.post(new Runnable(){
					public void run(){
						mediaController.setEnabled(true);
						mediaController.show();
					}					
				});
			}
			
			//start the media
			mediaPlayer.start();
			playbackStarted = true;
        }catch(Throwable ex){
            onDestroy();
        }
	}

	@Override
	public void onCompletion(MediaPlayer player) {
        //attempt to reset
        releasePlayer();
		
        // Only a live stream that had actually been prepared is restarted. prepared is cleared
        // first because releasePlayer has already discarded the old player. Anything else has
        // ended and closes the screen.
        if (isLive && prepared) {
            // retries live stream
            prepared = false;
            startPlayback();
        } else {
            finish();
        }
	}

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        bufferPercent = percent;
        if(percent == 100) {
            // release the loading dialog as we are done buffering enough content
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // playback never started and no retries left: give up
        if (playbackStarted == false && (playbackStarted || retriesLeft <= 0)) {
            // Result code 1 tells the launching activity that playback failed.
            setResult(1);
            onBackPressed();
            return true;
        }

        // Reset the player, and replay
        mediaPlayer.reset();
        prepared = false;
        --retriesLeft;
        startPlayback();

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mediaController != null) {
            mediaController.show();
        }
        // The touch is not consumed.
        return false;
    }

    //--------------------------MediaPlayerControl methods----------------------------------------------------
    public void start() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public void seekTo(int pos) {
        // Seek requests are ignored for live streams, matching the can* methods below.
        if(isLive == false)
            mediaPlayer.seekTo(pos);
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public int getBufferPercentage() {
        return bufferPercent;
    }

	@Override
	public boolean canPause() {
		return !isLive;
	}

	@Override
	public boolean canSeekBackward() {
		return !isLive;
	}

	@Override
	public boolean canSeekForward() {
		return !isLive;
	}

	@Override
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}	
}

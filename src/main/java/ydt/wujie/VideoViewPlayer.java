/*
 * Plays one audio or video URL full screen and keeps a cancelable progress dialog up until
 * playback is ready. onCreate reads the "url", "isvideo", "backgroundid" and "hascontrol" extras,
 * sets up the VideoView and an optional MediaController, and installs listeners. onStart then
 * re-shows the dialog if needed and starts playback. For video, the dialog closes on whichever
 * size-change, buffering or prepared callback fires first.
 */
package ydt.wujie;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewPlayer extends Activity 
{
	public boolean isVideo;
	public int backgroundId;
	public boolean showControls;
	public VideoView videoView = null;
	public ProgressDialog progressDialog = null;
	public MediaController mediaController = null;
	public String videoUrl = null;
	public boolean progressClosed = false;
	@Override
	public void onDestroy()
	{
		// The completion and back-key listeners finish the activity, which ends here.
		// progressClosed makes the teardown run only once until onStart or onResume clears it.
		// Errors during teardown are ignored.
		onStop();
		if(!progressClosed)
		{
		try
		{
			progressDialog.dismiss();
			if (videoView != null)
			{
				mediaController.hide();
				mediaController.setVisibility(View.GONE);
				videoView.setVisibility(View.GONE);
				videoView.stopPlayback();
			}

		}
		catch (Throwable e)
		{}
		progressClosed = true;
		}
		super.onDestroy();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults: video, no background (-1), and no controls.
		isVideo = intent.getBooleanExtra("isvideo", true);
		backgroundId = intent.getIntExtra("backgroundid", -1);
		showControls = intent.getBooleanExtra("hascontrol", false);
		videoUrl = intent.getStringExtra("url");
		// The trailing true arguments make the dialog indeterminate and cancelable.
		progressDialog = ProgressDialog.show(VideoViewPlayer.this, getResources().getText(R.string.wait).toString(), getResources().getText(R.string.loadingvideo).toString(), true, true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     		
		setContentView(R.layout.videoview);   		
		videoView = (VideoView)findViewById(R.id.surface_view);
		videoView.setVideoPath(videoUrl);
		videoView.buildDrawingCache(false);
		// An explicit background resource wins. Otherwise audio gets the audio drawable, and video
		// without an id gets none.
		if (backgroundId != -1)
		{
			videoView.setBackgroundResource(backgroundId);   
		}
		else if (isVideo == false)
		{
			videoView.setBackgroundResource(R.drawable.audio);   
		}
		videoView.requestFocus();
		mediaController = new MediaController(this);
		// The controller is attached only when "hascontrol" is true, and then it shows for 3000
		// ms.
		if (showControls)
		{
			mediaController.setMediaPlayer(videoView);
			mediaController.requestFocus();
			mediaController.setEnabled(true);
			mediaController.show(3000);
			mediaController.setAnchorView(videoView);
			videoView.setMediaController(mediaController);
		}
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(final MediaPlayer mp)
				{
					// For audio, the dialog closes as soon as the player is prepared, and the
					// background stays on screen.
					if (!isVideo)//audio
					{
						progressDialog.dismiss();
					}
					else//Video
					{
						// With controls, the dialog closes at once. Without controls, it waits for
						// a frame size or buffering callback. The placeholder background is
						// cleared for every video.
						if (showControls)
						{
							progressDialog.dismiss();
						}
						VideoViewPlayer.this.videoView.setBackgroundDrawable(null);
							mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
								{   
									@Override   
									public void onVideoSizeChanged(MediaPlayer mp, int width, int height) { 
										progressDialog.dismiss();
									}   
								});


						mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
							{
								@Override
								public void onBufferingUpdate(MediaPlayer player, int percent)
								{
									// A buffering percentage of either 0 or 100 closes the dialog.
									if (percent == 100 || percent == 0)
									{
										progressDialog.dismiss();
									}

								}
							});

						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
								@Override
								public void onPrepared(MediaPlayer player)
								{
									progressDialog.dismiss();

								}
							});
					}

				}
			});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener(){

				@Override
				public boolean onError(MediaPlayer player, int what, int extra)
				{

					// Returning false leaves the error unhandled, so VideoView's default error
					// handling runs and the completion listener then finishes the activity.
					return false;
				}
			});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer player)
				{
					finish();
					
				}
			});
		videoView.setOnKeyListener(new View.OnKeyListener(){

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// The back key closes the screen here and returns false, so default handling
					// still gets the event. Other keys go to the view's own key handling.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						finish();

					}
					else
					{
						return v.onKeyDown(keyCode, event);
					}
					return false;
				}
			});
	
		}



	@Override
	public void onPause()
	{
		super.onPause();
	}




	@Override
	public void onResume()
	{
		super.onResume();
		// Resuming re-arms the one-time teardown in onDestroy.
		progressClosed = false;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); 

		// If the dialog was dismissed earlier, it is shown again while playback restarts.
		if (!progressDialog.isShowing())
		{
			progressDialog = ProgressDialog.show(VideoViewPlayer.this, getResources().getText(R.string.wait).toString(), getResources().getText(R.string.loadingvideo).toString(), true, true);
		}

		progressClosed = false;
		// Starting here begins or resumes playback each time the screen becomes visible.
		videoView.start();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}


}

package c.b.a.a;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import c.b.a.a.p0.t;

/**
 * Stand-in for the media player library that the app names under these short names (it is not
 * served by any registry): plays a media source over android.media.MediaPlayer.
 * a(source) prepares it, K(playWhenReady) plays or pauses, E() releases.
 */
public class g0 {
	public final Context context;
	public MediaPlayer player = null;
	public boolean playWhenReady = false;
	public boolean prepared = false;

	public g0(Context context) {
		this.context = context;
	}

	/** Prepares source; playback starts once prepared if K(true) was called. */
	public void a(t source) throws IOException {
		E();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setDataSource(context, source.uri);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				if (playWhenReady) mp.start();
			}
		});
		player.prepareAsync();
	}

	public void K(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
		if (player == null || !prepared) return;
		if (playWhenReady) {
			player.start();
		} else if (player.isPlaying()) {
			player.pause();
		}
	}

	public void E() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}
}

/*
 * Stops any earlier playback, then starts the station's stream without leaving the pad. It uses
 * either a g0 player fed by a t source or a MediaPlayer prepared asynchronously.
 */
package app.proxy;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import c.b.a.a.g0;
import c.b.a.a.p0.t;

import ydt.wujie.LaunchPad;

/**
 * Plays a station in the background, in the pad itself: with the new player where supported,
 * else with a MediaPlayer. releaseMedia stops either.
 */
public class BackgroundPlayClickListener implements DialogInterface.OnClickListener {
	public final LaunchPad pad;
	public final boolean newPlayerSupported;
	public final boolean hls;
	public final String url;
	public final int nameId;

	public BackgroundPlayClickListener(LaunchPad pad, boolean newPlayerSupported, boolean hls, String url, int nameId) {
		this.pad = pad;
		this.newPlayerSupported = newPlayerSupported;
		this.hls = hls;
		this.url = url;
		this.nameId = nameId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Releasing first keeps at most one player alive. The new player is then kept on the pad,
		// where a later releaseMedia reaches it.
		pad.releaseMedia();
		try {
			if (newPlayerSupported) {
				g0 player = new g0(pad);
				t source = new t(Uri.parse(url));
				player.a(source);
				player.K(true);
				pad.playerSession = source;
				pad.radioPlayer = player;
			} else {
				MediaPlayer player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(url);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				// prepareAsync returns at once, so the UI thread does not wait on the network.
				// Playback begins in onPrepared.
				player.prepareAsync();
				pad.mediaPlayer = player;
			}
			// Set only after setup succeeded. A failure releases whatever was half built and
			// leaves currentStation as it was.
			pad.currentStation = nameId;
		} catch (Exception e) {
			pad.releaseMedia();
		}
	}
}

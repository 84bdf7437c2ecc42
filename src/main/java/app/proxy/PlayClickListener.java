/*
 * Dialog button that hands the stream to a player activity: VideoViewPlayer when the new player is
 * supported, else WJVideoPlayer.
 */
package app.proxy;

import android.content.DialogInterface;
import android.content.Intent;

import ydt.wujie.LaunchPad;
import ydt.wujie.VideoViewPlayer;
import ydt.wujie.WJVideoPlayer;

/**
 * Plays a station in the foreground: opens the player activity on it.
 */
public class PlayClickListener implements DialogInterface.OnClickListener {
	public final LaunchPad pad;
	public final boolean newPlayerSupported;
	public final String url;
	public final boolean hls;
	public final int backgroundId;

	public PlayClickListener(LaunchPad pad, boolean newPlayerSupported, String url, boolean hls, int backgroundId) {
		this.pad = pad;
		this.newPlayerSupported = newPlayerSupported;
		this.url = url;
		this.hls = hls;
		this.backgroundId = backgroundId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		Intent startMediaPlayer = new Intent(pad, newPlayerSupported ? VideoViewPlayer.class : WJVideoPlayer.class);
		// The extras url, ishls, backgroundid, islive and hascontrol are what the player activity
		// receives. Streams are always sent as live and without controls.
		startMediaPlayer.putExtra("url", url);
		startMediaPlayer.putExtra("ishls", hls);
		startMediaPlayer.putExtra("backgroundid", backgroundId);
		startMediaPlayer.putExtra("islive", true);
		startMediaPlayer.putExtra("hascontrol", false);
		// Any activity started earlier under the same request code is finished first, so a running
		// player closes before the new one opens.
		pad.finishActivity(LaunchPad.REQUEST_MEDIA_SERVICE);
		pad.startActivityForResult(startMediaPlayer, LaunchPad.REQUEST_MEDIA_SERVICE);
	}
}

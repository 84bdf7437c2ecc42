/*
 * Tests media playback. Station buttons send players through the players' port C. Media links in
 * pages and HTML5 video go through the page-media port B. Players are VideoViewPlayer (a
 * VideoView) or WJVideoPlayer (a MediaPlayer on a surface), started by the pad for a result. A
 * result code of 1 means failure, and the pad then shows its media error. ShadowMediaPlayer needs
 * each data source registered by playable before it can prepare; an unregistered one makes
 * setDataSource fail. Surface callbacks are called by hand, because Robolectric creates no real
 * surface.
 */
package ydt.wujie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.proxy.LocalProxy;
import app.proxy.ProxyUtils;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@Rule
	public TestApp app = new TestApp();
	LaunchPad pad;

	@Before
	public void setUp() {
		app.withServer();
		pad = app.connectProxyMode();
	}

	static String viaPlayersPort(String url) {
		return "http://127.0.0.1:" + ProxyUtils.localPortC + "/" + url;
	}

	static String viaPageMediaPort(String url) {
		return "http://127.0.0.1:" + ProxyUtils.localPortB + "/" + url;
	}

	/** A data source the shadow MediaPlayer prepares after preparationDelay ms (-1: never). */
	static void playable(String url, int preparationDelay) {
		// Every source lasts 1000 ms. A delay of -1 keeps the player preparing, so only errors the
		// test fires move it on.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
	}

	Intent startedPlayer() {
		// Each call takes the next queued intent, so the loop reads each button's intent exactly
		// once.
		return shadowOf(pad).getNextStartedActivityForResult().intent;
	}

	String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void tvChannelsStartTheLivePlayerThroughThePlayersPort() {
		// Buttons and channels are paired by index. The loop keeps the last intent for the player
		// checks below.
		List<Consumer<View>> buttons = Arrays.asList(pad::ntdcn, pad::ntdny, pad::ntdcnlow, pad::ntdnylow, pad::ntdap, pad::ntdaplow);
		List<String> channels = Arrays.asList(NetworkUtil.NTD_VIDEO_CN, NetworkUtil.NTD_VIDEO_NY, NetworkUtil.NTD_VIDEO_LOW_CN,
				NetworkUtil.NTD_VIDEO_LOW_NY, NetworkUtil.NTD_VIDEO_AP, NetworkUtil.NTD_VIDEO_LOW_AP);
		Intent intent = null;
		for (int i = 0; i < buttons.size(); i++) {
			buttons.get(i).accept(null);
			intent = startedPlayer();
			assertEquals(VideoViewPlayer.class.getName(), intent.getComponent().getClassName());
			assertEquals(viaPlayersPort(channels.get(i)), intent.getStringExtra("url"));
			assertTrue(intent.getBooleanExtra("isvideo", false) && intent.getBooleanExtra("islive", false));
			// Defaults are chosen opposite to the expected value, so each assertion proves the
			// extra was set.
			assertFalse(intent.getBooleanExtra("hascontrol", true));
		}

		// the VideoView player plays that URL
		String url = intent.getStringExtra("url");
		// setup runs create, start and resume. After that the VideoView already holds the path and
		// is in the START state.
		VideoViewPlayer player = Robolectric.buildActivity(VideoViewPlayer.class, intent).setup().get();
		assertEquals(url, shadowOf(player.videoView).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(player.videoView).getCurrentVideoState());

		// the MediaPlayer one prepares and starts it once its surface exists
		playable(url, 0);
		// setClass changes the same intent, so the extras checked above reach WJVideoPlayer
		// unchanged.
		WJVideoPlayer wj = Robolectric.buildActivity(WJVideoPlayer.class, intent.setClass(pad, WJVideoPlayer.class)).setup().get();
		// Nothing prepares until the surface exists; this call begins setDataSource and prepare.
		wj.surfaceCreated(wj.surfaceHolder);
		// Runs the main-looper tasks, so the zero-delay preparation completes and playback starts.
		TestApp.idle();
		assertEquals(DataSource.toDataSource(url), shadowOf(wj.mediaPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(wj.mediaPlayer).getState());
		assertTrue(wj.customRatio && wj.isLive && !wj.hasControl);
	}

	@Test
	public void playerErrorEndsWithResultOneAndTheMediaErrorDialog() {
		pad.ntdcn(null);
		Intent intent = startedPlayer();
		// Never prepares, so the player sits in PREPARING until the errors below.
		playable(intent.getStringExtra("url"), -1);
		WJVideoPlayer wj = Robolectric.buildActivity(WJVideoPlayer.class, new Intent(intent).setClass(pad, WJVideoPlayer.class)).setup().get();
		wj.surfaceCreated(wj.surfaceHolder);
		MediaPlayer mp = wj.mediaPlayer;
		// Three errors are each retried. The state goes back to PREPARING, and the previous
		// loading dialog is dismissed for the new try's dialog.
		for (int retry = 0; retry < 3; retry++) {
			ProgressDialog loading = wj.loadingDialog;
			shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(mp).getState()); // tried again
			assertFalse(loading.isShowing()); // under the new try's loading dialog
		}
		assertFalse(wj.isFinishing());
		// The fourth error ends the retries: the activity finishes with result 1 and sets
		// LocalProxy.cancelled.
		shadowOf(mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(wj.isFinishing());
		assertEquals(1, shadowOf(wj).getResultCode());
		assertTrue(LocalProxy.cancelled.get()); // its stream on the players' port is cancelled

		// Result 1 makes the pad show media_error. RESULT_CANCELED adds no dialog, so the same
		// dialog stays latest.
		shadowOf(pad).receiveResult(intent, 1, null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getText(R.string.media_error).toString(), shadowOf(error).getMessage().toString());
		shadowOf(pad).receiveResult(intent, Activity.RESULT_CANCELED, null); // a plain close: no message
		assertSame(error, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aSourceThePlayerCannotOpenEndsWithResultOne() {
		// No media info is registered for this URL, so the shadow player cannot open it.
		Intent intent = new Intent(pad, WJVideoPlayer.class).putExtra("url", viaPlayersPort("http://media.example.com/none.mp4"));
		WJVideoPlayer wj = Robolectric.buildActivity(WJVideoPlayer.class, intent).setup().get();
		wj.surfaceCreated(wj.surfaceHolder); // setDataSource fails
		assertTrue(wj.isFinishing());
		assertEquals(1, shadowOf(wj).getResultCode());
		// This must also run without an exception on a player whose source never opened.
		wj.surfaceDestroyed(wj.surfaceHolder); // as the screen closes
	}

	@Test
	public void theMediaPlayerPlaysOnWhenItsSurfaceComesBack() {
		String url = viaPageMediaPort("http://media.example.com/b/movie.mp4");
		playable(url, 0);
		WJVideoPlayer wj = Robolectric.buildActivity(WJVideoPlayer.class, new Intent(pad, WJVideoPlayer.class).putExtra("url", url)).setup().get();
		wj.surfaceCreated(wj.surfaceHolder);
		TestApp.idle();
		MediaPlayer mp = wj.mediaPlayer;
		// With EMULATE, a call made in the wrong state moves the player to ERROR instead of being
		// ignored. A STARTED state at the end therefore shows that no invalid call was made.
		shadowOf(mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's
		wj.surfaceDestroyed(wj.surfaceHolder); // to the background and back
		wj.surfaceCreated(wj.surfaceHolder);
		TestApp.idle();
		// The same MediaPlayer object is resumed on the new surface, not rebuilt.
		assertSame(mp, wj.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertFalse(wj.isFinishing());
	}

	@Test
	public void playersCloseOnBackAndAtTheEnd() {
		String url = viaPageMediaPort("http://media.example.com/b/movie.mp4");
		Intent intent = new Intent(pad, VideoViewPlayer.class).putExtra("url", url);
		VideoViewPlayer player = Robolectric.buildActivity(VideoViewPlayer.class, intent).setup().get();
		// The completion listener is called with a null player, so finishing must not depend on
		// that argument.
		shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		// A fresh activity is needed because the first one is already finishing.
		player = Robolectric.buildActivity(VideoViewPlayer.class, intent).setup().get();
		player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(player.isFinishing());

		playable(url, 0);
		intent.setClass(pad, WJVideoPlayer.class);
		WJVideoPlayer wj = Robolectric.buildActivity(WJVideoPlayer.class, intent).setup().get();
		wj.surfaceCreated(wj.surfaceHolder);
		TestApp.idle();
		shadowOf(wj.mediaPlayer).invokeCompletionListener();
		assertTrue(wj.isFinishing());
		wj = Robolectric.buildActivity(WJVideoPlayer.class, intent).setup().get();
		// Back on the surface view closes the MediaPlayer player the same way.
		wj.surfaceView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(wj.isFinishing());
	}

	@Test
	public void radioPlaysInTheForegroundOrInThePadUntilStopped() {
		String choice = pad.getText(R.string.radio_choice).toString();
		// While no station plays, a station button first asks foreground or background; Positive
		// backs out without starting anything.
		pad.rfa(null);
		assertEquals(choice, latestMessage());
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // back
		assertNull(shadowOf(pad).getNextStartedActivityForResult());

		pad.soh(null);
		TestApp.press(AlertDialog.BUTTON_NEUTRAL); // foreground
		Intent intent = startedPlayer();
		assertEquals(VideoViewPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(viaPlayersPort(NetworkUtil.SOH), intent.getStringExtra("url"));
		// The foreground player gets the station's drawable as its background, live and without
		// controls.
		assertEquals(R.drawable.soh, intent.getIntExtra("backgroundid", -1));
		assertTrue(intent.getBooleanExtra("islive", false) && !intent.getBooleanExtra("hascontrol", true));

		String url = viaPlayersPort(NetworkUtil.VOA);
		playable(url, 0);
		pad.voa(null);
		assertEquals(choice, latestMessage());
		// Background plays in the pad's own radioPlayer, so no activity is started.
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // background
		MediaPlayer mp = pad.radioPlayer.player;
		assertEquals(DataSource.toDataSource(url), shadowOf(mp).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertNull(shadowOf(pad).getNextStartedActivityForResult());

		// While one station plays, any station button shows that station's name followed by the
		// broadcasting text.
		String playing = pad.getText(R.string.voa).toString() + pad.getText(R.string.broadcasting);
		pad.soh(null); // any station while one plays
		assertEquals(playing, latestMessage());
		TestApp.press(AlertDialog.BUTTON_POSITIVE); // back: plays on
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		pad.voa(null);
		// Pressed again, the playing station's button offers Stop on the negative button.
		assertEquals(pad.getText(R.string.radio_stop), ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // stop
		// Stopping releases the player (state END) and clears radioPlayer, so the next press shows
		// the choice again.
		assertNull(pad.radioPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		pad.voa(null);
		assertEquals(choice, latestMessage());
	}

	@Test
	public void pageMediaLinksOfferPlayThroughThePageMediaPort() {
		MyWebView web = LaunchPad.webViews.get(0);
		MyWebView.PageViewClient client = (MyWebView.PageViewClient) shadowOf(web).getWebViewClient();

		String song = "http://media.example.com/a/song.mp3";
		// The query is dropped from the played URL: song plus "?t=1" is played as plain song on
		// port B. A handled link returns true and opens the save/play dialog.
		assertTrue(client.shouldOverrideUrlLoading(web, song + "?t=1"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getText(R.string.save), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals(pad.getText(R.string.play), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // play
		Intent intent = startedPlayer();
		assertEquals(VideoViewPlayer.class.getName(), intent.getComponent().getClassName());
		assertEquals(viaPageMediaPort(song), intent.getStringExtra("url"));
		// Playing the audio link leaves throttled set; playing the video link below leaves it
		// cleared.
		assertTrue(LocalProxy.throttled.get());

		String movie = "http://media.example.com/b/movie.mp4";
		assertTrue(client.shouldOverrideUrlLoading(web, movie));
		TestApp.press(AlertDialog.BUTTON_NEGATIVE);
		intent = startedPlayer();
		assertEquals(viaPageMediaPort(movie), intent.getStringExtra("url"));
		// Page video comes with controls, unlike the live channels.
		assertTrue(intent.getBooleanExtra("isvideo", false) && intent.getBooleanExtra("hascontrol", false));
		assertFalse(LocalProxy.throttled.get());

		// For a file that is not media, Browse loads the full URL, query included, in the same
		// WebView, and no player starts.
		String text = "http://media.example.com/c/readme.txt?lang=zh";
		assertTrue(client.shouldOverrideUrlLoading(web, text));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pad.getText(R.string.browse), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		TestApp.press(AlertDialog.BUTTON_NEGATIVE); // browse, in the page itself
		assertEquals(text, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(pad).getNextStartedActivityForResult());

		// A page link is not handled, so the WebView loads it and no new dialog appears.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://media.example.com/d/page.html"));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void html5VideoPlaysThroughThePageMediaPortAndClosesOnBack() throws Exception {
		MyWebView web = LaunchPad.webViews.get(0);
		MyWebView.ChromeClient chrome = (MyWebView.ChromeClient) shadowOf(web).getWebChromeClient();
		ViewGroup content = pad.findViewById(android.R.id.content);
		View main = pad.findViewById(R.id.main);

		String clip = "http://media.example.com/v/clip.webm";
		FrameLayout container = new FrameLayout(pad);
		VideoView video = new VideoView(pad);
		// The page's source is set on the VideoView's private field. onShowCustomView reads it and
		// replaces the path with the port-B form.
		ReflectionHelpers.setField(video, "mUri", Uri.parse(clip)); // the page's video source
		container.addView(video);
		// Makes the video the container's focused child before the container is shown.
		container.requestChildFocus(video, video);
		boolean[] hidden = {false};
		chrome.onShowCustomView(container, () -> hidden[0] = true);
		assertEquals(viaPageMediaPort(clip), shadowOf(video).getVideoPath());
		// The custom view takes main's place as the first child of the content frame.
		assertSame(container, content.getChildAt(0));

		playable(clip, 0);
		// A really prepared MediaPlayer is handed to the prepared listener, as the VideoView would
		// do.
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource(clip);
		mp.prepare();
		shadowOf(video).getOnPreparedListener().onPrepared(mp);
		// Advancing the main looper a second lets any start posted from onPrepared run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// Back stops the video, releases the MediaPlayer (END), calls the hide callback and puts
		// main back visible.
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
		assertSame(main, content.getChildAt(0));
		assertEquals(View.VISIBLE, main.getVisibility());
	}

	@Test
	public void html5VideoClosesOnBackBeforeItIsPrepared() {
		MyWebView.ChromeClient chrome = (MyWebView.ChromeClient) shadowOf(LaunchPad.webViews.get(0)).getWebChromeClient();
		FrameLayout container = new FrameLayout(pad);
		VideoView video = new VideoView(pad);
		container.addView(video);
		container.requestChildFocus(video, video);
		boolean[] hidden = {false};
		chrome.onShowCustomView(container, () -> hidden[0] = true);
		// Back is handled even with no source and no prepared player; the custom view still closes
		// and main returns.
		video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden[0]);
		assertSame(pad.findViewById(R.id.main), ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0));
	}
}

package c.b.a.a.p0;

import android.net.Uri;

/**
 * Stand-in for the media library's media source (see c.b.a.a.g0): the URI to play.
 */
public class t {
	public final Uri uri;

	public t(Uri uri) {
		this.uri = uri;
	}
}

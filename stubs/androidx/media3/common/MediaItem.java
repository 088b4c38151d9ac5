// Stand-in: no registry here serves media3.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    /** Not media3's: for the stand-in player. */
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }
}

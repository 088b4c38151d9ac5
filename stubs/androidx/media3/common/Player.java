// Stand-in: no registry here serves media3.
package androidx.media3.common;

public interface Player {
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}
    }
}

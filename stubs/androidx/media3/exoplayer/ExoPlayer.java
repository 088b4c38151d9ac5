// Stand-in: no registry here serves media3.
// It shows nothing; it reads the item until -1 on a thread, then reports the end.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;

public final class ExoPlayer {
    private Player.Listener listener;
    private ProgressiveMediaSource source;
    private volatile Thread loader;

    public void setVideoSurfaceView(SurfaceView surfaceView) {}

    public void addListener(Player.Listener listener) {
        this.listener = listener;
    }

    public void setMediaSource(ProgressiveMediaSource mediaSource) {
        release();
        source = mediaSource;
    }

    public void prepare() {
        ProgressiveMediaSource s = source;
        Log.i("ExoPlayer", "prepare " + s.mediaItem.uri);
        loader = new Thread(() -> load(s));
        loader.start();
    }

    public void play() {}

    public void release() {
        if (loader != null) {
            loader.interrupt();
        }
        loader = null;
    }

    private void load(ProgressiveMediaSource s) {
        Thread me = Thread.currentThread();
        byte[] buffer = new byte[65536];
        long bytes = 0;
        try {
            DataSource d = s.dataSourceFactory.createDataSource();
            d.open(new DataSpec(s.mediaItem.uri));
            try {
                for (int n; loader == me && (n = d.read(buffer, 0, buffer.length)) != -1; ) {
                    bytes += n;
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (loader == me) {
                        listener.onPlaybackStateChanged(Player.STATE_ENDED);
                    }
                });
            } finally {
                Log.i("ExoPlayer", d.getUri() + ": " + bytes + " bytes read");
                d.close();
            }
        } catch (IOException replacedOrReleased) {
            // Reports nothing.
        }
    }

    public static final class Builder {
        public Builder(Context context) {}

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }
}

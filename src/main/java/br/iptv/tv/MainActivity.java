package br.iptv.tv;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Toca a URL do intent pela {@link LiveRing}, com time shift. */
public final class MainActivity extends Activity implements Player.Listener {
    private final OkHttpClient http = new OkHttpClient();
    final LiveRing ring = new LiveRing(16 << 20);
    ExoPlayer player;
    /**
     * Milliseconds behind live, kept between 0 and ring.availMs() and set back to 0 on every
     * reconnect.
     */
    private long behind;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With no data the player is never built, so it stays null; that is why onDestroy checks
        // it.
        if (getIntent().getData() == null) {
            say("Nenhuma URL de transmissão");
            finish();
            return;
        }
        SurfaceView view = new SurfaceView(this);
        setContentView(view);
        player = new ExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(view);
        player.addListener(this);
        connect();
    }

    private void connect() {
        ring.start(http, new Request.Builder().url(getIntent().getDataString()).build());
        behind = 0;
        play(0);
    }

    private void play(long offset) {
        MediaItem item = MediaItem.fromUri("ring://" + ring.gen() + "/" + offset + ".ts");
        player.setMediaSource(new ProgressiveMediaSource.Factory(ring.factory()).createMediaSource(item));
        player.prepare();
        player.play();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            connect();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            behind += keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 10_000 : -10_000;
            // Clamping keeps playback from going ahead of live (0) or further back than the buffer
            // holds. For example, two left presses ask for 20000 ms, but this is cut back to
            // availMs().
            behind = Math.max(0, Math.min(ring.availMs(), behind));
            // Turns "now minus behind" into a ring offset, so playback starts again from there.
            play(ring.offsetAt(SystemClock.elapsedRealtime() - behind));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // A ring that ends before the stream's tracks are known leaves the player IDLE with an error.
        if ((playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) && ring.isEnded()) {
            // A null error means the stream ended without a failure.
            String err = ring.error();
            say(err != null ? err : "A transmissão terminou");
        }
    }

    @Override
    protected void onDestroy() {
        ring.stop();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private void say(String message) {
        Log.i("MainActivity", message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}

/*
 * Robolectric tests run MainActivity against a loopback HttpServer. Its /live.ts handler answers
 * 200 and keeps the exchange open in `live`, so each test decides when transport-stream packets
 * arrive and when the stream ends. await runs the main looper until a condition holds or a 10 s
 * deadline passes. logs reads back messages from ShadowLog, where MainActivity.say and the player
 * write. The nested Play class is a manual harness driven by system properties.
 */
package br.iptv.tv;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.util.EventLogger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Port 0 lets the system choose a free port; open reads it back from getAddress.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    /**
     * Volatile because the handler sets it on a server thread while test code polls it.
     */
    private volatile HttpExchange live;

    public AppTest() throws IOException {
        server.createContext("/live.ts", x -> {
            // A length of 0 means a chunked body of unbounded length. The handler returns without
            // closing the exchange, so the response stays open until a test closes `live`.
            x.sendResponseHeaders(200, 0);
            live = x;
        });
        server.start();
    }

    private ActivityController<MainActivity> open(String path) {
        var url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, url)).setup();
    }

    /** Sends five TS packets, the fewest that the TS sniffer takes: PAT, PMT with one ID3 stream, PAT, PMT, PAT. */
    private void send() throws IOException {
        // Waits until the ring's request has reached the server before writing.
        await(() -> live != null);
        for (int i = 0; i < 5; i++) {
            byte[] head = HexFormat.of().parseHex(i % 2 == 0 ? "474000100000b00d0001c100000001e100e8f95e7d"
                    : "474100100002b0120001c10000e101f00015e101f000bcc37684");
            // Pads each header to the 188-byte packet size with 0xFF bytes, so five packets make
            // 940 bytes.
            byte[] packet = Arrays.copyOf(head, 188);
            Arrays.fill(packet, head.length, 188, (byte) -1);
            live.getResponseBody().write(packet);
        }
        // Flushes so the bytes reach the client now instead of staying in the server's buffer.
        live.getResponseBody().flush();
    }

    private static void await(BooleanSupplier condition) {
        for (long until = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); ) {
            // Fails the test if the condition has not held within 10 s of wall time.
            assertTrue(System.nanoTime() < until);
            // Runs pending main-thread tasks so callbacks from the player and the ring can make
            // the condition true.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Logged messages that begin with start, less start. */
    private static String logs(String start) {
        // Joins the matches with ", " so callers can test with contains; logs("") returns every
        // message.
        return String.join(", ", ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.startsWith(start))
                .map(m -> m.substring(start.length())).toList());
    }

    @Test
    public void theTvLauncherShowsTheAppAndWithoutAUrlItSaysSoAndCloses() {
        var app = RuntimeEnvironment.getApplication();
        var launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        var info = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.applicationInfo;
        assertEquals(List.of("IPTV", R.mipmap.ic_launcher, R.drawable.banner),
                List.of(app.getString(R.string.app_name), info.icon, info.banner));
        // The launcher intent carries no URL, so onCreate shows its message and finishes.
        assertTrue(Robolectric.buildActivity(MainActivity.class, launcher).setup().get().isFinishing());
        assertEquals("Nenhuma URL de transmissão", ShadowToast.getTextOfLatestToast());
    }

    private static String played(MainActivity activity) {
        return activity.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test
    public void playsTheStreamThroughTheRingFromTheLiveEdgeToItsEnd() throws IOException {
        MainActivity activity = open("/live.ts").get();
        send();
        // Closing the exchange ends the HTTP body, which ends the ring.
        live.close();
        // The player's thread goes on only as the clock moves.
        await(() -> {
            // Moves the looper clock 10 ms on each poll.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            return logs("").contains("A transmissão terminou");
        });
        assertEquals(Player.STATE_ENDED, activity.player.getPlaybackState());
    }

    @Test
    public void leftAndRightShiftTenSecondsWithinTheBufferAndNotPastLive() throws IOException {
        MainActivity activity = open("/live.ts").get();
        String uris = played(activity);
        // Each round moves the clock 10 s and then sends 940 bytes, so the ring holds 940 and then
        // 1880 bytes at times 10 s apart.
        for (long total : new long[] {940, 1880}) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            send();
            // A time past every write makes offsetAt return the total so far.
            await(() -> activity.ring.offsetAt(Long.MAX_VALUE) == total);
        }
        // Left gives 940; a second left is clamped to the buffer and stays at 940; right returns
        // to live at 1880 and stays there; the last left goes back to 940.
        for (int key : new int[] {KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT,
                KEYCODE_DPAD_LEFT}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            uris += ", " + played(activity);
        }
        // 10 s of the buffer can be reached.
        assertEquals("0.ts, 940.ts, 940.ts, 1880.ts, 1880.ts, 940.ts", uris.replace("ring://2/", ""));
    }

    @Test
    public void okReconnectsAndPlaysTheNewConnectionFromItsStart() {
        MainActivity activity = open("/live.ts").get();
        String first = played(activity);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Center reconnects, which gives a new generation and starts again at offset 0.
        assertEquals("ring://2/0.ts, ring://4/0.ts", first + ", " + played(activity));
    }

    @Test
    public void aFailedStreamShowsTheRingsError() {
        open("/missing.ts");
        // No context serves /missing.ts, so the server answers 404 and the ring's error text is
        // logged through say.
        await(() -> logs("").contains("Response code: 404"));
    }

    @Test
    public void closingStopsTheRingAndReleasesThePlayer() {
        // Destroys the activity right after setup, while the stream is still open.
        MainActivity activity = open("/live.ts").destroy().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.ring.isEnded());
        // Messages beginning with "Release " show that player.release ran.
        assertFalse(logs("Release ").isEmpty());
        // Stopping the ring on destroy must not show the end-of-stream toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The README's host: opens -Durl, sends -Dkeys. */
    @RunWith(RobolectricTestRunner.class)
    public static class Play {
        @Test
        public void play() throws InterruptedException {
            ShadowLog.stream = System.out;
            String url = System.getProperty("url");
            var screen = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_VIEW, url == null ? null : Uri.parse(url))).setup();
            if (url != null) {
                screen.get().player.addAnalyticsListener(new EventLogger());
            }
            // The added comma and the -1 limit leave an empty last item, so playback runs once
            // more after the last key. An empty name gives KEYCODE_UNKNOWN, which MainActivity
            // passes to its superclass.
            for (String key : (System.getProperty("keys", "") + ",").split(",", -1)) {
                // Thirty 100 ms steps let 3 s of real time and 3 s of looper time pass before each
                // key.
                for (int i = 0; i < 30; i++) {
                    Thread.sleep(100);
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                System.out.println((url == null ? "" : played(screen.get()) + " ") + key);
                int code = KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + key);
                screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            }
            screen.destroy();
        }
    }
}

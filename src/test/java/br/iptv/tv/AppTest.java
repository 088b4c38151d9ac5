package br.iptv.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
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
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private volatile HttpExchange live;

    public AppTest() throws IOException {
        server.createContext("/live.ts", x -> {
            x.sendResponseHeaders(200, 0);
            live = x;
        });
        server.start();
    }

    private ActivityController<MainActivity> open(String path) {
        var url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, url)).setup();
    }

    private void send() throws IOException {
        await(() -> live != null);
        live.getResponseBody().write(new byte[1000]);
        live.getResponseBody().flush();
    }

    private static void await(BooleanSupplier condition) {
        for (long until = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); ) {
            assertTrue(System.nanoTime() < until);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Logged messages that begin with start, less start. */
    private static String logs(String start) {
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
        assertTrue(Robolectric.buildActivity(MainActivity.class, launcher).setup().get().isFinishing());
        assertEquals("Nenhuma URL de transmissão", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsTheStreamThroughTheRingFromTheLiveEdgeToItsEnd() throws IOException {
        open("/live.ts");
        send();
        live.close();
        await(() -> logs("").contains("A transmissão terminou"));
        assertEquals("1000 bytes read", logs("ring://2/0.ts: "));
    }

    @Test
    public void leftAndRightShiftTenSecondsWithinTheBufferAndNotPastLive() throws IOException {
        MainActivity activity = open("/live.ts").get();
        for (long total : new long[] {1000, 2000}) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            send();
            await(() -> activity.ring.offsetAt(Long.MAX_VALUE) == total);
        }
        for (int key : new int[] {21, 21, 22, 22, 21}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // 10 s of the buffer can be reached.
        assertEquals("0.ts, 1000.ts, 1000.ts, 2000.ts, 2000.ts, 1000.ts", logs("prepare ring://2/"));
    }

    @Test
    public void okReconnectsAndPlaysTheNewConnectionFromItsStart() {
        MainActivity activity = open("/live.ts").get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals("2/0.ts, 4/0.ts", logs("prepare ring://"));
    }

    @Test
    public void aFailedStreamShowsTheRingsError() {
        open("/missing.ts");
        await(() -> logs("").contains("Response code: 404"));
    }

    @Test
    public void closingStopsTheRingAndReleasesThePlayer() {
        MainActivity activity = open("/live.ts").destroy().get();
        await(() -> logs("").contains("bytes read"));
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.ring.isEnded());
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
            for (String key : (System.getProperty("keys", "") + ",").split(",", -1)) {
                for (int i = 0; i < 30; i++) {
                    Thread.sleep(100);
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                System.out.println(key);
                screen.get().dispatchKeyEvent(new KeyEvent(0, KeyEvent.keyCodeFromString("KEYCODE_DPAD_" + key)));
            }
            screen.destroy();
        }
    }
}

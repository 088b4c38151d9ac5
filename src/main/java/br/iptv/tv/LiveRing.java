package br.iptv.tv;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Buffer circular única que guarda o trecho mais recente da transmissão ao vivo.
 *
 * <p>Uma thread baixa o fluxo e escreve aqui; o {@link Source} lê a partir de um offset.
 * Amostras de tempo×offset permitem converter entre instante e posição no fluxo.</p>
 */
final class LiveRing {

    /** Quantidade de samples de tempo×offset guardados. */
    private static final int SAMPLES = 2048;
    /** Intervalo mínimo entre dois samples. */
    private static final long INTERVAL_MS = 200;

    private final byte[] buf;
    private final long[] sampleMs = new long[SAMPLES];
    private final long[] sampleOff = new long[SAMPLES];

    private int sampleCount;
    private long total;
    private int gen;
    private boolean ended;
    private String err;
    private Call call;

    LiveRing(int bytes) {
        buf = new byte[bytes];
    }

    /**
     * Conecta e joga o corpo numa thread. Reconectar aborta nas duas pontas: a chamada HTTP
     * pendurada é cancelada e as leituras em curso retornam -1.
     */
    void start(OkHttpClient http, Request request) {
        stop();
        int my;
        synchronized (this) {
            // Raising gen makes put and end from the previous thread do nothing. Readers opened
            // with the old gen get -1.
            my = ++gen;
            total = 0;
            sampleCount = 0;
            err = null;
            ended = false;
        }
        Call c = http.newCall(request);
        call = c;
        new Thread(() -> {
            try (Response resp = c.execute()) {
                if (!resp.isSuccessful()) {
                    throw new IOException("Response code: " + resp.code());
                }
                InputStream in = resp.body().byteStream();
                byte[] tmp = new byte[64 * 1024];
                int n;
                while ((n = in.read(tmp)) != -1) {
                    if (!put(my, tmp, n)) {
                        return; // substituída
                    }
                }
                end(my, null);
            } catch (IOException e) {
                // A non-null err marks failure, and a null message becomes "null". A normal end
                // passes null.
                end(my, String.valueOf(e.getMessage()));
            }
        }, "aovivo").start();
    }

    void stop() {
        Call c = call;
        call = null;
        if (c != null) {
            c.cancel();
        }
        synchronized (this) {
            gen++;
            ended = true;
            notifyAll();
        }
    }

    synchronized int gen() {
        return gen;
    }

    synchronized boolean isEnded() {
        return ended;
    }

    synchronized String error() {
        return err;
    }

    private synchronized boolean put(int my, byte[] tmp, int n) {
        if (my != gen) {
            return false;
        }
        int cap = buf.length;
        // Offsets are absolute, and the slot is offset modulo capacity. Example: capacity 100,
        // total 250, n 80 gives at 50. The first 50 bytes fill to the end and 30 wrap to index 0.
        int at = (int) (total % cap);
        int first = Math.min(n, cap - at);
        System.arraycopy(tmp, 0, buf, at, first);
        if (first < n) {
            System.arraycopy(tmp, first, buf, 0, n - first);
        }
        total += n;
        long now = SystemClock.elapsedRealtime();
        // The sampleCount == 0 check avoids index -1. Samples are at least 200 ms apart, so 2048
        // of them span at least about 409 s.
        if (sampleCount == 0 || now - sampleMs[(sampleCount - 1) % SAMPLES] >= INTERVAL_MS) {
            sampleMs[sampleCount % SAMPLES] = now;
            sampleOff[sampleCount % SAMPLES] = total;
            sampleCount++;
        }
        notifyAll();
        return true;
    }

    private synchronized void end(int my, String error) {
        if (my != gen) {
            return;
        }
        err = error;
        ended = true;
        notifyAll();
    }

    private long oldest() {
        // Keeps a margin of one sixteenth of the buffer behind the write head, so a reader sent
        // here is not overwritten right away. Example: a 16 MiB buffer with 40 MiB written gives
        // 40 - 16 + 1 = 25 MiB.
        return Math.max(0, total - buf.length + buf.length / 16);
    }

    /** Offset do último sample até o instante dado, limitado ao que ainda está na buffer. */
    synchronized long offsetAt(long timeMs) {
        long oldest = oldest();
        long offset = oldest;
        // Only the last SAMPLES samples are still stored. The loop stops at the first sample later
        // than timeMs.
        for (int i = Math.max(0, sampleCount - SAMPLES); i < sampleCount && sampleMs[i % SAMPLES] <= timeMs; i++) {
            offset = sampleOff[i % SAMPLES];
        }
        return Math.max(oldest, Math.min(offset, total));
    }

    /** Instante do primeiro sample que alcança o offset; agora, se nenhum alcança. */
    synchronized long timeAt(long offset) {
        for (int i = Math.max(0, sampleCount - SAMPLES); i < sampleCount; i++) {
            if (sampleOff[i % SAMPLES] >= offset) {
                return sampleMs[i % SAMPLES];
            }
        }
        return SystemClock.elapsedRealtime();
    }

    /** Quantos ms da buffer são alcançáveis agora. */
    synchronized long availMs() {
        return sampleCount == 0 ? 0 : Math.max(0, SystemClock.elapsedRealtime() - timeAt(oldest()));
    }

    /** Copia a partir de pos[0] e avança; -1 quando reconectou ou o fluxo terminou. */
    synchronized int read(int my, long[] pos, byte[] out, int off, int max) throws IOException {
        while (my == gen) {
            // Bytes below total - capacity have already been overwritten. The reader jumps to
            // oldest(), which is past the exact edge.
            if (pos[0] < total - buf.length) {
                pos[0] = oldest(); // caiu da janela
            }
            if (pos[0] < total) {
                int cap = buf.length;
                int at = (int) (pos[0] % cap);
                // Copies only contiguous bytes up to the wrap point. The caller's next read picks
                // up the rest from index 0.
                int n = (int) Math.min(Math.min(max, total - pos[0]), cap - at);
                System.arraycopy(buf, at, out, off, n);
                pos[0] += n;
                return n;
            }
            if (ended) {
                return -1;
            }
            try {
                // The timeout rechecks gen and ended even if no notifyAll arrives.
                wait(250);
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        return -1;
    }

    DataSource.Factory factory() {
        return () -> new Source(this);
    }

    static final class Source extends BaseDataSource {
        private final LiveRing r;
        private final long[] pos = new long[1];
        private Uri uri;
        private int gen;

        Source(LiveRing r) {
            super(true);
            this.r = r;
        }

        @Override
        public long open(DataSpec spec) {
            transferInitializing(spec);
            uri = spec.uri;
            // The host carries the generation, and the last segment is "<offset>.ts". For example,
            // "123.ts" gives 123 plus spec.position.
            gen = Integer.parseInt(uri.getHost());
            String p = uri.getLastPathSegment();
            pos[0] = Long.parseLong(p.substring(0, p.length() - 3)) + spec.position; // tira o ".ts" e só o offset fica
            transferStarted(spec);
            return C.LENGTH_UNSET; // fluxo ao vivo não tem tamanho
        }

        @Override
        public int read(byte[] out, int off, int max) throws IOException {
            if (max == 0) {
                return 0;
            }
            int n = r.read(gen, pos, out, off, max);
            if (n > 0) {
                bytesTransferred(n);
            }
            return n;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            if (uri != null) {
                uri = null;
                transferEnded();
            }
        }
    }
}

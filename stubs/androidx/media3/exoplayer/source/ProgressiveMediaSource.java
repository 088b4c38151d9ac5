// Stand-in: no registry here serves media3.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class ProgressiveMediaSource {
    /** Not media3's: for the stand-in player. */
    public DataSource.Factory dataSourceFactory;
    public MediaItem mediaItem;

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            ProgressiveMediaSource source = new ProgressiveMediaSource();
            source.dataSourceFactory = dataSourceFactory;
            source.mediaItem = mediaItem;
            return source;
        }
    }
}

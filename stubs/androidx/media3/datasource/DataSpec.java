// Stand-in: no registry here serves media3.
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;
    public final long position = 0;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}

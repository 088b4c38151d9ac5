// Stand-in: no registry here serves media3.
package androidx.media3.common;

public final class C {
    public static final long LENGTH_UNSET = -1;
}

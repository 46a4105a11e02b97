// Stand-in for Media3's release-timeout exception (shrunk name).
package androidx.fragment.app;

public final class i0_2 extends RuntimeException {
    public i0_2(String message) { super(message); }
}

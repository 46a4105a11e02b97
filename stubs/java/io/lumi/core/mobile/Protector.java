// Stand-in for the proxy core's socket protector interface (the core is a Go library, not served).
package io.lumi.core.mobile;

public interface Protector {
    boolean protect(long fd);
}

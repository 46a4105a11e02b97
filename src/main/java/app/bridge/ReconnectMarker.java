/*
 * Immutable pair of a target version string and a millisecond time, compared by value.
 */
package app.bridge;

public final class ReconnectMarker {
    public final long atMs;
    public final String toVersion;

    /**
     * The constructor takes toVersion first and then atMs, the reverse of the field order.
     */
    public ReconnectMarker(String toVersion, long atMs) {
        this.atMs = atMs;
        this.toVersion = toVersion;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ReconnectMarker)) return false;
        ReconnectMarker other_ = (ReconnectMarker) other;
        // toVersion must be non-null, because equals and hashCode dereference it.
        return atMs == other_.atMs && toVersion.equals(other_.toVersion);
    }

    public int hashCode() {
        return (Long.hashCode(atMs) * 31) + toVersion.hashCode();
    }

    public String toString() {
        return "ReconnectMarker(atMs=" + atMs + ", toVersion=" + toVersion + ")";
    }
}

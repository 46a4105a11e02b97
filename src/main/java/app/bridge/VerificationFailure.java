/*
 * Immutable pair of a code string and a detail string, compared by value on both.
 */
package app.bridge;

public final class VerificationFailure {
    public final String code;
    public final String detail;

    public VerificationFailure(String code, String detail) {
        this.code = code;
        this.detail = detail;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof VerificationFailure)) return false;
        VerificationFailure that = (VerificationFailure) other;
        // Both strings must be non-null, because equals and hashCode dereference them.
        return code.equals(that.code) && detail.equals(that.detail);
    }

    @Override
    public int hashCode() {
        // The hash combines code and detail with the factor 31, which matches equals, so equal
        // objects hash alike.
        return 31 * code.hashCode() + detail.hashCode();
    }

    @Override
    public String toString() {
        return "VerificationFailure(code=" + code + ", detail=" + detail + ")";
    }
}

/*
 * Value object for a package's name, version code, version name, signer set and lineage list.
 * Equality and hashing cover all five fields.
 */
package app.bridge;

import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class PackageFacts {
    public final String packageName;
    public final long versionCode;
    public final String versionName;
    /**
     * signers and lineage must be non-null, because equals, hashCode and toString call them
     * directly. packageName and versionName may be null.
     */
    public final Set<?> signers;
    public final List lineage;

    public PackageFacts(String packageName, long versionCode, String versionName, Set<?> signers, List<?> lineage) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.signers = signers;
        this.lineage = lineage;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PackageFacts)) return false;
        PackageFacts other_ = (PackageFacts) other;
        // Signer comparison uses Set equality, which ignores order. Lineage uses List equality,
        // which requires the same elements in the same order.
        return Intrinsics.areEqual(packageName, other_.packageName)
            && versionCode == other_.versionCode
            && Intrinsics.areEqual(versionName, other_.versionName)
            && signers.equals(other_.signers)
            && lineage.equals(other_.lineage);
    }

    public int hashCode() {
        int h = packageName == null ? 0 : packageName.hashCode();
        // Each field is folded in with the factor 31, in the order equals compares them, so equal
        // objects hash alike.
        h = 31 * h + Long.hashCode(versionCode);
        h = 31 * h + (versionName == null ? 0 : versionName.hashCode());
        h = 31 * h + signers.hashCode();
        h = 31 * h + lineage.hashCode();
        return h;
    }

    public String toString() {
        return "PackageFacts(packageName=" + packageName
            + ", versionCode=" + versionCode
            + ", versionName=" + versionName
            + ", signers=" + signers
            + ", lineage=" + lineage
            + ")";
    }
}

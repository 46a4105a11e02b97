package app.bridge;

// 设备档位：按内存与低内存标志划分。
public final class DeviceTierInfo {
    public enum Tier { low, mid, high }

    public final Tier tier;
    public final long totalMb;
    public final boolean lowRam;
    public final int sdk;
    public final String reason;

    public DeviceTierInfo(Tier tier, long totalMb, boolean lowRam, int sdk, String reason) {
        this.tier = tier;
        this.totalMb = totalMb;
        this.lowRam = lowRam;
        this.sdk = sdk;
        this.reason = reason;
    }
}

/*
 * Places the device in the low, mid or high tier from its total RAM in whole megabytes and the
 * system low-RAM flag. It returns the tier together with those figures, the SDK level and a
 * Chinese reason string.
 */
package device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import app.bridge.DeviceTierInfo;

/** 按总内存与系统低内存标志判定设备档位。 */
public abstract class DeviceTierProbe {
    public static DeviceTierInfo detect(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Integer division truncates, so memory just under 3072 MB counts as 3071 and falls in
        // low.
        long totalMb = info.totalMem / (1024L * 1024L);
        boolean lowRam = am.isLowRamDevice();
        DeviceTierInfo.Tier tier;
        String reason;
        // The low-RAM flag forces low whatever the memory size. Otherwise 4096 MB gives mid, and
        // exactly 6144 MB gives high because the comparisons are strict.
        if (lowRam || totalMb < 3072) {
            tier = DeviceTierInfo.Tier.low;
            reason = lowRam ? "系统标记为低内存设备" : "总内存 " + totalMb + "MB < 3072MB";
        } else if (totalMb < 6144) {
            tier = DeviceTierInfo.Tier.mid;
            reason = "总内存 " + totalMb + "MB < 6144MB";
        } else {
            tier = DeviceTierInfo.Tier.high;
            reason = "总内存 " + totalMb + "MB";
        }
        return new DeviceTierInfo(tier, totalMb, lowRam, Build.VERSION.SDK_INT, reason);
    }
}

package app.bridge;

import android.util.Log;

import com.weltaza.app.LumiVpnService;

// 提交一次启动：在代次持有者的锁内由 StartVpnTask 调用。
public final class VpnCommit implements wb.a_2 {
    public final int kind;
    public final long generation;
    public final LumiVpnService service;
    public final String savedConfig;

    public VpnCommit(int kind, long generation, LumiVpnService service, String savedConfig) {
        this.kind = kind;
        this.generation = generation;
        this.service = service;
        this.savedConfig = savedConfig;
    }

    @Override
    public Object b() {
        LumiVpnService.epochHolder.committed = generation;
        service.sessionEpoch = generation;
        LumiVpnService.vpnState = "connected";
        LumiVpnService.lastError = "";
        if (savedConfig != null) {
            try {
                files.FileTextUtils.writeText(service.getLastConfigFile(), savedConfig);
            } catch (Throwable e) {
                Log.e("LumiVpn", "保存配置失败", e);
            }
        }
        return kb.j_2.a;
    }
}

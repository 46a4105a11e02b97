package app.bridge;

import android.util.Log;

import com.weltaza.app.LumiVpnService;

import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

// 提交一次启动：在代次持有者的锁内由 StartVpnTask 调用。
public final class VpnCommit implements Function0 {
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
    public Object invoke() {
        LumiVpnService.epochHolder.committed = generation;
        service.sessionEpoch = generation;
        LumiVpnService.vpnState = "connected";
        LumiVpnService.lastError = "";
        if (savedConfig != null) {
            try {
                FilesKt.writeText(service.getLastConfigFile(), savedConfig, Charsets.UTF_8);
            } catch (Throwable e) {
                Log.e("LumiVpn", "保存配置失败", e);
            }
        }
        return Unit.INSTANCE;
    }
}

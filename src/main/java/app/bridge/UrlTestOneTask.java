package app.bridge;

import com.weltaza.app.LumiVpnService;

import io.lumi.core.mobile.Instance;

import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

// 单节点测速：测速序号已变（被取消）时不再测。
public final class UrlTestOneTask implements Function0 {
    public final int kind;
    public final long sequence;
    public final LumiVpnService service;
    public final String tag;

    public UrlTestOneTask(int kind, long sequence, LumiVpnService service, String tag) {
        this.kind = kind;
        this.sequence = sequence;
        this.service = service;
        this.tag = tag;
    }

    @Override
    public Object invoke() {
        if (service.urlTestSeq.get() != sequence) return "{\"delay\":-1,\"reason\":\"CANCELLED\"}";
        JSONObject out = new JSONObject();
        try {
            Instance core = service.core;
            if (core == null) throw new Exception("NO_CORE");
            out.put("delay", core.urlTestOne(tag));
        } catch (Throwable t) {
            try {
                out.put("delay", -1).put("reason", t.getMessage() != null ? t.getMessage() : t.toString());
            } catch (Throwable ignored) {}
        }
        return out.toString();
    }
}

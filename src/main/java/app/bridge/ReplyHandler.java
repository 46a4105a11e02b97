package app.bridge;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel.Result;
import kotlin.jvm.functions.Function1;

public final class ReplyHandler implements Function1 {
    public final int kind;
    public final Result callback;

    public ReplyHandler(Result result, int kind) {
        this.kind = kind;
        this.callback = result;
    }

    @Override
    public final java.lang.Object invoke(java.lang.Object obj) {
        int i = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        Result result = this.callback;
        switch (i) {
            case 0: {
                String value = (String) obj;
                // A null value becomes JSON with delay -1 and reason BRIDGE_ERROR, so the caller
                // still receives parseable JSON.
                result.success(value == null ? "{\"delay\":-1,\"reason\":\"BRIDGE_ERROR\"}" : value);
                return unit;
            }
            case 1: {
                String value = (String) obj;
                result.success(value == null ? "" : value);
                return unit;
            }
            case 2: {
                String value = (String) obj;
                // Null is replaced by a fixed fallback text rather than passed on.
                result.success(value == null ? "(\u8bfb\u53d6\u5931\u8d25)" : value);
                return unit;
            }
            case 3:
                // Kinds 3 and 4 reply "ok" only for Boolean.TRUE; false and null both reply
                // "fail".
                result.success(kotlin.jvm.internal.Intrinsics.areEqual((Boolean) obj, Boolean.TRUE) ? "ok" : "fail");
                return unit;
            case 4:
                result.success(kotlin.jvm.internal.Intrinsics.areEqual((Boolean) obj, Boolean.TRUE) ? "ok" : "fail");
                return unit;
            case 5: {
                String value = (String) obj;
                // Null becomes "0,0".
                result.success(value == null ? "0,0" : value);
                return unit;
            }
            case 6:
                // Ignores its argument and always replies true.
                result.success(Boolean.TRUE);
                return unit;
            case 7:
                // Passes the Boolean through, null included.
                result.success((Boolean) obj);
                return unit;
            default:
                try {
                    // A non-Map argument throws ClassCastException, which is caught, so no reply
                    // is sent.
                    result.success((Map) obj);
                } catch (Throwable ex) {
                    // reply 的異常一律忽略
                }
                return unit;
        }
    }
}

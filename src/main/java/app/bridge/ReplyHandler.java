package app.bridge;

import java.util.Map;

import callback.ResultCallback;
import kotlin.jvm.functions.Function1;

public final class ReplyHandler implements Function1 {
    public final int kind;
    public final ResultCallback callback;

    public ReplyHandler(ResultCallback result, int n) {
        this.kind = n;
        this.callback = result;
    }

    @Override
    public final java.lang.Object invoke(java.lang.Object obj) {
        int i = this.kind;
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        ResultCallback result = this.callback;
        switch (i) {
            case 0: {
                String value = (String) obj;
                result.reply(value == null ? "{\"delay\":-1,\"reason\":\"BRIDGE_ERROR\"}" : value);
                return unit;
            }
            case 1: {
                String value = (String) obj;
                result.reply(value == null ? "" : value);
                return unit;
            }
            case 2: {
                String value = (String) obj;
                result.reply(value == null ? "(\u8bfb\u53d6\u5931\u8d25)" : value);
                return unit;
            }
            case 3:
                result.reply(kotlin.jvm.internal.Intrinsics.areEqual((Boolean) obj, Boolean.TRUE) ? "ok" : "fail");
                return unit;
            case 4:
                result.reply(kotlin.jvm.internal.Intrinsics.areEqual((Boolean) obj, Boolean.TRUE) ? "ok" : "fail");
                return unit;
            case 5: {
                String value = (String) obj;
                result.reply(value == null ? "0,0" : value);
                return unit;
            }
            case 6:
                result.reply(Boolean.TRUE);
                return unit;
            case 7:
                result.reply((Boolean) obj);
                return unit;
            default:
                try {
                    result.reply((Map) obj);
                } catch (Throwable ex) {
                    // reply 的異常一律忽略
                }
                return unit;
        }
    }
}

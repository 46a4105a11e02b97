package app.bridge;

import com.weltaza.app.LumiVpnService;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// 拆除连接并按启动 id 停止服务。
public final class ServiceStopTask implements Function0 {
    public final LumiVpnService service;
    public final int id;

    public ServiceStopTask(LumiVpnService service, int id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public Object invoke() {
        // Teardown always runs; the start id goes only to the two follow-up calls. Always returns
        // Unit.INSTANCE.
        service.teardown();
        service.markDisconnectedIfLatest(id);
        service.stopIfStale(id);
        return Unit.INSTANCE;
    }
}

package app.bridge;

import com.weltaza.app.LumiVpnService;

// 拆除连接并按启动 id 停止服务。
public final class ServiceStopTask implements wb.a_2 {
    public final LumiVpnService service;
    public final int id;

    public ServiceStopTask(LumiVpnService service, int id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public Object b() {
        session.VpnSessionHolder holder = LumiVpnService.epochHolder;
        // Teardown always runs; the start id goes only to the two follow-up calls. Always returns
        // kb.j_2.a.
        service.teardown();
        service.markDisconnectedIfLatest(id);
        service.stopIfStale(id);
        return kb.j_2.a;
    }
}

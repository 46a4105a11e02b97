/*
 * Runnable whose kind selects between two service actions. Kind 0 updates restart and epoch state
 * under stateLock, then runs a kind-0 VpnStatusTask asynchronously. Any other kind tears the
 * service down and may mark the shared state disconnected.
 */
package app.bridge;

import com.weltaza.app.LumiVpnService;

public final class ServiceRunnable implements Runnable {
    public final int kind;
    public final LumiVpnService service;

    public ServiceRunnable(LumiVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                LumiVpnService svc = service;
                synchronized (svc.stateLock) {
                    // While restarting, it only records foregroundStarted and cancels pending
                    // tests. Otherwise the next urlTestSeq value becomes startedEpoch.
                    if (svc.restarting) {
                        svc.foregroundStarted = true;
                        svc.cancelPendingTests();
                    } else {
                        svc.startedEpoch = svc.urlTestSeq.incrementAndGet();
                    }
                }
                // This is started after the lock is released; kind 0 forwards a network change to
                // the core.
                svc.runAsync(new VpnStatusTask(svc, 0));
                return;
            }
            default: {
                service.teardown();
                // The global state is reset only if no service is registered or this one is, so
                // another active service's state is left alone.
                if (LumiVpnService.activeService == null || LumiVpnService.activeService == service) {
                    LumiVpnService.vpnState = "disconnected";
                }
                return;
            }
        }
    }
}

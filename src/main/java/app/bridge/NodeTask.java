/*
 * Wraps one deferred call chosen by kind: selecting a node or setting a mode on a VPN service's
 * core instance, or finding a regex match. Kinds 0 and 1 return a Boolean that is false when the
 * core is absent or the call throws. Any other kind returns the first match from index 0 or null,
 * which lets UpdateVerifier use it as the seed of a match sequence.
 */
package app.bridge;

import com.weltaza.app.LumiVpnService;

import io.lumi.core.mobile.Instance;

import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;

public final class NodeTask implements Function0 {
    public final int kind;
    public final Object target;
    public final String argument;

    public NodeTask(int kind, Object target, String arg) {
        this.kind = kind;
        this.target = target;
        this.argument = arg;
    }

    @Override
    public final java.lang.Object invoke() {
        int i = this.kind;
        boolean result = false;
        switch (i) {
            case 0: {
                LumiVpnService svc = (LumiVpnService) this.target;
                String nodeTag = this.argument;
                try {
                    Instance instance = svc.core;
                    if (instance != null) {
                        result = instance.selectNode(nodeTag);
                    }
                } catch (Throwable t) {
                    // selectNode 拋異常時回傳 false
                }
                return result;
            }
            case 1: {
                LumiVpnService svc = (LumiVpnService) this.target;
                String mode = this.argument;
                try {
                    Instance instance2 = svc.core;
                    if (instance2 != null) {
                        // Lowercasing with Locale.ROOT keeps the mode independent of the device
                        // locale. A null mode throws here and yields false.
                        String lowered = mode.toLowerCase(Locale.ROOT);
                        result = instance2.setMode(lowered);
                    }
                } catch (Throwable t) {
                    // setMode 拋異常時回傳 false
                }
                return result;
            }
            default: {
                // 第一個正則匹配，找不到時為 null
                Regex regex = (Regex) this.target;
                String input = this.argument;
                return regex.find(input, 0);
            }
        }
    }
}

// Stand-in for the proxy core's package-level calls (the core is a Go library, not served). It reads the config's
// outbounds, tests delays with timed TCP connects, keeps the url-test settings and writes a log line per action;
// it routes no traffic.
package io.lumi.core.mobile;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public final class Mobile {
    static volatile String logFile;
    static volatile Protector protector;
    static volatile String urlTestMode = "";
    static volatile String urlTestTargets = "";
    static volatile boolean urlTestOnCellular;
    static volatile long clockOffsetMs;
    static volatile boolean configDone = true;
    static volatile String configResults = "{}";
    static volatile String configReasons = "{}";

    static synchronized void log(String line) {
        String path = logFile;
        if (path == null) return;
        try (FileWriter out = new FileWriter(path, true)) {
            out.write(line + "\n");
        } catch (IOException ignored) {}
    }

    public static void setLogFile(String path) {
        logFile = path;
        log("log file " + path);
    }

    public static void setProtect(Protector p) { protector = p; }

    public static Instance startFD(String config, long fd) throws Exception {
        List<Node> nodes = Node.parse(config);
        log("start fd=" + fd + " nodes=" + nodes.size());
        return new Instance(nodes, fd);
    }

    public static String urlTestConfig(String config) throws Exception {
        return Node.testAll(Node.parse(config), null).toString();
    }

    public static void urlTestConfigStart(String config) throws Exception {
        List<Node> nodes = Node.parse(config);
        configDone = false;
        new Thread(() -> {
            JSONObject reasons = new JSONObject();
            try {
                configResults = Node.testAll(nodes, reasons).toString();
                configReasons = reasons.toString();
            } catch (Exception ignored) {
            } finally {
                configDone = true;
            }
        }).start();
    }

    public static boolean urlTestConfigDone() { return configDone; }

    public static String urlTestConfigResults() { return configResults; }

    public static String urlTestConfigReasons() { return configReasons; }

    public static String urlTestSetup() throws Exception {
        return new JSONObject().put("mode", urlTestMode).put("targets", urlTestTargets)
                .put("onCellular", urlTestOnCellular).put("clockOffsetMs", clockOffsetMs).toString();
    }

    public static void setUrlTestMode(String mode) { urlTestMode = mode; }

    public static void setUrlTestTargets(String targets) { urlTestTargets = targets; }

    public static void setUrlTestOnCellular(boolean on) { urlTestOnCellular = on; }

    public static void setClockOffsetMs(long ms) { clockOffsetMs = ms; }
}

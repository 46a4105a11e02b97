// Stand-in for a running proxy core (the core is a Go library, not served): node selection, mode, delay tests
// and the exit address of the selected node. Its fatal text tells that the TUN descriptor it runs on was closed.
// It counts the bytes the device sends into the TUN as upload; it routes nothing, so nothing comes back down.
package io.lumi.core.mobile;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;

public final class Instance {
    final List<Node> nodes;
    final long fd;
    final Path tun;
    volatile Node selected;
    volatile String mode = "rule";
    volatile boolean closed;
    volatile long uploaded;

    Instance(List<Node> nodes, long fd) {
        this.nodes = nodes;
        this.fd = fd;
        this.selected = nodes.get(0);
        this.tun = tunTarget();
        Thread reader = new Thread(this::countUpload, "tun-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads what the device sends into the TUN and counts it, until close() or until the descriptor goes. */
    void countUpload() {
        try (FileInputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
            byte[] buffer = new byte[65536];
            while (!closed && fatal().isEmpty()) {
                int read = in.available() > 0 ? in.read(buffer) : 0;
                if (read > 0) uploaded += read;
                else Thread.sleep(50);
            }
        } catch (Exception ignored) {}
    }

    /** What the TUN descriptor refers to now, or null once it is closed. */
    Path tunTarget() {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd));
        } catch (Exception e) {
            return null;
        }
    }

    Node find(String tag) {
        for (Node node : nodes) if (node.tag.equals(tag)) return node;
        return null;
    }

    public boolean selectNode(String tag) {
        Node node = find(tag);
        if (node != null) selected = node;
        Mobile.log("select " + tag + " " + (node != null));
        return node != null;
    }

    public boolean setMode(String m) {
        boolean ok = m.equals("rule") || m.equals("global") || m.equals("direct");
        if (ok) mode = m;
        Mobile.log("mode " + m + " " + ok);
        return ok;
    }

    public void onNetworkChange() { Mobile.log("network changed"); }

    public String fatal() {
        return closed || (tun != null && tun.equals(tunTarget())) ? "" : "tun device closed";
    }

    public long trafficUp() { return uploaded; }

    public long trafficDown() { return 0; }

    public String currentNode() { return selected.tag; }

    public String exitIP() { return selected.server; }

    public String urlTestAll() throws Exception { return Node.testAll(nodes, null).toString(); }

    public long urlTestOne(String tag) throws Exception {
        Node node = find(tag);
        if (node == null) throw new Exception("NO_NODE");
        return node.delay();
    }

    public void close() {
        closed = true;
        Mobile.log("close");
    }
}

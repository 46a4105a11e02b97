// Part of the proxy core stand-in (the core is a Go library, not served): one outbound of the JSON config and its
// delay test, a timed TCP connect to server:port.
package io.lumi.core.mobile;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Node {
    static final int TIMEOUT_MS = 5000;

    final String tag;
    final String server;
    final int port;

    Node(String tag, String server, int port) {
        this.tag = tag;
        this.server = server;
        this.port = port;
    }

    static List<Node> parse(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            nodes.add(new Node(outbound.optString("tag"), outbound.optString("server"), outbound.optInt("server_port")));
        }
        if (nodes.isEmpty()) throw new Exception("config has no outbounds");
        return nodes;
    }

    /** Milliseconds to connect; throws with the reason when it can't. */
    long delay() throws Exception {
        if (server.isEmpty() || port <= 0) throw new Exception("NO_SERVER");
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server, port), TIMEOUT_MS);
        } catch (SocketTimeoutException e) {
            throw new Exception("TIMEOUT");
        } catch (UnknownHostException e) {
            throw new Exception("DNS");
        } catch (ConnectException e) {
            throw new Exception("REFUSED");
        }
        return (System.nanoTime() - start) / 1_000_000L;
    }

    /** Delays of all nodes as JSON {tag: ms}, -1 for a failed one, whose reason goes into reasons. */
    static JSONObject testAll(List<Node> nodes, JSONObject reasons) throws Exception {
        JSONObject delays = new JSONObject();
        for (Node node : nodes) {
            try {
                delays.put(node.tag, node.delay());
            } catch (Exception e) {
                delays.put(node.tag, -1);
                if (reasons != null) reasons.put(node.tag, e.getMessage());
            }
        }
        Mobile.log("urltest " + delays);
        return delays;
    }
}

// Stand-in for the IoT box of the kitchen printers, for this machine only; see the class comment below.
package iot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the IoT box that drives the kitchen printers, for this machine only. It takes the
 * JSON-RPC calls to /hw_drivers/action that IotBoxClient sends, keeps each ticket (device,
 * dispatch id, lines) and prints a short log line per ticket instead of paper.
 */
public final class IotStandIn {
    private final HttpServer server;
    private final List<JSONObject> tickets = new ArrayList<>();
    private final Set<String> offline = new HashSet<>();

    /** Starts on the loopback at the given port; 0 picks a free one. */
    public IotStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/hw_drivers/action", this::handle);
        server.start();
    }

    /** host:port, the form a printer's proxy_ip takes. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every ticket printed so far: {device, dispatch, lines: ["2 × Agua", ...]}. */
    public synchronized List<JSONObject> tickets() {
        return new ArrayList<>(tickets);
    }

    /** A printer that is off answers every job with an error, as a jammed printer would. */
    public synchronized void setOffline(String device, boolean off) {
        if (off) offline.add(device); else offline.remove(device);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject response = new JSONObject();
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            response.put("jsonrpc", "2.0").put("id", request.opt("id"));
            JSONObject params = request.getJSONObject("params");
            String device = params.optString("device_identifier");
            JSONObject job = params.getJSONObject("data");
            if (offline.contains(device)) {
                response.put("error", new JSONObject().put("code", 200)
                        .put("message", "La impresora " + device + " no responde."));
            } else {
                JSONArray receipts = job.optJSONArray("receipts");
                for (int r = 0; receipts != null && r < receipts.length(); r++) {
                    JSONObject receipt = receipts.getJSONObject(r);
                    JSONArray data = receipt.getJSONObject("changes").getJSONArray("data");
                    JSONArray lines = new JSONArray();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject line = data.getJSONObject(i);
                        double quantity = line.optDouble("quantity");
                        lines.put((quantity == Math.rint(quantity) ? String.valueOf((long) quantity)
                                : String.valueOf(quantity)) + " × " + line.optString("name"));
                    }
                    JSONObject ticket = new JSONObject().put("device", device)
                            .put("dispatch", job.optString("dispatch_uuid"))
                            .put("table", receipt.optString("table_name"))
                            .put("lines", lines);
                    tickets.add(ticket);
                    System.out.println("[iot] " + device + " · " + receipt.optString("pos_reference")
                            + " · mesa " + receipt.optString("table_name") + " · " + lines.join(", ").replace("\"", ""));
                }
                response.put("result", new JSONObject().put("status", "ok"));
            }
        } catch (Exception failure) {
            response = new JSONObject();
            try {
                response.put("error", new JSONObject().put("code", 400).put("message", String.valueOf(failure)));
            } catch (Exception ignored) {
                // A JSONObject always takes a string.
            }
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}

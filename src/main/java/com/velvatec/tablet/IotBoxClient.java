package com.velvatec.tablet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends kitchen jobs to the IoT box that drives the printers. The job goes as the data of a
 * JSON-RPC call to /hw_drivers/action, addressed to the job's device_identifier; a failed print
 * throws, so OdooClient.sendOrder records nothing for that printer.
 */
public final class IotBoxClient {
    private final String baseUrl;

    /** proxy is host[:port] or a URL; a bare host gets http and the box's port 8069. */
    public IotBoxClient(String proxy) {
        String clean = proxy == null ? "" : proxy.trim().replaceAll("/+$", "");
        if (!clean.isEmpty() && !clean.startsWith("http://") && !clean.startsWith("https://")) {
            clean = "http://" + clean + (clean.contains(":") ? "" : ":8069");
        }
        baseUrl = clean;
    }

    public void printKitchen(JSONObject job) throws Exception {
        if (baseUrl.isEmpty()) throw new IOException("El IoT Box no tiene dirección.");
        JSONObject payload = new JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", "call")
                .put("params", new JSONObject()
                        .put("device_identifier", job.optString("device_identifier"))
                        .put("data", job));
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/hw_drivers/action").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        String body;
        try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            body = input == null ? "" : new String(input.readAllBytes(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
        JSONObject response = body.startsWith("{") ? new JSONObject(body) : null;
        JSONObject result = response == null ? null : response.optJSONObject("result");
        if (status >= 400 || result == null || !"ok".equals(result.optString("status"))) {
            JSONObject error = response == null ? null : response.optJSONObject("error");
            throw new IOException(error != null ? error.optString("message", "Error del IoT Box.")
                    : "El IoT Box no imprimió la comanda (HTTP " + status + ").");
        }
    }
}

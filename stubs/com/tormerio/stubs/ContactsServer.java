package com.tormerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's contacts server: an HTTP server on 127.0.0.1, on a port chosen at start,
 * that keeps each account's uploaded numbers and emails (value to name). Each POST is a gzipped
 * JSON upload {"mid", "sync_type", "tels", "emails"}, each entry {"name": n, "add"|"update"|"delete": [value]};
 * sync type 0 replaces what the account holds. It answers 200, or 400 to a body it can't read.
 */
public class ContactsServer {
    private final HttpServer server;
    private final Map<String, Map<String, String>> numbers = new HashMap<>();
    private final Map<String, Map<String, String>> emails = new HashMap<>();
    private final List<JSONObject> uploads = new ArrayList<>();

    public ContactsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/contacts/upload", this::handle);
        server.start();
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/contacts/upload";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, String> getNumbers(String mid) {
        return new HashMap<>(numbers.getOrDefault(mid, new HashMap<>()));
    }

    public synchronized Map<String, String> getEmails(String mid) {
        return new HashMap<>(emails.getOrDefault(mid, new HashMap<>()));
    }

    /**
     * Every upload read so far, oldest first.
     */
    public synchronized List<JSONObject> getUploads() {
        return new ArrayList<>(uploads);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try (InputStream in = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            apply(new JSONObject(body.toString("UTF-8")));
        } catch (IOException | JSONException e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized void apply(JSONObject upload) throws JSONException {
        String mid = upload.getString("mid");
        boolean replace = upload.getInt("sync_type") == 0;
        JSONArray tels = upload.getJSONArray("tels");
        JSONArray mails = upload.getJSONArray("emails");
        Map<String, String> accountNumbers = replace ? new HashMap<>() : getNumbers(mid);
        Map<String, String> accountEmails = replace ? new HashMap<>() : getEmails(mid);
        applyAll(tels, accountNumbers);
        applyAll(mails, accountEmails);
        numbers.put(mid, accountNumbers);
        emails.put(mid, accountEmails);
        uploads.add(upload);
    }

    private static void applyAll(JSONArray entries, Map<String, String> values) throws JSONException {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String name = entry.getString("name");
            if (entry.has("delete")) {
                values.remove(entry.getJSONArray("delete").getString(0));
            } else {
                String value = entry.has("add") ? entry.getJSONArray("add").getString(0) : entry.getJSONArray("update").getString(0);
                values.put(value, name);
            }
        }
    }
}

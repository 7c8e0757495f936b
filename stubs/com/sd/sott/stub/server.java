// Replacement for the store server, which can't be had here: a small HTTP server on 127.0.0.1 that
// serves one folder of store data. "/" answers the folder's shop.json, with base_url and the links
// the app opens (banner "url", "download_url") made absolute to this server, as a store hands out
// its own links; any other path answers the folder's file of that path, or 404.
// Start: java stubs/com/sd/sott/stub/server.java PORT [FOLDER], FOLDER being stubs/shop unless given.
package com.sd.sott.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class server {
    private final HttpServer http;

    private server(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) throws IOException {
        server store = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/shop"));
        System.out.println("商店服务器: " + store.getUrl());
    }

    /** Starts serving the folder on the port, or on a free port when it is 0. */
    public static server start(int port, File folder) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server store = new server(http);
        http.createContext("/", store.new FolderHandler(folder));
        http.start();
        return store;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    class FolderHandler implements HttpHandler {
        private final File folder;

        FolderHandler(File folder) {
            this.folder = folder;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.equals("/") ? "shop.json" : path);
            int code = 200;
            byte[] body;
            if (!file.isFile()) {
                code = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/")) {
                String url = getUrl();
                String document = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replaceAll("\"base_url\"\\s*:\\s*\"[^\"]*\"", "\"base_url\": \"" + url + "\"")
                    .replaceAll("\"(url|download_url)\"\\s*:\\s*\"(?!https?:)([^\"]*)\"", "\"$1\": \"" + url + "$2\"");
                body = document.getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}

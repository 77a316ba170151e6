package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the sticker API server on this machine: sticker/detail?key=K answers the stickers
 * of a JSON data file (an array) whose stickerKey is K, files/NAME serves a file of a folder, and
 * relative file names in the data come back as absolute URLs here.
 */
public class StickerApiServer {
    private final JsonArray mStickers;
    private final File mFolder;
    private final HttpServer mServer;

    public StickerApiServer(File data, File folder) throws IOException {
        try (FileReader reader = new FileReader(data)) {
            mStickers = new JsonParser().parse(reader).getAsJsonArray();
        }
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/sticker/detail", this::detail);
        mServer.createContext("/files/", this::file);
        mServer.start();
        for (JsonElement sticker : mStickers) {
            absolute(sticker.getAsJsonObject());
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public JsonObject absolute(JsonObject sticker) {
        for (String field : new String[]{"icon", "hdImage", "zipPackage"}) {
            if (sticker.has(field) && !sticker.get(field).getAsString().contains("://")) {
                sticker.addProperty(field, url() + "files/" + sticker.get(field).getAsString());
            }
        }
        return sticker;
    }

    private void detail(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        String key = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
        JsonArray list = new JsonArray();
        for (JsonElement sticker : mStickers) {
            if (new JsonPrimitive(key).equals(sticker.getAsJsonObject().get("stickerKey"))) {
                list.add(sticker);
            }
        }
        send(exchange, ("{\"data\":{\"stickerList\":" + list + "}}").getBytes("UTF-8"));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(mFolder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            send(exchange, Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

package com.sd.sott;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the store server. The server's address is the system property "sott.server"; it
 * answers one JSON document holding the categories, banners, apps and the store's own version.
 */
public class api {
    private static final String SERVER_URL = "http://203.0.113.10/shop/";
    private static api instance;
    private String baseUrl;

    public static synchronized api getInstance() {
        if (instance == null) {
            instance = new api();
        }
        return instance;
    }

    /**
     * Reads the store's document. A status other than 200, an unreachable server or a body that is
     * not JSON throws, with a message that main shows under its connection error.
     */
    public JSONObject getFullResponse() throws Exception {
        URL url = new URL(System.getProperty("sott.server", SERVER_URL));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + responseCode);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            is.close();
            JSONObject response = new JSONObject(body.toString("UTF-8"));
            baseUrl = response.optString("base_url", baseUrl);
            return response;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The apps whose "category" is the category's id (or its name), in the document's order.
     */
    public JSONArray getAppsByCategory(String categoryId, String categoryName) throws Exception {
        JSONArray apps = getFullResponse().getJSONArray("apps");
        JSONArray result = new JSONArray();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            String category = app.optString("category", "");
            if (category.equals(categoryId) || category.equals(categoryName)) {
                result.put(app);
            }
        }
        return result;
    }

    /**
     * The base_url of the last document read, else the server's address.
     */
    public String getBaseUrl() {
        return baseUrl != null ? baseUrl : System.getProperty("sott.server", SERVER_URL);
    }
}

/*
 * Sends form-encoded POST requests to the server and turns each JSON answer into a DataResponse.
 * configs, register and login each build a form and a DataParser and pass both to post. post opens
 * the connection, writes the form, reads the whole body and checks "code". The parser runs only
 * when the code is OK and "data" is a JSON object, so every other answer carries null data.
 */
package com.pribevel.wechatrestore.http;

import com.pribevel.wechatrestore.http.response.DataResponse;
import com.pribevel.wechatrestore.http.response.LoginData;
import com.pribevel.wechatrestore.utils.LogUtils;
import com.pribevel.wechatrestore.utils.PublicUtil;
import com.pribevel.wechatrestore.utils.UserUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * Calls the app's server, whose address is the SERVER_URL meta-data of the manifest. Requests are
 * form posts and answers are JSON: {"code": 0, "msg": "...", "data": {...}}. Call it off the UI
 * thread. A failed call or an unreadable answer gives a response that is not OK, never a throw.
 */
public class HttpManager {

    /**
     * Used for both connecting and reading, so an unreachable or silent server ends a call with an
     * error instead of blocking the calling thread.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * A JSONException thrown while parsing is caught in post and becomes a CODE_NETWORK_ERROR
     * response.
     */
    interface DataParser<T> {
        T parse(JSONObject data) throws JSONException;
    }

    /**
     * Copies each key of "data" into the map, with its value read as a string.
     */
    public static DataResponse<Map<String, String>> configs() {
        return post("configs", "", data -> {
            Map<String, String> configs = new HashMap<>();
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                configs.put(key, data.getString(key));
            }
            return configs;
        });
    }

    /**
     * The form uses UserUtil's kept id and password, which are made on first use; the answer's
     * data is ignored, so an OK response carries null.
     */
    public static DataResponse<Object> register() {
        return post("register", form(UserUtil.getUsername(), UserUtil.getPassword()), data -> null);
    }

    /**
     * If "username" or "token" is missing, getString throws, and the caller gets
     * CODE_NETWORK_ERROR instead of a LoginData holding nulls.
     */
    public static DataResponse<LoginData> login(String username, String password) {
        return post("login", form(username, password),
                data -> new LoginData(data.getString("username"), data.getString("token")));
    }

    /**
     * URL-encoding keeps a value from splitting the form, e.g. "a&b" is sent as "a%26b".
     */
    private static String form(String username, String password) {
        try {
            return "username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported by Java, so this exception is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    private static <T> DataResponse<T> post(String api, String form, DataParser<T> parser) {
        HttpURLConnection connection = null;
        try {
            // The api name is appended directly, so SERVER_URL must end where a path segment can
            // follow; a missing meta-data value gives "null"+api, whose MalformedURLException is
            // an IOException and ends as CODE_NETWORK_ERROR.
            connection = (HttpURLConnection) new URL(PublicUtil.metadata("SERVER_URL") + api).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            String body;
            // For an HTTP error status, getInputStream throws IOException, so such answers also
            // come back as CODE_NETWORK_ERROR.
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // With the "\A" delimiter the whole stream is one token; an empty body gives "",
                // which JSONObject rejects.
                body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            JSONObject json = new JSONObject(body);
            int code = json.getInt("code");
            JSONObject data = json.optJSONObject("data");
            return new DataResponse<>(code, json.optString("msg"),
                    code == DataResponse.CODE_OK && data != null ? parser.parse(data) : null);
        } catch (IOException | JSONException e) {
            LogUtils.d("request " + api + " failed: " + e);
            return new DataResponse<>(DataResponse.CODE_NETWORK_ERROR, e.toString(), null);
        } finally {
            if (connection != null) {
                // Runs in finally, so the connection is released after failures too.
                connection.disconnect();
            }
        }
    }
}

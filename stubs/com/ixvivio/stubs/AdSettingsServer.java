/*
 * Stand-in for the ad-settings server that SplashActivity asks, which can't be had here: own
 * code on the JDK's HttpServer, on this machine's loopback. POST /admob with the form field
 * package_name is answered with the JSON that SplashActivity parses, encrypted as help/Crypto
 * decrypts it. The values come from a properties file (stubs/ad-settings.properties).
 */
package com.ixvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdSettingsServer {

    private static final String[] TEXT_KEYS =
            {"gBanner", "gInterstitial", "googleNative", "fbBanner", "fbInterstitial", "fbNative"};
    private static final String[] NUMBER_KEYS = {"displayAd", "whichAdFirst"};

    private final Properties settings = new Properties();
    private final HttpServer server;
    private int requests;

    public AdSettingsServer(int port, File dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            settings.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/admob", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    /** How many requests have been answered. */
    public synchronized int getRequests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        synchronized (this) {
            requests++;
        }
        String packageName = form(readAll(exchange.getRequestBody())).get("package_name");
        try {
            reply(exchange, 200, encrypt(packageName == null ? "" : packageName, settingsFor(packageName).toString()));
        } catch (JSONException | GeneralSecurityException e) {
            reply(exchange, 500, e.toString());
        }
    }

    private JSONObject settingsFor(String packageName) throws JSONException {
        JSONObject reply = new JSONObject();
        if (packageName == null || settings.getProperty(packageName + ".gBanner") == null) {
            return reply.put("status", false);
        }
        JSONObject ads = new JSONObject();
        for (String key : TEXT_KEYS) {
            ads.put(key, settings.getProperty(packageName + "." + key, ""));
        }
        for (String key : NUMBER_KEYS) {
            ads.put(key, Integer.parseInt(settings.getProperty(packageName + "." + key, "0").trim()));
        }
        return reply.put("status", true).put("ads", ads);
    }

    /** Base64 of a random IV and the AES/CBC text, keyed by the package name's SHA-256. */
    private static String encrypt(String packageName, String text) throws GeneralSecurityException {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                .digest(packageName.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] data = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
        return Base64.getEncoder().encodeToString(data);
    }

    /** The fields of a URL-encoded form or query. */
    static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    values.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                }
            }
        }
        return values;
    }

    static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("ISO-8859-1");
    }
}

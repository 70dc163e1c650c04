/*
 * Stand-in for the Twitter API, which can't be had here: own code on the JDK's HttpServer, on
 * this machine's loopback, for the calls that twitter4j makes for the Twitter screens. It issues
 * request tokens, answers the authorisation page by redirecting to the callback with a verifier,
 * exchanges the verifier for an access token, and for an access token that it issued records
 * each tweet (text and picture) and each follow. Any other token is answered 401.
 * twitter4j is pointed at it through its twitter4j.* system properties (see configureTwitter4j).
 */
package com.ixvivio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterApiServer {

    /** A recorded tweet. */
    public static class Tweet {
        public final String text;
        public final byte[] picture;

        Tweet(String text, byte[] picture) {
            this.text = text;
            this.picture = picture;
        }
    }

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public final List<Tweet> tweets = new ArrayList<>();
    public final List<String> follows = new ArrayList<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final HttpServer server;
    private int issued;

    public TwitterApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                synchronized (TwitterApiServer.this) {
                    answer(exchange);
                }
            }
        });
        server.start();
    }

    /** Points twitter4j's URLs at this server; call before twitter4j is first used. */
    public void configureTwitter4j() {
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = AdSettingsServer.readAll(exchange.getRequestBody());
        Map<String, String> oauth = new HashMap<>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher m = OAUTH_PARAM.matcher(authorization);
            while (m.find()) {
                oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        // Only this token is checked. The OAuth signature, consumer key and timestamp are not
        // verified, whereas Twitter rejects a request whose signature does not match.
        String token = oauth.get("oauth_token");
        if (path.equals("/oauth/request_token")) {
            String requestToken = "request-" + (++issued);
            String callback = oauth.get("oauth_callback");
            callbacks.put(requestToken, callback != null ? callback : AdSettingsServer.form(body).get("oauth_callback"));
            AdSettingsServer.reply(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=secret-" + issued
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize")) {
            String requestToken = AdSettingsServer.form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
            if (!callbacks.containsKey(requestToken)) {
                AdSettingsServer.reply(exchange, 401, "unknown request token");
                return;
            }
            // The authorisation page answers at once with a redirect that carries a new verifier.
            // Twitter instead asks the user to sign in and approve the app before it calls the
            // callback.
            String verifier = "verifier-" + (++issued);
            verifiers.put(requestToken, verifier);
            exchange.getResponseHeaders().add("Location", callbacks.get(requestToken) + "?oauth_token="
                    + URLEncoder.encode(requestToken, "UTF-8") + "&oauth_verifier=" + verifier);
            AdSettingsServer.reply(exchange, 302, "");
        } else if (path.equals("/oauth/access_token")) {
            String verifier = AdSettingsServer.form(body).get("oauth_verifier");
            if (verifier == null) {
                verifier = oauth.get("oauth_verifier");
            }
            if (token == null || verifier == null || !verifier.equals(verifiers.remove(token))) {
                AdSettingsServer.reply(exchange, 401, "invalid verifier");
                return;
            }
            String accessToken = "access-" + (++issued);
            accessTokens.add(accessToken);
            // The user id and screen name here are fixed, where Twitter returns those of the
            // account that approved access.
            AdSettingsServer.reply(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=secret-" + issued
                    + "&user_id=2&screen_name=me");
        } else if (!accessTokens.contains(token)) {
            AdSettingsServer.reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (path.equals("/1.1/statuses/update_with_media.json")) {
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            Map<String, String> parts = multipart(body, boundary);
            String text = new String(parts.get("status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            tweets.add(new Tweet(text, parts.get("media[]").getBytes(StandardCharsets.ISO_8859_1)));
            // The id is the count of recorded tweets, and the creation time and user are fixed.
            // Twitter gives each tweet a unique id, its real time and the posting account.
            AdSettingsServer.reply(exchange, 200, "{\"id\":" + tweets.size() + ",\"text\":" + JSONObject.quote(text)
                    + ",\"created_at\":\"Wed Oct 10 20:19:24 +0000 2018\",\"user\":{\"id\":2,\"screen_name\":\"me\"}}");
        } else if (path.equals("/1.1/friendships/create.json")) {
            // Any screen name is recorded and answered with a fixed id, whereas Twitter fails for
            // a user who does not exist.
            String screenName = AdSettingsServer.form(body).get("screen_name");
            follows.add(screenName);
            AdSettingsServer.reply(exchange, 200, "{\"id\":3,\"screen_name\":" + JSONObject.quote(screenName) + "}");
        } else {
            AdSettingsServer.reply(exchange, 404, "");
        }
    }

    /** The parts of a multipart body by name, as ISO-8859-1 text so that bytes survive. */
    private static Map<String, String> multipart(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                String content = part.substring(headerEnd + 4);
                parts.put(name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            }
        }
        return parts;
    }
}

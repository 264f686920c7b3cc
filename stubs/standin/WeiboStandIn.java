/*
 * Stand-in for Weibo's HTTP API, a sign-in and live service that can't be had here (not a rebuild
 * of it): an HTTPS server for api.weibo.com answering what the app's LiveController asks, for the
 * one account it holds (SsoHandler.UID) and the tokens the Weibo SDK stand-in's sign-in handed out:
 * oauth2/revokeoauth2, 2/users/show.json and the account's avatar, 2/proxy/live/{create,update,show}.
 * Revoked tokens and lives are kept in memory. Errors are 200 answers whose body carries
 * "error_code", the form the app's callers read. Its key and certificate for api.weibo.com are in
 * src/test/weibo.p12, which the test JVM trusts from its start (surefire's javax.net.ssl.trustStore,
 * so that no TLS default made earlier in the run lacks it); the test JVM resolves the name to this
 * server through src/test/hosts (surefire's jdk.net.hosts.file).
 */
package standin;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the few api.weibo.com paths the header names from one synchronized object. Requests on
 * the daemon pool threads therefore see revocations and lives in the order they arrive. Its
 * answers hold only a handful of the fields the real service returns.
 */
public class WeiboStandIn {
    public static final String HOST = "api.weibo.com";
    private static final char[] PASS = "standin".toCharArray();

    private final String mUid;
    private final String mScreenName;
    private final HttpsServer mServer;
    private final Set<String> mRevoked = new HashSet<>();
    private final Map<String, Map<String, String>> mLives = new LinkedHashMap<>();
    private int mLiveNumber;

    /** Serves api.weibo.com on address:port for the account, shown as screenName. */
    public WeiboStandIn(String address, int port, String screenName) throws Exception {
        mUid = SsoHandler.UID;
        mScreenName = screenName;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, PASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(address, port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "weibo-standin");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::serve);
        mServer.start();
    }

    /** Stops serving. */
    public void stop() {
        mServer.stop(0);
    }

    // ---- the person and the service, as seen from outside the app ----

    public synchronized boolean isTokenValid(String token) {
        return SsoHandler.handedOut(token) && !mRevoked.contains(token);
    }

    /** The id of the live created last, or null. */
    public synchronized String lastLiveId() {
        return mLiveNumber == 0 ? null : "1022:" + mLiveNumber;
    }

    /** The fields of a live as last created or updated, or null. */
    public synchronized Map<String, String> getLive(String id) {
        Map<String, String> live = mLives.get(id);
        return live == null ? null : new LinkedHashMap<>(live);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String path = ex.getRequestURI().getPath();
        byte[] body;
        String type = "application/json";
        synchronized (this) {
            // Any path under /avatar/ returns the same 90×90 single-colour JPEG, with no token
            // check and whatever uid it names.
            if (path.startsWith("/avatar/")) {
                body = avatar();
                type = "image/jpeg";
            } else {
                body = api(path, q).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private String api(String path, Map<String, String> q) {
        String token = q.get("access_token");
        if (!SsoHandler.handedOut(token)) return error(21317, "invalid_access_token", path);
        if (mRevoked.contains(token)) return error(21316, "token_revoked", path);
        switch (path) {
            case "/oauth2/revokeoauth2":
                mRevoked.add(token);
                return "{\"result\":true}";
            case "/2/users/show.json":
                if (!mUid.equals(q.get("uid")) && !mScreenName.equals(q.get("screen_name"))) {
                    return error(20003, "user does not exist", path);
                }
                // The user answer holds only id, idstr, screen_name and avatar_large, with the
                // avatar served from this same host.
                return "{\"id\":" + mUid + ",\"idstr\":\"" + mUid + "\",\"screen_name\":\"" + mScreenName
                        + "\",\"avatar_large\":\"https://" + HOST + "/avatar/" + mUid + ".jpg\"}";
            case "/2/proxy/live/create": {
                if (q.getOrDefault("title", "").isEmpty()) return error(20001, "title is required", path);
                // Live ids run 1022:1, 1022:2 and so on in creation order. The push url is built
                // from that number and the caller's token, and no field but title is checked.
                String id = "1022:" + (++mLiveNumber);
                Map<String, String> live = new LinkedHashMap<>(q);
                live.remove("access_token");
                live.put("status", "1");
                mLives.put(id, live);
                return "{\"id\":\"" + id + "\",\"url\":\"rtmp://" + HOST + "/live/" + mLiveNumber + "?token=" + token
                        + "\",\"status\":1}";
            }
            case "/2/proxy/live/update":
            case "/2/proxy/live/show": {
                Map<String, String> live = mLives.get(q.get("id"));
                if (live == null) return error(20009, "live id does not exist", path);
                if (path.endsWith("update")) {
                    for (Map.Entry<String, String> e : q.entrySet()) {
                        if (!e.getKey().equals("access_token") && !e.getKey().equals("id")) live.put(e.getKey(), e.getValue());
                    }
                    // Status is 1 from creation and becomes 3 only when an update carries stop=1.
                    // Nothing else moves it.
                    if ("1".equals(q.get("stop"))) live.put("status", "3");
                }
                return "{\"id\":\"" + q.get("id") + "\",\"title\":\"" + live.get("title").replace("\"", "\\\"")
                        + "\",\"status\":" + live.get("status") + "}";
            }
        }
        return error(10014, "no such api", path);
    }

    private static String error(int code, String error, String path) {
        return "{\"error\":\"" + error + "\",\"error_code\":" + code + ",\"request\":\"" + path + "\"}";
    }

    private static byte[] avatar() throws IOException {
        BufferedImage img = new BufferedImage(90, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE6, 0x16, 0x2D));
        g.fillRect(0, 0, 90, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}

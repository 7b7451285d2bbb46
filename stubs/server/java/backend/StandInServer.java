/*
 * Stand-in for the campus-card backend, which can't be had here: plain JDK HTTP server on 127.0.0.1,
 * state in memory, seeded from stubs/server/seed/*.json. Each call of the app posts to
 * /app/NAME, NAME being the value of its key in the app's settings asset (assets/config.properties).
 * Bodies wrapped by GwUtil.packageEncNew are opened for real: SM3 digest checked, biz_content
 * SM4-decrypted and URL-decoded. The handlers of each part of the app live in the *Handlers classes.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    public static final String OK = "AAAAAAA";

    /** One call of the app. */
    public static class Request {
        public String name;
        public String method;
        public String contentType;
        public byte[] raw;
        public String body;
        /** The fields: the plain JSON body, or the opened biz_content of an envelope. */
        public JsonObject json = new JsonObject();
        /** The envelope's own fields (method, token, mobile, ...), or null for a plain body. */
        public JsonObject envelope;
        public Map<String, String> query = new HashMap<String, String>();

        public String str(String key) {
            JsonElement e = json.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    public interface Handler {
        /** Answers a call: a Map or JsonObject turned into JSON, a byte[] sent as it is. */
        Object handle(Request r) throws Exception;
    }

    public final JsonObject data;
    public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    public final Map<String, List<JsonObject>> pushes = new ConcurrentHashMap<String, List<JsonObject>>();
    public String encKey = "YOUR_SM4_ENC_KEY";
    public String signKey = "YOUR_SM3_SIGN_KEY";
    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private HttpServer http;
    private String scheme = "http";

    public StandInServer(File seedDir) throws Exception {
        data = new JsonObject();
        File[] seeds = seedDir.listFiles((d, n) -> n.endsWith(".json"));
        Arrays.sort(seeds);
        for (File f : seeds) {
            JsonObject part = JsonParser.parseReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : part.entrySet()) {
                data.add(e.getKey(), e.getValue());
            }
        }
        AccountHandlers.register(this);
        HomeHandlers.register(this);
        RegisterHandlers.register(this);
        CardHandlers.register(this);
        QrPayHandlers.register(this);
        ProfileHandlers.register(this);
        CardSettingsHandlers.register(this);
        CertHandlers.register(this);
    }

    public void on(String name, Handler h) {
        handlers.put(name, h);
    }

    public StandInServer start(int port) throws Exception {
        return start(port, false);
    }

    /** With tls, serves https under the certificate that CertHandlers makes at the start. */
    public StandInServer start(int port, boolean tls) throws Exception {
        if (tls) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(CertHandlers.sslContext()));
            http = https;
            scheme = "https";
        } else {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return scheme + "://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] answer;
            String type = "application/json;charset=UTF-8";
            if (path.startsWith("/attachment/") || path.startsWith("/download/")) {
                answer = files.get(name);
                type = "application/octet-stream";
            } else {
                Request r = read(ex, name);
                Handler h = handlers.get(name);
                Object out;
                if (h == null) {
                    answer = null;
                    out = null;
                } else if (r.envelope != null && !r.envelope.has("ok")) {
                    out = err("CM00000");
                } else {
                    synchronized (this) {
                        out = h.handle(r);
                    }
                }
                answer = out instanceof byte[] ? (byte[]) out : out == null ? null : new Gson().toJson(out).getBytes(StandardCharsets.UTF_8);
                System.out.println("stand-in: " + name + " " + r.body + " -> " + (answer == null ? "404" : new String(answer, StandardCharsets.UTF_8)));
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", type);
                ex.sendResponseHeaders(200, answer.length);
                OutputStream os = ex.getResponseBody();
                os.write(answer);
                os.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private Request read(HttpExchange ex, String name) throws Exception {
        Request r = new Request();
        r.name = name;
        r.method = ex.getRequestMethod();
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        InputStream in = ex.getRequestBody();
        r.raw = in.readAllBytes();
        r.body = new String(r.raw, StandardCharsets.UTF_8);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) {
                    r.query.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
        }
        if (r.contentType != null && r.contentType.startsWith("multipart/")) {
            return r;
        }
        String text = r.body.trim();
        if (text.startsWith("{")) {
            JsonObject o = JsonParser.parseString(text).getAsJsonObject();
            if (o.has("biz_content") && o.has("digest")) {
                r.envelope = o;
                Map<String, String> fields = new HashMap<String, String>();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    if (!e.getKey().equals("digest")) {
                        fields.put(e.getKey(), e.getValue().getAsString());
                    }
                }
                if (digest(fields).equals(o.get("digest").getAsString())) {
                    String plain = new String(sm4(false, Hex.decode(o.get("biz_content").getAsString())), StandardCharsets.UTF_8);
                    r.json = JsonParser.parseString(URLDecoder.decode(plain, "UTF-8")).getAsJsonObject();
                    o.addProperty("ok", true);
                }
            } else {
                r.json = o;
            }
        }
        return r;
    }

    /** SM3 over the fields sorted by name as k=v&amp;, then key=signKey; upper-case hex. */
    public String digest(Map<String, String> fields) {
        List<String> keys = new ArrayList<String>(fields.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append('=').append(fields.get(k)).append('&');
        }
        sb.append("key=").append(signKey);
        byte[] msg = sb.toString().getBytes();
        SM3Digest sm3 = new SM3Digest();
        sm3.update(msg, 0, msg.length);
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return Hex.toHexString(out).toUpperCase();
    }

    /** SM4 in ECB with PKCS#7 padding under encKey. */
    public byte[] sm4(boolean encrypt, byte[] in) throws Exception {
        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new SM4Engine());
        c.init(encrypt, new KeyParameter(encKey.getBytes(StandardCharsets.UTF_8)));
        byte[] out = new byte[c.getOutputSize(in.length)];
        int n = c.processBytes(in, 0, in.length, out, 0);
        n += c.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    /** The account of a call: by its envelope's token, else by the ACCID it sends. */
    public JsonObject account(Request r) {
        String acc = null;
        if (r.envelope != null && r.envelope.has("token")) {
            acc = sessions.get(r.envelope.get("token").getAsString());
        }
        if (acc == null) {
            acc = r.str("ACCID");
        }
        return find("accounts", "ACCID", acc);
    }

    /** The first element of the seed list NAME whose FIELD equals VALUE, or null. */
    public JsonObject find(String list, String field, String value) {
        if (value == null || !data.has(list)) {
            return null;
        }
        for (JsonElement e : data.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && value.equals(o.get(field).getAsString())) {
                return o;
            }
        }
        return null;
    }

    public List<JsonObject> all(String list, String field, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        if (data.has(list)) {
            for (JsonElement e : data.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                if (value == null || (o.has(field) && value.equals(o.get(field).getAsString()))) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    public String newToken(String accId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, accId);
        return token;
    }

    public void push(String accId, JsonObject msg) {
        pushes.computeIfAbsent(accId, k -> Collections.synchronizedList(new ArrayList<JsonObject>())).add(msg);
    }

    public static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("RETCODE", OK);
        return m;
    }

    public static Map<String, Object> err(String code) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("RETCODE", code);
        return m;
    }

    /** Starts on the port of server_url in the app's settings asset, with the seed beside this folder. */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        p.load(new InputStreamReader(new FileInputStream("src/main/assets/config.properties"), StandardCharsets.UTF_8));
        URI server = URI.create(p.getProperty("server_url"));
        StandInServer s = new StandInServer(new File("stubs/server/seed")).start(server.getPort(), "https".equals(server.getScheme()));
        System.out.println("stand-in server on " + s.url());
    }
}

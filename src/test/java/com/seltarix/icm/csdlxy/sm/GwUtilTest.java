/*
 * Checks the request envelopes GwUtil builds by posting them to a local StandInServer whose
 * handlers record each opened request. setUp starts the server and fixes the session token and
 * mobile number. Each test packages a field map and asserts on what the handler saw, and tearDown
 * stops the server. The signing test calls GwUtil.sign directly, with no traffic.
 */
package com.seltarix.icm.csdlxy.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltarix.icm.csdlxy.HBApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import backend.StandInServer;

/** The envelope of GwUtil, opened by the stand-in as the app's server would. */
@RunWith(RobolectricTestRunner.class)
public class GwUtilTest {

    private StandInServer server;
    /**
     * Last request a handler accepted; it stays null when the server refuses an envelope before
     * any handler runs.
     */
    private StandInServer.Request seen;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File("stubs/server/seed")).start(0);
        server.on("probe", r -> { seen = r; return StandInServer.ok(); });
        server.on("login", r -> { seen = r; return StandInServer.ok(); });
        // Session values that packageEncNew is expected to copy into the envelope for methods
        // other than login.
        HBApplication.setToken("T0K3N");
        HBApplication.setMOBILENO("13800000001");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Map<String, String> fields() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("ACCID", "1001");
        // A value with spaces, an ampersand, an equals sign and non-ASCII text, so a round trip
        // shows it was neither split nor re-encoded.
        m.put("NAME", "张三 & co=1");
        return m;
    }

    private void post(String name, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/app/" + name).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The status must be 200 even for a refused envelope, so refusal is seen only through seen
        // staying null.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().readAllBytes();
    }

    @Test
    public void packageEncNewIsOpenedWithTokenAndMobile() throws Exception {
        post("probe", GwUtil.packageEncNew("probe", fields()));
        assertTrue(seen.envelope.has("ok"));
        assertEquals("张三 & co=1", seen.str("NAME"));
        assertEquals("1001", seen.str("ACCID"));
        assertEquals("T0K3N", seen.envelope.get("token").getAsString());
        assertEquals("13800000001", seen.envelope.get("mobile").getAsString());
        assertEquals("SM4", seen.envelope.get("enc_type").getAsString());
    }

    @Test
    public void tokenlessMethodsAndEmptyTokenSendNoSession() throws Exception {
        post("login", GwUtil.packageEncNew("login", fields()));
        assertTrue(seen.envelope.has("ok"));
        // The login method goes out with neither token nor mobile, although setUp filled both in.
        assertFalse(seen.envelope.has("token"));
        assertFalse(seen.envelope.has("mobile"));

        HBApplication.setToken("");
        JsonObject env = JsonParser.parseString(GwUtil.packageEncNew("probe", fields())).getAsJsonObject();
        // An empty token still yields both keys, each as an empty string, rather than dropping
        // them as login does.
        assertEquals("", env.get("token").getAsString());
        assertEquals("", env.get("mobile").getAsString());
    }

    @Test
    public void packageEncIsOpenedToo() throws Exception {
        post("probe", GwUtil.packageEnc(fields(), "probe"));
        assertTrue(seen.envelope.has("ok"));
        assertEquals("张三 & co=1", seen.str("NAME"));
        // packageEnc takes its arguments in the other order and, unlike packageEncNew, carries no
        // token.
        assertFalse(seen.envelope.has("token"));
    }

    @Test
    public void tamperedEnvelopeIsRefused() throws Exception {
        JsonObject env = JsonParser.parseString(GwUtil.packageEncNew("probe", fields())).getAsJsonObject();
        // Changing one envelope value after packaging must make the server reject it, so the
        // handler never runs.
        env.addProperty("mobile", "13900000009");
        seen = null;
        post("probe", env.toString());
        assertEquals(null, seen);
    }

    @Test
    public void signIsStableForTheSameFields() {
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("b", "2");
        a.put("a", "1");
        // A null value is left out of the signature, and insertion order b, a gives the same
        // result as the sorted map.
        a.put("skip", null);
        Map<String, String> b = new TreeMap<String, String>();
        b.put("a", "1");
        b.put("b", "2");
        String sign = GwUtil.sign(a, GwUtil.signKey);
        assertEquals(sign, GwUtil.sign(b, GwUtil.signKey));
        assertTrue(sign.matches("[0-9A-F]{64}"));
        b.put("b", "3");
        assertNotEquals(sign, GwUtil.sign(b, GwUtil.signKey));
        // The signature depends on both the values and the key.
        assertNotEquals(sign, GwUtil.sign(a, "other"));
    }
}

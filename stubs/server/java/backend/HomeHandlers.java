package backend;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stand-in's handlers for the main screen: the app's version check and the account-one check. */
class HomeHandlers {

    static void register(final StandInServer s) {
        // The app's newest version (seed appVersion): offered with its install type, remark and
        // the download of its file when it is newer than the version the app sends.
        s.on("isCheckArVersion", r -> {
            JsonObject v = s.data.getAsJsonObject("appVersion");
            String file = v.get("file").getAsString();
            if (!s.files.containsKey(file)) {
                byte[] apk = new byte[v.get("fileLength").getAsInt()];
                byte[] text = ("stand-in package " + v.get("versionName").getAsString() + "\n").getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < apk.length; i++) {
                    apk[i] = text[i % text.length];
                }
                s.files.put(file, apk);
            }
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("rsCode", StandInServer.OK);
            if (newer(v.get("versionName").getAsString(), r.str("versionCode"))) {
                m.put("installType", v.get("installType").getAsString());
                m.put("remark", v.get("remark").getAsString());
                m.put("url", s.url() + "/download/" + file);
            } else {
                m.put("installType", "");
            }
            return m;
        });
        // Whether the account of the code has its online account opened: result "0" yes, "1" no.
        s.on("checktoken", r -> {
            JsonObject acc = s.find("accounts", "ACCCODE", r.str("acodeId"));
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("rsCode", acc == null ? "CAM0001" : StandInServer.OK);
            m.put("result", acc != null && acc.has("ACCOUNTOL") && "1".equals(acc.get("ACCOUNTOL").getAsString()) ? "0" : "1");
            return m;
        });
    }

    /** Whether dotted version a is above version b (a missing b counts as 0). */
    static boolean newer(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }
}

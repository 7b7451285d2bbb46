package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The stand-in's handlers for the start and login: login, account info, error-code texts, card list. */
class AccountHandlers {

    /** Fields of the seed's accounts that queryAccInfo answers as they are. */
    private static final String[] ACC_INFO = {"ACCCODE", "ACCID", "ACCNAME", "ACCSTATE", "BANKACCOUNT", "BANKIDCARD", "BANKNAME",
            "CERTNO", "CERTTYPEID", "CERTTYPENAME", "INFONUM", "MOBILE", "NEWAPPNUM", "NICKNAME", "ORGID", "PHOTOPATH", "SEX",
            "SIGNSTATE", "UPCERTNO", "UPCERTTYPEID"};
    private static final String[] LOGIN = {"ACCID", "MOBILE", "ORGID", "ORGNAME", "APPIDOF", "APPIDOL", "DEFAULTRESETPWD",
            "ACCOUNTOL", "ACCOUNTCLS1", "ACCOUNTCLS3", "OFFSTATE"};

    static void register(final StandInServer s) {
        // Enveloped: LGNVALUE is the 11-digit mobile (LGNTYPE "0") or the account code, LGNPWD the Base64 password.
        // A wrong password counts FAILEDNUM up to MAXFAILEDNUM; at the maximum the account is locked.
        s.on("login", r -> {
            String value = r.str("LGNVALUE");
            JsonObject acc = "0".equals(r.str("LGNTYPE")) ? s.find("accounts", "MOBILE", value) : s.find("accounts", "ACCCODE", value);
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            if (str(acc, "LGNPWD").isEmpty()) {
                return StandInServer.err("CAM0204");
            }
            int failed = Integer.parseInt(str(acc, "FAILEDNUM"));
            int max = Integer.parseInt(str(acc, "MAXFAILEDNUM"));
            Map<String, Object> m = StandInServer.ok();
            if (failed >= max || !str(acc, "LGNPWD").equals(r.str("LGNPWD"))) {
                failed = Math.min(failed + 1, max);
                acc.addProperty("FAILEDNUM", String.valueOf(failed));
                m.put("ISPASS", "false");
                m.put("FAILEDNUM", String.valueOf(failed));
                m.put("LASTTESTNUM", String.valueOf(max - failed));
                m.put("GETMAXFAILDNUM", failed >= max ? "true" : "false");
                return m;
            }
            acc.addProperty("FAILEDNUM", "0");
            m.put("ISPASS", "true");
            for (String f : LOGIN) {
                m.put(f, str(acc, f));
            }
            m.put("token", s.newToken(str(acc, "ACCID")));
            return m;
        });

        s.on("queryAccInfo", r -> {
            JsonObject acc = s.account(r);
            if (acc == null) {
                return StandInServer.err("CAM0001");
            }
            Map<String, Object> m = StandInServer.ok();
            for (String f : ACC_INFO) {
                m.put(f, str(acc, f));
            }
            JsonObject v = s.data.getAsJsonObject("appVersion");
            if (v != null) {
                m.put("VERSIONNAME", str(v, "versionName"));
                m.put("FILENAME", str(v, "file"));
                m.put("FILELENGTH", str(v, "fileLength"));
                m.put("APPVERSIONFILE", "/download/" + str(v, "file"));
            }
            return m;
        });

        // The code texts of the language asked for; none when the app's copy (REFRESHDATE) is current.
        s.on("getErrorCode", r -> {
            JsonObject codes = s.data.getAsJsonObject("errorCodes");
            String date = str(codes, "REFRESHDATE");
            Map<String, Object> m = StandInServer.ok();
            m.put("REFRESHDATE", date);
            JsonObject list = codes.getAsJsonObject("EN".equals(r.str("LANGUAGE")) ? "EN" : "CN");
            m.put("RESLIST", date.equals(r.str("REFRESHDATE")) ? new JsonObject() : list);
            return m;
        });

        // The account's cards and accounts, with their sub-accounts, without their payment passwords.
        s.on("cardList", r -> {
            JsonObject acc = s.account(r);
            if (acc == null) {
                return StandInServer.err("CAM0001");
            }
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject c : s.all("cards", "ACCID", str(acc, "ACCID"))) {
                JsonObject card = c.deepCopy();
                card.remove("CONSUMEPWD");
                card.remove("PWDERRORS");
                list.add(card);
            }
            Map<String, Object> m = StandInServer.ok();
            m.put("RESLIST", list);
            return m;
        });
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

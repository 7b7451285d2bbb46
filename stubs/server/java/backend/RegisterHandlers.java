package backend;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The stand-in's handlers for registering, resetting the login password and changing it; see StandInServer. */
class RegisterHandlers {

    static void register(final StandInServer s) {
        // Mobiles whose holder passed the first step of a reset, until their password is reset.
        final Set<String> verified = new HashSet<String>();

        // Card number (IDCARD, or CARDNO from the card settings), holder name and payment password (Base64); a cancelled
        // (VALID "1") card is refused, a lost (CARDSTATE "4") one only when registering (it can still be cancelled).
        // WEBSTATUS "0" when the card's account can log in already.
        s.on("cardV", r -> {
            String cardNo = r.str("IDCARD") != null ? r.str("IDCARD") : r.str("CARDNO");
            JsonObject card = s.find("cards", "CARDNO", cardNo);
            if (card == null || !r.str("ACCNAME").equals(str(card, "CUSTOMERNAME"))) {
                return StandInServer.err("CAM0101");
            }
            if (!r.str("CONSUMEPWD").equals(str(card, "CONSUMEPWD"))) {
                return StandInServer.err("CAM0102");
            }
            if (r.str("IDCARD") != null && "4".equals(str(card, "CARDSTATE"))) {
                return StandInServer.err("CAM0105");
            }
            if ("1".equals(str(card, "VALID"))) {
                return StandInServer.err("CAM0106");
            }
            JsonObject acc = s.find("accounts", "ACCID", str(card, "ACCID"));
            Map<String, Object> m = StandInServer.ok();
            m.put("WEBSTATUS", acc != null && !str(acc, "LGNPWD").isEmpty() ? "0" : "1");
            m.put("ACCID", str(card, "ACCID"));
            return m;
        });

        // Gives the verified card's account its mobile and login password.
        s.on("register", r -> {
            JsonObject acc = s.find("accounts", "ACCID", r.str("ACCID"));
            if (acc == null || !str(acc, "LGNPWD").isEmpty()) {
                return StandInServer.err("CAM0101");
            }
            if (s.find("accounts", "MOBILE", r.str("MOBILE")) != null) {
                return StandInServer.err("CAM0108");
            }
            acc.addProperty("MOBILE", r.str("MOBILE"));
            acc.addProperty("LGNPWD", r.str("LGNPWD"));
            acc.addProperty("DEFAULTRESETPWD", "1");
            return StandInServer.ok();
        });

        // The first step of a reset: the mobile's account and the holder's ID number must match.
        s.on("cardV4IdCard", r -> {
            JsonObject acc = s.find("accounts", "MOBILE", r.str("MOBILE"));
            if (acc == null) {
                return StandInServer.err("CAM1001");
            }
            if (!r.str("CERTNO").equals(str(acc, "CERTNO"))) {
                return StandInServer.err("CAM1002");
            }
            verified.add(r.str("MOBILE"));
            return StandInServer.ok();
        });

        s.on("resetPwd", r -> {
            JsonObject acc = s.find("accounts", "MOBILE", r.str("MOBILE"));
            if (acc == null || !verified.remove(r.str("MOBILE"))) {
                return StandInServer.err("CAM1001");
            }
            acc.addProperty("LGNPWD", r.str("NEWPWD"));
            return StandInServer.ok();
        });

        // The change that login asks for after an activation login: the session's account, its current password.
        s.on("updatePwd", r -> {
            JsonObject acc = s.account(r);
            if (acc == null) {
                return StandInServer.err("CAM0001");
            }
            if (!r.str("OLDPWD").equals(str(acc, "LGNPWD"))) {
                return StandInServer.err("CAM0201");
            }
            acc.addProperty("LGNPWD", r.str("NEWPWD"));
            acc.addProperty("DEFAULTRESETPWD", "1");
            return StandInServer.ok();
        });
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}

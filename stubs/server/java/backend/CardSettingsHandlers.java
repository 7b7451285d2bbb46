package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's handlers for the card settings: consume password change, the card's
 * encrypted random, limits, nickname, bank binding with agreed top-up, and the certificate types.
 */
class CardSettingsHandlers {

    static void register(final StandInServer s) {
        // The consume password of a card (online: the account's card of that ACCTTYPE), Base64 as the seed keeps it.
        s.on("updateConsumePwd", r -> {
            JsonObject card = card(s, r, r.str("ACCTVALUE"));
            if (card == null) {
                return StandInServer.err("CAM0104");
            }
            if (r.str("OLDPWD") == null || !r.str("OLDPWD").equals(str(card, "CONSUMEPWD"))) {
                return StandInServer.err("CAM0102");
            }
            String pwd = unb64(r.str("NEWPWD"));
            if (pwd == null || !pwd.matches("[0-9]{6}")) {
                return StandInServer.err("CAM0107");
            }
            card.addProperty("CONSUMEPWD", r.str("NEWPWD"));
            return StandInServer.ok();
        });
        // The cryptogram of a card's random, made with that card's key; the card takes a write only with it.
        s.on("deposit", r -> {
            JsonObject params = r.json.has("params") ? r.json.getAsJsonObject("params") : new JsonObject();
            JsonObject card = s.find("cards", "CARDNO", str(params, "cardNo"));
            Map<String, Object> out = new LinkedHashMap<String, Object>();
            Map<String, Object> head = new LinkedHashMap<String, Object>();
            out.put("rspnInfo", head);
            String random = str(params, "cardRandom");
            if (!"getEnRandom".equals(r.str("url")) || card == null || random == null
                    || !str(card, "CARDSERIALNO").equalsIgnoreCase(str(params, "cardSerialNo"))) {
                head.put("code", "B0001");
                return out;
            }
            head.put("code", "B0000");
            out.put("enCardRandom", cryptogram(str(card, "CARDSERIALNO"), random));
            return out;
        });
        // Limits in fen; online cards also have the no-password limit.
        s.on("updateConsumeLimit", r -> {
            JsonObject card = card(s, r, r.str("CARDNO"));
            if (card == null) {
                return StandInServer.err("CAM0104");
            }
            String once = r.str("LIMITONCE");
            String today = r.str("LIMITTODAY");
            String noPwd = r.str("LIMITONCENOPWD");
            if (!fen(once) || !fen(today) || (noPwd != null && !fen(noPwd)) || Long.parseLong(today) < Long.parseLong(once)) {
                return StandInServer.err("CAM0401");
            }
            card.addProperty("CONSUMELIMITONCE", once);
            card.addProperty("CONSUMESUMLIMIT", today);
            if (noPwd != null) {
                card.addProperty("CONSUMELIMITNOPWD", noPwd);
            }
            return StandInServer.ok();
        });
        s.on("updateCardName", r -> {
            JsonObject card = s.find("cards", "CARDNO", r.str("CARDNO"));
            String name = r.str("CARDNNAME");
            if (card == null) {
                return StandInServer.err("CAM0104");
            }
            if (name == null || name.trim().isEmpty()) {
                return StandInServer.err("CAM0402");
            }
            card.addProperty("CARDNNAME", name.trim());
            return StandInServer.ok();
        });
        s.on("agreementQuery", r -> {
            Map<String, Object> out = StandInServer.ok();
            out.put("RESLIST", s.data.get("qcRules"));
            return out;
        });
        s.on("certTypeList", r -> {
            Map<String, Object> out = StandInServer.ok();
            out.put("RESLIST", s.data.get("certTypes"));
            return out;
        });
        // Binds the bank card (BANKNO "" unbinds) with its agreed top-up rule to the caller's card of that ACCTTYPE.
        s.on("depositStateModify", r -> {
            JsonObject acc = s.account(r);
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            JsonObject card = null;
            for (JsonObject c : s.all("cards", "ACCID", str(acc, "ACCID"))) {
                if (card == null && str(c, "ACCTTYPE") != null && str(c, "ACCTTYPE").equals(r.str("ACCTTYPE"))) {
                    card = c;
                }
            }
            String bankNo = r.str("BANKNO") == null ? "" : r.str("BANKNO");
            String loadType = r.str("LOADTYPE") == null ? "" : r.str("LOADTYPE");
            if (card == null) {
                return StandInServer.err("CAM0104");
            }
            if (!bankNo.isEmpty() && !bankNo.matches("[0-9]{16,19}")) {
                return StandInServer.err("CAM0501");
            }
            if (!loadType.isEmpty() && (bankNo.isEmpty() || !listed(s.data.getAsJsonArray("qcRules"), "LOADTYPE", loadType))) {
                return StandInServer.err("CAM0502");
            }
            if (!bankNo.isEmpty() && !listed(s.data.getAsJsonArray("certTypes"), "CERTYPEID", r.str("BANKACCTCERTTYPE"))) {
                return StandInServer.err("CAM0503");
            }
            card.addProperty("CARDBANKACCOUNT", bankNo);
            card.addProperty("LOADTYPE", bankNo.isEmpty() ? "" : loadType);
            acc.addProperty("BANKACCOUNT", bankNo);
            if (!bankNo.isEmpty()) {
                acc.addProperty("BANKNAME", r.str("BANKACCTNAME"));
                acc.addProperty("BANKIDCARD", r.str("BANKACCTCERTNO"));
            }
            return StandInServer.ok();
        });
    }

    /** The card named by value: its card number, else the card of that account (or the caller's) with the sent ACCTTYPE. */
    static JsonObject card(StandInServer s, StandInServer.Request r, String value) {
        JsonObject card = s.find("cards", "CARDNO", value);
        if (card != null) {
            return card;
        }
        JsonObject acc = s.find("accounts", "ACCID", value);
        if (acc == null) {
            acc = s.account(r);
        }
        if (acc != null) {
            for (JsonObject c : s.all("cards", "ACCID", str(acc, "ACCID"))) {
                if (r.str("ACCTTYPE") != null && (r.str("ACCTTYPE").equals(str(c, "ACCTTYPE")) || r.str("ACCTTYPE").equals(str(c, "ACCTOLTYPE")))) {
                    return c;
                }
            }
        }
        return null;
    }

    /** The card's key is the first 16 bytes of SM3 over its serial; the cryptogram is the random under SM4. */
    static String cryptogram(String serialNo, String random) {
        byte[] s = serialNo.getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(s, 0, s.length);
        byte[] key = new byte[32];
        sm3.doFinal(key, 0);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(Arrays.copyOf(key, 16)));
        byte[] out = new byte[16];
        sm4.processBlock(Arrays.copyOf(random.getBytes(StandardCharsets.UTF_8), 16), 0, out, 0);
        return Hex.toHexString(out).toUpperCase();
    }

    static boolean listed(JsonArray list, String field, String value) {
        if (list != null && value != null) {
            for (JsonElement e : list) {
                if (value.equals(str(e.getAsJsonObject(), field))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean fen(String amount) {
        return amount != null && amount.matches("[0-9]{1,9}");
    }

    static String unb64(String b64) {
        try {
            return b64 == null ? null : new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}

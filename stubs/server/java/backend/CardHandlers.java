package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's handlers for the card screens (the consume-password check is register's cardV):
 * report loss, cancel and the trade pages (seed trades.json, plus the trades that payments add).
 */
class CardHandlers {

    static final String LOST = "4";

    static void register(final StandInServer s) {
        // Report loss (enveloped): the card's state becomes lost.
        s.on("cardReportLoss", r -> {
            JsonObject card = card(s, r.str("CARDNO"));
            if (card == null || !pwdOk(card, r.str("PASSWORD"))) {
                return StandInServer.err(card == null ? "CAM0101" : "CAM0102");
            }
            card.addProperty("CARDSTATE", LOST);
            return StandInServer.ok();
        });
        // Cancel a bracelet or cloud card (enveloped): the card is no longer valid.
        s.on("cardCancel", r -> {
            JsonObject card = card(s, r.str("CARDNO"));
            if (card == null || !pwdOk(card, r.str("PASSWORD"))) {
                return StandInServer.err(card == null ? "CAM0101" : "CAM0102");
            }
            card.addProperty("VALID", "1");
            return StandInServer.ok();
        });
        // One page of an account's trades, newest first: a card's own (CARDNO) or those of its
        // accounts of the online type ACCTTYPE.
        s.on("getTrade", r -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject t : s.all("trades", null, null)) {
                JsonObject row = row(t);
                JsonObject card = card(s, str(row, "CARDNO"));
                if (!str(row, "ACCID").equals(r.str("ACCID")) || (r.str("CARDNO") != null ? !r.str("CARDNO").equals(str(row, "CARDNO"))
                        : card == null || !str(card, "ACCTOLTYPE").equals(r.str("ACCTTYPE")))) {
                    continue;
                }
                rows.add(row);
            }
            rows.sort((a, b) -> str(b, "TRDATE").compareTo(str(a, "TRDATE")));
            int size = Integer.parseInt(r.str("PAGESIZE"));
            int from = (Integer.parseInt(r.str("CURRENTPAGENO")) - 1) * size;
            Map<String, Object> m = StandInServer.ok();
            m.put("RESLIST", rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
            return m;
        });
    }

    /** A trade as the app reads it; a payment's trade (AMOUNT, NAME, TIME) becomes a QR trade (TRTYPE 90/91). */
    private static JsonObject row(JsonObject t) {
        if (t.has("TRTYPE")) {
            return t;
        }
        long amount = Long.parseLong(str(t, "AMOUNT"));
        JsonObject row = new JsonObject();
        row.addProperty("ACCID", str(t, "ACCID"));
        row.addProperty("CARDNO", str(t, "CARDNO"));
        row.addProperty("TRDATE", str(t, "TIME").replaceAll("[^0-9]", ""));
        row.addProperty("ENTERDATE", str(t, "TIME"));
        row.addProperty("MERCHANTNAME", str(t, "NAME"));
        row.addProperty("TRTYPE", amount < 0 ? "90" : "91");
        row.addProperty("TRAMOUNT", String.valueOf(Math.abs(amount)));
        row.addProperty("TRAMOUNTORI", String.valueOf(Math.abs(amount)));
        return row;
    }

    /** The card or account CARDNO of the seed's cards, sub-accounts (list) included. */
    static JsonObject card(StandInServer s, String cardNo) {
        return cardNo == null || !s.data.has("cards") ? null : find(s.data.getAsJsonArray("cards"), cardNo);
    }

    private static JsonObject find(JsonArray cards, String cardNo) {
        for (JsonElement e : cards) {
            JsonObject c = e.getAsJsonObject();
            if (cardNo.equals(str(c, "CARDNO"))) {
                return c;
            }
            JsonObject sub = c.has("list") ? find(c.getAsJsonArray("list"), cardNo) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    /** The seed keeps the consume password Base64-encoded, as the app sends it. */
    private static boolean pwdOk(JsonObject card, String b64) {
        return b64 != null && b64.equals(str(card, "CONSUMEPWD"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}

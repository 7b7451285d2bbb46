package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's water stations and profile: a station (seed/profile.json "stations", price in fen per unit of
 * UNITSECONDS) runs for one user at a time and charges the used units to the account's main card
 * on stop, with a trade and a settlement push; the photo upload and the nickname.
 */
class ProfileHandlers {

    /** The push type of a water settlement (the water screen's PUSH_MSG_ICMAPP_WPOS_PAYED). */
    static final int PUSH_WPOS_PAYED = 6;

    static void register(final StandInServer s) {
        s.on("QRPOSinf", r -> {
            JsonObject station = s.find("stations", "STATIONNO", r.str("STATIONNO"));
            if (station == null || !"1".equals(str(station, "STATE"))) {
                return StandInServer.err("WPC0304");
            }
            JsonObject card = payCard(s, r.str("USERID"));
            long price = station.get("PRICE").getAsLong();
            if (card == null || balance(card) < price) {
                return StandInServer.err("CMC0122");
            }
            Map<String, Object> m = StandInServer.ok();
            m.put("POSNAME", str(station, "POSNAME"));
            m.put("FEEAMT", String.format("%.2f", price / 100.0));
            m.put("FEEUNIT", str(station, "FEEUNIT"));
            return m;
        });
        s.on("QRPOSUseWater", r -> {
            JsonObject station = s.find("stations", "STATIONNO", r.str("stationNo"));
            if (station == null || !"1".equals(str(station, "STATE"))) {
                return result("WPC0304", "设备不存在或已停用");
            }
            if (station.has("USERID")) {
                return result("W0001", "W0001");
            }
            station.addProperty("USERID", r.str("USERID"));
            station.addProperty("STARTTIME", System.currentTimeMillis());
            return result(StandInServer.OK, "");
        });
        s.on("QRPOSStopWater", r -> {
            JsonObject station = s.find("stations", "STATIONNO", r.str("stationNo"));
            String user = r.str("USERID");
            if (station == null || !station.has("USERID") || !station.get("USERID").getAsString().equals(user)) {
                return result("W0002", "未开始用水");
            }
            long seconds = (System.currentTimeMillis() - station.get("STARTTIME").getAsLong()) / 1000;
            long unit = station.get("UNITSECONDS").getAsLong();
            long order = Math.max(1, (seconds + unit - 1) / unit) * station.get("PRICE").getAsLong();
            JsonObject card = payCard(s, user);
            long settle = Math.min(order, balance(card));
            card.addProperty("CARDBALANCE", String.valueOf(balance(card) - settle));
            station.remove("USERID");
            station.remove("STARTTIME");
            Date now = new Date();
            JsonObject trade = new JsonObject();
            trade.addProperty("ACCID", user);
            trade.addProperty("CARDNO", str(card, "CARDNO"));
            trade.addProperty("TRDATE", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
            trade.addProperty("ENTERDATE", new SimpleDateFormat("yyyyMMdd").format(now));
            trade.addProperty("MERCHANTNAME", str(station, "POSNAME"));
            trade.addProperty("TRREMARK", "水控消费");
            trade.addProperty("TERMNAME", str(station, "STATIONNO"));
            trade.addProperty("OPCUSTNAME", "");
            trade.addProperty("TRAMOUNTORI", String.valueOf(order));
            trade.addProperty("TRAMOUNT", String.valueOf(settle));
            trade.addProperty("TRTYPE", "10");
            if (!s.data.has("trades")) {
                s.data.add("trades", new JsonArray());
            }
            s.data.getAsJsonArray("trades").add(trade);
            JsonObject paid = new JsonObject();
            paid.addProperty("settleTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
            paid.addProperty("orderAmount", String.valueOf(order));
            paid.addProperty("settleAmount", String.valueOf(settle));
            JsonObject push = new JsonObject();
            push.addProperty("TYPE", PUSH_WPOS_PAYED);
            push.addProperty("MSG", paid.toString());
            s.push(user, push);
            return result(StandInServer.OK, "");
        });
        s.on("updatePhoto", r -> {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            byte[] image = null;
            String name = null;
            String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
            // Latin-1 keeps one char per byte, so the image's bytes come back unchanged.
            String body = new String(r.raw, StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head < 0) {
                    continue;
                }
                String headers = part.substring(0, head);
                String value = part.substring(head + 4, part.length() - 2);
                String field = between(headers, "name=\"", "\"");
                if (headers.contains("filename=\"")) {
                    name = between(headers, "filename=\"", "\"");
                    image = value.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    fields.put(field, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            JsonObject acc = s.find("accounts", "MOBILE", fields.get("MOBILE"));
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            s.files.put(name.substring(name.lastIndexOf('/') + 1), image);
            acc.addProperty("PHOTOPATH", name);
            acc.addProperty("PHOTO", name.substring(name.lastIndexOf('/') + 1));
            return StandInServer.ok();
        });
        s.on("updateUser", r -> {
            JsonObject acc = s.find("accounts", "MOBILE", r.str("MOBILE"));
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            acc.addProperty("NICKNAME", r.str("NICKNAME"));
            return StandInServer.ok();
        });
    }

    private static Map<String, Object> result(String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("resultCode", code);
        m.put("resultMsg", msg);
        return m;
    }

    /** The account's main card (主账户), else its first card. */
    private static JsonObject payCard(StandInServer s, String accId) {
        if (accId == null) {
            return null;
        }
        JsonObject first = null;
        for (JsonObject c : s.all("cards", "ACCID", accId)) {
            if ("主账户".equals(str(c, "CARDMEDIA"))) {
                return c;
            }
            first = first == null ? c : first;
        }
        return first;
    }

    private static long balance(JsonObject card) {
        return Long.parseLong(str(card, "CARDBALANCE"));
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String between(String text, String from, String to) {
        int i = text.indexOf(from) + from.length();
        return text.substring(i, text.indexOf(to, i));
    }
}

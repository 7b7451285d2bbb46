package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The stand-in's QR payment part: the pay-code pools, a merchant's POS taking a user's pay code,
 * scan-to-pay a merchant or a person, collect codes, the push queue, photos and account look-ups.
 * Amounts are in fen. Rules (code batch, code life, password-free limit) are in seed/qrpay.json.
 */
class QrPayHandlers {

    private static final Random RANDOM = new Random();

    static void register(final StandInServer s) {
        // this part's refusal texts join the seed's error-code table that getErrorCode serves
        JsonObject texts = s.data.getAsJsonObject("qrpayErrorCodes");
        for (String lang : texts.keySet()) {
            for (Map.Entry<String, JsonElement> e : texts.getAsJsonObject(lang).entrySet()) {
                s.data.getAsJsonObject("errorCodes").getAsJsonObject(lang).add(e.getKey(), e.getValue());
            }
        }
        s.on("applyPayCode", r -> applyCodes(s, r, "USER"));
        s.on("applyUnipayPayCode", r -> applyCodes(s, r, "UNIPAY"));
        s.on("activationProof", r -> {
            JsonObject acc = s.find("accounts", "ACCCODE", r.str("ACCCODE"));
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            acc.addProperty("QRACTIVE", "1");
            return StandInServer.ok();
        });
        s.on("posPay", r -> posPay(s, r));
        s.on("qrPay", r -> qrPay(s, r));
        s.on("parseQrCode", r -> parseQrCode(s, r));
        s.on("collectCode", r -> {
            JsonObject acc = s.find("accounts", "ACCCODE", r.str("ACCCODE"));
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            JsonObject code = new JsonObject();
            code.addProperty("TRANSNO", now("yyyyMMddHHmmss") + digits(6));
            code.addProperty("ACCCODE", acc.get("ACCCODE").getAsString());
            code.addProperty("STATUS", "1");
            list(s, "collectCodes").add(code);
            Map<String, Object> m = StandInServer.ok();
            m.put("TRANSNO", code.get("TRANSNO").getAsString());
            return m;
        });
        s.on("pushFetch", r -> {
            List<JsonObject> queued = s.pushes.remove(r.str("ACCID") == null ? "" : r.str("ACCID"));
            Map<String, Object> m = StandInServer.ok();
            m.put("MSGLIST", queued == null ? new ArrayList<JsonObject>() : new ArrayList<JsonObject>(queued));
            return m;
        });
        s.on("pushMsg", r -> {
            // a topic "qrc/paying/CUSTNO" reaches the account of that customer number
            String topic = r.str("TOPIC");
            JsonObject acc = topic == null ? null : s.find("accounts", "ACCCODE", topic.substring(topic.lastIndexOf('/') + 1));
            if (acc == null) {
                return StandInServer.err("CAM0201");
            }
            JsonObject msg = new JsonObject();
            msg.addProperty("TYPE", 5);
            msg.addProperty("MSG", r.str("MSG"));
            s.push(acc.get("ACCID").getAsString(), msg);
            return StandInServer.ok();
        });
        s.on("getPicByCustNO", r -> {
            JsonObject acc = s.find("accounts", "ACCCODE", r.query.containsKey("CUSTNO") ? r.query.get("CUSTNO") : r.str("CUSTNO"));
            if (acc == null || !acc.has("PHOTO") || acc.get("PHOTO").getAsString().isEmpty()) {
                return StandInServer.err("QRC0005");
            }
            Map<String, Object> m = StandInServer.ok();
            m.put("IMGHEX", acc.get("PHOTO").getAsString());
            return m;
        });
        s.on("queryAcctByCustNo", r -> accountInfo(s.find("accounts", "ACCCODE", r.str("CUSTNO"))));
        s.on("queryAcctByMobile", r -> accountInfo(s.find("accounts", "MOBILE", r.str("MOBILE"))));
        s.on("recentTransfer", r -> {
            List<JsonObject> out = new ArrayList<JsonObject>();
            List<String> seen = new ArrayList<String>();
            List<JsonObject> all = s.all("transfers", "PAYER", r.str("CUSTNO"));
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject t = all.get(i);
                String payee = t.get("PAYEE").getAsString();
                if ((r.str("QRTYPE") == null || r.str("QRTYPE").equals(t.get("QRTYPE").getAsString())) && !seen.contains(payee)) {
                    seen.add(payee);
                    JsonObject acc = s.find("accounts", "ACCCODE", payee);
                    JsonObject o = new JsonObject();
                    o.addProperty("ACCCODE", payee);
                    o.addProperty("ACCNAME", acc.get("ACCNAME").getAsString());
                    o.addProperty("TRANSTIME", t.get("TRANSTIME").getAsString());
                    out.add(o);
                }
            }
            Map<String, Object> m = StandInServer.ok();
            m.put("RESLIST", out);
            return m;
        });
    }

    /** Issues a batch of one-time codes to the account of acodeId, each living rules.CODEMINUTES. */
    private static Object applyCodes(StandInServer s, StandInServer.Request r, String pool) {
        JsonObject rsp = new JsonObject();
        JsonObject head = new JsonObject();
        rsp.add("rspnInfo", head);
        JsonObject acc = s.find("accounts", "ACCCODE", r.str("acodeId"));
        JsonObject card = acc == null ? null : payCard(s, acc);
        if (acc == null) {
            head.addProperty("code", "CAM0201");
            return rsp;
        }
        if (card == null || !"0".equals(str(card, "CARDSTATE", "0"))) {
            head.addProperty("code", "QRC0006");
            return rsp;
        }
        JsonObject rules = s.data.getAsJsonObject("qrpayRules");
        String dead = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + rules.get("CODEMINUTES").getAsLong() * 60000));
        long index = 0;
        for (JsonObject c : s.all("payCodes", "ACCCODE", r.str("acodeId"))) {
            if (pool.equals(c.get("POOL").getAsString())) {
                index = Math.max(index, c.get("INDEX").getAsLong());
            }
        }
        JsonArray codes = new JsonArray();
        for (int i = 0; i < rules.get("CODEBATCH").getAsInt(); i++) {
            JsonObject c = new JsonObject();
            c.addProperty("CODE", ("UNIPAY".equals(pool) ? "62" : "28") + digits(16));
            c.addProperty("ACCCODE", r.str("acodeId"));
            c.addProperty("POOL", pool);
            c.addProperty("INDEX", ++index);
            c.addProperty("DEADDATE", dead);
            c.addProperty("USED", false);
            list(s, "payCodes").add(c);
            JsonObject out = new JsonObject();
            out.addProperty("payCode", c.get("CODE").getAsString());
            out.addProperty("codeIndex", index);
            out.addProperty("deadDate", dead);
            codes.add(out);
        }
        head.addProperty("code", StandInServer.OK);
        rsp.add("codeList", codes);
        return rsp;
    }

    /** A merchant's POS takes a user's pay code: above the password-free limit the order waits for the user. */
    private static Object posPay(StandInServer s, StandInServer.Request r) {
        JsonObject merc = s.find("merchants", "MERCNO", r.str("MERCNO"));
        JsonObject code = s.find("payCodes", "CODE", r.str("PAYCODE"));
        long amount = parse(r.str("AMOUNT"));
        if (merc == null) {
            return StandInServer.err("QRC0007");
        }
        if (code == null || code.get("USED").getAsBoolean()) {
            return StandInServer.err("QRC0002");
        }
        if (code.get("DEADDATE").getAsString().compareTo(now("yyyyMMddHHmmss")) <= 0) {
            return StandInServer.err("QRC0003");
        }
        if (amount <= 0) {
            return StandInServer.err("QRC0008");
        }
        code.addProperty("USED", true);
        JsonObject acc = s.find("accounts", "ACCCODE", code.get("ACCCODE").getAsString());
        JsonObject order = newOrder(s, acc, merc, amount);
        JsonObject card = payCard(s, acc);
        if (card != null && amount > parse(str(card, "CONSUMELIMITNOPWD", "0"))) {
            s.push(acc.get("ACCID").getAsString(), pushOf(3, paidResult(order, "2", merc)));
            Map<String, Object> m = StandInServer.ok();
            m.put("TRANNO", order.get("TRANNO").getAsString());
            m.put("STATUS", "2");
            return m;
        }
        return settle(s, acc, merc, order, true);
    }

    /** The pay password window (the fields of the app's CardInfo): a merchant (CARDTYPE 3) or a person (CARDTYPE 4) paid from the user's account. */
    private static Object qrPay(StandInServer s, StandInServer.Request r) {
        JsonObject acc = s.account(r);
        if (acc == null) {
            return StandInServer.err("CAM0201");
        }
        JsonObject card = payCard(s, acc);
        // the app sends the password Base64-encoded, as the seed keeps it
        if (card == null || !r.str("PAYPWD").equals(str(card, "CONSUMEPWD", ""))) {
            return StandInServer.err("QRC0009");
        }
        if ("4".equals(r.str("CARDTYPE"))) {
            return transfer(s, r, acc, card);
        }
        JsonObject merc = s.find("merchants", "MERCNO", r.str("merchantNo"));
        if (merc == null) {
            return StandInServer.err("QRC0007");
        }
        JsonObject order;
        if ("true".equals(r.str("qrSweptOrder"))) {
            order = s.find("orders", "TRANNO", r.str("qrSweptTranNo"));
            if (order == null || !"2".equals(order.get("STATUS").getAsString())) {
                return StandInServer.err("QRC0010");
            }
        } else {
            long amount = parse(merc.has("AMOUNT") ? merc.get("AMOUNT").getAsString() : r.str("payMoney"));
            if (amount <= 0) {
                return StandInServer.err("QRC0008");
            }
            order = newOrder(s, acc, merc, amount);
        }
        return settle(s, acc, merc, order, "unipay".equals(str(merc, "CHANNEL", "")));
    }

    private static Object transfer(StandInServer s, StandInServer.Request r, JsonObject acc, JsonObject card) {
        JsonObject payee = s.find("accounts", "ACCCODE", r.str("receiveAccCode"));
        long amount = parse(r.str("payMoney"));
        if (payee == null || payee == acc) {
            return StandInServer.err("CAM0201");
        }
        if (amount <= 0) {
            return StandInServer.err("QRC0008");
        }
        if (balance(card) < amount) {
            return StandInServer.err("QRC0004");
        }
        JsonObject payeeCard = payCard(s, payee);
        String tradNo = now("yyyyMMddHHmmss") + digits(6);
        card.addProperty(BALANCE, String.valueOf(balance(card) - amount));
        payeeCard.addProperty(BALANCE, String.valueOf(balance(payeeCard) + amount));
        trade(s, acc, card, "0", "-" + amount, "-" + amount, payee.get("ACCNAME").getAsString(), "转账", tradNo);
        trade(s, payee, payeeCard, "0", String.valueOf(amount), String.valueOf(amount), acc.get("ACCNAME").getAsString(), "转账", tradNo);
        JsonObject collect = null;
        String qr = r.str("qrCode");
        if (qr != null) {
            collect = s.find("collectCodes", "TRANSNO", qr.substring(qr.lastIndexOf('/') + 1));
        }
        JsonObject t = new JsonObject();
        t.addProperty("PAYER", acc.get("ACCCODE").getAsString());
        t.addProperty("PAYEE", payee.get("ACCCODE").getAsString());
        t.addProperty("QRTYPE", collect == null ? "0" : "1");
        t.addProperty("AMOUNT", String.valueOf(amount));
        t.addProperty("TRANSTIME", now("yyyy-MM-dd HH:mm:ss"));
        list(s, "transfers").add(t);
        JsonObject paid = new JsonObject();
        paid.addProperty("status", "3");
        paid.addProperty("amount", String.valueOf(amount));
        paid.addProperty("name", acc.get("ACCNAME").getAsString());
        paid.addProperty("userId", acc.get("ACCCODE").getAsString());
        paid.addProperty("tradNo", tradNo);
        paid.addProperty("payTime", t.get("TRANSTIME").getAsString());
        paid.addProperty("remarks", r.str("remarks") == null ? "" : r.str("remarks"));
        s.push(payee.get("ACCID").getAsString(), pushOf(4, paid));
        Map<String, Object> m = StandInServer.ok();
        m.put("PAYSTATUS", "success");
        m.put("SALEMONEY", String.valueOf(amount));
        m.put("TRADNO", tradNo);
        return m;
    }

    private static JsonObject newOrder(StandInServer s, JsonObject acc, JsonObject merc, long amount) {
        JsonObject order = new JsonObject();
        order.addProperty("TRANNO", now("yyyyMMddHHmmss") + digits(6));
        order.addProperty("ACCCODE", acc.get("ACCCODE").getAsString());
        order.addProperty("MERCNO", merc.get("MERCNO").getAsString());
        order.addProperty("ORIAMOUNT", String.valueOf(amount));
        order.addProperty("AMOUNT", String.valueOf(amount * merc.get("DISCOUNT").getAsLong() / 100));
        order.addProperty("STATUS", "2");
        list(s, "orders").add(order);
        return order;
    }

    /** Debits the order's amount and records the trade; a push of the result when asked (the POS, a pending channel). */
    private static Object settle(StandInServer s, JsonObject acc, JsonObject merc, JsonObject order, boolean pushed) {
        JsonObject card = payCard(s, acc);
        long amount = order.get("AMOUNT").getAsLong();
        if (card == null || balance(card) < amount || amount > parse(str(card, "CONSUMELIMITONCE", "0"))) {
            order.addProperty("STATUS", "99");
            if (pushed) {
                s.push(acc.get("ACCID").getAsString(), pushOf(3, paidResult(order, "99", merc)));
            }
            return StandInServer.err(card != null && balance(card) >= amount ? "QRC0012" : "QRC0004");
        }
        card.addProperty(BALANCE, String.valueOf(balance(card) - amount));
        order.addProperty("STATUS", "3");
        order.addProperty("PAYTIME", now("yyyy-MM-dd HH:mm:ss"));
        trade(s, acc, card, "10", order.get("ORIAMOUNT").getAsString(), String.valueOf(amount), merc.get("MERCNAME").getAsString(), "二维码支付", order.get("TRANNO").getAsString());
        boolean waiting = pushed && "unipay".equals(str(merc, "CHANNEL", ""));
        if (pushed) {
            s.push(acc.get("ACCID").getAsString(), pushOf(3, paidResult(order, "3", merc)));
        }
        Map<String, Object> m = StandInServer.ok();
        m.put("TRANNO", order.get("TRANNO").getAsString());
        m.put("STATUS", "3");
        m.put("PAYSTATUS", waiting ? "waitting" : "success");
        m.put("PAYTYPE", waiting ? "2" : "1");
        m.put("SALEMONEY", String.valueOf(amount));
        return m;
    }

    private static Object parseQrCode(StandInServer s, StandInServer.Request r) {
        String text = r.str("QRCODE");
        Map<String, Object> m = StandInServer.ok();
        JsonObject merc = s.find("merchants", "QRCODE", text);
        JsonObject collect = text == null ? null : s.find("collectCodes", "TRANSNO", text.substring(text.lastIndexOf('/') + 1));
        JsonObject station = s.find("stations", "QRCODE", text);
        if (merc != null) {
            JsonObject o = new JsonObject();
            o.addProperty("mercNo", merc.get("MERCNO").getAsString());
            o.addProperty("mercName", merc.get("MERCNAME").getAsString());
            o.addProperty("hasAmount", merc.has("AMOUNT"));
            if (merc.has("AMOUNT")) {
                o.addProperty("amount", merc.get("AMOUNT").getAsString());
            }
            m.put("QRTYPE", "1");
            m.put("MERCHANT", o);
        } else if (collect != null && text.startsWith("qrc/collect/")) {
            JsonObject acc = s.find("accounts", "ACCCODE", collect.get("ACCCODE").getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("accCode", acc.get("ACCCODE").getAsString());
            o.addProperty("accName", acc.get("ACCNAME").getAsString());
            o.addProperty("hasAmount", false);
            m.put("QRTYPE", "2");
            m.put("PERSON", o);
        } else if (station != null) {
            m.put("QRTYPE", "3");
            m.put("STATIONNO", station.get("STATIONNO").getAsString());
        } else {
            return StandInServer.err("QRC0011");
        }
        return m;
    }

    private static Object accountInfo(JsonObject acc) {
        if (acc == null) {
            return StandInServer.err("CAM0201");
        }
        Map<String, Object> m = StandInServer.ok();
        m.put("ACCCODE", acc.get("ACCCODE").getAsString());
        m.put("ACCNAME", acc.get("ACCNAME").getAsString());
        m.put("MOBILE", acc.get("MOBILE").getAsString());
        return m;
    }

    private static JsonObject paidResult(JsonObject order, String status, JsonObject merc) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("amount", order.get("AMOUNT").getAsString());
        o.addProperty("oriAmount", order.get("ORIAMOUNT").getAsString());
        o.addProperty("payeeName", merc.get("MERCNAME").getAsString());
        o.addProperty("payeeId", merc.get("MERCNO").getAsString());
        o.addProperty("tradNo", order.get("TRANNO").getAsString());
        o.addProperty("payTime", str(order, "PAYTIME", now("yyyy-MM-dd HH:mm:ss")));
        o.addProperty("remarks", "");
        return o;
    }

    private static JsonObject pushOf(int type, JsonObject msg) {
        JsonObject push = new JsonObject();
        push.addProperty("TYPE", type);
        push.addProperty("MSG", msg.toString());
        return push;
    }

    // --- the account's money: the fields of the seed's cards ---
    private static final String BALANCE = "CARDBALANCE";

    /** The account's QR pay account: its 主账户 card, else its first card. */
    private static JsonObject payCard(StandInServer s, JsonObject acc) {
        List<JsonObject> cards = s.all("cards", "ACCID", acc.get("ACCID").getAsString());
        for (JsonObject c : cards) {
            if ("主账户".equals(str(c, "CARDMEDIA", ""))) {
                return c;
            }
        }
        return cards.isEmpty() ? null : cards.get(0);
    }

    private static long balance(JsonObject card) {
        return parse(str(card, BALANCE, "0"));
    }

    /** A trade in the trade list's form (amounts in fen). */
    private static void trade(StandInServer s, JsonObject acc, JsonObject card, String type, String ori, String amount, String other, String remark, String tradNo) {
        JsonObject t = new JsonObject();
        t.addProperty("ACCID", acc.get("ACCID").getAsString());
        t.addProperty("CARDNO", str(card, "CARDNO", ""));
        t.addProperty("TRDATE", now("yyyyMMddHHmmss"));
        t.addProperty("ENTERDATE", now("yyyyMMdd"));
        t.addProperty("MERCHANTNAME", other);
        t.addProperty("TRREMARK", remark);
        t.addProperty("TERMNAME", tradNo);
        t.addProperty("OPCUSTNAME", "");
        t.addProperty("TRAMOUNTORI", ori);
        t.addProperty("TRAMOUNT", amount);
        t.addProperty("TRTYPE", type);
        list(s, "trades").add(t);
    }

    private static JsonArray list(StandInServer s, String name) {
        if (!s.data.has(name)) {
            s.data.add(name, new JsonArray());
        }
        return s.data.getAsJsonArray(name);
    }

    private static String str(JsonObject o, String field, String dflt) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? dflt : e.getAsString();
    }

    private static long parse(String fen) {
        try {
            return Long.parseLong(fen.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}

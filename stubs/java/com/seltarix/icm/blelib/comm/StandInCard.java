/* Stand-in for the card chip that the maker's readers talk to (a device): one card of the stand-in seed each; see README. */
package com.seltarix.icm.blelib.comm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A card as its chip holds it: serial number, consume password and limits (fen), seeded from the
 * stand-in server's cards (stubs/server/seed), and the random of the last challenge. A write is
 * taken only with the cryptogram of that random, which the server makes with the card's key.
 */
public class StandInCard {

    public static String seedDir = "stubs/server/seed";
    private static Map<String, StandInCard> cards;
    /** The card held to the reader or the bracelet in range; the console's card command sets it. */
    public static StandInCard held;

    public final String cardNo;
    public final String serialNo;
    public final String media;
    public String password;
    public String limitOnce;
    public String limitToday;
    private String random;

    private StandInCard(JsonObject o) {
        cardNo = str(o, "CARDNO");
        serialNo = str(o, "CARDSERIALNO");
        media = str(o, "CARDMEDIA");
        limitOnce = str(o, "CONSUMELIMITONCE");
        limitToday = str(o, "CONSUMESUMLIMIT");
    }

    /** Holds the seeded card cardNo to the reader (null takes it away). */
    public static synchronized void hold(String cardNo) {
        held = cardNo == null ? null : find(cardNo);
    }

    /** The held card if it is of this medium. */
    public static StandInCard at(String media) {
        StandInCard c = held;
        return c != null && media.equals(c.media) ? c : null;
    }

    public static synchronized StandInCard find(String cardNo) {
        return seed().get(cardNo);
    }

    /** The first seeded card of this medium, or null. */
    public static synchronized StandInCard first(String media) {
        for (StandInCard c : seed().values()) {
            if (media.equals(c.media)) {
                return c;
            }
        }
        return null;
    }

    private static Map<String, StandInCard> seed() {
        if (cards == null) {
            cards = new LinkedHashMap<String, StandInCard>();
            File[] files = new File(seedDir).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".json")) {
                        try {
                            collect(JsonParser.parseReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)));
                        } catch (Exception e) {
                            // a seed file that does not parse holds no card
                        }
                    }
                }
            }
        }
        return cards;
    }

    private static void collect(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                collect(x);
            }
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "CARDNO") != null && str(o, "CARDSERIALNO") != null && !cards.containsKey(str(o, "CARDNO"))) {
                cards.put(str(o, "CARDNO"), new StandInCard(o));
            }
            for (Map.Entry<String, JsonElement> x : o.entrySet()) {
                collect(x.getValue());
            }
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    public synchronized String newRandom() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        random = Hex.toHexString(b).toUpperCase();
        return random;
    }

    /** Takes a write once: the cryptogram must be that of the last random. */
    private synchronized boolean accept(String enRandom) {
        boolean ok = random != null && enRandom != null && cryptogram(serialNo, random).equalsIgnoreCase(enRandom);
        random = null;
        return ok;
    }

    public boolean writePwd(String enRandom, String newPwd) {
        if (!accept(enRandom)) {
            return false;
        }
        password = newPwd;
        return true;
    }

    public boolean writeLimits(String enRandom, String onceYuan, String todayYuan) {
        if (!accept(enRandom)) {
            return false;
        }
        limitOnce = fen(onceYuan);
        limitToday = fen(todayYuan);
        return true;
    }

    /** Yuan text to fen, as the server keeps amounts. */
    public static String fen(String yuan) {
        return yuan == null || yuan.trim().isEmpty() ? yuan : new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** The card's key is the first 16 bytes of SM3 over its serial; the cryptogram is the random under SM4. */
    public static String cryptogram(String serialNo, String random) {
        byte[] s = serialNo.getBytes(StandardCharsets.UTF_8);
        SM3Digest sm3 = new SM3Digest();
        sm3.update(s, 0, s.length);
        byte[] key = new byte[32];
        sm3.doFinal(key, 0);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(java.util.Arrays.copyOf(key, 16)));
        byte[] in = java.util.Arrays.copyOf(random.getBytes(StandardCharsets.UTF_8), 16);
        byte[] out = new byte[16];
        sm4.processBlock(in, 0, out, 0);
        return Hex.toHexString(out).toUpperCase();
    }
}

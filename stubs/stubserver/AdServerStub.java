/*
 * Decodes each form POST under /fcmservic/, dispatches on the path after that prefix and on the
 * request type, and returns a JSON answer encoded the same way the request arrived. The device,
 * code, introducer, wrong-code and delivered-ad maps belong to this instance and are shared by all
 * connection threads. Signup has to come first: apart from payment and signup itself, the form
 * paths answer empty, 0 or -4 for a device id that signup did not issue.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the ad server of the SDK (com.cylanex; host from the MAIN_SERVER setting, default
 * mainserver.example), served by the local StubServer under /fcmservic/. It answers the SDK's
 * form POSTs (b = request type, B = device id, Z = JSON, plain, Base64 when Y=2 or ciphered when
 * Y=1 with CView's two words) with JSON under the SDK's short keys:
 * signup gives a device id (X) and a promotion code (xp); update acks each code it got with "1";
 * getnewinfo hands each device the ads of its own small list (banner, interstitial, badger,
 * notification) it has not had yet (j1) and the server time (d); show/clicks/install(ni) and
 * crashes of a known device are acked (Y=1; StubServer.received() keeps every request); promotion registers introducer
 * codes: -1 unknown, -2 saved, -3 saved before, -4 device unknown, -5 own code, -10 after five
 * unknown codes; its check gives the number introduced and the maximum (wp), approval "-2" once
 * the maximum is reached. Payments are never confirmed (Canceled; not a buyer). Ad pictures are
 * one-colour PNGs under /fcmservic/files/.
 */
public final class AdServerStub implements StubServer.Handler {
    public static final int MAX_PROMOTION = 5;
    private static final String UP = "cylanex-up", DOWN = "cylanex-down";
    private final AtomicInteger nextDevice = new AtomicInteger(1000);
    // device id -> its promotion code; code -> device; device -> its introducer's code
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> deviceOfCode = new ConcurrentHashMap<>();
    private final Map<String, String> introducer = new ConcurrentHashMap<>();
    private final Map<String, Integer> wrongCodes = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> given = new ConcurrentHashMap<>();

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws Exception {
        if (request.path.startsWith("/fcmservic/files/")) {
            String name = request.path.substring("/fcmservic/files/".length());
            // The PNG bytes travel as an ISO-8859-1 string so that StubServer can turn each
            // character back into one byte. The colour comes from the file name's hashCode, so a
            // given name always gives the same colour.
            return new StubServer.Reply(200, "image/png", new String(png(name.hashCode()), StandardCharsets.ISO_8859_1));
        }
        Map<String, String> form = request.form();
        String type = form.getOrDefault("b", "");
        String device = form.getOrDefault("B", "");
        String coding = form.get("Y");
        JsonObject json = new JsonObject();
        if (form.containsKey("Z")) {
            String z = form.get("Z");
            if ("1".equals(coding)) z = aes(Cipher.DECRYPT_MODE, UP, z);
            else if ("2".equals(coding)) z = new String(Base64.getDecoder().decode(z), StandardCharsets.UTF_8);
            json = JsonParser.parseString(z).getAsJsonObject();
        }
        JsonObject answer = answer(request, request.path.substring("/fcmservic/".length()), type, device, json);
        if (answer == null) return new StubServer.Reply(404, "text/plain; charset=UTF-8", "unknown request");
        String body = answer.toString();
        return StubServer.Reply.text("1".equals(coding) ? aes(Cipher.ENCRYPT_MODE, DOWN, body) : body);
    }

    private JsonObject answer(StubServer.Request request, String path, String type, String device, JsonObject json) {
        JsonObject answer = new JsonObject();
        boolean known = codes.containsKey(device);
        switch (path) {
            case "":
                if (type.equals("l")) {
                    String id = "D" + nextDevice.incrementAndGet();
                    String code = promotionCode(id);
                    codes.put(id, code);
                    deviceOfCode.put(code, id);
                    answer.addProperty("X", id);
                    answer.addProperty("xp", code);
                    answer.addProperty("d", now());
                } else if (type.equals("l2") && known) {
                    answer.addProperty("Y", "1");
                } else {
                    answer.addProperty("Y", "0");
                }
                return answer;
            case "update/":
                if (!known) return answer;
                JsonElement sent = json.get("W");
                if (sent != null && sent.isJsonObject()) {
                    for (String code : sent.getAsJsonObject().keySet()) answer.addProperty(code, "1");
                }
                return answer;
            case "getnewinfo/":
                if (!known) return answer;
                Set<Long> had = given.computeIfAbsent(device, d -> new HashSet<>());
                JsonArray ads = new JsonArray();
                for (JsonObject ad : ads("http://" + request.host + "/fcmservic/files/")) {
                    // Set.add returns false for an id the device already has, so each ad reaches a
                    // device only once, and a second getnewinfo gives an empty j1.
                    if (had.add(ad.get("a").getAsLong())) ads.add(ad);
                }
                answer.add("j1", ads);
                answer.addProperty("d", now());
                return answer;
            case "show/":
            case "clicks/":
            case "install/":
            case "showni/":
            case "clicksni/":
            case "installni/":
                answer.addProperty("Y", known && json.has("X") ? "1" : "0");
                return answer;
            case "crashes/":
                JsonElement list = json.get("A");
                answer.addProperty("Y", known && list != null && list.isJsonArray() ? "1" : "0");
                return answer;
            case "promotion/":
                answer.addProperty("xp", promotion(type, device, json));
                answer.addProperty("wp", MAX_PROMOTION);
                return answer;
            case "payment/":
                answer.addProperty("a7", "Canceled");
                return answer;
            default:
                return null;
        }
    }

    private synchronized int promotion(String type, String device, JsonObject json) {
        if (!codes.containsKey(device)) return -4;
        int count = 0;
        for (String introduced : introducer.keySet()) {
            if (codes.get(device).equals(introducer.get(introduced))) count++;
        }
        if (type.equals("j2")) return count;
        if (type.equals("j3")) return count >= MAX_PROMOTION ? -2 : -1;
        String code = json.has("xp") ? json.get("xp").getAsString().trim().toUpperCase(Locale.ROOT) : "";
        // The five-wrong-codes lock is checked before the own-code and already-saved cases, so a
        // locked device gets -10 even when it sends a valid code.
        if (wrongCodes.getOrDefault(device, 0) >= 5) return -10;
        if (code.equals(codes.get(device))) return -5;
        if (introducer.containsKey(device)) return -3;
        if (!deviceOfCode.containsKey(code)) {
            wrongCodes.merge(device, 1, Integer::sum);
            return -1;
        }
        introducer.put(device, code);
        return -2;
    }

    /** The ads every device gets: one of each type the SDK shows. */
    private static List<JsonObject> ads(String files) {
        List<JsonObject> ads = new ArrayList<>();
        ads.add(ad(1, 1, 1, "Drug guide plus", "Every drug, offline.\nOpen it now", files + "banner1.png"));
        ads.add(ad(2, 3, 3, "Lab tests explained", "What each result means", files + "interstitial2.png"));
        ads.add(ad(3, 5, 0, "New in the catalog", "Ten new illnesses", files + "badger3.png"));
        ads.add(ad(4, 2, 1, "Health tip of the day", "Drink water before each meal", null));
        return ads;
    }

    private static JsonObject ad(long id, int advType, int viewType, String title, String explain, String pic) {
        JsonObject info = new JsonObject();
        info.addProperty("a", title);
        info.addProperty("b", explain);
        if (pic != null) info.addProperty("d", pic);
        info.addProperty("c", viewType);
        info.addProperty("s", 0);
        JsonObject intent = new JsonObject();
        intent.addProperty("a", "android.intent.action.VIEW");
        intent.addProperty("b", "medazmoon://?message=" + title.replace(' ', '+'));
        JsonObject ad = new JsonObject();
        ad.addProperty("a", id);
        ad.addProperty("c", 1);
        ad.addProperty("f", advType);
        ad.addProperty("s", System.currentTimeMillis());
        ad.addProperty("i", "1,1,0,0");
        ad.add("g", info);
        ad.add("h", intent);
        return ad;
    }

    /** Eight capital letters and digits that follow from the device id. */
    private static String promotionCode(String device) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(device.getBytes(StandardCharsets.UTF_8));
            StringBuilder code = new StringBuilder();
            // The alphabet has 32 symbols, so each byte mod 32 picks one of them. For example,
            // byte 0xff gives 255 % 32 = 31, which is '9'.
            for (int i = 0; i < 8; i++) code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((md5[i] & 0xff) % 32));
            return code.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static String aes(int mode, String word, String text) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(word.getBytes(StandardCharsets.UTF_8)), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            StringBuilder hex = new StringBuilder();
            for (byte b : c.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        byte[] b = new byte[text.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return new String(c.doFinal(b), StandardCharsets.UTF_8);
    }

    /** A 32x32 PNG of one colour chosen by seed. */
    private static byte[] png(int seed) throws Exception {
        int w = 32;
        byte[] raw = new byte[w * (1 + 3 * w)];
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int p = y * (1 + 3 * w) + 1 + 3 * x;
                raw[p] = (byte) (seed >> 16);
                raw[p + 1] = (byte) (seed >> 8);
                raw[p + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

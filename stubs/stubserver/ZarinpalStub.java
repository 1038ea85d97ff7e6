package stubserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * STAND-IN for the Zarinpal payment gateway (www.zarinpal.com/pg/), served by the local
 * StubServer. It answers the three WebGate calls the app's client makes, and never takes money:
 * PaymentRequest.json gives Status 100 and a fresh Authority; the StartPay page only links back to
 * the order's CallbackURL with that Authority; PaymentVerification.json always answers Status -21
 * (no payment made). So every purchase through it ends unpaid.
 */
public final class ZarinpalStub implements StubServer.Handler {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());
    // Authority -> CallbackURL of each requested order
    private final Map<String, String> orders = new ConcurrentHashMap<>();

    @Override
    public StubServer.Reply handle(StubServer.Request request) throws Exception {
        if (request.path.endsWith("/rest/WebGate/PaymentRequest.json")) {
            JSONObject order = new JSONObject(request.body);
            String authority = String.format("A%035d", NEXT.incrementAndGet());
            orders.put(authority, order.getString("CallbackURL"));
            return StubServer.Reply.json(new JSONObject().put("Status", 100).put("Authority", authority).toString());
        }
        if (request.path.startsWith("/pg/StartPay/")) {
            String authority = request.path.substring("/pg/StartPay/".length());
            String callback = orders.get(authority);
            if (callback == null) {
                return new StubServer.Reply(404, "text/plain; charset=utf-8", "unknown Authority");
            }
            String back = callback + (callback.contains("?") ? "&" : "?") + "Authority=" + authority + "&Status=OK";
            return new StubServer.Reply(200, "text/html; charset=utf-8",
                    "<html><body><p>Payment stand-in: no payment can be made here.</p><a href=\"" + back
                            + "\">Return to the app</a></body></html>");
        }
        if (request.path.endsWith("/rest/WebGate/PaymentVerification.json")) {
            return StubServer.Reply.json(new JSONObject().put("Status", -21).put("RefID", 0).toString());
        }
        return new StubServer.Reply(404, "text/plain; charset=utf-8", "not found");
    }
}

/*
 * Runs one accept thread plus one daemon thread per connection. serve reads the request line and
 * headers; for a CONNECT it answers 200 and wraps the socket in server-side TLS before reading the
 * inner request. exchange then reads a Content-Length body, records the Request, picks the first
 * route whose prefix matches and writes a single Connection: close reply. Routes and received
 * requests are static, so they outlive stop() and a later start().
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the outside servers the code reaches by fixed addresses (the report server at
 * apps.example, the Zarinpal gateway, the ad server): one local HTTP proxy on 127.0.0.1.
 * Runs point -Dhttp(s).proxyHost=127.0.0.1 -Dhttp(s).proxyPort=PORT at it (default 18443); it
 * answers absolute-URI plain-http requests and CONNECT tunnels, terminating TLS in-process with
 * the certificate made at build time (target/stubserver.p12, also the run's
 * javax.net.ssl.trustStore). Requests are routed by path prefix to the stand-in handlers and
 * every request is recorded. If the port is taken (another run), it listens on a free port and
 * points this JVM's proxy settings there.
 */
public final class StubServer {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** One HTTP request as received. */
    public static final class Request {
        public final String method, host, path, query, body;
        public final Map<String, String> headers;

        Request(String method, String host, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = Collections.unmodifiableMap(headers);
        }

        /** The url-encoded body decoded, or the query when the body is empty. */
        public Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            String s = body.isEmpty() ? (query == null ? "" : query) : body;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                try {
                    form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return form;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    public static final class Reply {
        final int status;
        final String contentType, body;

        public Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply text(String body) {
            return new Reply(200, "text/plain; charset=UTF-8", body);
        }

        public static Reply json(String body) {
            return new Reply(200, "application/json; charset=UTF-8", body);
        }
    }

    private static final Map<String, Handler> routes = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<Request> received = Collections.synchronizedList(new ArrayList<>());
    private static boolean routed;
    private static ServerSocket server;
    private static SSLSocketFactory tls;

    private StubServer() {
    }

    /** Idempotent; listens on the proxy port. */
    public static synchronized void start() {
        if (server != null) return;
        if (!routed) {
            routed = true;
            route("/dalrolor.ara.com.illdruglittle/bugreport/", new BugReportStub());
            route("/pg/", new ZarinpalStub());
            route("/fcmservic/", new AdServerStub());
        }
        try {
            tls = tlsFactory();
            int port = Integer.getInteger("https.proxyPort", 18443);
            InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress(local, port));
            } catch (BindException taken) {
                server.bind(new InetSocketAddress(local, 0));
                port = server.getLocalPort();
                // Both proxy ports are pointed at the fallback port so that clients in this JVM
                // reach this server.
                System.setProperty("http.proxyPort", "" + port);
                System.setProperty("https.proxyPort", "" + port);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start", e);
        }
        final ServerSocket listening = server;
        Thread accept = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    final Socket socket = listening.accept();
                    Thread t = new Thread(() -> serve(socket), "stubserver-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        }, "stubserver");
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
    }

    /** First matching prefix wins. */
    public static void route(String pathPrefix, Handler handler) {
        // putIfAbsent keeps the first handler registered for a prefix. The map's insertion order
        // decides which prefix wins when several match.
        routes.putIfAbsent(pathPrefix, handler);
    }

    /** Every request, in order. */
    public static List<Request> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static SSLSocketFactory tlsFactory() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore", "target/stubserver.p12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(line[0])) {
                String host = line[1].substring(0, line[1].lastIndexOf(':'));
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // The 200 has to be flushed before this point, because the client starts its TLS
                // handshake only after reading it. With autoClose set to true, closing the SSL
                // socket also closes the plain socket.
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                try (SSLSocket t = ssl) {
                    InputStream tin = t.getInputStream();
                    String[] inner = readLine(tin).split(" ");
                    exchange(inner, readHeaders(tin), tin, t.getOutputStream(), host);
                }
            } else {
                exchange(line, headers, in, s.getOutputStream(), null);
            }
        } catch (Exception e) {
            // a broken exchange ends that connection only
        }
    }

    private static void exchange(String[] line, Map<String, String> headers, InputStream in, OutputStream out,
                                 String tunnelHost) throws IOException {
        URI uri = URI.create(line[1]);
        String host = uri.getHost() != null ? uri.getHost() : tunnelHost;
        if (host == null && headers.get("host") != null) host = headers.get("host").replaceFirst(":\\d+$", "");
        // A request without Content-Length is read as having an empty body.
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) throw new IOException("body cut short");
            n += r;
        }
        Request request = new Request(line[0], host, uri.getRawPath(), uri.getRawQuery(),
                new String(body, StandardCharsets.UTF_8), headers);
        received.add(request);
        Handler handler = null;
        synchronized (routes) {
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                if (request.path.startsWith(route.getKey())) {
                    handler = route.getValue();
                    break;
                }
            }
        }
        Reply reply;
        if (handler == null) {
            reply = new Reply(404, "text/plain; charset=UTF-8", "no stand-in for " + request.path);
        } else {
            try {
                reply = handler.handle(request);
            } catch (Exception e) {
                reply = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e));
            }
        }
        // an image's bytes travel in the body as ISO-8859-1 characters, one byte each
        byte[] bytes = reply.body.getBytes(reply.contentType.startsWith("image/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + reply.status + (reply.status < 400 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + reply.contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
        }
        return headers;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new IOException("connection closed");
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}

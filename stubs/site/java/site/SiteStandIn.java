/*
 * A stand-in for the outside music sites and APIs the app reads, for runs and tests here, where
 * none of them can be reached. It is an HTTP proxy on 127.0.0.1 that the JVM is pointed at, so
 * the app keeps its real URLs; it ends https itself with its own certificate, which names every
 * https host, and the JVM is told to trust it. It answers from its catalogue (Catalogue,
 * SitePages) and contacts no other host.
 *
 *   SiteStandIn site = SiteStandIn.start();
 *   ... the app fetches its URLs ...
 *   site.stop();
 */
package site;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SiteStandIn {

    private static final String KEYSTORE = "/site-keystore.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final String CATALOGUE = "/site-catalogue.json";
    private static final String[] PROXY_PROPERTIES = {
        "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"
    };

    private final Catalogue catalogue;
    private final SitePages pages;
    private final SSLContext sslContext;
    private final ServerSocket server;
    private final Map<String, String> savedProperties = new HashMap<>();
    private final SSLSocketFactory savedSocketFactory;
    private volatile boolean running = true;
    private volatile boolean offline = false;

    private SiteStandIn() throws Exception {
        catalogue = new Catalogue(CATALOGUE);
        pages = new SitePages(catalogue);
        sslContext = sslContext();
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "site-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();

        String port = String.valueOf(server.getLocalPort());
        String[] values = {"127.0.0.1", port, "127.0.0.1", port, ""};
        for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
            savedProperties.put(PROXY_PROPERTIES[i], System.getProperty(PROXY_PROPERTIES[i]));
            System.setProperty(PROXY_PROPERTIES[i], values[i]);
        }
        savedSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    /** Starts the proxy and points the JVM's http and https connections at it. */
    public static SiteStandIn start() {
        try {
            return new SiteStandIn();
        } catch (Exception e) {
            throw new IllegalStateException("site stand-in failed to start", e);
        }
    }

    /** Stops the proxy and gives back the JVM's proxy settings and default SSL socket factory. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Map.Entry<String, String> e : savedProperties.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedSocketFactory);
    }

    /** The proxy's port on 127.0.0.1. */
    public int port() {
        return server.getLocalPort();
    }

    /** The served data: albums, songs, charts and the URLs of each. */
    public Catalogue catalogue() {
        return catalogue;
    }

    /** Sets the version_code that https://updates.example/json.txt answers. */
    public void setVersionCode(int code) {
        pages.versionCode = code;
    }

    /** While offline, every connection is dropped unanswered, as when the network goes away. */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public int versionCode() {
        return pages.versionCode;
    }

    /** A context that serves with the stand-in's key and trusts only its certificate. */
    private static SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = SiteStandIn.class.getResourceAsStream(KEYSTORE)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + KEYSTORE);
            }
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD);
        TrustManagerFactory trust =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        // No provider named: under Robolectric the first provider is Conscrypt, and asking for
        // another one by name breaks TLS for the whole JVM.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "site-stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** One connection, one request: an absolute http URI, or a CONNECT tunnel for https. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            if (offline) {
                return;
            }
            s.setSoTimeout(20000);
            String[] head = readHead(s.getInputStream());
            String[] line = head == null ? new String[0] : head[0].split(" ");
            if (line.length < 3) {
                return;
            }
            if (line[0].equals("CONNECT")) {
                tunnel(s, line[1]);
                return;
            }
            String host = header(head, "host");
            String target = line[1];
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = target.substring(7, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            answer(line[0], host, target, head, s.getInputStream(), s.getOutputStream());
        } catch (IOException e) {
            // the client went away or sent garbage: nothing to answer
        }
    }

    /** Ends the TLS of a CONNECT itself, with the stand-in's certificate, and answers inside. */
    private void tunnel(Socket s, String authority) throws IOException {
        String host = authority.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        if (!pages.knows(host)) {
            write(s.getOutputStream(), SitePages.text(502, "unknown host " + host), false);
            return;
        }
        String established = "HTTP/1.1 200 Connection established\r\n\r\n";
        s.getOutputStream().write(established.getBytes(StandardCharsets.US_ASCII));
        s.getOutputStream().flush();
        SSLSocketFactory factory = sslContext.getSocketFactory();
        try (SSLSocket tls = (SSLSocket) factory.createSocket(s, host, s.getPort(), true)) {
            tls.setUseClientMode(false);
            String[] head = readHead(tls.getInputStream());
            String[] line = head == null ? new String[0] : head[0].split(" ");
            if (line.length >= 3) {
                answer(line[0], host, line[1], head, tls.getInputStream(), tls.getOutputStream());
            }
        }
    }

    private void answer(String method, String host, String target, String[] head, InputStream in,
            OutputStream out) throws IOException {
        host = host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> params = SitePages.parseForm(question < 0 ? "" : target.substring(question + 1));
        String length = header(head, "content-length");
        if (!length.isEmpty()) {
            byte[] body = in.readNBytes(Integer.parseInt(length));
            params.putAll(SitePages.parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        SitePages.Response response;
        try {
            response = pages.answer(new SitePages.Request(method, host, path, params));
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = SitePages.text(500, "stand-in error: " + e);
        }
        write(out, response, method.equals("HEAD"));
    }

    private static void write(OutputStream out, SitePages.Response r, boolean headOnly) throws IOException {
        int status = r.status();
        String reason = status == 200 ? "OK" : status == 302 ? "Found" : status == 404 ? "Not Found"
                : status == 502 ? "Bad Gateway" : "Error";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + r.type()
                + "\r\nContent-Length: " + r.body().length + "\r\nConnection: close\r\n"
                + (r.location() == null ? "" : "Location: " + r.location() + "\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        if (!headOnly) {
            out.write(r.body());
        }
        out.flush();
    }

    /**
     * Reads the request line and headers a byte at a time, so that nothing after them (a body,
     * or the TLS handshake after a CONNECT) is taken from the stream. Null if the stream ends.
     */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int last4 = 0; b.size() < 65536; ) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            b.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0D0A0D0A) {
                return new String(b.toByteArray(), StandardCharsets.UTF_8).trim().split("\r\n");
            }
        }
        throw new IOException("request head too long");
    }

    /** A header's value, or "". */
    private static String header(String[] head, String name) {
        for (int i = 1; i < head.length; i++) {
            int colon = head[i].indexOf(':');
            if (colon > 0 && head[i].substring(0, colon).trim().equalsIgnoreCase(name)) {
                return head[i].substring(colon + 1).trim();
            }
        }
        return "";
    }
}

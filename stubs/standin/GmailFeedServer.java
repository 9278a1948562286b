/*
 * Stand-in for the Gmail inbox feed server, which can't be had here (test class path only). A
 * local HTTPS server on port 443 serves /mail/feed/atom/inbox as an Atom feed of the entries a test
 * gives, and only to the right Basic credentials; anything else gets 401 with a Basic challenge.
 * The test JVM points the feed's host at 127.0.0.1 (jdk.net.hosts.file) and trusts this server's
 * certificate (javax.net.ssl.trustStore); both are made by the build (pom.xml).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GmailFeedServer implements AutoCloseable {
    private final HttpsServer mServer;
    private final String mAuthorization;
    private final StringBuilder mEntries = new StringBuilder();

    /** Starts serving for the given account; the key store comes from the gmail.keystore setting. */
    public GmailFeedServer(String user, String password) throws Exception {
        mAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        char[] secret = System.getProperty("gmail.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("gmail.keystore"))) {
            keyStore.load(in, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/mail/feed/atom/inbox", this::handle);
        mServer.start();
    }

    public synchronized void addEntry(String id, String title, String summary, String authorEmail) {
        mEntries.append("<entry><title>").append(title).append("</title><summary>").append(summary)
                .append("</summary><id>").append(id).append("</id><author><email>").append(authorEmail)
                .append("</email></author></entry>");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if (mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            synchronized (this) {
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed version=\"0.3\""
                        + " xmlns=\"http://purl.org/atom/ns#\"><title>Inbox</title>" + mEntries + "</feed>")
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/atom+xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "Unauthorized".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"New mail feed\"");
            exchange.sendResponseHeaders(401, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}

// Stand-in for the authentication proxy that the installer registers the agent with: an HTTPS
// server on this machine that asks for the client's certificate and answers the register call with
// 200 when it is a known agent certificate (auth-proxy/agents.jks) and 401 when it is not.
package stubs.authproxy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AuthProxyServer {

  public static final String REGISTER_PATH = "/dias/provisioning/register/api/v1";
  private static final char[] PASSWORD = "auth-proxy".toCharArray();

  /** Starts the server on the loopback address; port 0 takes a free one (see getAddress()). */
  public static HttpsServer start(int port) throws IOException, GeneralSecurityException {
    KeyStore agents = load("agents.jks");
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(load("server.jks"), PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    // every client certificate gets through the handshake, so that an unknown one is answered 401
    context.init(keys.getKeyManagers(), new TrustManager[] {new AnyClient()}, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context) {
      @Override
      public void configure(HttpsParameters params) {
        SSLParameters ssl = context.getDefaultSSLParameters();
        ssl.setNeedClientAuth(true);
        params.setSSLParameters(ssl);
      }
    });
    server.createContext(REGISTER_PATH, exchange -> register(exchange, agents));
    server.start();
    return server;
  }

  private static void register(HttpExchange exchange, KeyStore agents) throws IOException {
    try {
      if (!"POST".equals(exchange.getRequestMethod())) {
        respond(exchange, 405, "POST only");
        return;
      }
      Certificate agent = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
      String subject = ((X509Certificate) agent).getSubjectX500Principal().getName();
      if (agents.getCertificateAlias(agent) != null) {
        respond(exchange, 200, "registered " + subject);
      } else {
        respond(exchange, 401, "unknown agent certificate " + subject);
      }
    } catch (GeneralSecurityException e) {
      respond(exchange, 401, e.toString());
    }
  }

  private static void respond(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code + " " + body);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static KeyStore load(String name) throws IOException, GeneralSecurityException {
    KeyStore store = KeyStore.getInstance("JKS");
    try (InputStream in = AuthProxyServer.class.getResourceAsStream("/auth-proxy/" + name)) {
      store.load(in, PASSWORD);
    }
    return store;
  }

  private static class AnyClient implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  public static void main(String[] args) throws Exception {
    HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    System.out.println("Authentication proxy stand-in listening on https://localhost:" + server.getAddress().getPort());
  }
}

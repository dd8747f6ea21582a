package com.garletia.dias;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.authproxy.AuthProxyServer;

/**
 * Runs the installer's two programs in child JVMs (the Mule version is read once per JVM, and some
 * paths exit the JVM) against copies of the sample Mule home and the authentication proxy stand-in.
 */
class InstallerTest {

  private static final Path SAMPLE_HOME = Paths.get("../stubs/mule-home");
  private static final String APP = "com.garletia.dias.configurator.AgentConfiguratorApp";
  private static final String REGISTERED = "The agent is registered with the authentication proxy.";

  private static HttpsServer authProxy;

  @TempDir
  Path tmp;

  @BeforeAll
  static void startAuthProxy() throws Exception {
    authProxy = AuthProxyServer.start(0);
  }

  @AfterAll
  static void stopAuthProxy() {
    authProxy.stop(0);
  }

  @Test
  void installsTheCollectorJarOfTheDetectedMuleVersion() throws Exception {
    Path mule4 = home("mule4");
    Path target4 = mule4.resolve("server-plugins/mule-agent-plugin/lib");
    assertTrue(run(APP, mule4, mule4.toString()).contains(REGISTERED));
    assertTrue(Files.exists(target4.resolve("analytics-metrics-collector-mule4-1.0.0.jar")));
    assertFalse(Files.exists(target4.resolve("analytics-metrics-collector-mule4-0.9.0.jar")));
    assertFalse(Files.exists(target4.resolve("mule-agent-dias-0.9.0.jar")));

    Path mule3 = home("mule3");
    Files.move(mule3.resolve("lib/mule/mule-core-4.4.0.jar"), mule3.resolve("lib/mule/mule-core-3.9.1.jar"));
    Path plugin3 = Files.createDirectories(mule3.resolve("plugins/mule-agent-plugin/lib/modules")).getParent();
    Files.move(mule3.resolve("server-plugins/mule-agent-plugin/lib/mule-agent-api-2.1.0.jar"), plugin3.resolve("mule-agent-api-1.11.0.jar"));
    Files.createFile(plugin3.resolve("modules/analytics-metrics-collector-mule3-0.8.0.jar"));
    assertTrue(run(APP, mule3, mule3.toString()).contains(REGISTERED));
    try (Stream<Path> modules = Files.list(plugin3.resolve("modules"))) {
      assertEquals(List.of("analytics-metrics-collector-mule3-1.0.0.jar"), modules.map(p -> p.getFileName().toString()).toList());
    }
  }

  @Test
  void theAuthenticationProxyAcceptsOnlyAKnownAgentCertificate() throws Exception {
    Path home = home("stranger");
    Files.delete(home.resolve("conf/mule-agent.jks"));
    exec(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
        home.resolve("conf/mule-agent.jks").toString(), "-storetype", "JKS", "-storepass", "agent-secret",
        "-keypass", "agent-secret", "-alias", "agent", "-dname", "CN=stranger", "-keyalg", "RSA");
    String out = run(APP, home, home.toString());
    assertTrue(out.contains("ERROR: The authentication proxy refused the agent certificate (401 Unauthorized)."), out);
  }

  @Test
  void registersThroughTheConfiguredHttpProxy() throws Exception {
    int proxyPort = freePort();
    Path log = tmp.resolve("proxy.log");
    Process proxy = tinyproxy(proxyPort, log, "");
    try {
      Path home = home("proxied");
      configure(home, "  proxyConfiguration:\n    host: localhost\n    port: " + proxyPort + "\n");
      String out = run(APP, home, home.toString());
      assertTrue(out.contains(REGISTERED), out);
      assertTrue(Files.readString(log).contains("CONNECT"), Files.readString(log));
    } finally {
      proxy.destroy();
    }
    // a proxy that may not connect to the authentication proxy's port answers 403
    proxyPort = freePort();
    proxy = tinyproxy(proxyPort, log, "ConnectPort 443\n");
    try {
      Path home = home("refused");
      configure(home, "  proxyConfiguration:\n    host: localhost\n    port: " + proxyPort + "\n");
      String out = run(APP, home, home.toString());
      assertTrue(out.contains("ERROR: Failed request with code 403."), out);
    } finally {
      proxy.destroy();
    }
  }

  @Test
  void reportsWhatIsMissingFromItsInput() throws Exception {
    assertTrue(run(APP, tmp).contains("No Mule home given."));
    assertTrue(run(APP, tmp, tmp.resolve("nowhere").toString()).contains("The Mule home given is not a directory."));
    assertTrue(run(APP, tmp, tmp.toString()).contains("The Mule home has no lib/mule folder."));

    Path noPassword = home("no-password");
    Files.writeString(noPassword.resolve("conf/mule-agent.yml"), "globalConfiguration:\n  authenticationProxy:\n    endpoint: https://localhost:1\n");
    assertTrue(run(APP, noPassword, noPassword.toString()).contains("must set globalConfiguration.security.keyStorePassword"));

    Path halfProxy = home("half-proxy");
    configure(halfProxy, "  proxyConfiguration:\n    host: localhost\n");
    assertTrue(run(APP, halfProxy, halfProxy.toString()).contains("must set both host and port"));
  }

  @Test
  void watcherExportsTheAgentCertificateAndRestartsTheCollectorOnAChange() throws Exception {
    Path home = home("watched");
    Process watcher = new ProcessBuilder(java(home, "com.garletia.dias.mule.agent.DirectoryWatcher")).redirectErrorStream(true).start();
    StringBuffer out = new StringBuffer();
    Thread reader = new Thread(() -> copy(watcher.getInputStream(), out));
    reader.start();
    try {
      waitFor(out, "Watching specific directories for file changes...");
      Path keyStore = home.resolve("conf/mule-agent.jks");
      Files.write(keyStore, Files.readAllBytes(keyStore));
      waitFor(out, "OpenTelemetry Collector restarted successfully.");
      assertTrue(Files.readString(home.resolve("am/config/mule-agent.crt")).startsWith("-----BEGIN CERTIFICATE-----"));
      assertTrue(Files.readString(home.resolve("am/config/mule-agent.key")).startsWith("-----BEGIN PRIVATE KEY-----"));
    } finally {
      watcher.destroy();
      exec("pkill", "-f", home.resolve("am/bin/otel-collector").toString());
    }
  }

  private Path home(String name) throws IOException {
    Path home = tmp.resolve(name);
    try (Stream<Path> files = Files.walk(SAMPLE_HOME)) {
      for (Path source : (Iterable<Path>) files::iterator) {
        Path target = home.resolve(SAMPLE_HOME.relativize(source).toString());
        if (Files.isDirectory(source)) {
          Files.createDirectories(target);
        } else {
          Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
    Path yml = home.resolve("conf/mule-agent.yml");
    Files.writeString(yml, Files.readString(yml).replace("localhost:8443", "localhost:" + authProxy.getAddress().getPort()));
    return home;
  }

  private static void configure(Path home, String globalSection) throws IOException {
    Path yml = home.resolve("conf/mule-agent.yml");
    Files.writeString(yml, Files.readString(yml) + globalSection);
  }

  private static Process tinyproxy(int port, Path log, String extra) throws Exception {
    Path conf = log.resolveSibling("tinyproxy.conf");
    Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nAllow 127.0.0.1\nLogLevel Connect\n" + extra);
    Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
        .redirectOutput(log.toFile()).start();
    for (int i = 0; i < 100; i++) {
      try (Socket ignored = new Socket("localhost", port)) {
        return proxy;
      } catch (IOException notYet) {
        Thread.sleep(50);
      }
    }
    throw new IllegalStateException("tinyproxy did not start: " + Files.readString(log));
  }

  private static String run(String mainClass, Path muleHome, String... args) throws Exception {
    List<String> command = java(muleHome, mainClass);
    command.addAll(List.of(args));
    return exec(command.toArray(new String[0]));
  }

  private static List<String> java(Path muleHome, String mainClass) {
    return new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "-DmuleHome=" + muleHome, mainClass));
  }

  private static String exec(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    StringBuffer out = new StringBuffer();
    Thread reader = new Thread(() -> copy(process.getInputStream(), out));
    reader.start();
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
    reader.join();
    return out.toString();
  }

  private static void copy(InputStream in, StringBuffer out) {
    try {
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        out.append(new String(buffer, 0, n, UTF_8));
      }
    } catch (IOException closed) {
      // the process ended
    }
  }

  private static void waitFor(StringBuffer out, String text) throws InterruptedException {
    for (int i = 0; i < 300 && !out.toString().contains(text); i++) {
      Thread.sleep(100);
    }
    assertTrue(out.toString().contains(text), out.toString());
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }
}

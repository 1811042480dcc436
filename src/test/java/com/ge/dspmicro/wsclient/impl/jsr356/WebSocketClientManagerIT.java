/*
 * Starts an embedded Felix framework, installs the built bundles and the wsclient bundle, and
 * drives the published WebSocketContainer against local Jetty echo servers (plain, TLS with a
 * trusted certificate, TLS with an untrusted one) and a small recording proxy. Every test changes
 * settings by rewriting one configuration file in the file-install directory. configure then polls
 * the service registry until a different container is registered, so the tests rely on a new
 * container replacing the old one on every change. All tests share the one framework, the cfg path
 * and the proxied log.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.websocket.*;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.annotations.*;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.jupiter.api.*;
import org.osgi.framework.*;
import org.osgi.service.metatype.*;

/**
 * Runs the bundle in Felix with the bundles, launcher settings and configuration file of the
 * README's start, against echo servers and a proxy on 127.0.0.1.
 */
class WebSocketClientManagerIT {
    /**
     * Request heads the proxy has received, one entry per connection; copy-on-write because relay
     * threads add to it while the test thread reads it.
     */
    private static final List<String> proxied = new CopyOnWriteArrayList<>();
    private static Felix felix;
    private static Bundle wsclient;
    private static Path cfg;
    private static String ws;
    /**
     * Ports of the TLS echo servers, whose certificates come from trusted.p12 and untrusted.p12,
     * and of the recording proxy.
     */
    private static int wss;
    private static int untrusted;
    private static int proxyPort;

    @BeforeAll
    static void start() throws Exception {
        // Set before any connection, so that SSLContext.getDefault, which SecurityServices returns
        // and which the JVM creates only once, is built from trusted.p12.
        System.setProperty("javax.net.ssl.trustStore", "src/test/resources/trusted.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // A null key store gives a plain ws server; the URI takes "/" as its path.
        ws = "ws://127.0.0.1:" + echoServer(null) + "/";
        wss = echoServer("trusted.p12");
        untrusted = echoServer("untrusted.p12");
        proxyPort = proxy();

        // A new temporary directory serves as both the framework cache and the file-install
        // directory, so each run starts with no stored bundles or configuration.
        Path dir = Files.createTempDirectory("felix");
        cfg = dir.resolve("com.ge.dspmicro.wsclient.cfg");
        Properties props = new Properties();
        // The launcher settings are read relative to the working directory; their
        // felix.auto.start.1 entry gives the location of the wsclient bundle installed below.
        props.load(new FileReader("conf/config.properties"));
        props.put("org.osgi.framework.storage", dir.resolve("cache").toString());
        props.put("felix.fileinstall.dir", dir.toString());
        // The test calls these APIs typed, so the framework shares them instead of their bundles.
        props.put("org.osgi.framework.system.packages.extra", "javax.websocket;version=1.1,org.osgi.service.metatype;version=1.4");
        felix = new Felix(props);
        felix.start();
        List<Bundle> bundles = new ArrayList<>();
        for (Path jar : Files.newDirectoryStream(Path.of("target/bundles"))) {
            // Skips the API bundles that system.packages.extra already exports from the framework,
            // so the test and the bundles see one copy of those classes; the gogo bundles are left
            // out too.
            if (!jar.getFileName().toString().matches("(javax.websocket-api|org.apache.felix.gogo|org.osgi.service.metatype).*")) {
                bundles.add(context().installBundle(jar.toUri().toString()));
            }
        }
        wsclient = context().installBundle(props.getProperty("felix.auto.start.1"));
        bundles.add(wsclient);
        // Every bundle is installed before any is started, so each one can resolve against all the
        // others.
        for (Bundle bundle : bundles) {
            bundle.start();
        }
    }

    @Test
    void configuredContainerIsPublishedAndEchoes() throws Exception {
        // The shipped configuration file must yield a container that echoes over plain ws.
        assertEchoes(configure(Files.readString(Path.of("conf/com.ge.dspmicro.wsclient.cfg"))), ws);
        // Missing settings take the @Meta.AD defaults.
        assertEquals(WsConfig.DEFAULT_IDLE_TIMEOUT, configure("").getDefaultMaxSessionIdleTimeout());
        // connMaxTotal=1: the second connect waits.
        ServerSocket silent = new ServerSocket(0);
        // accept gives up after one second. The second accept timing out therefore shows that no
        // second connection arrived within that second.
        silent.setSoTimeout(1000);
        WebSocketContainer one = configure(WsConfig.PROP_MAXCONNECTIONS + "=1");
        for (int i = 0; i < 2; i++) {
            // Runs on daemon threads because the silent server never completes a handshake, so
            // each connect blocks.
            run(() -> connect(one, "ws://127.0.0.1:" + silent.getLocalPort(), null));
        }
        silent.accept();
        assertThrows(SocketTimeoutException.class, silent::accept);
    }

    @Test
    void wssTrustsOnlyTheTrustStore() throws Exception {
        WebSocketContainer container = configure("");
        assertEchoes(container, "wss://127.0.0.1:" + wss + "/");
        // The handshake with the server whose certificate is not in the trust store must fail with
        // an IOException.
        assertThrows(IOException.class, () -> connect(container, "wss://127.0.0.1:" + untrusted + "/", new LinkedBlockingQueue<>()));
    }

    @Test
    void proxyHostSendsThroughProxyWithCredentials() throws Exception {
        proxied.clear();
        // With proxyHost set, the connection goes through the proxy. The proxy logs exactly one
        // head, and that head carries Basic credentials built from user:secret.
        assertEchoes(configure(WsConfig.PROP_PROXYHOST + "=127.0.0.1", WsConfig.PROP_PROXYPORT + "=" + proxyPort,
                WsConfig.PROP_PROXYUSER + "=user", WsConfig.PROP_PROXYPASSWORD + "=secret"), ws);
        assertEquals(1, proxied.size());
        String credentials = Base64.getEncoder().encodeToString("user:secret".getBytes());
        assertTrue(proxied.get(0).contains("Proxy-Authorization: Basic " + credentials), proxied.get(0));

        // An empty proxyHost means a direct connection even when a port is given, so the log must
        // still hold one entry.
        assertEchoes(configure(WsConfig.PROP_PROXYHOST + "=", WsConfig.PROP_PROXYPORT + "=" + proxyPort), ws);
        assertEquals(1, proxied.size());
    }

    @Test
    void idleSessionIsClosed() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // With a 500 ms idle timeout the session closes on its own; onClose queues "closed", which
        // must arrive within five seconds.
        connect(configure(WsConfig.PROP_IDLE_TIMEOUT + "=500"), ws, received);
        assertEquals("closed", received.poll(5, SECONDS));
    }

    @Test
    void stopAndReconfigureReplaceTheService() throws Exception {
        // Each rewrite registers a new container that carries the new idle timeout.
        assertEquals(1000, configure(WsConfig.PROP_IDLE_TIMEOUT + "=1000").getDefaultMaxSessionIdleTimeout());
        WebSocketContainer changed = configure(WsConfig.PROP_IDLE_TIMEOUT + "=2000");
        assertEquals(2000, changed.getDefaultMaxSessionIdleTimeout());

        // The service must be gone as soon as stop returns, since this is checked without waiting.
        // After a restart the container comes back from the stored configuration.
        wsclient.stop();
        assertNull(container());
        wsclient.start();
        await(() -> container() != null);
        assertEchoes(container(), ws);

        // Deleting the file makes file install delete the configuration, and the container must
        // then be unregistered.
        Files.delete(cfg);
        await(() -> container() == null);
    }

    @Test
    void managerGivesThePublishedContainer() throws Exception {
        WebSocketContainer published = configure("");
        // All references: the test's own copy of the class is not the bundle's.
        Object manager = context().getService(context().getAllServiceReferences(WebSocketClientManager.class.getName(), null)[0]);
        // Called through reflection, the manager must return the very instance registered as the
        // service.
        assertSame(published, manager.getClass().getMethod("getContainer").invoke(manager));
    }

    @Test
    void metatypeNamesAreReadable() {
        MetaTypeService metatype = context().getService(context().getServiceReference(MetaTypeService.class));
        ObjectClassDefinition ocd = metatype.getMetaTypeInformation(wsclient)
                .getObjectClassDefinition(WebSocketClientManager.SERVICE_PID, null);
        assertEquals("WebSocket Client", ocd.getName());
        for (AttributeDefinition ad : ocd.getAttributeDefinitions(ObjectClassDefinition.ALL)) {
            // A name or description that still starts with % is a localization key that was not
            // found in the bundle's properties.
            assertFalse(ad.getName().startsWith("%") || ad.getDescription().startsWith("%"), ad.getID());
        }
    }

    private static BundleContext context() {
        return felix.getBundleContext();
    }

    /**
     * Gives null when no container is registered. After a reconfiguration it gives the newly
     * registered instance.
     */
    private static WebSocketContainer container() {
        ServiceReference<WebSocketContainer> ref = context().getServiceReference(WebSocketContainer.class);
        return ref == null ? null : context().getService(ref);
    }

    /**
     * Writes the configuration file, as a user edits it, and waits for the container that replaces
     * the current one.
     */
    private static WebSocketContainer configure(String... settings) throws Exception {
        WebSocketContainer old = container();
        // The run entry with nanoTime makes every write differ, so file install sees a change and
        // a new container is registered even when the settings repeat.
        Files.writeString(cfg, String.join("\n", settings) + "\nrun=" + System.nanoTime() + "\n");
        // Waits for an instance other than the one present before the write, so the container
        // being replaced is never returned.
        await(() -> container() != null && container() != old);
        return container();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms intervals, about ten seconds. The final assertTrue fails
        // the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertEchoes(WebSocketContainer container, String uri) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session session = connect(container, uri, received);
        // Sends "one" and then "two", and each must come back within five seconds, in that order.
        for (String message : List.of("one", "two")) {
            session.getBasicRemote().sendText(message);
            assertEquals(message, received.poll(5, SECONDS));
        }
        session.close();
    }

    private static Session connect(WebSocketContainer container, String uri, BlockingQueue<String> received) throws Exception {
        // onOpen registers a whole-text handler that queues each incoming message. onClose queues
        // "closed", which lets callers observe server or idle closes.
        return container.connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig config) {
                session.addMessageHandler(new MessageHandler.Whole<String>() {
                    @Override
                    public void onMessage(String message) {
                        received.add(message);
                    }
                });
            }

            @Override
            public void onClose(Session session, CloseReason reason) {
                received.add("closed");
            }
        }, ClientEndpointConfig.Builder.create().build(), URI.create(uri));
    }

    private static int echoServer(String keyStore) throws Exception {
        Server server = new Server();
        SslContextFactory.Server ssl = null;
        if (keyStore != null) {
            ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath("src/test/resources/" + keyStore);
            ssl.setKeyStorePassword("changeit");
        }
        ServerConnector connector = new ServerConnector(server, ssl);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.register(Echo.class);
            }
        });
        server.start();
        return connector.getLocalPort();
    }

    /**
     * Sends each text message back.
     */
    @WebSocket
    public static class Echo {
        @OnWebSocketMessage
        public void onText(org.eclipse.jetty.websocket.api.Session session, String message) throws IOException {
            session.getRemote().sendString(message);
        }
    }

    private static int proxy() throws IOException {
        // Listens on an ephemeral loopback port. A daemon thread accepts connections forever and
        // starts one relay thread per client.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        run(() -> {
            while (true) {
                Socket client = server.accept();
                run(() -> relay(client));
            }
        });
        return server.getLocalPort();
    }

    /**
     * Records the request head, hands it on to the host that its absolute URI names and relays
     * both ways.
     */
    private static long relay(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time, so no bytes past the blank line are consumed before the
        // streams are handed to the relay copies.
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        proxied.add(head.toString());
        URI target = URI.create(head.toString().split(" ")[1]);
        Socket server = new Socket(target.getHost(), target.getPort());
        // The head goes on unchanged, Proxy-Authorization included, so the echo server sees the
        // same request.
        server.getOutputStream().write(head.toByteArray());
        // The client-to-server copy runs on its own thread. This thread copies server-to-client
        // until the server closes, so both directions flow at once.
        run(() -> in.transferTo(server.getOutputStream()));
        return server.getInputStream().transferTo(client.getOutputStream());
    }

    /**
     * Runs the task on a daemon thread, so blocked accept and relay threads never keep the JVM
     * alive. Any exception just ends the thread.
     */
    private static void run(Callable<?> task) {
        Thread thread = new Thread(() -> {
            try {
                task.call();
            } catch (Exception e) {
                // the connection is over
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}

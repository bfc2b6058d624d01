package standin.dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the DVR (a device that can't be had here): a small HTTP server on 127.0.0.1 that
 * holds a plain model of one DVR (read from standin-dvr.json) and answers what the app and the
 * peer SDK stand-in ask of it. Each area of the DVR's API is one handler registered below.
 * As a JUnit rule ({@code @Rule public final StandInDvr dvr = StandInDvr.running();}) it runs for
 * one test and stops when the test ends.
 */
public final class StandInDvr implements TestRule {
    private final HttpServer server;
    private final DvrModel model;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in DVR");
        t.setDaemon(true);
        return t;
    });
    private final SdkHandler sdk = new SdkHandler(this);

    private StandInDvr(int port, DvrModel model) throws IOException {
        this.model = model;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // several at once: the SDK's event requests wait for events
        server.setExecutor(executor);
        server.createContext("/sdk/", sdk);
        server.createContext("/dvr/cmd", new DvrCmdHandler(this));
        server.createContext("/dvr/remote/", new RemoteControlHandler(this));
        server.start();
        WsDiscoveryResponder.startFor(this);
    }

    /** Starts a stand-in DVR with the model of standin-dvr.json on the given port (0: any free one). */
    public static StandInDvr start(int port) throws IOException {
        // answers leave at once instead of waiting on the client's delayed acknowledgements
        System.setProperty("sun.net.httpserver.nodelay", "true");
        return new StandInDvr(port, DvrModel.load());
    }

    /** Starts one on any free port, for a JUnit rule field. */
    public static StandInDvr running() {
        try {
            return start(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    test.evaluate();
                } finally {
                    stop();
                }
            }
        };
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public DvrModel model() {
        return model;
    }

    public void stop() {
        WsDiscoveryResponder.stopFor(this);
        server.stop(0);
        executor.shutdownNow();
        sdk.stop();
    }

    /**
     * Sets a channel's video loss (lost) as the DVR sees it; every connected peer's
     * VideoLossChangedListener gets the change.
     */
    public void setVideoLoss(int channel, boolean lost) {
        sdk.change("vloss", channel, lost);
    }

    /** True when the request carries the DVR's user and password as HTTP Basic auth. */
    public boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(model.user + ":" + model.password);
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

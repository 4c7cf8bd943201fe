// Starts every stub server that stands in for the app's outside services, all on 127.0.0.1 (see the README).
// Each area adds one line to startAll() for its server.
package stubs.server;

public final class StubServers {
    private static boolean started;

    private StubServers() {}

    /** Starts every stub server once per JVM; later calls do nothing. */
    public static synchronized void startAll() {
        if (started) return;
        // A server drops a request that it can't read within a second, as the sign-up screen's https ping to the
        // plain-http sign-up server is: the ping fails then, not at its 30-second timeout, in a later test.
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
        try {
            stubs.server.trading.TradingServer.launch();
            stubs.server.trading.PriceStreamServer.launch();
            stubs.server.onboarding.ContentServer.launch(); stubs.server.onboarding.SignupServer.launch(); stubs.server.onboarding.AddressServer.launch();
            stubs.server.chat.ChatServer.launch();
        } catch (Exception e) {
            throw new IllegalStateException("A stub server could not start", e);
        }
        started = true;
    }

    /** Runs the stub servers alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        startAll();
        System.out.println("Stub servers running on 127.0.0.1; stop with Ctrl-C.");
        Thread.currentThread().join();
    }
}

// Stand-in for the broker's price stream, a WebSocket server on ws://127.0.0.1:18081/ (Java-WebSocket), speaking what
// PriceStreamClient expects. Every server frame is {"t":type,"d":{...},"cid":connectionId}:
//   on open            -> connectResponse {}
//   client {"action":"authentication","loginId","tradingAccountType","token"} (token = LoginResponse.Token)
//                      -> authenticationResponse {"Result":true}, or {"Error":..} without Result when the token is unknown
//   client {"action":"reconnect","originalConnectionId"} -> reconnectResponse {"Result":true} (keeps that connection's quotes)
//   client {"quoteId":N,"priceGrouping":"Sampled","action":"subscribe"|"unsubscribe"}
//                      -> subscribeResponse {"Current":[price line],"PriceGrouping":group} or {"Error":..}
//   client {"action":"options","data":"{\"SubscribeToAccountSummary\":true,\"SubscribeToAccountDetails\":true}"}
//                      -> optionsResponse {"AccountSummary":{..},"AccountDetails":{..}}
//   every second: p {"sp":[price lines]}, accountSummary {..}, accountDetails {..} (as subscribed);
//   every 10 s: heartbeat {"SentByServer":..}, which the client echoes with "action":"heartbeat".
// A price line is quoteId,bid,ask,dailyChange,arrow(u|d),tradable(1|0),high,low,quoteKey,callOnly,rawLast.
package stubs.server.trading;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import stubs.server.trading.TradingState.Conn;
import stubs.server.trading.TradingState.Mkt;
import stubs.server.trading.TradingState.Session;

public final class PriceStreamServer extends WebSocketServer {
    public static final int PORT = 18081;
    private static PriceStreamServer server;
    private final TradingState st = TradingState.STATE;
    private final CountDownLatch started = new CountDownLatch(1);
    private long pushes;

    private PriceStreamServer() {
        super(new InetSocketAddress("127.0.0.1", PORT));
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts the server (once) and its push timer. */
    public static synchronized void launch() throws InterruptedException {
        if (server != null) return;
        TradingState.STATE.start();
        server = new PriceStreamServer();
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
        new Timer("stub-stream", true).scheduleAtFixedRate(new TimerTask() { public void run() { server.push(); } }, 1000, 1000);
    }

    @Override public void onStart() { started.countDown(); }

    @Override public void onOpen(WebSocket ws, ClientHandshake handshake) {
        Conn c = new Conn();
        c.cid = UUID.randomUUID().toString();
        ws.setAttachment(c);
        send(ws, "connectResponse", new LinkedHashMap<>());
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) { }

    /** A null socket is the server itself failing, e.g. the port is already served: start() then stops waiting. */
    @Override public void onError(WebSocket ws, Exception e) {
        if (ws == null) { System.err.println("Price stream on port " + PORT + " not started: " + e); started.countDown(); }
    }

    @Override public void onMessage(WebSocket ws, String text) {
        Conn c = ws.getAttachment();
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String action = m.has("action") ? m.get("action").getAsString() : "";
        synchronized (st) {
            if (action.equals("authentication")) {
                Session s = st.byToken(m.has("token") ? m.get("token").getAsString() : "");
                boolean ok = s != null && m.has("loginId") && s.account.loginId.equalsIgnoreCase(m.get("loginId").getAsString());
                if (ok) { c.session = s; st.conns.put(c.cid, c); }
                send(ws, "authenticationResponse", ok ? TradingServer.map("Result", true) : TradingServer.map("Error", "Authentication failed"));
                return;
            }
            if (c.session == null || !c.session.open) { send(ws, action.equals("subscribe") ? "subscribeResponse" : action + "Response", TradingServer.map("Error", "Not authenticated")); return; }
            switch (action) {
                case "reconnect": {
                    Conn old = st.conns.get(m.get("originalConnectionId").getAsString());
                    if (old != null && old != c && old.session.account == c.session.account) {
                        c.quotes.addAll(old.quotes); c.summary |= old.summary; c.details |= old.details;
                    }
                    send(ws, "reconnectResponse", TradingServer.map("Result", true));
                    return;
                }
                case "heartbeat": return;
                case "options": {
                    JsonObject o = JsonParser.parseString(m.get("data").getAsString()).getAsJsonObject();
                    if (o.has("SubscribeToAccountSummary")) c.summary = o.get("SubscribeToAccountSummary").getAsBoolean();
                    if (o.has("SubscribeToAccountDetails")) c.details = o.get("SubscribeToAccountDetails").getAsBoolean();
                    send(ws, "optionsResponse", TradingServer.map("AccountSummary", c.summary ? TradingServer.summary(c.session.account) : null,
                            "AccountDetails", c.details ? TradingServer.details(c.session.account) : null));
                    return;
                }
                case "subscribe": case "unsubscribe": {
                    Mkt mk = st.market(m.get("quoteId").getAsLong());
                    String group = m.has("priceGrouping") ? m.get("priceGrouping").getAsString() : "Sampled";
                    if (mk == null) { send(ws, "subscribeResponse", TradingServer.map("Error", "Unknown quote " + m.get("quoteId"))); return; }
                    if (action.equals("unsubscribe")) { c.quotes.remove(mk.quoteId); return; }
                    c.quotes.add(mk.quoteId);
                    send(ws, "subscribeResponse", TradingServer.map("Current", List.of(mk.line()), "PriceGrouping", group));
                    return;
                }
                default: send(ws, "error", TradingServer.map("Error", "Unknown action " + action));
            }
        }
    }

    private void push() {
        pushes++;
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.UK).format(new Date());
        for (WebSocket ws : getConnections()) {
            Conn c = ws.getAttachment();
            if (c == null || c.session == null || !c.session.open || !ws.isOpen()) continue;
            synchronized (st) {
                if (!c.quotes.isEmpty()) {
                    List<String> lines = new ArrayList<>();
                    for (Long q : c.quotes) lines.add(st.market(q).line());
                    send(ws, "p", TradingServer.map("sp", lines));
                }
                if (c.summary) send(ws, "accountSummary", TradingServer.summary(c.session.account));
                if (c.details) send(ws, "accountDetails", TradingServer.details(c.session.account));
            }
            if (pushes % 10 == 0) send(ws, "heartbeat", TradingServer.map("SentByServer", now));
        }
    }

    private static void send(WebSocket ws, String type, Map<String, Object> data) {
        Conn c = ws.getAttachment();
        if (ws.isOpen()) ws.send(TradingServer.GSON.toJson(TradingServer.map("t", type, "d", data, "cid", c.cid)));
    }
}

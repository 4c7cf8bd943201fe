// Stand-in for the chat's realtime service: a WebSocket server on ws://127.0.0.1:18086/app/<key> (Java-WebSocket) that
// speaks the Pusher channels protocol 7 as pusher-java-client does:
//   on open -> pusher:connection_established {"socket_id","activity_timeout"}
//   pusher:subscribe {"channel","auth","channel_data"} -> pusher_internal:subscription_succeeded (presence: the members),
//       when "auth" is <key>:HMAC-SHA256(secret, socket_id:channel[:channel_data]) as ChatServer's /v1/realtime/auth signs;
//       otherwise pusher:error 4009. A customer joining a chat's presence channel lets the agent take the chat.
//   pusher:unsubscribe, pusher:ping -> pusher:pong; client-* events on a subscribed private or presence channel go to
//   the channel's other sockets. ChatServer publishes the agent's events (agent-joined, client-user-typing,
//   message-added, chat-ended) with publish().
package stubs.server.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class RealtimeServer extends WebSocketServer {
    public static final int PORT = 18086;
    private static RealtimeServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong sockets = new AtomicLong(100);
    private final Map<WebSocket, String> socketIds = new HashMap<>();
    private final Map<String, Set<WebSocket>> channels = new HashMap<>();

    private RealtimeServer() {
        super(new InetSocketAddress("127.0.0.1", PORT));
        setReuseAddr(true);
        setDaemon(true);
    }

    static synchronized void launch() throws InterruptedException {
        if (server != null) return;
        server = new RealtimeServer();
        server.start();
        server.started.await(10, TimeUnit.SECONDS);
    }

    /** Sends a server event to every socket subscribed to the channel. */
    static void publish(String channel, String event, String data) {
        RealtimeServer s = server;
        if (s == null) return;
        List<WebSocket> to;
        synchronized (s) {
            to = new ArrayList<>(s.channels.getOrDefault(channel, Set.of()));
        }
        String frame = frame(event, channel, data);
        for (WebSocket ws : to) if (ws.isOpen()) ws.send(frame);
    }

    private static String frame(String event, String channel, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("event", event);
        if (channel != null) o.addProperty("channel", channel);
        o.addProperty("data", data);
        return o.toString();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String socketId = sockets.incrementAndGet() + "." + sockets.incrementAndGet();
        synchronized (this) {
            socketIds.put(conn, socketId);
        }
        conn.send(frame("pusher:connection_established", null,
                "{\"socket_id\":\"" + socketId + "\",\"activity_timeout\":120}"));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String event = msg.get("event").getAsString();
        switch (event) {
            case "pusher:ping":
                conn.send(frame("pusher:pong", null, "{}"));
                break;
            case "pusher:subscribe":
                subscribe(conn, msg.getAsJsonObject("data"));
                break;
            case "pusher:unsubscribe":
                synchronized (this) {
                    channels.getOrDefault(msg.getAsJsonObject("data").get("channel").getAsString(), new HashSet<>()).remove(conn);
                }
                break;
            default:
                if (event.startsWith("client-") && msg.has("channel")) clientEvent(conn, msg.get("channel").getAsString(), event, msg.get("data"));
        }
    }

    private void subscribe(WebSocket conn, JsonObject data) {
        String channel = data.get("channel").getAsString();
        String channelData = data.has("channel_data") ? data.get("channel_data").getAsString() : null;
        String socketId;
        synchronized (this) {
            socketId = socketIds.get(conn);
        }
        boolean signed = !channel.startsWith("private-") && !channel.startsWith("presence-");
        if (!signed && data.has("auth")) {
            String toSign = socketId + ":" + channel + (channelData != null ? ":" + channelData : "");
            signed = data.get("auth").getAsString().equals(ChatState.APP_KEY + ":" + ChatState.sign(toSign));
        }
        if (!signed) {
            conn.send(frame("pusher:error", null, "{\"code\":4009,\"message\":\"Invalid signature for " + channel + "\"}"));
            return;
        }
        String members = "{}";
        synchronized (this) {
            channels.computeIfAbsent(channel, k -> new HashSet<>()).add(conn);
        }
        if (channelData != null) {
            JsonObject member = JsonParser.parseString(channelData).getAsJsonObject();
            String userId = member.get("user_id").getAsString();
            JsonObject info = member.has("user_info") ? member.getAsJsonObject("user_info") : new JsonObject();
            // Only the subscribing socket's own member is listed, with count 1. A Pusher server
            // lists every member already on the presence channel and sends
            // pusher_internal:member_added to the others, which this stub never sends.
            members = "{\"presence\":{\"ids\":[\"" + userId + "\"],\"hash\":{\"" + userId + "\":" + info + "},\"count\":1}}";
        }
        conn.send(frame("pusher_internal:subscription_succeeded", channel, members));
        if (channel.startsWith("presence-")) ChatState.STATE.customerJoined(channel);
    }

    /**
     * Unlike Pusher, which accepts client events only on private and presence channels, this
     * forwards them on any channel the socket joined, including public ones accepted unsigned at
     * subscribe.
     */
    private void clientEvent(WebSocket from, String channel, String event, com.google.gson.JsonElement data) {
        List<WebSocket> to;
        synchronized (this) {
            Set<WebSocket> subscribed = channels.getOrDefault(channel, Set.of());
            if (!subscribed.contains(from)) return;
            to = new ArrayList<>(subscribed);
        }
        String frame = frame(event, channel, data.isJsonPrimitive() ? data.getAsString() : data.toString());
        for (WebSocket ws : to) if (ws != from && ws.isOpen()) ws.send(frame);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (this) {
            socketIds.remove(conn);
            for (Set<WebSocket> subscribed : channels.values()) subscribed.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            System.err.println("Realtime stub: " + ex);
            started.countDown();
        }
    }
}

// Stand-in for the support-chat SDK's API, on http://127.0.0.1:18085/ (JDK HttpServer, JSON), working on ChatState.
//  GET  /v1/beacons/{beaconId}/config        the beacon's config (docs, messaging and chat on)
//  GET  /v1/beacons/{beaconId}/agents        {"items":[{name,initials,image}]}, the agents on duty
//  POST /v1/chats {beaconId,email,name,attributes}          -> chat envelope {id,customer,agent,pusherPresence,pusherPrivate}
//  POST /v1/chats/{id}/timeline {events,conversationId}     -> envelope; GET /v1/chats/{id} -> envelope
//  GET  /v1/chats/{id}/events[/{eventId}]    the chat's events {id,type,body,author,attachments,createdAt}
//  POST /v1/chats/{id}/events {id,body}      a customer message; the agent answers it over the realtime channel
//  POST /v1/chats/{id}/attachments           multipart file (at most 10,000,000 bytes, else 413) -> the message event
//  POST /v1/chats/{id}/closed, /rating {rating,feedback}, /end (the agent ends the chat: chat-ended on the channel)
//  POST /v1/realtime/auth {channel_name,socket_id} -> {"auth","channel_data"} signed for RealtimeServer (Pusher protocol)
//  GET  /v1/docs/articles?query=&page=, /v1/docs/articles/{id}          docs search and one article
//  POST /v1/conversations {email,name,subject,text}  a contact-form message (400 for a malformed email) -> {"id"}
//  GET  /v1/conversations, /v1/conversations/{id}, /v1/conversations/{id}/threads?page=  previous conversations;
//  POST /v1/conversations/{id}/threads {text}  the customer's reply to one
package stubs.server.chat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

public final class ChatServer {
    public static final int PORT = 18085;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static HttpServer server;
    final ChatState st = ChatState.STATE;

    /** Starts the chat API and its realtime server (once). */
    public static synchronized void launch() throws IOException, InterruptedException {
        if (server != null) return;
        RealtimeServer.launch();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (java.net.BindException e) {
            System.err.println("Port " + PORT + " is already served (another class loader or process): " + e);
            return;
        }
        ChatServer handler = new ChatServer();
        server.createContext("/", x -> {
            try {
                handler.handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, Map.of("error", String.valueOf(e)));
            } finally {
                x.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    static void send(HttpExchange x, int code, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> query(HttpExchange x) {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private void handle(HttpExchange x) throws IOException {
        String method = x.getRequestMethod();
        String[] p = x.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        byte[] raw = x.getRequestBody().readAllBytes();
        String contentType = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        JsonObject body = raw.length > 0 && contentType.contains("json")
                ? JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        Map<String, String> q = query(x);
        if (p.length < 2 || !p[0].equals("v1")) { send(x, 404, Map.of("error", "not found")); return; }
        switch (p[1]) {
            case "beacons":
                if (p.length == 4 && p[3].equals("config")) send(x, 200, st.config(p[2]));
                else if (p.length == 4 && p[3].equals("agents")) send(x, 200, Map.of("items", st.agents()));
                else send(x, 404, Map.of("error", "not found"));
                return;
            case "chats":
                chats(x, method, p, body, raw, contentType);
                return;
            case "realtime":
                Map<String, String> auth = st.authorize(str(body, "channel_name"), str(body, "socket_id"));
                if (auth == null) send(x, 403, Map.of("error", "not a channel of a live chat"));
                else send(x, 200, auth);
                return;
            case "docs":
                if (p.length == 3) send(x, 200, Map.of("items", st.searchArticles(q.getOrDefault("query", ""))));
                else {
                    Object article = st.article(p[3]);
                    send(x, article == null ? 404 : 200, article == null ? Map.of("error", "no such article") : article);
                }
                return;
            case "conversations":
                conversations(x, method, p, body, q);
                return;
            default:
                send(x, 404, Map.of("error", "not found"));
        }
    }

    private void chats(HttpExchange x, String method, String[] p, JsonObject body, byte[] raw, String contentType) throws IOException {
        if (p.length == 2 && method.equals("POST")) {
            Map<String, String> attributes = new LinkedHashMap<>();
            if (body.has("attributes")) body.getAsJsonObject("attributes").entrySet().forEach(e -> attributes.put(e.getKey(), e.getValue().getAsString()));
            send(x, 200, st.createChat(str(body, "email"), str(body, "name"), attributes).envelope());
            return;
        }
        ChatState.Chat chat = p.length > 2 ? st.chat(p[2]) : null;
        if (chat == null) { send(x, 404, Map.of("error", "no such chat")); return; }
        String action = p.length > 3 ? p[3] : "";
        switch (action) {
            case "":
                send(x, 200, chat.envelope());
                break;
            case "timeline":
                chat.started = true;
                send(x, 200, chat.envelope());
                break;
            case "events":
                if (p.length == 5) {
                    Map<String, Object> event = chat.event(p[4]);
                    send(x, event == null ? 404 : 200, event == null ? Map.of("error", "no such event") : event);
                } else if (method.equals("POST")) {
                    if (chat.ended) { send(x, 409, Map.of("error", "the chat has ended")); return; }
                    send(x, 200, st.addCustomerMessage(chat, str(body, "id"), str(body, "body"), null));
                } else send(x, 200, chat.events);
                break;
            case "attachments":
                Multipart.Part file = Multipart.firstFile(raw, contentType);
                if (file == null) send(x, 400, Map.of("error", "no file"));
                else if (file.data.length > ChatState.MAX_ATTACHMENT_BYTES) send(x, 413, Map.of("error", "file too large"));
                else send(x, 200, st.addCustomerMessage(chat, null, "", file));
                break;
            case "files":
                byte[] data = chat.files.get(p.length > 4 ? p[4] : "");
                if (data == null) { send(x, 404, Map.of("error", "no such file")); break; }
                x.sendResponseHeaders(200, data.length);
                try (OutputStream out = x.getResponseBody()) { out.write(data); }
                break;
            case "closed":
                send(x, 200, Map.of());
                break;
            case "rating":
                chat.rating = body.has("rating") ? body.get("rating").getAsInt() : 0;
                chat.feedback = str(body, "feedback");
                send(x, 200, Map.of());
                break;
            case "end":
                st.endChat(chat);
                send(x, 200, Map.of());
                break;
            case "state":
                send(x, 200, Map.of("rating", chat.rating, "feedback", String.valueOf(chat.feedback), "ended", chat.ended));
                break;
            default:
                send(x, 404, Map.of("error", "not found"));
        }
    }

    private void conversations(HttpExchange x, String method, String[] p, JsonObject body, Map<String, String> q) throws IOException {
        if (p.length == 2 && method.equals("POST")) {
            String email = str(body, "email");
            if (!ChatState.isEmail(email)) { send(x, 400, Map.of("error", "a valid email address is needed")); return; }
            if (str(body, "text").isBlank()) { send(x, 400, Map.of("error", "a message is needed")); return; }
            send(x, 200, Map.of("id", st.createConversation(email, str(body, "name"), str(body, "subject"), str(body, "text")).id));
            return;
        }
        if (p.length == 2) { send(x, 200, Map.of("items", st.conversations(q.getOrDefault("email", "")))); return; }
        ChatState.Conversation c = st.conversation(p[2]);
        if (c == null) { send(x, 404, Map.of("error", "no such conversation")); return; }
        if (p.length == 4 && method.equals("POST")) {
            if (str(body, "text").isBlank()) { send(x, 400, Map.of("error", "a reply is needed")); return; }
            st.reply(c, str(body, "text"));
            send(x, 200, Map.of());
        } else if (p.length == 3) send(x, 200, c.summary());
        else send(x, 200, c.threadPage(Integer.parseInt(q.getOrDefault("page", "1"))));
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}

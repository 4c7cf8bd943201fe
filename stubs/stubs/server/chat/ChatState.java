// The chat stand-in's data: the beacon's config and agents, customers, chats with their events and files, the agent's
// answers, docs articles, and contact-form conversations with their threads. All in memory, for the JVM's life.
package stubs.server.chat;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps every chat, customer and contact-form conversation in memory in one shared instance,
 * STATE, whose synchronized methods guard the maps and lists. The agents and articles are fixed,
 * and the agent's side of a chat is canned text scheduled after each customer message rather than
 * written by anyone.
 */
final class ChatState {
    static final ChatState STATE = new ChatState();
    static final String APP_KEY = "beacon-chat";
    static final String APP_SECRET = "beacon-chat-secret";
    static final long MAX_ATTACHMENT_BYTES = 10_000_000L;
    private static final long AGENT_DELAY_MS = 300;

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Long> customers = new HashMap<>();
    private final Map<String, Chat> chats = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Map<String, Object>> agents = new ArrayList<>();
    private final List<Map<String, Object>> articles = new ArrayList<>();
    private final ScheduledExecutorService agentDesk = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "chat-stub-agent");
        t.setDaemon(true);
        return t;
    });

    private ChatState() {
        for (String[] a : new String[][]{{"2001", "Avery Ford"}, {"2002", "Ben Sutter"}, {"2003", "Cora Ingram"}}) {
            Map<String, Object> agent = new LinkedHashMap<>();
            agent.put("id", a[0]);
            agent.put("name", a[1]);
            agent.put("initials", initials(a[1]));
            agent.put("image", null);
            agents.add(agent);
        }
        article("5001", "Opening an account", "Sign up in the app, confirm your email and verify your identity.");
        article("5002", "Depositing funds", "Deposit by card or bank transfer from the account screen.");
        article("5003", "Withdrawing funds", "Request a withdrawal from the account screen; it reaches your bank in 1-3 days.");
        article("5004", "Price alerts", "Set an alert on any market to be told when it reaches your price.");
    }

    private void article(String id, String name, String text) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", id);
        a.put("name", name);
        a.put("url", "http://127.0.0.1:" + ChatServer.PORT + "/v1/docs/articles/" + id);
        a.put("preview", text);
        a.put("text", "<p>" + text + "</p>");
        articles.add(a);
    }

    static String initials(String name) {
        StringBuilder b = new StringBuilder();
        for (String w : name.trim().split("\\s+")) if (!w.isEmpty() && b.length() < 2) b.append(Character.toUpperCase(w.charAt(0)));
        return b.toString();
    }

    static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /**
     * Every beacon id gets the same fixed configuration; only the id is echoed back.
     */
    synchronized Map<String, Object> config(String beaconId) {
        Map<String, Object> chat = Map.of("requireEmail", false);
        Map<String, Object> messaging = new LinkedHashMap<>();
        messaging.put("authType", "basic");
        messaging.put("chatEnabled", true);
        messaging.put("contactForm", Map.of("showName", true, "showSubject", true, "allowAttachments", true, "customFieldsEnabled", false));
        messaging.put("chat", chat);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", beaconId);
        c.put("name", "Support");
        c.put("companyName", "Finsa");
        c.put("display", Map.of("color", "#1f6fb2"));
        c.put("docsEnabled", true);
        c.put("messagingEnabled", true);
        c.put("messaging", messaging);
        c.put("docsConfig", Map.of("baseDocsUrl", "http://127.0.0.1:" + ChatServer.PORT + "/v1/docs/"));
        return c;
    }

    synchronized List<Map<String, Object>> agents() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> a : agents) {
            Map<String, Object> copy = new LinkedHashMap<>(a);
            copy.remove("id");
            list.add(copy);
        }
        return list;
    }

    // ----- chats

    final class Chat {
        final String id;
        final long customerId;
        final String customerName;
        Map<String, Object> agent;
        boolean started, ended;
        int rating;
        String feedback;
        final List<Map<String, Object>> events = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();

        Chat(String id, long customerId, String customerName) {
            this.id = id;
            this.customerId = customerId;
            this.customerName = customerName;
        }

        String presence() { return "presence-chat-" + id; }

        String privateChannel() { return "private-chat-" + id; }

        Map<String, Object> customer() {
            return user(String.valueOf(customerId), "customer", customerName);
        }

        Map<String, Object> envelope() {
            synchronized (ChatState.this) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("id", id);
                e.put("customer", customer());
                e.put("agent", agent);
                e.put("pusherPresence", presence());
                e.put("pusherPrivate", privateChannel());
                return e;
            }
        }

        Map<String, Object> event(String eventId) {
            synchronized (ChatState.this) {
                for (Map<String, Object> e : events) if (e.get("id").equals(eventId)) return e;
                return null;
            }
        }
    }

    static Map<String, Object> user(String id, String type, String name) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", id);
        u.put("type", type);
        u.put("displayName", name);
        u.put("initials", name == null || name.isBlank() ? null : initials(name));
        u.put("photo", null);
        return u;
    }

    synchronized Chat createChat(String email, String name, Map<String, String> attributes) {
        long customerId = customers.computeIfAbsent(email.isEmpty() ? "visitor-" + ids.incrementAndGet() : email, k -> ids.incrementAndGet());
        Chat chat = new Chat(String.valueOf(ids.incrementAndGet()), customerId, name);
        chats.put(chat.id, chat);
        return chat;
    }

    synchronized Chat chat(String id) {
        return chats.get(id);
    }

    private Map<String, Object> newEvent(String id, String type, String body, Map<String, Object> author) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", id == null || id.isEmpty() ? "ev-" + ids.incrementAndGet() : id);
        e.put("type", type);
        e.put("body", body);
        e.put("author", author);
        e.put("attachments", new ArrayList<>());
        e.put("isAuthorAnonymous", false);
        e.put("createdAt", now());
        return e;
    }

    /** Stores a customer message (text or one file); the agent types and answers it shortly after. */
    synchronized Map<String, Object> addCustomerMessage(Chat chat, String id, String body, Multipart.Part file) {
        Map<String, Object> event = newEvent(id, "message", body, chat.customer());
        if (file != null) {
            String fileId = "att-" + ids.incrementAndGet();
            chat.files.put(fileId, file.data);
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("id", fileId);
            a.put("conversationId", chat.id);
            a.put("name", file.filename);
            a.put("url", "http://127.0.0.1:" + ChatServer.PORT + "/v1/chats/" + chat.id + "/files/" + fileId);
            a.put("size", file.data.length);
            a.put("contentType", file.contentType);
            a.put("thumbnailUri", Map.of());
            ((List<Object>) event.get("attachments")).add(a);
        }
        chat.events.add(event);
        String about = file != null ? "your file " + file.filename : "\"" + body + "\"";
        // Typing is published 300 ms after the message and the canned reply follows at 900 ms. If
        // no app has joined the presence channel by then, agentTyping assigns the agent itself, so
        // the reply has an author.
        agentDesk.schedule(() -> agentTyping(chat), AGENT_DELAY_MS, TimeUnit.MILLISECONDS);
        agentDesk.schedule(() -> agentAnswers(chat, "Thanks, I have " + about + ". Let me look into it."), 3 * AGENT_DELAY_MS, TimeUnit.MILLISECONDS);
        return event;
    }

    /** The first agent on duty takes the chat when the customer's app joins its presence channel. */
    void customerJoined(String channel) {
        Chat chat;
        synchronized (this) {
            chat = null;
            for (Chat c : chats.values()) if (c.presence().equals(channel)) chat = c;
            if (chat == null || chat.agent != null || chat.ended) return;
            // The agent is picked from the three fixed agents by the chat id's hash, so a given
            // chat always gets the same agent; availability is not modelled.
            Map<String, Object> a = agents.get(Math.floorMod(chat.id.hashCode(), agents.size()));
            chat.agent = user((String) a.get("id"), "agent", (String) a.get("name"));
            chat.events.add(newEvent(null, "lineItem", a.get("name") + " joined the chat", chat.agent));
        }
        RealtimeServer.publish(chat.presence(), "agent-joined", ChatServer.GSON.toJson(chat.agent));
    }

    private void agentTyping(Chat chat) {
        if (chat.agent == null) customerJoined(chat.presence());
        RealtimeServer.publish(chat.presence(), "client-user-typing", ChatServer.GSON.toJson(Map.of("user", chat.agent, "isNote", false)));
    }

    private void agentAnswers(Chat chat, String text) {
        Map<String, Object> event;
        synchronized (this) {
            if (chat.ended) return;
            event = newEvent(null, "message", text, chat.agent);
            chat.events.add(event);
        }
        RealtimeServer.publish(chat.privateChannel(), "message-added",
                ChatServer.GSON.toJson(Map.of("data", Map.of("eventId", event.get("id"), "chatId", chat.id))));
    }

    void endChat(Chat chat) {
        synchronized (this) { chat.ended = true; }
        RealtimeServer.publish(chat.privateChannel(), "chat-ended", ChatServer.GSON.toJson(Map.of("data", Map.of("chatId", chat.id))));
    }

    /** Signs a live chat's channel for one socket, as the Pusher protocol asks; presence channels carry the customer. */
    synchronized Map<String, String> authorize(String channel, String socketId) {
        Chat chat = null;
        for (Chat c : chats.values()) if (c.presence().equals(channel) || c.privateChannel().equals(channel)) chat = c;
        if (chat == null || chat.ended || socketId.isEmpty()) return null;
        Map<String, String> auth = new LinkedHashMap<>();
        String toSign = socketId + ":" + channel;
        if (channel.startsWith("presence-")) {
            String channelData = ChatServer.GSON.toJson(Map.of("user_id", String.valueOf(chat.customerId), "user_info", Map.of("name", String.valueOf(chat.customerName))));
            auth.put("channel_data", channelData);
            toSign += ":" + channelData;
        }
        auth.put("auth", APP_KEY + ":" + sign(toSign));
        return auth;
    }

    static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(APP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- docs

    synchronized List<Map<String, Object>> searchArticles(String query) {
        List<Map<String, Object>> found = new ArrayList<>();
        String q = query.toLowerCase(Locale.ROOT).trim();
        for (Map<String, Object> a : articles) {
            String all = (a.get("name") + " " + a.get("preview")).toLowerCase(Locale.ROOT);
            if (q.isEmpty() || all.contains(q)) {
                Map<String, Object> preview = new LinkedHashMap<>(a);
                preview.remove("text");
                found.add(preview);
            }
        }
        return found;
    }

    synchronized Map<String, Object> article(String id) {
        for (Map<String, Object> a : articles) {
            if (!a.get("id").equals(id)) continue;
            Map<String, Object> full = new LinkedHashMap<>(a);
            List<Map<String, Object>> related = new ArrayList<>();
            for (Map<String, Object> other : articles) {
                // Related articles are just the first two other articles in list order, with no
                // relevance ranking.
                if (other == a || related.size() == 2) continue;
                Map<String, Object> r = new LinkedHashMap<>(other);
                r.remove("text");
                related.add(r);
            }
            full.put("related", related);
            return full;
        }
        return null;
    }

    // ----- contact form conversations

    final class Conversation {
        final String id;
        final String email, name, subject;
        final List<Map<String, Object>> threads = new ArrayList<>();

        Conversation(String id, String email, String name, String subject) {
            this.id = id;
            this.email = email;
            this.name = name;
            this.subject = subject;
        }

        Map<String, Object> summary() {
            synchronized (ChatState.this) {
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("id", id);
                s.put("subject", subject);
                s.put("threadsCount", threads.size());
                s.put("preview", threads.isEmpty() ? "" : threads.get(threads.size() - 1).get("body"));
                return s;
            }
        }

        /** Ten threads a page, newest first. */
        Map<String, Object> threadPage(int page) {
            synchronized (ChatState.this) {
                List<Map<String, Object>> newest = new ArrayList<>(threads);
                Collections.reverse(newest);
                int pages = Math.max(1, (newest.size() + 9) / 10);
                int from = Math.min(newest.size(), (Math.max(page, 1) - 1) * 10);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("items", new ArrayList<>(newest.subList(from, Math.min(newest.size(), from + 10))));
                r.put("paging", Map.of("page", page, "pages", pages, "hasMore", page < pages));
                return r;
            }
        }
    }

    private Map<String, Object> thread(String body, String by) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", "th-" + ids.incrementAndGet());
        t.put("body", body);
        t.put("createdBy", by);
        t.put("createdAt", now());
        return t;
    }

    /** A contact-form message starts a conversation; the first agent on duty acknowledges it. */
    synchronized Conversation createConversation(String email, String name, String subject, String text) {
        Conversation c = new Conversation(String.valueOf(ids.incrementAndGet()), email, name, subject);
        c.threads.add(thread(text, name.isEmpty() ? email : name));
        // The acknowledgement is canned and always signed by the first agent; no agent writes
        // later replies.
        c.threads.add(thread("We got your message" + (subject.isEmpty() ? "" : " about " + subject) + " and will reply by email to " + email + ".",
                (String) agents.get(0).get("name")));
        conversations.put(c.id, c);
        return c;
    }

    synchronized void reply(Conversation c, String text) {
        c.threads.add(thread(text, c.name.isEmpty() ? c.email : c.name));
    }

    synchronized List<Map<String, Object>> conversations(String email) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Conversation c : conversations.values()) if (email.isEmpty() || c.email.equals(email)) list.add(c.summary());
        return list;
    }

    synchronized Conversation conversation(String id) {
        return conversations.get(id);
    }
}

// Stand-in for the address lookup service (a capture/interactive find-and-retrieve API), on http://127.0.0.1:18084/.
//  * GET /Capture/Interactive/Find/v1.10/json3.ws?Text=&Countries=&Container=&limit= -> {"Items":[{Id,Type,Text,Highlight,Description}]}:
//    without a Container, the streets (Type "Locality") and addresses (Type "Address") of the country whose text holds every
//    word typed; with a Container (a street's Id), the addresses of that street.
//  * GET /Capture/Interactive/Retrieve/v1/json3.ws?Id= -> {"Items":[{Id,City,Line1,Line2,PostalCode,Type}]}.
//  The addresses are the data file data/addresses.json ([{id,country,street,number,line2,city,postcode}]).
package stubs.server.onboarding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class AddressServer {
    public static final int PORT = 18084;
    private static boolean started;
    private final JsonArray addresses;

    private AddressServer() throws IOException {
        addresses = JsonParser.parseString(StubHttp.data("addresses.json")).getAsJsonArray();
    }

    public static synchronized void launch() throws Exception {
        if (started) return;
        AddressServer server = new AddressServer();
        StubHttp.start(PORT, "stub-address", server::handle);
        started = true;
    }

    private static String s(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }

    private static String streetId(JsonObject a) { return "street-" + s(a, "country") + "-" + s(a, "street").toLowerCase(Locale.ROOT).replace(' ', '-') + "-" + s(a, "city").toLowerCase(Locale.ROOT); }

    private static String line1(JsonObject a) { return s(a, "number") + " " + s(a, "street"); }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = StubHttp.query(x);
        JsonArray items = new JsonArray();
        if (path.contains("/Find/")) {
            String country = q.getOrDefault("Countries", "").toUpperCase(Locale.ROOT);
            String container = q.getOrDefault("Container", "");
            String[] words = q.getOrDefault("Text", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
            Map<String, JsonObject> streets = new LinkedHashMap<>();
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject();
                if (!country.isEmpty() && !country.contains(s(a, "country"))) continue;
                String text = line1(a) + ", " + s(a, "city") + " " + s(a, "postcode");
                if (!container.isEmpty()) {
                    if (container.equals(streetId(a))) items.add(item(s(a, "id"), "Address", line1(a), s(a, "city") + " " + s(a, "postcode")));
                    continue;
                }
                String lower = text.toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) if (!w.isEmpty() && !lower.contains(w)) all = false;
                if (!all) continue;
                streets.computeIfAbsent(streetId(a), k -> item(k, "Locality", s(a, "street"), s(a, "city")));
                items.add(item(s(a, "id"), "Address", line1(a), s(a, "city") + " " + s(a, "postcode")));
            }
            JsonArray withStreets = new JsonArray();
            if (container.isEmpty()) for (JsonObject st : streets.values()) if (withStreets.size() < limit) withStreets.add(st);
            for (JsonElement i : items) if (withStreets.size() < limit) withStreets.add(i);
            items = withStreets;
        } else if (path.contains("/Retrieve/")) {
            String id = q.getOrDefault("Id", "");
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject();
                if (!id.equals(s(a, "id"))) continue;
                JsonObject o = new JsonObject();
                o.addProperty("Id", id);
                o.addProperty("City", s(a, "city"));
                o.addProperty("Line1", line1(a));
                o.addProperty("Line2", s(a, "line2"));
                o.addProperty("PostalCode", s(a, "postcode"));
                o.addProperty("Type", "Address");
                items.add(o);
            }
        } else {
            StubHttp.json(x, 404, "{\"Items\":[{\"Error\":\"1001\",\"Description\":\"Unknown service\"}]}");
            return;
        }
        JsonObject out = new JsonObject();
        out.add("Items", items);
        StubHttp.json(x, 200, out.toString());
    }

    private static JsonObject item(String id, String type, String text, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        o.addProperty("Type", type);
        o.addProperty("Text", text);
        // Highlight is always empty in this stub, while the real find service fills it with the
        // parts of Text that matched the typed words.
        o.addProperty("Highlight", "");
        o.addProperty("Description", description);
        return o;
    }
}

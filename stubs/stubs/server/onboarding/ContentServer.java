// Stand-in for the onboarding content service (a headless CMS with a documents API), on http://127.0.0.1:18082/.
//  * GET /api/v2 -> {"refs":[{"id":"master","ref":R,"isMasterRef":true}]}; GET /disclaimer/api/v2 -> {"scopedRefs":[..]}.
//  * GET <repo>/documents/search?ref=R&q=[[at(document.type,"signupstep")]] (or "translation"; the disclaimer repository takes
//    [[any(document.type,["translation","disclaimer"])]]) &page=&pageSize= -> {"page","results_size","total_results_size","results":[documents]}.
//  * A document is {"id","uid","type","lang","data":{...}}; the documents are the data file data/content.json
//    ({"signupstep":[..],"translation":[..],"disclaimer":[..]}). A stale ref answers 404, as a CMS does for an unknown release.
package stubs.server.onboarding;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;

public final class ContentServer {
    public static final int PORT = 18082;
    private static boolean started;
    private final JsonObject content;
    private final String ref;

    private ContentServer() throws Exception {
        String raw = StubHttp.data("content.json");
        content = JsonParser.parseString(raw).getAsJsonObject();
        ref = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    public static synchronized void launch() throws Exception {
        if (started) return;
        ContentServer server = new ContentServer();
        StubHttp.start(PORT, "stub-content", server::handle);
        started = true;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        boolean disclaimerRepo = path.startsWith("/disclaimer");
        if (path.endsWith("/api/v2") || path.endsWith("/api/v2/")) {
            JsonObject r = new JsonObject();
            r.addProperty("id", "master");
            r.addProperty("ref", ref);
            r.addProperty("isMasterRef", true);
            JsonArray refs = new JsonArray();
            refs.add(r);
            JsonObject out = new JsonObject();
            out.add(disclaimerRepo ? "scopedRefs" : "refs", refs);
            StubHttp.json(x, 200, out.toString());
            return;
        }
        if (!path.endsWith("/documents/search")) {
            StubHttp.json(x, 404, "{\"message\":\"not found\"}");
            return;
        }
        Map<String, String> q = StubHttp.query(x);
        if (!ref.equals(q.get("ref"))) {
            StubHttp.json(x, 404, "{\"message\":\"unknown ref\"}");
            return;
        }
        String query = q.getOrDefault("q", "");
        JsonArray results = new JsonArray();
        for (String type : new String[]{"signupstep", "translation", "disclaimer"}) {
            // Only whether each type name appears quoted in q picks the results; the predicate is
            // not parsed and lang or any other filter is ignored, whereas the real search
            // evaluates the query it is given.
            if (!query.contains("\"" + type + "\"")) continue;
            if (type.equals("disclaimer") != disclaimerRepo && !(disclaimerRepo && type.equals("translation"))) continue;
            for (var doc : content.getAsJsonArray(type)) results.add(doc);
        }
        int pageSize = Integer.parseInt(q.getOrDefault("pageSize", "20"));
        JsonArray page = new JsonArray();
        for (int i = 0; i < results.size() && i < pageSize; i++) page.add(results.get(i));
        JsonObject out = new JsonObject();
        // The page parameter is ignored: this stub always answers with the first pageSize results
        // as page 1, while the real documents API returns the page asked for, so documents past
        // the first page cannot be reached here.
        out.addProperty("page", 1);
        out.addProperty("results_size", page.size());
        out.addProperty("total_results_size", results.size());
        out.add("results", page);
        StubHttp.json(x, 200, out.toString());
    }
}

// Stand-in for the onboarding/sign-up service, on http://127.0.0.1:18083/. It keeps users, tokens, saved progress, sent SMS
// codes, submitted applications and identity-check applicants in memory, and answers from them:
//  * POST /signup/api/auth/signup {email,password} -> {userId,email,emailVerified}; POST /oauth/token {username,password}
//    -> {access_token,id_token,token_type} or {error,error_description}; POST /signup/api/token-signup (Bearer) -> {msg}.
//  * GET /signup/api/userinfo -> {app_metadata:{clients:[{client_profile_id}]}} (a client profile exists once submitted).
//  * GET /signup/api/countries -> the country rows of data/countries.json.
//  * GET|POST /signup/api/incomplete -> the saved pages + last_page_user_was_on | "update success".
//  * POST /signup/api/eligibility {step,signup_data} -> {pass:true,...} or {pass:false,fail_reason} (banned country, under 18).
//  * POST /signup/api/sms/send|resend {telephone} -> a new 6-digit code for that number; POST /signup/api/sms/verify
//    {telephone,code,email} -> "OK" or "INVALID". The codes go to an outbox (sentCode) as a phone would receive them.
//  * POST /signup/api (the application) -> "account created" or 400 {message}; POST /signup/api/sumsub {brand,email} -> the
//    applicant's data as the identity check captured it.
//  * The identity-check vendor's REST: POST /resources/applicants, POST /resources/accessTokens, GET /resources/applicants/<id>/one
//    (requests signed with X-App-Token / X-App-Access-Ts / X-App-Access-Sig, HMAC-SHA256 checked), and POST /resources/sdk/submit
//    (X-Access-Token) that the SDK stand-in calls when the documents are handed in. A reviewer's decision is a test's own call
//    (review), as no endpoint may decide it.
//  * GET /api/backend-by-country?country_code= -> the platforms of data/platforms.json; GET /ip/details -> the caller's country,
//    unknown for a local caller.
package stubs.server.onboarding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.Period;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignupServer {
    public static final int PORT = 18083;
    /** The identity-check app credentials the app is configured with (its placeholders). */
    static final String APP_TOKEN = "YOUR_SUMSUB_APP_TOKEN", SECRET = "YOUR_SUMSUB_SECRET_KEY";
    private static boolean started;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User { String id, email, password; boolean submitted; JsonObject progress = new JsonObject(); String lastPage = ""; JsonObject application; }
    static final class Applicant { String id, externalUserId, status = "init", answer = "", rejectType = ""; String token; }

    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Applicant> applicants = new LinkedHashMap<>();
    private final JsonArray countries;
    private final JsonObject platforms;

    private SignupServer() throws IOException {
        countries = JsonParser.parseString(StubHttp.data("countries.json")).getAsJsonArray();
        platforms = JsonParser.parseString(StubHttp.data("platforms.json")).getAsJsonObject();
    }

    public static synchronized void launch() throws Exception {
        if (started) return;
        SignupServer server = new SignupServer();
        StubHttp.start(PORT, "stub-signup", server::handle);
        System.setProperty("sns.api.url", "http://127.0.0.1:" + PORT);
        started = true;
    }

    /** The last code sent to the number, as its phone would show it; null when none was sent. */
    public static synchronized String sentCode(String telephone) { return codes.get(telephone); }

    /** A reviewer's decision on the applicant of this e-mail: GREEN approves, RED rejects (finally when final). */
    public static synchronized void review(String email, String answer, boolean finalReject) {
        for (Applicant a : applicants.values()) {
            if (!a.externalUserId.startsWith(email + "#")) continue;
            a.status = "completed"; a.answer = answer; a.rejectType = finalReject ? "FINAL" : "RETRY";
        }
    }

    /** The pages the user's sign-up saved so far, with the page reached; null for an unknown user. */
    public static synchronized JsonObject progress(String email) {
        User u = users.get(email.toLowerCase(Locale.ROOT));
        if (u == null) return null;
        JsonObject out = u.progress.deepCopy();
        out.addProperty("last_page_user_was_on", u.lastPage);
        return out;
    }

    /** The application the user submitted, or null. */
    public static synchronized JsonObject application(String email) {
        User u = users.get(email.toLowerCase(Locale.ROOT));
        return u == null ? null : u.application;
    }

    private static JsonObject obj(String body) {
        try { return body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(); } catch (Exception e) { return new JsonObject(); }
    }

    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }

    private User bearer(HttpExchange x) {
        String auth = Optional.ofNullable(x.getRequestHeaders().getFirst("Authorization")).orElse("");
        String email = tokens.get(auth.replace("Bearer ", "").trim());
        return email == null ? null : users.get(email);
    }

    private void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath();
        String method = x.getRequestMethod();
        String body = StubHttp.body(x);
        synchronized (SignupServer.class) {
            if (path.startsWith("/resources/")) { vendor(x, path, method, body); return; }
            switch (path) {
                case "/ip/details" -> StubHttp.json(x, 200, "{\"cloudfront-viewer-country\":\"\"}");
                case "/api/backend-by-country" -> backends(x);
                case "/signup/api/auth/signup" -> signUp(x, obj(body));
                case "/oauth/token" -> token(x, obj(body));
                case "/signup/api/countries" -> StubHttp.json(x, 200, countries.toString());
                default -> authed(x, path, method, obj(body));
            }
        }
    }

    private void signUp(HttpExchange x, JsonObject in) throws IOException {
        String email = str(in, "email").toLowerCase(Locale.ROOT), password = str(in, "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 8) {
            StubHttp.json(x, 400, "{\"message\":\"Invalid email or password\"}");
            return;
        }
        if (users.containsKey(email)) {
            StubHttp.json(x, 409, "{\"message\":\"The user already exists.\"}");
            return;
        }
        User u = new User();
        u.id = "auth0|" + Long.toHexString(RANDOM.nextLong()); u.email = email; u.password = password;
        users.put(email, u);
        JsonObject out = new JsonObject();
        out.addProperty("userId", u.id); out.addProperty("email", email); out.addProperty("emailVerified", false);
        StubHttp.json(x, 200, out.toString());
    }

    /**
     * Only username and password are read; grant_type, client credentials and scope are ignored,
     * whereas an OAuth 2.0 token endpoint requires grant_type and checks the client.
     */
    private void token(HttpExchange x, JsonObject in) throws IOException {
        User u = users.get(str(in, "username").toLowerCase(Locale.ROOT));
        if (u == null || !u.password.equals(str(in, "password"))) {
            // A wrong login answers HTTP 200 with the error body here, while under OAuth 2.0 an
            // invalid_grant error comes with status 400, so a caller that branches on the status
            // alone sees success.
            StubHttp.json(x, 200, "{\"error\":\"invalid_grant\",\"error_description\":\"Wrong email or password.\"}");
            return;
        }
        String t = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        tokens.put(t, u.email);
        // The reply carries no expires_in, and a token stays valid until the server stops because
        // nothing removes it from tokens; a real token endpoint normally states a lifetime for the
        // token.
        StubHttp.json(x, 200, "{\"access_token\":\"" + t + "\",\"token_type\":\"Bearer\"}");
    }

    private void authed(HttpExchange x, String path, String method, JsonObject in) throws IOException {
        User u = bearer(x);
        if (u == null) { StubHttp.json(x, 401, "{\"message\":\"Unauthorized\"}"); return; }
        switch (path) {
            case "/signup/api/token-signup" -> StubHttp.json(x, 200, "{\"msg\":\"" + (u.submitted ? "already finished signup" : "") + "\"}");
            case "/signup/api/userinfo" -> StubHttp.json(x, 200, "{\"app_metadata\":{\"clients\":[" + (u.submitted ? "{\"client_profile_id\":" + Math.abs(u.id.hashCode()) + "}" : "") + "]}}");
            case "/signup/api/incomplete" -> {
                if (method.equals("POST")) {
                    u.lastPage = str(in, "last_page_user_was_on");
                    for (var e : in.entrySet()) if (e.getValue().isJsonObject()) u.progress.add(e.getKey(), e.getValue());
                    StubHttp.send(x, 200, "text/plain", "update success");
                } else {
                    JsonObject out = u.progress.deepCopy();
                    out.addProperty("last_page_user_was_on", u.lastPage);
                    StubHttp.json(x, 200, out.toString());
                }
            }
            case "/signup/api/eligibility" -> eligibility(x, in);
            case "/signup/api/sms/send", "/signup/api/sms/resend" -> {
                String phone = str(in, "telephone");
                if (!phone.matches("\\+?[0-9]{8,15}")) { StubHttp.json(x, 400, "{\"message\":\"Invalid telephone\"}"); return; }
                codes.put(phone, String.format("%06d", RANDOM.nextInt(1_000_000)));
                StubHttp.send(x, 200, "text/plain", "OK sent");
            }
            case "/signup/api/sms/verify" -> {
                String sent = codes.get(str(in, "telephone"));
                StubHttp.send(x, 200, "text/plain", sent != null && sent.equals(str(in, "code")) ? "OK" : "INVALID");
            }
            case "/signup/api" -> submit(x, u, in);
            case "/signup/api/sumsub" -> captured(x, u);
            default -> StubHttp.json(x, 404, "{\"message\":\"not found\"}");
        }
    }

    private JsonObject country(String iso) {
        for (JsonElement e : countries) {
            JsonObject c = e.getAsJsonObject();
            if (iso.equalsIgnoreCase(str(c.getAsJsonObject("option"), "value")) || iso.equalsIgnoreCase(str(c, "country_iso3_code"))) return c;
        }
        return null;
    }

    private static String find(JsonObject pages, String key) {
        for (var e : pages.entrySet()) if (e.getValue().isJsonObject() && e.getValue().getAsJsonObject().has(key)) return str(e.getValue().getAsJsonObject(), key);
        return "";
    }

    /** Null when the answers may go on; else the reason they may not. */
    private String refusal(JsonObject pages) {
        JsonObject c = country(find(pages, "country_of_residence"));
        if (c != null && c.get("banned").getAsBoolean()) return "banned_country";
        String dob = find(pages, "date_of_birth");
        if (!dob.isEmpty()) {
            try {
                LocalDate born = LocalDate.parse(dob, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                if (Period.between(born, LocalDate.now()).getYears() < 18) return "under_age";
            } catch (Exception e) { return "invalid_date_of_birth"; }
        }
        return null;
    }

    private void eligibility(HttpExchange x, JsonObject in) throws IOException {
        JsonObject pages = in.has("signup_data") ? in.getAsJsonObject("signup_data") : new JsonObject();
        String why = refusal(pages);
        JsonObject out = new JsonObject();
        out.addProperty("pass", why == null);
        if (why != null) out.addProperty("fail_reason", why);
        StubHttp.json(x, 200, out.toString());
    }

    private void submit(HttpExchange x, User u, JsonObject in) throws IOException {
        // The payload carries the answers per page under signup_raw, beside its per-brand groups.
        JsonObject all = in.has("signup_raw") && in.get("signup_raw").isJsonObject() ? in.getAsJsonObject("signup_raw").deepCopy() : new JsonObject();
        for (var e : in.entrySet()) if (e.getValue().isJsonObject() && !e.getKey().equals("signup_raw")) all.add(e.getKey(), e.getValue());
        String why = refusal(all);
        if (why == null && find(all, "email").isEmpty() && str(in, "email").isEmpty()) why = "missing email";
        if (why != null) { StubHttp.json(x, 400, "{\"message\":\"Application refused: " + why + "\"}"); return; }
        u.application = in; u.submitted = true;
        StubHttp.send(x, 200, "text/plain", "account created");
    }

    private void captured(HttpExchange x, User u) throws IOException {
        Applicant a = null;
        for (Applicant each : applicants.values()) if (each.externalUserId.startsWith(u.email + "#")) a = each;
        if (a == null) { StubHttp.json(x, 404, "{\"message\":\"No applicant\"}"); return; }
        JsonObject p = u.progress;
        JsonObject info = new JsonObject();
        info.addProperty("firstName", find(p, "first_name")); info.addProperty("lastName", find(p, "last_name"));
        info.addProperty("dob", find(p, "date_of_birth")); info.addProperty("country", find(p, "country_iso3_code"));
        JsonArray addresses = new JsonArray();
        if (!find(p, "addr_line_1").isEmpty()) {
            JsonObject ad = new JsonObject();
            ad.addProperty("street", find(p, "addr_line_1")); ad.addProperty("subStreet", find(p, "addr_line_2"));
            ad.addProperty("town", find(p, "addr_city")); ad.addProperty("state", ""); ad.addProperty("postCode", find(p, "addr_zip"));
            addresses.add(ad);
        }
        info.add("addresses", addresses);
        JsonObject out = new JsonObject();
        out.add("info", info); out.addProperty("id", a.id);
        StubHttp.json(x, 200, out.toString());
    }

    private void backends(HttpExchange x) throws IOException {
        String cc = StubHttp.query(x).getOrDefault("country_code", "").toUpperCase(Locale.ROOT);
        JsonObject c = country(cc);
        String brand = c == null ? "" : str(c, "brand_id");
        JsonObject out = platforms.has(brand) ? platforms.getAsJsonObject(brand) : null;
        if (out == null) { StubHttp.json(x, 404, "{\"message\":\"No platform for this country\"}"); return; }
        StubHttp.json(x, 200, out.toString());
    }

    private static String sign(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    private void vendor(HttpExchange x, String path, String method, String body) throws Exception {
        String pathAndQuery = x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery());
        if (path.equals("/resources/sdk/submit")) {
            String token = Optional.ofNullable(x.getRequestHeaders().getFirst("X-Access-Token")).orElse("");
            Applicant a = applicants.values().stream().filter(ap -> token.equals(ap.token)).findFirst().orElse(null);
            if (a == null) { StubHttp.json(x, 401, "{\"description\":\"Invalid access token\"}"); return; }
            if (a.status.equals("init")) a.status = "pending";
            StubHttp.json(x, 200, reviewJson(a).toString());
            return;
        }
        String ts = Optional.ofNullable(x.getRequestHeaders().getFirst("X-App-Access-Ts")).orElse("");
        String sig = Optional.ofNullable(x.getRequestHeaders().getFirst("X-App-Access-Sig")).orElse("");
        if (!APP_TOKEN.equals(x.getRequestHeaders().getFirst("X-App-Token")) || !sign(ts + method + pathAndQuery + body).equals(sig)) {
            StubHttp.json(x, 401, "{\"description\":\"Request signature mismatch\"}");
            return;
        }
        Map<String, String> q = StubHttp.query(x);
        if (path.equals("/resources/applicants") && method.equals("POST")) {
            String ext = str(obj(body), "externalUserId");
            for (Applicant a : applicants.values()) if (a.externalUserId.equals(ext)) {
                StubHttp.json(x, 409, "{\"description\":\"Applicant with external user id '" + ext + "' already exists: " + a.id + "\"}");
                return;
            }
            Applicant a = new Applicant();
            a.id = Long.toHexString(RANDOM.nextLong()); a.externalUserId = ext;
            applicants.put(a.id, a);
            StubHttp.json(x, 201, applicantJson(a).toString());
        } else if (path.equals("/resources/accessTokens") && method.equals("POST")) {
            Applicant a = applicants.values().stream().filter(ap -> ap.externalUserId.equals(q.get("userId"))).findFirst().orElse(null);
            if (a == null) { StubHttp.json(x, 404, "{\"description\":\"Applicant not found\"}"); return; }
            a.token = "_act-" + Long.toHexString(RANDOM.nextLong());
            StubHttp.json(x, 200, "{\"token\":\"" + a.token + "\",\"userId\":\"" + a.externalUserId + "\"}");
        } else if (path.startsWith("/resources/applicants/") && path.endsWith("/one")) {
            Applicant a = applicants.get(path.split("/")[3]);
            if (a == null) { StubHttp.json(x, 404, "{\"description\":\"Applicant not found\"}"); return; }
            StubHttp.json(x, 200, applicantJson(a).toString());
        } else {
            StubHttp.json(x, 404, "{\"description\":\"not found\"}");
        }
    }

    private static JsonObject reviewJson(Applicant a) {
        JsonObject r = new JsonObject();
        r.addProperty("reviewStatus", a.status);
        if (!a.answer.isEmpty()) { r.addProperty("reviewAnswer", a.answer); r.addProperty("reviewRejectType", a.rejectType); }
        return r;
    }

    private static JsonObject applicantJson(Applicant a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id); o.addProperty("externalUserId", a.externalUserId);
        // applicantPlatform and levelName are fixed here whatever the request carried, while the
        // real identity-check service reports the applicant's own platform and the level it was
        // created for.
        o.addProperty("applicantPlatform", "Android"); o.addProperty("type", "individual");
        JsonObject review = reviewJson(a);
        review.addProperty("levelName", "basic-kyc-level");
        o.add("review", review);
        return o;
    }
}

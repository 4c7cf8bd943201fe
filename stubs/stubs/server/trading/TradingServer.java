// Stand-in for the broker's trading web service, on http://127.0.0.1:18080/ (JDK HttpServer), working on TradingState.
//  * Every app call is a form-encoded POST /<Path> (ApiService, ApiJsonService, ApiCompressService). ApiService paths answer
//    XML whose element names are the model classes' field names (root element = the model's class name; lists inline;
//    a List<String> is <Name><string>..</string></Name>; Call<String>/Call<Boolean> answers are <string>..</string> and
//    <boolean>..</boolean>). ApiJsonService paths answer JSON with the same field names (GetDailyReport: a JSON string).
//  * GetAllMarketCompress answers the body gzip-compressed (raw gzip bytes, Content-Type application/octet-stream, no
//    Content-Encoding header) of the UTF-8 JSON {"AllMarketGroupInfos":[{G,GID,S,SID}],"AllMarketInfos":[{ID,SID,MID,N,
//    SUB,BC,DEC,QID,IsFavorite}]}: a converter reads it with GZIPInputStream + Gson into GetAllMarketResponse.
//  * A missing or closed SID answers HTTP 401. Status "-1" (or -1) with a Message is a refusal, as the app reads it.
//  * Price polling fallback (PollingPricingClient): POST /api/polling (headers loginId, Authorization: Bearer <token>)
//    -> {"cid"}; GET /api/polling/<cid> -> {"sp":[price lines],"accs":{summary},"dets":{details}};
//    POST /api/polling/<cid>/options; POST|DELETE /api/polling/<cid>/subscriptions/<group>/<quoteId>.
//  * Signals: GET /Signals (the signal feed, JSON) and GET /charts/signal-<hashedId>.png (a signal's chart image).
//  * Pages: GET /chart?SID=&MID=&QID= (chart page; sets cookie SID), POST /withdraw/<accountId>/ with JSON {"amount"}
//    and Authorization: Bearer <SID or stream token> (the withdrawal portal), GET /account/overview and GET|POST
//    /deposit/<accountId> (session from cookie SID, ?SID= or ?access_token=). <accountId>: ClientLoginInfo.ID, AlphaCode or LoginID.
package stubs.server.trading;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import stubs.server.trading.TradingState.*;

public final class TradingServer {
    public static final int PORT = 18080;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Set<String> JSON_PATHS = Set.of("LoginClient2", "LoginClient3", "GetDailyReport", "GetAllMarket", "GetClientWatchlist",
            "GetAllMarketInfo", "GetAllMarketGroupInfo", "GetClientSubscription", "SubmitClientSubscription",
            "GetClientLoyaltyPointCashValue", "GetPriceAlert", "GetSignalDPOrder");
    static final String[][] GROUPS = {{"101", "UK Indices"}, {"102", "US Indices"}, {"103", "European Indices"}, {"201", "Major FX"},
            {"202", "FX Crosses"}, {"301", "Metals"}, {"302", "Energy"}, {"401", "UK Shares"}, {"402", "US Shares"}};
    static final String[] SUPER_GROUPS = {"", "Indices", "Forex", "Commodities", "Shares"};
    private static HttpServer server;
    private final TradingState st = TradingState.STATE;

    /** Starts the server (once) and the price ticker. */
    public static synchronized void launch() throws IOException {
        if (server != null) return;
        TradingState.STATE.start();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (java.net.BindException e) {
            System.err.println("Port " + PORT + " is already served (another class loader or process): " + e);
            return;
        }
        TradingServer handler = new TradingServer();
        server.createContext("/", x -> {
            try {
                handler.handle(x);
            } catch (Exception e) {
                e.printStackTrace();
                send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                x.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-trading"); t.setDaemon(true); return t; }));
        server.start();
    }

    /** Marks a subscription plan paid. Only a test's own direct call may do this: no endpoint does. */
    public static void markPlanPaid(String loginId, int subscriptionId) {
        synchronized (TradingState.STATE) {
            TradingState.STATE.accounts.get(loginId.toLowerCase(Locale.ROOT)).paidPlans.add(subscriptionId);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("api/polling")) { polling(x, path, body); return; }
        if (path.startsWith("withdraw/")) { withdraw(x, path.substring(9), body); return; }
        Map<String, String> f = form(body);
        f.putAll(form(x.getRequestURI().getRawQuery()));
        if (path.equals("chart")) { chart(x, f); return; }
        if (path.equals("Signals")) { signals(x); return; }
        if (path.startsWith("charts/")) { signalChart(x, path.substring(7)); return; }
        if (path.equals("account/overview") || path.startsWith("deposit/")) { portal(x, path, f); return; }
        Object reply;
        synchronized (st) {
            Session s = st.session(f.get("SID"));
            if (!path.startsWith("LoginClient") && s == null) { send(x, 401, "text/plain", bytes("Invalid session")); return; }
            reply = call(path, f, s);
        }
        if (reply == null) { send(x, 404, "text/plain", bytes("Unknown path " + path)); return; }
        if (path.equals("GetAllMarketCompress")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(bytes(GSON.toJson(reply))); }
            send(x, 200, "application/octet-stream", out.toByteArray());
        } else if (reply instanceof Integer) {
            send(x, (Integer) reply, "text/plain", new byte[0]);
        } else if (JSON_PATHS.contains(path)) {
            send(x, 200, "application/json; charset=utf-8", bytes(GSON.toJson(reply)));
        } else {
            Map.Entry<?, ?> e = ((Map<?, ?>) reply).entrySet().iterator().next();
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            xml(b, (String) e.getKey(), e.getValue());
            send(x, 200, "text/xml; charset=utf-8", bytes(b.toString()));
        }
    }

    /** The answer of one web-service path: for XML paths a one-entry map {root element: content}. */
    private Object call(String path, Map<String, String> f, Session s) {
        Account a = s == null ? null : s.account;
        switch (path) {
            case "LoginClient": return Map.of("LoginResponse", login(f));
            case "LoginClient2": case "LoginClient3": return login(f);
            case "LogoutClient": s.open = false; return Map.of("LogoutClientResponse", map("LogoutClientResult", "true"));
            case "InitNode": return Map.of("string", s.sid.substring(0, 8));
            case "GetClientLoginInformation": return Map.of("ClientLoginInformation", loginInfo(a));
            case "GetAccountSummary": return Map.of("AccountSummaryResponse", summaryXml(s));
            case "GetAccountSummaryCFD": return Map.of("AccountSummaryCFDResponse", map("AccountSummary", List.of(summaryXml(s))));
            case "GetPopularMarket2": case "GetPopularMarketCFD2": return Map.of("MarketListResponse", map("Market", popular(a, path.contains("CFD"))));
            case "GetMarketDetailsWithMarketID": case "GetMarketDetailsWithMarketIDCFD": {
                Mkt m = st.market(num(f.get("MarketID")).longValue());
                return Map.of("Market", m == null ? map("Status", "-1", "Message", "Market not found") : market(a, m, path.endsWith("CFD")));
            }
            case "GetMarketInfo": return Map.of("MarketInfo", marketInfo(st.market(num(f.get("MarketID")).longValue())));
            case "GetAllMarket": case "GetAllMarketCompress": return map("AllMarketGroupInfos", groups(), "AllMarketInfos", briefs(a));
            case "GetAllMarketInfo": return briefs(a);
            case "GetAllMarketGroupInfo": return groups();
            case "GetChartURL": case "GetChartURLV2": return Map.of("string", "chart?SID=" + s.sid + "&MID=" + f.get("MarketID") + "&QID=" + f.get("MarketQuoteID"));
            case "InsertOpenPosition3": case "InsertOpenPositionSimulate": return openPosition(s, f, path.endsWith("Simulate"));
            case "InsertClosePosition3": case "InsertClosePositionSimulate": return closePosition(s, f, path.endsWith("Simulate"));
            case "InsertCloseOrder": case "InsertCloseOrderSimulate": case "AmendCloseOrder": case "AmendCloseOrderSimulate":
                return closeOrder(s, f, path.startsWith("Amend"), path.endsWith("Simulate"));
            case "GetOpenBets": return Map.of("OpenBetsResponse", map("OpenBets", openBets(a)));
            case "GetOpenOrders": return Map.of("OpenOrderResponse", map("OpeningOrder", openOrders(a)));
            case "InsertOpenOrder": case "InsertOpenOrder2": case "AmendOpenOrder": case "AmendOpenOrder2": return order(s, f, path.startsWith("Amend"));
            case "DeleteClientOrder": case "DeleteClientOrderSimulate": return deleteOrder(s, f, path.endsWith("Simulate"));
            case "PollReferral": return Map.of("PollReferralResponse", pollReferral(a, f.get("referralID")));
            case "AcceptQuotePrice": return Map.of("TradeRequest", acceptQuote(a, f.get("referralID")));
            case "SaveClientWebOption": {
                String t = f.getOrDefault("TradeTypeID", "0") + "|", side = "1".equals(f.get("OptionType")) ? "Order" : "Deal";
                put(a.webOptions, t + side + "DefaultStake", f.get("DefaultStake"));
                put(a.webOptions, t + "Is" + side + "AlwayHedge", f.get("IsAlwayHedge"));
                put(a.webOptions, t + "Is" + side + "AlwayGuarantee", f.get("IsAlwayGuarantee"));
                put(a.webOptions, t + "IsOneClickTrade", f.get("IsOneClick"));
                put(a.webOptions, t + "StopTypeID", f.get("StopTypeID"));
                put(a.webOptions, t + "TradeOrderTypeID", f.get("TradeOrderTypeID"));
                return Map.of("Response", map("Message", "Options saved", "Status", 0));
            }
            case "GetClientWebOptionInfo": return Map.of("ClientWebOptionInfoResponse", webOptions(a, f.getOrDefault("TradeTypeID", "0")));
            case "GetClientWatchlist": {
                s.tradeType = f.getOrDefault("TradeTypeID", "0");
                List<Object> out = new ArrayList<>();
                a.watchlists.forEach((k, ids) -> { if (k.startsWith(s.tradeType + "|")) for (Long id : ids) out.add(map("MID", id, "N", k.substring(2))); });
                return out;
            }
            case "AddWatchlist": case "RemoveWatchlist": return Map.of("Response", watchlist(s, f.get("Name"), f.get("MarketID"), path.startsWith("Add")));
            case "RenameWatchlist": {
                String from = s.tradeType + "|" + f.get("OldName"), to = s.tradeType + "|" + f.get("NewName");
                if (!a.watchlists.containsKey(from) || f.get("NewName") == null || f.get("NewName").isBlank()) return 404;
                if (a.watchlists.containsKey(to)) return 409;
                Map<String, List<Long>> renamed = new LinkedHashMap<>();
                a.watchlists.forEach((k, v) -> renamed.put(k.equals(from) ? to : k, v));
                a.watchlists.clear(); a.watchlists.putAll(renamed);
                return 200;
            }
            case "GetPriceAlert": return alerts(a, f);
            case "InsertPriceAlert": case "AmendPriceAlert": return Map.of("LoginResponse", alert(a, f, path.startsWith("Amend")));
            case "DeletePriceAlert": {
                for (Alert al : a.alerts)
                    if (al.id.equals(f.get("orderID")) && al.statusId == 1) { al.statusId = 5; return Map.of("Response", map("Message", "Alert deleted", "Status", 0)); }
                return Map.of("Response", map("Message", "Only an active alert can be deleted.", "Status", -1));
            }
            case "IsSubscribedToPlan": return Map.of("boolean", a.paidPlans.contains(num(f.get("SubscriptionID")).intValue()));
            case "GetClientSubscription": {
                List<Object> out = new ArrayList<>();
                for (Object[] p : TradingState.PLANS) {
                    boolean paid = a.paidPlans.contains((Integer) p[0]);
                    out.add(map("Amount", p[2], "ChangePeriod", p[3], "CurrencyCode", a.currency, "Name", p[1], "Status", paid ? "Subscribed" : "Unpaid",
                            "StatusID", paid ? 1 : 0, "SubscriptionID", p[0], "TnC", "You will be charged " + p[2] + " " + a.currency + " every " + p[3]
                                    + " month(s) for live prices of the " + SUPER_GROUPS[Integer.parseInt((String) p[4])] + " markets until you cancel."));
                }
                return out;
            }
            case "SubmitClientSubscription": {
                int plan = num(f.get("SubscriptionId")).intValue();
                if (plan < 1 || plan > TradingState.PLANS.length) return map("Message", "Unknown subscription plan.", "Status", -1);
                return a.paidPlans.contains(plan) ? map("Message", "Subscription active.", "Status", 0)
                        : map("Message", "Payment for this plan has not been received. Please complete the payment to subscribe.", "Status", -1);
            }
            case "GetClientLoyaltyPointCashValue": return map("CashValue", TradingState.money(a.trades * 0.1), "LoyaltyPoint", String.valueOf(a.trades * 10));
            case "GetTransactionHistory2": case "GetTransactionHistoryByDateRange": return Map.of("HistoryListResponse", history(a, f));
            case "GetDailyReport": return dailyReport(a);
            case "GetSignalDPOrder": return signalOrder(f.get("hashedID"));
            default: return null;
        }
    }

    // ---- login and account ----

    private Map<String, Object> login(Map<String, String> f) {
        Session s = st.login(f.get("LoginID"), f.get("Password"));
        if (s == null) return map("Status", "-1", "Message", "Invalid login ID or password.");
        Account a = s.account;
        return map("BackgroundColor", "#0e8488", "CFDBaseCurrencyCode", a.currency + "-C", "CFDCurrencyCode", a.currency + "-C,&pound;",
                "ClientLoginInfo", loginInfo(a), "ClientType", a.demo ? "Demo" : "Live", "CurrencyCode", a.currency + ",&pound;",
                "ForegroundColor", "#ffffff", "FullName", a.fullName, "IsSubscribedToPlan", !a.paidPlans.isEmpty(), "Message", "Login successful",
                "MobileStreaming", true, "PlatformTypeID", a.platformTypeId, "RefreshTimer", "1000", "RefreshTimer2", "5000", "SID", s.sid,
                "SLEnabled", true, "Status", "1", "SubscriptionSuperGroupID", st.subscribedGroups(a), "Token", s.token,
                "WhitelabelLogo", "", "WhitelabelName", "Harbor Markets");
    }

    private Map<String, Object> loginInfo(Account a) {
        return map("AlphaCode", a.alphaCode, "ClientAccountType", a.demo ? "Demo" : "Live", "ClientType", "Individual",
                "CurrencyCodes", List.of(a.currency), "FullName", a.fullName, "ID", a.id, "LanguageID", "1", "LoginID", a.loginId,
                "ParentChildType", "0", "WhiteLabelID", "33", "WhiteLabelName", "Harbor Markets", "CFDBaseCurrencyCode", a.currency + "-C");
    }

    private Map<String, Object> summaryXml(Session s) {
        Account a = s.account;
        double pl = st.openPl(a), margin = st.usedMargin(a), equity = a.balance + a.credit + pl;
        return map("Status", "1", "Symbol", a.currency, "VariationMarginRequired", TradingState.money(Math.max(0, margin - equity)),
                "SessionID", s.sid, "OpenPL", TradingState.money(pl), "InitialMargin", TradingState.money(margin),
                "CreditAllocation", TradingState.money(a.credit), "WaivedInitialMarginLimit", "0.00", "CurrencySymbol", "£",
                "AccountPosition", TradingState.money(equity), "FundedPercentageString", funded(equity, margin), "AccountBalance", TradingState.money(a.balance));
    }

    private static String funded(double equity, double margin) {
        return margin <= 0 ? "-" : String.format(Locale.US, "%.2f%%", equity / margin * 100);
    }

    /** The stream's account summary (PriceConnectionHandler.onAccountSummary keys). */
    static Map<String, Object> summary(Account a) {
        TradingState st = TradingState.STATE;
        synchronized (st) {
            double pl = st.openPl(a), margin = st.usedMargin(a), equity = a.balance + a.credit + pl;
            return map("AccountBalance", TradingState.money(a.balance), "Credit", TradingState.money(a.credit), "FundedPercentageString", funded(equity, margin),
                    "Margin", TradingState.money(margin), "OpenPnLQuote", TradingState.money(pl), "AccountValuation", TradingState.money(equity));
        }
    }

    /** The stream's account details: ClientId and the Records (JSON text) of currencies, positions and pending orders. */
    static Map<String, Object> details(Account a) {
        TradingState st = TradingState.STATE;
        synchronized (st) {
            List<Object> ccy = List.of(map("Code", a.currency, "Balance", TradingState.money(a.balance), "Available", TradingState.money(st.available(a))));
            return map("ClientId", a.id, "Currencies", map("Records", GSON.toJson(ccy)), "Positions", map("Records", GSON.toJson(openBets(a))),
                    "OpeningOrders", map("Records", GSON.toJson(openOrders(a))));
        }
    }

    // ---- markets ----

    private List<Object> popular(Account a, boolean cfd) {
        List<Mkt> ms = new ArrayList<>(st.markets);
        ms.sort((x, y) -> y.trades - x.trades);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Math.min(8, ms.size()); i++) { Map<String, Object> m = market(a, ms.get(i), cfd); m.put("Order", i); out.add(m); }
        return out;
    }

    private boolean inWatchlist(Account a, Mkt m) {
        for (List<Long> ids : a.watchlists.values()) if (ids.contains(m.id)) return true;
        return false;
    }

    private Map<String, Object> market(Account a, Mkt m, boolean cfd) {
        String pt = d(m.point);
        return map("MarketID", m.id, "Arrow", m.arrow, "BetPer", pt, "MarketName", m.name, "Ask", m.p(m.ask()), "DisplayBetPer", pt,
                "High", m.p(m.high), "IsFavorite", inWatchlist(a, m) ? 1 : 0, "Order", 0, "Low", m.p(m.low), "DailyChange", m.p(m.mid - m.open),
                "Status", "1", "Subscription", m.sub, "Margin", d(m.marginPct) + "%", "GSLCharge", "0.3", "GSLDis", "10", "Message", "",
                "Bid", m.p(m.bid()), "OpenTradeRate", d(TradingState.COMMISSION_RATE * 100), "CloseTradeRate", "0", "ExchangeID", "1",
                "TradeRateType", "1", "SuperGroupID", String.valueOf(m.superGroup()), "MarketTradingType", cfd ? 2 : 1,
                "Spread", d(TradingState.round(m.spread / m.point, 2)), "TradeOnWeb", "true", "Tradable", "true", "AtQuoteAtMarket", "1",
                "IsInPortfolio", String.valueOf(hasPosition(a, m)), "IsGSLPercent", "false", "IsGSLChargePercent", "true",
                "PrcGenDecimalPlaces", String.valueOf(m.dec), "MarginType", "1", "MinCloseTradeRate", "0", "MinOpenTradeRate", "0",
                "MinOpenOrderDisTicks", "5", "MinCloseOrderDisTicks", "5", "AllowGtdsStops", "true", "TradeStartTime", "00:00",
                "PrcGenFractionalPrice", "0", "ForceOpen", "false", "QuoteID", m.quoteId, "EncryptedMessage", m.key(),
                "Currency", cfd ? m.ccy + "-C" : a.currency);
    }

    private boolean hasPosition(Account a, Mkt m) {
        for (Position p : st.positions) if (p.account == a && p.m == m) return true;
        return false;
    }

    private Map<String, Object> marketInfo(Mkt m) {
        if (m == null) return map("Status", "-1", "Name", "Unknown market");
        String tag = m.name.substring(m.name.indexOf(" - ") + 3);
        double t = m.marginPct;
        return map("AllowGuaranteedStop", "true", "AllowStopOrders", "true", "BasisExpiryTag", "", "BetPer", d(m.point), "ContractMonthTag", tag,
                "ExpiryDate", tag.contains("Rolling") ? "Rolling" : "-", "LastTradingTag", "", "Margin", d(t) + "%", "MinMaxStake", "0.5,500",
                "Name", m.name, "SessionStatus", "Open", "SpreadType", "Fixed", "Spreads", d(TradingState.round(m.spread / m.point, 2)), "Status", "1",
                "TierInfo", "1,0,50," + d(t) + "|2,50,250," + d(2 * t) + "|3,250,1000," + d(Math.min(100, 4 * t)),
                "TradeSession", "Mon-Fri 00:00-22:00 & Sun 23:00-24:00");
    }

    private List<Object> groups() {
        List<Object> out = new ArrayList<>();
        for (String[] g : GROUPS) out.add(map("G", g[1], "GID", g[0], "S", SUPER_GROUPS[g[0].charAt(0) - '0'], "SID", g[0].substring(0, 1)));
        return out;
    }

    private List<Object> briefs(Account a) {
        List<Object> out = new ArrayList<>();
        for (Mkt m : st.markets)
            out.add(map("ID", String.valueOf(m.id), "SID", String.valueOf(m.superGroup()), "MID", String.valueOf(m.group), "N", m.name,
                    "SUB", m.sub ? "1" : "0", "BC", m.ccy, "DEC", m.dec, "QID", m.quoteId, "IsFavorite", inWatchlist(a, m) ? 1 : 0));
        return out;
    }

    // ---- trading ----

    /** Why a deal on m is refused, or null. */
    private String refusal(Account a, Mkt m, double stake) {
        if (m == null) return "Market not found.";
        if (m.sub && !st.subscribedGroups(a).contains(String.valueOf(m.superGroup()))) return "A market data subscription is required to trade this market.";
        if (!(stake >= 0.1)) return "The stake is below the minimum stake of 0.1.";
        return null;
    }

    private Map<String, Object> openPosition(Session s, Map<String, String> f, boolean simulate) {
        Account a = s.account;
        Mkt m = st.market(num(f.get("MarketID")).longValue());
        double stake = num(f.get("Stake")).doubleValue(), asked = num(f.get("Price")).doubleValue();
        boolean buy = !"1".equals(f.get("TradeMode")), cfd = String.valueOf(f.get("CurrencyCode")).endsWith("-C");
        String why = refusal(a, m, stake);
        if (simulate) return Map.of("TradeRequestSimulateResponse", why != null ? map("JSON", why) : simulation(m, cfd, buy ? m.ask() : m.bid(), stake));
        if (why != null) return Map.of("TradeResponse", map("Status", "-1", "Message", why, "ReferralID", "0"));
        double price = buy ? m.ask() : m.bid();
        if (asked > 0 && Math.abs(asked - price) > price * 0.005)
            return Map.of("TradeResponse", map("Status", "-1", "Message", "The price of this instrument has changed. Please try again.", "ReferralID", "0"));
        if (st.margin(m, cfd, price, stake) + st.commission(m, cfd, price, stake) > st.available(a))
            return Map.of("TradeResponse", map("Status", "-1", "Message", "Trade rejected: insufficient Margin.", "ReferralID", "0"));
        Double stop = level(f.get("StopOrderPrice")), limit = level(f.get("LimitOrderPrice"));
        if (!Boolean.parseBoolean(f.get("HasClosingOrder"))) stop = limit = null;
        if (stake > TradingState.REFERRAL_STAKE) {
            Referral r = referral(a, m, true, buy, cfd, stake, price, null);
            r.stop = stop; r.limit = limit;
            return Map.of("TradeResponse", map("Status", "-1", "Message", "Trade referred to the dealing desk.", "ReferralID", r.id, "MarketID", m.id));
        }
        Position p = st.open(a, m, buy, cfd, stake, price);
        attach(p, stop, limit);
        return Map.of("TradeResponse", trade(p, stake, price, "Trade executed", "Executed"));
    }

    private static Double level(String v) {
        double x = num(v).doubleValue();
        return x > 0 ? x : null;
    }

    private void attach(Position p, Double stop, Double limit) {
        p.stop = stop; p.limit = limit;
        p.closeOrderId = stop == null && limit == null ? null : p.closeOrderId != null ? p.closeOrderId : st.id();
    }

    private Map<String, Object> trade(Position p, double stake, double price, String message, String status) {
        return map("Direction", p.buy ? "Buy" : "Sell", "ExpiryDate", "-", "JSON", GSON.toJson(openBet(p)), "LimitOrderPrice", lvl(p.m, p.limit),
                "Market", p.m.name, "MarketID", String.valueOf(p.m.id), "Message", message, "OrderID", p.closeOrderId == null ? "0" : p.closeOrderId,
                "OrderMode", "", "OrderPriceMode", "", "OrderType", "", "PositionID", p.id, "Price", p.m.p(price), "ReferralID", "0",
                "Stake", d(stake), "Status", "1", "StopOrderPrice", lvl(p.m, p.stop), "TradeStatus", status);
    }

    private static String lvl(Mkt m, Double v) { return v == null ? "-" : m.p(v); }

    private Map<String, Object> simulation(Mkt m, boolean cfd, double price, double stake) {
        double r = cfd ? st.rate(m.ccy) : 1, margin = st.margin(m, cfd, price, stake), notional = st.notional(m, cfd, price, stake);
        double comm = st.commission(m, cfd, price, stake), pip = st.value(m, cfd, m.point, stake);
        String json = GSON.toJson(map("Notional", TradingState.round(notional, 2), "Margin", TradingState.round(margin, 2), "Commission", comm, "PipValue", TradingState.round(pip, 2)));
        return map("CommCC", comm, "CommMC", TradingState.round(comm / r, 2), "JSON", json, "MarginCC", TradingState.round(margin, 2),
                "MarginMC", TradingState.round(margin / r, 2), "NotionalCC", (int) Math.round(notional), "NotionalMC", (int) Math.round(notional / r),
                "PipCC", TradingState.round(pip, 2), "PipMC", TradingState.round(pip / r, 2));
    }

    private Map<String, Object> closePosition(Session s, Map<String, String> f, boolean simulate) {
        Account a = s.account;
        Position p = st.position(a, String.valueOf(f.get("PositionID")));
        double stake = num(f.get("Stake")).doubleValue();
        if (p == null || !(stake > 0) || stake > p.stake + 1e-9) {
            String why = p == null ? "Position not found." : "The stake must be between 0 and " + d(p.stake) + ".";
            return simulate ? Map.of("TradeRequestSimulateResponse", map("JSON", why)) : Map.of("TradeRequest", map("Status", "-1", "Message", why, "ReferralID", "0"));
        }
        double price = p.price();
        if (simulate) return Map.of("TradeRequestSimulateResponse", simulation(p.m, p.cfd, price, stake));
        if (stake > TradingState.REFERRAL_STAKE) {
            Referral r = referral(a, p.m, false, !p.buy, p.cfd, stake, price, p.id);
            return Map.of("TradeRequest", map("Status", "-1", "Message", "Close referred to the dealing desk.", "ReferralID", r.id, "MarketID", String.valueOf(p.m.id)));
        }
        return Map.of("TradeRequest", closed(p, stake, price));
    }

    private Map<String, Object> closed(Position p, double stake, double price) {
        double pl = st.close(p, stake, price, "Close");
        return map("CloseBets", map("ClosedBet", p.id, "PL", TradingState.money(pl)), "Direction", p.buy ? "Sell" : "Buy", "ExpiryDate", "-",
                "JSON", GSON.toJson(map("PositionID", p.id, "ProfitLoss", pl)), "Market", p.m.name, "MarketID", String.valueOf(p.m.id),
                "Message", "Position closed", "PositionID", p.id, "Price", p.m.p(price), "ReferralID", "0", "Stake", d(stake), "Status", "1", "TradeStatus", "Closed");
    }

    /** InsertCloseOrder / AmendCloseOrder (and their simulations): the stop and limit attached to a position. */
    private Map<String, Object> closeOrder(Session s, Map<String, String> f, boolean amend, boolean simulate) {
        Position p = st.position(s.account, String.valueOf(f.get(amend ? "OrderID" : "ClosePositionID")));
        Double stop = level(f.get("StopOrderPrice")), limit = level(f.get("LimitOrderPrice"));
        String why = p == null ? "Position not found." : null;
        if (p != null) {
            double px = p.price();
            if (stop != null && (p.buy ? stop >= px : stop <= px)) why = "The stop level must be on the losing side of the current price.";
            if (limit != null && (p.buy ? limit <= px : limit >= px)) why = "The limit level must be on the winning side of the current price.";
        }
        if (simulate) return Map.of("TradeRequestSimulateResponse", why != null ? map("JSON", why) : simulation(p.m, p.cfd, p.price(), p.stake));
        String root = amend ? "AmendPositionResponse" : "TradeResponse";
        if (why != null) return Map.of(root, map("Status", "-1", "Message", why));
        attach(p, stop, limit);
        if (!amend) return Map.of(root, trade(p, p.stake, p.open, "Order placed", "Placed"));
        return Map.of(root, map("Direction", p.buy ? "Buy" : "Sell", "ExpiryDate", "-", "LimitOrderPrice", lvl(p.m, p.limit), "Market", p.m.name,
                "Message", "Order amended", "OrderID", p.closeOrderId == null ? "0" : p.closeOrderId, "OrderMode", "", "OrderPriceMode", "",
                "OrderType", "", "Stake", d(p.stake), "Status", "1", "StopOrderPrice", lvl(p.m, p.stop)));
    }

    /** InsertOpenOrder(2) / AmendOpenOrder(2): a pending order that opens a position when the price reaches its level. */
    private Map<String, Object> order(Session s, Map<String, String> f, boolean amend) {
        Account a = s.account;
        String root = amend ? "ResultResponse" : "InsertOpenOrderResponse";
        Order o = amend ? st.order(a, String.valueOf(f.get("OrderID"))) : new Order();
        if (o == null) return Map.of(root, map("Status", "-1", "Message", "Order not found."));
        if (!amend) {
            o.m = st.market(num(f.get("MarketID")).longValue());
            o.buy = !"1".equals(f.get("TradeMode"));
            o.cfd = String.valueOf(f.get("CurrencyCode")).endsWith("-C");
        }
        double stake = num(f.get("OrderStake")).doubleValue();
        Double lvl = level(f.get("LimitOrderPrice"));
        if (lvl == null) lvl = level(f.get("StopOrderPrice"));
        String why = refusal(a, o.m, stake);
        if (why == null && lvl == null) why = "The order level is invalid.";
        if (why != null) return Map.of(root, map("Status", "-1", "Message", why));
        o.stake = stake; o.level = lvl;
        o.limit = o.buy ? lvl < o.m.ask() : lvl > o.m.bid();
        boolean ido = amend ? !"0".equals(f.getOrDefault("IDOAction", "1")) : Boolean.parseBoolean(f.get("HasIfDoneOrder"));
        o.idoStop = ido ? level(f.get("IDOStopOrderPrice")) : null;
        o.idoLimit = ido ? level(f.get("IDOLimitOrderPrice")) : null;
        o.guaranteed = Boolean.parseBoolean(f.get("IDOIsGuarantee")) || "1".equals(f.get("IDOIsGuarantee"));
        if (!amend) { o.id = st.id(); o.account = a; o.date = TradingState.fmt(new Date()); st.orders.add(o); }
        Map<String, Object> r = map("Direction", o.buy ? "Buy" : "Sell", "ExpiryDate", "-", "LimitOrderPrice", o.limit ? o.m.p(lvl) : "-",
                "Market", o.m.name, "Message", amend ? "Order amended" : "Order placed", "OrderID", o.id, "OrderMode", o.limit ? "Limit" : "Stop",
                "OrderPriceMode", "Price", "OrderType", "Open", "Stake", d(stake), "Status", "1", "StopOrderPrice", o.limit ? "-" : o.m.p(lvl));
        if (!amend) r.putAll(map("GSLDis", "10", "IDOID", "0", "IDOIsGuarantee", String.valueOf(o.guaranteed), "IDOLimitOrderPrice", lvl(o.m, o.idoLimit),
                "IDOOrderMode", "", "IDOOrderModeID", f.get("IDOOrderModeID"), "IDOStopOrderPrice", lvl(o.m, o.idoStop), "IDOTradeModeID", o.buy ? "1" : "0",
                "IsForceOpen", "false", "IsGSLPercent", "false", "IsGuarantee", "false", "MarketID", String.valueOf(o.m.id), "MinOpenOrderDisTicks", "5",
                "QuoteID", String.valueOf(o.m.quoteId), "TradeMode", o.buy ? "0" : "1"));
        return Map.of(root, r);
    }

    private Map<String, Object> deleteOrder(Session s, Map<String, String> f, boolean simulate) {
        String id = String.valueOf(f.get("OrderID"));
        Order o = st.order(s.account, id);
        Position p = o == null ? st.position(s.account, id) : null;
        if (p != null && !id.equals(p.closeOrderId)) p = null;
        if (simulate) return Map.of("TradeRequestSimulateResponse", o != null ? simulation(o.m, o.cfd, o.level, o.stake)
                : p != null ? simulation(p.m, p.cfd, p.price(), p.stake) : map("JSON", "Order not found."));
        if (o != null) st.orders.remove(o);
        else if (p != null) attach(p, null, null);
        else return Map.of("DeleteOrderResponse", map("Message", "Order not found.", "OrderID", id, "Status", "-1"));
        return Map.of("DeleteOrderResponse", map("Message", "Order deleted", "OrderID", id, "Status", "1"));
    }

    static List<Object> openBets(Account a) {
        List<Object> out = new ArrayList<>();
        for (Position p : TradingState.STATE.positions) if (p.account == a) out.add(openBet(p));
        return out;
    }

    static Map<String, Object> openBet(Position p) {
        Mkt m = p.m;
        TradingState st = TradingState.STATE;
        double px = p.price();
        Map<String, Object> b = map("MarketID", m.id, "QuoteID", m.quoteId, "ExpiryDate", "-", "CurrentPrice", px, "Direction", p.buy ? "Buy" : "Sell",
                "NotionalValue", TradingState.round(st.notional(m, p.cfd, px, p.stake), 2), "Currency", p.cfd ? m.ccy + "-C" : p.account.currency,
                "BetPer", m.point, "IMR", TradingState.round(st.margin(m, p.cfd, px, p.stake), 2), "TransactionDate", p.date, "Stake", p.stake,
                "Tradable", true, "OpeningPrice", p.open, "OrderID", p.closeOrderId == null ? "0" : p.closeOrderId, "PositionID", p.id,
                "ReferenceNo", "P" + p.id, "StopType", p.stop == null ? "" : "Normal", "Message", "", "Status", "1", "StopOrderPrice", lvl(m, p.stop),
                "LimitOrderPrice", lvl(m, p.limit), "CurrentBuyPrice", m.ask(), "CurrentSellPrice", m.bid(), "PrcGenFractionalPrice", 0,
                "GSLDis", "10", "Symbol", "£", "DecimalNum", m.dec, "HasCloseOrder", p.closeOrderId != null, "IsGSLPercent", "false",
                "MinCloseOrderDisTicks", "5", "PrcGenDecimalPlaces", m.dec, "IsTotal", false, "Market", m.name, "ProfitLoss", TradingState.money(p.pl()));
        if (p.closeOrderId != null)
            b.put("OpenBetsOrder", map("OpenBetsOrder", map("GoodTill", "GTC", "LimitPrice", lvl(m, p.limit), "OrderID", p.closeOrderId,
                    "OrderModeID", p.limit != null && p.stop != null ? "3" : p.limit != null ? "1" : "2", "OrderPriceModeID", "2", "OrderStake", d(p.stake),
                    "OrderTypeID", "2", "PrcGenFractionalPrice", 0, "QuoteMode", "", "StopPrice", lvl(m, p.stop), "TrailingPoint", "0", "Type", "Close")));
        return b;
    }

    static List<Object> openOrders(Account a) {
        List<Object> out = new ArrayList<>();
        for (Order o : TradingState.STATE.orders) {
            if (o.account != a) continue;
            Mkt m = o.m;
            double px = o.buy ? m.ask() : m.bid();
            out.add(map("Away", m.p(px - o.level), "CurrentPrice", m.p(px), "Direction", o.buy ? "Buy" : "Sell", "ExpiryDate", "-", "GoodTill", "GTC",
                    "IDOTrailingPoint", 0, "LimitOrderPrice", o.limit ? m.p(o.level) : "-", "Market", m.name, "MarketID", String.valueOf(m.id),
                    "MarketTradable", true, "IDOIsGuaranteed", o.guaranteed, "Message", "", "OrderID", o.id, "Period", o.date, "QuoteID", m.quoteId,
                    "QuoteMode", "", "Stake", d(o.stake), "Status", "Active", "IDOStopOrderPrice", lvl(m, o.idoStop), "IDOLimitOrderPrice", lvl(m, o.idoLimit),
                    "StopOrderPrice", o.limit ? "-" : m.p(o.level), "Type", o.limit ? "Limit" : "Stop"));
        }
        return out;
    }

    // ---- dealer referrals: PollReferral answers 0 (pending), then 1 (picked up by dealer), then 2 (done), 4 (rejected) or
    //      7 (requote valid 15 s, AcceptQuotePrice executes it; afterwards 5, expired) ----

    private Referral referral(Account a, Mkt m, boolean opening, boolean buy, boolean cfd, double stake, double price, String positionId) {
        Referral r = new Referral();
        r.id = st.id(); r.account = a; r.m = m; r.opening = opening; r.buy = buy; r.cfd = cfd; r.stake = stake; r.price = price; r.positionId = positionId;
        st.referrals.put(r.id, r);
        return r;
    }

    private Map<String, Object> pollReferral(Account a, String id) {
        Referral r = st.referrals.get(String.valueOf(id));
        if (r == null || r.account != a) return map("Status", 6, "Message", "Unknown referral.", "ReferralID", id);
        Map<String, Object> out = map("MarketID", String.valueOf(r.m.id), "ReferralID", r.id);
        if (r.status == 0 || r.status == 1) {
            r.polls++;
            if (r.polls == 2) r.status = 1;
            if (r.polls >= 3) {
                double px = r.buy ? r.m.ask() : r.m.bid();
                Position p = r.opening ? null : st.position(a, r.positionId);
                if (r.opening ? st.margin(r.m, r.cfd, px, r.stake) > st.available(a) : p == null || r.stake > p.stake + 1e-9) {
                    r.status = 4;
                } else if (r.stake > 2 * TradingState.REFERRAL_STAKE) {
                    r.status = 7; r.offer = px; r.offerUntil = System.currentTimeMillis() + 15000;
                } else {
                    out.put("TradeRequest", execute(r, px));
                }
            }
        }
        if (r.status == 7 && System.currentTimeMillis() > r.offerUntil) r.status = 5;
        out.put("Status", r.status);
        out.put("Message", new String[]{"Pending", "Picked up by dealer", "Trade executed", "", "Rejected by dealer: insufficient funds or position changed.",
                "The quote has expired.", "", "Requoted"}[r.status]);
        if (r.status == 7) { out.put("OfferPrice", r.offer); out.put("CountDownSec", (int) Math.max(0, (r.offerUntil - System.currentTimeMillis()) / 1000)); }
        return out;
    }

    private Map<String, Object> execute(Referral r, double price) {
        r.status = 2;
        if (!r.opening) return closed(st.position(r.account, r.positionId), r.stake, price);
        Position p = st.open(r.account, r.m, r.buy, r.cfd, r.stake, price);
        attach(p, r.stop, r.limit);
        Map<String, Object> t = trade(p, r.stake, price, "Trade executed", "Executed");
        t.keySet().retainAll(Set.of("Direction", "ExpiryDate", "JSON", "Market", "MarketID", "Message", "PositionID", "Price", "ReferralID", "Stake", "Status", "TradeStatus"));
        return t;
    }

    private Map<String, Object> acceptQuote(Account a, String id) {
        Referral r = st.referrals.get(String.valueOf(id));
        if (r == null || r.account != a || r.status != 7) return map("Status", "-1", "Message", "There is no quote to accept.");
        if (System.currentTimeMillis() > r.offerUntil) { r.status = 5; return map("Status", "-1", "Message", "The quote has expired."); }
        if (!r.opening && st.position(a, r.positionId) == null) { r.status = 4; return map("Status", "-1", "Message", "The position is no longer open."); }
        return execute(r, r.offer);
    }

    // ---- options, watchlists, alerts ----

    private static void put(Map<String, String> m, String k, String v) { if (v != null) m.put(k, v); }

    private Map<String, Object> webOptions(Account a, String type) {
        Map<String, String> o = a.webOptions;
        String t = type + "|";
        return map("CFDDefaultStake", o.getOrDefault(t + "DealDefaultStake", "1"), "DealDefaultStake", o.getOrDefault(t + "DealDefaultStake", "1"),
                "IsDealAlwayGuarantee", o.getOrDefault(t + "IsDealAlwayGuarantee", "false"), "IsDealAlwayHedge", o.getOrDefault(t + "IsDealAlwayHedge", "false"),
                "IsOneClickTrade", o.getOrDefault(t + "IsOneClickTrade", "false"), "IsOrderAlwayGuarantee", o.getOrDefault(t + "IsOrderAlwayGuarantee", "false"),
                "IsOrderAlwayHedge", o.getOrDefault(t + "IsOrderAlwayHedge", "false"), "OrderDefaultStake", o.getOrDefault(t + "OrderDefaultStake", "1"),
                "StopTypeID", o.getOrDefault(t + "StopTypeID", "1"), "TradeOrderTypeID", o.getOrDefault(t + "TradeOrderTypeID", "1"),
                "WebMaxStake", "1".equals(type) ? "10000" : "500", "WebMinStake", "0.5");
    }

    private Map<String, Object> watchlist(Session s, String name, String marketId, boolean add) {
        if (name == null || name.isBlank()) return map("Message", "A watchlist name is required.", "Status", -1);
        List<Long> ids = s.account.watchlists.computeIfAbsent(s.tradeType + "|" + name, k -> new ArrayList<>());
        long id = num(marketId).longValue();
        if (!add) {
            if (id == 0) s.account.watchlists.remove(s.tradeType + "|" + name); else ids.remove(id);
            return map("Message", "Removed", "Status", 0);
        }
        if (id == 0 || ids.contains(id)) return map("Message", id == 0 ? "Watchlist created" : "Already in the watchlist", "Status", 0);
        if (st.market(id) == null) return map("Message", "Market not found.", "Status", -2);
        if (ids.size() >= TradingState.MAX_MARKETS_PER_WATCHLIST) return map("Message", "The watchlist is full.", "Status", -1);
        ids.add(id);
        return map("Message", "Added", "Status", 0);
    }

    private List<Object> alerts(Account a, Map<String, String> f) {
        String status = f.getOrDefault("AlertStatusID", "99");
        List<Object> out = new ArrayList<>();
        for (Alert al : a.alerts) {
            if (!"99".equals(status) && !status.equals(String.valueOf(al.statusId))) continue;
            if (!inRange(al.created, f.get("StartDate"), f.get("EndDate"))) continue;
            out.add(map("AlertID", al.id, "AlertPrice", al.m.p(al.level), "AlertStatus", al.statusId == 1 ? "Active" : al.statusId == 2 ? "Triggered" : "Deleted",
                    "CreationTime", al.created, "Market", al.m.name, "MarketID", String.valueOf(al.m.id), "MarketQuoteID", String.valueOf(al.m.quoteId),
                    "Message", al.m.name + (al.sell ? " sell" : " buy") + " price " + (al.above ? "at or above " : "at or below ") + al.m.p(al.level),
                    "Status", 0, "StatusID", String.valueOf(al.statusId), "TradeModeID", al.sell ? "1" : "0",
                    "TriggerPrice", al.triggerPrice == null ? "" : al.triggerPrice, "TriggerTime", al.triggerTime == null ? "" : al.triggerTime));
        }
        return out;
    }

    /** Whether a dd/MM/yy date falls in [start, end]; the app sends yyyy-dd-MM for alerts, so both orders are tried. */
    private static boolean inRange(String date, String start, String end) {
        if (start == null || end == null) return true;
        try {
            Date d = new SimpleDateFormat(TradingState.DATE, Locale.ENGLISH).parse(date);
            for (String p : new String[]{"yyyy-MM-dd", "yyyy-dd-MM"}) {
                SimpleDateFormat in = new SimpleDateFormat(p, Locale.ENGLISH);
                in.setLenient(false);
                try {
                    Date s = in.parse(start), e = new Date(in.parse(end).getTime() + 86400000L);
                    if (!d.before(s) && d.before(e)) return true;
                } catch (ParseException | NullPointerException ignored) { }
            }
            return false;
        } catch (ParseException e) {
            return true;
        }
    }

    private Map<String, Object> alert(Account a, Map<String, String> f, boolean amend) {
        Alert al = null;
        if (amend) for (Alert x : a.alerts) if (x.id.equals(f.get("alertID")) && x.statusId == 1) al = x;
        if (amend && al == null) return map("Status", "-1", "Message", "Alert not found.");
        Mkt m = amend ? al.m : st.market(num(f.get("marketID")).longValue());
        Double lvl = level(f.get("limitOrderPrice"));
        if (lvl == null) lvl = level(f.get("stopOrderPrice"));
        if (m == null || lvl == null) return map("Status", "-1", "Message", "Incorrect alert price or price is too close to the market.");
        boolean sell = amend ? al.sell : "true".equals(f.get("tradeModeID")) || "1".equals(f.get("tradeModeID"));
        double px = sell ? m.bid() : m.ask();
        if (Math.abs(lvl - px) < Math.max(m.spread, 2 * Math.pow(10, -m.dec)))
            return map("Status", "-1", "Message", "Incorrect alert price or price is too close to the market.");
        if (!amend) { al = new Alert(); al.id = st.id(); al.m = m; al.sell = sell; al.created = TradingState.fmt(new Date()); a.alerts.add(al); }
        al.level = lvl; al.above = lvl > px;
        return map("Status", "1", "Message", amend ? "Alert amended" : "Alert created");
    }

    // ---- history, reports, signals ----

    private Map<String, Object> history(Account a, Map<String, String> f) {
        String type = f.getOrDefault("TransType", "2"), start = f.get("StartDate"), end = f.get("EndDate");
        int page = 1;
        if (f.containsKey("Days") || (start != null && start.matches("\\d+"))) { // days back, then the page number
            int days = num(f.containsKey("Days") ? f.get("Days") : start).intValue();
            page = Math.max(1, num(f.containsKey("Days") ? f.get("PageNum") : end).intValue());
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            end = iso.format(new Date());
            start = iso.format(new Date(System.currentTimeMillis() - days * 86400000L));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = a.history.size() - 1; i >= 0; i--) {
            Map<String, Object> t = a.history.get(i);
            String act = (String) t.get("Action");
            boolean cashRow = act.startsWith("Deposit") || act.startsWith("Withdraw");
            if (("0".equals(type) && cashRow) || ("1".equals(type) && !cashRow)) continue;
            if (inRange((String) t.get("TransactionDate"), start, end)) rows.add(t);
        }
        int size = 50, pages = Math.max(1, (rows.size() + size - 1) / size);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : rows.subList(Math.min(rows.size(), (page - 1) * size), Math.min(rows.size(), page * size))) {
            Map<String, Object> c = new LinkedHashMap<>(t);
            c.put("TotalPages", String.valueOf(pages));
            out.add(c);
        }
        return map("TransactionHistory", out);
    }

    private String dailyReport(Account a) {
        long now = System.currentTimeMillis();
        StringBuilder h = new StringBuilder("<html><body><h2>Daily report ").append(new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(new Date()))
                .append("</h2><p>").append(esc(a.fullName)).append(": balance ").append(TradingState.money(a.balance)).append(' ').append(a.currency)
                .append(", open P/L ").append(TradingState.money(st.openPl(a))).append("</p><table><tr><th>Market</th><th>Open</th><th>Last</th><th>Change</th></tr>");
        for (Mkt m : st.markets)
            h.append("<tr><td>").append(esc(m.name)).append("</td><td>").append(m.p(m.open)).append("</td><td>").append(m.p(m.mid)).append("</td><td>")
                    .append(String.format(Locale.US, "%+.2f%%", (m.mid - m.open) / m.open * 100)).append("</td></tr>");
        h.append("</table><h3>Signals</h3><table><tr><th>Market</th><th>Direction</th><th>Entry</th><th>Target</th><th>Stop</th><th>Status</th><th>Link</th></tr>");
        for (Signal s : st.signals)
            h.append("<tr><td>").append(esc(s.m.name)).append("</td><td>").append(s.buy ? "Buy" : "Sell").append("</td><td>").append(s.m.p(s.trigger))
                    .append("</td><td>").append(s.m.p(s.target)).append("</td><td>").append(s.m.p(s.stop)).append("</td><td>").append(s.status(now))
                    .append("</td><td>").append(s.hashedId()).append("</td></tr>");
        return h.append("</table></body></html>").toString();
    }

    private Map<String, Object> signalOrder(String hashed) {
        long now = System.currentTimeMillis();
        for (Signal s : st.signals) {
            if (!s.hashedId().equals(hashed)) continue;
            String status = s.status(now);
            Map<String, Object> r = map("ClosePositionID", "0", "CreationTime", TradingState.fmt(new Date(s.created)), "Direction", s.buy ? "Buy" : "Sell",
                    "LimitOrderPrice", s.m.p(s.target), "MarketID", String.valueOf(s.m.id), "MarketQuoteID", String.valueOf(s.m.quoteId), "Name", s.m.name,
                    "NewAmend", "New", "OpenClose", "Open", "PositionID", "0", "StakeBalance", "1", "StatusID", status, "StopOrderPrice", s.m.p(s.stop),
                    "TargetPrice", s.m.p(s.trigger), "TriggerPrice", s.m.p(s.trigger), "TriggerTime", s.triggeredAt == null ? "" : s.triggeredAt);
            r.put("Status", status.equals("Open") ? 0 : status.equals("Triggered") ? 1 : 2);
            r.put("Message", status.equals("Open") ? "Signal is open." : "This signal has " + status.toLowerCase(Locale.ROOT) + ".");
            return r;
        }
        return map("Status", -1, "Message", "This signal link is not valid. Please contact Support to discuss. + 44 (0) 000 000 0000", "MarketID", "");
    }

    /** The signal feed SignalService reads: GET /Signals, a JSON list of {Report, Product, Phrase}, Report as the feed's snake_case keys. */
    private void signals(HttpExchange x) throws IOException {
        long now = System.currentTimeMillis();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        List<Object> out = new ArrayList<>();
        synchronized (st) {
            for (Signal s : st.signals) {
                Mkt m = s.m;
                double dist = Math.abs(s.target - s.trigger) / 2;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", String.valueOf(s.id)); r.put("market_id", String.valueOf(m.id)); r.put("status", s.status(now));
                r.put("confidence", String.valueOf(60 + s.id * 7 % 30)); r.put("direction", s.buy ? "0" : "1");
                r.put("direction_text", s.buy ? "Buy" : "Sell"); r.put("expiry", iso.format(new Date(s.expires)));
                for (int i = 1; i <= 3; i++) { r.put("sup_" + i, m.p(s.trigger - i * dist)); r.put("res_" + i, m.p(s.trigger + i * dist)); }
                r.put(s.buy ? "buy_entry_target_1" : "sell_entry_target_1", m.p(s.trigger));
                r.put(s.buy ? "buy_target_1" : "sell_target_1", m.p((s.trigger + s.target) / 2));
                r.put(s.buy ? "buy_target_2" : "sell_target_2", m.p(s.target));
                r.put("stop", m.p(s.stop)); r.put("pia_chart", "signal-" + s.hashedId() + ".png");
                out.add(map("Report", r, "Product", map("name", m.name.replace(" - Rolling Daily", "").replace(" - Cash", "")),
                        "Phrase", List.of((s.buy ? "Buy" : "Sell") + " at " + m.p(s.trigger) + ", target " + m.p(s.target) + ".",
                                "Stop at " + m.p(s.stop) + "; the signal " + (s.status(now).equals("Open") ? "is open." : "has " + s.status(now).toLowerCase(Locale.ROOT) + "."))));
            }
        }
        send(x, 200, "application/json; charset=utf-8", bytes(GSON.toJson(out)));
    }

    /** The chart image of a signal (GET /charts/signal-<hashedId>.png): the market's recent closes with the entry, target and stop lines. */
    private void signalChart(HttpExchange x, String name) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        synchronized (st) {
            Signal sig = null;
            for (Signal s : st.signals) if (name.equals("signal-" + s.hashedId() + ".png")) sig = s;
            if (sig == null) { send(x, 404, "text/plain", bytes("Unknown chart " + name)); return; }
            List<Double> c = new ArrayList<>(sig.m.closes);
            double lo = Math.min(Collections.min(c), Math.min(sig.stop, sig.target)), hi = Math.max(Collections.max(c), Math.max(sig.stop, sig.target));
            double span = hi - lo == 0 ? 1 : hi - lo;
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, 400, 200);
            double[][] lines = {{sig.trigger, 0x1565C0}, {sig.target, 0x2E7D32}, {sig.stop, 0xC62828}};
            for (double[] l : lines) { g.setColor(new java.awt.Color((int) l[1])); int y = (int) (190 - (l[0] - lo) / span * 180); g.drawLine(0, y, 399, y); }
            g.setColor(new java.awt.Color(0x0e8488));
            for (int i = 1; i < c.size(); i++)
                g.drawLine((i - 1) * 399 / (c.size() - 1), (int) (190 - (c.get(i - 1) - lo) / span * 180), i * 399 / (c.size() - 1), (int) (190 - (c.get(i) - lo) / span * 180));
            g.dispose();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        send(x, 200, "image/png", png.toByteArray());
    }

    // ---- price polling fallback ----

    private void polling(HttpExchange x, String path, String body) throws IOException {
        String[] p = path.split("/");
        String method = x.getRequestMethod(), token = bearer(x);
        Object reply;
        synchronized (st) {
            if (p.length == 2 && method.equals("POST")) {
                Session s = st.byToken(token);
                if (s == null || !s.account.loginId.equalsIgnoreCase(String.valueOf(x.getRequestHeaders().getFirst("loginId")))) {
                    send(x, 401, "application/json", bytes("{\"error\":\"Unauthorized\"}")); return;
                }
                String prev = JsonParser.parseString(body.isEmpty() ? "{}" : body).getAsJsonObject().has("previousConnectionId")
                        ? JsonParser.parseString(body).getAsJsonObject().get("previousConnectionId").getAsString() : "";
                Conn c = st.conns.get(prev);
                if (c == null || c.session != s) { c = new Conn(); c.cid = UUID.randomUUID().toString(); c.session = s; st.conns.put(c.cid, c); }
                reply = Map.of("cid", c.cid);
            } else {
                Conn c = p.length > 2 ? st.conns.get(p[2]) : null;
                if (c == null || !c.session.open) { send(x, 404, "application/json", bytes("{\"error\":\"Unknown connection\"}")); return; }
                if (p.length == 3) {
                    List<String> lines = new ArrayList<>();
                    for (Long q : c.quotes) lines.add(st.market(q).line());
                    Map<String, Object> r = map("sp", lines);
                    if (c.summary) r.put("accs", summary(c.session.account));
                    if (c.details) r.put("dets", details(c.session.account));
                    reply = r;
                } else if (p[3].equals("options")) {
                    JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                    c.summary = o.has("SubscribeToAccountSummary") ? o.get("SubscribeToAccountSummary").getAsBoolean() : c.summary;
                    c.details = o.has("SubscribeToAccountDetails") ? o.get("SubscribeToAccountDetails").getAsBoolean() : c.details;
                    Map<String, Object> r = new LinkedHashMap<>();
                    if (c.summary) r.put("accountSummary", summary(c.session.account));
                    if (c.details) r.put("accountDetails", details(c.session.account));
                    reply = r;
                } else if (p.length == 6 && p[3].equals("subscriptions")) {
                    Mkt m = st.market(num(p[5]).longValue());
                    if (m == null) { send(x, 404, "application/json", bytes("{\"error\":\"Unknown quote\"}")); return; }
                    if (method.equals("DELETE")) { c.quotes.remove(m.quoteId); send(x, 200, "application/json", new byte[0]); return; }
                    c.quotes.add(m.quoteId);
                    reply = map("priceType", p[4], "prices", List.of(m.line()));
                } else {
                    send(x, 404, "text/plain", bytes("Unknown path")); return;
                }
            }
        }
        send(x, 200, "application/json; charset=utf-8", bytes(GSON.toJson(reply)));
    }

    // ---- pages ----

    private void chart(HttpExchange x, Map<String, String> f) throws IOException {
        StringBuilder h = new StringBuilder();
        synchronized (st) {
            Session s = st.session(f.get("SID"));
            Mkt m = st.market(num(f.get("MID")).longValue());
            if (s == null || m == null) { send(x, s == null ? 401 : 404, "text/html", bytes("<html><body><p>" + (s == null ? "Session expired." : "Unknown market.") + "</p></body></html>")); return; }
            double lo = Collections.min(m.closes), hi = Collections.max(m.closes), span = hi - lo == 0 ? 1 : hi - lo;
            StringBuilder pts = new StringBuilder();
            int i = 0;
            for (double c : m.closes) pts.append(String.format(Locale.US, "%.1f,%.1f ", i++ * 400.0 / Math.max(1, m.closes.size() - 1), 190 - (c - lo) / span * 180));
            h.append("<html><head><title>").append(esc(m.name)).append("</title></head><body><h3>").append(esc(m.name)).append("</h3><p>Bid ")
                    .append(m.p(m.bid())).append(" Ask ").append(m.p(m.ask())).append(" High ").append(m.p(m.high)).append(" Low ").append(m.p(m.low))
                    .append("</p><svg width=\"400\" height=\"200\"><polyline fill=\"none\" stroke=\"#0e8488\" points=\"").append(pts).append("\"/></svg></body></html>");
            x.getResponseHeaders().add("Set-Cookie", "SID=" + s.sid + "; Path=/; HttpOnly");
        }
        send(x, 200, "text/html; charset=utf-8", bytes(h.toString()));
    }

    /** The account pages GraphActivity shows: /account/overview and /deposit/<accountId> (a form that POSTs amount=).
     *  The session comes from the SID cookie (set by the chart page), ?SID= or ?access_token= (the page's script sends
     *  the access_token that GraphActivity puts in localStorage). */
    private void portal(HttpExchange x, String path, Map<String, String> f) throws IOException {
        String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie")).replaceAll(".*SID=([^;]*).*", "$1");
        StringBuilder h = new StringBuilder("<html><body>");
        int code = 200;
        synchronized (st) {
            Session s = st.byToken(f.containsKey("SID") ? f.get("SID") : f.containsKey("access_token") ? f.get("access_token") : cookie);
            if (s == null) {
                send(x, 401, "text/html", bytes("<html><body><p>Please log in.</p><script>var t=localStorage.getItem('access_token');"
                        + "if(t&&location.search.indexOf('access_token')<0)location.replace(location.pathname+'?access_token='+t);</script></body></html>"));
                return;
            }
            Account a = s.account;
            if (path.startsWith("deposit/")) {
                String id = path.substring(8);
                double amount = num(f.get("amount")).doubleValue();
                if (!id.equals(a.id) && !id.equals(a.alphaCode) && !id.equals(a.loginId)) { code = 404; h.append("<p>Trading account not found.</p>"); }
                else if (x.getRequestMethod().equals("POST") && !(amount > 0)) { code = 400; h.append("<p>Please enter an amount.</p>"); }
                else if (x.getRequestMethod().equals("POST")) {
                    st.cash(a, "Deposit", amount, "Card deposit", new Date());
                    h.append("<p>Deposit of ").append(TradingState.money(amount)).append(' ').append(a.currency).append(" received.</p>");
                }
                h.append("<p>Balance ").append(TradingState.money(a.balance)).append(' ').append(a.currency).append("</p><form method=\"post\">")
                        .append("<input name=\"amount\"/><button type=\"submit\">Deposit</button></form>");
            } else {
                h.append("<h3>").append(esc(a.fullName)).append(" (").append(a.alphaCode).append(")</h3><table>");
                summary(a).forEach((k, v) -> h.append("<tr><td>").append(k).append("</td><td>").append(v).append("</td></tr>"));
                h.append("</table><table><tr><th>Market</th><th>Direction</th><th>Stake</th><th>Open</th><th>P/L</th></tr>");
                for (Position p : st.positions)
                    if (p.account == a) h.append("<tr><td>").append(esc(p.m.name)).append("</td><td>").append(p.buy ? "Buy" : "Sell").append("</td><td>")
                            .append(d(p.stake)).append("</td><td>").append(p.m.p(p.open)).append("</td><td>").append(TradingState.money(p.pl())).append("</td></tr>");
                h.append("</table>");
            }
            x.getResponseHeaders().add("Set-Cookie", "SID=" + s.sid + "; Path=/; HttpOnly");
        }
        send(x, code, "text/html; charset=utf-8", bytes(h.append("</body></html>").toString()));
    }

    /** The withdrawal portal: answers JSON {"message"} ("Withdraw initiated" on success) or {"detail"}; 401 without a session. */
    private void withdraw(HttpExchange x, String accountId, String body) throws IOException {
        int code; Object reply;
        synchronized (st) {
            Session s = st.byToken(bearer(x));
            if (s == null) { send(x, 401, "application/json", bytes("{\"detail\":\"Authentication credentials were not provided.\"}")); return; }
            Account a = s.account;
            double amount = num(body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject().get("amount").getAsString()).doubleValue();
            double free = Math.min(a.balance, st.available(a));
            if (!accountId.equals(a.id) && !accountId.equals(a.alphaCode) && !accountId.equals(a.loginId)) { code = 404; reply = map("detail", "Trading account not found."); }
            else if (a.demo) { code = 403; reply = map("detail", "Withdrawals are not available on demo accounts."); }
            else if (!(amount >= 50)) { code = 400; reply = map("message", "Minimum withdrawal amount is 50 " + a.currency + "."); }
            else if (amount > free) { code = 400; reply = map("message", "ExceedWithdrawable: at most " + TradingState.money(free) + " " + a.currency + " can be withdrawn."); }
            else {
                st.cash(a, "Withdrawal", -amount, "Withdrawal to the registered bank account", new Date());
                code = 200; reply = map("message", "Withdraw initiated");
            }
        }
        send(x, code, "application/json", bytes(GSON.toJson(reply)));
    }

    // ---- plumbing ----

    private static String bearer(HttpExchange x) {
        String h = x.getRequestHeaders().getFirst("Authorization");
        return h == null ? "" : h.replaceFirst("^Bearer\\s+", "");
    }

    private static Map<String, String> form(String s) {
        Map<String, String> f = new HashMap<>();
        if (s == null || s.isEmpty()) return f;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A number from form text; 0 when absent or unreadable (commas read as decimal points). */
    static Number num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String d(double v) { return java.math.BigDecimal.valueOf(v).stripTrailingZeros().toPlainString(); }

    /** Maps become elements, lists of maps repeat their element inline, lists of text become <name><string>..</string></name>. */
    private static void xml(StringBuilder b, String name, Object v) {
        if (v instanceof List && !((List<?>) v).isEmpty() && !(((List<?>) v).get(0) instanceof Map)) {
            b.append('<').append(name).append('>');
            for (Object o : (List<?>) v) xml(b, "string", o);
            b.append("</").append(name).append('>');
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) xml(b, name, o);
        } else {
            b.append('<').append(name).append('>');
            if (v instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) xml(b, (String) e.getKey(), e.getValue());
            else b.append(esc(v instanceof Double ? d((Double) v) : String.valueOf(v)));
            b.append("</").append(name).append('>');
        }
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}

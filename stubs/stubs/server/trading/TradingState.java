// Stand-in for the broker's trading back end: the state behind the stub trading web service (TradingServer, port 18080)
// and the price stream (PriceStreamServer, port 18081). It keeps accounts, sessions, markets whose prices move every
// second, positions, pending orders, referrals, alerts, signals, watchlists and account history. Nothing is canned.
package stubs.server.trading;

import java.text.SimpleDateFormat;
import java.util.*;

public final class TradingState {
    public static final TradingState STATE = new TradingState();
    static final String DATE = "dd/MM/yy HH:mm:ss";
    /** A deal whose stake is above this is referred to the dealer; above twice this the dealer requotes. */
    public static final double REFERRAL_STAKE = 100, COMMISSION_RATE = 0.0001;
    static final int MAX_MARKETS_PER_WATCHLIST = 50;

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final List<Mkt> markets = new ArrayList<>();
    final List<Position> positions = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final Map<String, Referral> referrals = new HashMap<>();
    final List<Signal> signals = new ArrayList<>();
    final Random random = new Random(42);
    long nextId = 100000, tick;
    private Timer ticker;

    static final class Account {
        String loginId, password, id, alphaCode, fullName, currency = "GBP", platformTypeId;
        boolean demo;
        double balance, credit;
        int trades;
        final Set<Integer> paidPlans = new HashSet<>();
        final List<Map<String, Object>> history = new ArrayList<>();
        final Map<String, List<Long>> watchlists = new LinkedHashMap<>(); // key "<tradeType>|<name>"
        final Map<String, String> webOptions = new HashMap<>();
        final List<Alert> alerts = new ArrayList<>();
    }

    static final class Session { String sid, token, tradeType = "0"; Account account; boolean open = true; }

    /** A price-stream connection (WebSocket or HTTP polling): its quotes and account feeds. */
    static final class Conn { String cid; Session session; final Set<Long> quotes = new LinkedHashSet<>(); boolean summary, details; }
    final Map<String, Conn> conns = new HashMap<>();

    static final class Mkt {
        long id, quoteId; String name, ccy; int group, dec, trades; boolean sub;
        double mid, spread, point, marginPct, open, high, low; String arrow = "u";
        final LinkedList<Double> closes = new LinkedList<>();
        double bid() { return round(mid - spread / 2, dec); }
        double ask() { return round(mid + spread / 2, dec); }
        int superGroup() { return group / 100; }
        String p(double v) { return String.format(Locale.US, "%." + dec + "f", v); }
        String line() { // quoteId,bid,ask,dailyChange,arrow,tradable,high,low,key,callOnly,rawLast
            return quoteId + "," + p(bid()) + "," + p(ask()) + "," + p(mid - open) + "," + arrow + ",1," + p(high) + ","
                    + p(low) + "," + key() + ",0," + p(mid);
        }
        String key() { return "Q" + quoteId + "T" + STATE.tick; }
    }

    static final class Position {
        String id, date; Account account; Mkt m; boolean buy, cfd; double stake, open; String closeOrderId; Double stop, limit;
        double price() { return buy ? m.bid() : m.ask(); }
        double pl() { return STATE.value(m, cfd, (price() - open) * (buy ? 1 : -1), stake); }
    }

    static final class Order {
        String id, date, ccy; Account account; Mkt m; boolean buy, cfd, limit, guaranteed; double stake, level; Double idoStop, idoLimit;
    }

    static final class Referral {
        String id; Account account; Mkt m; boolean opening, buy, cfd; double stake, price, offer; String positionId;
        Double stop, limit; int polls, status; long offerUntil;
    }

    static final class Alert {
        String id, created, triggerTime, triggerPrice; Mkt m; boolean sell, above; double level; int statusId = 1;
    }

    static final class Signal {
        long id; Mkt m; boolean buy; double trigger, target, stop; long created, expires; String triggeredAt;
        String hashedId() { return Long.toHexString(id * 2654435761L & 0xffffffffL); }
        String status(long now) { return triggeredAt != null ? "Triggered" : now > expires ? "Expired" : "Open"; }
    }

    private TradingState() {
        Object[][] seed = { // id, quote, name, group, dec, price, spread, point, margin%, currency, subscription
            {1001, 5001, "UK 100 - Rolling Daily", 101, 1, 7650.0, 1.0, 1.0, 5.0, "GBP", false},
            {1002, 5002, "Wall Street - Rolling Daily", 102, 1, 38500.0, 2.4, 1.0, 5.0, "USD", false},
            {1003, 5003, "US Tech 100 - Rolling Daily", 102, 1, 17500.0, 1.5, 1.0, 5.0, "USD", false},
            {1004, 5004, "Germany 40 - Rolling Daily", 103, 1, 16800.0, 1.2, 1.0, 5.0, "EUR", false},
            {2001, 6001, "EUR/USD - Rolling Daily", 201, 5, 1.085, 0.00006, 0.0001, 3.33, "USD", false},
            {2002, 6002, "GBP/USD - Rolling Daily", 201, 5, 1.27, 0.00009, 0.0001, 3.33, "USD", false},
            {2003, 6003, "USD/JPY - Rolling Daily", 201, 3, 148.5, 0.009, 0.01, 3.33, "JPY", false},
            {2004, 6004, "EUR/GBP - Rolling Daily", 202, 5, 0.854, 0.0001, 0.0001, 3.33, "GBP", false},
            {3001, 7001, "Gold - Rolling Daily", 301, 2, 2030.0, 0.4, 0.1, 5.0, "USD", false},
            {3002, 7002, "Silver - Rolling Daily", 301, 3, 23.5, 0.025, 0.01, 10.0, "USD", false},
            {3003, 7003, "Brent Crude - Rolling Daily", 302, 2, 78.5, 0.03, 0.01, 10.0, "USD", false},
            {4001, 8001, "Vodafone Group - Cash", 401, 2, 70.5, 0.1, 0.01, 20.0, "GBP", true},
            {4002, 8002, "Apple Inc - Cash", 402, 2, 190.0, 0.1, 0.01, 20.0, "USD", true}};
        for (Object[] s : seed) {
            Mkt m = new Mkt();
            m.id = (Integer) s[0]; m.quoteId = (Integer) s[1]; m.name = (String) s[2]; m.group = (Integer) s[3];
            m.dec = (Integer) s[4]; m.mid = m.open = m.high = m.low = (Double) s[5]; m.spread = (Double) s[6];
            m.point = (Double) s[7]; m.marginPct = (Double) s[8]; m.ccy = (String) s[9]; m.sub = (Boolean) s[10];
            m.closes.add(m.mid);
            markets.add(m);
        }
        account("live", "live123", "70001", "TN70001", "Alex Live", false, 250000, "1");
        account("demo", "demo123", "90001", "DM90001", "Dana Demo", true, 1000000, "3");
        account("alex@example.com", "alex123", "70002", "TN70002", "Alex Mail", false, 250000, "1");
        long now = System.currentTimeMillis(), day = 86400000L;
        signal(market(1001), true, 0.004, now, now + day);
        signal(market(2002), false, 0.003, now, now + day);
        signal(market(3001), true, 0.005, now - 2 * day, now - day);
    }

    private void account(String login, String pw, String id, String alpha, String name, boolean demo, double deposit, String platform) {
        Account a = new Account();
        a.loginId = login; a.password = pw; a.id = id; a.alphaCode = alpha; a.fullName = name; a.demo = demo; a.platformTypeId = platform;
        for (String t : new String[]{"0", "1"}) a.watchlists.put(t + "|My Watchlist", new ArrayList<>(List.of(1001L, 2001L, 3001L)));
        cash(a, "Deposit", deposit, "Funds received", new Date(System.currentTimeMillis() - 10 * 86400000L));
        accounts.put(login.toLowerCase(Locale.ROOT), a);
    }

    private void signal(Mkt m, boolean buy, double dist, long created, long expires) {
        Signal s = new Signal();
        s.id = signals.size() + 1; s.m = m; s.buy = buy; s.created = created; s.expires = expires;
        s.trigger = round(m.mid * (buy ? 1 - dist : 1 + dist), m.dec);
        s.target = round(s.trigger * (buy ? 1 + 2 * dist : 1 - 2 * dist), m.dec);
        s.stop = round(s.trigger * (buy ? 1 - dist : 1 + dist), m.dec);
        signals.add(s);
    }

    /** Starts the price ticker (once). */
    public synchronized void start() {
        if (ticker != null) return;
        ticker = new Timer("stub-prices", true);
        ticker.scheduleAtFixedRate(new TimerTask() { public void run() { step(); } }, 1000, 1000);
    }

    /** One price step: every market moves a little, then stops, limits, pending orders, alerts and signals are checked. */
    synchronized void step() {
        tick++;
        for (Mkt m : markets) {
            double move = m.mid * 0.00003 * random.nextGaussian();
            if (Math.abs(move) < Math.pow(10, -m.dec)) move = Math.copySign(Math.pow(10, -m.dec), random.nextBoolean() ? 1 : -1);
            m.mid = round(m.mid + move, m.dec + 1);
            m.arrow = move >= 0 ? "u" : "d";
            m.high = Math.max(m.high, m.mid); m.low = Math.min(m.low, m.mid);
            m.closes.add(m.mid);
            if (m.closes.size() > 120) m.closes.removeFirst();
        }
        for (Position p : new ArrayList<>(positions)) {
            double px = p.price();
            if (p.stop != null && (p.buy ? px <= p.stop : px >= p.stop)) close(p, p.stake, px, "Stop");
            else if (p.limit != null && (p.buy ? px >= p.limit : px <= p.limit)) close(p, p.stake, px, "Limit");
        }
        for (Order o : new ArrayList<>(orders)) {
            double px = o.buy ? o.m.ask() : o.m.bid();
            boolean hit = o.limit ? (o.buy ? px <= o.level : px >= o.level) : (o.buy ? px >= o.level : px <= o.level);
            if (hit) {
                orders.remove(o);
                Position p = open(o.account, o.m, o.buy, o.cfd, o.stake, px);
                p.stop = o.idoStop; p.limit = o.idoLimit;
                if (p.stop != null || p.limit != null) p.closeOrderId = id();
            }
        }
        String now = fmt(new Date());
        for (Account a : accounts.values())
            for (Alert al : a.alerts) {
                double px = al.sell ? al.m.bid() : al.m.ask();
                if (al.statusId == 1 && (al.above ? px >= al.level : px <= al.level)) {
                    al.statusId = 2; al.triggerTime = now; al.triggerPrice = al.m.p(px);
                }
            }
        for (Signal s : signals)
            if (s.triggeredAt == null && System.currentTimeMillis() < s.expires && (s.buy ? s.m.ask() <= s.trigger : s.m.bid() >= s.trigger))
                s.triggeredAt = now;
    }

    // ---- accounts and sessions ----

    synchronized Session login(String loginId, String password) {
        Account a = loginId == null ? null : accounts.get(loginId.trim().toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(password)) return null;
        Session s = new Session();
        s.sid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        s.token = UUID.randomUUID().toString();
        s.account = a;
        sessions.put(s.sid, s);
        return s;
    }

    synchronized Session session(String sid) {
        Session s = sid == null ? null : sessions.get(sid);
        return s != null && s.open ? s : null;
    }

    /** The session whose SID or stream token is given (the price stream and the web pages authenticate with either). */
    synchronized Session byToken(String token) {
        for (Session s : sessions.values()) if (s.open && (s.sid.equals(token) || s.token.equals(token))) return s;
        return null;
    }

    /** Subscription plans: id, name, price, months, super group unlocked. */
    static final Object[][] PLANS = {{1, "Shares Live Data - Monthly", "5.00", 1, "4"}, {2, "Shares Live Data - Quarterly", "12.00", 3, "4"}};

    synchronized List<String> subscribedGroups(Account a) {
        List<String> out = new ArrayList<>();
        for (Object[] p : PLANS) if (a.paidPlans.contains((Integer) p[0]) && !out.contains((String) p[4])) out.add((String) p[4]);
        return out;
    }

    // ---- money ----

    /** Rate that turns an amount in currency c into the account currency (GBP), from the live FX prices. */
    synchronized double rate(String c) {
        double gbpusd = market(2002).mid;
        switch (c) {
            case "USD": return 1 / gbpusd;
            case "EUR": return market(2004).mid;
            case "JPY": return 1 / (market(2003).mid * gbpusd);
            default: return 1;
        }
    }

    /** Value in account currency of a price difference: spread bets are stake per point, CFDs are units in the market currency. */
    double value(Mkt m, boolean cfd, double diff, double stake) {
        return cfd ? diff * stake * rate(m.ccy) : diff / m.point * stake;
    }

    double notional(Mkt m, boolean cfd, double price, double stake) { return value(m, cfd, price, stake); }
    double margin(Mkt m, boolean cfd, double price, double stake) { return notional(m, cfd, price, stake) * m.marginPct / 100; }
    double commission(Mkt m, boolean cfd, double price, double stake) { return round(notional(m, cfd, price, stake) * COMMISSION_RATE, 2); }

    synchronized double openPl(Account a) {
        double t = 0;
        for (Position p : positions) if (p.account == a) t += p.pl();
        return t;
    }

    synchronized double usedMargin(Account a) {
        double t = 0;
        for (Position p : positions) if (p.account == a) t += margin(p.m, p.cfd, p.price(), p.stake);
        return t;
    }

    synchronized double available(Account a) { return a.balance + a.credit + openPl(a) - usedMargin(a); }

    void cash(Account a, String action, double amount, String description, Date when) {
        a.balance = round(a.balance + amount, 2);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("Action", action); t.put("Amount", money(amount)); t.put("Balance", money(a.balance)); t.put("ClosePrice", "");
        t.put("DepWithStatus", action.startsWith("Deposit") || action.startsWith("Withdraw") ? "Completed" : "");
        t.put("Description", description); t.put("OpenPeriod", ""); t.put("OpenPrice", ""); t.put("ProfitLoss", "");
        t.put("RefID", id()); t.put("Status", "Completed"); t.put("TransactionDate", fmt(when)); t.put("TransactionType", action);
        a.history.add(t);
    }

    // ---- trading ----

    /** Opens a position at the current price; the dealing commission moves the balance. */
    synchronized Position open(Account a, Mkt m, boolean buy, boolean cfd, double stake, double price) {
        Position p = new Position();
        p.id = id(); p.account = a; p.m = m; p.buy = buy; p.cfd = cfd; p.stake = stake;
        p.open = price; p.date = fmt(new Date());
        positions.add(p);
        a.trades++; m.trades++;
        double c = commission(m, cfd, p.open, stake);
        if (c > 0) cash(a, "Commission", -c, m.name + " - " + (buy ? "Buy " : "Sell ") + num(stake) + " @ " + m.p(p.open), new Date());
        return p;
    }

    /** Closes (part of) a position at the given price and realises the P&L into the balance. */
    synchronized double close(Position p, double stake, double price, String how) {
        stake = Math.min(stake, p.stake);
        double pl = round(value(p.m, p.cfd, (price - p.open) * (p.buy ? 1 : -1), stake), 2);
        p.stake = round(p.stake - stake, 4);
        if (p.stake <= 0) positions.remove(p);
        cash(p.account, pl >= 0 ? "Trade Receivable" : "Trade Payable", pl,
                p.m.name + " - " + how + " " + (p.buy ? "Buy " : "Sell ") + num(stake) + " from " + p.m.p(p.open) + " to " + p.m.p(price), new Date());
        Map<String, Object> t = p.account.history.get(p.account.history.size() - 1);
        t.put("OpenPrice", p.m.p(p.open)); t.put("ClosePrice", p.m.p(price)); t.put("ProfitLoss", money(pl)); t.put("OpenPeriod", p.date);
        p.account.trades++;
        return pl;
    }

    synchronized Mkt market(long id) {
        for (Mkt m : markets) if (m.id == id || m.quoteId == id) return m;
        return null;
    }

    synchronized Position position(Account a, String id) {
        for (Position p : positions) if (p.account == a && (p.id.equals(id) || id.equals(p.closeOrderId))) return p;
        return null;
    }

    synchronized Order order(Account a, String id) {
        for (Order o : orders) if (o.account == a && o.id.equals(id)) return o;
        return null;
    }

    synchronized String id() { return String.valueOf(++nextId); }

    static double round(double v, int dec) { return Math.round(v * Math.pow(10, dec)) / Math.pow(10, dec); }
    static String money(double v) { return String.format(Locale.US, "%.2f", v); }
    static String num(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }
    static String fmt(Date d) { return new SimpleDateFormat(DATE, Locale.ENGLISH).format(d); }
}

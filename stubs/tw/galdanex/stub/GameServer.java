package tw.galdanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.galdanex.ro.walk.RewardItems;

/**
 * A stand-in for the game's own server, NOT the real one: the real server cannot be had, so this
 * plain HTTP server on 127.0.0.1 answers what the app's clients (SyncClient, SocialClient,
 * CampClient, CompanionCloud) ask, from state kept in memory and computed from the requests it has
 * seen. Its rules are the ones the app tells its user: 10 steps = 1 coin, squads of 2-4 for 7 days
 * with a 60,000-step goal and 1,000 steps per member, pet support over 3,000 steps. Reward drops
 * (one item per 500 steps, a blessing every 5,000) are its own plain choice.
 * Start: main(port). It prints a pairing code, accepted once; a new one is printed after each use,
 * and each paired account gets a recovery code for its backups.
 */
public final class GameServer {
    static final ZoneId TPE = ZoneId.of("Asia/Taipei");
    static final String[] OUTING_TITLES = {"晨光同行", "下班走走", "週末小旅行"};
    static final String[] GREETINGS = {"來看看你和夥伴！", "今天也一起走走。", "這套穿搭真好看！"};
    static final String[] KINDS = {"crest", "banner", "frame"};
    static final int[] THEME_GOALS = {1, 3, 5};

    static final class Fail extends Exception {
        final int status;
        Fail(int status, String code) { super(code); this.status = status; }
    }
    static Fail no(String code) { return new Fail(code.equals("AUTH_FAILED") ? 401 : 409, code); }

    static final class Account {
        long id, base, accepted, enrolledAt, revision, coinsAtDayStart, points;
        String token, device, code, recovery, coinDay = "", supportDay = "", outingDay = "";
        int supportCount, scene;
        boolean shared, support;
        JSONObject profile;
        JSONArray badges = new JSONArray();
        final int[] showcase = {-1, -1, -1};
        final Map<String, Long> days = new HashMap<>();
        final Map<Account, String> friends = new LinkedHashMap<>(); // out | in | accepted
        final Set<Account> blocked = new HashSet<>();
        final List<JSONObject> squadGrants = new ArrayList<>();
        final List<JSONObject> communityGrants = new ArrayList<>();
        final List<JSONObject> visitors = new ArrayList<>();
        final Set<String> greeted = new HashSet<>();
        final List<JSONObject> backups = new ArrayList<>();
    }
    static final class Member {
        final Account who; final JSONObject look; final int role;
        long base, steps; boolean left, eligible, activated, granted;
        Member(Account who, int role, long base) throws Exception {
            this.who = who; this.role = role; this.base = base;
            look = who.profile != null ? new JSONObject(who.profile.toString())
                    : new JSONObject().put("name", "冒險家").put("job", 0).put("pet", -1).put("stage", 0);
        }
    }
    // A squad (goal 60,000) or an outing (goal per member), as squad tells.
    static final class Group {
        final String id = hex(12), code; final boolean squad;
        int theme, title, scene; long goal, created, starts, ends, finished;
        String state = "active";
        final List<Member> members = new ArrayList<>();
        Group(String code, boolean squad) { this.code = code; this.squad = squad; }
        Member member(Account a) { for (Member m : members) if (m.who == a) return m; return null; }
        long steps() { long sum = 0; for (Member m : members) sum += m.steps; return sum; }
        int qualified() { int n = 0; for (Member m : members) if (!m.left && m.steps >= (squad ? 1000 : goal)) n++; return n; }
    }
    static final class Loan {
        final String id = hex(12); final Account lender, borrower; final long base, ends; final int mob, stage;
        long steps; String state = "active", doneDay = "";
        Loan(Account lender, Account borrower, long base, long ends) {
            this.lender = lender; this.borrower = borrower; this.base = base; this.ends = ends;
            mob = lender.profile.optInt("pet", -1); stage = lender.profile.optInt("stage");
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer http;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> recoverTokens = new HashMap<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Loan> loans = new ArrayList<>();
    private final Set<String> pairCodes = new HashSet<>();
    /** The code a new device may pair with now. */
    public volatile String pairCode;

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        newPairCode();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }
    /** The recovery code the coach would hand out for this account's backups. */
    public synchronized String recoveryCode(long account) { return accounts.get((int) account - 1).recovery; }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Game server stand-in (not the real server) on http://127.0.0.1:" + server.port());
    }

    static String hex(int bytes) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bytes; i++) out.append(String.format("%02x", RANDOM.nextInt(256)));
        return out.toString();
    }
    static String digits() { return String.format("%08d", RANDOM.nextInt(100_000_000)); }
    private String letters(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
            code = out.toString();
        } while (group(code) != null || friend(code) != null);
        return code;
    }
    private void newPairCode() {
        pairCode = digits();
        pairCodes.add(pairCode);
        System.out.println("Pairing code: " + pairCode);
    }
    private void newRecovery(Account a) {
        a.recovery = digits();
        System.out.println("Account " + a.id + " recovery code for its backups: " + a.recovery);
    }
    static long now() { return System.currentTimeMillis() / 1000; }
    static LocalDate today() { return LocalDate.now(TPE); }
    static long at(LocalDate day) { return day.atStartOfDay(TPE).toEpochSecond(); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/health")) reply = "{\"ok\":true,\"service\":\"galdanex-walk\",\"test\":false}";
            else {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                synchronized (this) { reply = route(path, body, bearer).toString(); }
            }
        } catch (Fail fail) {
            status = fail.status;
            reply = "{\"error\":\"" + fail.getMessage() + "\"}";
        } catch (Exception error) {
            status = 400;
            reply = "{\"error\":\"BAD_REQUEST\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject route(String path, JSONObject body, String bearer) throws Exception {
        switch (path) {
            case "/v1/pair": return pair(body);
            case "/v2/sync": return sync(account(bearer, body), body);
            case "/v6/expeditions": return expeditions(account(bearer, body), body);
            case "/v5/community": return community(account(bearer, body), body);
            case "/v3/companion/put": case "/v3/companion/get": return companion(path, backupAccount(bearer, body), body);
            case "/v3/companion/recover": return recover(bearer, body);
            default: throw new Fail(404, "NOT_FOUND");
        }
    }

    private Account account(String bearer, JSONObject body) throws Fail {
        for (Account a : accounts)
            if (a.token.equals(bearer) && a.device.equals(body.optString("deviceId"))) return a;
        throw no("AUTH_FAILED");
    }

    // ---- pairing and sync ----

    private JSONObject pair(JSONObject body) throws Exception {
        String code = body.getString("code"), token = body.getString("token"), device = body.getString("deviceId");
        if (!token.matches("[A-Za-z0-9_-]{43}") || device.isEmpty()) throw no("AUTH_FAILED");
        if (!pairCodes.contains(code)) throw no("PAIR_EXPIRED");
        if (!code.equals(pairCode)) throw no("PAIR_USED");
        Account a = null;
        for (Account known : accounts) if (known.device.equals(device)) a = known;
        // A retry from the same device and token gets its account back; another token is refused.
        if (a != null && !a.token.equals(token)) throw no("DEVICE_BOUND");
        if (a == null) {
            a = new Account();
            a.id = accounts.size() + 1;
            a.token = token;
            a.device = device;
            a.code = letters(8);
            a.enrolledAt = now();
            // Steps walked before pairing earn no rewards.
            a.base = a.accepted = body.getLong("steps");
            accounts.add(a);
            newRecovery(a);
        }
        newPairCode();
        return new JSONObject().put("accountId", a.id).put("rewardEnrollment", new JSONObject().put("enrolledAt", a.enrolledAt));
    }

    /** One item per 500 reward steps, picked from the account and the drop's number. */
    static int drop(Account a, long n) {
        long x = (a.id << 32 ^ n) * 0x9E3779B97F4A7C15L;
        x = (x ^ x >>> 31) * 0xBF58476D1CE4E5B9L;
        return RewardItems.IDS[(int) Math.floorMod(x ^ x >>> 29, (long) RewardItems.IDS.length - 1)];
    }

    private JSONObject sync(Account a, JSONObject body) throws Exception {
        refresh();
        long before = (a.accepted - a.base) / 10;
        a.accepted = Math.max(a.accepted, body.getLong("steps"));
        JSONArray days = body.getJSONArray("days");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            a.days.merge(day.getString("day"), day.getLong("steps"), Math::max);
        }
        refresh();
        long reward = a.accepted - a.base, coins = reward / 10;
        String today = today().toString();
        if (!a.coinDay.equals(today)) { a.coinDay = today; a.coinsAtDayStart = before; }
        JSONObject earned = new JSONObject();
        for (long n = 1; n <= reward / 500; n++) earned.put(String.valueOf(drop(a, n)), earned.optLong(String.valueOf(drop(a, n))) + 1);
        // The blessing (the last item) comes every 5,000 reward steps.
        int blessing = RewardItems.IDS[RewardItems.IDS.length - 1];
        if (reward >= 5000) earned.put(String.valueOf(blessing), reward / 5000);
        // The plan shows the drops of the next 2,000 steps before they are synced.
        JSONArray events = new JSONArray();
        for (long n = reward / 500 + 1; n * 500 <= reward + 2000; n++) {
            events.put(new JSONArray().put(a.base + n * 500).put(drop(a, n)));
            if (n * 500 % 5000 == 0) events.put(new JSONArray().put(a.base + n * 500).put(blessing));
        }
        long todaySteps = a.days.getOrDefault(today, 0L);
        return new JSONObject().put("acceptedSteps", a.accepted).put("enrolledAt", a.enrolledAt)
                .put("coins", coins).put("rewardSteps", reward).put("guaranteeProgress", reward % 5000)
                .put("todaySteps", todaySteps).put("rewards", earned).put("earned", earned)
                .put("dropPlan", new JSONObject().put("through", a.accepted + 2000).put("events", events))
                .put("buffToday", a.days.getOrDefault(today().minusDays(1).toString(), 0L) >= 10_000)
                .put("buffTomorrow", todaySteps >= 10_000).put("todayCoins", coins - a.coinsAtDayStart);
    }

    /** Moves every group and loan on by the steps synced so far and the clock. */
    private void refresh() throws Exception {
        long now = now();
        String today = today().toString();
        for (Group g : groups) {
            if (!g.state.equals("active")) continue;
            if (now >= g.ends) {
                g.state = !g.squad && g.qualified() >= 2 ? "complete" : "expired";
                g.finished = g.ends;
                continue;
            }
            for (Member m : g.members)
                if (!m.left && (g.squad || m.activated)) m.steps = Math.max(0, m.who.accepted - m.base);
            if (g.squad && g.steps() >= 60_000 && g.qualified() >= 2) {
                g.state = "complete";
                g.finished = now;
                for (Member m : g.members) if (!m.left && m.steps >= 1000) {
                    m.eligible = true;
                    m.who.squadGrants.add(new JSONObject().put("receipt", "squad-" + g.id + "-" + m.who.id)
                            .put("food", 5).put("mats", 3).put("style", 35));
                }
            }
            // Once two are there, each member reaching the goal gets one outing grant a day.
            if (!g.squad && g.qualified() >= 2) for (Member m : g.members)
                if (!m.left && !m.granted && m.steps >= g.goal) {
                    m.granted = true;
                    if (!m.who.outingDay.equals(today)) { m.who.outingDay = today; grant(m.who, "outing", g.id); }
                }
        }
        for (Loan l : loans) {
            if (!l.state.equals("active")) continue;
            if (now >= l.ends) { l.state = "expired"; continue; }
            l.steps = Math.max(0, l.borrower.accepted - l.base);
            if (l.steps >= 3000) {
                l.state = "complete";
                l.doneDay = today;
                for (Account a : new Account[]{l.lender, l.borrower}) {
                    a.points++;
                    if (!a.supportDay.equals(today)) { a.supportDay = today; a.supportCount = 0; }
                    if (a.supportCount++ < 3) grant(a, "support", l.id);
                }
            }
        }
    }

    private void grant(Account a, String kind, String source) throws Exception {
        // A grant's number is its place in the account's list, from 1.
        a.communityGrants.add(new JSONObject().put("receipt", "community-" + kind + "-" + source + "-" + (a.communityGrants.size() + 1))
                .put("kind", kind).put("food", kind.equals("support") ? 1 : 0).put("mats", kind.equals("outing") ? 1 : 0));
    }

    // ---- squads, friends, collection ----

    private Group group(String code) { for (Group g : groups) if (g.code.equals(code)) return g; return null; }
    private Account friend(String code) { for (Account a : accounts) if (a.code.equals(code)) return a; return null; }
    private Member active(Account a, boolean squad) {
        for (Group g : groups) if (g.squad == squad && g.state.equals("active")) {
            Member m = g.member(a);
            if (m != null && !m.left) return m;
        }
        return null;
    }
    private Group groupOf(Member m) { for (Group g : groups) if (g.members.contains(m)) return g; return null; }
    private long[] completed(Account a) {
        long[] count = new long[3];
        for (Group g : groups) if (g.squad && g.state.equals("complete") && g.member(a) != null && g.member(a).eligible) count[g.theme]++;
        return count;
    }
    private boolean owned(Account a, int item) { return item >= 0 && item < 9 && completed(a)[item / 3] >= THEME_GOALS[item % 3]; }

    /** The theme of the week, changing on Monday 00:00 Taipei time, three in turn. */
    static LocalDate monday() { return today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); }
    static int theme(LocalDate monday) { return (int) (ChronoUnit.WEEKS.between(LocalDate.of(1970, 1, 5), monday) % 3); }

    private JSONObject expeditions(Account a, JSONObject q) throws Exception {
        refresh();
        String action = q.getString("action");
        Account other = q.has("code") && action.matches("friend_.*|block|unblock") ? friend(q.getString("code")) : null;
        switch (action) {
            case "state": break;
            case "profile": {
                JSONObject p = q.getJSONObject("profile");
                String name = p.getString("name");
                a.profile = new JSONObject().put("name", name.substring(0, Math.min(12, name.length())))
                        .put("job", p.getInt("job")).put("pet", p.getInt("pet")).put("stage", p.getInt("stage"))
                        .put("outfit", p.getJSONArray("outfit"));
                break;
            }
            case "create": {
                if (active(a, true) != null) throw no("TEAM_ACTIVE");
                Group g = new Group(letters(6), true);
                g.created = now();
                g.ends = g.created + 7 * 86_400;
                g.theme = theme(monday());
                g.members.add(new Member(a, q.getInt("role"), Math.max(q.getLong("floor"), a.accepted)));
                groups.add(g);
                break;
            }
            case "join": {
                Group g = group(q.getString("code"));
                if (g == null || !g.squad) throw no("INVITE_UNAVAILABLE");
                if (!g.state.equals("active") || g.member(a) != null && g.member(a).left) throw no("TEAM_CLOSED");
                if (active(a, true) != null) throw no("TEAM_ACTIVE");
                if (g.members.size() >= 4) throw no("TEAM_FULL");
                g.members.add(new Member(a, q.getInt("role"), Math.max(q.getLong("floor"), a.accepted)));
                break;
            }
            case "leave": {
                Member m = active(a, true);
                if (m == null) throw no("NOT_MEMBER");
                m.left = true;
                Group g = groupOf(m);
                if (g.members.stream().allMatch(x -> x.left)) g.state = "closed";
                break;
            }
            case "collection_select": {
                int kind = List.of(KINDS).indexOf(q.getString("kind")), item = q.getInt("item");
                if (kind < 0) throw new Fail(400, "BAD_REQUEST");
                if (item != -1 && (item % 3 != kind || !owned(a, item))) throw no("COLLECTION_LOCKED");
                a.showcase[kind] = item;
                break;
            }
            case "friend_request":
                if (other == null || other == a || other.blocked.contains(a) || a.blocked.contains(other)) throw no("INVITE_UNAVAILABLE");
                if (!a.friends.containsKey(other)) {
                    if (a.friends.size() >= 50 || other.friends.size() >= 50) throw no("FRIEND_LIMIT");
                    a.friends.put(other, "out");
                    other.friends.put(a, "in");
                }
                break;
            case "friend_accept":
                if (other == null || !"in".equals(a.friends.get(other))) throw no("INVITE_UNAVAILABLE");
                a.friends.put(other, "accepted");
                other.friends.put(a, "accepted");
                break;
            case "friend_remove": case "block":
                if (other == null) throw no("INVITE_UNAVAILABLE");
                a.friends.remove(other);
                other.friends.remove(a);
                if (action.equals("block")) a.blocked.add(other);
                break;
            case "unblock":
                if (other == null) throw no("INVITE_UNAVAILABLE");
                a.blocked.remove(other);
                break;
            default: throw new Fail(400, "BAD_REQUEST");
        }
        refresh();
        return squadState(a);
    }

    private JSONObject squadState(Account a) throws Exception {
        JSONArray friends = new JSONArray(), blocked = new JSONArray(), teams = new JSONArray(), next = new JSONArray();
        for (Map.Entry<Account, String> f : a.friends.entrySet()) {
            JSONObject entry = new JSONObject().put("code", f.getKey().code)
                    .put("state", f.getValue().equals("accepted") ? "accepted" : "pending").put("incoming", f.getValue().equals("in"));
            if (f.getKey().profile != null) entry.put("profile", f.getKey().profile);
            friends.put(entry);
        }
        for (Account b : a.blocked) blocked.put(b.code);
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group g = groups.get(i);
            Member mine = g.member(a);
            if (!g.squad || mine == null || mine.left) continue;
            JSONArray members = new JSONArray();
            for (Member m : g.members) members.put(new JSONObject(m.look.toString()).put("me", m.who == a)
                    .put("steps", m.steps).put("role", m.role).put("left", m.left));
            teams.put(new JSONObject().put("state", g.state).put("code", g.code).put("steps", g.steps())
                    .put("qualified", g.qualified()).put("created", g.created).put("ends", g.ends).put("finished", g.finished)
                    .put("eligible", mine.eligible).put("theme", new JSONObject().put("id", g.theme))
                    .put("showcase", new JSONObject().put("frame", a.showcase[2])).put("members", members));
        }
        LocalDate monday = monday();
        for (int w = 1; w <= 2; w++)
            next.put(new JSONObject().put("id", theme(monday.plusWeeks(w))).put("starts", at(monday.plusWeeks(w))));
        long[] completed = completed(a);
        JSONArray owned = new JSONArray();
        for (int item = 0; item < 9; item++) if (owned(a, item)) owned.put(item);
        JSONObject out = new JSONObject().put("version", 1).put("registered", a.profile != null).put("code", a.code)
                .put("friends", friends).put("blocked", blocked).put("teams", teams)
                .put("rotation", new JSONObject().put("current", new JSONObject().put("id", theme(monday))
                        .put("ends", at(monday.plusWeeks(1)))).put("next", next))
                .put("collection", new JSONObject().put("owned", owned).put("completed", new JSONArray(completed))
                        .put("showcase", new JSONObject().put("crest", a.showcase[0]).put("banner", a.showcase[1]).put("frame", a.showcase[2])))
                .put("grants", new JSONArray(a.squadGrants));
        if (a.profile != null) out.put("profile", a.profile);
        return out;
    }

    // ---- camps, pet support, outings ----

    private Account campOf(Account a, String code) throws Fail {
        Account other = friend(code);
        if (other == null || !"accepted".equals(a.friends.get(other)) || !other.shared) throw no("CAMP_UNAVAILABLE");
        return other;
    }

    private JSONObject community(Account a, JSONObject q) throws Exception {
        if (a.profile == null) throw no("PROFILE_REQUIRED");
        refresh();
        String action = q.getString("action");
        Account visit = null;
        Member outing = active(a, false);
        switch (action) {
            case "state": break;
            case "visit": visit = campOf(a, q.getString("code")); break;
            case "greet": {
                Account host = campOf(a, q.getString("code"));
                int kind = q.getInt("kind");
                // Each greeting once a day per visitor.
                if (host.greeted.add(a.id + "/" + kind + "/" + today()))
                    host.visitors.add(0, new JSONObject().put("name", a.profile.getString("name")).put("text", GREETINGS[kind]).put("at", now()));
                break;
            }
            case "borrow": {
                Account lender = campOf(a, q.getString("code"));
                if (!lender.support || lender.profile.optInt("pet", -1) <= 0) throw no("SUPPORT_UNAVAILABLE");
                int lent = 0;
                for (Loan l : loans) {
                    if (l.state.equals("active") && l.borrower == a) throw no("SUPPORT_ACTIVE");
                    if (l.state.equals("active") && l.lender == lender) lent++;
                }
                if (lent >= 3) throw no("SUPPORT_FULL");
                for (Loan l : loans)
                    if (l.doneDay.equals(today().toString()) && (l.lender == lender && l.borrower == a || l.lender == a && l.borrower == lender))
                        throw no("SUPPORT_DAILY_DONE");
                loans.add(new Loan(lender, a, Math.max(q.getLong("floor"), a.accepted), now() + 7 * 86_400));
                break;
            }
            case "support_return": {
                Loan loan = null;
                for (Loan l : loans) if (l.state.equals("active") && l.borrower == a) loan = l;
                if (loan == null) throw no("SUPPORT_UNAVAILABLE");
                loan.state = "returned";
                break;
            }
            case "camp_save":
                a.scene = Math.max(0, Math.min(3, q.getInt("scene")));
                a.shared = q.getBoolean("shared");
                a.support = a.shared && q.getBoolean("support");
                a.badges = q.getJSONArray("badges");
                // Closing visits or support ends the pet's running supports.
                if (!a.support) for (Loan l : loans) if (l.state.equals("active") && l.lender == a) l.state = "returned";
                break;
            case "outing_create": {
                if (outing != null) throw no("OUTING_ACTIVE");
                Group g = new Group(letters(6), false);
                g.title = q.getInt("title");
                g.scene = q.getInt("scene");
                g.goal = q.getLong("goal");
                g.created = now();
                g.starts = q.getString("start").equals("now") ? g.created : today().plusDays(1).atTime(9, 0).atZone(TPE).toEpochSecond();
                g.ends = g.starts + q.getLong("duration");
                g.members.add(new Member(a, 0, 0));
                groups.add(g);
                break;
            }
            case "outing_join": {
                Group g = group(q.getString("code"));
                if (g == null || g.squad) throw no("INVITE_UNAVAILABLE");
                if (!g.state.equals("active")) throw no("OUTING_CLOSED");
                if (outing != null) throw no("OUTING_ACTIVE");
                if (g.member(a) != null) throw no("OUTING_CLOSED");
                if (g.members.size() >= 4) throw no("TEAM_FULL");
                g.members.add(new Member(a, 0, 0));
                break;
            }
            case "outing_begin":
                if (outing == null) throw no("NOT_MEMBER");
                if (now() < groupOf(outing).starts) throw no("OUTING_NOT_STARTED");
                // Only steps synced after the start count.
                if (!outing.activated) { outing.activated = true; outing.base = Math.max(q.getLong("floor"), a.accepted); }
                break;
            case "outing_leave": {
                if (outing == null) throw no("NOT_MEMBER");
                outing.left = true;
                Group g = groupOf(outing);
                if (g.members.stream().allMatch(x -> x.left)) g.state = "closed";
                break;
            }
            default: throw new Fail(400, "BAD_REQUEST");
        }
        refresh();
        JSONObject out = communityState(a, q.getLong("grantCursor"));
        if (visit != null) out.put("visit", camp(visit, false).put("code", visit.code));
        return out;
    }

    private JSONObject camp(Account a, boolean mine) throws Exception {
        return new JSONObject().put("profile", a.profile).put("scene", a.scene).put("shared", a.shared).put("support", a.support)
                .put("mine", mine).put("points", a.points).put("badges", a.badges)
                .put("showcase", new JSONObject().put("crest", a.showcase[0]).put("banner", a.showcase[1]));
    }

    private JSONObject communityState(Account a, long cursor) throws Exception {
        JSONArray recent = new JSONArray(), friends = new JSONArray(), lent = new JSONArray(), outings = new JSONArray(), grants = new JSONArray();
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group g = groups.get(i);
            Member mine = g.member(a);
            if (g.squad || mine == null || mine.left) continue;
            if (g.state.equals("complete") && recent.length() < 5)
                recent.put(new JSONObject().put("title", OUTING_TITLES[g.title]).put("at", g.finished));
            JSONArray members = new JSONArray();
            for (Member m : g.members) members.put(new JSONObject(m.look.toString()).put("me", m.who == a)
                    .put("steps", m.steps).put("qualified", m.steps >= g.goal).put("left", m.left));
            outings.put(new JSONObject().put("state", g.state).put("code", g.code).put("title", OUTING_TITLES[g.title])
                    .put("scene", g.scene).put("goal", g.goal).put("steps", g.steps()).put("qualified", g.qualified())
                    .put("starts", g.starts).put("ends", g.ends).put("activated", mine.activated).put("members", members));
        }
        for (Map.Entry<Account, String> f : a.friends.entrySet())
            if (f.getValue().equals("accepted") && f.getKey().shared)
                friends.put(new JSONObject().put("code", f.getKey().code).put("scene", f.getKey().scene).put("profile", f.getKey().profile));
        for (int i = loans.size() - 1; i >= 0; i--) {
            Loan l = loans.get(i);
            if (l.borrower != a && l.lender != a) continue;
            lent.put(new JSONObject().put("borrowed", l.borrower == a).put("state", l.state).put("ends", l.ends).put("steps", l.steps)
                    .put("name", (l.borrower == a ? l.lender : l.borrower).profile.getString("name"))
                    .put("pet", new JSONObject().put("mob", l.mob).put("stage", l.stage)));
        }
        // Grants after the client's cursor, at most 20 a reply.
        long last = Math.max(0, cursor);
        while (last < a.communityGrants.size() && grants.length() < 20) grants.put(a.communityGrants.get((int) last++));
        return new JSONObject().put("version", 1).put("community", 1)
                .put("camp", camp(a, true).put("recent", recent)).put("visitors", new JSONArray(a.visitors))
                .put("friends", friends).put("loans", lent).put("outings", outings)
                .put("grants", grants).put("grantCursor", last).put("moreGrants", last < a.communityGrants.size());
    }

    // ---- companion backups ----

    private Account backupAccount(String bearer, JSONObject body) throws Fail {
        Account a = recoverTokens.get(bearer + "/" + body.optString("deviceId"));
        return a != null ? a : account(bearer, body);
    }

    private JSONObject companion(String path, Account a, JSONObject q) throws Exception {
        if (path.endsWith("/get")) return latest(a);
        if (q.getLong("revision") != a.revision) throw no("BACKUP_CONFLICT");
        a.revision++;
        a.backups.add(new JSONObject().put("payload", q.getJSONObject("payload")).put("updated", now()).put("revision", a.revision));
        // The last five are kept.
        if (a.backups.size() > 5) a.backups.remove(0);
        return new JSONObject().put("revision", a.revision);
    }

    private JSONObject recover(String bearer, JSONObject q) throws Exception {
        String code = q.getString("code");
        for (Account a : accounts) if (code.equals(a.recovery)) {
            // The code is used up; the recovering device's token is accepted from now on.
            recoverTokens.put(bearer + "/" + q.getString("deviceId"), a);
            newRecovery(a);
            return latest(a);
        }
        throw no("PAIR_EXPIRED");
    }

    private static JSONObject latest(Account a) throws Exception {
        return a.backups.isEmpty() ? new JSONObject().put("updated", 0).put("revision", a.revision)
                : new JSONObject(a.backups.get(a.backups.size() - 1).toString());
    }
}

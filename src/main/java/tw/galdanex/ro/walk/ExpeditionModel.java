/*
 * Tracks a walking expedition that turns rising step counts into trip progress and records. Each
 * trip is 6,000 steps with five milestone nodes. `observe` feeds new steps past `highwater` into
 * `progress`, logs a journal event at each node crossed, and at the end of a trip calls
 * `finishTrip` to queue a grant. `Session` records a timed walk that `start` opens, `tick` or
 * `finish` closes, `reconcile` corrects with an exact step reading and `review` acknowledges. The
 * whole state round-trips through JSON, and `copy` is built on that round trip.
 */
package tw.galdanex.ro.walk;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExpeditionModel {
    public static final long TRIP = 6_000;
    public static final int[] NODES = {1_000, 2_200, 3_600, 4_800, 6_000};
    public static final String[] ROUTES = {"林間尋寶", "遺跡調查", "商隊護送"};
    public static final String[] STRATEGIES = {"尋寶優先", "穩健攻略"};
    public static final String[] SPECIALTIES = {"尋寶", "偵察", "守護", "採集", "應援"};
    public static final int[][] STYLES = {{35, 63, 114}, {57, 62, 90}, {7, 30, 36}};
    public static final String[][] EVENTS = {
        {"沿著林間足跡出發", "岔路：追蹤寶箱線索", "夥伴發現林間藏物", "清開通往古樹的小徑", "擊退守護魔物，抵達林間營地"},
        {"找到被草木掩蓋的石階", "岔路：調查符文入口", "夥伴協助探索遺跡", "解開石門前的機關", "完成守護者挑戰，記錄遺跡"},
        {"與郊野商隊會合", "岔路：選擇護送道路", "夥伴巡查補給營地", "一起穿過魔物出沒的山道", "完成護送，商隊平安抵達"}
    };
    // Specialty index for each base pet
    private static final int[] specialties = {0, 1, 1, 1, 4, 2, 3, 2, 0, 4};
    /**
     * Returns -1 for any pet outside 0..9, including the -1 that means no pet.
     */
    public static int specialty(int basePet) { return basePet >= 0 && basePet < specialties.length ? specialties[basePet] : -1; }
    /**
     * Falls back to a fixed label when the pet has no specialty.
     */
    public static String specialtyName(int basePet) { int p = specialty(basePet); return p < 0 ? "獨自探索" : SPECIALTIES[p]; }

    /**
     * One timed walk. `end` stays 0 while it runs, and `baseSteps` is the device step count when
     * it began.
     */
    public static final class Session {
        public String id = UUID.randomUUID().toString();
        public long start;
        public long end;
        public long deadline;
        public long baseSteps;
        public long observed;
        public long exactSteps = -1;
        public long readAt;
        public int route;
        public int minutes;
        public boolean reviewed;
        public boolean recovered;
        public int petMob = -1;
        public int petStage;
        public int job;
        public int[] outfit = {-1, -1, -1};
        public long sceneStartProgress = -1;
        public int sceneNextRoute;
        public int sceneEnd = -1;
        /**
         * Gives the real end once the walk has ended, otherwise the scheduled deadline.
         */
        public long until() { return end > 0 ? end : deadline; }
        public boolean running() { return end == 0; }
        JSONObject encode() throws JSONException {
            return new JSONObject().put("id", id).put("start", start).put("end", end)
                .put("deadline", deadline).put("base", baseSteps).put("observed", observed)
                .put("exact", exactSteps).put("readAt", readAt).put("route", route)
                .put("minutes", minutes).put("reviewed", reviewed).put("recovered", recovered)
                .put("petMob", petMob).put("petStage", petStage).put("job", job)
                .put("outfit", new JSONArray(outfit))
                .put("sceneProgress", sceneStartProgress)
                .put("sceneNextRoute", sceneNextRoute)
                .put("sceneEnd", sceneEnd);
        }
        /**
         * Required keys throw when absent, while the later keys fall back to defaults. The scenery
         * fields are checked separately, and `sceneNextRoute` defaults to the session's own route.
         */
        static Session decode(JSONObject json) throws JSONException {
            Session session = new Session();
            session.id = json.getString("id");
            session.start = json.getLong("start");
            session.end = json.getLong("end");
            session.deadline = json.getLong("deadline");
            session.baseSteps = json.getLong("base");
            session.observed = json.getLong("observed");
            session.exactSteps = json.getLong("exact");
            session.readAt = json.getLong("readAt");
            session.route = json.getInt("route");
            session.minutes = json.getInt("minutes");
            session.reviewed = json.getBoolean("reviewed");
            session.recovered = json.optBoolean("recovered");
            session.petMob = json.optInt("petMob", -1);
            session.petStage = json.optInt("petStage", 0);
            session.job = json.optInt("job", 0);
            session.sceneStartProgress = json.optLong("sceneProgress", -1);
            session.sceneNextRoute = json.optInt("sceneNextRoute", session.route);
            session.sceneEnd = json.optInt("sceneEnd", -1);
            if (session.sceneStartProgress < -1 || session.sceneStartProgress >= TRIP
                || session.sceneNextRoute < 0 || session.sceneNextRoute > 2
                || session.sceneEnd < -1 || session.sceneEnd > 8) throw new JSONException("Invalid scenery snapshot");
            JSONArray outfit = json.optJSONArray("outfit");
            // Slots missing from a short array become -1, and extra entries are ignored.
            if (outfit != null) for (int i = 0; i < 3; i++) session.outfit[i] = outfit.optInt(i, -1);
            // Times must be ordered as start < deadline, with 0 <= end <= deadline. A non-zero end
            // must not precede start, and -1 is the only negative `exactSteps` allowed.
            if (session.start < 0 || session.end < 0 || session.deadline <= session.start
                    || session.end > session.deadline
                    || session.end > 0 && session.end < session.start
                    || session.baseSteps < 0 || session.observed < 0 || session.exactSteps < -1
                    || session.route < 0 || session.route > 2) throw new JSONException("Invalid session");
            return session;
        }
    }

    public String origin = UUID.randomUUID().toString();
    public boolean enabled;
    /**
     * Highest step count already accounted for. Steps at or below it are never counted again.
     */
    public long highwater;
    /**
     * Steps into the current trip, kept in 0..5,999 between calls because a full trip resets it to
     * 0.
     */
    public long progress;
    public long completed;
    public long sequence;
    public int route;
    public int strategy;
    public int petRoot = -1;
    /**
     * Staged choices that take effect at the next trip boundary, or at once while `progress` is 0.
     */
    public int nextRoute;
    public int nextStrategy;
    public int nextPet = -1;
    public final long[] research = new long[3];
    public final long[] stylesGranted = new long[3];
    public final ArrayList<JSONObject> events = new ArrayList<>();
    public final ArrayList<JSONObject> grants = new ArrayList<>();
    public final ArrayList<Session> sessions = new ArrayList<>();
    public Session session;

    /**
     * Negative readings are clamped to 0.
     */
    public ExpeditionModel(long current) { highwater = Math.max(0, current); }
    /**
     * True while a session exists that has not been reviewed. This blocks `start` from opening
     * another session.
     */
    public boolean quiet() { return session != null && !session.reviewed; }

    public void configure(int route, int strategy, int pet, long steps) {
        if (route < 0 || route > 2 || strategy < 0 || strategy > 1
            || pet < -1 || pet > 9) throw new IllegalArgumentException();
        // On first enabling, `highwater` jumps to the current count, so steps taken before
        // enabling never count toward a trip.
        if (!enabled) {
            enabled = true;
            highwater = Math.max(highwater, steps);
        }
        nextRoute = route;
        nextStrategy = strategy;
        nextPet = pet;
        // Mid-trip changes wait in the staged fields. Only a trip that has not begun switches
        // immediately.
        if (progress == 0) {
            this.route = nextRoute;
            this.strategy = nextStrategy;
            petRoot = nextPet;
        }
    }

    public void observe(long current) throws JSONException {
        if (current <= highwater) return;
        long delta = current - highwater;
        // While disabled, `highwater` follows the count, so those steps are discarded rather than
        // banked for later.
        if (!enabled) {
            highwater = current;
            return;
        }
        // Records steps since the session began. This never decreases, and it never goes below 0
        // if the counter reads lower than `baseSteps`.
        if (session != null && session.running())
            session.observed = Math.max(session.observed, Math.max(0, current - session.baseSteps));
        // Advance trip by trip, recording each node crossed
        while (delta > 0) {
            // Consumes at most the rest of the current trip per pass. For example, with progress
            // 5,500, highwater 10,000 and current 11,200, the first pass uses 500 and finishes the
            // trip. The second pass uses the remaining 700 on the next route.
            long used = Math.min(delta, TRIP - progress);
            long start = progress;
            progress += used;
            highwater += used;
            delta -= used;
            for (int i = 0; i < NODES.length; i++)
                if (start < NODES[i] && progress >= NODES[i])
                    note(EVENTS[route][i], route, i, highwater - (progress - NODES[i]));
            // The trip is finished before the staged route, strategy and pet are applied, so
            // rewards use the choices of the trip just walked.
            if (progress == TRIP) {
                finishTrip();
                progress = 0;
                route = nextRoute;
                strategy = nextStrategy;
                petRoot = nextPet;
            }
        }
    }

    /**
     * Newest first, capped at 40 entries. The ids come from `sequence`, which is saved and keeps
     * increasing.
     */
    private void note(String event, int route, int node, long at) throws JSONException {
        events.add(0, new JSONObject().put("id", ++sequence).put("text", event)
                .put("route", route).put("node", node).put("at", at));
        while (events.size() > 40) events.remove(events.size() - 1);
    }

    private void finishTrip() throws JSONException {
        completed++;
        int petSpecialty = specialty(petRoot);
        // Strategy 0 favours research and strategy 1 favours food. Specialties 0 and 1 add
        // research, 2 adds food, 3 adds materials and 4 adds food and materials. For example,
        // strategy 0 with base pet 5 (specialty 2) gives research 2, food 3 and materials 1.
        int research = this.strategy == 0 ? 2 : 1;
        int food = this.strategy == 1 ? 3 : 1;
        int mats = 1;
        if (petSpecialty == 0 || petSpecialty == 1) { research++; }
        else if (petSpecialty == 2) { food += 2; }
        else if (petSpecialty == 3) { mats += 2; }
        else if (petSpecialty == 4) { food++; mats++; }
        this.research[route] += research;
        int style = -1;
        // One style is granted each time this route's research passes another multiple of 10,
        // cycling through the route's `STYLES` row. For example, research going from 9 to 11
        // grants `STYLES[route][0]` and raises the granted count to 1.
        if (this.research[route] / 10 > stylesGranted[route]) {
            style = STYLES[route][(int) (stylesGranted[route] % STYLES[route].length)];
            stylesGranted[route]++;
        }
        // The receipt combines `origin` with the completed-trip count, so each trip yields a
        // distinct id. A style of -1 means none.
        grants.add(new JSONObject().put("receipt", "journey-" + origin + ":" + completed)
            .put("style", style).put("food", food).put("mats", mats));
        // Node 5 marks trip completion in the journal, after nodes 0 to 4.
        note("旅程完成：收藏進度＋" + research + "，點心×" + food + "、小屋材料×" + mats
            + (style < 0 ? "" : "；獲得「" + WardrobeLedger.NAMES[style] + "」"),
            route, 5, highwater);
    }

    public boolean start(int minutes, long now, long steps, int pet, int petStage, int job, int[] outfit)
            throws JSONException {
        if (!enabled || quiet() || minutes != 15 && minutes != 30 && minutes != 45 && minutes != 60)
            return false;
        // Pending steps are applied first, so the scenery snapshot and route below reflect the
        // state at the moment the session starts.
        observe(steps);
        Session next = new Session();
        next.minutes = minutes;
        next.start = now;
        // A 30-minute walk gives a deadline 1,800,000 ms after `now`.
        next.deadline = now + minutes * 60_000L;
        next.baseSteps = steps;
        next.route = route;
        next.sceneStartProgress = progress;
        next.sceneNextRoute = nextRoute;
        next.sceneEnd = JourneyScenery.at(route, progress);
        next.petMob = pet;
        next.petStage = petStage;
        next.job = job;
        // Cloned so later changes to the caller's array do not alter the saved outfit.
        next.outfit = outfit.clone();
        session = next;
        // Newest first, keeping at most 20 sessions.
        sessions.add(0, next);
        while (sessions.size() > 20) sessions.remove(sessions.size() - 1);
        return true;
    }

    public boolean tick(long now) {
        if (session == null || !session.running() || now < session.deadline) return false;
        // Ends at the deadline rather than `now`, so a late tick still records the scheduled
        // length.
        session.end = session.deadline;
        session.sceneEnd = JourneyScenery.after(session.route, session.sceneStartProgress,
            session.sceneNextRoute, session.observed);
        return true;
    }

    public boolean finish(long now) {
        if (session == null || !session.running()) return false;
        // Clamps the end into [start, deadline]. An early finish keeps `now`, and a clock reading
        // before the start records the start.
        session.end = Math.max(session.start, Math.min(now, session.deadline));
        session.sceneEnd = JourneyScenery.after(session.route, session.sceneStartProgress,
            session.sceneNextRoute, session.observed);
        return true;
    }

    public boolean reconcile(String id, long steps, long now) {
        if (steps < 0) return false;
        for (Session next : sessions) if (next.id.equals(id)) {
            // Rejects readings older than the last one applied to this session, so readings
            // arriving out of order cannot overwrite a newer one.
            if (now < next.readAt) return false;
            next.exactSteps = steps;
            next.readAt = now;
            // Scenery is recomputed from the exact count only for ended sessions that have a start
            // snapshot. A `sceneStartProgress` of -1 means no snapshot.
            if (!next.running() && next.sceneStartProgress >= 0)
                next.sceneEnd = JourneyScenery.after(next.route, next.sceneStartProgress,
                    next.sceneNextRoute, steps);
            return true;
        }
        return false;
    }

    /**
     * Only an ended session can be marked reviewed, which clears `quiet`.
     */
    public void review() { if (session != null && !session.running()) session.reviewed = true; }

    public int nextNode() {
        // Returns the first milestone still ahead, or `TRIP` when none is.
        for (int node : NODES) if (node > progress) return node;
        return (int) TRIP;
    }

    /**
     * The current session is stored by id, with an empty string meaning none, and `decode` relinks
     * it by that id.
     */
    public JSONObject encode() throws JSONException {
        JSONArray e = new JSONArray();
        JSONArray g = new JSONArray();
        JSONArray s = new JSONArray();
        for (JSONObject item : events) e.put(item);
        for (JSONObject item : grants) g.put(item);
        for (Session item : sessions) s.put(item.encode());
        return new JSONObject().put("version", 1).put("origin", origin)
            .put("enabled", enabled).put("highwater", highwater).put("progress", progress)
            .put("completed", completed).put("sequence", sequence).put("route", route)
            .put("strategy", strategy).put("pet", petRoot).put("nextRoute", nextRoute)
            .put("nextStrategy", nextStrategy).put("nextPet", nextPet)
            .put("research", new JSONArray(research)).put("styles", new JSONArray(stylesGranted))
            .put("events", e).put("grants", g).put("sessions", s)
            .put("current", session == null ? "" : session.id);
    }

    public static ExpeditionModel decode(JSONObject json) throws JSONException {
        if (json.getInt("version") != 1) throw new JSONException("Unknown journey version");
        ExpeditionModel model = new ExpeditionModel(json.getLong("highwater"));
        model.origin = json.getString("origin");
        model.enabled = json.getBoolean("enabled");
        model.progress = json.getLong("progress");
        model.completed = json.getLong("completed");
        model.sequence = json.getLong("sequence");
        model.route = json.getInt("route");
        model.strategy = json.getInt("strategy");
        model.petRoot = json.getInt("pet");
        model.nextRoute = json.getInt("nextRoute");
        model.nextStrategy = json.getInt("nextStrategy");
        model.nextPet = json.getInt("nextPet");
        // Enforces the same ranges as `configure` and `observe`. In particular, a saved `progress`
        // must be below `TRIP`.
        if (model.progress < 0 || model.progress >= TRIP || model.completed < 0
            || model.route < 0 || model.route > 2 || model.nextRoute < 0 || model.nextRoute > 2
            || model.strategy < 0 || model.strategy > 1 || model.nextStrategy < 0
            || model.nextStrategy > 1 || model.petRoot < -1 || model.petRoot > 9
            || model.nextPet < -1 || model.nextPet > 9) throw new JSONException("Invalid journey");
        for (int i = 0; i < 3; i++) {
            model.research[i] = json.getJSONArray("research").getLong(i);
            model.stylesGranted[i] = json.getJSONArray("styles").getLong(i);
            // A route can never have more styles granted than its research has reached in
            // multiples of 10.
            if (model.research[i] < 0 || model.stylesGranted[i] < 0
                || model.stylesGranted[i] > model.research[i] / 10)
                throw new JSONException("Invalid collection");
        }
        JSONArray events = json.getJSONArray("events");
        for (int i = 0; i < events.length(); i++)
            model.events.add(events.getJSONObject(i));
        JSONArray grants = json.getJSONArray("grants");
        for (int i = 0; i < grants.length(); i++) model.grants.add(grants.getJSONObject(i));
        JSONArray sessions = json.getJSONArray("sessions");
        String current = json.getString("current");
        for (int i = 0; i < sessions.length(); i++) {
            Session session = Session.decode(sessions.getJSONObject(i));
            model.sessions.add(session);
            if (session.id.equals(current)) model.session = session;
        }
        // A non-empty current id that matches no stored session makes the whole save invalid.
        if (!current.isEmpty() && model.session == null) throw new JSONException("Missing session");
        return model;
    }

    /**
     * Gives an independent deep copy through the JSON round trip. A JSON failure surfaces as an
     * unchecked `IllegalStateException`.
     */
    public ExpeditionModel copy() { try { return decode(encode()); } catch (JSONException e) { throw new IllegalStateException(e); } }
}

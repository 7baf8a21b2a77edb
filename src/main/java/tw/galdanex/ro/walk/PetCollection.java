/*
 * Tracks a walking-pet collection driven by a step total that only moves forward: ten pet slots
 * with per-route training and unlocked stages, a queue of eggs incubated one at a time, and a
 * seeded pseudo-random discovery roll every 2000 steps. advance feeds new steps to
 * advanceInternal, which credits training to the selected pet's route, moves the active egg toward
 * 3000 steps and hatches it, and calls discover at each 2000-step boundary. discover either queues
 * an egg or records a two-egg choice that chooseEgg settles later. Supplies earned while no pet is
 * selected sit in reserve counters until takeReserve moves them on claimStarter or select. encode
 * and decode round-trip the full state as validated JSON, copy uses that round trip, and merge
 * combines two saves by unions and maxima.
 */
package tw.galdanex.ro.walk;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONObject;

public final class PetCollection {
    /**
     * Both tables are indexed by the target stage (1..3) in evolve, so index 0 is never checked;
     * reaching stage 2, for example, needs 100000 training steps on that route and affection of at
     * least 50.
     */
    public static final long[] REQUIRED = { 0, 30000, 100000, 250000 };
    public static final int[] BOND = { 0, 20, 50, 80 };
    /**
     * Four entries, one per biome index 0..3, matching the four rows of PRIMARY and the biome
     * range that decode accepts.
     */
    public static final String[] BIOMES = { "\u8349\u539f\u5c0f\u5f91", "\u5c71\u6797\u6b65\u9053", "\u9f8d\u4e4b\u5c71\u8c37", "\u6e56\u7554\u7da0\u5730" };
    /**
     * Per-biome type indexes that discover treats as the biome's own pool; every type not listed
     * for the current biome forms the other pool.
     */
    private static final int[][] PRIMARY = { { 0, 1, 2 }, { 5, 6, 8 }, { 3, 4 }, { 7 } };
    /**
     * Slot index equals the pet's root type; training[slot][route] accumulates steps and
     * unlocked[slot][route] holds the highest stage reached (0..3) on each of the two routes.
     */
    public final PetModel[] pets = new PetModel[10];
    public final long[][] training = new long[10][2];
    public final int[][] unlocked = new int[10][2];
    public final HashSet<String> jobReceipts = new HashSet<>();
    /**
     * Pending choices are JSON objects with id, a, b, mode and style; chosenEggs keeps every
     * settled id so a choice cannot be applied twice, even after a merge brings it back.
     */
    public final ArrayList<JSONObject> eggChoices = new ArrayList<>();
    public final HashSet<String> chosenEggs = new HashSet<>();
    /**
     * eggReceived counts eggs added per type and eggSeen counts how many were acknowledged;
     * pendingEggs reports the difference.
     */
    public final long[] eggReceived = new long[PetCatalog.COUNT];
    public final long[] eggSeen = new long[PetCatalog.COUNT];
    /**
     * Earned minus spent is the balance held while no pet is selected; both counters only grow,
     * which lets merge take the maximum of each one separately.
     */
    public long reserveFoodEarned, reserveFoodSpent, reserveMatEarned, reserveMatSpent;
    public long pendingHatches;
    public int pendingRoot = -1;
    /**
     * -1 means no training route chosen; the constructor fills every slot with -1.
     */
    public final int[] route = new int[10];
    public final int[] displayRoute = new int[10];
    public final int[] displayStage = new int[10];
    public final boolean[] favorite = new boolean[10];
    public final ArrayList<Egg> eggs = new ArrayList<>();
    public final HashSet<String> resolved = new HashSet<>();
    public final ArrayList<String> events = new ArrayList<>();
    /**
     * highwater is the step total already processed; seed and attempts drive random; serial
     * numbers new egg ids; the fragment balance is earned minus spent.
     */
    public long highwater, seed, attempts, serial, fragmentEarned, fragmentSpent;
    public boolean starterClaimed;
    /**
     * remainder counts steps since the last discovery roll (0..1999); misses counts consecutive
     * failed rolls.
     */
    public int selected = -1, biome, remainder, misses;
    /**
     * Set by each advance overload just before advanceInternal runs, and read only by discover.
     */
    private int traceChance, traceMode;
    public boolean auto = true;
    /**
     * Id of the egg receiving steps; empty when none is active.
     */
    public String incubating = "";

    /**
     * An egg's root is both the type it hatches and the slot it unlocks; steps runs from 0 to
     * 3000, at which point it hatches.
     */
    public static final class Egg {
        public String id; public int root, steps;
        Egg(String id, int root, int steps) { this.id = id; this.root = root; this.steps = steps; }
    }

    /**
     * A negative baseline clamps to 0, and every route starts at -1 so no slot trains until train
     * is called.
     */
    public PetCollection(long baseline, long rng) {
        highwater = Math.max(0, baseline); seed = rng; Arrays.fill(route, -1);
    }

    /**
     * Builds a collection with a fresh random seed; a pet with a species is copied into the slot
     * rootForCare maps it to and selected, and its step baselines are set to the baseline so steps
     * walked before migration are not settled again. A negative species yields an empty collection
     * with nothing selected.
     */
    public static PetCollection migrate(PetModel old, long baseline) {
        PetCollection c = new PetCollection(baseline, new SecureRandom().nextLong());
        if (old.species >= 0) {
            c.selected = PetCatalog.rootForCare(old.species);
            c.pets[c.selected] = old.copy(); c.pets[c.selected].highestSteps = c.pets[c.selected].baseSteps = Math.max(0, baseline);
            c.pets[c.selected].toyMilestones = c.pets[c.selected].foodMilestones = 0;
            c.note("\u6536\u85cf\u529f\u80fd\u5df2\u958b\u555f\uff1b\u540d\u5b57\u3001\u7528\u54c1\u8207\u89aa\u5bc6\u5ea6\u4fdd\u7559\u3002\u57f9\u990a\u8207\u5c0b\u86cb\u5f9e\u672c\u6b21\u66f4\u65b0\u5f8c\u958b\u59cb\u3002");
        }
        return c;
    }

    public PetCollection copy() {
        // The JSON round trip gives a deep copy; any encoding or validation failure surfaces as
        // IllegalStateException.
        try { return decode(encode()); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public int owned() { int n = 0; for (PetModel p : pets) if (p != null) n++; return n; }
    public long fragments() { return Math.max(0, fragmentEarned - fragmentSpent); }
    /**
     * Newest event goes to index 0 and the list is trimmed to 40, the same cap decode applies.
     */
    public void note(String s) { events.add(0, s); while (events.size() > 40) events.remove(events.size() - 1); }
    /**
     * Returns the form for the selected pet's displayed route and stage, or -1 when nothing is
     * selected.
     */
    public int mob() { return selected < 0 ? -1 : PetCatalog.form(selected, displayRoute[selected], displayStage[selected]); }
    public int stage() { return selected < 0 ? 0 : displayStage[selected]; }

    /**
     * Only slots 0..2 qualify and only once; the first starter becomes selected when none is, and
     * takeReserve then hands it the stored supplies.
     */
    public boolean claimStarter(int idx, long now) {
        if (starterClaimed || idx < 0 || idx > 2 || pets[idx] != null) return false;
        unlock(idx, now); starterClaimed = true; if (selected < 0) selected = idx; takeReserve();
        note("\u65b0\u5925\u4f34\u52a0\u5165\uff1a" + PetCatalog.NAMES[idx]); return true;
    }

    /**
     * Alternative closing of the starter claim when all three starters are already owned: grants 5
     * fragments, exactly the price of one exchange.
     */
    public boolean claimFragments() {
        if (starterClaimed || pets[0] == null || pets[1] == null || pets[2] == null) return false;
        fragmentEarned += 5; starterClaimed = true; note("\u4e09\u4f4d\u8d77\u59cb\u5925\u4f34\u5df2\u6536\u85cf\uff0c\u7372\u5f97\u86cb\u6bbc\u788e\u7247 \u00d75\u3002"); return true;
    }

    /**
     * The new pet takes highwater as its step baseline, so steps walked before it was unlocked are
     * not credited to it.
     */
    private void unlock(int idx, long now) { PetModel p = new PetModel(highwater, now); p.adopt(PetCatalog.CARE[idx], PetCatalog.NAMES[idx]); pets[idx] = p; }
    /**
     * Moves the reserve balance onto the selected pet, then sets spent equal to earned so repeated
     * calls add nothing; with food earned 12 and spent 4, the pet gains 8 and spent becomes 12.
     */
    private void takeReserve() {
        if (selected < 0) return;
        pets[selected].food += reserveFoodEarned - reserveFoodSpent;
        pets[selected].materials += reserveMatEarned - reserveMatSpent;
        reserveFoodSpent = reserveFoodEarned; reserveMatSpent = reserveMatEarned;
    }
    public void supplies(int food, int materials) {
        if (selected < 0) { reserveFoodEarned += food; reserveMatEarned += materials; }
        else { pets[selected].food += food; pets[selected].materials += materials; }
    }
    public void jobEgg(int root) { addEgg(root); }
    /**
     * Highest option chooseEgg accepts: mode 0 allows only the two eggs (0 or 1), mode 1 allows
     * 0..3, mode 2 and above allow up to 4.
     */
    public static int traceMax(JSONObject choice) {
        int mode = choice.optInt("mode", 0);
        return mode >= 2 ? 4 : mode == 1 ? 3 : 1;
    }
    /**
     * Options 0 and 1 add egg a or b, option 2 gives 10 food and option 3 gives 6 materials; an
     * unknown or already chosen id, or an option above traceMax, returns false with nothing
     * changed.
     */
    public boolean chooseEgg(String id, int option) {
        if (option < 0 || chosenEggs.contains(id)) return false;
        for (int i = 0; i < eggChoices.size(); i++) {
            JSONObject c = eggChoices.get(i);
            if (!c.optString("id").equals(id)) continue;
            if (option > traceMax(c)) return false;
            if (option < 2) addEgg(c.optInt(option == 0 ? "a" : "b"));
            else if (option == 2) supplies(10, 0);
            else if (option == 3) supplies(0, 6);
            chosenEggs.add(id); eggChoices.remove(i); return true;
        }
        return false;
    }
    /**
     * Switching resets the pet's step baselines to highwater and clears its milestones, so steps
     * walked while another pet was active are not settled for this one.
     */
    public boolean select(int idx) {
        if (idx < 0 || idx >= 10 || pets[idx] == null) return false;
        selected = idx; takeReserve();
        PetModel p = pets[idx]; p.baseSteps = p.highestSteps = highwater;
        p.toyMilestones = p.foodMilestones = 0; return true;
    }
    public boolean train(int route) {
        // The PetCatalog.LEGACY slot can never train or evolve; evolve rejects it too, and advanceInternal gives it no
        // training.
        if (selected < 0 || selected == PetCatalog.LEGACY || route < 0 || route > 1) return false;
        // Only records the route; steps accrue to it in advanceInternal.
        this.route[selected] = route; return true;
    }
    /**
     * Unlocks the next stage on the current route, one stage per call; with unlocked 1, training
     * 120000 and affection 55, target 2 needs 100000 and 50, so it succeeds and the display
     * switches to the new stage.
     */
    public boolean evolve() {
        if (selected < 0 || selected == PetCatalog.LEGACY) return false;
        int r = route[selected]; if (r < 0) return false;
        int target = unlocked[selected][r] + 1;
        if (target > 3 || training[selected][r] < REQUIRED[target] || pets[selected].affection < BOND[target]) return false;
        unlocked[selected][r] = target; displayRoute[selected] = r; displayStage[selected] = target;
        note("\u9032\u5316\u5b8c\u6210\uff1a" + PetCatalog.name(mob())); return true;
    }
    /**
     * Any stage up to the unlocked one on that route may be shown, including stage 0.
     */
    public boolean display(int idx, int route, int stage) {
        if (idx < 0 || idx >= 10 || pets[idx] == null || route < 0 || route > 1 || stage < 0 || stage > unlocked[idx][route]) return false;
        displayRoute[idx] = route; displayStage[idx] = stage; return true;
    }
    public boolean incubate(String id) {
        for (int i = 0; i < eggs.size(); i++) {
            if (eggs.get(i).id.equals(id)) {
                // Moving the egg to the front matters because setAuto and the post-hatch handoff
                // both pick eggs.get(0).
                if (i > 0) eggs.add(0, eggs.remove(i));
                incubating = id; return true;
            }
        }
        return false;
    }
    public Egg activeEgg() { for (Egg e : eggs) if (e.id.equals(incubating)) return e; return null; }
    /**
     * Clearing auto keeps a hatch or a newly found egg from starting incubation on its own.
     */
    public void pauseEgg() { incubating = ""; auto = false; }
    public void setAuto(boolean enabled) { auto = enabled; if (auto && activeEgg() == null && !eggs.isEmpty()) incubating = eggs.get(0).id; }

    // Deterministic non-negative hash of the seed and a counter (SplitMix64 mixing).
    private long random(long n) {
        // Callers use separate counter streams: attempts*3, *3+1 and *3+2 for the find, pool and
        // pick rolls, and attempts*71+7..9 for the trace rolls, so each draw is reproducible from
        // seed and attempts.
        long x = seed + n * 0x9e3779b97f4a7c15L;
        x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
        x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
        // The final unsigned shift clears the sign bit, which keeps the callers' % results
        // non-negative.
        return (x ^ (x >>> 31)) >>> 1;
    }
    private void addEgg(int type) {
        eggReceived[type]++;
        // The id joins the seed in hex with an incremented serial, so ids stay unique per seed and
        // merge can match eggs by id.
        Egg e = new Egg(Long.toHexString(seed) + "-" + (++serial), type, 0);
        eggs.add(e); if (auto && activeEgg() == null) incubating = e.id;
        note("\u767c\u73fe\u5bf5\u7269\u86cb\uff1a" + PetCatalog.NAMES[type]);
    }
    /**
     * Costs 5 fragments for an egg of any valid type.
     */
    public boolean exchange(int type) {
        if (type < 0 || type >= PetCatalog.COUNT || fragments() < 5) return false;
        fragmentSpent += 5; addEgg(type); return true;
    }

    // Runs every 2000 steps: 30% find chance, guaranteed after four misses; 70% of finds come from the biome's own types.
    private void discover() {
        // attempts is incremented first so each roll reads fresh counters.
        attempts++;
        // A roll of 30..99 is a miss unless misses has already reached 4, so the fifth attempt
        // after four misses always finds.
        if (random(attempts * 3) % 100 >= 30 && misses < 4) { misses++; return; }
        misses = 0; boolean primary = random(attempts * 3 + 1) % 100 < 70;
        ArrayList<Integer> pool = new ArrayList<>();
        for (int type = 0; type < PetCatalog.COUNT; type++) {
            // With biome 2 (row {3, 4}) the primary pool is [3, 4] and the other pool holds every
            // remaining type.
            boolean mine = false; for (int p : PRIMARY[biome]) mine = mine || type == p;
            if (mine == primary) pool.add(type);
        }
        int found = pool.get((int) (random(attempts * 3 + 2) % pool.size()));
        // With traceChance percent odds the find becomes a choice instead of an egg; the second
        // type is drawn from 0..7 and shifted past found so the two never match, which decode
        // requires: found 3 with draw 5 gives 6, draw 2 stays 2.
        if (traceChance > 0 && random(attempts * 71 + 7) % 100 < traceChance) {
            int second = (int) (random(attempts * 71 + 8) % 8); if (second >= found) second++;
            try { eggChoices.add(new JSONObject().put("id", Long.toHexString(seed) + ":trace:" + attempts).put("a", found).put("b", second).put("mode", traceMode).put("style", (int)(random(attempts*71+9)%WardrobeLedger.NAMES.length))); }
            catch (Exception e) { throw new IllegalStateException(e); }
            note("\u8ffd\u8e64\u767c\u73fe\u5169\u7a2e\u86cb\u7684\u7dda\u7d22\uff0c\u8acb\u5230\u8077\u696d\u9801\u9078\u64c7\u3002");
        } else addEgg(found);
    }

    /**
     * Each overload sets the trace settings for this call only; out-of-range values throw before
     * any state changes, and the plain overload clears them.
     */
    public void advance(long total, long now, int traceChance) {
        if (traceChance < 0 || traceChance > 100) throw new IllegalArgumentException();
        this.traceChance = traceChance; traceMode = 0; advanceInternal(total, now);
    }
    public void advance(long total, long now, int traceChance, int traceMode) {
        if (traceMode < 0 || traceMode > 2 || traceChance < 0 || traceChance > 100) throw new IllegalArgumentException();
        this.traceChance = traceChance; this.traceMode = traceMode; advanceInternal(total, now);
    }
    public void advance(long total, long now) {
        traceChance = traceMode = 0;
        advanceInternal(total, now);
    }
    /**
     * Totals at or below highwater are ignored, so a repeated or lower total never counts twice.
     */
    private void advanceInternal(long total, long now) {
        if (total <= highwater) return;
        long delta = total - highwater;
        // Training gets the whole delta at once, while egg and discovery progress are chunked
        // below.
        if (selected >= 0 && route[selected] >= 0 && selected != PetCatalog.LEGACY) training[selected][route[selected]] += delta;
        if (selected >= 0) { pets[selected].settleSteps(total); pets[selected].settleTime(now); }
        while (delta > 0) {
            Egg egg = activeEgg();
            // Each chunk ends at the next 2000-step boundary or when the active egg reaches 3000,
            // whichever comes first; with remainder 1500, egg at 2800 and delta 1000, the chunks
            // are 200 (hatch), 300 (discovery roll, if the next egg has at least 300 to go), then
            // 500.
            long part = Math.min(delta, 2000 - remainder);
            if (egg != null) part = Math.min(part, 3000 - egg.steps);
            delta -= part; highwater += part; remainder += part; if (egg != null) egg.steps += part;
            if (egg != null && egg.steps == 3000) {
                // Recording the id in resolved keeps a merge with an older save from re-adding the
                // hatched egg.
                pendingHatches++; pendingRoot = egg.root; resolved.add(egg.id); eggs.remove(egg); incubating = "";
                // A new type unlocks its slot without selecting it; a duplicate yields one
                // fragment instead.
                if (pets[egg.root] == null) { unlock(egg.root, now); note("\u5b75\u5316\u6210\u529f\uff1a" + PetCatalog.NAMES[egg.root] + "\u52a0\u5165\u6536\u85cf\uff0c\u5c1a\u672a\u66f4\u63db\u51fa\u6230\u5925\u4f34\u3002"); }
                else { fragmentEarned++; note("\u518d\u6b21\u9047\u898b" + PetCatalog.NAMES[egg.root] + "\uff0c\u86cb\u6bbc\u788e\u7247 \u00d71\u3002"); }
                if (auto && !eggs.isEmpty()) incubating = eggs.get(0).id;
            }
            // The roll runs after the egg update, so an egg found here can become active
            // immediately through addEgg.
            if (remainder == 2000) { remainder = 0; discover(); }
        }
    }

    public long[] pendingEggs() {
        long[] out = new long[PetCatalog.COUNT];
        for (int i = 0; i < PetCatalog.COUNT; i++) out[i] = eggReceived[i] - eggSeen[i];
        return out;
    }
    /**
     * Rejects a wrong length or any negative value before changing anything; each count is clamped
     * to eggReceived and never lowered: with received 5 and seen 2, passing 9 gives 5 and passing
     * 1 keeps 2.
     */
    public boolean acknowledgeEggs(long[] seen) {
        if (seen == null || seen.length != PetCatalog.COUNT) return false;
        for (long value : seen) if (value < 0) return false;
        for (int i = 0; i < PetCatalog.COUNT; i++) eggSeen[i] = Math.max(eggSeen[i], Math.min(eggReceived[i], seen[i]));
        return true;
    }
    /**
     * Sets are written through TreeSet for stable ordering; pets always has 10 entries, with null
     * care for empty slots.
     */
    public JSONObject encode() throws Exception {
        JSONObject root = new JSONObject().put("jobReceipts", new org.json.JSONArray(new TreeSet<>(jobReceipts))).put("eggChoices", new org.json.JSONArray(eggChoices)).put("chosenEggs", new org.json.JSONArray(new TreeSet<>(chosenEggs))).put("reserveFoodEarned", reserveFoodEarned).put("reserveFoodSpent", reserveFoodSpent).put("reserveMatEarned", reserveMatEarned).put("reserveMatSpent", reserveMatSpent).put("version", 1).put("eggReceived", new org.json.JSONArray(eggReceived)).put("eggSeen", new org.json.JSONArray(eggSeen)).put("pendingHatches", pendingHatches).put("pendingRoot", pendingRoot)
            .put("highwater", highwater).put("seed", seed).put("attempts", attempts).put("serial", serial)
            .put("fragmentEarned", fragmentEarned).put("fragmentSpent", fragmentSpent).put("selected", selected)
            .put("biome", biome).put("remainder", remainder).put("misses", misses).put("auto", auto)
            .put("starterClaimed", starterClaimed).put("incubating", incubating);
        org.json.JSONArray petItems = new org.json.JSONArray();
        for (int i = 0; i < 10; i++) petItems.put(new JSONObject().put("care", pets[i] == null ? JSONObject.NULL : PetStore.encode(pets[i]))
                .put("training", new org.json.JSONArray(training[i])).put("unlocked", new org.json.JSONArray(unlocked[i]))
                .put("route", route[i]).put("displayRoute", displayRoute[i]).put("displayStage", displayStage[i]).put("favorite", favorite[i]));
        root.put("pets", petItems);
        org.json.JSONArray eggItems = new org.json.JSONArray();
        for (Egg e : eggs) eggItems.put(new JSONObject().put("id", e.id).put("root", e.root).put("steps", e.steps));
        return root.put("eggs", eggItems).put("resolved", new org.json.JSONArray(new TreeSet<>(resolved))).put("events", new org.json.JSONArray(events));
    }
    private static void require(boolean ok) { if (!ok) throw new IllegalArgumentException("Invalid collection"); }
    /**
     * Fields older saves may lack are read with defaults, core fields are mandatory, and every
     * invariant is checked with require, which throws IllegalArgumentException.
     */
    public static PetCollection decode(JSONObject root) throws Exception {
        require(root.getInt("version") == 1);
        PetCollection c = new PetCollection(root.getLong("highwater"), root.getLong("seed"));
        org.json.JSONArray receipts=root.optJSONArray("jobReceipts");
        if(receipts!=null) for(int i=0;i<receipts.length();i++)c.jobReceipts.add(receipts.getString(i));
        org.json.JSONArray choices=root.optJSONArray("chosenEggs");
        if(choices!=null) for(int i=0;i<choices.length();i++)c.chosenEggs.add(choices.getString(i));
        org.json.JSONArray pendingChoices=root.optJSONArray("eggChoices");
        // A pending choice needs two distinct valid types and an id not already chosen; style is
        // required only in mode 2.
        if(pendingChoices!=null)for(int i=0;i<pendingChoices.length();i++){JSONObject o=pendingChoices.getJSONObject(i);int a=o.getInt("a"),b=o.getInt("b");require(a>=0&&a<PetCatalog.COUNT&&b>=0&&b<PetCatalog.COUNT&&a!=b&&!c.chosenEggs.contains(o.getString("id")));
            require(o.optInt("mode",0)>=0&&o.optInt("mode",0)<=2&&(o.optInt("mode",0)<2||(o.getInt("style")>=0&&o.getInt("style")<WardrobeLedger.NAMES.length)));c.eggChoices.add(o);}
        c.reserveFoodEarned=root.optLong("reserveFoodEarned",0);c.reserveFoodSpent=root.optLong("reserveFoodSpent",0);c.reserveMatEarned=root.optLong("reserveMatEarned",0);c.reserveMatSpent=root.optLong("reserveMatSpent",0);
        require(c.reserveFoodEarned>=c.reserveFoodSpent&&c.reserveFoodSpent>=0&&c.reserveMatEarned>=c.reserveMatSpent&&c.reserveMatSpent>=0);
        org.json.JSONArray eggReceivedJson=root.optJSONArray("eggReceived"),eggSeenJson=root.optJSONArray("eggSeen");require((eggReceivedJson==null&&eggSeenJson==null)||(eggReceivedJson!=null&&eggSeenJson!=null&&eggReceivedJson.length()==PetCatalog.COUNT&&eggSeenJson.length()==PetCatalog.COUNT));
        if(eggReceivedJson!=null)for(int i=0;i<PetCatalog.COUNT;i++){c.eggReceived[i]=eggReceivedJson.getLong(i);c.eggSeen[i]=eggSeenJson.getLong(i);require(c.eggReceived[i]>=c.eggSeen[i]&&c.eggSeen[i]>=0);}
        c.pendingHatches=root.optLong("pendingHatches",0);c.pendingRoot=root.optInt("pendingRoot",-1);require(c.pendingHatches>=0&&c.pendingRoot>=-1&&c.pendingRoot<PetCatalog.COUNT&&(c.pendingHatches==0||c.pendingRoot>=0));
        c.attempts = root.getLong("attempts"); c.serial = root.getLong("serial"); c.fragmentEarned = root.getLong("fragmentEarned"); c.fragmentSpent = root.getLong("fragmentSpent"); c.selected = root.getInt("selected"); c.biome = root.getInt("biome"); c.remainder = root.getInt("remainder"); c.misses = root.getInt("misses"); c.auto = root.getBoolean("auto"); c.starterClaimed = root.getBoolean("starterClaimed"); c.incubating = root.getString("incubating");
        require(c.attempts >= 0 && c.serial >= 0 && c.fragmentEarned >= c.fragmentSpent && c.fragmentSpent >= 0 && c.selected >= -1 && c.selected < 10 && c.biome >= 0 && c.biome < 4 && c.remainder >= 0 && c.remainder < 2000 && c.misses >= 0 && c.misses < 5);
        org.json.JSONArray petItems = root.getJSONArray("pets"); require(petItems.length() == 10);
        for (int i = 0; i < 10; i++) {
            JSONObject item = petItems.getJSONObject(i);
            // A stored pet must map back to the slot it occupies.
            if (!item.isNull("care")) { c.pets[i] = PetStore.decode(item.getJSONObject("care")); require(PetCatalog.rootForCare(c.pets[i].species) == i); }
            c.route[i] = item.getInt("route"); c.displayRoute[i] = item.getInt("displayRoute"); c.displayStage[i] = item.getInt("displayStage"); c.favorite[i] = item.getBoolean("favorite");
            require(c.route[i] >= -1 && c.route[i] <= 1 && c.displayRoute[i] >= 0 && c.displayRoute[i] <= 1);
            for (int r = 0; r < 2; r++) {
                c.training[i][r] = item.getJSONArray("training").getLong(r); c.unlocked[i][r] = item.getJSONArray("unlocked").getInt(r);
                require(c.training[i][r] >= 0 && c.unlocked[i][r] >= 0 && c.unlocked[i][r] <= 3);
            }
            require(c.displayStage[i] >= 0 && c.displayStage[i] <= c.unlocked[i][c.displayRoute[i]]);
        }
        require(c.selected == -1 || c.pets[c.selected] != null);
        org.json.JSONArray resolvedIds = root.getJSONArray("resolved");
        for (int i = 0; i < resolvedIds.length(); i++) c.resolved.add(resolvedIds.getString(i));
        org.json.JSONArray eggItems = root.getJSONArray("eggs");
        HashSet<String>ids=new HashSet<>();for (int i = 0; i < eggItems.length(); i++) {
            JSONObject item = eggItems.getJSONObject(i); Egg egg = new Egg(item.getString("id"), item.getInt("root"), item.getInt("steps"));
            // Queued eggs must have unique ids, not be resolved and be below 3000 steps, since
            // hatched eggs are removed.
            require(egg.root >= 0 && egg.root < PetCatalog.COUNT && egg.steps >= 0 && egg.steps < 3000 && ids.add(egg.id) && !c.resolved.contains(egg.id)); c.eggs.add(egg);
        }
        // incubating must name a queued egg; events beyond 40 are dropped.
        require(c.incubating.isEmpty() || c.activeEgg() != null); org.json.JSONArray items = root.getJSONArray("events");
        for (int i = 0; i < Math.min(40, items.length()); i++) c.events.add(items.getString(i));
        return c;
    }
    public void merge(PetCollection other, long current) {
        ReceiptWatermarks.union(jobReceipts,other.jobReceipts);chosenEggs.addAll(other.chosenEggs);
        // A choice is added only when its id is neither pending nor chosen on either side;
        // afterwards any pending choice chosen by the other side is dropped.
        for(JSONObject candidate:other.eggChoices)if(!eggChoices.stream().anyMatch(c->c.optString("id").equals(candidate.optString("id")))&&!chosenEggs.contains(candidate.optString("id")))eggChoices.add(candidate);
        eggChoices.removeIf(c->chosenEggs.contains(c.optString("id")));reserveFoodEarned=Math.max(reserveFoodEarned,other.reserveFoodEarned);reserveFoodSpent=Math.max(reserveFoodSpent,other.reserveFoodSpent);reserveMatEarned=Math.max(reserveMatEarned,other.reserveMatEarned);reserveMatSpent=Math.max(reserveMatSpent,other.reserveMatSpent);
        for(int i=0;i<PetCatalog.COUNT;i++){eggReceived[i]=Math.max(eggReceived[i],other.eggReceived[i]);eggSeen[i]=Math.max(eggSeen[i],other.eggSeen[i]);}
        for (int i = 0; i < 10; i++) {
            // Missing pets are copied in; for pets present on both sides only affection is
            // combined, while training, unlocked and favorite merge for every slot.
            if (pets[i] == null && other.pets[i] != null) pets[i] = other.pets[i].copy();
            else if (pets[i] != null && other.pets[i] != null) pets[i].affection = Math.max(pets[i].affection, other.pets[i].affection);
            for (int r = 0; r < 2; r++) { training[i][r] = Math.max(training[i][r], other.training[i][r]); unlocked[i][r] = Math.max(unlocked[i][r], other.unlocked[i][r]); }
            favorite[i] |= other.favorite[i];
        }
        // When this side has made no discovery attempts or eggs and owns as many pets, for example
        // a fresh start, it adopts the other's whole active state, seed included.
        boolean sameActive = owned()==other.owned()&&attempts==0&&serial==0;
        if (sameActive) {
            seed = other.seed; attempts = other.attempts; serial = other.serial; remainder = other.remainder; misses = other.misses;
            selected = other.selected; biome = other.biome; auto = other.auto; pendingHatches = other.pendingHatches; pendingRoot = other.pendingRoot; incubating = other.incubating;
            for (int i = 0; i < 10; i++) { route[i] = other.route[i]; displayRoute[i] = other.displayRoute[i]; displayStage[i] = other.displayStage[i]; }
        } else if (seed == other.seed && other.attempts > attempts) {
            attempts = other.attempts; remainder = other.remainder; misses = other.misses;
        }
        if (seed == other.seed) {
            if(attempts==other.attempts)remainder=Math.max(remainder,other.remainder);
            serial = Math.max(serial, other.serial);
        }
        resolved.addAll(other.resolved);
        for (Egg egg : other.eggs) {
            Egg known = null;
            for (Egg existing : eggs) if (existing.id.equals(egg.id)) known = existing;
            if (known == null) eggs.add(new Egg(egg.id, egg.root, egg.steps)); else known.steps = Math.max(known.steps, egg.steps);
        }
        // Drops eggs hatched on either side.
        eggs.removeIf(egg -> resolved.contains(egg.id));
        fragmentEarned = Math.max(fragmentEarned, other.fragmentEarned); fragmentSpent = Math.max(fragmentSpent, other.fragmentSpent);
        starterClaimed|=other.starterClaimed;
        if (selected < 0) selected = other.selected;
        // highwater becomes the current total and every pet's step baselines reset, so steps
        // already settled on either side are not counted again.
        highwater = Math.max(0, current);
        for (PetModel pet : pets) if (pet != null) { pet.baseSteps = pet.highestSteps = highwater; pet.toyMilestones = pet.foodMilestones = 0; pet.lastCareAt = System.currentTimeMillis(); }
        if (activeEgg() == null) incubating = "";
        // Clears a dangling incubating id, then lets auto pick the front egg.
        if (auto && incubating.isEmpty() && !eggs.isEmpty()) incubating = eggs.get(0).id;
        note("\u6536\u85cf\u5df2\u5408\u4f75\uff1b\u5df2\u5b75\u5316\u7684\u86cb\u8207\u5df2\u7d50\u7b97\u6b65\u6578\u4e0d\u6703\u91cd\u8907\u9818\u53d6\u3002");
    }
}

/*
 * Keeps the pet collection and the active pet in one private SharedPreferences file and loads,
 * migrates, backs up and restores them. Every change follows the same path: copy the collection,
 * change the copy, then pass it to commit, which writes both keys in one synchronous edit and
 * swaps the copy in only if the write succeeds. The synchronized methods share the collection, the
 * model and the error latch. Once error is non-empty, commit refuses, so no later change is
 * written over the stored data.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PetStore {
    /**
     * Preference file name; it holds the key "state" for the active pet and the key "collection"
     * for the whole collection.
     */
    public static final String FILE = "pet_companion_v1";
    /**
     * After a load or commit with a pet selected, this is the same object as the selected slot in
     * collection, not a separate pet.
     */
    public PetModel model;
    private PetCollection collection;
    private final SharedPreferences prefs;
    /**
     * Time of the last act call that passed the 800 ms throttle.
     */
    private long lastAttemptAt;
    /**
     * Non-empty means stored data could not be read or written; commit then returns false for
     * every change.
     */
    public String error = "";

    public PetStore(Context context, long steps) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE,
                Context.MODE_PRIVATE);
        try {
            // Without a stored "state" key, a fresh pet starts from the current step total.
            PetModel old = prefs.contains("state") ? decode(new JSONObject(prefs.getString("state", "")))
                    : new PetModel(steps, System.currentTimeMillis());
            // Without a stored collection, it is built from the single legacy pet, so older
            // installs keep that pet.
            collection = prefs.contains("collection") ? PetCollection.decode(new JSONObject(
                    prefs.getString("collection", ""))) : PetCollection.migrate(old, steps);
            model = collection.selected >= 0 ? collection.pets[collection.selected] : old;
            // Writes the migrated collection at once, so the next launch reads it directly instead
            // of migrating again.
            if (!prefs.contains("collection")) save(model);
        } catch (Exception e) {
            error = "寵物存檔暫時無法讀取，請保留APP資料；健行與RO同步仍可使用。";
            model = new PetModel(steps, System.currentTimeMillis());
            collection = new PetCollection(steps, 1L);
        }
    }

    public synchronized PetCollection collection() { return collection.copy(); }
    public synchronized int displayMob() { return collection.mob(); }
    public synchronized int displayStage() { return collection.stage(); }
    public synchronized PetModel snapshot() { return model.copy(); }
    public synchronized int traceCount() { return collection.eggChoices.size(); }

    /**
     * Version 2 backups hold the active pet under "care" and the collection under "collection".
     */
    public synchronized org.json.JSONObject backup() throws Exception {
        return new org.json.JSONObject().put("version", 2)
            .put("care", encode(model)).put("collection", collection.encode());
    }

    /**
     * Only checks that decoding succeeds and discards the results. Version 1 is a bare pet object,
     * version 2 needs both parts, and any other version throws.
     */
    static void validateBackup(org.json.JSONObject json) throws Exception {
        if (json.getInt("version") == 1) { decode(json); return; }
        if (json.getInt("version") != 2) throw new IllegalArgumentException();
        decode(json.getJSONObject("care")); PetCollection.decode(json.getJSONObject("collection"));
    }

    /**
     * Returns false on invalid input without setting error; a failed write still sets it through
     * commit.
     */
    public synchronized boolean restore(org.json.JSONObject json, long highwater) {
        if (!error.isEmpty()) return false;
        try {
            validateBackup(json); PetCollection next = collection.copy();
            // The step highwater never moves backwards: with a stored highwater of 5000 and a
            // passed value of 3000, locked is 5000.
            long locked = Math.max(collection.highwater, Math.max(0L, highwater));
            if (json.getInt("version") == 2) next.merge(PetCollection.decode(
                    json.getJSONObject("collection")), locked);
            else {
                PetModel old = decode(json);
                // A species of -1 means no pet, so there is nothing to place.
                if (old.species >= 0) {
                    int root = PetCatalog.rootForCare(old.species);
                    // If the pet's root slot is already taken, the old backup only adds affection,
                    // taking the higher of the two values.
                    if (next.pets[root] == null) next.pets[root] = old;
                    else next.pets[root].affection = Math.max(next.pets[root].affection, old.affection);
                    if (next.selected < 0) next.selected = root;
                }
                next.highwater = Math.max(0L, locked);
                // For a version 1 restore, every pet is rebased to the locked highwater, its
                // milestones are cleared and its care times are set to now, so steps and time from
                // before the backup do not count again.
                for (PetModel pet : next.pets) if (pet != null) {
                    pet.baseSteps = pet.highestSteps = next.highwater;
                    pet.toyMilestones = pet.foodMilestones = 0L;
                    pet.lastCareAt = pet.lastBondAt = System.currentTimeMillis();
                }
            }
            return commit(next);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Uses the synchronous commit() so its result can be checked; the in-memory state changes only
     * after the disk write succeeds. With no pet selected, a copy of the current model is stored
     * as "state".
     */
    private boolean commit(PetCollection next) {
        if (!error.isEmpty()) return false;
        try {
            PetModel active = next.selected < 0 ? model.copy() : next.pets[next.selected];
            if (!prefs.edit().putString("state", encode(active).toString())
                .putString("collection", next.encode().toString()).commit())
                throw new IllegalStateException();
            collection = next; model = active; return true;
        } catch (Exception e) {
            error = "寵物進度暫時無法儲存；健行與RO同步仍可使用。"; return false;
        }
    }

    private boolean save(PetModel next) {
        PetCollection copy = collection.copy();
        // With no selection, the edited pet becomes model directly, and commit then writes a copy
        // of it as "state".
        if (copy.selected >= 0) copy.pets[copy.selected] = next; else model = next;
        return commit(copy);
    }

    public synchronized boolean adopt(int species, String name) {
        if (!error.isEmpty()) return false; int root = PetCatalog.rootForCare(species);
        PetCollection next = collection.copy();
        // claimStarter decides whether this root can be claimed; when it refuses, nothing is
        // written.
        if (!next.claimStarter(root, System.currentTimeMillis())) return false;
        next.pets[root].name = PetModel.limitName(name); return commit(next);
    }
    public synchronized boolean chooseJobEgg(String sessionId, int rank) {
        PetCollection n = collection.copy(); return n.chooseEgg(sessionId, rank) && commit(n);
    }
    /**
     * Applies every tick to one copy and commits once. Any failed check returns false and discards
     * the copy, so a timeline is applied completely or not at all. A receipt already covered by
     * the watermarks returns true with no change, so repeated deliveries are harmless. Missing
     * required tick fields throw to the caller.
     */
    public synchronized boolean applyJobTimeline(String receiptId, org.json.JSONArray ticks, int petSlot,
            int trainingKind) throws Exception {
        if (!error.isEmpty()) return false;
        if (ReceiptWatermarks.seen(collection.jobReceipts, receiptId)) return true;
        PetCollection n = collection.copy(); long now = System.currentTimeMillis();
        for (int i = 0; i < ticks.length(); i++) {
            org.json.JSONObject t = ticks.getJSONObject(i);
            n.advance(t.getLong("at"), now, t.getInt("chance"), t.optInt("traceMode", 0));
            String traceId = t.optString("traceId", "");
            if (!traceId.isEmpty() && !n.chosenEggs.contains(traceId) && !n.chooseEgg(traceId,
                    t.getInt("traceChoice"))) return false;
            // A tick with a petTarget and positive affection gives its food to that pet instead of
            // the shared supplies.
            if (t.has("petTarget") && t.optInt("affection", 0) > 0) {
                int target = t.getInt("petTarget");
                if (target < 0 || target >= 10 || n.pets[target] == null) return false;
                n.pets[target].food += t.optInt("food", 0);
            } else n.supplies(t.optInt("food", 0), t.optInt("mats", 0));
            int egg = t.optInt("egg", -1); if (egg >= 0) n.jobEgg(egg);
            long bonus = t.optLong("bonus", 0);
            // trainingKind is 0 or 1, so 1 - trainingKind picks the other column: for kind 0 the
            // bonus goes to column 0 and the alternate to column 1.
            if (bonus > 0L && petSlot >= 0 && petSlot < 9 && trainingKind >= 0
                    && trainingKind < 2 && n.pets[petSlot] != null)
                n.training[petSlot][trainingKind] += bonus;
            long alt = t.optLong("alternate", 0);
            if (alt > 0L && petSlot >= 0 && petSlot < 9 && trainingKind >= 0
                    && trainingKind < 2 && n.pets[petSlot] != null)
                n.training[petSlot][1 - trainingKind] += alt;
            // The affection target defaults to petSlot. Affection is capped: 9950 plus 100 gives
            // 10000.
            int target = t.optInt("petTarget", petSlot);
            int affection = t.optInt("affection", 0);
            if (affection > 0 && target >= 0 && target < 10 && n.pets[target] != null)
                n.pets[target].affection = Math.min(10000, n.pets[target].affection
                    + affection);
        }
        // The receipt is recorded in the same copy that is committed, so it counts as seen only if
        // its effects were saved.
        ReceiptWatermarks.record(n.jobReceipts, receiptId); return commit(n);
    }

    /**
     * Shares the jobReceipts watermarks with job timelines and rejects negative amounts.
     */
    public synchronized boolean applyExpedition(String receiptId, int food, int materials) {
        if (!error.isEmpty() || food < 0 || materials < 0) return false;
        if (ReceiptWatermarks.seen(collection.jobReceipts, receiptId)) return true;
        PetCollection next = collection.copy();
        next.supplies(food, materials); ReceiptWatermarks.record(next.jobReceipts, receiptId);
        return commit(next);
    }

    public synchronized boolean acknowledgeEggs(long[] hatches) {
        PetCollection n = collection.copy(); return n.acknowledgeEggs(hatches) && commit(n); }
    public synchronized boolean acknowledgeHatches() {
        // Clears pending hatches without any check.
        PetCollection n = collection.copy(); n.pendingHatches = 0; n.pendingRoot = -1; return commit(n); }
    public synchronized boolean claimFragments() {
        PetCollection n = collection.copy(); return n.claimFragments() && commit(n); }
    public synchronized boolean select(int root) {
        PetCollection n = collection.copy(); return n.select(root) && commit(n); }
    public synchronized boolean train(int route) {
        PetCollection n = collection.copy(); return n.train(route) && commit(n); }
    public synchronized boolean evolve() {
        PetCollection n = collection.copy(); return n.evolve() && commit(n); }
    public synchronized boolean display(int slot, int route, int stage) {
        PetCollection n = collection.copy(); return n.display(slot, route, stage) && commit(n); }
    /**
     * Toggles the favorite flag for slots 0 to 9.
     */
    public synchronized boolean favorite(int slot) { if (slot < 0 || slot >= 10) return false;
        PetCollection n = collection.copy(); n.favorite[slot] = !n.favorite[slot]; return commit(n); }
    public synchronized boolean biome(int biome) { if (biome < 0 || biome > 3) return false;
        PetCollection n = collection.copy(); n.biome = biome; return commit(n); }
    public synchronized boolean incubate(String traceId) {
        PetCollection n = collection.copy(); return n.incubate(traceId) && commit(n); }
    public synchronized boolean autoEgg(boolean enabled) {
        PetCollection n = collection.copy(); n.setAuto(enabled); return commit(n); }
    public synchronized boolean pauseEgg() {
        PetCollection n = collection.copy(); n.pauseEgg(); return commit(n); }
    public synchronized boolean exchange(int root) {
        PetCollection n = collection.copy(); return n.exchange(root) && commit(n); }
    /**
     * A new step total above the highwater advances the whole collection. Otherwise time is
     * settled on the active pet, and it is saved only when lastCareAt changed, which avoids a
     * write on every call. The commit result is ignored here.
     */
    public synchronized void observeSteps(long total) {
        if (!error.isEmpty()) return; long now = System.currentTimeMillis();
        if (total > collection.highwater) { PetCollection n = collection.copy();
            n.advance(total, now); commit(n); return; }
        PetModel next = model.copy(); next.settleTime(now); if (next.lastCareAt != model.lastCareAt) save(next);
    }

    public synchronized PetModel.Reaction act(int action) {
        long now = System.currentTimeMillis();
        if (!error.isEmpty()) return new PetModel.Reaction(PetModel.IDLE, error, false);
        // Throttle example: with calls at 1000 and 1500 ms, the second is refused and the stored
        // time stays 1000, so a call at 1800 ms is accepted.
        if (now - lastAttemptAt < 800L) return new PetModel.Reaction(PetModel.IDLE, "慢慢來，牠還在回應你。", false);
        lastAttemptAt = now;
        PetModel next = model.copy(); PetModel.Reaction out = next.act(action, now);
        // A failed save returns an idle reaction carrying the error message instead of the
        // action's reaction.
        return save(next) ? out : new PetModel.Reaction(PetModel.IDLE, error, false);
    }

    public synchronized boolean rename(String name) {
        if (!error.isEmpty()) return false; PetModel next = model.copy();
        String limited = PetModel.limitName(name);
        // A name that is empty after limiting is rejected.
        if (limited.isEmpty()) return false;
        next.name = limited; return save(next);
    }

    public synchronized boolean setRoom(int room) {
        if (!error.isEmpty()) return false; PetModel next = model.copy();
        return next.setRoom(room) && save(next); }

    public synchronized boolean selectToy(int slot) {
        if (!error.isEmpty()) return false; PetModel next = model.copy();
        return next.selectToy(slot) && save(next); }

    /**
     * Writes the version 1 pet format; decode reads the same fields back.
     */
    static JSONObject encode(PetModel m) throws Exception {
        return new JSONObject().put("version", 1).put("species", m.species)
            .put("name", m.name).put("fullness", m.fullness).put("mood", m.mood)
            .put("cleanliness", m.cleanliness).put("energy", m.energy)
            .put("affection", m.affection).put("room", m.room)
            .put("toys", m.toys).put("activeToy", m.activeToy).put("food", m.food)
            .put("materials", m.materials)
            .put("baseSteps", m.baseSteps).put("highestSteps", m.highestSteps)
            .put("foodMilestones", m.foodMilestones).put("toyMilestones", m.toyMilestones)
            .put("lastCareAt", m.lastCareAt).put("lastBondAt", m.lastBondAt)
            .put("interactionCount", m.interactionCount).put("sleeping", m.sleeping);
    }

    /**
     * Rejects out-of-range data rather than clamping it: mood, fullness, cleanliness and energy
     * must be 0 to 100, affection 0 to 10000, room 0 to 2, and highestSteps must be at least
     * baseSteps. Missing toy fields default to 1 and 0.
     */
    static PetModel decode(JSONObject o) throws Exception {
        if (o.getInt("version") != 1) throw new IllegalArgumentException();
        PetModel m = new PetModel(o.getLong("baseSteps"), o.getLong("lastCareAt"));
        m.species = o.getInt("species"); if (m.species < -1 || m.species >= PetModel.SPECIES.length)
            throw new IllegalArgumentException();
        m.name = o.getString("name"); m.fullness = percent(o.getInt("fullness"));
        m.mood = percent(o.getInt("mood")); m.cleanliness = percent(o.getInt("cleanliness"));
        m.energy = percent(o.getInt("energy")); m.affection = o.getInt("affection");
        m.room = o.getInt("room"); m.toys = o.optInt("toys", 1); m.activeToy = o.optInt("activeToy", 0);
        // toys is a two-bit mask and the active toy's bit must be set: toys 3 with activeToy 1
        // passes, while toys 2 with activeToy 0 is rejected.
        if (m.toys < 1 || m.toys > 3 || m.activeToy < 0 || m.activeToy > 1
            || (m.toys >> m.activeToy & 1) == 0) throw new IllegalArgumentException();
        m.food = o.getLong("food"); m.materials = o.getLong("materials");
        m.highestSteps = o.getLong("highestSteps"); m.foodMilestones = o.getLong("foodMilestones");
        m.toyMilestones = o.getLong("toyMilestones"); m.lastBondAt = o.getLong("lastBondAt");
        m.interactionCount = o.getLong("interactionCount"); m.sleeping = o.getBoolean("sleeping");
        if (m.affection < 0 || m.affection > 10000 || m.room < 0 || m.room > 2
            || m.food < 0 || m.materials < 0 || m.baseSteps < 0 || m.highestSteps < m.baseSteps
            || m.foodMilestones < 0 || m.toyMilestones < 0) throw new IllegalArgumentException();
        return m;
    }

    private static int percent(int value) {
        if (value < 0 || value > 100) throw new IllegalArgumentException();
        return value;
    }
}

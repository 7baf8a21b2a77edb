/*
 * Keeps a short history of adventure records in SharedPreferences, measured against a baseline
 * snapshot of step, reward and wardrobe counters. leave() always stores a fresh baseline, and
 * resume() creates one only if none exists and then marks a report as pending. update() with
 * active set turns the pending steps into a new or extended record. It then refreshes the record's
 * costume deltas and confirms the record once server-accepted steps reach its end. After
 * confirming, it computes the coin and loot deltas and takes a new baseline. Any exception sets
 * error, after which resume, leave and update do nothing for the life of the object.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdventureReports {
    public static final class Record {
        public long start, end, at, coins;
        public boolean confirmed;
        public long[] loot = new long[9];
        public long[] costumes = new long[WardrobeLedger.NAMES.length];
        /**
         * The baseline snapshot in force when the record began; all costume, coin and loot deltas
         * are computed against it.
         */
        public JSONObject base;
        /**
         * Counts 20-step boundaries crossed; start 15 and end 45 give 45/20 - 15/20 = 2 - 0 = 2
         * rounds.
         */
        public long rounds() { return Math.max(0, end / 20 - start / 20); }
        public long steps() { return Math.max(0, end - start); }
        public int newStyles() { int count = 0; for (long value : costumes) if (value > 0) count++; return count; }
    }

    private final SharedPreferences prefs;
    /**
     * Set by resume() and cleared by the first update() called with active set, so the steps
     * walked while away are counted once per resume.
     */
    private boolean waiting;
    private JSONObject away;
    public final ArrayList<Record> history = new ArrayList<>();
    public String error;

    public AdventureReports(Context context) {
        prefs = context.getSharedPreferences("adventure_reports_v1", Context.MODE_PRIVATE); error = "";
        try {
            // Any parse failure here, including a missing field in decode, fills error and so
            // disables this object.
            String stored = prefs.getString("away", ""); if (!stored.isEmpty()) away = new JSONObject(stored);
            JSONArray array = new JSONArray(prefs.getString("history", "[]"));
            for (int i = 0; i < array.length(); i++) history.add(decode(array.getJSONObject(i)));
        } catch (Exception ignored) { error = "冒險報告暫時無法讀取，計步與同步仍可使用。"; }
    }

    private JSONObject snapshot(WalkStore store, WardrobeStore wardrobe) throws Exception {
        // The counters are read while holding the store's monitor.
        synchronized (store) {
            JSONArray loot = new JSONArray(), styles = new JSONArray();
            for (long value : store.projected("confirmedEarned")) loot.put(value);
            for (int i = 0; i < wardrobe.counts.length; i++) styles.put(wardrobe.earnedCount(i));
            return new JSONObject().put("steps", store.ledger.steps).put("accepted", store.preferences.getLong("acceptedSteps", 0))
                    .put("rewardSteps", store.preferences.getLong("rewardSteps", 0)).put("at", System.currentTimeMillis())
                    .put("loot", loot).put("styles", styles);
        }
    }

    public synchronized void resume(WalkStore store, WardrobeStore wardrobe) {
        if (!error.isEmpty()) return;
        // An existing baseline is kept, so a resume that follows leave() still measures from the
        // moment of leaving.
        try { if (away == null) away = snapshot(store, wardrobe); waiting = true; }
        catch (Exception ignored) { error = "冒險報告暫時無法整理，其他功能仍可使用。"; }
    }

    public synchronized void leave(WalkStore store, WardrobeStore wardrobe) {
        if (!error.isEmpty()) return;
        // Each leave replaces the baseline and writes it straight away.
        try { away = snapshot(store, wardrobe); persist(); }
        catch (Exception ignored) { error = "冒險報告暫時無法儲存，其他功能仍可使用。"; }
    }

    /**
     * The newest record is always at index 0.
     */
    public synchronized Record latest() { return history.isEmpty() ? null : history.get(0); }

    public synchronized boolean update(WalkStore store, WardrobeStore wardrobe, boolean active) {
        if (!error.isEmpty()) return false;
        try {
        // A confirmed record is finished, so new steps start a fresh record instead of extending
        // it.
        Record record = latest(); if (record != null && record.confirmed) record = null;
        boolean changed = false, settled = false;
        if (waiting && active) {
            // With no baseline, from equals local, so no steps are counted and no record is
            // created.
            waiting = false; long local = store.ledger.steps, from = away == null ? local : away.optLong("steps", local);
            if (local > from) {
                // New records go to the front, and the oldest are dropped so that at most 8
                // remain.
                if (record == null) { record = new Record(); record.base = away; record.start = from; history.add(0, record); while (history.size() > 8) history.remove(history.size() - 1); }
                // end only ever grows, even if the step counter goes lower.
                record.end = Math.max(record.end, local); record.at = System.currentTimeMillis(); changed = true;
            }
        }
        if (record != null) {
            JSONObject base = record.base; JSONArray stylesBefore = base.optJSONArray("styles");
            // Costume deltas are recomputed on every call as earned count minus baseline, never
            // below zero.
            for (int i = 0; i < WardrobeLedger.NAMES.length; i++) record.costumes[i] = Math.max(0, wardrobe.earnedCount(i) - (stylesBefore == null ? 0 : stylesBefore.optLong(i)));
            long accepted = store.preferences.getLong("acceptedSteps", 0);
            // The record is confirmed only once the accepted step count has caught up with its
            // last step.
            if (accepted >= record.end) {
                record.end = Math.max(record.end, accepted); record.confirmed = true;
                // Each total is halved to whole tens before subtracting; with a baseline of 1234
                // and a current value of 1567, coins = 156 - 123 = 33.
                record.coins = Math.max(0, store.preferences.getLong("rewardSteps", 0) / 10 - base.optLong("rewardSteps") / 10);
                JSONArray lootBefore = base.optJSONArray("loot");
                JSONObject total = RewardItems.object(store.preferences.getString("confirmedEarned", "{}"));
                // The current totals are keyed by RewardItems.IDS, while the baseline loot is
                // stored by slot index 0..8.
                for (int i = 0; i < 9; i++) record.loot[i] = Math.max(0, total.optLong(String.valueOf(RewardItems.IDS[i])) - (lootBefore == null ? 0 : lootBefore.optLong(i)));
                record.at = System.currentTimeMillis(); changed = true; settled = true;
            }
        }
        // A new baseline after settling keeps the next record from counting these rewards again.
        if (settled) away = snapshot(store, wardrobe);
        if (changed) persist();
        return settled;
        } catch (Exception ignored) { error = "冒險報告暫時無法整理，計步與同步仍可使用。"; return false; }
    }

    private static JSONObject encode(Record record) throws Exception {
        JSONArray loot = new JSONArray(), styles = new JSONArray();
        for (long value : record.loot) loot.put(value); for (long value : record.costumes) styles.put(value);
        return new JSONObject().put("start", record.start).put("end", record.end).put("at", record.at).put("coins", record.coins)
                .put("confirmed", record.confirmed).put("loot", loot).put("styles", styles).put("base", record.base);
    }

    private static Record decode(JSONObject object) throws Exception {
        // getLong, getBoolean and the other get methods throw on a missing key, so one damaged
        // entry makes the whole history fail to load.
        Record record = new Record(); record.start = object.getLong("start"); record.end = object.getLong("end"); record.at = object.getLong("at");
        record.coins = object.getLong("coins"); record.confirmed = object.getBoolean("confirmed"); record.base = object.getJSONObject("base");
        for (int i = 0; i < 9; i++) record.loot[i] = object.getJSONArray("loot").optLong(i);
        for (int i = 0; i < WardrobeLedger.NAMES.length; i++) record.costumes[i] = object.getJSONArray("styles").optLong(i);
        return record;
    }

    private void persist() throws Exception {
        JSONArray array = new JSONArray(); for (Record record : history) array.put(encode(record));
        // commit writes synchronously, and a failed write throws so that the caller records an
        // error.
        if (!prefs.edit().putString("history", array.toString()).putString("away", away == null ? "" : away.toString()).commit()) throw new IllegalStateException();
    }
}

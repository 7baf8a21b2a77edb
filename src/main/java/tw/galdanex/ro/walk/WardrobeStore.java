/*
 * Keeps a wardrobe of per-item counts, three equipped slots and job accounting (per-item spent
 * totals plus a receipt set) in SharedPreferences, together with a cycle cursor that moves forward
 * as time passes. The constructor loads three preference keys. Each mutator snapshots what it
 * changes, edits memory, calls save() to commit all three keys in one edit, and restores the
 * snapshot if the commit fails. Once error is non-empty, from a load or save failure, the mutators
 * refuse to act. Public methods synchronize on the instance, so settlement, equips, jobs and
 * restores run one at a time.
 */
package tw.galdanex.ro.walk;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WardrobeStore {
    private final WalkStore store;
    private final SharedPreferences prefs;
    /**
     * Comes from the device string's hash, so the same device string gives the same rolls; the int
     * hash is widened to long before the multiply.
     */
    private final long seed;
    private final HashSet<String> jobReceipts = new HashSet<>();
    /**
     * The first cycle not yet settled; preview compares it with now / 20.
     */
    private long next;
    /**
     * How many of each item jobs have consumed; added to counts, it gives earnedCount.
     */
    private final long[] spent = new long[WardrobeLedger.NAMES.length];

    public final long[] counts = new long[WardrobeLedger.NAMES.length];
    public final int[] equipped = {-1, -1, -1};
    public String lastPickup = "";
    public String error = "";

    public WardrobeStore(WalkStore walkStore) {
        store = walkStore;
        prefs = walkStore.preferences;
        seed = prefs.getString("device", "").hashCode() * 85621649L;
        // With no stored cursor, the cursor starts at WardrobeLedger.firstCycle of the ledger's
        // steps.
        next = prefs.getLong("closetNextCycleV1", WardrobeLedger.firstCycle(walkStore.ledger.steps));
        try {
            JSONObject accounting = new JSONObject(prefs.getString("closetJobsV1", "{}"));
            JSONArray sp = accounting.optJSONArray("spent");
            JSONArray receipts = accounting.optJSONArray("receipts");
            if (sp != null) {
                for (int i = 0; i < spent.length; i++) {
                    // A negative stored value becomes zero, and a missing index reads as zero.
                    spent[i] = Math.max(0L, sp.optLong(i, 0L));
                }
            }
            if (receipts != null) {
                for (int i = 0; i < receipts.length(); i++) {
                    jobReceipts.add(receipts.getString(i));
                }
            }
            JSONObject closet = new JSONObject(prefs.getString("closetV1", "{}"));
            JSONArray c = closet.optJSONArray("counts");
            JSONArray e = closet.optJSONArray("equipped");
            for (int i = 0; i < counts.length; i++) {
                counts[i] = c == null ? 0 : Math.max(0, c.optLong(i));
            }
            for (int slot = 0; slot < 3; slot++) {
                int value = e == null ? -1 : e.optInt(slot, -1);
                // A saved equip is kept only if it is still wearable in that slot with the loaded
                // counts; otherwise the slot is emptied.
                equipped[slot] = WardrobeLedger.wearable(value, slot, counts) ? value : -1;
            }
        } catch (Exception exception) {
            error = "衣櫥資料無法讀取，請保留APP資料並聯絡管理員。";
        }
        // On first run this persists the computed starting cursor, so later loads read it back
        // instead of deriving it again.
        if (!prefs.contains("closetNextCycleV1") && error.isEmpty()) {
            save();
        }
    }

    /**
     * Returns the latest item index from settlement, or -1 when nothing new was picked up or
     * storage is in error. The counts array is cloned first because settle receives the live
     * array, so its effects can be undone if the save fails. A save is attempted only when the
     * cursor moved.
     */
    public synchronized int collectThrough(long now) {
        if (!store.storageError.isEmpty() || !error.isEmpty()) {
            return -1;
        }
        long nextBefore = next;
        long[] before = counts.clone();
        WardrobeLedger.Settlement result = WardrobeLedger.settle(seed, next, now, counts);
        next = result.next;
        if (nextBefore != next && !save()) {
            next = nextBefore;
            System.arraycopy(before, 0, counts, 0, counts.length);
            return -1;
        }
        if (result.latest >= 0) {
            lastPickup = WardrobeLedger.NAMES[result.latest];
        }
        return result.latest;
    }

    /**
     * Has no side effects. For example, now = 1000 gives cycle 50; with next = 51 the result is
     * -1, otherwise the roll for cycle 50 is returned.
     */
    public synchronized int preview(long now) {
        long nowCycle = now / 20L;
        return nowCycle < next ? -1 : WardrobeLedger.roll(seed, nowCycle);
    }

    public synchronized boolean equip(int item) {
        // Only an owned item can be equipped, and SLOTS decides which of the three slots it
        // replaces.
        if (!error.isEmpty() || item < 0 || item >= counts.length || counts[item] <= 0) {
            return false;
        }
        int slot = WardrobeLedger.SLOTS[item];
        int before = equipped[slot];
        equipped[slot] = item;
        if (save()) {
            return true;
        }
        equipped[slot] = before;
        return false;
    }

    public synchronized boolean equipAll(int[] requested) {
        if (!error.isEmpty() || requested == null || requested.length != 3) {
            return false;
        }
        // Every slot is checked before any change, so a rejected request leaves the equips
        // untouched; -1 empties a slot.
        for (int slot = 0; slot < 3; slot++) {
            if (requested[slot] != -1 && !WardrobeLedger.wearable(requested[slot], slot, counts)) {
                return false;
            }
        }
        int[] before = equipped.clone();
        System.arraycopy(requested, 0, equipped, 0, 3);
        if (!save()) {
            System.arraycopy(before, 0, equipped, 0, 3);
            return false;
        }
        return true;
    }

    public synchronized void clear() {
        if (!error.isEmpty()) {
            return;
        }
        int[] before = equipped.clone();
        for (int slot = 0; slot < 3; slot++) {
            equipped[slot] = -1;
        }
        if (!save()) {
            System.arraycopy(before, 0, equipped, 0, 3);
        }
    }

    /**
     * Has no bounds check, so an item index outside the counts array throws.
     */
    public synchronized long earnedCount(int item) {
        return counts[item] + spent[item];
    }

    public synchronized int discovered() {
        int total = 0;
        for (long count : counts) {
            if (count > 0) {
                total++;
            }
        }
        return total;
    }

    /**
     * Has the shape restore reads; the cycle cursor is not included.
     */
    public synchronized JSONObject backup() throws Exception {
        JSONArray c = new JSONArray();
        JSONArray e = new JSONArray();
        for (long count : counts) {
            c.put(count);
        }
        for (int item : equipped) {
            e.put(item);
        }
        return new JSONObject().put("counts", c).put("equipped", e)
                .put("jobAccounting", accounting());
    }

    public synchronized boolean applyJob(String receipt, int spend, int earn) {
        if (!error.isEmpty()) {
            return false;
        }
        // Receipts make jobs idempotent: a receipt already seen returns true with no change.
        if (ReceiptWatermarks.seen(jobReceipts, receipt)) {
            return true;
        }
        if (spend >= counts.length || spend < -1 || earn >= counts.length || earn < -1) {
            return false;
        }
        // A spend needs at least two copies, so one always remains. For example, counts 2 and
        // spent 0 become 1 and 1, and earnedCount stays 2.
        if (spend >= 0 && counts[spend] < 2) {
            return false;
        }
        long[] beforeCounts = counts.clone();
        long[] beforeSpent = spent.clone();
        if (spend >= 0) {
            counts[spend]--;
            spent[spend]++;
        }
        if (earn >= 0) {
            counts[earn]++;
        }
        HashSet<String> beforeReceipts = new HashSet<>(jobReceipts);
        ReceiptWatermarks.record(jobReceipts, receipt);
        if (!save()) {
            System.arraycopy(beforeCounts, 0, counts, 0, counts.length);
            System.arraycopy(beforeSpent, 0, spent, 0, spent.length);
            jobReceipts.clear();
            jobReceipts.addAll(beforeReceipts);
            return false;
        }
        return true;
    }

    private JSONObject accounting() throws Exception {
        // The TreeSet sorts the receipts, so the stored JSON has a stable order.
        return new JSONObject().put("spent", new JSONArray(spent))
                .put("receipts", new JSONArray(new TreeSet<>(jobReceipts)));
    }

    /**
     * Merges the snapshot instead of replacing state: receipts are unioned, and for each item the
     * larger earned total and the larger spent total win. For example, local counts 3 and spent 1
     * (earned 4) against snapshot counts 1 and spent 4 (earned 5) give earned 5, spent 4 and
     * counts 1. Items beyond the snapshot's counts length keep their values.
     */
    public synchronized boolean restore(JSONObject snapshot) {
        if (!error.isEmpty()) {
            return false;
        }
        long[] beforeCounts = counts.clone();
        long[] beforeSpent = spent.clone();
        HashSet<String> beforeReceipts = new HashSet<>(jobReceipts);
        int[] beforeEquipped = equipped.clone();
        try {
            JSONObject accounting = snapshot.optJSONObject("jobAccounting");
            JSONArray sp = accounting == null ? null : accounting.optJSONArray("spent");
            JSONArray receipts = accounting == null ? null : accounting.optJSONArray("receipts");
            // Receipts are added before the snapshot is validated, which is why a failure must
            // restore jobReceipts.
            if (receipts != null) {
                for (int i = 0; i < receipts.length(); i++) {
                    jobReceipts.add(receipts.getString(i));
                }
            }
            JSONArray c = snapshot.getJSONArray("counts");
            JSONArray e = snapshot.getJSONArray("equipped");
            if (c.length() > counts.length || e.length() != 3) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < c.length(); i++) {
                long value = c.getLong(i);
                long snapshotSpent = sp == null ? 0 : sp.optLong(i, 0);
                if (value < 0 || snapshotSpent < 0) {
                    throw new IllegalArgumentException();
                }
                long earned = Math.max(counts[i] + spent[i], value + snapshotSpent);
                spent[i] = Math.max(spent[i], snapshotSpent);
                counts[i] = Math.max(0, earned - spent[i]);
            }
            for (int slot = 0; slot < 3; slot++) {
                int item = e.getInt(slot);
                // An equip that is not wearable after the merge falls back to that slot's previous
                // value instead of failing the restore.
                equipped[slot] = item == -1
                        || WardrobeLedger.wearable(item, slot, counts) ? item : beforeEquipped[slot];
            }
            if (save()) {
                return true;
            }
        } catch (Exception ignored) {
            // Apply all-or-nothing below.
        }
        // Reached on any parse or validation exception or on a failed save.
        System.arraycopy(beforeCounts, 0, counts, 0, counts.length);
        System.arraycopy(beforeSpent, 0, spent, 0, spent.length);
        jobReceipts.clear();
        jobReceipts.addAll(beforeReceipts);
        System.arraycopy(beforeEquipped, 0, equipped, 0, 3);
        return false;
    }

    private boolean save() {
        try {
            JSONObject closet = new JSONObject();
            JSONArray c = new JSONArray();
            JSONArray e = new JSONArray();
            for (long count : counts) {
                c.put(count);
            }
            for (int item : equipped) {
                e.put(item);
            }
            closet.put("counts", c).put("equipped", e);
            // A single commit writes the cursor, the closet and the accounting together and
            // reports success synchronously. A failure sets error, which blocks later mutations on
            // this instance.
            boolean saved = prefs.edit().putLong("closetNextCycleV1", next)
                    .putString("closetV1", closet.toString())
                    .putString("closetJobsV1", accounting().toString())
                    .commit();
            if (!saved) {
                error = "衣櫥儲存失敗，請保留APP資料並檢查空間。";
            }
            return saved;
        } catch (Exception exception) {
            error = "衣櫥儲存失敗，請保留APP資料。";
            return false;
        }
    }
}

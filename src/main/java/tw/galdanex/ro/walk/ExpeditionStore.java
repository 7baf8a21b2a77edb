/*
 * Keeps the expedition state as JSON in private `SharedPreferences` under the key "state". Each
 * change is applied to a copy of the model and swapped in only after a synchronous commit
 * succeeds. A non-empty `error`, set when loading or saving fails, makes `commit` refuse every
 * later write, which leaves the stored data as it was. `settle` passes queued trip grants to the
 * pet and wardrobe stores one at a time.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class ExpeditionStore {
    public static final String FILE = "walk_expedition_v1";
    private final SharedPreferences p;
    private ExpeditionModel model;
    public String error = "";

    public ExpeditionStore(Context context, long steps) {
        p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        try {
            model = p.contains("state") ? ExpeditionModel.decode(
                new JSONObject(p.getString("state", ""))) : new ExpeditionModel(steps);
        } catch (Exception e) {
            error = "旅程存檔暫時無法讀取，請保留 APP 資料。";
            model = new ExpeditionModel(steps);
        }
    }

    public synchronized ExpeditionModel snapshot() { return model.copy(); }
    public synchronized boolean quiet() { return model.quiet(); }

    public synchronized JSONObject backup() throws Exception {
        if (!error.isEmpty()) throw new IllegalStateException(error);
        return JourneyBackup.pack(model, System.currentTimeMillis());
    }

    public synchronized boolean restore(JSONObject pack, long steps) {
        // A null pack counts as nothing to restore.
        if (pack == null) return true;
        try {
            // A failed save can be retried from the stored state
            if (error.startsWith("旅程暫時無法儲存")) {
                model = p.contains("state") ? ExpeditionModel.decode(
                    new JSONObject(p.getString("state", ""))) : model;
                error = "";
            }
            return commit(JourneyBackup.merge(model, pack, steps));
        } catch (Exception e) { return false; }
    }

    private boolean commit(ExpeditionModel next) {
        // The model is replaced only after `commit()` returns true, so a failed write leaves the
        // in-memory state unchanged.
        if (!error.isEmpty()) return false;
        try {
            if (!p.edit().putString("state", next.encode().toString()).commit())
                throw new IllegalStateException();
            model = next;
            return true;
        } catch (Exception e) {
            error = "旅程暫時無法儲存，請檢查手機空間；既有步數仍保留。";
            return false;
        }
    }

    public synchronized boolean observe(long steps, long now) {
        if (!error.isEmpty()) return false;
        // Skips the write when there are no new steps and no running session has passed its
        // deadline.
        if (steps <= model.highwater && (model.session == null || !model.session.running()
                || now < model.session.deadline)) return true;
        try {
            ExpeditionModel n = model.copy();
            // The tick runs before the steps are observed, so steps arriving after the deadline
            // are not credited to the session that just ended.
            n.tick(now);
            n.observe(steps);
            return commit(n);
        } catch (Exception e) { error = "旅程尚未整理完成，請保留 APP 資料。"; return false; }
    }

    public synchronized boolean configure(int route, int strategy, int pet, long steps) {
        if (!error.isEmpty()) return false;
        try {
            ExpeditionModel n = model.copy();
            n.observe(steps);
            n.configure(route, strategy, pet, steps);
            return commit(n);
        } catch (Exception e) { return false; }
    }

    public synchronized boolean start(int minutes, long now, long steps, int pet, int petStage, int job,
        int[] outfit) {
        try {
            ExpeditionModel n = model.copy();
            return n.start(minutes, now, steps, pet, petStage, job, outfit) && commit(n);
        } catch (Exception e) { return false; }
    }

    public synchronized boolean finish(long now) {
        ExpeditionModel n = model.copy();
        return n.finish(now) && commit(n);
    }

    public synchronized boolean reconcile(String id, long steps, long now) {
        ExpeditionModel n = model.copy();
        return n.reconcile(id, steps, now) && commit(n);
    }

    public synchronized boolean review() {
        ExpeditionModel n = model.copy();
        n.review();
        return commit(n);
    }

    public synchronized boolean settle(WardrobeStore wardrobe, PetStore pets) {
        if (!error.isEmpty() || pets == null || wardrobe == null) return false;
        try {
            // Hand out pending grants one by one, dropping each only after it is applied
            while (!model.grants.isEmpty()) {
                JSONObject grant = model.grants.get(0);
                String id = grant.getString("receipt");
                if (!pets.applyExpedition(id, grant.getInt("food"), grant.getInt("mats"))
                        || !wardrobe.applyJob(id, -1, grant.getInt("style"))) return false;
                ExpeditionModel n = model.copy();
                n.grants.remove(0);
                if (!commit(n)) return false;
            }
            return true;
        } catch (Exception e) {
            error = "旅程收穫已保留，稍後重新整理。";
            return false;
        }
    }
}

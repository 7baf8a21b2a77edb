/*
 * Process-wide store for the "walk" preferences and the WalkLedger kept as JSON under "ledger".
 * The constructor runs one-time migrations guarded by boolean flags, then loads the ledger, tops
 * up reward draws and saves it back. Failures set storageError instead of throwing, so callers
 * check that string. projected, coveredSteps and remainingPlan combine the ledger with a
 * "dropPlan" JSON, and snapshot builds the payload with device id, steps and health days.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WalkStore {
    public final SharedPreferences preferences;
    public final WalkLedger ledger = new WalkLedger();
    public long liveBase;
    public long liveStart;
    public long liveDetected;
    /**
     * Empty means no error; each failure replaces it with a user-facing message, and nothing shown
     * clears it.
     */
    public String storageError = "";
    private static WalkStore instance;

    private WalkStore(Context context) {
        preferences = context.getSharedPreferences("walk", Context.MODE_PRIVATE);
        if (!preferences.contains("device")) {
            // commit() writes synchronously, so the id exists before the next read.
            preferences.edit().putString("device", UUID.randomUUID().toString()).commit();
        }
        if (!preferences.getBoolean("externalSyncAddressV1", false)) {
            String address = preferences.getString("endpoint", "");
            // The flag is set only when the endpoint is rewritten, so any other value is rechecked
            // on each start.
            if (address.isEmpty() || address.equals("http://192.168.1.103:18839")) {
                preferences.edit().putString("endpoint", "https://walk.example")
                        .putBoolean("externalSyncAddressV1", true).commit();
            }
        }
        if (!preferences.getBoolean("productionEnvironmentV1", false)) {
            String[] obsolete = new String[]{
                    "token", "accountId", "paired", "dropPlan", "confirmedStock",
                    "confirmedEarned", "acceptedSteps", "walletCoins", "rewardSteps",
                    "enrolledAt", "guaranteeProgress", "qualifiedTodaySteps",
                    "buffToday", "buffTomorrow", "rewardV2", "lastSync", "healthDayWindow"
            };
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : obsolete) {
                editor.remove(key);
            }
            // If this commit fails the constructor returns early, so the ledger keeps its defaults
            // and is neither loaded nor saved.
            if (!editor.putString("device", UUID.randomUUID().toString())
                    .putString("endpoint", "https://walk.example")
                    .putBoolean("productionEnvironmentV1", true).commit()) {
                storageError = "無法儲存帳號設定，請確認手機有足夠空間。";
                return;
            }
        }
        try {
            JSONObject saved = new JSONObject(preferences.getString("ledger", "{}"));
            // Missing keys fall back to WalkLedger's own initial values.
            ledger.steps = saved.optLong("steps");
            ledger.red = saved.optLong("red");
            ledger.blue = saved.optLong("blue");
            ledger.jelly = saved.optLong("jelly");
            ledger.lastSensor = saved.optLong("sensor", -1);
            ledger.boot = saved.optLong("boot", -1);
            ledger.rng = saved.optLong("rng", 85621649L);
            ledger.healthStart = saved.optLong("healthStart", -1);
            ledger.healthHighWater = saved.optLong("healthHighWater");
            // Data saved without rewardDraws counts one draw per reward held, so ensureRewards
            // draws only those still due: steps 50 with 3 rewards draws 2 more.
            ledger.rewardDraws = saved.optLong("rewardDraws", ledger.red + ledger.blue + ledger.jelly);
            ledger.ensureRewards();
            // Writes the loaded and topped-up ledger back in the current format.
            save();
        } catch (Exception ex) {
            // The JSONObject constructor throws before any field is set, so a bad string leaves
            // defaults and is not overwritten.
            storageError = "本機進度無法讀取，請保留資料並聯絡管理員。";
        }
    }

    public static synchronized WalkStore get(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding an Activity.
            instance = new WalkStore(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void save() {
        try {
            JSONObject value = new JSONObject();
            value.put("steps", ledger.steps);
            value.put("red", ledger.red);
            value.put("blue", ledger.blue);
            value.put("jelly", ledger.jelly);
            value.put("sensor", ledger.lastSensor);
            value.put("boot", ledger.boot);
            value.put("rng", ledger.rng);
            value.put("healthStart", ledger.healthStart);
            value.put("healthHighWater", ledger.healthHighWater);
            value.put("rewardDraws", ledger.rewardDraws);
            // commit() returns false when the write fails.
            if (!preferences.edit().putString("ledger", value.toString()).commit()) {
                storageError = "儲存空間不足，請暫停健行並保留APP。";
            }
        } catch (Exception ex) {
            storageError = "進度儲存失敗，請暫停健行。";
        }
    }

    public synchronized long[] projected(String stock) {
        long[] counts = RewardItems.counts(RewardItems.object(preferences.getString(stock, "{}")));
        JSONObject plan = RewardItems.object(preferences.getString("dropPlan", "{}"));
        JSONArray events = plan.optJSONArray("events");
        // Without a stored value the window below is empty, since accepted equals steps.
        long accepted = preferences.getLong("acceptedSteps", ledger.steps);
        if (events != null) {
            for (int index = 0; index < events.length(); index++) {
                JSONArray event = events.optJSONArray(index);
                if (event == null) {
                    continue;
                }
                // An event is [step, itemId]; it counts only in the window (accepted, steps]: with
                // accepted 100 and steps 130, 120 counts but 100 does not.
                long at = event.optLong(0);
                if (at > accepted && at <= ledger.steps) {
                    int item = event.optInt(1);
                    // The item id is compared with every slot and counts in each one that matches.
                    for (int slot = 0; slot < RewardItems.IDS.length; slot++) {
                        if (RewardItems.IDS[slot] == item) {
                            counts[slot]++;
                        }
                    }
                }
            }
        }
        return counts;
    }

    public synchronized long coveredSteps() {
        JSONObject plan = RewardItems.object(preferences.getString("dropPlan", "{}"));
        // The larger of accepted and plan "through", capped at steps: steps 500, accepted 400,
        // through 450 gives 450; through 600 gives 500.
        return Math.min(ledger.steps, Math.max(
                preferences.getLong("acceptedSteps", ledger.steps), plan.optLong("through")));
    }

    public synchronized long remainingPlan() {
        JSONObject plan = RewardItems.object(preferences.getString("dropPlan", "{}"));
        // Negative once steps pass "through"; without a plan it is minus the steps.
        return plan.optLong("through") - ledger.steps;
    }

    public synchronized JSONObject snapshot() throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("deviceId", preferences.getString("device", ""));
        payload.put("steps", ledger.steps);
        JSONArray days = new JSONArray();
        // Each day key with a non-empty value adds one entry, using its matching count key.
        String[] keys = new String[]{"healthTodayDay", "healthYesterdayDay"};
        for (String key : keys) {
            String day = preferences.getString(key, "");
            if (!day.isEmpty()) {
                JSONObject entry = new JSONObject();
                entry.put("day", day);
                entry.put("steps", preferences.getLong(key.equals("healthTodayDay") ? "healthToday" : "healthYesterday", 0));
                days.put(entry);
            }
        }
        payload.put("days", days);
        payload.put("dayWindow", preferences.getLong("healthDayWindow", 0));
        return payload;
    }
}

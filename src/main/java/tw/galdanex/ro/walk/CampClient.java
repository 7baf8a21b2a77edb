/*
 * Talks to the community service with JSON POSTs and keeps each successful response as the cached
 * state for the current account. action builds the request, sends it, checks and stores the reply,
 * then calls settle, which checks the reward grants, hands them to the pet store and moves forward
 * a stored cursor that the next request sends back. message holds the latest status text for the
 * UI. action and settle are synchronized on the instance, so a request and grant settling never
 * interleave.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampClient {
    private final Context c;
    private final WalkStore core;
    private final PetStore pet;
    /**
     * Volatile so a UI thread sees the status written by the thread that ran the request.
     */
    public volatile String message = "尚未連線";

    public CampClient(Context c, WalkStore core, PetStore pet) {
        this.c = c;
        this.core = core;
        this.pet = pet;
    }

    /**
     * The file name includes the account id (0 when none is stored), so each account keeps its own
     * cached state, cursor and enabled flag.
     */
    private SharedPreferences prefs() {
        return c.getSharedPreferences("walk_community_v1_" + core.preferences.getLong("accountId", 0L), Context.MODE_PRIVATE);
    }

    /**
     * True only when the device is paired and at least one action has been stored with enabled
     * set.
     */
    public boolean enabled() {
        return core.preferences.getBoolean("paired", false)
                && prefs().getBoolean("enabled", false);
    }

    /**
     * Gives an empty object when the cached JSON is missing or cannot be parsed, never null.
     */
    public JSONObject snapshot() {
        try { return new JSONObject(prefs().getString("state", "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Returns the pet of the first borrowed, active loan whose end, stored in seconds and turned
     * into milliseconds (ends 100 becomes 100000), is still in the future; null when unpaired or
     * none match.
     */
    public JSONObject support() {
        if (!core.preferences.getBoolean("paired", false)) return null;
        JSONArray loans = snapshot().optJSONArray("loans");
        if (loans != null) for (int i = 0; i < loans.length(); i++) {
            JSONObject loan = loans.optJSONObject(i);
            if (loan != null && loan.optBoolean("borrowed")
                    && loan.optString("state").equals("active")
                    && loan.optLong("ends") * 1000L > System.currentTimeMillis())
                return loan.optJSONObject("pet");
        }
        return null;
    }

    public synchronized JSONObject action(String action, JSONObject extra) throws Exception {
        if (!core.preferences.getBoolean("paired", false))
            throw new IOException("請先綁定帳號並建立旅伴名片。");
        // A non-null extra is changed in place, so the caller's object also gains the action,
        // deviceId and grantCursor keys.
        JSONObject request = extra == null ? new JSONObject() : extra;
        request.put("action", action)
                .put("deviceId", core.preferences.getString("device", ""))
                .put("grantCursor", prefs().getLong("cursor", 0L));
        // These four actions also send the current step count, read while holding the lock on
        // core.
        if (action.equals("borrow") || action.equals("outing_create")
                || action.equals("outing_join") || action.equals("outing_begin")) {
            synchronized (core) { request.put("floor", core.ledger.steps); }
        }
        String base = SyncClient.validateBase(core.preferences.getString(
                "endpoint", "https://sync.example"));
        HttpURLConnection connection = (HttpURLConnection) new URL(
                base + "/v5/community").openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            // Redirects are not followed; a redirect status is treated like any other non-OK reply
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "GaldanexWalk/1.4.0 (Android; community)");
            connection.setRequestProperty("Authorization", "Bearer "
                    + core.preferences.getString("token", ""));
            byte[] payload = request.toString().getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(payload); }
            int status = connection.getResponseCode();
            // A 404 gets its own message before any body is read.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) throw new IOException("營地與結伴服務尚未開放；原小隊遠征可照常使用。");
            // Non-OK replies are read from the error stream, which can be null; that case gets its
            // own message.
            InputStream input = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("營地服務暫時無法連線。");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = input) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Caps the body at 512 KiB (524288 bytes), checked before each chunk is
                    // written so the buffer never grows past it.
                    if (bytes.size() + n > 512 * 1024)
                        throw new IOException("營地資料過大，請更新 APP。");
                    bytes.write(buffer, 0, n);
                }
            }
            // The body is parsed even for errors, so a reply that is not JSON fails here and its
            // parser message becomes the status.
            JSONObject response = new JSONObject(bytes.toString("UTF-8"));
            if (status != HttpURLConnection.HTTP_OK) throw new IOException(error(response.optString("error")));
            if (response.optInt("version") != 1 || response.optInt("community") != 1)
                throw new IOException("營地服務版本不符。");
            // The response is committed before settle runs, so the cached state is kept even if
            // settling fails, while the stored cursor only moves once settle completes.
            if (!prefs().edit().putString("state", response.toString())
                    .putLong("updated", System.currentTimeMillis()).putBoolean("enabled", true)
                    .commit()) throw new IOException("成果已留在伺服器，手機暫時無法儲存。");
            settle(response);
            // moreGrants means the server held back some grants, so the message asks the user to
            // refresh again.
            message = response.optBoolean("moreGrants")
                    ? "成果已更新，還有先前回饋，請再更新一次。" : "營地成果已更新";
            return response;
        } catch (Exception failure) {
            // Every failure leaves a status text, the exception's message or a fallback, and is
            // then rethrown to the caller.
            message = failure.getMessage() == null
                    ? "連線暫時中斷，上次成果仍保留。" : failure.getMessage();
            throw failure;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * With no grants array the cursor stays as it is; a non-empty list with no pet store is
     * refused outright.
     */
    public synchronized void settle(JSONObject response) throws Exception {
        JSONArray grants = response.optJSONArray("grants");
        if (grants == null) return;
        if (pet == null && !grants.toString().equals("[]"))
            throw new IOException("寵物用品尚未準備完成，回饋已保留。");
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            String receipt = grant.getString("receipt");
            String kind = grant.getString("kind");
            int food = grant.getInt("food"), mats = grant.getInt("mats");
            // A support grant must be exactly 1 food and 0 mats, and an outing grant 0 food and 1
            // mats; the receipt must read community-, the kind, 24 lowercase hex digits, a dash
            // and a number.
            if (!((kind.equals("support") && food == 1 && mats == 0)
                    || (kind.equals("outing") && food == 0 && mats == 1))
                    || !receipt.matches("community-" + kind + "-[0-9a-f]{24}-[0-9]+"))
                throw new IOException("友情回饋格式不符，已保留收據。");
            // If the pet store reports false, settling stops before the cursor is touched.
            if (!pet.applyExpedition(receipt, food, mats))
                throw new IOException("友情回饋尚未存入，請稍後再更新。");
        }
        // A missing grantCursor reads as -1 and throws; max keeps the cursor from moving back,
        // e.g. stored 12 and received 9 stays 12.
        long cursor = response.optLong("grantCursor", -1L);
        if (cursor < 0 || !prefs().edit().putLong("cursor", Math.max(cursor,
                prefs().getLong("cursor", 0L))).commit())
            throw new IOException(cursor < 0
                    ? "友情回饋收據不完整。" : "友情回饋已存入，紀錄將於下次更新補齊。");
    }

    /**
     * Maps community error codes to user messages; any other code goes to SocialClient.error.
     */
    public static String error(String code) {
        switch (code) {
            case "PROFILE_REQUIRED": return "先在旅伴與小隊建立旅伴名片。";
            case "CAMP_UNAVAILABLE": return "目前無法拜訪這個營地，請確認已互加旅伴且對方開放拜訪。";
            case "SUPPORT_UNAVAILABLE": return "這次寵物支援已結束，或對方尚未開放支援。";
            case "SUPPORT_ACTIVE": return "目前已有一隻支援寵物，先完成或結束這一趟。";
            case "SUPPORT_FULL": return "這隻夥伴正在支援三位旅伴，稍後再來邀請。";
            case "SUPPORT_DAILY_DONE": return "今天已與這位旅伴完成友情支援，明天可再同行。";
            case "OUTING_ACTIVE": return "你已參加一場結伴活動，請先完成或離開。";
            case "OUTING_NOT_STARTED": return "活動還沒開始，開始後再按「開始同行」。";
            case "OUTING_CLOSED": return "你已離開這場活動，可加入下一次邀請。";
            default: return SocialClient.error(code);
        }
    }
}

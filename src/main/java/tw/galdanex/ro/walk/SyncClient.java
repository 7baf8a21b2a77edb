/*
 * Pairs the phone with a walking-reward service, syncs its step snapshot, and stores the confirmed
 * results in the WalkStore preferences. Every network call goes through request, which first
 * rereads and validates the saved endpoint and then probes /health before posting JSON. sync
 * refuses to run until pair has committed the paired flag, and the token that pair stores is sent
 * as the bearer on each sync.
 */
package tw.galdanex.ro.walk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;

import org.json.JSONObject;

public final class SyncClient {
    private final WalkStore store;

    public SyncClient(WalkStore walkStore) { store = walkStore; }

    public static String validateBase(String raw) throws Exception {
        URI uri = new URI(raw.trim());
        String host = uri.getHost();
        String scheme = uri.getScheme();
        if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null)
            throw new Exception("連線地址格式不正確。");
        boolean ipv4 = host.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}");
        if (ipv4) for (String part : host.split("\\.")) if (Integer.parseInt(part) > 255) ipv4 = false;
        boolean lan = host.equals("localhost") || (ipv4 && (host.equals("127.0.0.1") ||
            host.startsWith("192.168.") || host.startsWith("10.") ||
            host.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")));
        if (!"https".equals(scheme) && !("http".equals(scheme) && lan))
            throw new Exception("公開地址必須使用HTTPS。");
        return raw.trim().replaceAll("/+$", "");
    }

    /**
     * The service must answer 200 with ok=true, service "galdanex-walk" and an explicit
     * test=false. A missing "test" counts as true and is rejected.
     */
    public static void requireProduction(String base) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/health").openConnection();
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            // Redirects are not followed, so a 3xx answer fails the 200 check instead of being
            // chased to another location.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("健行服務暫時無法連線。");
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[512]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The size check runs before each write, so a body over 4096 bytes is rejected
                    // without buffering past the cap.
                    if (output.size() + read > 4096) throw new IOException("健行服務回應異常。");
                    output.write(buffer, 0, read);
                }
                JSONObject health = new JSONObject(output.toString("UTF-8"));
                if (!health.optBoolean("ok") || !"galdanex-walk".equals(health.optString("service"))
                    || health.optBoolean("test", true)) {
                    throw new IOException("山境健行服務尚未開放，進度仍保留在手機。");
                }
            }
        } finally { connection.disconnect(); }
    }

    private JSONObject request(String path, JSONObject body, String bearer) throws Exception {
        // The endpoint is reread and revalidated on every request, and the health probe runs
        // first. Each call therefore opens two connections, and it fails before posting if the
        // service is not in production mode.
        String base = validateBase(store.preferences.getString("endpoint", "https://walk.example"));
        requireProduction(base);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(12_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "GaldanexWalk/1.0 (Android; native companion sync)");
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
            byte[] payload = body.toString().getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // Non-200 answers are read from the error stream so the service's error code can be
            // turned into a message.
            InputStream input = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("服務尚未就緒。");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = input) {
                byte[] buffer = new byte[2048]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    if (output.size() + read > 65_536) throw new IOException("服務回應異常。");
                    output.write(buffer, 0, read);
                }
            }
            // A body that isn't JSON makes this constructor throw a JSONException, for error
            // answers as well as for 200s.
            JSONObject json = new JSONObject(output.toString("UTF-8"));
            if (status == HttpURLConnection.HTTP_OK) return json;
            String code = json.optString("error");
            throw new IOException(code.equals("PAIR_EXPIRED") ? "綁定碼已過期，請重新取得。" :
                code.equals("PAIR_USED") ? "綁定碼已使用。" :
                code.equals("DEVICE_BOUND") ? "這份APP進度已綁定其他帳號。" :
                code.equals("AUTH_FAILED") ? "綁定驗證失敗，請聯絡管理員。" : "暫時無法同步，進度仍保留在手機。");
        } finally { connection.disconnect(); }
    }

    public String pair(String endpoint, String code) throws Exception {
        // The code must be exactly eight digits. The endpoint is validated before the paired
        // check, so a bad address is reported even on an already paired phone.
        if (!code.matches("[0-9]{8}")) throw new Exception("請輸入8位數綁定碼。");
        String base = validateBase(endpoint);
        if (store.preferences.getBoolean("paired", false))
            throw new Exception("已完成綁定，不需重複操作。");
        String token = store.preferences.getString("token", "");
        // An existing token is kept, so a retried pairing sends the same one. A new token is 32
        // random bytes in unpadded URL-safe Base64, which is 43 characters.
        if (token.isEmpty()) {
            byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        // The endpoint must be committed before the call, because request reads it from
        // preferences. This commit is what sends the pair request to the address just entered.
        if (!store.preferences.edit().putString("token", token).putString("endpoint", base).commit())
            throw new Exception("無法儲存綁定資料。");
        JSONObject body = store.snapshot();
        body.put("code", code);
        body.put("deviceId", store.preferences.getString("device", ""));
        body.put("token", token);
        JSONObject response = request("/v1/pair", body, null);
        if (response.has("rewardEnrollment")) {
            store.preferences.edit().putLong("enrolledAt",
                response.getJSONObject("rewardEnrollment").getLong("enrolledAt")).commit();
        }
        // paired and accountId go in one edit, so the flag that unlocks sync is written together
        // with the account id.
        if (!store.preferences.edit().putBoolean("paired", true)
            .putLong("accountId", response.getLong("accountId")).commit()) {
            throw new Exception("綁定成功但本機儲存失敗，請保留APP後重試。");
        }
        return "綁定完成，帳號編號 " + response.getLong("accountId");
    }

    public String sync() throws Exception {
        if (!store.storageError.isEmpty()) throw new Exception(store.storageError);
        if (!store.preferences.getBoolean("paired", false)) throw new Exception("先綁定帳號即可同步；目前步數已保留。");
        JSONObject response = request("/v2/sync", store.snapshot(), store.preferences.getString("token", ""));
        synchronized (store) {
            // Each required field is read with a throwing getter while the edit is built. A
            // missing field therefore raises a JSONException before commit, and none of these
            // values is written. Holding the store's monitor keeps this commit from interleaving
            // with other code that synchronizes on the same store.
            if (!store.preferences.edit()
            .putLong("acceptedSteps", response.getLong("acceptedSteps"))
            .putLong("enrolledAt", response.getLong("enrolledAt"))
            .putLong("walletCoins", response.getLong("coins"))
            .putLong("rewardSteps", response.getLong("rewardSteps"))
            .putString("dropPlan", response.optJSONObject("dropPlan") == null ? "{}" :
                response.getJSONObject("dropPlan").toString())
            .putString("confirmedStock", response.getJSONObject("rewards").toString())
            .putString("confirmedEarned", response.getJSONObject("earned").toString())
            .putLong("guaranteeProgress", response.getLong("guaranteeProgress"))
            .putLong("qualifiedTodaySteps", response.getLong("todaySteps"))
            .putBoolean("buffToday", response.optBoolean("buffToday"))
            .putBoolean("buffTomorrow", response.optBoolean("buffTomorrow"))
            .putBoolean("rewardV2", true)
            .putLong("lastSync", System.currentTimeMillis()).commit()) {
                throw new IOException("成果已保存在伺服器，本機顯示儲存失敗，請保留APP後重試。");
            }
        }
        // todayCoins is optional and is stored next to the current Asia/Taipei date. This commit's
        // result is not checked.
        if (response.has("todayCoins")) store.preferences.edit()
            .putLong("serverTodayCoins", response.optLong("todayCoins"))
            .putString("serverCoinDay", LocalDate.now(ZoneId.of("Asia/Taipei")).toString())
            .commit();
        // When hasMore is true, the message asks the user to sync again for the remaining steps.
        return response.optBoolean("hasMore") ? "已同步一批成果，其餘步數保留，請再按同步繼續。" :
            "同步完成，可向萵苣教練領取。體幣餘額 " + response.getLong("coins");
    }
}

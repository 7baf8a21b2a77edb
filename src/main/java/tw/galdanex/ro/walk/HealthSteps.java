/*
 * Reads the cumulative Health Connect step total since the ledger's health start, turns it into a
 * ledger import delta, then chains two more aggregate queries for today's and yesterday's totals
 * on the Asia/Taipei calendar and stores them in preferences. A static reading flag, guarded by
 * the class lock, keeps a second read from starting while one is in flight. The flag is cleared in
 * complete, which finish reaches directly or after MonthlySteps.read. The callback reports the
 * ledger delta and a user-facing message, from the caller's thread on early exits or from the
 * executor thread once a query has returned.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.StepsRecord;
import android.os.Build;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads cumulative step totals from Health Connect and imports them into the walk ledger, along with
 * today's and yesterday's totals for the Taipei calendar day.
 */
public final class HealthSteps {
    public static final String READ = "android.permission.health.READ_STEPS";
    public static final String BACKGROUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";
    /**
     * One background thread receives every aggregate result, so the cumulative, today and
     * yesterday callbacks run one after another, never in parallel.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the HealthSteps.class lock; set in read and cleared only in complete.
     */
    private static boolean reading;

    public interface Callback { void done(long stepDelta, String message); }

    /**
     * UPSIDE_DOWN_CAKE is API level 34, Android 14, where Health Connect is a platform service.
     */
    public static boolean available() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE; }
    public static boolean permitted(Context context) {
        return available() && context.checkSelfPermission(READ) == PackageManager.PERMISSION_GRANTED;
    }

    public static void read(Context appContext, Callback callback) {
        Context context = appContext.getApplicationContext();
        WalkStore store = WalkStore.get(context);
        // A storage failure is reported before the reading flag is set, so nothing is left to
        // clear.
        if (!store.storageError.isEmpty()) { callback.done(0, store.storageError); return; }
        if (!available()) {
            callback.done(0, "自動健康步數目前需要 Android 14 以上。此手機不會啟動舊的手動計步。");
            return;
        }
        if (!permitted(context)) {
            callback.done(0, "請允許讀取健康步數，之後不需按開始健行。");
            return;
        }
        synchronized (HealthSteps.class) {
            if (reading) { callback.done(0, "正在整理健康步數……"); return; }
            reading = true;
        }
        final long enrolledAt;
        final long liveWindow;
        long now = System.currentTimeMillis();
        // A negative healthStart marks a ledger not yet connected; the check and the first
        // connectHealth run under the store lock so two readers cannot both initialise it.
        synchronized (store) {
            if (store.ledger.healthStart < 0) {
                long firstInstall;
                try {
                    firstInstall = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                } catch (Exception error) {
                    // Without an install time the start falls back to now, so only steps from this
                    // moment on count.
                    firstInstall = now;
                }
                // Count from the first install, but never from more than 29 days back.
                store.ledger.connectHealth(Math.max(firstInstall, now - 2505600000L));
                store.save();
            }
            enrolledAt = store.ledger.healthStart;
            // Both values are captured under the lock so the asynchronous result can tell whether
            // the live window changed meanwhile.
            liveWindow = store.liveStart;
        }
        HealthConnectManager manager = context.getSystemService(HealthConnectManager.class);
        if (manager == null) {
            finish(context, callback, 0, "Health Connect 尚未就緒，請開啟健康資料設定。");
            return;
        }
        try {
            // With a live window open the cumulative query stops at liveStart, since steps after
            // it are counted through liveDetected instead.
            AggregateRecordsRequest<Long> request = request(enrolledAt, liveWindow > 0 ? liveWindow : now);
            manager.aggregate(request, executor, new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                @Override public void onResult(AggregateRecordsResponse<Long> result) {
                    Long value = result.get(StepsRecord.STEPS_COUNT_TOTAL);
                    final long delta;
                    synchronized (store) {
                        // A changed liveStart means the query used an outdated end time, so the
                        // result is dropped with a zero delta.
                        if (store.liveStart != liveWindow) {
                            finish(context, callback, 0, "步行狀態已改變，下一次讀取會重新對帳。");
                            return;
                        }
                        long rawHealth = value == null ? 0 : value;
                        long importTotal = rawHealth;
                        if (liveWindow > 0) {
                            // liveBase only grows: with liveBase 5000 and a new raw total of 4800
                            // it stays 5000, and the import total becomes 5000 plus liveDetected.
                            store.liveBase = Math.max(store.liveBase, rawHealth);
                            // addExact throws on overflow instead of wrapping to a negative total.
                            importTotal = Math.addExact(store.liveBase, store.liveDetected);
                        }
                        delta = store.ledger.importHealth(importTotal);
                        store.save();
                    }
                    // commit writes synchronously, so the success time is stored before the
                    // follow-up queries start.
                    store.preferences.edit().putLong("healthLastSuccessfulRead", System.currentTimeMillis()).commit();
                    LocalDate today = LocalDate.now(ZoneId.of("Asia/Taipei"));
                    long todayStart = today.atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant().toEpochMilli();
                    // The stored enrolment time is in seconds; a missing value reads as 0, the
                    // epoch, so the max below picks Taipei midnight.
                    final long enrolledSeconds = store.preferences.getLong("enrolledAt", 0);
                    final long enrolledMillis = enrolledSeconds * 1000L;
                    try {
                        // Today's window starts at the later of Taipei midnight and enrolment and
                        // ends at least one millisecond after that start.
                        manager.aggregate(request(Math.max(todayStart, enrolledMillis), Math.max(Math.max(todayStart, enrolledMillis)+1, System.currentTimeMillis())), executor, new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                            @Override public void onResult(AggregateRecordsResponse<Long> todayResult) {
                                Long todaySteps = todayResult.get(StepsRecord.STEPS_COUNT_TOTAL);
                                store.preferences.edit().putLong("healthToday", todaySteps == null ? 0 : todaySteps)
                                        .putString("healthTodayDay", today.toString()).putLong("healthDayWindow", enrolledSeconds).commit();
                                long yesterdayStart = today.minusDays(1).atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant().toEpochMilli();
                                // Enrolment today leaves yesterday with no countable steps, so 0
                                // is stored and the third query is skipped.
                                if (enrolledMillis >= todayStart) {
                                    store.preferences.edit().putLong("healthYesterday", 0).putString("healthYesterdayDay", today.minusDays(1).toString()).commit();
                                    finish(context, callback, delta, "今日健行步數已更新，首次綁定前的步數不計入正式獎勵。");
                                    return;
                                }
                                try { manager.aggregate(request(Math.max(yesterdayStart, enrolledMillis), todayStart), executor, new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                                    @Override public void onResult(AggregateRecordsResponse<Long> yesterdayResult) {
                                        Long yesterdaySteps = yesterdayResult.get(StepsRecord.STEPS_COUNT_TOTAL);
                                        store.preferences.edit().putLong("healthYesterday", yesterdaySteps == null ? 0 : yesterdaySteps)
                                                .putString("healthYesterdayDay", today.minusDays(1).toString()).commit();
                                        finish(context, callback, delta, "健康步數已更新，已整理台灣日期的今日與昨日步數。");
                                    }
                                    @Override public void onError(HealthConnectException error) { finish(context, callback, delta, "步數已更新；昨日達標資料稍後重試。"); }
                                }); } catch (Exception error) { finish(context, callback, delta, "步數已更新；昨日資料稍後重試。"); }
                            }
                            @Override public void onError(HealthConnectException error) { finish(context, callback, delta, "累積健康步數已更新；今日小計稍後再讀取。"); }
                        });
                    } catch (Exception error) { finish(context, callback, delta, "健康步數已更新。"); }
                }
                @Override public void onError(HealthConnectException exception) {
                    // Only the security error code gets the permission message; any other code is
                    // shown in the text.
                    String message = exception.getErrorCode() == HealthConnectException.ERROR_SECURITY
                            ? "健康步數權限不足，請重新允許讀取。"
                            : "暫時無法讀取健康資料（代碼 " + exception.getErrorCode() + "），既有進度保留，稍後會重新整理。";
                    finish(context, callback, 0, message);
                }
            });
        } catch (Exception error) {
            finish(context, callback, 0, "健康資料尚未就緒，請確認 Google Fit 已同步至 Health Connect。");
        }
    }

    /**
     * The end is raised to start plus one when needed, so start and end both 1000 give the range
     * 1000 to 1001 and the filter is never empty or inverted.
     */
    private static AggregateRecordsRequest<Long> request(long start, long end) {
        return new AggregateRecordsRequest.Builder<Long>(
                new TimeInstantRangeFilter.Builder().setStartTime(Instant.ofEpochMilli(start)).setEndTime(Instant.ofEpochMilli(Math.max(start + 1, end))).build())
                .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL).build();
    }

    /**
     * When amount is non-negative and permission still holds, monthly totals are read first and
     * completion waits for their callback; otherwise it completes at once.
     */
    private static void finish(Context context, Callback callback, long amount, String message) {
        if (amount >= 0 && permitted(context)) MonthlySteps.read(context, () -> complete(context, callback, amount, message));
        else complete(context, callback, amount, message);
    }

    /**
     * Clears the reading flag before the callback runs, so a read started from the callback is not
     * rejected as busy.
     */
    private static void complete(Context context, Callback callback, long amount, String message) {
        synchronized (HealthSteps.class) { reading = false; }
        WalkStore.get(context).preferences.edit().putLong("healthLastRead", System.currentTimeMillis()).putString("healthMessage", message).commit();
        callback.done(amount, message);
    }
}

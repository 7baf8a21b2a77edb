/*
 * Asks Health Connect for the total steps between two epoch-millisecond times and reports through
 * Callback. A result of -1 comes with a user-facing message meaning no count is available;
 * otherwise the count comes with an empty message. The permission check, empty-interval and
 * exception paths call back on the caller's thread, and aggregate results call back on the
 * background executor.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the total step count for an interval from Health Connect.
 */
public final class FocusHealthRead {
    public interface Callback {
        void done(long alreadyRecordedSteps, String message);
    }

    /**
     * aggregate delivers its result and error callbacks on this single thread, not on the main
     * thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void read(Context context, long startTime, long endTime, Callback callback) {
        // Without step permission, no request is made and -1 signals that the count is unknown.
        if (!HealthSteps.permitted(context)) {
            callback.done(-1L, "允許健康步數後，即可整理這次運動。");
            return;
        }
        // An empty or reversed interval counts as zero steps, with no query made.
        if (endTime <= startTime) {
            callback.done(0L, "");
            return;
        }
        try {
            HealthConnectManager manager = context.getSystemService(HealthConnectManager.class);
            // A missing service is forced into the catch block below, so it gets the same -1
            // reply.
            if (manager == null) throw new IllegalStateException();
            AggregateRecordsRequest<Long> request = new AggregateRecordsRequest.Builder<Long>(
                    new TimeInstantRangeFilter.Builder()
                            .setStartTime(Instant.ofEpochMilli(startTime))
                            .setEndTime(Instant.ofEpochMilli(endTime))
                            .build())
                    .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL)
                    .build();
            manager.aggregate(request, executor, new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                @Override public void onResult(AggregateRecordsResponse<Long> response) {
                    // A null aggregate, such as when no step records fall in the interval, is
                    // reported as 0.
                    Long value = response.get(StepsRecord.STEPS_COUNT_TOTAL);
                    callback.done(value == null ? 0L : value.longValue(), "");
                }

                @Override public void onError(HealthConnectException error) {
                    callback.done(-1L, "健康資料尚未整理完成，可稍後重新讀取。");
                }
            });
        } catch (Exception error) {
            // Any failure while building or submitting the request is reported as -1, and the
            // callback runs exactly once on this path.
            callback.done(-1L, "健康資料暫時無法讀取，運動紀錄仍保留。");
        }
    }
}

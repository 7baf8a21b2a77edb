/*
 * Stand-in for the device's Health Connect. Robolectric has no shadow for
 * android.health.connect.HealthConnectManager: this one holds step records in memory (added by tests
 * and the start command) and answers the step aggregates from them. It is registered for every
 * Robolectric run by shadows= in src/test/resources/robolectric.properties.
 */
package tw.galdanex.stub;

import static android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

import android.app.SystemServiceRegistry;
import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsGroupedByDurationResponse;
import android.health.connect.AggregateRecordsGroupedByPeriodResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.HealthServicesInitializer;
import android.health.connect.LocalTimeRangeFilter;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.TimeRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = HealthConnectManager.class, minSdk = UPSIDE_DOWN_CAKE)
public class ShadowHealthConnectManager {
    private static final List<StepsRecord> records = new CopyOnWriteArrayList<>();

    @RealObject private HealthConnectManager realManager;

    /** Holds count steps walked between start and end. */
    public static void addSteps(Instant start, Instant end, long count) {
        records.add(new StepsRecord.Builder(new Metadata.Builder().build(), start, end, count).build());
    }

    /** Forgets every record (the store lives as long as the test JVM). */
    public static void clear() { records.clear(); }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        if (denied(executor, callback)) return;
        TimeRangeFilter filter = request.getTimeRangeFilter();
        // The request's aggregation metrics are ignored here: the response holds only the steps
        // total, whatever the caller asked for, whereas the platform answers with the metrics
        // named in the request.
        AggregateRecordsResponse<T> response = new AggregateRecordsResponse<>(steps(start(filter), end(filter)));
        executor.execute(() -> callback.onResult(response));
    }

    @Implementation
    protected <T> void aggregateGroupByDuration(AggregateRecordsRequest<T> request, Duration duration,
            Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<T>>, HealthConnectException> callback) {
        if (denied(executor, callback)) return;
        TimeRangeFilter filter = request.getTimeRangeFilter();
        Instant end = instant(end(filter));
        List<AggregateRecordsGroupedByDurationResponse<T>> buckets = new ArrayList<>();
        for (Instant from = instant(start(filter)); from.isBefore(end); from = from.plus(duration)) {
            Instant to = from.plus(duration).isBefore(end) ? from.plus(duration) : end;
            buckets.add(new AggregateRecordsGroupedByDurationResponse<>(from, to, steps(from, to)));
        }
        executor.execute(() -> callback.onResult(buckets));
    }

    @Implementation
    protected <T> void aggregateGroupByPeriod(AggregateRecordsRequest<T> request, Period period,
            Executor executor,
            OutcomeReceiver<List<AggregateRecordsGroupedByPeriodResponse<T>>, HealthConnectException> callback) {
        if (denied(executor, callback)) return;
        TimeRangeFilter filter = request.getTimeRangeFilter();
        LocalDateTime end = local(end(filter));
        List<AggregateRecordsGroupedByPeriodResponse<T>> buckets = new ArrayList<>();
        for (LocalDateTime from = local(start(filter)); from.isBefore(end); from = from.plus(period)) {
            LocalDateTime to = from.plus(period).isBefore(end) ? from.plus(period) : end;
            buckets.add(new AggregateRecordsGroupedByPeriodResponse<>(from, to, steps(from, to)));
        }
        executor.execute(() -> callback.onResult(buckets));
    }

    /** Without the read permission the platform answers with a security error. */
    private boolean denied(Executor executor, OutcomeReceiver<?, HealthConnectException> callback) {
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        // Only READ_STEPS is checked, whatever data types the request names, whereas the platform
        // checks the read permission for each requested record type.
        if (context.checkSelfPermission("android.permission.health.READ_STEPS") == PackageManager.PERMISSION_GRANTED) return false;
        executor.execute(() -> callback.onError(new HealthConnectException(HealthConnectException.ERROR_SECURITY,
                "Caller doesn't have android.permission.health.READ_STEPS")));
        return true;
    }

    /**
     * STEPS_COUNT_TOTAL of the records within [start, end), absent when none falls in it. A record
     * partly inside counts in proportion to its overlap; local times are read in the record's offset.
     */
    private static Map<Integer, AggregateResult<?>> steps(Temporal start, Temporal end) {
        Map<Integer, AggregateResult<?>> result = new HashMap<>();
        long total = 0;
        for (StepsRecord record : records) {
            long from = Math.max(millis(start, record), record.getStartTime().toEpochMilli());
            long to = Math.min(millis(end, record), record.getEndTime().toEpochMilli());
            if (from >= to) continue;
            total += record.getCount() * (to - from)
                    / (record.getEndTime().toEpochMilli() - record.getStartTime().toEpochMilli());
            result.put(StepsRecord.STEPS_COUNT_TOTAL.getAggregationTypeIdentifier(), new AggregateResult<>(total));
        }
        return result;
    }

    private static long millis(Temporal time, StepsRecord record) {
        return time instanceof LocalDateTime
                ? ((LocalDateTime) time).toInstant(record.getStartZoneOffset()).toEpochMilli()
                : ((Instant) time).toEpochMilli();
    }

    private static Temporal start(TimeRangeFilter filter) {
        return filter instanceof LocalTimeRangeFilter ? ((LocalTimeRangeFilter) filter).getStartTime()
                : ((TimeInstantRangeFilter) filter).getStartTime();
    }

    private static Temporal end(TimeRangeFilter filter) {
        return filter instanceof LocalTimeRangeFilter ? ((LocalTimeRangeFilter) filter).getEndTime()
                : ((TimeInstantRangeFilter) filter).getEndTime();
    }

    private static Instant instant(Temporal time) {
        return time instanceof LocalDateTime ? ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant() : (Instant) time;
    }

    private static LocalDateTime local(Temporal time) {
        return time instanceof Instant ? LocalDateTime.ofInstant((Instant) time, ZoneId.systemDefault()) : (LocalDateTime) time;
    }

    /**
     * The platform builds the manager from a binder that Robolectric's ServiceManager lacks: register
     * it without one, so context.getSystemService(HealthConnectManager.class) returns it.
     */
    @Implements(value = HealthServicesInitializer.class, minSdk = UPSIDE_DOWN_CAKE)
    public static class ShadowHealthServicesInitializer {
        @Implementation
        protected static void registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService("healthconnect", HealthConnectManager.class,
                    (SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder<HealthConnectManager>) context ->
                            ReflectionHelpers.callConstructor(HealthConnectManager.class,
                                    ClassParameter.from(Context.class, context),
                                    ClassParameter.from(IHealthConnectService.class, null)));
        }
    }
}

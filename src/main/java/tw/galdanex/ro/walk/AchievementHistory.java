/*
 * Reads daily step totals from Health Connect and merges them into the achievement store. The
 * range runs from the later of 28 days ago and `carryOrEarliest` up to now, and today is excluded.
 * A read is skipped when one is in flight, when the last request started under five minutes ago,
 * when permission or the manager is missing, or when the range is empty. The aggregate is grouped
 * into one-day buckets and delivered on a single background thread, which builds a date-keyed map
 * and calls `merge`. The `reading` flag is cleared by `finish()` on result, on error, or when the
 * request throws.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.health.connect.AggregateRecordsGroupedByDurationResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AchievementHistory {
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Records when the last request was issued; it is not reset on failure, so a failed read also
   * waits five minutes.
   */
  private static long last;
  private static boolean reading;

  public static synchronized void read(Context context, AchievementStore achievements,
      long carryOrEarliest, long sessionSteps) {
    if (reading || System.currentTimeMillis() - last < 300_000L
        || !HealthSteps.permitted(context) || achievements == null) return;
    long end = System.currentTimeMillis();
    ZoneId zone = ZoneId.of("Asia/Taipei");
    long rollingStart = LocalDate.now(zone).minusDays(28).atStartOfDay(zone).toInstant()
        .toEpochMilli();
    // With `carryOrEarliest` at 0, start is midnight 28 days ago in Taipei; a later value narrows
    // the range.
    long start = Math.max(rollingStart, carryOrEarliest);
    if (start <= 0 || start >= end) return;
    LocalDate localDay = Instant.ofEpochMilli(start).atZone(zone).toLocalDate();
    // The query starts at local midnight of the start day so each one-day bucket matches a Taipei
    // calendar day; buckets beginning before `start` are dropped in the callback.
    long dayStart = localDay.atStartOfDay(zone).toInstant().toEpochMilli();
    HealthConnectManager manager = context.getSystemService(HealthConnectManager.class);
    if (manager == null) return;
    reading = true;
    last = end;
    AggregateRecordsRequest request = new AggregateRecordsRequest.Builder<Long>(
        new TimeInstantRangeFilter.Builder()
        .setStartTime(Instant.ofEpochMilli(dayStart)).setEndTime(Instant.ofEpochMilli(end)).build())
        .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL).build();
    try {
      manager.aggregateGroupByDuration(request, Duration.ofDays(1), executor,
          new OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<Long>>,
              HealthConnectException>() {
        @Override public void onResult(
            List<AggregateRecordsGroupedByDurationResponse<Long>> response) {
          TreeMap<String, Long> days = new TreeMap<>();
          for (AggregateRecordsGroupedByDurationResponse<Long> item : response) {
            if (item.getStartTime().toEpochMilli() < start) continue;
            String localDate = item.getStartTime().atZone(zone).toLocalDate().toString();
            // Today's bucket is skipped because the day is still in progress.
            if (localDate.equals(LocalDate.now(zone).toString())) continue;
            Long value = item.get(StepsRecord.STEPS_COUNT_TOTAL);
            // A missing total counts as 0, and negative totals are clamped to 0.
            days.put(localDate, Math.max(0, value == null ? 0 : value));
          }
          achievements.merge(days, sessionSteps);
          finish();
        }
        @Override public void onError(HealthConnectException error) { finish(); }
      });
    } catch (Exception ignored) { finish(); }
  }

  private static synchronized void finish() { reading = false; }
}

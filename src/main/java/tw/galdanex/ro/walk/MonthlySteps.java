/*
 * Fetches daily step totals for the current Taipei-time month from Health Connect and stores them
 * in the preferences as a JSON day list, a month total and an update time. It first requests
 * one-day buckets from the start of the month, then keeps only days from the enrolment (or ledger
 * start) day onward. When tracking began mid-month, the first day's bucket is replaced by a second
 * aggregate that counts only from that instant. Every path ends by calling `done`: early exits run
 * it on the calling thread, and Health Connect callbacks run it on the single worker thread.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.health.connect.AggregateRecordsGroupedByDurationResponse;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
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
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads this month's daily step totals from Health Connect into the preferences. */
public final class MonthlySteps{
    private static final ZoneId ZONE=ZoneId.of("Asia/Taipei");
    /**
     * One shared thread runs every callback, so the callbacks that touch `days` and the final save
     * never run concurrently.
     */
    private static final ExecutorService executor=Executors.newSingleThreadExecutor();
    /**
     * The end is forced to at least one millisecond after the start, so a request is never built
     * with an empty or reversed range.
     */
    private static AggregateRecordsRequest<Long> request(long start,long end){return new AggregateRecordsRequest.Builder<Long>(new TimeInstantRangeFilter.Builder().setStartTime(Instant.ofEpochMilli(start)).setEndTime(Instant.ofEpochMilli(Math.max(start+1,end))).build()).addAggregationType(StepsRecord.STEPS_COUNT_TOTAL).build();}
    public static void read(Context context,Runnable done){if(!HealthSteps.permitted(context)){done.run();return;}WalkStore store=WalkStore.get(context);HealthConnectManager manager=context.getSystemService(HealthConnectManager.class);if(manager==null){done.run();return;}
        // `month` is the "yyyy-MM" prefix of the ISO date. `enrolledAt` is stored in seconds and
        // converted to milliseconds. Tracking starts at the later of the month start and the
        // enrolment time, or `ledger.healthStart` when there is no enrolment.
        LocalDate today=LocalDate.now(ZONE);String month=today.toString().substring(0,7);long now=System.currentTimeMillis();long monthStart=today.withDayOfMonth(1).atStartOfDay(ZONE).toInstant().toEpochMilli();long enrolled=store.preferences.getLong("enrolledAt",0)*1000L;long start=Math.max(monthStart,enrolled>0?enrolled:store.ledger.healthStart);LocalDate startDay=Instant.ofEpochMilli(start).atZone(ZONE).toLocalDate();Map<String,Long> days=new TreeMap<>();
        try{manager.aggregateGroupByDuration(request(monthStart,now),Duration.ofDays(1),executor,new OutcomeReceiver<List<AggregateRecordsGroupedByDurationResponse<Long>>,HealthConnectException>(){
            // Buckets dated before `startDay` are dropped, and null totals count as 0. If tracking
            // began after the month start, the start day's full-day bucket is overwritten by a
            // partial aggregate from `start` to the end of that day, or to now if that is earlier.
            @Override public void onResult(List<AggregateRecordsGroupedByDurationResponse<Long>> result){for(AggregateRecordsGroupedByDurationResponse<Long> item:result){LocalDate day=item.getStartTime().atZone(ZONE).toLocalDate();Long value=item.get(StepsRecord.STEPS_COUNT_TOTAL);if(!day.isBefore(startDay))days.put(day.toString(),Math.max(0,value==null?0:value));}if(start<=monthStart){save();return;}try{manager.aggregate(request(start,Math.min(now,startDay.plusDays(1).atStartOfDay(ZONE).toInstant().toEpochMilli())),executor,new OutcomeReceiver<AggregateRecordsResponse<Long>,HealthConnectException>(){
                // A null total for the partial first day is stored as 0 rather than leaving the
                // full-day bucket in place.
                @Override public void onResult(AggregateRecordsResponse<Long> value){Long first=value.get(StepsRecord.STEPS_COUNT_TOTAL);days.put(startDay.toString(),first==null?0:first);save();}
                @Override public void onError(HealthConnectException error){done.run();}});}catch(Exception error){done.run();}}
            @Override public void onError(HealthConnectException error){done.run();}
            // The TreeMap keeps days in date order in the JSON array. `addExact` throws on
            // overflow, and then nothing is written, but `done` still runs. `commit` writes
            // synchronously on the worker thread before `done` runs.
            private void save(){try{long total=0;JSONArray array=new JSONArray();for(Map.Entry<String,Long> day:days.entrySet()){total=Math.addExact(total,day.getValue());array.put(new JSONObject().put("day",day.getKey()).put("steps",day.getValue()));}store.preferences.edit().putString("healthMonth",month).putLong("healthMonthSteps",total).putString("healthMonthDays",array.toString()).putLong("healthMonthUpdated",System.currentTimeMillis()).commit();}catch(Exception ignored){}done.run();}});
        }catch(Exception error){done.run();}
    }
}

/*
 * Runs a periodic background job that reads health steps, scheduled only while both the step
 * permission and the background permission are held.
 */
package tw.galdanex.ro.walk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class HealthReadJob extends JobService {
    /**
     * Cancels job 74020 when either permission is missing; otherwise schedules it every 30 minutes
     * and keeps it across reboots. Calling it again replaces the same id.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler=(JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (!HealthSteps.permitted(context) || context.checkSelfPermission(
                HealthSteps.BACKGROUND)!=PackageManager.PERMISSION_GRANTED){
            scheduler.cancel(74020); return;
        }
        scheduler.schedule(new JobInfo.Builder(74020,
                new ComponentName(context,HealthReadJob.class))
                .setPeriodic(30*60_000L)
                .setPersisted(true).build());
    }

    @Override public boolean onStartJob(JobParameters job) {
        if (!HealthSteps.permitted(this) || checkSelfPermission(
                HealthSteps.BACKGROUND)!=PackageManager.PERMISSION_GRANTED) return false;
        // Returning true keeps the job running until the read callback calls jobFinished with no
        // retry request.
        HealthSteps.read(this,(steps,message)->jobFinished(job,false)); return true;
    }

    /**
     * true asks the system to reschedule the job if it is stopped before it finishes.
     */
    @Override public boolean onStopJob(JobParameters job){return true;}
}

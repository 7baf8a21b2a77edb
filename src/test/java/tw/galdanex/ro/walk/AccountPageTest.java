/*
 * Drives MainActivity's account page under Robolectric through four flows. Turning background
 * music on stores the choice and starts a looping player, and turning it off releases that player.
 * The health check reports the missing step permission, then a successful read stamped with the
 * current minute. Both health privacy intents resolve to HealthPrivacyActivity, and the periodic
 * background job imports steps added after the activity is destroyed. Each test seeds step records
 * through ShadowHealthConnectManager before the read it checks.
 */
package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.view.View;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import tw.galdanex.stub.ShadowHealthConnectManager;

/** The 帳號 page: music settings, the health check, Health Connect's privacy screen and the background read. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
    /**
     * Day boundaries and the expected timestamp are both computed in this zone.
     */
    private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Seeded records run from this instant to now, so they fall inside today.
     */
    private final Instant midnight = LocalDate.now(TAIPEI).atStartOfDay(TAIPEI).toInstant();

    @Before
    public void fresh() {
        Screens.fresh();
    }

    /**
     * Opens the account page by tapping its tab label and returns the decor view, which the later
     * searches and taps use.
     */
    private static View account(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        Screens.click(root, "帳號");
        return root;
    }

    @Test
    public void musicSwitchIsStoredAndThePlayerFollowsIt() {
        // The create listener records every MediaPlayer the app builds so the test can count them,
        // and the media info provider makes any source the app sets acceptable to
        // ShadowMediaPlayer.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        View root = account(Robolectric.buildActivity(MainActivity.class).setup().get());
        SharedPreferences settings = app.getSharedPreferences("walk_audio", Context.MODE_PRIVATE);
        Screens.click(root, "音樂與音效");
        // The music switch sits in the dialog opened from the settings row; this first tap turns
        // music on.
        Screens.click(Screens.dialog(), "背景音樂");
        // The default false makes a missing key fail as well.
        assertTrue(settings.getBoolean("music", false));
        assertEquals(1, players.size());
        MediaPlayer music = players.get(0);
        assertEquals(R.raw.trail_music, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying() && music.isLooping());
        // A second tap turns it off; the default true makes a missing key fail, and the one player
        // must have been released into the END state.
        Screens.click(Screens.dialog(), "背景音樂");
        assertFalse(settings.getBoolean("music", true));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
    }

    @Test
    public void healthCheckShowsMissingPermissionThenTheLastRead() throws Exception {
        View root = account(Robolectric.buildActivity(MainActivity.class).setup().get());
        // No permission has been granted yet, so the page must report step access as not allowed.
        assertTrue(Screens.shows(root, "健康步數權限：未允許"));
        shadowOf(app).grantPermissions(HealthSteps.READ);
        ShadowHealthConnectManager.addSteps(midnight, Instant.now(), 800);
        // The stamp is formatted to the minute before the tap; the assertion below also accepts
        // the minute after the read, so crossing a minute boundary in between still passes.
        DateTimeFormatter stamp = DateTimeFormatter.ofPattern("MM/dd HH:mm").withZone(TAIPEI);
        String before = stamp.format(Instant.now());
        Screens.click(root, "更新健康步數與同步狀態");
        Screens.await(() -> Screens.shows(root, "健康步數連線正常"));
        assertTrue(Screens.shows(root, "最後成功讀取：" + before)
                || Screens.shows(root, "最後成功讀取：" + stamp.format(Instant.now())));
    }

    @Test
    public void healthConnectRationaleOpensThePrivacyScreen() {
        // The two intents the platform uses to show why health data is read: the rationale action
        // and the permission-usage view in the health category.
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE");
        Intent usage = new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                .addCategory("android.intent.category.HEALTH_PERMISSIONS");
        for (Intent intent : new Intent[]{rationale, usage}) {
            // Each intent is restricted to this package, so the manifest must declare a handler
            // for both.
            ResolveInfo found = app.getPackageManager().resolveActivity(intent.setPackage(app.getPackageName()), 0);
            assertNotNull(intent.getAction(), found);
            ActivityInfo info = found.activityInfo;
            // An activity-alias reports the real class in targetActivity and a direct declaration
            // reports it in name; either way it must be HealthPrivacyActivity.
            assertEquals(HealthPrivacyActivity.class.getName(), info.targetActivity != null ? info.targetActivity : info.name);
        }
        // Launched with the usage intent, the screen must show its reading-only text and finish
        // when its back button is tapped.
        HealthPrivacyActivity privacy = Robolectric.buildActivity(HealthPrivacyActivity.class, usage).setup().get();
        View root = privacy.getWindow().getDecorView();
        assertTrue(Screens.shows(root, "山境健行只讀取步數"));
        Screens.click(root, "返回");
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void backgroundJobImportsStepsWalkedWhileTheAppIsClosed() throws Exception {
        shadowOf(app).grantPermissions(HealthSteps.READ, HealthSteps.BACKGROUND);
        ShadowHealthConnectManager.addSteps(midnight, Instant.now(), 1000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The job is scheduled during setup, so the test waits until job 74020 is pending before
        // inspecting it.
        Screens.await(() -> scheduler.getPendingJob(74020) != null);
        JobInfo job = scheduler.getPendingJob(74020);
        assertEquals(HealthReadJob.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        // The foreground read has already imported the first 1,000 steps.
        assertEquals(1000, WalkStore.get(app).ledger.steps);
        // Destroying the activity closes the app, so the next steps can only arrive through the
        // job.
        controller.pause().stop().destroy();
        Instant walked = Instant.now();
        ShadowHealthConnectManager.addSteps(walked, walked.plusMillis(1), 500);
        // Lets the wall clock move past the 1 ms record's end before the job runs.
        Thread.sleep(5);
        HealthReadJob service = Robolectric.buildService(HealthReadJob.class).create().get();
        // JobParameters are built by hand from the scheduled job's id and extras; true from
        // onStartJob means the work continues after the call returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null)));
        Screens.await(() -> shadowOf(service).getIsJobFinished());
        // 1,000 from the first read plus 500 from the job.
        assertEquals(1500, WalkStore.get(app).ledger.steps);
    }
}

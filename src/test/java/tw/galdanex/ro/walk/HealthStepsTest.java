/*
 * Checks how MainActivity imports steps from seeded step records. With read permission granted,
 * today's total is imported and shown on the walk page. When every requested permission is denied,
 * nothing is imported. A previous day's total is stored in AchievementStore, and today's total
 * goes into the walk store's month list as JSON.
 */
package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tw.galdanex.stub.ShadowHealthConnectManager;

/** Steps reach the app from Health Connect (the stand-in in stubs/) as MainActivity reads them. */
@RunWith(RobolectricTestRunner.class)
public class HealthStepsTest {
    private static final ZoneId TAIPEI = ZoneId.of("Asia/Taipei");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both instants and the day are fixed once per test instance, so every record and expected key
     * uses the same today.
     */
    private final Instant now = Instant.now();
    private final LocalDate today = LocalDate.now(TAIPEI);
    private final Instant midnight = today.atStartOfDay(TAIPEI).toInstant();

    @Before
    public void fresh() {
        Screens.fresh();
    }

    @Test
    public void readImportsStepsAndTheWalkPageShowsThem() throws Exception {
        shadowOf(app).grantPermissions(HealthSteps.READ);
        ShadowHealthConnectManager.addSteps(midnight, now, 1234);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The walk page shows the label and the count with no space between them.
        Screens.await(() -> Screens.shows(activity.getWindow().getDecorView(), "本日步行步數1234"));
        assertEquals(1234, WalkStore.get(app).ledger.steps);
    }

    @Test
    public void withoutPermissionNothingIsImported() throws Exception {
        ShadowHealthConnectManager.addSteps(midnight, now, 1234);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Answers the activity's last permission request by denying every permission it asked for,
        // using request code 41.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(41, asked, denied);
        assertTrue(Screens.shows(activity.getWindow().getDecorView(), "尚未允許讀取步數"));
        // The seeded 1,234 steps exist, but none are imported.
        assertEquals(0, WalkStore.get(app).ledger.steps);
    }

    @Test
    public void dailyBucketsReachTheMonthAndCalendar() throws Exception {
        shadowOf(app).grantPermissions(HealthSteps.READ);
        // One hour before midnight: a ten-minute record from 23:00 to 23:10 of the previous day,
        // so its 7,000 steps belong to yesterday.
        Instant yesterday = midnight.minusSeconds(3600);
        ShadowHealthConnectManager.addSteps(yesterday, yesterday.plusSeconds(600), 7000);
        ShadowHealthConnectManager.addSteps(midnight, now, 300);
        Robolectric.buildActivity(MainActivity.class).setup();
        String day = today.minusDays(1).toString();
        // A new AchievementStore is built on each check, so each check reads whatever has been
        // saved by then.
        Screens.await(() -> new AchievementStore(app).model.days.containsKey(day));
        assertEquals(7000L, (long) new AchievementStore(app).model.days.get(day));
        // Today's 300 steps appear in the stored month list as a day-and-steps JSON object.
        assertTrue(WalkStore.get(app).preferences.getString("healthMonthDays", "")
                .contains("{\"day\":\"" + today + "\",\"steps\":300}"));
    }
}

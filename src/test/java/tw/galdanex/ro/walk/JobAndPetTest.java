package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import tw.galdanex.stub.ShadowHealthConnectManager;

/** The job page's transfer challenge and the pet page's adoption and feeding, as a new user meets them. */
@RunWith(RobolectricTestRunner.class)
public class JobAndPetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Instant midnight = LocalDate.now(ZoneId.of("Asia/Taipei")).atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant();

    @Before
    public void fresh() {
        Screens.fresh();
    }

    private JobModel savedJobs() throws Exception {
        return JobModel.decode(new JSONObject(app.getSharedPreferences(JobStore.FILE, 0).getString("state", "")));
    }

    /**
     * Health Connect receives count more steps, walked early today (after the first read the app
     * counts later steps from its own sensor); the walk page's sync button reads them in.
     */
    private void walk(MainActivity activity, long count) throws Exception {
        long before = WalkStore.get(app).ledger.steps;
        ShadowHealthConnectManager.addSteps(midnight, midnight.plusSeconds(1), count);
        Screens.click(activity.getWindow().getDecorView(), "同步成果");
        Screens.await(() -> WalkStore.get(app).ledger.steps == before + count);
    }

    @Test
    public void swordsmanChallengeOpensAt30000StepsAndCompletesIntoTheJob() throws Exception {
        shadowOf(app).grantPermissions(HealthSteps.READ);
        ShadowHealthConnectManager.addSteps(midnight, midnight.plusSeconds(1), 29_999);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.await(() -> WalkStore.get(app).ledger.steps == 29_999);
        Screens.click(activity.getWindow().getDecorView(), "冒險進行中");
        View jobs = Screens.dialog();
        Screens.click(jobs, "查看完整轉職路線");
        Screens.click(jobs, "查看條件");
        View sheet = Screens.dialog();
        // One step short: the button is off, and a tap on it anyway is refused by the store.
        Screens.click(sheet, "尚差 1步取得資格");
        assertFalse(Screens.find(sheet, "尚差 1步取得資格").isEnabled());
        Screens.click(Screens.dialog(), "開始挑戰");
        assertEquals("目前條件尚未符合，請確認進度與材料。", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, savedJobs().challenge);

        walk(activity, 1);
        Screens.await(() -> Screens.shows(sheet, "選擇此轉職挑戰"));
        Screens.click(sheet, "選擇此轉職挑戰");
        Screens.click(Screens.dialog(), "開始挑戰");
        assertEquals(1, savedJobs().challenge);
        walk(activity, 10_000);
        Screens.await(() -> Screens.shows(jobs, "完成轉職 · 劍士"));
        Screens.click(jobs, "完成轉職 · 劍士");
        assertEquals(1, savedJobs().active);
        assertTrue(Screens.shows(Screens.dialog(), "劍士 · 破陣"));
    }

    @Test
    public void starterIsFedOnceThenRefusesWhileFull() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Screens.click(root, "寵物");
        Screens.click(root, "帶波利回家");
        Screens.click(Screens.dialog(), "確認領養");
        assertTrue(Screens.shows(root, "波利 · 陪伴中"));
        assertTrue(Screens.shows(root, "飽足感  65"));
        // The new companion's greeting plays first; taps wait for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Screens.click(root, "餵食 ×3");
        assertTrue(Screens.shows(root, "飽足感  93"));
        assertTrue(Screens.shows(root, "餵食 ×2"));
        // The meal's animation runs on the looper's clock (the buttons it turns off come back only when
        // the room is drawn, which does not happen here); taps within 800 ms of wall time are refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(900);
        Screens.click(root, "餵食 ×2");
        assertTrue(Screens.shows(root, "已經吃飽啦！"));
        assertTrue(Screens.shows(root, "飽足感  93"));
        assertTrue(Screens.shows(root, "餵食 ×2"));
    }
}

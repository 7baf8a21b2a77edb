package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import java.time.Duration;
import java.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import tw.galdanex.stub.ShadowHealthConnectManager;

/** The walk page's jobs as a new user meets them: focus expedition, live steps, adventure report, egg popup. */
@RunWith(RobolectricTestRunner.class)
public class WalkPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Instant now = Instant.now();
    private ActivityController<MainActivity> controller;
    private Sensor detector;

    @Before
    public void fresh() {
        Screens.fresh();
    }

    /** Starts the app with steps allowed and a step detector, and waits for its first read. */
    private View start() throws Exception {
        shadowOf(app).grantPermissions(HealthSteps.READ, Manifest.permission.ACTIVITY_RECOGNITION);
        detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(detector);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A device's window manager gives the window focus; automatic popups wait for it.
        controller.windowFocusChanged(true);
        Screens.await(() -> WalkStore.get(app).liveStart > 0);
        return controller.get().getWindow().getDecorView();
    }

    /** The detector reports one step stamped at nanos. */
    private void step(long nanos) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(detector).setValues(new float[]{1}).setTimestamp(nanos).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps walked with the app in the background, as Health Connect holds them on return. */
    private void walkAway(long steps) throws Exception {
        controller.pause();
        ShadowHealthConnectManager.addSteps(now.minusSeconds(60), now, steps);
        controller.resume();
        Screens.await(() -> WalkStore.get(app).liveStart > 0);
    }

    private void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** How many dialogs on screen show text. */
    private static int showing(String text) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && Screens.shows(dialog.getWindow().getDecorView(), text)) count++;
        return count;
    }

    @Test
    public void focusExpeditionShowsLiveStepsOnItsScreen() throws Exception {
        View walk = start();
        Screens.click(walk, "準備一趟專心冒險");
        Screens.click(Screens.dialog(), "開始 30 分鐘專心運動");
        Screens.await(() -> showing("提前結束，查看成果") == 1);
        long t = SystemClock.elapsedRealtimeNanos();
        step(t + 1);
        step(t + 2);
        idle(1);
        assertTrue(Screens.shows(Screens.dialog(), "即時新增 2 步"));
    }

    @Test
    public void liveStepsRaiseTheLedgerOncePerEvent() throws Exception {
        ShadowHealthConnectManager.addSteps(now.minusSeconds(60), now, 500);
        start();
        assertEquals(500, WalkStore.get(app).ledger.steps);
        long t = SystemClock.elapsedRealtimeNanos();
        step(t + 1);
        step(t + 1);
        step(t + 2);
        assertEquals(502, WalkStore.get(app).ledger.steps);
    }

    @Test
    public void adventureReportCountsTheStepsWalkedAway() throws Exception {
        View walk = start();
        Screens.click(walk, "冒險報告");
        Screens.choose("離線冒險報告");
        assertTrue(Screens.shows(Screens.dialog(), "尚無離線冒險紀錄"));
        Screens.click(Screens.dialog(), "關閉");
        // Two steps in the app, then 2,500 while away: Health Connect holds all of them.
        long t = SystemClock.elapsedRealtimeNanos();
        step(t + 1);
        step(t + 2);
        walkAway(2_502);
        Screens.click(walk, "冒險報告");
        Screens.choose("離線冒險報告");
        assertTrue(Screens.shows(Screens.dialog(), "冒險榮譽狀，新增步數2500，"));
        // Leaving the screen, as a rotation does, takes the open report with it.
        controller.pause().stop().destroy();
        assertEquals(0, showing("冒險榮譽狀"));
    }

    @Test
    public void eggPopupComesOnceAndTheEggBoxAcknowledgesIt() throws Exception {
        // Five egg searches: the fifth cannot miss.
        ShadowHealthConnectManager.addSteps(now.minusSeconds(60), now, 10_000);
        start();
        // The popup comes with the next refresh once the window has focus, and stays single.
        idle(3);
        assertEquals(1, showing("獲得寵物蛋"));
        long[] pending = new PetStore(app, 0).collection().pendingEggs();
        for (int species = 0; species < 9; species++)
            if (pending[species] > 0) assertEquals(1, showing(PetCatalog.NAMES[species] + "的蛋"));
        Screens.click(Screens.dialog(), "查看蛋盒");
        idle(3);
        assertEquals(0, showing("獲得寵物蛋"));
    }
}

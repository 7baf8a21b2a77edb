package tw.galdanex.ro.walk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import tw.galdanex.stub.ShadowHealthConnectManager;

/**
 * The start: runs the app in Robolectric, its host, through create, start and resume, and writes the
 * window as target/screenshot.png. Run by the README's start command, not by the test run. With
 * -Dsteps=N, Health Connect's stand-in holds N steps walked in the last minute and the health
 * permissions are granted as the user's tap on "allow" would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        long steps = Long.getLong("steps", 0);
        if (steps > 0) {
            Instant now = Instant.now();
            ShadowHealthConnectManager.addSteps(now.minusSeconds(60), now, steps);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(HealthSteps.READ, HealthSteps.BACKGROUND,
                    Manifest.permission.ACTIVITY_RECOGNITION);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // The read runs on the app's executor and posts back to the main thread.
        for (int i = 0; i < 1000 && steps > 0 && !activity.getSharedPreferences("walk", 0).contains("healthLastRead"); i++)
            Thread.sleep(10);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View window = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}

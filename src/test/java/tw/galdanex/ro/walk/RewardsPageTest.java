/*
 * Drives MainActivity under Robolectric through the rewards tab, finding and tapping views by
 * their shown text through Screens. The first test answers the photo picker with a solid magenta
 * PNG, builds and shares the daily card, and reads the shared PNG back through the content
 * resolver to check the photo was drawn. It also checks that a card name escaping the cards folder
 * is not served. The second test puts 3,000 steps at today's Taipei midnight into the Health
 * Connect shadow, then checks the badge book's count, its showcase slot and a locked badge's
 * progress.
 */
package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import tw.galdanex.stub.ShadowHealthConnectManager;

/** The rewards page: the daily card with a chosen photo, shared through CardProvider, and the badge book. */
@RunWith(RobolectricTestRunner.class)
public class RewardsPageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        // Clears WalkStore's singleton, AchievementHistory's static last field and the Health
        // Connect shadow's steps, so nothing from an earlier test carries into this one.
        Screens.fresh();
    }

    /**
     * NATIVE graphics mode makes compress, decode and getPixel work on real pixels, which the
     * colour check below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dailyCardTakesThePickedPhotoAndSharesItsPng() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(activity.getWindow().getDecorView(), "獎勵");
        Screens.click(activity.getWindow().getDecorView(), "本日冒險成就紀念卡");
        View page = Screens.dialog();
        Screens.click(page, "選擇紀念照片／更換照片");
        // The tap starts the picker for a result; holding its intent lets the test answer that
        // same request below.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // One opaque colour fills the whole photo, and PNG is lossless, so the decoded pixel can
        // be compared exactly.
        int magenta = 0xFFE0209C;
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(magenta);
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker with RESULT_OK and a file Uri. The photo loads off the main thread,
        // so the test waits for the position editor before tapping done.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // await polls up to 1,000 times, sleeping 10 ms and idling the main looper each time,
        // which is about ten seconds before it fails.
        Screens.await(() -> Screens.shows(Screens.dialog(), "拖曳調整紀念照片位置"));
        Screens.click(Screens.dialog(), "完成");
        Screens.click(page, "產生完整圖片，預覽後儲存／分享");
        Screens.await(() -> Screens.shows(Screens.dialog(), "分享至其他APP"));
        Screens.click(Screens.dialog(), "分享至其他APP");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share is a chooser that wraps the send intent in EXTRA_INTENT, and the card's Uri is
        // that inner intent's EXTRA_STREAM.
        Uri card = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(card.toString(), card.toString().startsWith("content://tw.galdanex.ro.walk.dailycards/cards/"));
        Bitmap shared;
        try (InputStream in = app.getContentResolver().openInputStream(card)) {
            shared = BitmapFactory.decodeStream(in);
        }
        // The photo frame's centre (about 322, 300 of the card's 420 units) shows the photo.
        float scale = shared.getWidth() / 420f;
        // The probe scales the card's 420-unit layout to its pixels. For example, a 1,080-pixel
        // card gives a scale of about 2.571 and a probe at (828, 771). Hex strings make a failure
        // print both colours.
        assertEquals(Integer.toHexString(magenta),
                Integer.toHexString(shared.getPixel(Math.round(322 * scale), Math.round(300 * scale))));

        // A name that climbs out of the cards folder, here to the photo, is not served.
        String outside = new File(app.getCacheDir(), "dailycards").toPath().relativize(file.toPath()).toString();
        // relativize from cache/dailycards to the photo gives a name made of ".." steps.
        // Uri.encode escapes its slashes, so the whole name follows cards/ as one segment. The
        // provider must throw FileNotFoundException, and reaching fail means it opened the photo.
        try {
            app.getContentResolver().openInputStream(Uri.parse(
                    "content://tw.galdanex.ro.walk.dailycards/cards/" + Uri.encode(outside)));
            fail(outside + " was served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void threeThousandStepsUnlockTheFirstBadgeForTheShowcase() throws Exception {
        shadowOf(app).grantPermissions(HealthSteps.READ);
        // The steps sit in the first second of today as Asia/Taipei counts days, so they fall
        // inside today whenever the test runs.
        Instant midnight = LocalDate.now(ZoneId.of("Asia/Taipei")).atStartOfDay(ZoneId.of("Asia/Taipei")).toInstant();
        ShadowHealthConnectManager.addSteps(midnight, midnight.plusSeconds(1), 3_000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // The Health Connect read runs on the app's executor, so the book is opened only once the
        // ledger holds exactly 3,000.
        Screens.await(() -> WalkStore.get(app).ledger.steps == 3_000);
        Screens.click(root, "獎勵");
        Screens.click(root, "成就徽章冊");
        View book = Screens.dialog();
        // 3,000 steps unlock exactly one badge of the 24.
        assertTrue(Screens.shows(book, "已收藏 1 / 24 枚"));
        // A badge's card holds its image, named by the badge, and a tap on the card opens its detail.
        ((View) Screens.find(book, "踏出足跡").getParent()).performClick();
        // Showing the first badge stores its index 0 in showcase slot 0, which a new
        // AchievementStore on the app sees.
        Screens.click(Screens.dialog(), "放入展示欄");
        assertEquals(0, new AchievementStore(app).model.showcase[0]);
        ((View) Screens.find(book, "輕裝出發").getParent()).performClick();
        // The next badge is still locked, so its detail shows 3,000 of 5,000 steps and offers no
        // showcase action.
        assertTrue(Screens.shows(Screens.dialog(), "進度：3,000 / 5,000"));
        assertFalse(Screens.shows(Screens.dialog(), "展示欄"));
    }
}

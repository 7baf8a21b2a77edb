package tw.galdanex.ro.walk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import tw.galdanex.stub.ShadowHealthConnectManager;

/** What the tests share: a fresh start, a look through what is shown, a tap, and a wait. */
final class Screens {
    private Screens() {}

    /** The app's statics outlive each test's application. */
    static void fresh() {
        ReflectionHelpers.setStaticField(WalkStore.class, "instance", null);
        ReflectionHelpers.setStaticField(AchievementHistory.class, "last", 0L);
        ShadowHealthConnectManager.clear();
    }

    /** The first shown view whose text, or a drawn tile's description of what it shows, holds text. */
    static View find(View view, String text) {
        CharSequence said = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (said != null && said.toString().contains(text) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** Taps the shown view that says text, then lets the main thread run what the tap posted. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest dialog's window, where a tap's next step shows. */
    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog.getWindow().getDecorView();
    }

    /** Picks the item that holds text in the newest list dialog. */
    static void choose(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().contains(text)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(text);
    }

    /** The reads run on the app's executors and post back to the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}

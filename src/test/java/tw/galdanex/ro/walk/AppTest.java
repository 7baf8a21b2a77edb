/*
 * Checks that MainActivity opens with its five tab buttons in order, and that the generated
 * drawable, raw and mipmap id classes match the packaged resources one for one.
 */
package tw.galdanex.ro.walk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import org.robolectric.RuntimeEnvironment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts on its walk page, and every committed resource id names its placeholder. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Walks the view tree depth first and records the text of each visible Button in layout order,
     * which the tab check relies on.
     */
    static void collect(View view, List<String> shown) {
        if (view instanceof Button && view.isShown()) shown.add(((Button) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), shown);
    }

    @Test
    public void startsOnTheWalkPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        int at = shown.indexOf("健行");
        assertTrue(shown.toString(), at >= 0);
        // The five tab labels must appear consecutively, starting at the walk tab.
        assertEquals(List.of("健行", "獎勵", "衣櫥", "寵物", "帳號"), shown.subList(at, at + 5));
    }

    @Test
    public void everyResourceIdNamesItsPlaceholder() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : new Class<?>[]{R.drawable.class, R.raw.class, R.mipmap.class}) {
            int last = 0;
            for (Field field : type.getFields()) {
                int id = field.getInt(null);
                // Each field's name and id class must match the entry name and type the resources
                // report for its value.
                assertEquals(field.getName(), resources.getResourceEntryName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                last = Math.max(last, id);
            }
            // If the id one past the highest declared one still resolves, an extra resource exists
            // that no field names; only NotFoundException from getResourceName lets the loop go
            // on.
            try {
                fail("extra " + resources.getResourceName(last + 1));
            } catch (Resources.NotFoundException expected) {
            }
        }
    }
}

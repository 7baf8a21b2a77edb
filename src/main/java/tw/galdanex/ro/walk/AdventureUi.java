/*
 * Builds the app's dark-themed Android widgets in code instead of XML. It holds a shared ARGB
 * palette and a dp converter, and makes rounded, bordered backgrounds, text views, buttons that
 * change with state, tab buttons, styled alert dialogs and a bottom sheet. The helpers build on
 * each other: button draws every state with surface, tab restyles a button, and sheet puts
 * together text, button and surface. Every size goes through dp, so the layout scales with screen
 * density.
 */
package tw.galdanex.ro.walk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class AdventureUi {
    /**
     * Shared ARGB palette with full alpha; LINE is also the border colour that surface gives every
     * panel.
     */
    public static final int BG = 0xFF0D1524;
    public static final int PANEL = 0xFF192F3B;
    public static final int LINE = 0xFF354F5C;
    public static final int INK = 0xFFF1F4F5;
    public static final int MUTED = 0xFFA6BBC3;
    public static final int GOLD = 0xFFEACC82;
    public static final int LIME = 0xFFC3F65B;

    /**
     * Multiplies by the display density and rounds to the nearest pixel, e.g. 44 dp at density
     * 2.75 gives 121 px.
     */
    public static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Radius is in dp, and every surface gets a 1 dp LINE border; each call returns a new
     * drawable, so the button states never share one instance.
     */
    public static GradientDrawable surface(Context c, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(c, radius));
        drawable.setStroke(dp(c, 1), LINE);
        return drawable;
    }

    public static TextView text(Context c, String value, int size, int color, boolean bold) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    public static Button button(Context c, String label, boolean primary) {
        Button button = new Button(c);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(c, 44));
        button.setMinimumHeight(dp(c, 44));
        button.setPadding(dp(c, 10), dp(c, 9), dp(c, 10), dp(c, 9));
        // The first matching state wins: the disabled entry comes first and the empty set catches
        // every other state, so primary buttons get dark text on lime.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xFF839C9F, primary ? 0xFF213326 : INK}));
        // A StateListDrawable uses its first matching entry, so the empty catch-all must come
        // last, and disabled is listed before pressed so a disabled button never shows the pressed
        // colour.
        StateListDrawable state = new StateListDrawable();
        state.addState(new int[]{-android.R.attr.state_enabled}, surface(c, 0xFF263B3B, 11));
        state.addState(new int[]{android.R.attr.state_pressed}, surface(c, primary ? 0xFFD1FF7E : 0xFF354E4D, 11));
        state.addState(new int[]{}, surface(c, primary ? LIME : 0xFF203540, 11));
        button.setBackground(state);
        return button;
    }

    /**
     * Keeps button's sizing and padding but replaces its text colour list and state background
     * with single values, so tabs show no pressed or disabled change.
     */
    public static Button tab(Context c, String label, boolean active) {
        Button button = button(c, label, false);
        button.setTextColor(active ? LIME : MUTED);
        button.setTextSize(11);
        button.setBackground(surface(c, active ? 0xFF31463E : 0xFF152633, 9));
        return button;
    }

    /**
     * Returns a Builder subclass whose create adds a show listener; styling waits until the dialog
     * is shown, when its window and buttons are set up.
     */
    public static AlertDialog.Builder dialog(Context c) {
        return new AlertDialog.Builder(c, android.R.style.Theme_Material_Dialog_Alert) {
            @Override public AlertDialog create() {
                AlertDialog created = super.create();
                created.setOnShowListener(dialog -> {
                    if (created.getWindow() != null) {
                        created.getWindow().setBackgroundDrawable(surface(c, 0xFF162936, 18));
                    }
                    // ids and colors are parallel arrays: positive is lime, negative muted,
                    // neutral gold; a button the dialog does not have comes back null and is
                    // skipped.
                    int[] ids = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                            DialogInterface.BUTTON_NEUTRAL};
                    int[] colors = {LIME, MUTED, GOLD};
                    for (int i = 0; i < ids.length; i++) {
                        Button target = created.getButton(ids[i]);
                        if (target != null) target.setTextColor(colors[i]);
                    }
                });
                return created;
            }
        };
    }

    /**
     * Shows the dialog before returning it, so the caller gets a visible sheet; the window size
     * and gravity can only be set after show.
     */
    public static Dialog sheet(Context c, String title, View content) {
        Dialog dialog = new Dialog(c);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(c, 18), dp(c, 15), dp(c, 18), dp(c, 18));
        root.setBackground(surface(c, 0xFF162936, 22));
        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all the space left of the fixed 42 dp close
        // button.
        header.addView(text(c, title, 20, INK, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = button(c, "×", false);
        // Puts the title into the spoken label so screen readers say which sheet the button
        // closes.
        close.setContentDescription("關閉" + title);
        close.setTextSize(21);
        close.setOnClickListener(v -> dialog.dismiss());
        header.addView(close, new LinearLayout.LayoutParams(dp(c, 42), dp(c, 42)));
        root.addView(header);
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(false);
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll area fill whatever height is left under the
        // header.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        params.topMargin = dp(c, 12);
        root.addView(scroll, params);
        // Replaces the padding with the base values plus the system insets on the left, right and
        // bottom, keeping 15 dp on top, then consumes the insets so children do not apply them
        // again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(dp(c, 18) + insets.getSystemWindowInsetLeft(), dp(c, 15),
                    dp(c, 18) + insets.getSystemWindowInsetRight(),
                    dp(c, 18) + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets only the rounded root panel show.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.round(c.getResources().getDisplayMetrics().heightPixels * 0.83f));
            window.setGravity(Gravity.BOTTOM);
        }
        return dialog;
    }
}

/*
 * Builds a dialog reporting the eggs the store lists as pending, and records them as seen through
 * the store. maybeShow checks its preconditions, reads the collection once, totals pending eggs
 * per species, and assembles the layout from the small view helpers. Both buttons and a cancel
 * acknowledge the same eggReceived snapshot. The dialog field tracks the open dialog and is
 * cleared by its dismiss listener. close() sets closed, so later calls show nothing and a later
 * cancel acknowledges nothing.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows pending egg rewards in a dialog. The eggs are acknowledged when the
 * player confirms or cancels the dialog.
 */
public final class EggRewardPresenter {
    private final Activity activity;
    private final PetStore store;
    private final Runnable openBox;
    /**
     * The dialog last created by maybeShow, or null; showing() reads it to avoid stacking a second
     * dialog.
     */
    private Dialog dialog;
    /**
     * Set only by close() and never cleared.
     */
    private boolean closed;

    public EggRewardPresenter(
            Activity activity,
            PetStore store,
            Runnable openBox
    ) {
        this.activity = activity;
        this.store = store;
        this.openBox = openBox;
    }

    /**
     * Converts dp to pixels using the display density, rounding; at density 2.75, dp(19) is 52.
     */
    private int dp(float value) {
        float density =
                activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    private TextView text(
            String value,
            int sp,
            int color
    ) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Rounded background with a 19 dp corner radius and a 1 dp stroke, shared by the dialog root
     * and both buttons.
     */
    private GradientDrawable background(
            int fill,
            int stroke
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(19));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Appends child at full width and wrapped height, placed topDp below the previous child.
     */
    private void add(
            LinearLayout root,
            View child,
            int topDp
    ) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
        params.topMargin = dp(topDp);
        root.addView(child, params);
    }

    private Button button(
            String label,
            boolean primary
    ) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15f);
        button.setTypeface(null, Typeface.BOLD);
        button.setMinHeight(dp(48));
        // Primary buttons use dark text on gold and the secondary one uses gold text on dark teal;
        // both share the same border color.
        button.setTextColor(primary ? 0xFF25352A : 0xFFF4D788);
        button.setBackground(background(
                primary ? 0xFFF1D187 : 0xFF203E42,
                0xFFA89458
        ));
        return button;
    }

    public boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    public void maybeShow(boolean unlockedTermActive) {
        // Returns without changing any state, so callers can simply call again when conditions
        // change.
        if (closed || !unlockedTermActive) {
            return;
        }

        // Skips while a dialog is already up, while the activity is finishing, destroyed or
        // unfocused, or while the store reports an error.
        if (
                showing() ||
                        activity.isFinishing() ||
                        activity.isDestroyed() ||
                        !activity.hasWindowFocus() ||
                        !store.error.isEmpty()
        ) {
            return;
        }

        PetCollection collection = store.collection();
        long[] pending = collection.pendingEggs();
        // Snapshot taken when the dialog is built; every acknowledge path passes this copy, so it
        // reflects the counts at opening time rather than later changes to the live array.
        long[] expected = collection.eggReceived.clone();

        int firstSpecies = -1;
        int uniqueEggCount = 0;
        long totalEggCount = 0;

        // One pass yields the total, the lowest species index with eggs, and the number of species
        // with eggs: pending {0, 2, 0, 1} gives total 3, firstSpecies 1 and uniqueEggCount 2.
        for (int species = 0; species < PetCatalog.COUNT; species++) {
            if (pending[species] > 0) {
                totalEggCount += pending[species];
                if (firstSpecies < 0) {
                    firstSpecies = species;
                }
                uniqueEggCount++;
            }
        }

        // Returns before any Dialog exists, so no empty reward is shown; past this point
        // firstSpecies is at least 0.
        if (totalEggCount == 0) {
            return;
        }

        Dialog dialog = new Dialog(activity);
        // Stored before show() so that showing() and close() can see it; the lambdas capture the
        // local variable, which stays fixed even if the field changes later.
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(17), dp(16), dp(17));
        root.setBackground(background(0xFF142B35, 0xFFD4B76D));

        TextView eyebrow = text(
                "✦  冒險驚喜  ✦",
                13,
                0xFFECD18F
        );
        eyebrow.setLetterSpacing(0.13f);
        add(root, eyebrow, 0);

        // A single egg gets a plain title, while several show the total, for example ×3.
        TextView title = text(
                totalEggCount == 1
                        ? "獲得寵物蛋！"
                        : "獲得寵物蛋 ×" + totalEggCount,
                25,
                0xFFFFE7A8
        );
        title.setTypeface(null, Typeface.BOLD);
        add(root, title, 7);

        // The animation shows only firstSpecies, even when several species are pending.
        add(
                root,
                new EggPrizeView(activity, firstSpecies),
                0
        );

        TextView detail = text(
                totalEggCount == 1
                        ? PetCatalog.NAMES[firstSpecies] + "的蛋"
                        : "這趟冒險帶回 " +
                        uniqueEggCount + " 種蛋",
                20,
                0xFFE6F4CD
        );
        detail.setTypeface(null, Typeface.BOLD);
        add(root, detail, 0);

        // Per-species rows, each showing an egg image, a name and a count, appear only when more
        // than one egg is pending.
        if (totalEggCount > 1) {
            for (int species = 0; species < PetCatalog.COUNT; species++) {
                if (pending[species] <= 0) {
                    continue;
                }

                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);

                ImageView egg = new ImageView(activity);
                BitmapDrawable eggDrawable =
                        new BitmapDrawable(
                                activity.getResources(),
                                PetEggArt.image(activity, species)
                        );
                // Turning off bitmap filtering keeps the small egg image hard-edged when it is
                // stretched to 43 dp.
                eggDrawable.setFilterBitmap(false);
                egg.setImageDrawable(eggDrawable);
                row.addView(
                        egg,
                        new LinearLayout.LayoutParams(
                                dp(43),
                                dp(43)
                        )
                );

                TextView eggName = text(
                        PetCatalog.NAMES[species] + "的蛋",
                        13,
                        0xFFEDF4DF
                );
                eggName.setGravity(
                        Gravity.START | Gravity.CENTER_VERTICAL
                );
                // Zero width with weight 1 lets the name take the leftover space, which pushes the
                // count to the right edge.
                row.addView(
                        eggName,
                        new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1f
                        )
                );

                row.addView(text(
                        "×" + pending[species],
                        16,
                        0xFFF2D78A
                ));

                add(root, row, 3);
            }
        }

        // The wording depends on whether the collection has pending hatches.
        TextView explanation = text(
                collection.pendingHatches > 0
                        ? "尋蛋成果已保存\n已孵化的夥伴可至「收藏」查看。"
                        : "已存入蛋盒，陪牠走完3,000步迎接新夥伴。",
                12,
                0xFFA9C1BF
        );
        add(root, explanation, 11);

        Button receive = button("太棒了，收下！", true);
        Button boxButton = button("查看蛋盒", false);

        // Both buttons acknowledge before dismissing; the box button also runs openBox when one
        // was supplied.
        receive.setOnClickListener(unused -> {
            acknowledge(expected);
            dialog.dismiss();
        });

        boxButton.setOnClickListener(unused -> {
            acknowledge(expected);
            dialog.dismiss();

            if (openBox != null) {
                openBox.run();
            }
        });

        add(root, receive, 15);
        add(root, boxButton, 8);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(root);

        dialog.setContentView(scroll);
        // Outside taps neither cancel nor acknowledge; only an explicit cancel, such as back,
        // reaches the cancel listener.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnCancelListener(unused -> {
            if (!closed) {
                acknowledge(expected);
            }
        });

        // Clears the field only while it still refers to this dialog, so a late dismissal cannot
        // drop a newer one.
        dialog.setOnDismissListener(unused -> {
            if (this.dialog == dialog) {
                this.dialog = null;
            }
        });

        dialog.show();

        // The reward sound plays only when the host is MainActivity.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).playEggRewardAudio();
        }

        // The window is adjusted after show(). A transparent background lets the rounded root show
        // its corners. The width is the screen width minus 28 dp, capped at 440 dp: 1080 px at
        // density 3 gives min(996, 1320) = 996.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(
                android.R.color.transparent
        );
        window.addFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
        );
        window.setDimAmount(.78f);
        window.setLayout(
                Math.min(
                        activity.getResources().getDisplayMetrics().widthPixels - dp(28),
                        dp(440)
                ),
                WindowManager.LayoutParams.WRAP_CONTENT
        );

        root.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY
        );
    }

    /**
     * When the store reports a failed save, a long toast tells the player; nothing here retries.
     */
    private void acknowledge(long[] expected) {
        if (!store.acknowledgeEggs(expected)) {
            Toast.makeText(
                    activity,
                    "成果已保留，通知狀態暫時無法儲存。",
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Dismisses any open dialog and sets closed, which turns later maybeShow calls and cancel
     * callbacks into no-ops.
     */
    public void close() {
        closed = true;
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }
}

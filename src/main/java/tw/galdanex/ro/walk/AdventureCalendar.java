/*
 * Shows a full-screen dialog with a month calendar of the daily step counts held in the
 * AchievementStore model. show() builds the scroll container and the shared body layout once, then
 * calls render. render clears body and rebuilds the hero, month navigation, weekday header and day
 * grid for the current month field. The previous and next buttons change month and re-render into
 * the same dialog. Tapping a day that has data calls detail, which summarises steps, rounds and
 * badges and can pass the date to DailyReportPage to make a card.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Locale;

public final class AdventureCalendar {
    private static final int BG = 0xff101d21;
    private static final int INK = 0xfffaf0d8;
    private static final int MUTED = 0xffb8c9bf;
    private static final int GOLD = 0xfff4cf88;
    private final Activity activity;
    private final AchievementStore store;
    private final DailyReportPage cards;
    /**
     * Starts at the month that contains AchievementStore.today(), parsed as an ISO date. It keeps
     * its value across re-renders and across later show() calls on the same instance.
     */
    private YearMonth month = YearMonth.from(LocalDate.parse(AchievementStore.today()));
    /**
     * Stays null until show() runs, and add() and render() both write into it, so show() must come
     * first.
     */
    private LinearLayout body;

    public AdventureCalendar(Activity activity, AchievementStore store, DailyReportPage cards) {
        this.activity = activity;
        this.store = store;
        this.cards = cards;
    }

    /**
     * Converts dp to pixels and rounds the result. For example, at density 2.75, dp(12) gives 33.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }
    private android.graphics.drawable.GradientDrawable panel(int fill, int stroke, int radius) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }
    private android.graphics.drawable.RippleDrawable press(android.graphics.drawable.GradientDrawable content) {
        return new android.graphics.drawable.RippleDrawable(ColorStateList.valueOf(0x33f4cf88), content, null);
    }

    /**
     * Appends a section to body at full width and natural height, with a top margin in dp. The
     * hero, by contrast, is added directly with its own fixed height.
     */
    private void add(View view, int topDp) {
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(topDp);
        body.addView(view, params);
    }
    private Button button(String value) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTextColor(INK);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Keep a 48dp minimum touch target.
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setBackground(press(panel(0xff293b34, 0xff807052, 9)));
        return button;
    }
    /**
     * A disabled button is also dimmed to 46% opacity, so its state stays visible on the dark
     * panels.
     */
    private void enable(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : .46f);
    }

    public void show() {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(16));
        // Pad the content by the system window insets so it stays clear of the system bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            // The base 12/12/12/16 dp padding is kept, and each inset is added on top of it.
            body.setPadding(dp(12) + insets.getSystemWindowInsetLeft(),
                    dp(12) + insets.getSystemWindowInsetTop(),
                    dp(12) + insets.getSystemWindowInsetRight(),
                    dp(16) + insets.getSystemWindowInsetBottom());
            // Consuming the insets stops them from being applied a second time further down the
            // view tree.
            return insets.consumeSystemWindowInsets();
        });
        scroll.addView(body);
        dialog.setContentView(scroll);
        render(dialog);
        dialog.show();
        // The background and full-screen layout are set on the window after show(), so the dialog
        // fills the screen instead of keeping its default wrapped size.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(BG));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void render(Dialog dialog) {
        // Every call clears body and rebuilds everything from scratch. The same dialog is passed
        // along so the close and navigation handlers act on it.
        body.removeAllViews();
        // Today is read again on each render, so the bounds and highlighting follow the date at
        // the moment of the rebuild.
        final LocalDate today = LocalDate.parse(AchievementStore.today());

        // The hero image is decorative and hidden from accessibility services.
        FrameLayout hero = new FrameLayout(activity);
        hero.setBackground(panel(0xff101d21, 0xff807052, 15));
        hero.setClipToOutline(true);
        ImageView art = new ImageView(activity);
        art.setImageResource(R.drawable.hike_calendar_cover);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View veil = new View(activity);
        veil.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xf2101d21, 0x88101d21, 0x10101d21}));
        hero.addView(veil, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout titleBlock = new LinearLayout(activity);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.setGravity(Gravity.CENTER_VERTICAL);
        titleBlock.setPadding(dp(15), dp(10), dp(82), dp(10));
        titleBlock.addView(text("山境冒險手札", 12, GOLD));
        TextView title = text("健行日曆", 25, INK);
        title.setTypeface(null, Typeface.BOLD);
        titleBlock.addView(title);
        titleBlock.addView(text("已記錄 "
                + WalkingAchievements.number(store.model.month(month.toString())) + " 步", 14, INK));
        hero.addView(titleBlock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = button("關閉");
        close.setOnClickListener(view -> dialog.dismiss());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), Gravity.TOP | Gravity.END);
        closeParams.setMargins(0, dp(8), dp(8), 0);
        hero.addView(close, closeParams);
        body.addView(hero, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(132)));

        LinearLayout nav = new LinearLayout(activity);
        nav.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = button("‹ 上個月");
        Button next = button("下個月 ›");
        TextView monthText = text(month.getYear() + " 年 " + month.getMonthValue() + " 月", 17, GOLD);
        monthText.setGravity(Gravity.CENTER);
        monthText.setTypeface(null, Typeface.BOLD);
        nav.addView(previous);
        nav.addView(monthText, new android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(next);
        add(nav, 12);

        // Day keys are ISO date strings, so their order is chronological and firstKey is the
        // earliest record. With no records, today is used instead, which keeps the previous button
        // disabled.
        final String earliest = store.model.days.isEmpty()
                ? today.toString() : store.model.days.firstKey();
        // Navigation is limited to the range from the month of the earliest record up to the
        // current month.
        enable(previous, month.isAfter(YearMonth.from(LocalDate.parse(earliest))));
        enable(next, month.isBefore(YearMonth.from(today)));
        previous.setOnClickListener(view -> {
            month = month.minusMonths(1);
            render(dialog);
        });
        next.setOnClickListener(view -> {
            month = month.plusMonths(1);
            render(dialog);
        });

        LinearLayout header = new LinearLayout(activity);
        // The week starts on Monday, and indices 5 and 6 (Saturday and Sunday) are drawn in gold.
        String[] week = {"一", "二", "三", "四", "五", "六", "日"};
        for (int index = 0; index < week.length; index++) {
            TextView cell = text(week[index], 12, index >= 5 ? GOLD : MUTED);
            cell.setGravity(Gravity.CENTER);
            header.addView(cell, new android.widget.LinearLayout.LayoutParams(0, dp(29), 1));
        }
        add(header, 4);

        // DayOfWeek values run from Monday = 1 to Sunday = 7, so leading is the number of blank
        // slots before day 1. For a 31-day month starting on Wednesday: leading is 2, total is 33,
        // and rowCount is (33 + 6) / 7 = 5. That gives 35 slots, and the last two are blank.
        int leading = month.atDay(1).getDayOfWeek().getValue() - 1;
        int total = month.lengthOfMonth() + leading;
        int rowCount = (total + 6) / 7;
        LinearLayout current = null;
        for (int slot = 0; slot < rowCount * 7; slot++) {
            // A new row starts every seven slots. Slot 0 always creates one, so current is never
            // null when it is used below.
            if (slot % 7 == 0) {
                current = new LinearLayout(activity);
                body.addView(current);
            }
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                    0, dp(52), 1);
            params.setMargins(dp(1), dp(2), dp(1), dp(2));
            if (slot < leading || slot >= total) {
                // Empty placeholder views take weight-1 cells, which keeps the seven columns
                // aligned.
                current.addView(new View(activity), params);
                continue;
            }
            LocalDate date = month.atDay(slot - leading + 1);
            final String key = date.toString();
            // A null value means no record exists for that day. It is shown as pending rather than
            // as 0 steps.
            final Long steps = store.model.days.get(key);
            final boolean future = date.isAfter(today);
            final boolean isToday = date.equals(today);
            final boolean milestone = !store.model.earnedOn(key).isEmpty();
            // Only days up to today that have a record get a ripple, focus and a click handler.
            final boolean clickable = !future && steps != null;
            String value;
            if (future) value = "—";
            else if (steps == null) value = "待確認";
            else if (steps >= 1000) value = String.format(Locale.TAIWAN, "%.1fk", steps / 1000f);
            else value = steps.toString();

            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            // Fill priority is today, then clickable, then the rest. Stroke priority is today in
            // gold, then a badge day in bronze, then the default border.
            android.graphics.drawable.GradientDrawable cellPanel = panel(
                    isToday ? 0xff3b5037 : (clickable ? 0xff263c32 : 0xff192a2c),
                    isToday ? GOLD : (milestone ? 0xff998052 : 0xff304540), 8);
            cell.setBackground(clickable ? press(cellPanel) : cellPanel);
            TextView day = text(Integer.toString(date.getDayOfMonth()), 13,
                    isToday ? GOLD : (future ? MUTED : INK));
            day.setTypeface(null, Typeface.BOLD);
            cell.addView(day);
            cell.addView(text(value, 10,
                    steps != null && steps >= 10_000 ? 0xffd9ed9a : MUTED));
            if (milestone) {
                TextView sparkle = text("✦", 10, GOLD);
                sparkle.setIncludeFontPadding(false);
                cell.addView(sparkle);
            }
            current.addView(cell, params);
            // Screen readers hear the date, an optional "today", then the step count or a
            // future/pending label, and a badge note when one was earned.
            cell.setContentDescription(key + (isToday ? "，今天" : "") + "，"
                    + (clickable ? WalkingAchievements.number(steps) + " 步"
                    : (future ? "未到日期" : "待確認"))
                    + (milestone ? "，達成徽章" : ""));
            if (clickable) {
                cell.setFocusable(true);
                // The captured Long is unboxed into detail's long parameter. That is safe here
                // because clickable guarantees it is not null.
                cell.setOnClickListener(view -> detail(key, steps));
            }
        }

        TextView note = text("✦ 當日達成徽章｜點已記錄的日期看詳情、製作紀念卡。\n"
                + "待確認表示未取得資料，不當作 0 步。\n"
                + "紀念卡使用目前穿搭與寵物，僅回顧實際步數及徽章，不推算 RO 物資。",
                12, MUTED);
        note.setLineSpacing(dp(3), 1f);
        note.setPadding(dp(11), dp(10), dp(11), dp(10));
        note.setBackground(panel(0xff192a2c, 0xff304540, 10));
        add(note, 12);
    }

    private void detail(String key, long steps) {
        // The list of badge ids earned on that date is the same source the grid uses for its
        // sparkle marker.
        java.util.ArrayList<Integer> earned = store.model.earnedOn(key);
        StringBuilder message = new StringBuilder("步行 ")
                .append(WalkingAchievements.number(steps)).append(" 步\n")
                .append("冒險 ").append(WalkingAchievements.number(steps / 20L))
                .append(" 輪\n\n當日徽章：");
        if (earned.isEmpty()) message.append("無新增紀錄");
        else for (int id : earned) message.append("\n◆ ").append(WalkingAchievements.NAMES[id]);
        AdventureUi.dialog(activity)
                .setTitle(key)
                .setMessage(message.toString())
                .setPositiveButton("製作紀念卡",
                        (ignored, which) -> cards.show(key))
                .setNegativeButton("返回", null)
                .show();
    }
}

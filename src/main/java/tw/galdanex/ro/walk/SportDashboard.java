/*
 * Draws a step-tracking dashboard as three tiles: a daily summary, a monthly milestone track with
 * badges, and a daily ten-thousand-step challenge. It also supplies a small indicator drawable for
 * navigation items. Callers push counters through update and updateBadges, and each compares the
 * new values with the stored ones so tiles are invalidated only when something changed. Each
 * tile's onDraw then reads steps, coins, month, confirmed and monthlyBadges directly from the
 * outer object. All tiles draw in a 360-unit-wide logical space through one shared, mutable paint.
 * The summary tile runs a sweep highlight over the step count, timed by celebration and a day
 * stored in preferences, and pauses it whenever the tile is hidden or loses focus.
 */
package tw.galdanex.ro.walk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

public final class SportDashboard {

    private static final int WHITE = 0xffEDF5F8;

    private static final int MUTED = 0xffA7BCC6;

    private static final int LIME = 0xffBDFF48;

    private static final int GOLD = 0xffF4D77B;

    private final Context context;

    /**
     * Shared by every text and shape draw. Callers set colour, style, size, typeface and shader
     * just before use, so a value left over from an earlier draw is always overwritten rather than
     * relied on.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Bitmap filtering smooths icons as they are stretched into their destination rectangles.
     */
    private final Paint pixel = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final CharacterArt badgeArt;

    private final Bitmap exp;

    private final Bitmap drop;

    private final Bitmap seed;

    private final Bitmap berry;

    private final Bitmap walk;

    private final Bitmap mountain;

    private final Bitmap coin;

    private final Bitmap flag;

    private final Bitmap gift;

    private final Bitmap ticket;

    private final Bitmap checkpoint;

    /**
     * Day string from the last update call. Comparing it lets a new day force a redraw even when
     * every counter is unchanged.
     */
    private String civilDay = "";

    /**
     * Sweep timing state that persists across redraws of the summary tile.
     */
    private final MilestoneStyle celebration = new MilestoneStyle();

    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Ids earned this month. The list is replaced whole in updateBadges and never mutated in
     * place, which keeps the equals check there meaningful.
     */
    private ArrayList<Integer> monthlyBadges = new ArrayList<>();

    /**
     * Today's step count. It is compared against MilestoneStyle.GOAL in the challenge tile and the
     * summary badge.
     */
    private long steps;

    private long coins;

    private long month;

    /**
     * When false, the coin figure is an estimate: an extra label is drawn and the accessibility
     * text gains a marker.
     */
    private boolean confirmed;

    /**
     * Run when the badge area of the milestone tile is tapped. If it is null, the tap does
     * nothing.
     */
    public Runnable monthlyBadgeClick;

    public final Summary summary;

    public final Milestones milestones;

    public final Challenge challenge;

    /**
     * The tiles are inner views, so they read this object's fields when drawing. The bitmaps they
     * use are decoded right after the tiles are built.
     */
    public SportDashboard(Context context) {
        this.context = context;
        badgeArt = new CharacterArt(context);
        summary = new Summary(context);
        milestones = new Milestones(context);
        challenge = new Challenge(context);
        exp = bitmap(R.drawable.original_exp);
        drop = bitmap(R.drawable.original_drop);
        seed = bitmap(R.drawable.original_seed);
        berry = bitmap(R.drawable.reward_berry);
        walk = bitmap(R.drawable.original_walk);
        mountain = bitmap(R.drawable.original_mountains);
        coin = bitmap(R.drawable.original_coin);
        flag = bitmap(R.drawable.original_milestone);
        gift = bitmap(R.drawable.original_gift);
        ticket = bitmap(R.drawable.original_ticket);
        checkpoint = bitmap(R.drawable.original_checkpoint);
    }

    private Bitmap bitmap(int resource) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the bitmap at its native pixel size. All sizing
        // happens later through the destination rectangles in drawBitmap.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resource, options);
    }

    /**
     * Returns early only if all four values and the current day match what is stored. Otherwise it
     * stores them, rebuilds the summary's spoken description and invalidates all three tiles,
     * since each reads steps or month.
     */
    public void update(long today, long earned, long total, boolean confirmed) {
        String day = AchievementStore.today();
        if (steps == today && coins == earned && month == total
                && this.confirmed == confirmed && civilDay.equals(day)) {
            return;
        }
        civilDay = day;
        steps = today;
        coins = earned;
        month = total;
        this.confirmed = confirmed;
        summary.setContentDescription("本日步行步數" + today + "，本日獲得體幣"
                + earned + (confirmed ? "" : "預估") + "，本月累計步數" + total);

        summary.invalidate();
        milestones.invalidate();
        challenge.invalidate();
    }

    /**
     * A null achievements object counts as no badges. ArrayList.equals compares elements in order,
     * so the same ids in a different order still count as a change and trigger a redraw.
     */
    public void updateBadges(WalkingAchievements achievements, String yearMonth) {
        ArrayList<Integer> next = achievements == null
                ? new ArrayList<>()
                : achievements.earnedInMonth(yearMonth);
        if (next.equals(monthlyBadges)) return;
        monthlyBadges = next;
        milestones.setContentDescription("本月里程碑，本月取得"
                + next.size() + "枚不同徽章，點擊右側查看");
        milestones.invalidate();
    }

    private String format(long value) {
        // Adds grouping separators, for example 12345 becomes "12,345".
        return String.format(Locale.TAIWAN, "%,d", value);
    }

    private void text(Canvas canvas, String value, float x, float y,
                      float size, int color, boolean bold) {
        // Clears any gradient left by panel or a progress bar so text is drawn in a flat colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif",
                bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Shrinks the size in 0.5 steps from the preferred size until the bold text fits the width,
     * stopping at 7. For example, with preferred 64: if 64 is too wide, it tries 63.5, then 63,
     * and so on. If nothing fits, it returns 7 even though the text still overflows. It leaves
     * paint's size and typeface changed as a side effect.
     */
    private float fit(String value, float preferred, float width) {
        float result = preferred;
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        while (result > 7f) {
            paint.setTextSize(result);
            if (paint.measureText(value) <= width) return result;
            result -= .5f;
        }
        return result;
    }

    private void right(Canvas canvas, String value, float end, float y,
                       float size, int color, boolean bold) {
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(size);
        // Starts the text at end minus its measured width, so the text ends at x = end.
        text(canvas, value, end - paint.measureText(value), y, size, color, bold);
    }

    /**
     * Fills a rounded card with a diagonal gradient, then strokes a thin border inset by one unit.
     * It leaves the paint style set to FILL for the next caller.
     */
    private void panel(Canvas canvas, float height) {
        paint.setShader(new LinearGradient(0, 0, 360, height,
                0xff1A3440, 0xff142B35, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(1, 1, 359, height - 1, 17, 17, paint);
        paint.setShader(null);
        paint.setColor(0xff36505B);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.8f);
        canvas.drawRoundRect(1, 1, 359, height - 1, 17, 17, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The header count is always drawn. At most three badge icons are drawn, at x = 235, 269 and
     * 303, followed by a count of the rest. For example, five badges give three icons and "＋2".
     */
    private void monthlyCrests(Canvas canvas) {
        right(canvas, "本月徽章 " + monthlyBadges.size() + "  ›", 344, 22,
                8.5f, MUTED, false);
        if (monthlyBadges.isEmpty()) {
            right(canvas, "尚無新徽章", 344, 58, 10, MUTED, false);
            return;
        }
        for (int index = 0; index < Math.min(3, monthlyBadges.size()); index++) {
            float x = 235 + index * 34;
            paint.setColor(0xff152C38);
            canvas.drawCircle(x + 14, 48, 15, paint);
            canvas.drawBitmap(badgeArt.image(WalkingAchievements.resource(monthlyBadges.get(index))),
                    null, new RectF(x, 34, x + 28, 62), pixel);
        }
        if (monthlyBadges.size() > 3) {
            right(canvas, "＋" + (monthlyBadges.size() - 3), 344, 76,
                    8, GOLD, true);
        }
    }

    /**
     * When the goal is not reached, it pauses the sweep and draws no badge. Otherwise it asks
     * celebration whether this is a fresh start for today, drawing the sweep while the phase is
     * below 1. After that, it schedules one delayed redraw if celebration reports a positive
     * delay.
     */
    private void drawMilestone(Canvas canvas, String fullToday,
                               float size, float endX) {
        if (!MilestoneStyle.achieved(steps)) {
            summary.stopSweep();
            return;
        }
        // Clears any queued tick before deciding again, so at most one delayed redraw is ever
        // pending.
        summary.cancelSweepCallback();
        SharedPreferences preferences = context.getSharedPreferences(
                "milestone_visual_v1", Context.MODE_PRIVATE);
        long now = SystemClock.uptimeMillis();
        String today = AchievementStore.today();
        // Animation is allowed only while the tile is shown, its window has focus and system
        // animations are not switched off.
        boolean canAnimate = summary.isShown() && summary.hasWindowFocus()
                && ValueAnimator.areAnimatorsEnabled();
        boolean fresh = celebration.start(today, steps, now, canAnimate,
                preferences.getString("shownDay", ""));
        // Saves today's day once a fresh celebration starts. apply writes the value
        // asynchronously.
        if (fresh) preferences.edit().putString("shownDay", today).apply();
        float progress = celebration.phase(now);
        if (progress < 1f && ValueAnimator.areAnimatorsEnabled()) {
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(size);
            Path glyphPath = new Path();
            // Builds the outline at the same origin (16, 105) and size as the digits drawn in
            // onDraw, so the clip matches them exactly.
            paint.getTextPath(fullToday, 0, fullToday.length(), 16f, 105f, glyphPath);
            // The highlight head moves from -20 at progress 0 to endX + 45 at progress 1. For
            // example, with endX 200 and progress 0.5: -20 + 265 × 0.5 = 112.5.
            float head = -20f + (endX + 65f) * progress;
            sweepPaint.setShader(new LinearGradient(
                    head - 28f, 20f, head + 28f, 42f,
                    new int[]{0x00FFF9DF, 0xB3FFF9DF, 0x00FFF9DF},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
            canvas.save();
            canvas.clipPath(glyphPath);
            // The rectangle spans from the text top down to 110 to cover descenders. The glyph
            // clip limits the painted gradient to the digit shapes.
            canvas.drawRect(16f, 105f - size, endX, 110f, sweepPaint);
            canvas.restore();
            sweepPaint.setShader(null);
            // The next frame is requested only while visible and focused. Otherwise a visibility
            // or focus callback must invalidate the tile to resume it.
            if (summary.isShown() && summary.hasWindowFocus()) {
                summary.postInvalidateOnAnimation();
            }
        } else {
            long delay = celebration.delay(now);
            if (delay > 0L && summary.isShown() && summary.hasWindowFocus()) {
                summary.scheduleSweep(delay);
            }
        }
        // The "goal reached" badge is drawn whenever the goal is met, whether or not the sweep is
        // running.
        paint.setColor(0xff57491E);
        canvas.drawRoundRect(167, 15, 240, 33, 5, 5, paint);
        paint.setColor(0xffB79748);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(.7f);
        canvas.drawRoundRect(167, 15, 240, 33, 5, 5, paint);
        paint.setStyle(Paint.Style.FILL);
        text(canvas, "✓ 萬步達標", 174, 27, 8.5f, 0xffF3CF73, true);
    }

    // Tiles draw in a logical space 360 units wide, scaled to the view width.
    abstract class Tile extends View {

        /**
         * Height in the same 360-wide logical units used for drawing.
         */
        final float logicalHeight;

        Tile(Context context, float logicalHeight) {
            super(context);
            this.logicalHeight = logicalHeight;
        }

        /**
         * Scales the canvas uniformly by width / 360. Every onDraw must call canvas.restore at its
         * end to undo this save.
         */
        protected void begin(Canvas canvas) {
            canvas.save();
            float scale = getWidth() / 360f;
            canvas.scale(scale, scale);
            panel(canvas, logicalHeight);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            // Keeps the aspect ratio and ignores the height spec. For example, a 1080-pixel-wide
            // Summary (188 units) is measured 1080 / 360 × 188 = 564 pixels tall.
            setMeasuredDimension(width, Math.round(width / 360f * logicalHeight));
        }
    }

    public final class Summary extends Tile {

        /**
         * Only invalidates, so the next onDraw goes through drawMilestone and decides the
         * animation state again.
         */
        private final Runnable sweepTick = () -> invalidate();

        Summary(Context context) {
            super(context, 188f);
        }

        private void cancelSweepCallback() {
            if (sweepTick != null) removeCallbacks(sweepTick);
        }

        private void scheduleSweep(long delay) {
            cancelSweepCallback();
            postDelayed(sweepTick, delay);
        }

        /**
         * Removes the pending tick and also pauses celebration, so the timing does not run on
         * while hidden.
         */
        private void stopSweep() {
            cancelSweepCallback();
            celebration.pause();
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            // isShown also checks ancestor visibility, so hiding a parent view stops the sweep
            // too.
            if (!isShown()) stopSweep();
            else invalidate();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility != VISIBLE) stopSweep();
            else invalidate();
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (!hasFocus) stopSweep();
            else invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Runs before super, so the pending callback is removed while the view is still
            // attached.
            stopSweep();
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            begin(canvas);
            canvas.drawBitmap(mountain, null, new RectF(204, 13, 359, 103), pixel);
            canvas.drawBitmap(walk, null, new RectF(16, 13, 38, 39), pixel);
            text(canvas, "本日步行步數", 45, 32, 14, WHITE, true);

            String value = format(steps);
            // Caps the digits at 281 units wide starting from x = 16, leaving room for the unit
            // label.
            float size = fit(value, 64, 281);
            int stepValueColor = MilestoneStyle.achieved(steps) ? 0xffF3CF73 : LIME;
            text(canvas, value, 16, 105, size, stepValueColor, true);
            // text has just set this value's size and typeface, so the measurement matches the
            // drawn digits.
            float valueWidth = paint.measureText(value);
            float endX = 16 + valueWidth;
            // Drawn after the digits so the highlight sits on top of them.
            drawMilestone(canvas, value, size, endX);
            // The unit sits 8 units after the digits but is capped at x = 333 so it stays inside
            // the card.
            text(canvas, "步", Math.min(333, endX + 8), 105, 19, WHITE, true);

            paint.setColor(0xff50666E);
            paint.setStrokeWidth(.6f);
            canvas.drawLine(15, 125, 345, 125, paint);
            canvas.drawLine(181, 140, 181, 174, paint);

            canvas.drawBitmap(coin, null, new RectF(17, 142, 48, 173), pixel);
            text(canvas, "本日獲得體幣", 57, 146, 10, MUTED, false);
            if (!confirmed) {
                text(canvas, "預估", 128, 146, 7, 0xff8FA8B2, false);
            }
            String gained = format(coins);
            text(canvas, gained, 57, 172, fit(gained, 25, 113), GOLD, true);

            canvas.drawBitmap(walk, null, new RectF(193, 145, 215, 174), pixel);
            text(canvas, "本月累計步數", 225, 146, 10, MUTED, false);
            String monthValue = format(month);
            text(canvas, monthValue, 225, 172, fit(monthValue, 25, 119), WHITE, true);
            canvas.restore();
        }
    }

    public final class Milestones extends Tile {

        Milestones(Context context) {
            super(context, 204f);
            setClickable(true);
            setFocusable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Converts touch coordinates to logical units. Y is also divided by width because
            // begin scales both axes by width / 360. For example, at width 1080 a touch at (700,
            // 150) maps to (233.3, 50), which is inside the badge area.
            float logicalX = event.getX() * 360f / getWidth();
            float logicalY = event.getY() * 360f / getWidth();
            if (logicalX >= 211f && logicalY < 80f) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClickForBadges();
                    return true;
                }
                // Consuming ACTION_DOWN in the badge area makes the matching ACTION_UP arrive
                // here. Touches outside that area get the default View handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) return true;
            }
            return super.onTouchEvent(event);
        }

        private void performClickForBadges() {
            if (monthlyBadgeClick != null) monthlyBadgeClick.run();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            begin(canvas);
            canvas.drawBitmap(flag, null, new RectF(14, 12, 38, 36), pixel);
            text(canvas, "本月里程碑", 44, 31, 15, WHITE, true);

            String monthValue = format(month);
            float rendered = fit(monthValue, 31, 108);
            text(canvas, monthValue, 15, 70, rendered, LIME, true);
            // After text, paint holds the fitted size, so the unit label is placed 5 units after
            // the actual number width.
            float valueWidth = paint.measureText(monthValue);
            text(canvas, "/ 180,000 步", 15 + valueWidth + 5, 70,
                    9.5f, WHITE, true);
            monthlyCrests(canvas);

            paint.setColor(0xff455965);
            canvas.drawRoundRect(15, 88, 345, 97, 5, 5, paint);
            // Capped at 1, so months past 180,000 fill the whole bar. For example, month 90,000
            // gives 0.5, which fills up to x = 180.
            float ratio = Math.min(1f, month / 180000f);
            if (ratio > 0f) {
                paint.setShader(new LinearGradient(15, 88, 345, 88,
                        0xff83E151, LIME, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(15, 88, 15 + ratio * 330, 97, 5, 5, paint);
                paint.setShader(null);
            }

            paint.setColor(0xff8DA0A6);
            paint.setStrokeWidth(1f);
            canvas.drawLine(29, 112, 332, 112, paint);
            // Six stages every 30,000 steps, spaced 60.6 apart from x = 29 to about 332. The last
            // stage always shows the gift icon whether or not it is reached; the others show a
            // checkpoint when reached and a hollow circle when not.
            for (int stage = 0; stage < 6; stage++) {
                float x = 29 + stage * 60.6f;
                boolean reached = month >= (long) (stage + 1) * 30000;
                if (stage == 5) {
                    canvas.drawBitmap(gift, null,
                            new RectF(x - 10, 102, x + 10, 122), pixel);
                } else if (!reached) {
                    paint.setColor(0xff17303C);
                    canvas.drawCircle(x, 112, 6, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.2f);
                    paint.setColor(0xffACBEC7);
                    canvas.drawCircle(x, 112, 6, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    canvas.drawBitmap(checkpoint, null,
                            new RectF(x - 9, 103, x + 9, 121), pixel);
                }
                // Labels run 3 to 18, in units of ten thousand, matching the thresholds 30,000 to
                // 180,000.
                text(canvas, (stage + 1) * 3 + "萬", x - 9, 133, 9, MUTED, false);
            }

            paint.setColor(0xff203D47);
            canvas.drawRoundRect(10, 144, 350, 194, 10, 10, paint);
            // The number of completed stages, capped at 5. For example, month 95,000 gives level 3
            // and a next target of 120,000. At 180,000 or more, level 5 shows 180,000 with the
            // completion label.
            int level = (int) Math.min(5, month / 30000);
            String nextLabel = month >= 180000 ? "本月目標達成" : "下一階段";
            text(canvas, nextLabel, 19, 159, 9, GOLD, false);
            String nextStep = format((level + 1) * 30000);
            text(canvas, nextStep, 19, 182, 18, GOLD, true);
            float stepWidth = paint.measureText(nextStep);
            text(canvas, "步", 19 + stepWidth + 3, 182, 8, GOLD, false);

            // Both tables have six entries, one per level 0 to 5, so level can index them
            // directly.
            int[] expMultiplier = {2, 3, 4, 5, 6, 10};
            int[] seedMultiplier = {2, 3, 2, 3, 3, 5};
            // From level 2 upward, the third reward switches to the other icon and name.
            Bitmap[] icons = {
                    exp, drop, level < 2 ? seed : berry
            };
            String[] names = {
                    "經驗糖×" + expMultiplier[level], "掉寶糖×" + expMultiplier[level],
                    (level < 2 ? "天地樹芽×" : "天地樹果×")
                            + seedMultiplier[level]
            };
            for (int index = 0; index < icons.length; index++) {
                // Reward columns are centred at x = 151, 224 and 297, and each name is centred
                // under its icon.
                float center = 151 + index * 73;
                canvas.drawBitmap(icons[index], null,
                        new RectF(center - 13, 151, center + 13, 174), pixel);
                paint.setTextSize(8.5f);
                paint.setTypeface(Typeface.DEFAULT);
                float textWidth = paint.measureText(names[index]);
                text(canvas, names[index], center - textWidth / 2, 187, 8.5f, WHITE, false);
            }
            canvas.restore();
        }
    }

    public final class Challenge extends Tile {

        Challenge(Context context) {
            super(context, 86f);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            begin(canvas);
            canvas.drawBitmap(ticket, null, new RectF(13, 10, 40, 37), pixel);
            text(canvas, "萬步挑戰", 45, 31, 15, WHITE, true);
            String progress = format(steps) + " / 10,000 步";
            // The progress text is fitted to 155 units and right-aligned at x = 345.
            right(canvas, progress, 345, 30,
                    fit(progress, 12, 155), WHITE, true);

            paint.setColor(0xff455965);
            canvas.drawRoundRect(15, 45, 345, 53, 4, 4, paint);
            if (steps > 0L) {
                paint.setShader(new LinearGradient(15, 45, 345, 45,
                        0xff83E151, LIME, Shader.TileMode.CLAMP));
                // The fill width is steps / GOAL capped at 1, times the 330-unit track. Zero steps
                // skips the gradient entirely.
                canvas.drawRoundRect(15, 45, 15 + Math.min(1f, steps / (float) MilestoneStyle.GOAL) * 330,
                        53, 4, 4, paint);
                paint.setShader(null);
            }
            text(canvas, "掃蕩券＋神奇糖果＋隔日健身祝福", 15, 73,
                    8.5f, MUTED, false);
            // The remaining count is computed only while below the goal, so it is never negative.
            String status = steps >= MilestoneStyle.GOAL
                    ? "✓ 今日已達標"
                    : "還差 " + format(MilestoneStyle.GOAL - steps) + " 步";
            right(canvas, status, 345, 73, 8,
                    steps >= MilestoneStyle.GOAL ? GOLD : MUTED, false);
            canvas.restore();
        }
    }

    /**
     * When selected, draws only a 20-by-2 lime bar centred at the top of the bounds; otherwise it
     * draws nothing. Alpha and colour filter calls are ignored, and it reports itself as
     * translucent.
     */
    public static Drawable navBackground(final boolean selected) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                if (!selected) return;
                Rect bounds = getBounds();
                paint.setColor(LIME);
                float cx = bounds.centerX();
                canvas.drawRoundRect(cx - 10, bounds.top + 1,
                        cx + 10, bounds.top + 3, 2, 2, paint);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }
}

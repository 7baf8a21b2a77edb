/*
 * Draws one of three tappable summary cards, chosen by `kind` (0 offline report, 1 daily memento
 * card, 2 badge album), on a fixed 360-unit-wide design canvas. `update` stores the latest report,
 * step count, badges, outfit and pet, rewrites the accessibility description and requests a
 * redraw. `onMeasure` and `onDraw` share the same height ratio, so every coordinate in `onDraw` is
 * in design units scaled to the real width. `text` is the shared label helper and shrinks strings
 * to fit their column.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.util.ArrayList;

public final class RewardOverview extends View {
    private final int kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint images = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pixel = new Paint();
    private AdventureReports.Record record;
    private WalkingAchievements achievements;
    private long today;
    /**
     * -1 means no pet, so `onDraw` skips drawing one until an `update` supplies a `PetStore`.
     */
    private int mob = -1;
    private int stage;
    private int[] worn = {-1, -1, -1};
    private final CharacterArt art;
    private final PetSprites pets;
    private final String[] titles = {"離線冒險報告", "本日冒險成就紀念卡", "成就徽章冊"};

    public RewardOverview(Context context, int kind) {
        super(context);
        this.kind = kind;
        art = new CharacterArt(context);
        pets = new PetSprites(context);
        images.setFilterBitmap(true);
        pixel.setFilterBitmap(false);
        setClickable(true);
        setFocusable(true);
        // `kind` must be 0, 1 or 2, because any other value fails here when indexing `titles`.
        setContentDescription(titles[kind]);
    }

    public void update(AdventureReports.Record record, long todaySteps, WalkingAchievements achievements) {
        update(record, todaySteps, achievements, null, null);
    }

    public void update(AdventureReports.Record record, long todaySteps, WalkingAchievements achievements, int[] outfit, PetStore pet) {
        this.record = record;
        today = todaySteps;
        this.achievements = achievements;
        // The outfit is cloned, so later changes to the caller's array do not affect the drawing,
        // and a null outfit keeps the previous one.
        if (outfit != null) worn = outfit.clone();
        if (pet != null) {
            mob = pet.displayMob();
            stage = pet.displayStage();
        }
        String value = kind == 0 ? (record == null ? "尚無離線紀錄" : "新增" + record.steps() + "步")
                : kind == 1 ? WalkingAchievements.number(todaySteps) + "步"
                : (achievements == null ? 0 : achievements.count()) + "枚已獲得徽章";
        setContentDescription(titles[kind] + "，" + value + "，輕點查看");
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height uses the same 360-unit design as `onDraw`: a width of 720 gives 280 for kind
        // 1 and 268 for the others.
        int height = Math.round(width * (kind == 1 ? 140f : 134f) / 360f);
        setMeasuredDimension(width, height);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold, float maxWidth) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        // Oversized text is scaled down in proportion, with a floor of 9. For example, size 19
        // measuring 300 against a limit of 225 becomes 19 × 225 / 300 = 14.25.
        if (maxWidth > 0f && paint.measureText(value) > maxWidth) paint.setTextSize(Math.max(9f, size * maxWidth / paint.measureText(value)));
        canvas.drawText(value, x, y, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float height = kind == 1 ? 140f : 134f;
        canvas.save();
        // After this scale, every coordinate below is in design units, so a view 720 wide draws
        // everything at twice the size.
        canvas.scale(getWidth() / 360f, getWidth() / 360f);
        paint.setStyle(Paint.Style.FILL);
        int start = kind == 0 ? 0xFF353F2E : kind == 1 ? 0xFF244039 : 0xFF1C2E3B;
        int end = kind == 0 ? 0xFF20312F : 0xFF1C2E3B;
        // The gradient runs from the top-right corner to the bottom-left. Kinds 1 and 2 share the
        // same end colour.
        paint.setShader(new LinearGradient(360f, 0f, 0f, height, start, end, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(1f, 1f, 359f, height - 1f, 17f, 17f, paint);
        // The shader must be cleared before the border, otherwise the stroke would also be painted
        // with the gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(kind == 0 ? 0xFF555D48 : kind == 1 ? 0xFF466455 : 0xFF385363);
        canvas.drawRoundRect(1f, 1f, 359f, height - 1f, 17f, 17f, paint);
        paint.setStyle(Paint.Style.FILL);

        if (kind == 0) {
            text(canvas, "離線期間的冒險戰果", 18, 25, 9f, 0xFFEACC82, false, 220);
            text(canvas, titles[0], 18, 52, 19f, 0xFFF1F4F5, true, 225);
            text(canvas, record == null ? "離線散步後回來，" : "離線期間走過的路，", 18, 76, 10f, 0xFFA6BBC3, false, 212);
            text(canvas, record == null ? "就會留下實際冒險紀錄。" : "與收穫都替你整理好了。", 18, 92, 10f, 0xFFA6BBC3, false, 212);
            text(canvas, record == null ? "查看冒險紀錄　↗"
                            : "新增 " + WalkingAchievements.number(record.steps()) + " 步 · 查看戰果　↗",
                    18, 117, 11f, 0xFFEACC82, true, 237);
            canvas.drawBitmap(art.image("adventure_victory"), null, new RectF(260f, 25f, 345f, 110f), images);
        } else if (kind == 1) {
            text(canvas, "本日冒險成就紀念卡", 18, 26, 9f, 0xFFB9D898, false, 222);
            text(canvas, "本日成就紀念卡", 18, 53, 19f, 0xFFF1F4F5, true, 222);
            text(canvas, "你的步數、人物與夥伴，", 18, 79, 10f, 0xFFA6BBC3, false, 216);
            text(canvas, "一起放進今天的紀念卡。", 18, 96, 10f, 0xFFA6BBC3, false, 216);
            text(canvas, "製作今天的紀念卡　↗", 18, 122, 11f, 0xFFC6E79E, true, 225);

            canvas.save();
            // The mini card is tilted 7° about (303, 70), and the clip keeps its text, character
            // and pet inside the tilted rectangle.
            canvas.rotate(7f, 303f, 70f);
            Path path = new Path();
            path.addRect(new RectF(263f, 15f, 337f, 125f), Path.Direction.CW);
            canvas.clipPath(path);
            canvas.drawBitmap(art.image("daily_card_background"), null, new RectF(263f, 15f, 337f, 125f), images);
            text(canvas, "今日冒險完成", 272f, 34f, 6f, 0xFF294E41, true, 59f);
            text(canvas, WalkingAchievements.number(today), 270f, 50f, 13f,
                    MilestoneStyle.achieved(today) ? 0xFFE99A16 : 0xFF294E41, true, 62f);

            // The job is copied into the shared art object just before drawing, so the figure uses
            // the current visual job.
            art.job = JobStore.visualJob;
            art.draw(canvas, "front", 0, new RectF(271f, 56f, 313f, 105f), worn);
            if (mob >= 0) pets.drawMonster(canvas, mob, stage, "idle", "front", 0, 300f + 15f, 93f + 15f,
                    12f, 1f, 1f, 0f);
            canvas.restore();
        } else {
            text(canvas, "我的收藏與展示欄", 18, 26, 9f, 0xFFAEC5C6, false, 220);
            text(canvas, titles[2], 18, 53, 19f, 0xFFF1F4F5, true, 216);
            text(canvas, "已獲得 " + (achievements == null ? 0 : achievements.count()) + " / 24 枚徽章，", 18, 78, 11f, 0xFFCBDCB7, false, 214);
            text(canvas, "選出最想展示的三枚。", 18, 96, 10f, 0xFFA6BBC3, false, 211);
            text(canvas, "打開我的徽章冊　↗", 18, 119, 11f, 0xFFC2D6D2, true, 224);
            ArrayList<Integer> showcase = new ArrayList<>();
            if (achievements != null) {
                // Showcase choices come first, in their stored order, and unowned or repeated ids
                // are dropped.
                for (int id : achievements.showcase) {
                    if (achievements.owned(id) && !showcase.contains(id)) showcase.add(id);
                }
                // 展示欄不足三枚時，從編號最大的已獲得徽章補上
                for (int id = 23; id >= 0 && showcase.size() < 3; id--) {
                    if (achievements.owned(id) && !showcase.contains(id)) showcase.add(id);
                }
            }
            canvas.save();
            canvas.rotate(-8f, 302f, 78f);
            // The three slots step 24 units apart while each badge is 47 wide, so they overlap.
            // Only the first three collected ids are drawn, and empty slots get an outlined
            // circle.
            for (int index = 0; index < 3; index++) {
                float x = 253f + index * 24f;
                if (index < showcase.size()) {
                    canvas.drawBitmap(art.image(WalkingAchievements.resource(showcase.get(index))), null,
                            new RectF(x, 54f, x + 47f, 101f), images);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1f);
                    paint.setColor(0xFF627A7C);
                    canvas.drawCircle(x + 23.5f, 77.5f, 21f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    text(canvas, "○", x + 16f, 82f, 14f, 0xFF8CA8A6, false, 20f);
                }
            }
            canvas.restore();
        }
        // This restore matches the save made before the scale, and the card-specific branches
        // restore their own rotations first.
        canvas.restore();
    }
}

/*
 * Draws a certificate for one adventure record on a fixed 360-unit-wide layout that onDraw scales
 * to the view width. The constructor builds the list of reward tiles once, and the layout height
 * is derived from how many tiles there are. onDraw paints, in order, a gradient background, a
 * double border, drifting sparkles, the emblem, the step total with three stat boxes, the reward
 * tiles, the character in the given clothes, and the footer text. A null record gives a shorter
 * empty-state layout with no tiles. The sparkles animate only during the first ten seconds after
 * construction.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

public final class AdventureCertificateView extends View {
    private final AdventureReports.Record record;
    private final int[] clothes;
    private final CharacterArt art;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pixel = new Paint();
    private final Bitmap emblem;
    /**
     * Start time for the sparkle animation; onDraw measures the seconds elapsed since construction
     * from this value.
     */
    private final long started = SystemClock.uptimeMillis();
    // Loot slots are stored as 0..8, costumes as 100 + wardrobe index.
    private final ArrayList<Integer> rows = new ArrayList<>();
    /**
     * Image-name suffixes indexed by loot slot 0..8. Each tile with id below 100 uses its id to
     * pick a "loot_" image from here.
     */
    private final String[] dropNames = { "small_red", "small_blue", "large_red", "large_blue", "coupon", "ori", "elu", "album", "blessing" };

    public AdventureCertificateView(Context context, AdventureReports.Record record, int[] clothes) {
        super(context);
        this.record = record;
        // Cloning the array means later changes to the caller's array do not change the clothes
        // drawn here.
        this.clothes = clothes.clone();
        art = new CharacterArt(context);
        emblem = art.image("adventure_victory");
        pixel.setFilterBitmap(false);
        // Loot tiles are added only for a confirmed record, and always before any costume tiles,
        // so loot fills the first grid cells.
        if (record != null && record.confirmed)
            for (int i = 0; i < 9; i++)
                if (record.loot[i] > 0) rows.add(i);
        if (record != null)
            for (int i = 0; i < WardrobeLedger.NAMES.length; i++)
                if (record.costumes[i] > 0) rows.add(100 + i);
        setContentDescription(record == null ? "尚無離線冒險紀錄" : "冒險榮譽狀，新增步數" + record.steps() + "，完成冒險" + record.rounds() + "輪");
    }

    /**
     * A 620-unit base plus 68 units for each row of three tiles, with partial rows rounded up; for
     * example 4 tiles give (4+2)/3 = 2 rows, so the height is 756.
     */
    private int height() { return 620 + ((rows.size() + 2) / 3) * 68; }
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Keeps the layout's aspect ratio; at a width of 720 px with a height of 756 units, the
        // measured height is 1512 px.
        int width = MeasureSpec.getSize(widthSpec); setMeasuredDimension(width, Math.round(width / 360f * height()));
    }

    /**
     * The shader is cleared because onDraw leaves the shared paint holding the background
     * gradient.
     */
    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setShader(null); paint.setColor(color); paint.setTextSize(size); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        canvas.drawText(value, x, y, paint);
    }
    private void center(Canvas canvas, String value, float y, float size, int color, boolean bold) {
        // Size and typeface are set before measuring so that measureText matches what text() then
        // draws; the width is centred within 360 units.
        paint.setTextSize(size); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        text(canvas, value, (360 - paint.measureText(value)) / 2f, y, size, color, bold);
    }

    @Override protected void onDraw(Canvas canvas) {
        // After this scale, every coordinate below is in layout units, where the full view width
        // is 360.
        super.onDraw(canvas); float scale = getWidth() / 360f; canvas.save(); canvas.scale(scale, scale); int h = height();
        paint.setShader(new LinearGradient(0, 0, 360, h, new int[] { 0xff142c3b, 0xff081821, 0xff203334 }, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 360, h, paint); paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.4f); paint.setColor(0xffcaa659); canvas.drawRoundRect(12, 12, 348, h - 12, 15, 15, paint);
        paint.setStrokeWidth(.6f); paint.setColor(0xff675a3e); canvas.drawRoundRect(18, 18, 342, h - 18, 11, 11, paint);
        paint.setStyle(Paint.Style.FILL); float seconds = (SystemClock.uptimeMillis() - started) / 1000f;
        for (int i = 0; i < 23; i++) {
            // x spreads sparkles across 24..335. y falls at (i%3+1)*8 units per second and wraps
            // within 260; for i=1 at 2 s, y = 28 + (37 + 2*2*8) % 260 = 97.
            float x = 24 + ((i * 47) % 312), y = 28 + ((i * 37 + (i % 3 + 1) * seconds * 8) % 260);
            paint.setColor(i % 2 == 0 ? 0x99f6d878 : 0x8889dca6); canvas.save(); canvas.rotate(20 * seconds + i * 31, x, y);
            canvas.drawRect(x - 1.5f, y - 3, x + 1.5f, y + 3, paint); canvas.restore();
        }
        center(canvas, "山境健行 · 冒險榮譽狀", 49, 18, 0xfff7dc91, true);
        canvas.drawBitmap(emblem, null, new RectF(76, 64, 284, 272), paint);
        center(canvas, record == null ? "下一段冒險，等你啟程" : "你的努力，值得喝采", 291, 20, 0xffffe3a4, true);
        if (record == null) {
            center(canvas, "離開APP去散步，回來就能留下冒險紀念。", 325, 12, 0xffc0d1d6, false);
            center(canvas, "這裡只記錄實際成果，不會填入示範獎勵。", 347, 11, 0xff8da6ae, false);
        } else {
            center(canvas, String.format(Locale.TAIWAN, "%,d 步", record.steps()), 341, 39, 0xffc7ff58, true);
            center(canvas, "離開後至本次結算 · 每一步都算數", 364, 11, 0xffa7c1ca, false);
            String[] labels = { "完成冒險", "本次入帳體幣", "取得時裝" };
            // Coins are only known after settlement, so an unconfirmed record shows a placeholder
            // in their place.
            String[] values = { record.rounds() + " 輪", record.confirmed ? String.format(Locale.TAIWAN, "%,d", record.coins) : "待同步", record.newStyles() + " 款" };
            for (int i = 0; i < 3; i++) {
                // Three boxes, each 99 units wide, start at x = 25, 130 and 235.
                float x = 25 + i * 105; paint.setColor(0xff1e3946); canvas.drawRoundRect(x, 382, x + 99, 433, 7, 7, paint);
                text(canvas, labels[i], x + 9, 399, 10, 0xffacc3cd, false); text(canvas, values[i], x + 9, 422, 18, 0xfff3d387, true);
            }
            center(canvas, record.confirmed ? "本次同步新增收穫" : "步數已記錄 · 物資連線後更新", 459, 15, 0xfff1d38a, true);
        }
        for (int i = 0; i < rows.size(); i++) {
            // For tile i, the column is i%3 and the row is i/3; tile 4 sits at x=130, y=543.
            int id = rows.get(i), column = i % 3; float x = 25 + column * 105, y = 475 + (i / 3) * 68;
            // Costume tiles and loot slots 7 and 8 get a darker fill and a gold outline.
            boolean style = id >= 100 || id == 7 || id == 8;
            paint.setColor(style ? 0xff3a3c30 : 0xff1b323f); canvas.drawRoundRect(x, y, x + 99, y + 60, 7, 7, paint);
            if (style) { paint.setColor(0xffb99b59); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); canvas.drawRoundRect(x, y, x + 99, y + 60, 7, 7, paint); paint.setStyle(Paint.Style.FILL); }
            // The unfiltered pixel paint keeps the small item images sharp when scaled up to 30
            // units.
            canvas.drawBitmap(art.image(id >= 100 ? "costume_" + (id - 100) : "loot_" + dropNames[id]), null, new RectF(x + 34, y + 4, x + 64, y + 34), pixel);
            String name = id >= 100 ? WardrobeLedger.NAMES[id - 100] : RewardItems.NAMES[id];
            // The record cannot be null here, because the tile list stays empty when the record is
            // null.
            long count = id >= 100 ? record.costumes[id - 100] : record.loot[id];
            text(canvas, name, x + 5, y + 44, 8, 0xffedf4f5, false); text(canvas, "×" + count, x + 5, y + 55, 9, 0xffe9cf86, true);
        }
        // The character sits just below the last tile row, at 611 for 4 tiles, or at a fixed 390
        // in the empty state.
        int heroTop = record == null ? 390 : 475 + ((rows.size() + 2) / 3) * 68;
        art.draw(canvas, "front", 0, new RectF(141, heroTop - 32, 219, heroTop + 59), clothes);
        // The record time is shown in the Asia/Taipei zone whatever the device zone is.
        if (record != null) center(canvas, Instant.ofEpochMilli(record.at).atZone(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("MM月dd日 HH:mm")) + " · 山境健行專屬紀念", h - 48, 9, 0xffc6b57c, false);
        center(canvas, record == null ? "專心運動，回來收下你的榮譽。" : "把每一步，走成下一段冒險。", h - 29, 11, 0xffb2c8c9, false);
        // Redraws about every 40 ms only while the view is shown and focused and under ten seconds
        // have passed. After that the sparkles stay where they were until something else
        // invalidates the view.
        canvas.restore(); if (isShown() && hasWindowFocus() && seconds < 10) postInvalidateDelayed(40);
    }
}

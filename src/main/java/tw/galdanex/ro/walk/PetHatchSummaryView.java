/*
 * Summary card that shows either the active egg with its step progress or, when no egg is active,
 * the egg-box count. update copies what it needs from a PetCollection into fields and invalidates
 * the view, and onDraw reads only those fields. Everything is drawn in a fixed 360x88 design space
 * scaled to the view width. The measured height follows the width in the same ratio.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * 孵化摘要卡片：有孵化中的蛋時顯示蛋與步數進度，否則顯示蛋盒數量。
 * 以 360x88 的座標繪製，再依寬度縮放。
 */
public final class PetHatchSummaryView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pixel = new Paint();
    /**
     * root -1 means no active egg; steps is then 0, so the progress bar has no fill.
     */
    private int root = -1, steps, total;

    public PetHatchSummaryView(Context context) {
        super(context);
        pixel.setFilterBitmap(false); setClickable(true); setFocusable(true);
    }

    public void update(PetCollection collection) {
        PetCollection.Egg egg = collection.activeEgg();
        root = egg == null ? -1 : egg.root; steps = egg == null ? 0 : egg.steps;
        total = collection.eggs.size();
        setContentDescription(root < 0 ? "蛋盒共" + total + "顆，選擇孵化對象"
                : PetCatalog.NAMES[root] + "的蛋孵化中，" + steps + " / 3000步，輕點更換孵化對象");
        invalidate();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The height spec is ignored; a width of 720 gives a height of round(720 * 88 / 360) =
        // 176.
        setMeasuredDimension(width, Math.round(width * 88f / 360f));
    }

    // 文字超過 maxWidth 時縮小字級，最小 9。
    private void text(Canvas c, String value, float x, float y, float size, int color,
                      float maxWidth) {
        paint.setColor(color); paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setTextSize(size);
        if (paint.measureText(value) > maxWidth)
            paint.setTextSize(Math.max(9f, size * maxWidth / paint.measureText(value)));
        c.drawText(value, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // From here on all coordinates are in 360-wide units; the restore at the end undoes the
        // scale.
        float scale = getWidth() / 360f; canvas.save(); canvas.scale(scale, scale);
        paint.setColor(0xFF243631);
        canvas.drawRoundRect(1, 1, 359, 87, 15, 15, paint);
        // The outline reuses the fill rectangle. The style is reset to FILL afterwards because
        // text() and the progress bar share this paint.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f);
        paint.setColor(0xFF41564F); canvas.drawRoundRect(1, 1, 359, 87, 15, 15, paint);
        paint.setStyle(Paint.Style.FILL);
        if (root >= 0) canvas.drawBitmap(PetEggArt.image(getContext(), root),
                null, new RectF(10, 15, 70, 75), pixel);
        else text(canvas, "○", 27, 55, 30, 0xFFEACC82, 40);
        text(canvas, root < 0 ? "選一顆蛋，一起出發" : PetCatalog.NAMES[root] + "的蛋 · 孵化中",
                80, 30, 13, 0xFFF1F4F5, 246);
        text(canvas, root < 0 ? "蛋盒 " + total + " 顆 · 與夥伴培養同時進行"
                : JobUiData.number(steps) + " / 3,000步 · 與培養同時進行", 80, 50, 10,
                0xFFA6BBC3, 242);
        paint.setColor(0xFF4A5B52); canvas.drawRoundRect(80, 63, 326, 68, 3, 3, paint);
        paint.setColor(0xFFEACC82);
        // The fill width is 246 * min(1, steps / 3000): 1500 steps give 123 units, and counts
        // above 3000 stay at the full 246.
        canvas.drawRoundRect(80, 63, 80 + 246 * Math.min(1f, steps / 3000f), 68, 3, 3, paint);
        // The chevron may shrink so that it fits within 13 units near the right edge.
        text(canvas, "›", 338, 51, 19, 0xFFF1F4F5, 13);
        canvas.restore();
    }
}

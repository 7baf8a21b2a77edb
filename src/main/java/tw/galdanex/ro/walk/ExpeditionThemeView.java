/*
 * Draws one theme card in one of two modes. In collection mode it shows the three collectible
 * slots with their progress; otherwise it shows the weekly banner with the theme's boss sprite.
 * All drawing happens in a 360-unit-wide design space scaled to the view width, and the design
 * height (220 or 205) matches the measured aspect ratio. The progress JSON is kept and read again
 * on every draw, while the scenery backdrop is chosen once at construction.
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

import org.json.JSONObject;

public final class ExpeditionThemeView extends View {
    /**
     * Shared by all drawing. text() resets the shader and style on each call because onDraw sets a
     * gradient shader on this paint.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int theme;
    private final JSONObject collection;
    private final boolean shelf;
    private final SceneryBackdrop field;
    private final PetSprites pets;

    public ExpeditionThemeView(Context context, int themeId, JSONObject progress, boolean collectionView) {
        super(context);
        // Clamped so that out-of-range ids still index every ExpeditionTheme table.
        theme = ExpeditionTheme.safe(themeId);
        collection = progress;
        shelf = collectionView;
        field = new SceneryBackdrop(context);
        field.select(ExpeditionTheme.SCENES[theme], false, 0L);
        pets = new PetSprites(context);
        // The completion count in the accessibility text is computed once here, whereas onDraw
        // reads it again on each draw.
        setContentDescription(ExpeditionTheme.NAMES[theme] + "，" + (collectionView
                ? "累計完成 " + ExpeditionTheme.count(progress, theme) + " 趟，徽章一趟、旗幟三趟、紀念框五趟"
                : "本週主題遠征"));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Height keeps the design aspect ratio; for example, a 1080-pixel-wide collection view
        // measures 1080 * 220 / 360 = 660.
        setMeasuredDimension(width, Math.round(width * (shelf ? 220 : 205) / 360f));
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setColor(color);
        paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float design = shelf ? 220f : 205f;
        canvas.save();
        // The same factor is used on both axes, so the 360 × design box fills the measured size
        // exactly.
        canvas.scale(getWidth() / 360f, getWidth() / 360f);

        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, 360, design), 18, 18, Path.Direction.CW);
        canvas.clipPath(clip);

        paint.setColor(0xff18313c);
        canvas.drawRect(0, 0, 360, design, paint);
        canvas.save();
        // In collection mode the backdrop shows only in the top 75 units, leaving the lower area
        // for the item slots. The backdrop is still drawn at 205 units tall and cropped by this
        // clip.
        canvas.clipRect(0, 0, 360, shelf ? 75 : 205);
        field.draw(canvas, 360f, 205f, 0f, 0L);
        canvas.restore();
        // A horizontal gradient from nearly opaque to translucent darkens the left side, where the
        // title text is drawn over the scenery.
        paint.setShader(new LinearGradient(0, 0, 360, 0,
                0xf00f252e, 0x45112631, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 360, shelf ? 75 : 205, paint);
        paint.setShader(null);

        text(canvas, shelf ? "主題收藏  /  " + ExpeditionTheme.count(collection, theme) + " 趟" : "WEEKLY EXPEDITION",
                18, 24, 10, ExpeditionTheme.COLORS[theme], true);
        text(canvas, ExpeditionTheme.NAMES[theme], 18, 53, 25, 0xfff2eedc, true);

        if (shelf) {
            for (int kind = 0; kind < 3; kind++) {
                // Slots use the shared item numbering, so theme 2's slots are items 6, 7 and 8.
                int item = theme * 3 + kind;
                // Places the three slot centres at 60, 180 and 300, one per third of the width.
                float center = 60f + kind * 120f;
                boolean got = ExpeditionTheme.owned(collection, item);
                ExpeditionEmblem.draw(canvas, item, center, 126f, 70f, got);
                text(canvas, ExpeditionTheme.KIND_NAMES[kind], center - 33f, 181, 11,
                        got ? 0xfff2e4bd : 0xffa0b0b6, true);
                long done = ExpeditionTheme.count(collection, theme);
                // An owned item shows whether it is the showcased one; otherwise progress is
                // capped at the goal. For example, 7 runs with the banner not owned shows "3 / 3
                // 趟", and 4 runs toward the frame shows "4 / 5 趟".
                String state = got ? (ExpeditionTheme.selected(collection, kind) == item ? "展示中" : "已收藏")
                        : Math.min(done, ExpeditionTheme.GOALS[kind]) + " / " + ExpeditionTheme.GOALS[kind] + " 趟";
                text(canvas, state, center - 22f, 201, 11,
                        got ? ExpeditionTheme.COLORS[theme] : 0xffa0b0b6, false);
            }
        } else {
            text(canvas, ExpeditionTheme.SUBTITLES[theme], 18, 79, 12, 0xffe4e6d1, false);
            text(canvas, "60,000", 18, 135, 36, 0xffcbf16a, true);
            text(canvas, "全隊共同步數 · 2～4 人", 20, 159, 12, 0xffe8ecdf, false);
            text(canvas, "七天內合力抵達，留下主題收藏", 20, 186, 11, 0xffd5ddcf, false);
            // Draws the theme's BOSSES entry through PetSprites on the right side of the banner.
            pets.drawMonsterWithin(canvas, ExpeditionTheme.BOSSES[theme], 3,
                    "idle", "front", 0,
                    281, 188, 88, 1f, 1f, 0f, 220, 90, 349, 195);
        }
        // Matches the save before scaling; the inner save/restore pair around the backdrop keeps
        // its clip from limiting the text.
        canvas.restore();
    }
}

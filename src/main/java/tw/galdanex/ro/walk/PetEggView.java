/*
 * Draws a preview of one egg whose root and step count are fixed at construction. It paints a
 * translucent shadow oval, then the egg art through PetEggArt, then a hint label once steps reach
 * 2000.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/**
 * 單顆寵物蛋的預覽：蛋下方畫陰影，步數接近孵化時加上提示文字。
 */
public final class PetEggView extends View {
    private final int root;
    private final int steps;
    private final PetEggArt art;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PetEggView(Context context, int root, int steps) {
        super(context);
        this.root = root; this.steps = steps; art = new PetEggArt(context);
        setContentDescription(PetCatalog.NAMES[root] + "的蛋，孵化進度 " + steps + " / 3000步");
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h * 0.48f;
        // The egg is limited by 95% of the height or 70% of the width; a 200x100 view gives
        // min(95, 140) = 95.
        float size = Math.min(h * 0.95f, w * 0.70f);
        p.setColor(0x553D6844);
        // The shadow is 70% of the egg size wide and lies between 0.34 and 0.44 of the size below
        // the centre, so it sits at the egg's base.
        canvas.drawOval(cx - size * 0.35f, cy + size * 0.34f,
                cx + size * 0.35f, cy + size * 0.44f, p);
        art.draw(canvas, root, cx, cy, size);
        if (steps >= 2000) {
            p.setColor(0xFFE6D48D); p.setTypeface(Typeface.DEFAULT_BOLD);
            // Multiplying by scaledDensity makes the label follow the user's font-size setting.
            p.setTextSize(11f * getResources().getDisplayMetrics().scaledDensity);
            p.setTextAlign(Paint.Align.CENTER);
            // The baseline sits 2 px above the bottom edge so the text stays inside the view.
            canvas.drawText("快孵化了", cx, h - 2f, p);
        }
    }
}

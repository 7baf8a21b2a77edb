/*
 * Animates a one-shot egg reveal in a fixed 320×240 design space that is scaled to the view width.
 * Each frame draws a glowing backdrop, rotating rays and a shadow, then the egg of species root
 * rising and swelling into place, then orbiting sparkle stars. Every frame is derived from the
 * time since construction, capped at 3,600 ms. onDraw reschedules itself about every 33 ms until
 * then, and regaining window focus restarts that loop.
 */
package tw.galdanex.ro.walk;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

public final class EggPrizeView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PetEggArt eggs;
    private final int root;
    /**
     * Animation clock, taken at construction, so the reveal is timed from when the view is created
     * rather than from its first draw.
     */
    private final long started = SystemClock.uptimeMillis();

    public EggPrizeView(Context context, int root) {
        super(context);

        this.root = root;

        eggs = new PetEggArt(context);

        setContentDescription("獲得" + PetCatalog.NAMES[root] + "的蛋，光芒登場動畫");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int size = MeasureSpec.getSize(widthMeasureSpec);

        // Height keeps the 320:240 design ratio; a width of 640 px gives 480 px.
        setMeasuredDimension(size, Math.round(size * 240f / 320f));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        float scale = getWidth() / 320f;

        canvas.save();
        canvas.scale(scale, scale);

        // With system animations turned off, the view draws the final 3,600 ms frame at once.
        long elapsed = ValueAnimator.areAnimatorsEnabled()
                ? SystemClock.uptimeMillis() - started
                : 3_600L;

        elapsed = Math.min(3_600L, elapsed);

        float progress = Math.min(1f, elapsed / 700f);
        // Cubic ease-out over the first 700 ms: at 350 ms progress is 0.5 and enter is 1 − 0.125 =
        // 0.875.
        float enter = 1f - (float) Math.pow(1f - progress, 3.0);

        paint.setShader(new RadialGradient(
                160,
                123,
                144,
                new int[]{0x88E8CA6D, 0x44317C69, 0x00172C36},
                new float[]{0f, .55f, 1f},
                Shader.TileMode.CLAMP
        ));

        canvas.drawRect(0, 0, 320, 240, paint);
        paint.setShader(null);

        // Twelve light rays slowly rotating around the egg.
        canvas.save();
        // rotate takes degrees, so the rays turn about 11.8° per second and stop near 42° at the
        // 3,600 ms cap.
        canvas.rotate(elapsed / 85f, 160, 123);

        for (int i = 0; i < 12; i++) {
            float angle = (float) (i * Math.PI / 6.0);

            Path ray = new Path();
            ray.moveTo(160, 123);
            ray.lineTo(160 + (float) Math.cos(angle) * 142,
                    123 + (float) Math.sin(angle) * 142);
            ray.lineTo(160 + (float) Math.cos(angle + .09f) * 142,
                    123 + (float) Math.sin(angle + .09f) * 142);
            ray.close();

            paint.setColor(i % 2 == 0 ? 0x20F8DFA1 : 0x0FE6FFB1);
            canvas.drawPath(ray, paint);
        }

        canvas.restore();

        paint.setColor(0x44102021);
        canvas.drawOval(102, 207, 218, 224, paint);

        // The egg starts at zero size and grows with enter. The sine term adds up to 8% overshoot
        // mid-entry and returns to about 1 by 700 ms; after 1,100 ms the scale is exactly 1.
        float eggScale = elapsed < 1_100
                ? enter * (1f + (float) Math.sin(progress * Math.PI) * .08f)
                : 1f;

        // The egg rises as enter grows, its vertical position moving from 166 to 124.
        float climb = 1f - enter;

        eggs.draw(canvas, root, 160, 124 + climb * 42, 190 * eggScale);

        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8.0 + elapsed / 2_200.0;
            // Stars stay at radius 42 for 250 ms, then move out to 125 by 1,850 ms; alpha falls
            // from 210 to 115.5 and is held at 105 after 3,000 ms.
            float spread = Math.min(1f, Math.max(0f, (elapsed - 250f) / 1_600f));
            float distance = 42 + spread * 83;

            float x = 160 + (float) Math.cos(angle) * distance;
            float y = 123 + (float) Math.sin(angle) * distance;
            float alpha = elapsed < 3_000 ? (1f - spread * .45f) * 210f : 105f;

            // Alpha becomes the top byte over a fixed RGB; for example, alpha 210 with 0xF7D982
            // gives 0xD2F7D982.
            int color = (Math.round(alpha) << 24) | (i % 2 == 0 ? 0xF7D982 : 0xC6F88C);

            star(canvas, x, y, i % 3 == 0 ? 6 : 3, color);
        }

        star(canvas, 77, 69, 7, 0xFFF8DF9C);
        star(canvas, 245, 173, 6, 0xFFC0F553);

        canvas.restore();

        // Redraws stop at the cap, or while the view is hidden or unfocused, so no frames are
        // queued off screen.
        if (elapsed < 3_600 && isShown() && hasWindowFocus()) {
            postInvalidateDelayed(33);
        }
    }

    /**
     * Four-pointed star with its tips at distance r on the axes and its inner corners at ±0.28 r
     * on the diagonals.
     */
    private void star(
            Canvas canvas,
            float cx,
            float cy,
            float r,
            int color
    ) {
        paint.setColor(color);

        Path star = new Path();

        star.moveTo(cx, cy - r);
        star.lineTo(cx + r * .28f, cy - r * .28f);
        star.lineTo(cx + r, cy);
        star.lineTo(cx + r * .28f, cy + r * .28f);
        star.lineTo(cx, cy + r);
        star.lineTo(cx - r * .28f, cy + r * .28f);
        star.lineTo(cx - r, cy);
        star.lineTo(cx - r * .28f, cy - r * .28f);
        star.close();

        canvas.drawPath(star, paint);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Because frames come from the clock, resuming jumps straight to the current time instead
        // of replaying the skipped frames.
        if (hasFocus) {
            invalidate();
        }
    }
}

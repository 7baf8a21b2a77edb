/*
 * Draws the journey banner on a fixed 360 by 230 canvas that is scaled to the view width. Each
 * frame picks a scene from a pinned session portrait, a route preview or the live expedition
 * snapshot, in that priority order. It then layers the backdrop, a darkening gradient, the
 * character, an optional pet, an enemy with a health bar during late live progress, the text
 * labels and a five-node progress track. Drawing schedules itself again every 140 ms while the
 * view is shown.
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
import android.os.SystemClock;
import android.view.View;

public final class JourneyArtView extends View {
    private final ExpeditionStore store;
    private final WardrobeStore wardrobe;
    private final PetStore pet;
    private final CharacterArt art;
    private final PetSprites sprites;
    private final SceneryBackdrop field;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private long frame;
    /**
     * -1 means no preview, and any value of 0 or more replaces the live route in the scene and
     * labels.
     */
    private int previewRoute = -1;
    /**
     * When set, the character, outfit, pet and scene come from this finished session instead of
     * the live stores, and the enemy is never drawn.
     */
    public ExpeditionModel.Session portrait;

    public JourneyArtView(Context context, ExpeditionStore store, WardrobeStore wardrobe,
            PetStore pet) {
        super(context);
        this.store = store;
        this.wardrobe = wardrobe;
        this.pet = pet;
        art = new CharacterArt(context);
        sprites = new PetSprites(context);
        field = new SceneryBackdrop(context);
        setContentDescription("RO旅程風景，角色與寵物同行");
    }

    public void previewRoute(int route) {
        previewRoute = route;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // The height follows from the width and ignores `heightSpec`; 0.64 keeps the 360 by 230
        // logical canvas in proportion.
        setMeasuredDimension(width, Math.round(width * 0.64F));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getWidth() == 0) return;
        ExpeditionModel state = store.snapshot();
        // Every coordinate below is in 360-wide logical units, and this factor maps them onto the
        // real pixel width.
        float scale = getWidth() / 360F;
        canvas.save();
        canvas.scale(scale, scale);
        Path clip = new Path();
        clip.addRoundRect(new RectF(0, 0, 360, 230), 16, 16, Path.Direction.CW);
        canvas.clipPath(clip);
        int scene = portrait != null ? JourneyScenery.result(portrait)
                : previewRoute >= 0 ? JourneyScenery.at(previewRoute, 0L) : JourneyScenery.current(state);
        field.select(scene, false, 0L);
        field.draw(canvas, 360, 230, 0, 0L);
        // The top color has no alpha byte, so the overlay runs from fully transparent at the top
        // to mostly opaque dark blue at the bottom.
        paint.setShader(new LinearGradient(0, 0, 0, 230, 0x213736,
                0xc00b1b2c, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 360, 230, paint);
        paint.setShader(null);

        // The sprite frame cycles 0 to 7 and advances every 180 ms of uptime, independent of the
        // 140 ms redraw interval.
        int frameIndex = (int) ((SystemClock.uptimeMillis() / 180) % 8);
        art.job = portrait == null ? JobStore.visualJob : portrait.job;
        RectF hero = new RectF(118, 58, 222, 179);
        art.draw(canvas, "idle", frameIndex, hero,
                portrait == null ? wardrobe.equipped : portrait.outfit);
        // A pet mob of -1, including when no PetStore was given, skips the pet sprite.
        int petMob = portrait == null ? pet == null ? -1 : pet.displayMob() : portrait.petMob;
        int petStage = portrait == null ? pet == null ? 0 : pet.displayStage() : portrait.petStage;
        if (petMob >= 0) {
            RectF spriteBox = new RectF(24, 75, 128, 181);
            sprites.drawMonsterWithin(canvas, petMob, petStage, "idle", "right",
                    frameIndex, 91, 175, 39, 1, 1, 0, spriteBox.left, spriteBox.top,
                    spriteBox.right, spriteBox.bottom);
        }

        // The enemy only appears for the live route once progress reaches 4800, and `state.route`
        // must be 0 to 2 to index the three enemy ids.
        if (portrait == null && previewRoute < 0 && state.enabled && state.progress >= 4800) {
            RectF enemyBox = new RectF(239, 62, 344, 179);
            sprites.drawMonsterWithin(canvas,
                    new int[] {1090, 1033, 1013}[state.route], 0, "idle", "front",
                    frameIndex, 286, 169, 61, 1, 1, 0,
                    enemyBox.left, enemyBox.top, enemyBox.right, enemyBox.bottom);
            paint.setColor(0xff233b43);
            canvas.drawRoundRect(248, 51, 334, 57, 3, 3, paint);
            paint.setColor(0xfff0d38a);
            // The bar is 86 units wide per 1200 remaining steps, so 600 steps short of TRIP it
            // draws 43 units, and at TRIP it is empty.
            float enemy = 248 + (ExpeditionModel.TRIP - state.progress) * 86L / 1200F;
            canvas.drawRoundRect(248, 51, enemy, 57, 3, 3, paint);
        }

        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(13);
        paint.setColor(0xffdfff9b);
        canvas.drawText(JourneyScenery.NAMES[field.destination()], 16, 26, paint);
        paint.setTextSize(10);
        paint.setColor(0xfff1f6ed);
        // The route name follows the preview when one is set, and otherwise the live route.
        String label = portrait == null ? ExpeditionModel.ROUTES[previewRoute >= 0 ? previewRoute : state.route]
                : "一起走過的風景";
        canvas.drawText(label, 16, 44, paint);

        paint.setStrokeWidth(2);
        paint.setColor(0x889fb5ac);
        canvas.drawLine(28, 203, 332, 203, paint);
        String[] names = {"出發", "岔路", "發現", "準備", "抵達"};
        for (int stage = 0; stage < 5; stage += 1) {
            // The five nodes sit 76 units apart, so the last one lands at 332, the end of the
            // track line.
            float x = 28 + stage * 76;
            // While previewing, every node is drawn as unreached whatever the live progress is.
            boolean reached = previewRoute < 0 && state.progress >= ExpeditionModel.NODES[stage];
            paint.setColor(reached ? 0xffbaf252 : 0xff244552);
            canvas.drawCircle(x, 203, 5, paint);
            paint.setTextSize(9);
            paint.setColor(0xffdfebdf);
            canvas.drawText(names[stage], x - 9, 222, paint);
        }
        canvas.restore();
        frame += 1;
        // Redraws keep the animation running and stop once the view is no longer shown.
        if (isShown()) postInvalidateDelayed(140);
    }
}

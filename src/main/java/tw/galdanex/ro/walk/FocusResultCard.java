/*
 * Draws the summary card for one finished walking session: the step count, the start time and
 * route, a scenery strip with the character and an optional pet, the location name, and the actual
 * versus planned time. The constructor loads the art, pet and backdrop helpers once and measures
 * the character sprite's visible bounds. updateRecord and updateSteps change the shown data,
 * rebuild the spoken description and request a redraw. onDraw lays everything out in a fixed
 * 360×386 design space and scales it to the view width.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class FocusResultCard extends View {
    /**
     * paint is shared by fills, gradients and text, so each use sets the shader, style and color
     * it needs; bitmap draws scaled images and holds an alpha that image() sets back to 255.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), bitmap = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG), pixels = new Paint();
    private final CharacterArt art;
    private final PetSprites pets;
    private final SceneryBackdrop field;
    /**
     * Visible bounds of the front actor frame in sprite pixels, computed once here; onDraw uses
     * them to size and place the character.
     */
    private final Rect body;
    private ExpeditionModel.Session session;
    private long steps;
    private int location;

    public FocusResultCard(Context context, ExpeditionModel.Session session) {
        super(context);
        this.session = session;
        steps = session.exactSteps;
        art = new CharacterArt(context);
        art.job = session.job;
        pets = new PetSprites(context);
        field = new SceneryBackdrop(context);
        location = JourneyScenery.result(session);
        field.select(location, false, 0L);
        body = opaque(art.actorImage("front", 0));
        // For any job above 0 the bounds are shifted by (-80, -74) before onDraw centers the
        // sprite with them.
        if (session.job > 0) body.offset(-80, -74);
        bitmap.setFilterBitmap(true);
        pixels.setFilterBitmap(false);
        // Sets the accessibility text before the first draw, because later only the update methods
        // refresh it.
        describe();
    }

    /**
     * A null record is ignored; otherwise the session, location and backdrop are swapped and
     * updateSteps refreshes the text and redraws.
     */
    public void updateRecord(ExpeditionModel.Session next) {
        if (next == null) return;
        session = next;
        location = JourneyScenery.result(next);
        field.select(location, false, 0L);
        updateSteps(next.exactSteps);
    }

    /**
     * Can be called alone for a live count; a negative value is shown without the 步 unit here and
     * in onDraw.
     */
    public void updateSteps(long value) {
        steps = value;
        describe();
        invalidate();
    }

    private void describe() {
        setContentDescription("本次運動，" + FocusReportPresentation.number(steps) + (steps < 0 ? "" : "步") + "，" +
                FocusReportPresentation.duration(session.until() - session.start) + "，" + FocusReportPresentation.status(session));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Height follows the 360:386 design ratio, so a 720 px wide card is measured 772 px tall.
        setMeasuredDimension(width, Math.round(width * 386f / 360f));
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        // The shader is cleared and the style forced to FILL because earlier gradient or stroke
        // draws leave them on the shared paint.
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }

    private void image(Canvas canvas, String name, float x, float y, float w, float h) {
        bitmap.setAlpha(255);
        canvas.drawBitmap(art.image(name), null, new RectF(x, y, x + w, y + h), bitmap);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the width is 0, which would make the scale 0, so nothing is drawn.
        if (getWidth() == 0) return;
        canvas.save();
        // Converts design units to pixels; a 1080 px wide view gives k = 3.
        float k = getWidth() / 360f;
        canvas.scale(k, k);
        Path card = new Path();
        card.addRoundRect(new RectF(0, 0, 360, 386), 20, 20, Path.Direction.CW);
        // Clipping to the rounded card makes the backdrop and gradients drawn later keep the
        // 20-unit corners.
        canvas.clipPath(card);
        paint.setShader(new LinearGradient(0, 0, 360, 386, -15256000, -15720145, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 360, 386, paint);
        paint.setShader(null); bitmap.setAlpha(160);
        canvas.drawBitmap(art.image("original_mountains"), null, new RectF(187, 18, 382, 151), bitmap);
        bitmap.setAlpha(255);
        image(canvas, "original_walk", 20, 20, 17, 23);
        text(canvas, "本次步行", 43, 38, 13, -1575704, true);
        boolean targetMet = FocusReportPresentation.targetReached(session);
        paint.setColor(targetMet ? -12956882 : -14138549); canvas.drawRoundRect(229, 19, 342, 42, 11, 11, paint);
        text(canvas, targetMet ? "目標時間達成" : "運動紀錄已保存", 239, 34, 10, targetMet ? -1517931 : -3613732, true);
        String digits = FocusReportPresentation.number(steps);
        // A negative count starts at size 40 with no unit; otherwise it starts at 77.
        float stepSize = steps < 0 ? 40 : 77;
        paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(stepSize);
        // Shrink the step count until it fits the card width
        while (paint.measureText(digits) > 260 && stepSize > 27) { stepSize--; paint.setTextSize(stepSize); }
        // Measured after the shrink loop with the final size, so 步 sits 9 units past the digits;
        // with the size floor of 27, a long number can still pass 260 units.
        float unitX = 20 + paint.measureText(digits);
        text(canvas, digits, 20, 122, stepSize, -3999654, true);
        if (steps >= 0L) text(canvas, "步", unitX + 9, 119, 17, -854293, true);
        // The start time is always formatted in the Asia/Taipei zone, whatever the device's zone
        // is.
        String started = Instant.ofEpochMilli(session.start).atZone(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("MM月dd日  HH:mm"));
        text(canvas, started + "  ·  " + ExpeditionModel.ROUTES[session.route], 23, 146, 10, -5717051, false);

        // The backdrop draws into its own 360×166 box, moved down to y = 159; restore keeps that
        // shift away from later drawing.
        canvas.save(); canvas.translate(0, 159); field.draw(canvas, 360, 166, 0f, 0L); canvas.restore();
        paint.setColor(621814829); canvas.drawRect(0, 159, 360, 325, paint);
        paint.setShader(new LinearGradient(0, 157, 0, 197, -15257285, 1519931, Shader.TileMode.CLAMP)); canvas.drawRect(0, 157, 360, 197, paint);
        paint.setShader(new LinearGradient(0, 289, 0, 331, 1123889, -15653327, Shader.TileMode.CLAMP)); canvas.drawRect(0, 289, 360, 331, paint); paint.setShader(null);
        paint.setColor(1342906660); canvas.drawOval(164, 294, 249, 308, paint); canvas.drawOval(272, 297, 331, 310, paint);
        // Fits the visible bounds into a 112×133 box; Math.max(1, …) avoids division by zero.
        // Bounds 56 wide and 100 tall give min(2, 1.33) = 1.33.
        float bodyScale = Math.min(112f / Math.max(1, body.width()), 133f / Math.max(1, body.height()));
        // Puts the middle of the visible bounds at x = 204 and their bottom at y = 306; with left
        // 20, right 76 and scale 1.33, centerX = 204 − 1.33 × 48 ≈ 140.2.
        float centerX = 204f - bodyScale * (body.left + body.right) * .5f, bottom = 306f - bodyScale * body.bottom;
        // The whole 96×112 frame is drawn at bodyScale, so the visible pixels land where the
        // centering math above placed them.
        art.draw(canvas, "front", 0, new RectF(centerX, bottom, centerX + bodyScale * 96f, bottom + bodyScale * 112f), session.outfit);
        // The pet is drawn only when petMob is 0 or more.
        if (session.petMob >= 0) pets.drawMonsterWithin(canvas, session.petMob, session.petStage, "happy", "front", 0, 300f, 308f, 42f, 1f, 1f, 0f, 255f, 202f, 345f, 313f);
        paint.setColor(-669764805); canvas.drawRoundRect(18, 239, 130, 292, 12, 12, paint); image(canvas, "original_milestone", 29, 251, 24, 24);
        text(canvas, JourneyScenery.NAMES[location], 60, 260, 11, -1378840, true); text(canvas, "旅途留影", 60, 277, 10, -4992099, false);

        paint.setColor(-14269361); canvas.drawLine(20, 330, 340, 330, paint); canvas.drawLine(180, 344, 180, 370, paint);
        text(canvas, "實際運動", 21, 349, 10, -5849405, false); String duration = FocusReportPresentation.duration(session.until() - session.start);
        // A duration longer than 9 characters is drawn at size 17 instead of 21.
        text(canvas, duration, 21, 373, duration.length() > 9 ? 17 : 21, -788754, true);
        text(canvas, "預定時間", 200, 349, 10, -5849405, false); text(canvas, session.minutes + " 分鐘", 200, 373, 21, -2562356, true);
        // The border stroke is inset by 0.5 so its 0.8-wide line stays inside the clip; the style
        // goes back to FILL afterwards.
        paint.setColor(-12230294); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f); canvas.drawRoundRect(.5f, .5f, 359.5f, 385.5f, 20, 20, paint); paint.setStyle(Paint.Style.FILL);
        canvas.restore();
    }

    /** Bounds of the non-transparent pixels, or the full frame when the bitmap is fully transparent. */
    private static Rect opaque(Bitmap value) {
        // Starts inverted (left = width, top = height, right = bottom = 0) so the first visible
        // pixel sets all four edges through min and max.
        Rect result = new Rect(value.getWidth(), value.getHeight(), 0, 0);
        int[] pixels = new int[value.getWidth() * value.getHeight()];
        value.getPixels(pixels, 0, value.getWidth(), 0, 0, value.getWidth(), value.getHeight());
        // A pixel counts as visible when its alpha byte, the top 8 bits, is above zero.
        for (int y = 0; y < value.getHeight(); y++) for (int x = 0; x < value.getWidth(); x++) if ((pixels[y * value.getWidth() + x] >>> 24) > 0) {
            result.left = Math.min(result.left, x); result.right = Math.max(result.right, x + 1);
            result.top = Math.min(result.top, y); result.bottom = Math.max(result.bottom, y + 1);
        }
        // The fallback is a fixed 96×112 box, the frame size onDraw assumes.
        return result.isEmpty() ? new Rect(0, 0, 96, 112) : result;
    }
}

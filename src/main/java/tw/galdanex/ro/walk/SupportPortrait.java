/*
 * Draws a supporter card at a fixed 360 by 118 design size, scaled to the width the layout gives.
 * Each draw reads the supporter JSON: its optional pet entry goes to PetSprites for the portrait,
 * and its name fills the caption. The accessibility description is set once, from the name, at
 * construction.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONObject;

public final class SupportPortrait extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final JSONObject supporter;
    private final PetSprites pets;

    public SupportPortrait(Context context, JSONObject supporter) {
        super(context);
        this.supporter = supporter;
        pets = new PetSprites(context);
        setContentDescription(supporter.optString("name") + "的寵物正在陪你同行");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height keeps the 360:118 ratio of the drawing and ignores the height spec, so a
        // 720-pixel width gives round(720 × 118 / 360) = 236 pixels.
        setMeasuredDimension(width, Math.round(width * 118f / 360f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        float scale = getWidth() / 360f;
        // All coordinates below are in 360-unit design space. The restore at the end undoes this
        // scale so it doesn't carry into later drawing on the canvas.
        canvas.scale(scale, scale);
        paint.setColor(0xFF23483F);
        canvas.drawRoundRect(0f, 0f, 360f, 118f, 16f, 16f, paint);
        paint.setColor(0xFF6D9A68);
        canvas.drawOval(21f, 91f, 105f, 101f, paint);

        JSONObject pet = supporter.optJSONObject("pet");
        if (pet != null) pets.drawMonsterWithin(canvas, pet.optInt("mob", -1),
                pet.optInt("stage"), "happy", "front", 0, 64f, 98f, 70f, 1f, 1f, 0f,
                12f, 10f, 111f, 101f);

        paint.setColor(0xFFD2EFBC); paint.setTextSize(12f); paint.setTypeface(Typeface.DEFAULT);
        canvas.drawText("友情支援夥伴", 127f, 32f, paint);
        String name = supporter.optString("name", "旅伴");
        // Names longer than 10 characters keep their first 9 plus an ellipsis, so a 12-character
        // name shows as 10 characters. A missing name falls back to the default above.
        String shown = name.length() > 10 ? name.substring(0, 9) + "…" : name;
        paint.setTextSize(19f); paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setColor(0xFFF1F4E9); canvas.drawText(shown + "的寵物", 127f, 62f, paint);
        paint.setTextSize(11f); paint.setTypeface(Typeface.DEFAULT);
        paint.setColor(0xFFD5D9B5); canvas.drawText("一起出發，主人也能收到回饋", 127f, 88f, paint);
        canvas.restore();
    }
}

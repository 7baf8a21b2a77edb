/*
 * Paints a job profile card in a 360 by 248 design space scaled to the view width. It shows a tier
 * badge, the job name and skill, the step count for the active job, and the sprite drawn with the
 * worn items. A tap stamps the time, and onDraw plays an eight-frame attack from that stamp for
 * under 900 ms, reposting redraws about every 33 ms. update stores a clone of the worn array, so
 * later edits to the caller's array do not reach the drawing.
 */
package tw.galdanex.ro.walk;

import android.animation.ValueAnimator;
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

public final class JobProfileView extends View {
  private final CharacterArt art;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint pixel = new Paint();
  private final Paint mountains = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private JobModel model;
  private int[] worn = new int[] {-1, -1, -1};
  /**
   * -1 means no attack; onDraw treats it as 1000 ms elapsed, past the 900 ms window.
   */
  private long attack = -1L;

  public JobProfileView(Context context, JobModel model, int[] worn) {
    super(context);
    art = new CharacterArt(context);
    pixel.setFilterBitmap(false);
    update(model, worn);
    setClickable(true); setFocusable(true);
    setOnClickListener(v -> {
      // With system animations off, taps do nothing, and onDraw checks the same flag.
      if (!ValueAnimator.areAnimatorsEnabled()) return;
      attack = SystemClock.uptimeMillis(); invalidate();
    });
  }

  public void update(JobModel m, int[] equippedWorn) {
    model = m; worn = equippedWorn.clone();
    setContentDescription(JobModel.NAMES[m.visual()] + "，同行" + JobUiData.number(m.proficiency[m.active]) + "步；輕點播放原版攻擊動作");
    invalidate();
  }

  private void text(Canvas c, String s, float x, float y, float size, int color, boolean bold, float width) {
    paint.setColor(color); paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL)); paint.setTextSize(size);
    // Shrinks the size in proportion so the text fits, never below 9; e.g. size 34 measuring 200
    // in width 163 becomes 27.7. A width of 0 turns fitting off.
    if (width > 0 && paint.measureText(s) > width) paint.setTextSize(Math.max(9f, size * width / paint.measureText(s)));
    c.drawText(s, x, y, paint);
  }

  @Override protected void onMeasure(int widthSpec, int ignored) {
    int w = MeasureSpec.getSize(widthSpec);
    // Height keeps the 360:248 card ratio, so 720 px wide gives 496 px tall; the height spec is
    // not used.
    setMeasuredDimension(w, Math.round(w * 248f / 360f));
  }

  @Override protected void onDraw(Canvas c) {
    super.onDraw(c); if (model == null) return;
    // One factor drives both axes, matching the ratio set in onMeasure.
    c.save(); c.scale(getWidth() / 360f, getWidth() / 360f);
    Path card = new Path(); card.addRoundRect(new RectF(0, 0, 360, 248), 18f, 18f, Path.Direction.CW); c.clipPath(card);
    paint.setShader(new LinearGradient(0,0,360,248,0xFF24483F,0xFF182C37,Shader.TileMode.CLAMP)); c.drawRect(0,0,360,248,paint); paint.setShader(null);
    mountains.setAlpha(32); c.drawBitmap(art.image("original_mountains"), null, new RectF(143,17,376,137), mountains);
    paint.setColor(0xFF4B6459); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); c.drawRoundRect(1,1,359,247,18f,18f,paint); paint.setColor(0x668CA775); c.drawOval(177,222,349,240,paint); paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFF334D3B); c.drawRoundRect(18,20,151,43,6f,6f,paint);
    text(c, JobUiData.tier(model), 25,35,10,0xFFC3F65B,true,120); text(c, JobModel.NAMES[model.visual()],18,95,34,0xFFF1F4F5,true,163);
    text(c, JobModel.SKILLS[model.active],18,121,11,0xFFC0D4C7,false,165); text(c, "輕點人物 · 查看動作",18,145,9,0xFFAAC3B6,false,160);
    text(c, "與這個職業一起走了",18,195,10,0xFFBDD0C7,false,175); text(c, JobUiData.number(model.proficiency[model.active]),18,227,32,0xFFC3F65B,true,167); text(c, "步", 183,227,10,0xFFBFD1C9,false,0);
    long elapsed = attack < 0 ? 1000 : SystemClock.uptimeMillis() - attack; boolean isAttacking = elapsed < 900 && ValueAnimator.areAnimatorsEnabled();
    art.job = model.visual();
    // Frames advance every 112 ms, so elapsed 896 to 899 gives 8, which the modulo wraps to 0.
    // Height keeps a 112:96 ratio, so a width of 192 gives 224, and the feet stay at y 235.
    int frame = isAttacking ? (int)(elapsed / 112) % 8 : 0; float width = isAttacking ? 174 : 192f; float height = 112f * width / 96f;
    art.draw(c, isAttacking ? "attack" : "front", frame, new RectF(260 - width/2, 235 - height, 260 + width/2, 235), worn);
    // Redraws stop once the window passes or the view is hidden or unfocused.
    c.restore(); if (isAttacking && isShown() && hasWindowFocus()) postInvalidateDelayed(33);
  }

  /**
   * Clearing the stamp on focus loss means that on regaining focus the front pose is shown rather
   * than a resumed attack.
   */
  @Override public void onWindowFocusChanged(boolean windowFocused) { super.onWindowFocusChanged(windowFocused); if (!windowFocused) attack = -1; else invalidate(); }
}

/*
 * Draws job effect overlays on a scene between ages 1700 and 4700 ms, and nothing when the job's
 * root is 0. The root sets the tint and a base effect: a rotating ring, a shot flying toward the
 * hero x, or streaks. Sub 1 adds golden arcs, jobs from 7 add a branch effect, and any sub above 0
 * shows a saved-result banner. Stroke width and several sizes grow with tier. Style and colour
 * change as drawing proceeds on the shared paint.
 */
package tw.galdanex.ro.walk;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class JobSceneFx {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  public void draw(Canvas c, int job, int tier, int sub, long age, float y, float hero) {
    int root = JobModel.root(job);
    if (age < 1700 || age > 4700 || root == 0) return;
    float p = age - 1700;
    int tint = root == 2 ? 0xFFB8A0F5 : root == 4 ? 0xFFF4E6A4 : root == 5 ? 0xFFC0A5E8 : 0xFFD1F477;
    paint.setColor(tint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f + tier * .4f);
    if (root == 2 || root == 4) {
      c.drawOval(103, y-6, 155, y+8, paint);
      for (int i = 0; i < tier+6; i++) {
        // tier+6 spokes are spaced evenly and turn one radian per 600 ms; each joins two points 2
        // radians apart on a 26 by 7 ellipse centred at x 129.
        double a = i * Math.PI * 2 / (tier+6) + age / 600.0;
        c.drawLine((float)Math.cos(a)*26+129, y+(float)Math.sin(a)*7, (float)Math.cos(a+2)*26+129, y+(float)Math.sin(a+2)*7, paint);
      }
      if (root == 2 && age < 2900) {
        // t goes from 0 to 1 over the first 1000 ms, moving the orb from x 155 to the hero; p 500
        // with hero 255 gives sx 205.
        float t = Math.min(1f, p / 1000f), sx = 155+(hero-155)*t, sy = y-54;
        paint.setStyle(Paint.Style.FILL); c.drawCircle(sx,sy,tier+4,paint); paint.setColor(0x55CBB3FF); c.drawCircle(sx,sy,tier*2+9,paint); paint.setStyle(Paint.Style.STROKE);
      }
    }
    if (root == 3 && age < 2900) {
      float t = Math.min(1f, p / 1000f), tx = 156+(hero-156)*t; paint.setColor(0xFFE2D4A3); c.drawLine(tx-12,y-53,tx+8,y-53,paint); c.drawLine(tx+8,y-53,tx+3,y-57,paint); c.drawLine(tx+8,y-53,tx+3,y-49,paint);
    }
    if (root == 5 && age < 2900) { paint.setColor(0x99BD9DE2); for (int i=0;i<4;i++) c.drawLine(83-i*6,y-32-i*9,110-i*4,y-34-i*9,paint); }
    if (sub == 1 && age > 2300 && age < 3100) { paint.setColor(0xFFF2DE9A); paint.setStrokeWidth(3+tier); c.drawArc(hero-45,y-96,hero+37,y-12,210,120,false,paint); c.drawArc(hero-38,y-86,hero+45,y-4,200,120,false,paint); }
    if (job >= 7 && age > 2100 && age < 3450) {
      // u runs from 0 to 1 across the 1350 ms window from 2100; even branches get the green tint
      // and odd ones the gold.
      int b = JobModel.branch(job); paint.setColor(b%2==0?0xCCB5EFD7:0xCCDFC98A); paint.setStrokeWidth(1.3f); float u=(age-2100)/1350f;
      if (tier >= 3) { c.drawArc(88,y-25,172,y+21,age/8f,240,false,paint); for(int i=0;i<5;i++) c.drawCircle(97+16*i,y-20-u*38,1.5f,paint); }
      // Branches 0, 1 and 5 have their own shapes; every other branch draws the widening oval with
      // eight turning spokes.
      if (b == 0) for(int i=0;i<3;i++) c.drawArc(hero-38-12*u,y-90+9*i,hero+38+12*u,y-8+4*i,195,130,false,paint);
      else if (b == 1) { c.drawRoundRect(108,y-77,149,y-12,15,15,paint); c.drawLine(128,y-65,128,y-25,paint); }
      else if (b == 5) for(int i=0;i<4;i++) { float px=85+i*25,py=y-60-u*45+i%2*9; c.drawOval(px,py,px+6,py+4,paint); c.drawLine(px+6,py+1,px+6,py-13,paint); }
      else { c.drawOval(96-8*u,y-13,164+8*u,y+12,paint); for(int i=0;i<8;i++){double a=i*Math.PI/4+u*2;c.drawLine(130+34*(float)Math.cos(a),y+11*(float)Math.sin(a),130+43*(float)Math.cos(a),y+15*(float)Math.sin(a),paint);} }
    }
    // Fill style is restored here so the banner and the next call start from fill.
    paint.setStyle(Paint.Style.FILL); if (sub > 0 && age > 2900 && age < 4550) { paint.setColor(0xDD16333A); c.drawRoundRect(172,35,337,56,6,6,paint); paint.setColor(0xFFD9EFA6); paint.setTextSize(10); paint.setTypeface(Typeface.DEFAULT_BOLD); c.drawText(JobModel.SKILLS[sub]+" · 額外成果已保存",180,49,paint); }
  }
}

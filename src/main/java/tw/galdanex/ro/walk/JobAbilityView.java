/*
 * Draws a skill card in a fixed 360 by 84 unit layout, scaled to the view width: an icon tile, the
 * active skill name, a short brief, and a large metric with its caption, all from JobModel and
 * JobUiData. update swaps the model, rebuilds the spoken description and triggers a redraw.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class JobAbilityView extends View {
    private final CharacterArt art;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private JobModel model;
    public JobAbilityView(Context c,JobModel m){super(c);art=new CharacterArt(c);update(m);setClickable(true);setFocusable(true);}
    /**
     * The description joins skill, metric and caption so screen readers announce what the card
     * shows.
     */
    public void update(JobModel m){model=m;setContentDescription(JobModel.SKILLS[m.active]+"，"+JobUiData.metric(m)+"，"+JobUiData.metricCaption(m)+"；查看完整說明");invalidate();}
    /**
     * Text wider than maxWidth is shrunk in proportion, floored at 8: a 200-unit string at size 15
     * with max 167 becomes 15 × 167 / 200 ≈ 12.5.
     */
    private void label(Canvas c,String s,float x,float y,float size,int color,boolean bold,float maxWidth){paint.setColor(color);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));paint.setTextSize(size);if(paint.measureText(s)>maxWidth)paint.setTextSize(Math.max(8,size*maxWidth/paint.measureText(s)));c.drawText(s,x,y,paint);}
    /**
     * Height keeps the 84/360 ratio, so 720 px wide gives 168 px tall.
     */
    @Override protected void onMeasure(int w,int h){int width=MeasureSpec.getSize(w);setMeasuredDimension(width,Math.round(width*84f/360f));}
    /**
     * The icon key is indexed by JobModel.root of the active skill, so that root must be 0 to 6.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);c.save();c.scale(getWidth()/360f,getWidth()/360f);paint.setColor(0xFF192F3B);c.drawRoundRect(1,1,359,83,16,16,paint);paint.setStyle(Paint.Style.STROKE);paint.setColor(0xFF354F5C);paint.setStrokeWidth(1);c.drawRoundRect(1,1,359,83,16,16,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(0xFF304436);c.drawRoundRect(15,20,59,64,12,12,paint);int root=JobModel.root(model.active);String key=new String[]{"original_walk","original_swords","original_exp","original_gift","original_seed","original_drop","original_coin"}[root];c.drawBitmap(art.image(key),null,new RectF(24,29,50,55),paint);label(c,JobModel.SKILLS[model.active],72,34,15,0xFFF1F4F5,true,167);label(c,JobUiData.brief(model.active),72,57,10,0xFFA6BBC3,false,177);label(c,JobUiData.metric(model),265,38,27,0xFFC3F65B,true,79);label(c,JobUiData.metricCaption(model),265,58,8,0xFFA6BBC3,false,79);c.restore();}
}

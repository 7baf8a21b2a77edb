/*
 * Draws a snapshot of the current expedition as a card laid out in 360x152 design units and scaled
 * to the view's width. The constructor keeps the result of `expedition.copy()` and builds the
 * accessibility description from the passed expedition; drawing reads only the kept model.
 * `onDraw` shows the route name, the step count against a 6000-step trip, a bar with five node
 * markers and the name of the next stop with the steps left to reach it.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class JourneyProgressCard extends View {
    /**
     * `paint` is reused for every shape and text run, so each draw sets its own colour, style and
     * text settings first; `image` is used only for the bitmap icon.
     */
    private final ExpeditionModel model; private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG),image=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final CharacterArt art;
    public JourneyProgressCard(Context context,ExpeditionModel expedition){super(context);model=expedition.copy();art=new CharacterArt(context);image.setFilterBitmap(true);setContentDescription("目前旅程，"+ExpeditionModel.ROUTES[expedition.route]+"，"+expedition.progress+"／6000步，距離下一個事件"+(expedition.nextNode()-expedition.progress)+"步");}
    /**
     * Height follows the width at 152:360, so a 1080-pixel-wide view measures 456 pixels tall.
     */
    @Override protected void onMeasure(int w,int h){float width=MeasureSpec.getSize(w);setMeasuredDimension((int)width,Math.round(width*152f/360f));}
    private void text(Canvas c,String value,float x,float y,float size,int color,boolean strong){paint.setColor(color);paint.setStyle(Paint.Style.FILL);paint.setTypeface(strong?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);paint.setTextSize(size);c.drawText(value,x,y,paint);}
    /**
     * `progress*320L` uses long arithmetic so the multiply cannot overflow int before dividing by
     * `TRIP`. A marker at or past its node gets a filled centre. The marker for `nextIndex` gets a
     * thicker ring of radius 5. The style goes back to FILL after each ring so the next marker's
     * centre is filled.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);if(getWidth()==0)return;float scale=getWidth()/360f;c.save();c.scale(scale,scale);paint.setColor(0xff182F3B);c.drawRoundRect(0,0,360,152,17,17,paint);c.drawBitmap(art.image("original_milestone"),null,new RectF(17,18,41,42),image);text(c,ExpeditionModel.ROUTES[model.route],49,31,15,0xffEDF5E9,true);text(c,"目前旅程 · 可跨次累積",49,47,9,0xff9DB7BE,false);String count=FocusReportPresentation.number(model.progress);text(c,count,19,80,28,0xffC3F65B,true);text(c," / 6,000 步",19+paint.measureText(count)+3,79,12,0xffC2D3D8,false);paint.setColor(0xff40565D);c.drawRoundRect(20,96,340,102,3,3,paint);paint.setColor(0xffBFF352);float width=model.progress*320L/(float)ExpeditionModel.TRIP;if(width>0)c.drawRoundRect(20,96,20+width,102,3,3,paint);int next=FocusReportPresentation.nextIndex(model.progress);for(int i=0;i<5;i++){float x=20+320*ExpeditionModel.NODES[i]/(float)ExpeditionModel.TRIP;boolean reached=model.progress>=ExpeditionModel.NODES[i];paint.setColor(reached?0xffC3F65B:0xff182F3B);c.drawCircle(x,99,4,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(i==next?2:1);paint.setColor(reached||i==next?0xffC3F65B:0xff6E8790);c.drawCircle(x,99,i==next?5:4,paint);paint.setStyle(Paint.Style.FILL);}
    // The remaining-steps label is measured with size 11 and bold type, the same settings `text`
    // then applies, so its right edge lands exactly at x=340 and lines up with the bar's end.
    text(c,"下一站 · "+FocusReportPresentation.NEXT[next],20,131,11,0xffC6D7D8,true);String remaining="還有 "+FocusReportPresentation.number(model.nextNode()-model.progress)+" 步";paint.setTextSize(11);paint.setTypeface(Typeface.DEFAULT_BOLD);text(c,remaining,340-paint.measureText(remaining),131,11,0xffE4D296,true);c.restore();}
}

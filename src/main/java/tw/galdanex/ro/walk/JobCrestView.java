/*
 * Draws a round badge in 64 by 64 units, either filling the view or scaled into any rectangle
 * through the static draw so other canvases can reuse it.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Self-drawn job crest badge. */
public final class JobCrestView extends View {
    private final int branch; private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    public JobCrestView(Context c,int branch){super(c);this.branch=branch;setContentDescription("職業家徽 · 二轉同行五十萬步紀念");}
    /**
     * Even branches get gold with a triangle, odd ones green with a square; spokes number max(0,
     * branch)/2 + 3, so branch 3 draws 4.
     */
    @Override protected void onDraw(Canvas c){draw(c,new RectF(0,0,getWidth(),getHeight()),branch,p);}

    /** Draws the crest for the given branch scaled into the rectangle. */
    public static void draw(Canvas c,RectF r,int branch,Paint p){c.save();c.translate(r.left,r.top);c.scale(r.width()/64f,r.height()/64f);p.setStyle(Paint.Style.FILL);p.setColor(0xFF142C37);c.drawCircle(32,32,29,p);p.setStyle(Paint.Style.STROKE);p.setColor(branch%2==0?0xFFE2C178:0xFFA5D6B6);p.setStrokeWidth(2);c.drawCircle(32,32,28,p);c.drawCircle(32,32,23,p);int rays=Math.max(0,branch)/2+1;for(int i=0;i<rays+2;i++){double a=i*Math.PI*2/(rays+2)-Math.PI/2;float x=32+(float)Math.cos(a)*13,y=32+(float)Math.sin(a)*13;c.drawLine(32,32,x,y,p);c.drawCircle(x,y,3,p);}if(branch%2!=0)c.drawRect(21,21,43,43,p);else{Path t=new Path();t.moveTo(32,14);t.lineTo(48,39);t.lineTo(16,39);t.close();c.drawPath(t,p);}p.setStyle(Paint.Style.FILL);c.restore();}
}

/*
 * Plays a timed reveal in a 320 by 280 unit scene for a class change or, when style is 0 or more,
 * a costume or item reward. Each frame is computed from the time elapsed since construction,
 * capped at 4000 ms, and redraws every 33 ms while the view is shown and focused. With system
 * animations off it draws the final 4000 ms frame at once. show wraps the view and a caption in an
 * alert dialog whose title depends on style and the job's root.
 */
package tw.galdanex.ro.walk;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Animated reveal shown for class changes and costume or item rewards. */
public final class JobCeremony extends View {
    private final CharacterArt art;
    private final long started=SystemClock.uptimeMillis();
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final Paint pixel=new Paint();
    private final int style; private final int[] equipped;

    /**
     * Costume index faded out during the first 650 ms; -1 draws none.
     */
    public int material=-1;

    /**
     * The equipment array is cloned so later changes by the caller do not alter the drawn figure.
     */
    public JobCeremony(Context c,int job,int[] equipped,int style){super(c);art=new CharacterArt(c);art.job=job;this.equipped=equipped.clone();this.style=style;pixel.setFilterBitmap(false);setContentDescription(style>=0?((JobModel.root(job)==2?"幻裝鍊成成功，":"獲得APP時裝，")+WardrobeLedger.NAMES[style]):JobModel.NAMES[job]+"轉職完成");}
    /**
     * The inner ring turns elapsed/45 degrees, about 89 at 4000 ms; the white flash alpha falls
     * from 120 to 0 over 1800 ms, 60 at 900 ms; root-2 rewards play attack frames every 180 ms for
     * 1600 ms; the reward costume scales from 0 to full between 650 and 1100 ms; particles rise
     * over 1800 ms.
     */
    @Override protected void onDraw(Canvas c){float s=getWidth()/320f;c.save();c.scale(s,s);long elapsed=ValueAnimator.areAnimatorsEnabled()?SystemClock.uptimeMillis()-started:4000L;c.drawColor(0xFF142E36);paint.setShader(new RadialGradient(160,140,150,new int[]{0xFF54775E,0xFF142E36},null,Shader.TileMode.CLAMP));c.drawRect(0,0,320,280,paint);paint.setShader(null);paint.setColor(0xFFC0EC85);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.6f);c.drawOval(47,191,273,245,paint);c.save();c.rotate(Math.min(elapsed,4000)/45f,160,218);c.drawOval(65,190,255,246,paint);for(int i=0;i<6;i++){double a=i*Math.PI/3;float x=160+(float)Math.cos(a)*95,y=218+(float)Math.sin(a)*28;c.drawLine(x,y,160+(float)Math.cos(a+2.1)*95,218+(float)Math.sin(a+2.1)*28,paint);}c.restore();paint.setStyle(Paint.Style.FILL);int flash=(int)(Math.max(0,1-elapsed/1800f)*120);paint.setColor(flash<<24|0xE4F6B6);c.drawRect(91,25,229,222,paint);String pose=style>=0&&JobModel.root(art.currentJob())==2&&elapsed<1600?"attack":"front";int frame=style>=0&&JobModel.root(art.currentJob())==2&&elapsed<1600?(int)((elapsed/180)%8):0;art.draw(c,pose,frame,new RectF(88,38,232,206),equipped);if(material>=0&&elapsed<650){pixel.setAlpha((int)((1-elapsed/650f)*255));c.drawBitmap(art.image("costume_"+material),null,new RectF(192,126,269,203),pixel);pixel.setAlpha(255);}if(style>=0&&elapsed>650){float forge=Math.min(1f,(elapsed-650)/450f);c.save();c.scale(forge,forge,230,173);c.drawBitmap(art.image("costume_"+style),null,new RectF(192,126,269,203),pixel);c.restore();}for(int i=0;i<12;i++){float y=230-Math.min(1f,elapsed/1800f)*(80+i%4*30);paint.setColor(0xBCE8D58C);c.drawCircle(43+i*21,y,2+i%2,paint);}c.restore();if(elapsed<4000&&isShown()&&hasWindowFocus())postInvalidateDelayed(33);}
    @Override protected void onMeasure(int w,int h){int width=MeasureSpec.getSize(w);setMeasuredDimension(width,Math.round(width*280f/320f));}
    /**
     * Regaining focus restarts the redraw loop, which stops posting frames while the window is
     * unfocused.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(hasFocus)invalidate();}

    /**
     * Shows the reveal with no material fade.
     */
    public static void show(Activity a,int job,int[] eq,int style){show(a,job,eq,style,-1);}
    /**
     * Titles by root: 2 for forging, 5 for stolen treasure, 6 for caravan gains, any other reward
     * the generic one; a negative style always gives the class-change title.
     */
    public static void show(Activity a,int job,int[] eq,int style,int material){LinearLayout box=new LinearLayout(a);box.setOrientation(LinearLayout.VERTICAL);box.setBackgroundColor(0xFF142E36);JobCeremony v=new JobCeremony(a,job,eq,style);v.material=material;box.addView(v,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));TextView t=new TextView(a);t.setText(style>=0?WardrobeLedger.NAMES[style]:JobModel.NAMES[job]+" · "+JobModel.SKILLS[job]);t.setTextColor(0xFFC0F553);t.setGravity(Gravity.CENTER);t.setTextSize(20);box.addView(t);new AlertDialog.Builder(a,android.R.style.Theme_Material_Dialog_Alert).setTitle(style>=0?(JobModel.root(job)==2?"幻裝鍊成成功":JobModel.root(job)==5?"偷取寶物":JobModel.root(job)==6?"商隊收穫":"冒險收穫"):"轉職完成").setView(box).setPositiveButton("繼續冒險",null).show();}
}

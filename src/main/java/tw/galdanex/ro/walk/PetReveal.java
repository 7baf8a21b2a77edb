/*
 * An animated view that reveals a pet, scaled from a 320×260 design to its width. For 1.1 s an egg
 * wobbles, with a drawn oval as fallback, then the pet's happy sprite grows in over 0.5 s. All the
 * while a ring of motes widens and turns. The clock starts when the view is built. It redraws
 * itself about every 33 ms until 4.2 s have passed, or sooner if it is hidden or loses focus.
 * show() wraps it in a dialog with the pet's name.
 */
package tw.galdanex.ro.walk;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class PetReveal extends View {
    /**
     * A negative eggRoot means there is no egg art for this mob, and onDraw draws a plain oval
     * instead.
     */
    private final PetSprites sprites; private final PetEggArt eggs; private final int mob,stage,eggRoot;
    private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    private final long started=SystemClock.uptimeMillis();
    public PetReveal(Context c,int mob,int stage){super(c);this.mob=mob;this.stage=stage;sprites=new PetSprites(c);eggs=new PetEggArt(c);eggRoot=PetEggArt.rootForMob(mob);setContentDescription(PetCatalog.name(mob)+"出現動畫");}
    /**
     * s maps the 320-unit design width onto the real width. u grows from 0 to 1 over the first
     * 1400 ms and widens the mote ring.
     */
    @Override protected void onDraw(Canvas canvas){float s=getWidth()/320f;canvas.save();canvas.scale(s,s);long elapsed=SystemClock.uptimeMillis()-started;float u=Math.min(1f,elapsed/1400f);
        canvas.drawColor(0xFF152D36);p.setShader(new RadialGradient(160,130,145,new int[]{0xFF6F9560,0xFF152D36},null,Shader.TileMode.CLAMP));canvas.drawRect(0,0,320,260,p);p.setShader(null);
        // The 14 motes sit π/7 apart, which fills a full circle. The ring turns one radian every
        // 2.5 s while its radius grows from 35 to 120. Dot radius cycles through 2 to 4.
        for(int i=0;i<14;i++){double a=i*Math.PI/7+elapsed/2500.;float r=35+85*u;p.setColor(0xAEE2F49A);canvas.drawCircle(160+(float)Math.cos(a)*r,130+(float)Math.sin(a)*r,2+(i%3),p);}
        // Before 1100 ms the egg is drawn. From then on the pet sprite is scaled from 0 to full
        // size over 500 ms around the point (160,170).
        if(elapsed<1100){ // egg crack phase
            // The ±8° wobble shrinks linearly to zero at 1100 ms and pivots near the egg's base.
            canvas.save();canvas.rotate((float)Math.sin(elapsed/55.)*8*(1-elapsed/1100f),160,145);
            if(eggRoot>=0)eggs.draw(canvas,eggRoot,160,129,133);else{p.setColor(0xFFF2EDCE);canvas.drawOval(127,88,193,169,p);}
            canvas.restore();
        }else{float grow=Math.min(1f,(elapsed-1100)/500f);canvas.save();canvas.scale(grow,grow,160,170);sprites.drawMonsterWithin(canvas,mob,stage,"happy","front",(int)((elapsed/145)%8),160,204,65,1,1,0,24,20,296,220);canvas.restore();}
        // The self-scheduled redraw stops after 4200 ms. Hiding the view or losing focus also
        // stops it, and onWindowFocusChanged restarts it.
        canvas.restore();if(elapsed<4200&&isShown()&&hasWindowFocus())postInvalidateDelayed(33);
    }
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)invalidate();}
    /**
     * Height keeps the 320:260 design ratio, so a width of 640 measures 520 high.
     */
    @Override protected void onMeasure(int ws,int hs){int w=MeasureSpec.getSize(ws);setMeasuredDimension(w,Math.round(w*260f/320f));}
    /**
     * The positive button has no listener. Clicking it only closes the dialog, because an
     * AlertDialog button dismisses it by default.
     */
    public static void show(Context c,int mob,int stage,String title){LinearLayout box=new LinearLayout(c);box.setOrientation(LinearLayout.VERTICAL);box.addView(new PetReveal(c,mob,stage),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));TextView t=new TextView(c);t.setText(PetCatalog.name(mob));t.setTextSize(23);t.setTextColor(0xFFC0F553);t.setGravity(Gravity.CENTER);box.addView(t);new AlertDialog.Builder(c).setTitle(title).setView(box).setPositiveButton("一起繼續冒險",null).show();}
}

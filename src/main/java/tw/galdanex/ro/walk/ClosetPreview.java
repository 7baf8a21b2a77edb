/*
 * Draws a character dressing preview: a scene picture scaled to cover the whole view inside
 * rounded corners, a translucent ground ellipse with a light outline, and the character art
 * standing on it, facing front or rear with the equipped items. The scene index is kept in shared
 * preferences. The constructor reads it, forcing the default scene once on first run, and
 * nextScene cycles it, saves it and redraws.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Closet preview: the character art in front of a scene background, over a ground ellipse. */
public final class ClosetPreview extends View{
private final CharacterArt art; private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG),bgPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
/** Scene names; the index selects the closet_background_&lt;index&gt; image. */
public static final String[] SCENES={"日光庭園","櫻花露臺","月夜城鎮","冒險木屋","陽光山林步道"};
public static final int DEFAULT_SCENE=4;
private static final String PREFS="wardrobe_view_v1", SUNNY_DEFAULT="sunnyMountainDefaultV1";
private int scene;
/**
 * Both fields are read only in onDraw, so a caller that changes them must call invalidate to see
 * the result; the three slots start at -1 and are passed unchanged to the art.
 */
public boolean rear;public int[] equipped=new int[]{ -1,-1,-1};
/**
 * On the first run the flag is unset, so scene 4 is stored and the flag set; later runs read the
 * stored index, and any out-of-range value (say 7 with five scenes) falls back to 4.
 */
public ClosetPreview(Context c){super(c);art=new CharacterArt(c);SharedPreferences sp=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);if(!sp.getBoolean(SUNNY_DEFAULT,false)){scene=DEFAULT_SCENE;sp.edit().putInt("background",scene).putBoolean(SUNNY_DEFAULT,true).apply();}else scene=sp.getInt("background",DEFAULT_SCENE);if(scene<0||scene>=SCENES.length)scene=DEFAULT_SCENE;setContentDescription("RO原版人物紙娃娃試穿預覽");}
/**
 * Wraps round: from scene 4, (4+1)%5 gives scene 0.
 */
public void nextScene(){scene=(scene+1)%SCENES.length;getContext().getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putInt("background",scene).apply();invalidate();}
public int scene(){return scene;}
@Override public void onDraw(Canvas cv){super.onDraw(cv);float w=getWidth(),h=getHeight();cv.save();Path clip=new Path();clip.addRoundRect(new RectF(0,0,w,h),18,18,Path.Direction.CW);cv.clipPath(clip);
 // Taking the larger ratio makes the bitmap cover both sides, and the rounded clip trims the
 // overflow; a 400x600 view with an 800x800 image gives s=0.75, drawn 600x600 from x=-100 to 500.
 Bitmap bg=art.image("closet_background_"+scene);float s=Math.max(w/bg.getWidth(),h/bg.getHeight());bgPaint.setAlpha(255);cv.drawBitmap(bg,null,new RectF((w-bg.getWidth()*s)/2,(h-bg.getHeight()*s)/2,(w+bg.getWidth()*s)/2,(h+bg.getHeight()*s)/2),bgPaint);
 p.setColor(0x55203924);cv.drawOval(w*.23f,h-40,w*.77f,h-10,p);p.setColor(0x88f8f0d8);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);cv.drawOval(w*.23f,h-40,w*.77f,h-10,p);p.setStyle(Paint.Style.FILL);
 // Height is min(h-10, 0.78w) and width keeps a 96:112 ratio, with the feet 20px above the bottom
 // inside the ellipse band; for 400x600 that is 312 by about 267.
 float size=Math.min(h-10,w*.78f),cw=96f*size/112f;art.draw(cv,rear?"rear":"front",0,new RectF((w-cw)/2,h-20-size,(w+cw)/2,h-20),equipped);cv.restore();}
}

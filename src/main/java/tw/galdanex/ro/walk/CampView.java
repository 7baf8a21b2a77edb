/*
 * A custom view that paints a camp scene from JSON data: the host character, an optional guest
 * walking in, the host's pet, chosen emblems, decorations unlocked by friendship points, a message
 * bar, up to three badges and a friendship summary. Drawing happens in a fixed 360×370 logical
 * space that is scaled to the view width. Animation runs on three timestamps: started drives the
 * guest entrance, greeting drives a tap reaction, and pausedAt freezes time. react() starts a
 * reaction. active() pauses and resumes by shifting those timestamps. onDraw schedules its own
 * next frame only while the view is active and shown.
 */
package tw.galdanex.ro.walk;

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

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampView extends View {
	private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
	private final Paint pixel=new Paint();
	private final JSONObject camp,host,guest;
	private final CharacterArt art,visitor;
	private final PetSprites pets;
	/**
	 * Base time for the 1.1 s entrance; active() moves it forward by each paused interval.
	 */
	private long started=SystemClock.uptimeMillis();
	/**
	 * Stays -1 until react() first runs; after that it is 0..2 and indexes the message array and
	 * the motion variants.
	 */
	private int gesture=-1;
	/**
	 * greeting is -1 until the first tap, and onDraw then uses t=9 s, which is past the 2.6 s
	 * reaction window; pausedAt holds the clock value frozen while inactive.
	 */
	private long greeting=-1,pausedAt;
	private final SceneryBackdrop field;
	private boolean active=true;
	public CampView(Context context,JSONObject camp,JSONObject guest){
		super(context);
		this.camp=camp;host=camp.optJSONObject("profile")==null?new JSONObject():camp.optJSONObject("profile");this.guest=guest;
		// Clamping to 0..32 keeps job non-negative, so CharacterArt.currentJob always uses this
		// value and never falls back to JobStore.visualJob.
		art=new CharacterArt(context);art.job=Math.max(0,Math.min(32,host.optInt("job")));
		visitor=new CharacterArt(context);visitor.job=guest==null?0:Math.max(0,Math.min(32,guest.optInt("job")));
		pets=new PetSprites(context);
		field=new SceneryBackdrop(context);field.select(CampPresentation.MAPS[CampPresentation.scene(camp.optInt("scene"))],false,0);
		setContentDescription(host.optString("name","冒險家")+"的營地，角色、同行寵物與展示徽章");
		setOnClickListener(v->react(0));
	}
	public void react(int interaction){
		// Out-of-range gestures clamp to an end, e.g. react(5) becomes 2 and react(-1) becomes 0.
		gesture=Math.max(0,Math.min(2,interaction));greeting=SystemClock.uptimeMillis();invalidate();
	}
	public void active(boolean visible){
		long now=SystemClock.uptimeMillis();
		// Example: pause at 5000 ms and resume at 8000 ms; started and greeting both move 3000 ms
		// later, so the animations continue from where they froze.
		if(this.active&&!visible)pausedAt=now;
		if(!this.active&&visible){started+=(now-pausedAt);if(greeting>=0)greeting+=(now-pausedAt);}
		this.active=visible;
		if(visible)invalidate();
	}
	@Override protected void onDetachedFromWindow(){active(false);super.onDetachedFromWindow();}
	/**
	 * Height follows width at 370/360, e.g. 720 px wide gives 740 px tall, which matches the
	 * logical canvas drawn below.
	 */
	@Override protected void onMeasure(int widthSpec,int heightSpec){int w=MeasureSpec.getSize(widthSpec);setMeasuredDimension(w,Math.round(w*370f/360f));}
	private void text(Canvas c,String s,float x,float y,float size,int color,boolean bold){paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);paint.setColor(color);paint.setTextSize(size);c.drawText(s,x,y,paint);}
	@Override protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// While inactive the clock stays at pausedAt, so any redraw shows the same frame.
		long now=active?SystemClock.uptimeMillis():pausedAt;
		float entrance=Math.min(1,(now-started)/1100f);
		float t=greeting<0?9f:(now-greeting)/1000f;
		// During a reaction frames advance 8 per second from the tap (t=1.3 s gives 10 % 8 = 2);
		// otherwise they advance every 220 ms of uptime.
		boolean react=t<2.6f;int frame=((react?(int)(t*8):(int)(now/220))%8);
		canvas.save();
		float scale=getWidth()/360f;canvas.scale(scale,scale);
		// Everything after this point draws in 360×370 units, clipped to a rounded card.
		Path clip=new Path();clip.addRoundRect(new RectF(0,0,360,370),18,18,Path.Direction.CW);canvas.clipPath(clip);
		paint.setColor(0xff17313b);canvas.drawRect(0,0,360,370,paint);
		field.draw(canvas,360,285,0,0);
		paint.setShader(new LinearGradient(0,0,0,100,0xef0c2631,0x00132631,Shader.TileMode.CLAMP));canvas.drawRect(0,0,360,100,paint);paint.setShader(null);
		// A name of 9 characters shows whole, while 10 or more becomes the first 8 plus an
		// ellipsis.
		String name=host.optString("name","冒險家");text(canvas,(name.length()>9?name.substring(0,8)+"…":name)+"的營地",18,32,21,0xfff3f6e9,true);
		text(canvas,CampPresentation.SCENES[CampPresentation.scene(camp.optInt("scene"))]+" · "+(camp.optBoolean("mine")?"我的休憩時光":"旅伴來作客"),19,53,11,0xffd5e5ba,false);
		long points=camp.optLong("points");
		// Points unlock decorations cumulatively: bunting from 3, a ring around the pet from 10,
		// floating lights from 30.
		if(points>=3){paint.setColor(0xffebdc9e);paint.setStrokeWidth(1);canvas.drawLine(32,75,328,75,paint);for(int i=0;i<9;i++){float x=35+i*33;paint.setColor(i%2==0?0xffb4d875:0xffedb578);Path flag=new Path();flag.moveTo(x,75);flag.lineTo(x+19,75);flag.lineTo(x+9,94);flag.close();canvas.drawPath(flag,paint);}}
		int banner=ExpeditionTheme.selected(camp,1);int crest=ExpeditionTheme.selected(camp,0);
		if(banner>=0)ExpeditionEmblem.draw(canvas,banner,306,133,80,true);if(crest>=0)ExpeditionEmblem.draw(canvas,crest,326,30,30,true);
		art.draw(canvas,"idle",frame,new RectF(77,100,173,212),SquadPresentation.outfit(host));
		// The guest slides from x=370 to x=270 as entrance goes from 0 to 1, using walk frames at
		// 140 ms each, then holds front frame 0.
		if(guest!=null){float x=270+100*(1-entrance);visitor.draw(canvas,entrance<1?"walk":"front",entrance<1?(int)(now/140)%8:0,new RectF(x-43,116,x+43,216),SquadPresentation.outfit(guest));}
		// A bounce gesture (1) peaks 13 units at 3 half-cycles per second, other gestures 6 units
		// at 2; e.g. gesture 1 at t=0.25 gives |sin(0.75π)|·13 ≈ 9.2.
		float leap=react?Math.abs((float)Math.sin(t*Math.PI*(gesture==1?3:2)))*(gesture==1?13:6):0;
		// Gesture 0 pulses the pet's scale by ±6 %; gesture 2 turns it right and sways it; outside
		// a reaction it idles facing front.
		pets.drawMonsterWithin(canvas,host.optInt("pet",-1),host.optInt("stage"),react?"happy":"idle",react&&gesture==2?"right":"front",frame,202,236-leap,50,react&&gesture==0?1+(float)Math.sin(t*8)*.06f:1,1,react&&gesture==2?(float)Math.sin(t*7)*8:0,157,140,244,242);
		// Four particles rise 32 units per second, restart every 68 units, and are staggered 7
		// units apart.
		if(react)for(int i=0;i<4;i++){float x=171+i*19,y=181-((t*32+i*7)%68);paint.setColor(gesture==2?0xffefc68f:0xffeaa9bb);canvas.drawCircle(x-2,y,3,paint);canvas.drawCircle(x+2,y,3,paint);Path sparkle=new Path();sparkle.moveTo(x-5,y);sparkle.lineTo(x+5,y);sparkle.lineTo(x,y+7);sparkle.close();canvas.drawPath(sparkle,paint);}
		if(points>=10){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2);paint.setColor(0xffa0d281);canvas.drawOval(160,228,244,245,paint);paint.setStyle(Paint.Style.FILL);for(int i=0;i<7;i++){double a=Math.PI*i/3.5;paint.setColor(i%2==0?0xffe4cc9a:0xffa6d67c);canvas.drawCircle(202+(float)Math.cos(a)*42,237+(float)Math.sin(a)*9,3,paint);}}
		if(points>=30){paint.setColor(0xffffde8c);for(int i=0;i<9;i++)canvas.drawCircle(25+i*37,115+(float)Math.sin(now/1200.0+i)*16,1.5f,paint);}
		paint.setColor(0xe31a343f);canvas.drawRoundRect(15,250,345,279,10,10,paint);
		// react is true only after react() has set gesture to 0..2, so the array index is always
		// in range.
		String message=!react?"輕點夥伴，牠會回應你的招呼。":new String[]{"夥伴開心地向你打招呼","夥伴蹦了起來，準備一起出發","夥伴轉過身，得意地晃了晃"}[gesture];
		text(canvas,message,26,269,12,0xffd7edbb,true);
		JSONArray badges=camp.optJSONArray("badges");int shown=badges==null?0:Math.min(3,badges.length());
		// Only the first three entries are read; ids outside 0..23 are skipped but keep their slot
		// position.
		for(int i=0;i<shown;i++){int badge=badges.optInt(i,-1);if(badge>=0&&badge<24)canvas.drawBitmap(art.image(WalkingAchievements.resource(badge)),null,new RectF(18+i*49,295,61+i*49,338),pixel);}
		text(canvas,shown==0?"選擇徽章，展示走過的路":"我的榮譽展示",18,355,10,0xffa9c2c1,false);
		// The "/ next" target is shown only below 30 points.
		text(canvas,CampPresentation.friendship(points),190,312,17,0xffefcf85,true);text(canvas,"友情印記 "+points+(points<30?" / "+CampPresentation.next(points):""),190,334,12,0xffc4ee8c,true);
		// If the view is inactive or hidden, no next frame is posted and the loop stops;
		// active(true) restarts it through invalidate().
		canvas.restore();if(active&&isShown())postInvalidateDelayed(100);
	}
}

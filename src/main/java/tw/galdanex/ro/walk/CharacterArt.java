/*
 * When currentJob() is 0, draw() composes the base hero sprite; otherwise drawJob() uses per-job
 * body and hair frames shifted by anchor-offset tables. look holds three item ids, with -1 meaning
 * none. Item 1 goes behind the body, or behind the hair for the rear view, and items 0 and 2 go on
 * top. Every layer is placed on a 96×112 unit grid whose foot line sits 10 units above the bottom
 * of bounds.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.LinkedHashMap;
import java.util.Map;

// Draws layered character sprites (body, hair and worn items) from drawable resources,
// keeping recently decoded bitmaps in a small LRU cache.
public final class CharacterArt{
	/**
	 * -1 makes currentJob() follow the shared JobStore.visualJob.
	 */
	public int job=-1;
	private final Context context;
	/**
	 * Access order plus removeEldestEntry evicts the least recently used bitmap once more than 192
	 * are held.
	 */
	private final Map<String,Bitmap> cache=new LinkedHashMap<String,Bitmap>(192,.75f,true){
		@Override protected boolean removeEldestEntry(Map.Entry<String,Bitmap> eldest){return size()>192;}
	};
	private final Paint pixels=new Paint();
	public CharacterArt(Context context){this.context=context;pixels.setFilterBitmap(false);}
	public int currentJob(){return job>=0?job:JobStore.visualJob;}
	public Bitmap actorImage(String action,int frame){return image(currentJob()==0?"hero_"+action+"_f0"+frame:"job_"+currentJob()+"_"+action+"_full_f0"+frame);}
	/**
	 * inScaled=false and density 0 keep the bitmap at its raw pixel size; a missing drawable
	 * throws IllegalStateException instead of returning null.
	 */
	public Bitmap image(String name){Bitmap b=cache.get(name);if(b==null){int id=context.getResources().getIdentifier(name,"drawable",context.getPackageName());if(id==0)throw new IllegalStateException("RO layer missing: "+name);BitmapFactory.Options o=new BitmapFactory.Options();o.inScaled=false;b=BitmapFactory.decodeResource(context.getResources(),id,o);b.setDensity(0);cache.put(name,b);}return b;}
	public void draw(Canvas c,String action,int frame,RectF bounds,int[] look){
		if(currentJob()>0){drawJob(c,action,frame,bounds,look);return;}
		// The frame is padded to two digits, e.g. frame 3 gives "walk_f03" and 12 gives
		// "walk_f12".
		String key=action+"_f"+(frame<10?"0":"")+frame;
		if(action.equals("rear")){
			c.drawBitmap(image("hero_rear_body_f00"),null,bounds,pixels);
			if(look[1]>=0)layer(c,look[1],key,bounds);
			c.drawBitmap(image("hero_rear_hair_f00"),null,bounds,pixels);
			if(look[0]>=0)layer(c,look[0],key,bounds);
			if(look[2]>=0)layer(c,look[2],key,bounds);
			return;
		}
		if(look[1]>=0)layer(c,look[1],key,bounds);
		c.drawBitmap(image("hero_"+key),null,bounds,pixels);
		if(look[0]>=0)layer(c,look[0],key,bounds);
		if(look[2]>=0)layer(c,look[2],key,bounds);
	}
	private void drawJob(Canvas c,String action,int frame,RectF bounds,int[] look){
		int job=currentJob();
		// floorMod keeps the index in 0..7 even for negative frames, e.g. -1 becomes 7.
		int index=Math.floorMod(frame,8);
		// Jobs 7 and up with a visual level of at least 3 get a glowing ellipse under the feet.
		if(job>=7&&job<JobStore.visualLevels.length&&JobStore.visualLevels[job]>=3){Paint glow=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);glow.setStyle(Paint.Style.STROKE);glow.setStrokeWidth(bounds.width()/96f);glow.setColor(0x99dec880);float footY=bounds.bottom-bounds.height()*.16f;c.drawOval(bounds.left-bounds.width()*.08f,footY,bounds.right+bounds.width()*.08f,bounds.bottom,glow);}
		String key=action+"_f0"+index;
		float unitX=bounds.width()/96f,unitY=bounds.height()/112f,x=bounds.centerX(),y=bounds.bottom-10*unitY;
		int[] offset=(job<7?JobAnchors.OFFSETS:AdvancedJobAnchors.OFFSETS)[job][JobAnchors.action(action)][index];
		// Outside the rear view, item 1 is drawn behind the body with 65 % of the anchor offset.
		if(look[1]>=0&&!action.equals("rear"))jobLayer(c,look[1],key,bounds,offset[0]*.65f,offset[1]*.65f);
		// The body frame spans 256×256 units centred on the foot point, so it extends well past
		// bounds.
		RectF body=new RectF(x-128*unitX,y-176*unitY,x+128*unitX,y+80*unitY);
		c.drawBitmap(image("job_"+job+"_"+action+"_body_f0"+index),null,body,pixels);
		if(look[1]>=0&&action.equals("rear"))jobLayer(c,look[1],key,bounds,offset[0]*.65f,offset[1]*.65f);
		c.drawBitmap(image("job_"+job+"_"+action+"_hair_f0"+index),null,body,pixels);
		if(look[0]>=0)jobLayer(c,look[0],key,bounds,offset[0],offset[1]);
		if(look[2]>=0)jobLayer(c,look[2],key,bounds,offset[0],offset[1]);
	}
	private void jobLayer(Canvas c,int item,String key,RectF bounds,float x,float y){
		// On attack frames, items whose SLOTS entry isn't 1 use held offsets. The frame is read
		// from the key's last two digits.
		boolean armed=key.startsWith("attack")&&WardrobeLedger.SLOTS[item]!=1;
		// e.g. "attack_f05" gives frame 5; the held offsets replace the offsets passed in,
		// including the 65 % scaled ones.
		if(armed){int frame=Integer.parseInt(key.substring(key.length()-2));int[] held=(currentJob()<7?JobAnchors.ARMED_OFFSETS:AdvancedJobAnchors.ARMED_OFFSETS)[currentJob()][frame];x=held[0];y=held[1];}
		Bitmap image=image("wear_"+item+"_"+(armed?(currentJob()>=7&&AdvancedJobAnchors.attack2(currentJob())?"armed2_":"armed_"):"")+key);
		float unitX=bounds.width()/96f,unitY=bounds.height()/112f,bodyX=bounds.centerX()+x*unitX,footY=bounds.bottom-10*unitY+y*unitY;
		// The image's pixel size is mapped to units, and its bottom sits 10 units below the foot
		// line, so a sprite h pixels high spans h units.
		RectF target=new RectF(bodyX-image.getWidth()/2f*unitX,footY-(image.getHeight()-10)*unitY,bodyX+image.getWidth()/2f*unitX,footY+10*unitY);
		c.drawBitmap(image,null,target,pixels);
	}
	private void layer(Canvas c,int item,String key,RectF bounds){
		Bitmap image=image("wear_"+item+"_"+key);
		float unitX=bounds.width()/96f,unitY=bounds.height()/112f,bodyX=bounds.centerX(),footY=bounds.bottom-10*unitY;
		RectF target=new RectF(bodyX-image.getWidth()/2f*unitX,footY-(image.getHeight()-10)*unitY,bodyX+image.getWidth()/2f*unitX,footY+10*unitY);
		c.drawBitmap(image,null,target,pixels);
	}
}

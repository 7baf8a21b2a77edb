/*
 * Renders an outing keepsake card in 360x640 design units from a result JSON: the title, team
 * steps, a scenery band with up to four members and their pets, a qualification banner, a member
 * grid and a framed photo or scenery thumbnail with the event dates. The same `render` routine
 * draws on screen, scaled to the view width, and into a 1080x1920 export bitmap at 3x. The
 * constructor builds one character art per member slot and picks the backdrop map from the
 * result's scene.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/** The 9:16 outing keepsake card, drawn on screen and exported as a 1080x1920 bitmap. */
public final class OutingCard extends View {
    /**
     * A private copy of the result, parsed from its string form in the constructor.
     */
    private final JSONObject event;
    private final JSONArray members;
    /**
     * One art object per member slot, each holding that member's job.
     */
    private final CharacterArt[] art=new CharacterArt[4];
    private final PetSprites pets;
    private final SceneryBackdrop field;
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * A default paint has no filtering or anti-aliasing, so the scaled mountain art keeps hard
     * pixel edges.
     */
    private final Paint pixel=new Paint();
    /**
     * An optional photo set from outside; when it is null, the frame shows a scenery thumbnail
     * instead.
     */
    public Bitmap photo;
    public OutingCard(Context context,JSONObject result){
        super(context);
        // Parsing `toString()` gives an independent copy; a parse failure becomes an
        // IllegalArgumentException.
        try{event=new JSONObject(result.toString());}catch(Exception error){throw new IllegalArgumentException(error);}
        members=result.optJSONArray("members")==null?new JSONArray():result.optJSONArray("members");
        pets=new PetSprites(context);
        field=new SceneryBackdrop(context);field.select(CampPresentation.MAPS[CampPresentation.scene(result.optInt("scene"))],false,0);
        // Slots without a member get job 0, and jobs are clamped to 0..32.
        for(int i=0;i<4;i++){art[i]=new CharacterArt(context);JSONObject member=members.optJSONObject(i);art[i].job=member==null?0:Math.max(0,Math.min(32,member.optInt("job")));}
        setContentDescription(result.optString("title")+"結伴紀念卡，全隊 "+SquadPresentation.number(result.optLong("steps"))+" 步");
    }
    /**
     * Height keeps the 9:16 ratio, so a width of 360 gives 640.
     */
    @Override protected void onMeasure(int width,int height){float w=MeasureSpec.getSize(width);setMeasuredDimension((int)w,Math.round(w*640f/360f));} 
    @Override protected void onDraw(Canvas c){super.onDraw(c);float s=getWidth()/360f;c.save();c.scale(s,s);render(c);c.restore();}
    /**
     * Scaling by 3 maps the 360x640 layout exactly onto 1080x1920.
     */
    public Bitmap export(){Bitmap bitmap=Bitmap.createBitmap(1080,1920,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(bitmap);c.scale(3f,3f);render(c);return bitmap;}
    private void text(Canvas c,String s,float x,float y,float size,int color,boolean strong){paint.setShader(null);paint.setStyle(Paint.Style.FILL);paint.setColor(color);paint.setTextSize(size);paint.setTypeface(strong?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);c.drawText(s,x,y,paint);}
    /**
     * The rounded clip trims every later draw to the card's corners; the `save` here pairs with
     * the final `restore` at the end of `render`. Any state other than "active" shows the
     * closed-event caption.
     */
    private void render(Canvas c){c.save();Path clip=new Path();clip.addRoundRect(new RectF(0,0,360,640),18,18,Path.Direction.CW);c.clipPath(clip);paint.setShader(new LinearGradient(0,0,360,640,0xFF234E48,0xFF102332,Shader.TileMode.CLAMP));c.drawRect(0,0,360,640,paint);paint.setShader(null);c.drawBitmap(art[0].image("original_mountains"),null,new RectF(192,14,375,144),pixel);text(c,"山境健行  /  一起走過",19,30,11,0xFFBFD6C2,false);text(c,event.optString("title","結伴同行"),18,64,27,0xFFF1F5E8,true);text(c,!event.optString("state").equals("active")?"結伴活動已收好":"結伴進行中 · 隨時留下紀念",19,86,11,0xFFE7D598,false);text(c,SquadPresentation.number(event.optLong("steps")),18,139,42,0xFFC4F068,true);text(c,"全隊共同走過的步數",19,159,12,0xFFE6EFDB,false);
        // The backdrop fills a 360x176 band starting at y=178, behind the members.
        c.save();c.translate(0,178);field.draw(c,360,176,0,0);c.restore();
        // At most four members are shown, with the width split evenly among them: three members
        // centre at 60, 180 and 300. Null entries leave their slot empty.
        int count=Math.min(4,members.length());for(int i=0;i<count;i++){JSONObject item=members.optJSONObject(i);if(item==null)continue;float centre=(i+.5f)*360/Math.max(1,count);art[i].draw(c,"front",0,new RectF(centre-45,215,centre+45,320),SquadPresentation.outfit(item));pets.drawMonsterWithin(c,item.optInt("pet",-1),item.optInt("stage"),"happy","front",0,centre+18,336,24,1,1,0,centre-28,290,centre+41,340);}
        paint.setColor(0xFF254B49);c.drawRoundRect(15,344,345,375,10,10,paint);text(c,event.optInt("qualified")+" 位旅伴達標",27,365,13,0xFFEFCE81,true);text(c,"每人目標 "+SquadPresentation.number(event.optLong("goal"))+" 步",172,365,11,0xFFD7E8D0,false);
        // Members fill a two-column grid with x at 19 or 187 and rows 41 apart. Names longer than
        // 8 characters are cut to 7 plus an ellipsis. A member who has left shows that status
        // instead of a step count.
        for(int i=0;i<count;i++){JSONObject item=members.optJSONObject(i);if(item==null)continue;float x=19+(i%2)*168,y=402+(i/2)*41;String name=item.optString("name","旅伴");if(name.length()>8)name=name.substring(0,7)+"…";text(c,name+(item.optBoolean("me")?" · 我":""),x,y,13,0xFFEDF4EB,true);text(c,item.optBoolean("left")?"已離開活動": SquadPresentation.number(item.optLong("steps"))+" 步"+(item.optBoolean("qualified")?"  ✓":""),x,y+17,11,item.optBoolean("qualified")?0xFFC4F068:0xFFABC8C8,false);}
        paint.setColor(0xFF526D64);c.drawLine(18,476,342,476,paint);paint.setColor(0xFFEADFC6);c.drawRoundRect(18,492,154,615,5,5,paint);
        // The photo is scaled by the larger of the two fit ratios, so it covers the 124x104 window
        // around (86,550) and the clip crops the overflow. For example, a 400x200 photo gets scale
        // 0.52 and becomes 208x104 with its sides cropped.
        c.save();c.clipRect(24,498,148,602);if(photo!=null){float scale=Math.max(124f/photo.getWidth(),104f/photo.getHeight());float width=photo.getWidth()*scale,height=photo.getHeight()*scale;paint.setColor(0xFFFFFFFF);paint.setFilterBitmap(true);c.drawBitmap(photo,null,new RectF(86-width/2,550-height/2,86+width/2,550+height/2),paint);}else{c.translate(24,498);field.draw(c,124,104,.25f,0);}c.restore();text(c,photo==null?"我們一起走過的風景":"這一趟，值得記住",28,611,8,0xFF25483E,false);text(c,"一起出發的日子",173,511,13,0xFFF0D292,true);text(c,SquadPresentation.date(event.optLong("starts")),173,535,12,0xFFE0EBDF,false);text(c,"到 "+SquadPresentation.date(event.optLong("ends")),173,556,11,0xFFB6CECB,false);text(c,"戶外健行，也能在家同行",173,584,10,0xFFC4E5BD,false);text(c,"每一步，都在同一趟旅程裡",173,603,9,0xFFADC9BF,false);text(c,"山境健行 · 結伴紀念",118,630,10,0xFFBDCFBA,false);c.restore();}
}

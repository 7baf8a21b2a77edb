/*
 * Draws a friend's card from a JSON profile, with the character in its job and outfit, an optional
 * pet, the name, the job name and a caption, in a 360×115 design space scaled to the view width.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONObject;

public final class FriendPortrait extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final CharacterArt art;
    private final PetSprites pets;
    private final JSONObject profile;
    /**
     * job is clamped to 0–32 before it indexes JobModel.NAMES and sets the art; a missing job
     * reads as 0.
     */
    public FriendPortrait(Context context, JSONObject profile) { super(context); this.profile=profile; art=new CharacterArt(context); art.job=Math.max(0,Math.min(32,profile.optInt("job"))); pets=new PetSprites(context); setContentDescription(profile.optString("name")+"，"+JobModel.NAMES[art.job]); }
    /**
     * Height keeps the 360:115 ratio, so 720 px wide gives 230 px.
     */
    @Override protected void onMeasure(int w,int h){int width=MeasureSpec.getSize(w);setMeasuredDimension(width,Math.round(width*115f/360f));}
    /**
     * A missing pet defaults to -1 and a missing name to 旅伴; a name longer than 10 characters is
     * cut to its first 9 plus an ellipsis.
     */
    @Override protected void onDraw(Canvas c){c.save();float s=getWidth()/360f;c.scale(s,s);paint.setColor(-14664634);c.drawRoundRect(0,0,360,115,15,15,paint);paint.setColor(-12753320);c.drawOval(13,92,116,104,paint);art.draw(c,"front",0,new RectF(16,-3,100,95),SquadPresentation.outfit(profile));pets.drawMonsterWithin(c,profile.optInt("pet",-1),profile.optInt("stage"),"idle","front",0,105f,99f,24f,1f,1f,0f,82f,58f,134f,103f);paint.setTypeface(Typeface.DEFAULT_BOLD);paint.setColor(-920084);paint.setTextSize(18f);String n=profile.optString("name","旅伴");c.drawText(n.length()>10?n.substring(0,9)+"…":n,141,43,paint);paint.setTextSize(12f);paint.setColor(-3934629);c.drawText(JobModel.NAMES[art.job],141,67,paint);paint.setTextSize(10f);paint.setColor(-5322810);c.drawText("角色與夥伴 · 旅伴名片",141,88,paint);c.restore();}
}

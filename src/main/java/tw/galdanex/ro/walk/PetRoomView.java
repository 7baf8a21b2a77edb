/*
 * An interactive pet room, drawn on a 360×280 design canvas scaled to the view's width. PetMotion
 * poses place and animate the pet, and props, effects and two text bars are drawn over it. A
 * caller starts an action with react(). Each draw checks whether that action's duration has run
 * out; if it has, the view returns to IDLE and posts finished. Touches never start actions
 * themselves; they ask through request for STROKE or CALL. fromX and lastX carry the pet's drawn
 * position across action changes so it glides instead of jumping. While the view is shown and
 * focused it redraws about every 33 ms.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

public final class PetRoomView extends View {
    /**
     * request receives the action ids that touches ask for. finished is posted once each time an
     * action expires.
     */
    public IntConsumer request; public Runnable finished;
    private final PetStore store;
    private final PetSprites sprites;
    private final Bitmap backdrop,foodArt,ballArt;
    private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
    private int action=PetModel.IDLE;
    private long started,idleStarted;
    /**
     * target is the last tap's x, clamped, and is handed to PetMotion as fingerX. fromX is where
     * the current blend starts. lastX is the x drawn last frame.
     */
    private float target=180,lastX=180,fromX=180,fingerX=180,fingerY=160;
    private boolean fingerDown;

    public PetRoomView(Context c,PetStore s){super(c);store=s;sprites=new PetSprites(c);backdrop=BitmapFactory.decodeResource(getResources(),R.drawable.hike_pet_room);foodArt=BitmapFactory.decodeResource(getResources(),R.drawable.hike_pet_feed);ballArt=BitmapFactory.decodeResource(getResources(),R.drawable.hike_pet_play);idleStarted=SystemClock.uptimeMillis();setContentDescription("寵物小屋，輕點寵物摸摸，點空處呼喚；清潔時可滑動刷洗");setFocusable(true);}
    @Override protected void onMeasure(int ws,int hs){int w=MeasureSpec.getSize(ws);int h=Math.round(w*280f/360f);setMeasuredDimension(w,h);}
    /**
     * An action whose duration is 0 is never busy.
     */
    public boolean busy(){return action!=PetModel.IDLE&&SystemClock.uptimeMillis()-started<PetMotion.duration(action);}
    /**
     * Blending starts from the last drawn x, so the new pose eases in from where the pet is on
     * screen.
     */
    public void react(int a){fromX=lastX;action=a;started=SystemClock.uptimeMillis();invalidate();}
    /**
     * Greets only when species is non-negative and no other action is running.
     */
    public void greet(){if(store.snapshot().species>=0&&!busy())react(PetModel.GREET);}
    /**
     * If drawing fails, a short notice is drawn instead of letting the exception escape onDraw.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);try{drawRoom(canvas);}catch(RuntimeException ex){p.setColor(0xFFEEF3FF);p.setTextSize(14);canvas.drawText("寵物畫面暫時無法顯示，其他功能仍可使用。",12,32,p);}}
    /**
     * Expiry is only checked here, at draw time. finished is posted rather than called, so it runs
     * after this frame is drawn.
     */
    private void drawRoom(Canvas canvas){long now=SystemClock.uptimeMillis();long elapsed=action==PetModel.IDLE?0:now-started;if(action!=PetModel.IDLE&&elapsed>=PetMotion.duration(action)){fromX=lastX;action=PetModel.IDLE;idleStarted=now;if(finished!=null)post(finished);elapsed=0;}
        PetModel m=store.snapshot();float scale=getWidth()/360f;canvas.save();canvas.scale(scale,scale);Path clip=new Path();clip.addRoundRect(new RectF(0,0,360,280),17,17,Path.Direction.CW);canvas.clipPath(clip);p.setFilterBitmap(true);canvas.drawBitmap(backdrop,null,new RectF(0,0,360,280),p);
        // Room 0 draws no tint. Room 1 adds a faint warm wash, and any other value adds a dark
        // blue overlay.
        if(m.room!=0){p.setColor(m.room==1?0x22E8A249:0x6924376D);canvas.drawRect(0,0,360,280,p);}
        // For the first 350 ms of an action, or of idle, x is interpolated from fromX to the
        // pose's x. With fromX 120, a pose x of 200 and 175 ms elapsed, blend is 0.5 and x is 160.
        // The floor line is 238, raised by the jump.
        PetMotion.Pose pose=PetMotion.pose(action,elapsed,now-idleStarted,m.sleeping,target);float blend=Math.min(1f,(action==PetModel.IDLE?now-idleStarted:elapsed)/350f);pose.x=fromX+(pose.x-fromX)*blend;lastX=pose.x;float floor=238-pose.jump;
        if(pose.food)canvas.drawBitmap(foodArt,null,new RectF(72,204,118,250),p);
        // ang runs from 0 to π over PLAY's duration, so bx makes one full swing of ±85. activeToy
        // 1 draws a tilted oval with a stick, bobbing near y 125. Any other toy draws the ball
        // bitmap bouncing above y 220.
        if(pose.ball){double ang=(float)elapsed/PetMotion.duration(PetModel.PLAY)*Math.PI;float bx=180+85*(float)Math.sin(2*ang),by=m.activeToy==1?125+25*(float)Math.cos(ang*4):220-55*(float)Math.abs(Math.sin(ang*3));p.setColor(m.activeToy==1?0xFFB2E2C4:0xFFDEBD68);if(m.activeToy==1){canvas.save();canvas.rotate(35,bx,by);canvas.drawOval(bx-4,by-13,bx+4,by+13,p);p.setColor(0xFFEED8A9);canvas.drawLine(bx,by-15,bx,by+18,p);canvas.restore();}else canvas.drawBitmap(ballArt,null,new RectF(bx-15,by-15,bx+15,by+15),p);}
        p.setColor(0x470C2418);canvas.drawOval(pose.x-35,229,pose.x+35,243,p);
        if(m.species>=0){int stage=store.displayStage();float scaleFit=((140+stage*18)/PetCatalog.growth(stage));
            // Bitmap filtering is turned off so the sprite scales without smoothing.
            p.setFilterBitmap(false);sprites.drawMonsterWithin(canvas,store.displayMob(),stage,pose.mode,pose.direction,pose.frame,pose.x,floor,scaleFit,pose.sx,pose.sy,pose.angle,18,48,342,251);}
        // The 14 bubbles are spread over a 97-unit span around the pet. Each rises 105 units per
        // second, staggered by 0.27 of a cycle, and wraps back to y 231.
        if(pose.bubbles)for(int i=0;i<14;i++){float bx=pose.x-47+(i*29)%97,by=231-((elapsed/1000f+i*.27f)%1)*105;p.setColor(0x99D4F4FF);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.5f);canvas.drawCircle(bx,by,3+(i%4)*2,p);p.setStyle(Paint.Style.FILL);p.setColor(0xAAFFFFFF);canvas.drawCircle(bx-2,by-2,1.4f,p);}
        // While a finger is down the brush follows it. Otherwise it circles the pet at about y
        // 164.
        if(pose.brush){float bx=fingerDown?fingerX:pose.x+(float)Math.sin(elapsed/180f)*31,by=fingerDown?fingerY:164+(float)Math.cos(elapsed/180f)*7;p.setColor(0xFFF0D09A);canvas.drawRoundRect(bx-12,by-7,bx+12,by+7,3,3,p);p.setColor(0xFFA58053);p.setStrokeWidth(2);for(int i=0;i<5;i++)canvas.drawLine(bx-10+i*5,by+7,bx-10+i*5,by+12,p);}
        // Three hearts of growing size rise 65 units every 1.3 s, staggered by 0.31 of a cycle.
        if(pose.hearts)for(int i=0;i<3;i++){float hx=pose.x+25+i*14,hy=175-((elapsed/1300f+i*.31f)%1)*65;heart(canvas,hx,hy,5+i,0xFFEFA1B6);}
        // The Z marks appear for sleeping poses, and also when the stored pet is sleeping while
        // the view is idle.
        if(pose.sleep||(m.sleeping&&action==PetModel.IDLE)){p.setColor(0xFFD9E7FF);p.setTypeface(Typeface.DEFAULT_BOLD);p.setTextSize(14);canvas.drawText("Z",pose.x+28,153+(float)Math.sin(now/700f)*3,p);p.setTextSize(10);canvas.drawText("z",pose.x+42,139,p);}
        if(action==PetModel.FULL){p.setColor(0xFFE9CE91);p.setTextSize(13);canvas.drawText("吃飽囉",pose.x+28,161,p);}
        // The top bar shows the pet's name, or a default label when the name is empty, plus the
        // level, with need() on the right.
        p.setColor(0xE92A2118);canvas.drawRoundRect(11,9,348,34,7,7,p);p.setColor(0xFFFBEBC8);p.setTextSize(12);p.setTypeface(Typeface.DEFAULT_BOLD);canvas.drawText((m.name.isEmpty()?"寵物小屋":m.name)+"  Lv."+m.level(),20,26,p);p.setTextSize(10);p.setTypeface(Typeface.DEFAULT);canvas.drawText(m.need(),190,26,p);
        p.setColor(0xDE2A2118);canvas.drawRoundRect(67,253,293,276,7,7,p);p.setColor(0xFFFBEBC8);p.setTextSize(9);p.setTextAlign(Paint.Align.CENTER);canvas.drawText("輕摸牠，或點空處呼喚；洗澡時可滑動刷洗",180,268,p);p.setTextAlign(Paint.Align.LEFT);
        // Unlike the reveal view, this loop has no end time; it keeps running for as long as the
        // view is shown and focused.
        canvas.restore();if(isShown()&&hasWindowFocus())postInvalidateDelayed(33);}
    private void heart(Canvas c,float x,float y,float s,int color){p.setColor(color);Path h=new Path();h.moveTo(x,y+s);h.cubicTo(x-s*2,y-s/2,x-s,y-s*2,x,y-s/2);h.cubicTo(x+s,y-s*2,x+s*2,y-s/2,x,y+s);c.drawPath(h,p);}
    /**
     * Each time the view becomes visible it tries to greet. greet() does nothing while the view is
     * busy.
     */
    @Override public void onVisibilityAggregated(boolean visible){super.onVisibilityAggregated(visible);if(visible){greet();invalidate();}}
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)invalidate();}
    /**
     * Touch points are converted to design units. DOWN stops the parent from stealing the gesture,
     * and MOVE redraws so the brush follows the finger. On UP, target is clamped to 85..275. If
     * the view is idle and request is set, the tap counts as a stroke when it lands within
     * 90+10×stage of the pet's x and below y 55, and as CALL otherwise. At stage 2 that reach is
     * 110 units.
     */
    @Override public boolean onTouchEvent(MotionEvent event){float scale=getWidth()/360f;fingerX=event.getX()/scale;fingerY=event.getY()/scale;switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:fingerDown=true;getParent().requestDisallowInterceptTouchEvent(true);return true;case MotionEvent.ACTION_MOVE:invalidate();return true;case MotionEvent.ACTION_UP:fingerDown=false;getParent().requestDisallowInterceptTouchEvent(false);target=Math.max(85,Math.min(275,fingerX));if(!busy()&&request!=null){if(Math.abs(fingerX-lastX)<90+store.displayStage()*10&&fingerY>55)performClick();else request.accept(PetModel.CALL);}return true;case MotionEvent.ACTION_CANCEL:fingerDown=false;getParent().requestDisallowInterceptTouchEvent(false);return true;}return true;}
    /**
     * Tap strokes and accessibility clicks both end here. STROKE is only requested when a listener
     * exists and no action is running.
     */
    @Override public boolean performClick(){super.performClick();if(request!=null&&!busy())request.accept(PetModel.STROKE);return true;}
}

/*
 * Draws a daily walking keepsake card with the step count, the date, nickname and job, an optional
 * tilted user photo, the character avatar with a pet, and a grid of the day's badges. All drawing
 * happens in render, in a fixed space 420 units wide, which onDraw scales to the view width and
 * export scales to a bitmap 1080 pixels wide. Photo holds a bitmap plus a crop center and zoom,
 * and CropView lets the user drag that center. When the same Photo is given to both views, the
 * card draws the adjusted crop on its next draw. The card grows taller with the number of badges,
 * which sit in rows of three.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class DailyCardView extends View {
    /**
     * The x and y fields are the crop center as fractions of the bitmap's width and height, and
     * zoom multiplies the cover scale.
     */
    public static final class Photo {
        public final Bitmap bitmap;
        public float x = 0.5f, y = 0.5f;
        public float zoom = 1f;
        public Photo(Bitmap bitmap) { this.bitmap = bitmap; }
        public void draw(Canvas canvas, RectF frame, Paint paint) {
            // Cover scale takes the larger ratio so the bitmap fills the frame on both axes and is
            // cropped on the other. For example, a 162x194 frame on a 1000x1000 bitmap gives
            // ratios 0.162 and 0.194, so the scale is 0.194.
            float scale = Math.max(frame.width() / bitmap.getWidth(), frame.height() / bitmap.getHeight()) * zoom;
            // The source window size is in bitmap pixels; in the example above sw is about 835 and
            // sh is 1000.
            float sw = frame.width() / scale, sh = frame.height() / scale;
            // Keep the visible window inside the bitmap.
            x = Math.max(sw / 2 / bitmap.getWidth(), Math.min(1 - sw / 2 / bitmap.getWidth(), x));
            // Clamping writes back into x and y, so the stored center stays where it was drawn.
            // With sh equal to the bitmap height, y is forced to 0.5.
            y = Math.max(sh / 2 / bitmap.getHeight(), Math.min(1 - sh / 2 / bitmap.getHeight(), y));
            float cx = x * bitmap.getWidth(), cy = y * bitmap.getHeight();
            Rect src = new Rect(Math.round(cx - sw / 2), Math.round(cy - sh / 2),
                    Math.round(cx + sw / 2), Math.round(cy + sh / 2));
            // Clipping is undone by restore, so callers can draw the photo on a rotated canvas
            // without leaving the clip behind.
            canvas.save();
            canvas.clipRect(frame);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(bitmap, src, frame, paint);
            canvas.restore();
        }
    }

    /**
     * Previews a Photo in a frame with a 162:194 aspect, the same size as the card's photo slot at
     * 240..402 by 203..397.
     */
    public static final class CropView extends View {
        private final Photo photo;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private float lastX, lastY;
        public CropView(Context context, Photo photo) {
            super(context);
            this.photo = photo;
            setContentDescription("拖曳調整紀念照片位置");
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height follows width at 194/162, capped by the parent's limit unless the height spec
            // is UNSPECIFIED.
            int height = Math.round(width * 194f / 162f);
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            setMeasuredDimension(width, height);
        }

        private RectF frame() {
            // The frame fills the width unless that would be too tall; then it is limited by
            // height and centered horizontally.
            float height = Math.min(getHeight(), getWidth() * 194f / 162f);
            float width = height * 162f / 194f;
            return new RectF((getWidth() - width) / 2, 0, (getWidth() + width) / 2, height);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xFF192D3F);
            photo.draw(canvas, frame(), paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = event.getX(); lastY = event.getY();
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                RectF frame = frame();
                // Uses the same scale as Photo.draw, so a finger movement in view pixels becomes a
                // bitmap fraction. Subtracting makes the image follow the finger: at scale 0.5 on
                // a bitmap 1000 wide, a 50 px drag right lowers x by 0.1. Photo.draw clamps the
                // result on the next draw.
                float scale = Math.max(frame.width() / photo.bitmap.getWidth(), frame.height() / photo.bitmap.getHeight()) * photo.zoom;
                photo.x -= (event.getX() - lastX) / scale / photo.bitmap.getWidth();
                photo.y -= (event.getY() - lastY) / scale / photo.bitmap.getHeight();
                lastX = event.getX(); lastY = event.getY();
                invalidate();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            return true;
        }
        /**
         * Overridden so the click raised on ACTION_UP goes through the standard accessibility
         * path.
         */
        @Override public boolean performClick() { super.performClick(); return true; }
    }

    public final String day;
    public final long steps;
    /**
     * Cloned in the constructor, so later changes to the caller's array do not reach the card.
     */
    private final int[] equipped;
    /**
     * A value of -1 means none; in render, petMob takes priority over species.
     */
    public int species = -1, petMob = -1, petStage;
    public String nickname = "冒險家";
    /**
     * Pose 0 draws "front", pose 1 draws "idle", and any other value draws "attack" at frame 3.
     */
    public int pose = 1;
    public Photo photo;
    private final CharacterArt art;
    private final PetSprites pets;
    private final Bitmap background;
    private final ArrayList<Integer> badges;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pixel = new Paint();

    /**
     * Copies equipped and badges. The character's job comes from JobStore.visualJob at
     * construction time.
     */
    public DailyCardView(Context context, String day, long steps,
                         int[] equipped, int species, List<Integer> badges) {
        super(context);
        this.day = day; this.steps = steps; this.equipped = equipped.clone();
        this.species = species; this.badges = new ArrayList<>(badges);
        art = new CharacterArt(context); art.job = JobStore.visualJob;
        pets = new PetSprites(context); background = art.image("daily_card_background"); pixel.setFilterBitmap(false);
        setContentDescription("本日冒險紀念卡，" + day + "，" + steps + "步，" + badges.size() + "枚徽章");
    }

    /**
     * The base height of 630 fits one badge row, and each extra row of three adds 98. With 7
     * badges, (7+2)/3 gives 3 rows, so the height is 630+2*98 = 826. With 0 badges, max(0,-1)
     * keeps it at 630.
     */
    public int cardHeight() {
        return 630 + Math.max(0, (badges.size() + 2) / 3 - 1) * 98;
    }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Height keeps the card's aspect and ignores the height spec.
        setMeasuredDimension(w, Math.round(w / 420f * cardHeight()));
    }

    private void text(Canvas c, String s, float x, float y, float size, int color, boolean bold) {
        // Clearing the shader keeps a leftover gradient from tinting the text.
        paint.setShader(null); paint.setColor(color); paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setStyle(Paint.Style.FILL);
        c.drawText(s, x, y, paint);
    }
    private void center(Canvas c, String s, float y, float size, int color, boolean bold) {
        // Size and typeface are set before measuring because the text width depends on both.
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        text(c, s, (420f - paint.measureText(s)) / 2f, y, size, color, bold);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        float scale = getWidth() / 420f;
        canvas.scale(scale, scale);
        render(canvas);
        canvas.restore();
    }

    public Bitmap export() {
        // Height keeps the aspect ratio; a 630-unit card exports 1620 pixels tall.
        int width = 1080, height = Math.round(width * cardHeight() / 420f);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = width / 420f;
        canvas.scale(scale, scale);
        render(canvas);
        return bitmap;
    }

    // Draws the card in a 420-unit-wide coordinate space.
    private void render(Canvas canvas) {
        final int h = cardHeight();
        paint.setAlpha(255);
        canvas.drawColor(0xFFF7F0DF);
        canvas.drawBitmap(background, null, new RectF(0, 0, 420, 630), paint);
        // The background image covers only 630 units. Taller cards fill below from 590 with the
        // cream color and add a border starting at 460.
        if (h > 630) {
            paint.setColor(0xFFF7F0DF); canvas.drawRect(0, 590, 420, h, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f);
            paint.setColor(0xFF4C7159); canvas.drawRect(8, 460, 412, h - 8, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        center(canvas, "山 境 健 行　 /　 DAILY ADVENTURE", 40, 9.5f, 0xFF294B42, false);
        center(canvas, steps > 0 ? "今日冒險完成" : "今日冒險，準備出發", 83, 29, 0xFF294B42, false);
        // Blank nicknames fall back to the default, and names are cut to 12 chars.
        String name = nickname.trim(); if (name.isEmpty()) name = "冒險家";
        if (name.length() > 12) name = name.substring(0, 12);
        center(canvas, day.replace('-', '.') + "　・　" + name + " · " + JobModel.NAMES[art.currentJob()], 104, 10.5f, 0xFF294B42, false);
        String count = WalkingAchievements.number(steps);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); paint.setTextSize(65);
        float size = 65f;
        while (paint.measureText(count) > 325 && size > 30) paint.setTextSize(--size);
        text(canvas, count, 39, 179, size, MilestoneStyle.achieved(steps) ? 0xFFE99A16 : 0xFF294B42, true);
        // The measure uses the paint's final size, because text set that same size. On a
        // milestone, the gradient is drawn over the solid text, spanning from the cap top at
        // 179-size down to the baseline.
        float stepsRight = 39 + paint.measureText(count); if (MilestoneStyle.achieved(steps)) {
            paint.setShader(new LinearGradient(0,179-size,0,179,new int[]{0xFFF7BB35,0xFFE99A16},null,Shader.TileMode.CLAMP));
            canvas.drawText(count,39,179,paint); paint.setShader(null);
        }
        text(canvas, "步", stepsRight + 7, 178, 15, 0xFF294B42, false);
        text(canvas, "本 日 步 行 步 數", 45, 205, 11, 0xFF294B42, false);

        if (photo != null) {
            // Tilts the photo 7 degrees about a point near the slot's center.
            canvas.save(); canvas.rotate(7, 320, 310);
            photo.draw(canvas, new RectF(240, 203, 402, 397), paint); canvas.restore();
        }

        // The crest shows only from visual level 2. Jobs 31 and 32 use the branch of jobs 12 and
        // 24.
        if (JobStore.visualLevels[art.currentJob()] >= 2)
            JobCrestView.draw(canvas, new RectF(175, 255, 213, 293), JobModel.branch(art.currentJob()==31?12:art.currentJob()==32?24:art.currentJob()), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        String pose = this.pose == 0 ? "front" : this.pose == 1 ? "idle" : "attack";
        int frame = this.pose == 2 ? 3 : 0;
        // Scales by the visible pixels of the chosen pose frame, not the full image, so
        // transparent padding does not shrink the avatar.
        Rect content = opaqueBounds(art.actorImage(pose, frame));
        if (art.currentJob() > 0) content.offset(-80,-74);
        // Fits the visible area into 136x181. It is centered on x=122, and its lowest opaque pixel
        // sits at y=422. The drawn rect is the 96x112 base size times that scale.
        float avatarScale = Math.min(136f / content.width(), 181f / content.height());
        float left = 122 - (content.left + content.right) * 0.5f * avatarScale, bottom = 422 - content.bottom * avatarScale;
        art.draw(canvas, pose, frame, new RectF(left,bottom,left+96*avatarScale,bottom+112*avatarScale), equipped);
        if (petMob >= 0) pets.drawMonsterWithin(canvas, petMob, petStage, "happy", "front", 0, 205, 423, 54, 1f, 1f, 0, 140, 286, 280, 430);
        else if (species >= 0) pets.draw(canvas, species, "happy", "front", 0, 205, 423, 2.8f, 1f, 1f, 0);
        if (MilestoneStyle.achieved(steps)) {
            // The "10,000 steps" stamp is tilted -5 degrees about its own center.
            canvas.save(); canvas.rotate(-5, 122, 443); paint.setColor(0xFFB85C43);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawRoundRect(59,429,147,454,3,3,paint);
            paint.setStyle(Paint.Style.FILL); text(canvas,"萬 步 達 成",69,446,12,0xFFB85C43,true); canvas.restore();
        }

        // An alpha of 0xFA makes the badge panel slightly translucent. It ends 35 units above the
        // card bottom, so it grows with the rows.
        paint.setColor(0xFAF7F0DF); canvas.drawRoundRect(46, 465, 374, h - 35, 9, 9, paint);
        paint.setColor(0xFF78907A); paint.setStrokeWidth(.7f); canvas.drawLine(46,465,374,465,paint);
        center(canvas, "本 日 達 成 徽 章", 490, 11, 0xFF294B42, false);
        if (badges.isEmpty()) center(canvas, "今天的足跡，也值得留念。", 535, 12, 0xFF294B42, false);
        else for (int i = 0; i < badges.size(); i++) {
            // Three columns 104 apart start at x=60, and rows are 98 apart from y=500. For
            // example, i=4 is column 1, row 1, at x=164, y=598.
            int id = badges.get(i); float x = 60 + (i % 3) * 104, y = 500 + (i / 3) * 98;
            paint.setColor(0xFF192D3F); canvas.drawCircle(x + 46, y + 27, 27, paint);
            canvas.drawBitmap(art.image(WalkingAchievements.resource(id)),null,new RectF(x+20,y+1,x+72,y+53),paint);
            textCentered(canvas, WalkingAchievements.NAMES[id], x+46, y+68, 10, 0xFF294B42, true);
            // The id range picks the label: 0–5 daily, 6–11 cumulative, 12–17 streak days shown as
            // a plain count, and 18 and up monthly.
            String label = id < 6 ? "本日 " + WalkingAchievements.number(WalkingAchievements.TARGETS[id]) + " 步"
                    : id < 12 ? "累計 " + WalkingAchievements.number(WalkingAchievements.TARGETS[id]) + " 步"
                    : id < 18 ? "連續 " + WalkingAchievements.TARGETS[id] + " 天"
                    : "本月 " + WalkingAchievements.number(WalkingAchievements.TARGETS[id]) + " 步";
            textCentered(canvas, label, x+46, y+83, 8.5f, 0xFF294B42, false);
        }
        // The footer is dark on the extended cream area and light when it sits on the background
        // image.
        center(canvas, "山境健行　・　今日足跡紀念", h - 19, 8.5f, h > 630 ? 0xFF294B42 : 0xFFF8F1DC, false);
    }

    // Smallest rectangle enclosing all non-transparent pixels.
    private Rect opaqueBounds(Bitmap bitmap) {
        Rect bounds = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
        for (int y=0;y<bitmap.getHeight();y++) for (int x=0;x<bitmap.getWidth();x++)
            if ((pixels[y*bitmap.getWidth()+x] >>> 24) > 0) { bounds.left=Math.min(bounds.left,x); bounds.right=Math.max(bounds.right,x+1); bounds.top=Math.min(bounds.top,y); bounds.bottom=Math.max(bounds.bottom,y+1);} return bounds;
    }
    /**
     * Measures with the final size and typeface, then offsets by half the width to center on cx.
     */
    private void textCentered(Canvas c,String s,float cx,float y,float size,int color,boolean bold){paint.setTextSize(size);paint.setTypeface(Typeface.create("sans-serif",bold?Typeface.BOLD:Typeface.NORMAL));text(c,s,cx-paint.measureText(s)/2,y,size,color,bold);}
}

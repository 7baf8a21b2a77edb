/*
 * Draws a team snapshot as a fixed 360×510 unit card, scaled to the view's width, with an optional
 * 12-second fight-and-victory replay for completed teams. The constructor copies the team JSON,
 * picks the scenery, and sets up four character slots. onDraw and export both go through
 * drawContent with a time in milliseconds. replay, pause, resume and stop only change replayStart,
 * elapsed and paused, and onDraw turns those fields into that time. A time of 12000 or more always
 * gives the still card, so an exported bitmap matches a view that is not replaying.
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
import android.os.SystemClock;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SquadCard extends View {
    /**
     * Built by re-parsing the caller's JSON text, so later edits to the caller's object do not
     * change what this card draws.
     */
    private final JSONObject team;
    private final JSONArray members;
    private final PetSprites pets;
    private final SceneryBackdrop field;
    /**
     * One art object per drawn member position; drawContent never draws more than four members.
     */
    private final CharacterArt[] people = new CharacterArt[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint pixel = new Paint();
    /**
     * -1 means no replay is running, and onDraw then shows the final frame. While paused, elapsed
     * holds the frozen replay time.
     */
    private long replayStart = -1;
    private long elapsed;
    private boolean paused;
    public SquadCard(Context context, JSONObject source) {
        super(context);
        try {
            team = new JSONObject(source.toString());
        } catch (Exception error) {
            // A source that cannot be re-parsed fails construction with an unchecked exception.
            throw new IllegalArgumentException(error);
        }
        // A missing roster becomes an empty array, so the member count is 0 and no figures or
        // roster rows are drawn.
        members = team.optJSONArray("members") == null ? new JSONArray() : team.optJSONArray("members");
        pets = new PetSprites(context);
        field = new SceneryBackdrop(context);
        field.select(ExpeditionTheme.SCENES[ExpeditionTheme.id(team)], false, 0);
        for (int slot = 0; slot < 4; slot++) {
            people[slot] = new CharacterArt(context);
            JSONObject member = members.optJSONObject(slot);
            // The job is clamped to 0..32; an empty slot gets 0.
            people[slot].job = member == null ? 0 : Math.max(0, Math.min(32, member.optInt("job")));
        }
        setContentDescription(ExpeditionTheme.title(team) + "，" + SquadPresentation.state(team) + "，全隊 " + SquadPresentation.number(team.optLong("steps")) + " 步，" + SquadPresentation.event(team));
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Keeps the 360:510 aspect ratio, e.g. a width of 720 gives a height of 1020, whatever the
        // height spec says.
        setMeasuredDimension(width, Math.round(width * 510f / 360f));
    }

    public void replay() {
        // Replay is ignored for any state other than complete.
        if (!"complete".equals(team.optString("state"))) return;
        elapsed = 0;
        replayStart = SystemClock.uptimeMillis();
        paused = false;
        invalidate();
    }

    public void pause() {
        if (replayStart >= 0 && !paused) {
            // Remember replay progress so resume() continues from here.
            elapsed = Math.min(12000, SystemClock.uptimeMillis() - replayStart);
            paused = true;
        }
    }

    public void resume() {
        if (paused && replayStart >= 0) {
            // Moves the start back by the frozen progress so the time carries on. For example,
            // paused at 3000 ms and resumed at uptime U gives a start of U−3000.
            replayStart = SystemClock.uptimeMillis() - elapsed;
            paused = false;
            invalidate();
        }
    }

    /**
     * Returns the card to the static final frame.
     */
    public void stop() { replayStart = -1; paused = false; invalidate(); }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT); paint.setTextSize(size);
        canvas.drawText(value, x, y, paint);
    }
    /**
     * Every named image is fetched through slot 0's art object. A null source rect draws the whole
     * bitmap into the destination.
     */
    private void image(Canvas canvas, String key, RectF destination) { canvas.drawBitmap(people[0].image(key), null, destination, pixel); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        float scale = getWidth() / 360f;
        canvas.scale(scale, scale);
        // Without a replay, the time is the final 12000. While paused it is the frozen value.
        // Otherwise it is the time since the start, capped at 12000.
        long time = replayStart < 0 ? 12000 : paused ? elapsed : Math.min(12000, SystemClock.uptimeMillis() - replayStart);
        drawContent(canvas, time);
        canvas.restore();
        // Redraws about every 40 ms only while a replay is running and has not reached the end.
        if (replayStart >= 0 && !paused && time < 12000) postInvalidateDelayed(40L);
    }

    public Bitmap export() {
        // Three times the design size (360×3, 510×3). Time 12000 makes replaying false, so the
        // export is always the still card.
        Bitmap output = Bitmap.createBitmap(1080, 1530, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.scale(3f, 3f);
        drawContent(canvas, 12000);
        return output;
    }

    private void drawContent(Canvas canvas, long time) {
        // replaying needs both a started replay and a time under 12000.
        boolean complete = "complete".equals(team.optString("state")); boolean replaying = replayStart >= 0 && time < 12000;
        canvas.save();
        // Clips everything to a card with rounded corners of radius 20.
        Path card = new Path(); card.addRoundRect(new RectF(0, 0, 360, 510), 20, 20, Path.Direction.CW); canvas.clipPath(card);
        paint.setShader(new LinearGradient(0, 0, 360, 510, 0xFF1F4147, 0xFF102031, Shader.TileMode.CLAMP)); canvas.drawRect(0, 0, 360, 510, paint); paint.setShader(null);
        image(canvas, "original_mountains", new RectF(180, 4, 379, 142));
        image(canvas, "original_swords", new RectF(18, 19, 44, 45));
        text(canvas, ExpeditionTheme.title(team), 52, 40, 22, 0xFFEDF4F1, true);
        text(canvas, "山境健行  /  小隊遠征", 20, 64, 10, 0xFFA9C7BE, false);
        paint.setColor(complete ? 0xFF69572C : 0xFF295E4A); canvas.drawRoundRect(252, 20, 340, 43, 11, 11, paint);
        text(canvas, SquadPresentation.state(team), 262, 35, 11, complete ? 0xFFEFCF85 : 0xFFC3F65B, true);
        text(canvas, SquadPresentation.number(team.optLong("steps")), 18, 115, 42, complete ? 0xFFEFCF85 : 0xFFC3F65B, true);
        text(canvas, "全隊共同走過的步數", 20, 138, 12, 0xFFEDF4F1, false);
        // The backdrop fills a band 185 units tall starting at y=155.
        canvas.save(); canvas.translate(0, 155); field.draw(canvas, 360, 185, 0, 0); canvas.restore();
        // Fades the bottom of the backdrop into the card colour behind the caption.
        paint.setShader(new LinearGradient(0, 295, 0, 347, 0x00122530, 0xFF122530, Shader.TileMode.CLAMP)); canvas.drawRect(0, 295, 360, 348, paint); paint.setShader(null);
        // Two and three members get centred spacing. Any other count, including 1 and 4, uses the
        // four-column positions.
        int count = Math.min(4, members.length()); float[] xs = count == 2 ? new float[]{108, 252} : count == 3 ? new float[]{65, 180, 295} : new float[]{46, 135, 225, 314};
        // The boss is shown for the first 8000 ms, and its frame advances every 120 ms through 8
        // frames.
        if (replaying && time < 8000) pets.drawMonsterWithin(canvas, ExpeditionTheme.BOSSES[ExpeditionTheme.id(team)], 3, "idle", "front", (int) (time / 120) % 8, 290, 296, 68, 1, 1, 0, 241, 175, 348, 310);
        // The health bar shrinks linearly but never below 3%, e.g. at 4000 ms pct is 0.5 and the
        // fill is 51 units wide.
        if (replaying && time < 8000) { float pct = Math.max(0.03f, 1 - time / 8000f); paint.setColor(0xFF263535); canvas.drawRoundRect(240, 179, 342, 185, 3, 3, paint); paint.setColor(0xFFF2CA85); canvas.drawRoundRect(240, 179, 240 + 102 * pct, 185, 3, 3, paint); }
        for (int m = 0; m < count; m++) {
            JSONObject member = members.optJSONObject(m); if (member == null) continue;
            // During the fight members line up in front of the boss; after the win they bounce in place.
            float x = replaying && time < 8000 ? 35 + m * 51 : xs[m];
            // From 1800 ms, members take 1000 ms turns in roster order. For example, with 3
            // members at 4300 ms, (4300−1800)/1000 = 2 and 2 % 3 = 2, so member 2 attacks.
            boolean attack = replaying && time >= 1800 && time < 8000 && (time - 1800) / 1000 % Math.max(1, count) == m;
            String state = attack ? "attack" : "front"; int frame = attack ? (int) (time / 100) % 8 : 0;
            // After 8000 ms figures hop up to 5 units, using the absolute value of a sine.
            float bounce = replaying && time >= 8000 ? 5 * (float) Math.abs(Math.sin((time - 8000) / 220.0)) : 0;
            // A full team of four is drawn at 0.92 scale; smaller teams are drawn at 1.08.
            float y = 301 - bounce; float size = count == 4 ? 48 * .92f : 48 * 1.08f; float height = count == 4 ? 102 * .92f : 102 * 1.08f;
            people[m].draw(canvas, state, frame, new RectF(x - size, y - height, x + size, y + (count == 4 ? 10 * .92f : 10 * 1.08f)), SquadPresentation.outfit(member));
            // The pet sits at x+17, clipped to a box around the member. pet defaults to -1 when
            // absent, and its mood switches to happy after 8000 ms.
            pets.drawMonsterWithin(canvas, member.optInt("pet", -1), member.optInt("stage"), replaying && time > 8000 ? "happy" : "idle", "front", replaying ? (int) (time / 160) % 8 : 0, x + 17, 320, 22, 1, 1, 0, x - 25, 276, x + 39, 324);
            // The beam colour follows the member's role. The impact circle's radius cycles from 5
            // to just under 11 every 180 ms.
            if (attack) { paint.setColor(member.optInt("role") == 1 ? 0xFFEFDBA4 : member.optInt("role") == 2 ? 0xFF92D58A : 0xFFA3DEF3); paint.setStrokeWidth(2); canvas.drawLine(x + 16, 251, 284, 245, paint); canvas.drawCircle(281.0f, 244.0f, 5 + (time % 180) / 30f, paint); }
        }
        // During a replay the caption follows the phase: before 1800, before 5000, before 8000,
        // then stage label 4. The still card shows the current stage's label.
        text(canvas, replaying ? time < 1800 ? "遭遇" + PetCatalog.name(ExpeditionTheme.BOSSES[ExpeditionTheme.id(team)]) : time < 5000 ? "隊員接力出招" : time < 8000 ? "寵物支援 · 全隊合擊" : ExpeditionTheme.STAGES[ExpeditionTheme.id(team)][4] : ExpeditionTheme.STAGES[ExpeditionTheme.id(team)][SquadPresentation.stage(team)], 18, 333, 14, complete ? 0xFFEFCF85 : 0xFFEDF4F1, true);
        // The progress bar fills steps/60000 of its 324-unit width, capped at full, e.g. 30000
        // steps gives 162.
        paint.setColor(0xFF314953); canvas.drawRoundRect(18, 350, 342, 357, 4, 4, paint); paint.setColor(complete ? 0xFFEFCF85 : 0xFFC3F65B); canvas.drawRoundRect(18, 350, 18 + 324 * Math.min(1, team.optLong("steps") / 60000f), 357, 4, 4, paint);
        // Five nodes 79 units apart; every node up to the current stage is lit.
        for (int node = 0; node < 5; node++) { paint.setColor(node <= SquadPresentation.stage(team) ? 0xFFC3F65B : 0xFF69808A); canvas.drawCircle(22 + node * 79, 354, 4, paint); }
        text(canvas, complete ? "遠征完成 · 團體留影" : "共同目標 60,000 步", 18, 380, 12, complete ? 0xFFEFCF85 : 0xFFEDF4F1, true);
        // The roster is a two-column grid, two rows deep. Names longer than 8 characters are cut
        // to 7 plus an ellipsis.
        for (int m = 0; m < count; m++) { JSONObject member = members.optJSONObject(m); if (member == null) continue; float x = 18 + (m % 2) * 168; float y = 407 + (m / 2) * 39; String name = member.optString("name", "旅伴"); if (name.length() > 8) name = name.substring(0, 7) + "…"; text(canvas, name + (member.optBoolean("me") ? " · 我" : ""), x, y, 12, 0xFFEDF4F1, true); text(canvas, SquadPresentation.role(member) + "  ·  " + (member.optBoolean("left") ? "已離隊" : SquadPresentation.number(member.optLong("steps")) + " 步"), x, y + 15, 10, 0xFFB7CDCA, false); }
        paint.setColor(0xFF46616A); canvas.drawLine(18, 474, 342, 474, paint);
        // The end date uses finished for a completed team and ends otherwise.
        text(canvas, SquadPresentation.date(team.optLong("created")) + " — " + SquadPresentation.date(team.optLong(complete ? "finished" : "ends")), 18, 492, 10, 0xFFA6C0C5, false);
        // The frame call gets whatever emblem value is selected, but the badge is drawn only when
        // it is non-negative.
        int emblem = ExpeditionTheme.selected(team, 2); ExpeditionEmblem.frame(canvas, emblem, new RectF(0, 0, 360, 510));
        if (emblem >= 0) ExpeditionEmblem.draw(canvas, emblem, 316, 120, 34, true);
        canvas.restore();
    }
}

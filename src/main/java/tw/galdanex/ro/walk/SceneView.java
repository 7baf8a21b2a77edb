/*
 * Draws an animated side-scrolling walk-and-battle scene in a view whose height is half its width,
 * and redraws it about every 33 ms while active is true. Each onDraw advances RewardPlayback by
 * the clamped frame time and builds an AdventureScene from the playback's elapsed time. It then
 * scrolls SceneryBackdrop by the accumulated travel and layers the monster, loot, hero, job
 * effects, pets and text bars in a coordinate space 360 units wide. Job data for a reward step is
 * fetched once and cached in the round fields. Callers set active, the stores and onPickup, call
 * updateJourney when the route changes and call stopMotion when the animation pauses.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

public final class SceneView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pixel = new Paint();
    private final Bitmap[][] mobs;
    private final Bitmap[] loot;
    private final CharacterArt art;
    private final SceneryBackdrop backdrop;
    public final RewardPlayback rewards = new RewardPlayback();
    public WardrobeStore wardrobe; WalkAudio audio;
    /**
     * lastDraw of 0 marks "no previous frame", so the next delta is 0; audioRound of -1 means no
     * attack sound has played for any step yet.
     */
    public Runnable onPickup; private long lastDraw, audioRound = -1;
    public boolean active; private JSONObject supportPet;
    private PetSprites companionSprites; public PetStore companion; private Drawable jobSupply;
    public JobStore jobs; private final JobSceneFx jobFx = new JobSceneFx();
    /**
     * Snapshot of job data for the reward step in jobRound; -1 forces a refresh on the first
     * playing frame.
     */
    private long jobRound = -1; private float travel; private int roundJob, roundSkill, roundRank; private Bitmap jobLoot; private JSONObject roundExtra;
    public void setSupport(JSONObject pet) { supportPet = pet; }

    public SceneView(Context context) {
        super(context);
        art = new CharacterArt(context);
        backdrop = new SceneryBackdrop(context);
        backdrop.select(0, false, 0);
        String[] mobNames = {
            "poring", "lunatic", "spore", "raydric",
            "knight_of_abyss", "golden_bug", "baphomet", "osiris"
        };
        // Eight monster species with six animation frames each, loaded as mob_<name>_f00 through
        // f05; EncounterProfile.species must return 0–7 to index this array.
        mobs = new Bitmap[8][6];
        for (int m = 0; m < 8; m++) {
            for (int f = 0; f < 6; f++) {
                mobs[m][f] = art.image("mob_" + mobNames[m] + "_f0" + f);
            }
        }
        String[] lootNames = {
            "small_red", "small_blue", "large_red", "large_blue", "coupon",
            "ori", "elu", "album", "blessing"
        };
        // Indexed directly by the values in rewards.currentItems, so those values must stay within
        // 0–8.
        loot = new Bitmap[lootNames.length];
        for (int i = 0; i < loot.length; i++) {
            loot[i] = art.image("loot_" + lootNames[i]);
        }
        // Sprites are scaled without filtering, so upscaled pixels keep hard edges.
        pixel.setFilterBitmap(false);
        setContentDescription("RO原版角色向右前進的健行戰鬥畫面");
    }

    public void updateJourney(ExpeditionModel model) {
        // The backdrop cross-fades only when the view is active and has drawn since the last
        // stopMotion; otherwise the new scenery is swapped in at once.
        backdrop.select(JourneyScenery.current(model),
                active && lastDraw > 0L, SystemClock.uptimeMillis());
        invalidate();
    }

    public void stopMotion() {
        // Clearing lastDraw makes the first delta after a pause 0, so playback and scrolling do
        // not jump by the idle time, and settle drops any running fade.
        lastDraw = 0L; backdrop.settle();
    }

    public String diagnostics() {
        return "RO原版素材 · 橫向冒險";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A 720-pixel-wide view measures 360 pixels tall; the measured height mode is ignored.
        setMeasuredDimension(width, Math.round(width * 0.5f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // The frame delta is clamped to 0–80 ms, so a stalled frame advances playback by at most
        // 80 ms.
        long delta = lastDraw == 0 ? 0 : Math.max(0, Math.min(80, now - lastDraw));
        lastDraw = now;
        // Pickup side effects run only on frames where advance returns true, and only while
        // active.
        if (active && rewards.advance(delta)) {
            if (audio != null && isShown()) audio.play(R.raw.pickup);
            if (wardrobe != null) wardrobe.collectThrough(rewards.currentStep);
            if (onPickup != null) onPickup.run();
        }
        boolean playing = rewards.playing;
        // When nothing is playing the scene is built at time 0, and the moving, visible and phase
        // flags below are read from that state.
        AdventureScene scene = new AdventureScene(playing ? rewards.elapsed : 0);
        if (playing && scene.moving) {
            travel = SceneryMotion.advance(travel, delta);
        }
        int[] reward = rewards.currentItems;
        int mob = EncounterProfile.species(reward, rewards.completed);
        // Drawing uses a logical width of 360 units; on a 1080×540 view, scale is 3, logical
        // height is 180 and the horizon below sits at 148.
        float scale = getWidth() / 360f;
        canvas.save();
        canvas.scale(scale, scale);
        float width = 360f;
        float height = getHeight() / scale;
        Path rounded = new Path();
        rounded.addRoundRect(new RectF(0, 0, width, height), 14f, 14f, Path.Direction.CW);
        // Clipping to a rounded rectangle with a radius of 14 gives every layer drawn afterward
        // the same rounded corners.
        canvas.clipPath(rounded);

        backdrop.draw(canvas, width, height, travel, now);

        float horizon = height - 32f;
        paint.setColor(0x42000000);
        canvas.drawOval(107, horizon - 5, 151, horizon + 3, paint);

        float mobStart = scene.mobX();
        if (playing && scene.mobVisible) {
            // death runs from 0 at phase 2800 to 1 at 3500; at phase 3150 it is 0.5, so the
            // monster rises 27.5 units, turns 110° around its centre and is drawn at alpha 127.
            float death = scene.phase >= 2800 ? (scene.phase - 2800) / 700f : 0f;
            float mobY = horizon - 55f * death;
            // Species 4 and above use the larger 104-unit size.
            float mobSize = mob >= 4 ? 104f : 72f;
            canvas.save();
            if (death > 0f) {
                canvas.rotate(220f * death, mobStart, mobY - mobSize / 2f);
                pixel.setAlpha((int) (Math.max(0f, 1f - death) * 255f));
            }
            // The frame index changes every 150 ms of playback and loops through the six frames
            // every 900 ms; at an elapsed time of 1000 it gives frame 0.
            canvas.drawBitmap(mobs[mob][(int) ((rewards.elapsed / 150) % 6)], null,
                    new RectF(mobStart - mobSize / 2f, mobY - mobSize,
                            mobStart + mobSize / 2f, mobY), pixel);
            // pixel is shared by every bitmap draw, so its alpha is reset after each faded sprite.
            pixel.setAlpha(255);
            canvas.restore();
        }

        if (playing && scene.lootVisible) {
            float lootX = scene.lootX();
            float lootY = horizon - 2f;
            // Before phase 3300 the lift follows a sine arc that peaks at 8 units at phase 3150;
            // from 3300 onward it is 0.
            float lift = scene.phase < 3300
                    ? (float) Math.sin((scene.phase - 3000) / 300f * Math.PI) * 8f : 0f;
            // Each item is 24 units wide, with its left edge 20 units after the previous one.
            for (int i = 0; i < reward.length; i++) {
                float x = lootX + i * 20f;
                canvas.drawBitmap(loot[reward[i]], null,
                        new RectF(x - 12, lootY - 25 - lift, x + 12, lootY - lift), pixel);
            }
            int preview = wardrobe == null ? -1 : wardrobe.preview(rewards.currentStep);
            if (preview >= 0) {
                float mirrorX = lootX - 25f;
                paint.setColor(0x80C1FF4B);
                canvas.drawCircle(mirrorX, lootY - 12, 18, paint);
                canvas.drawBitmap(art.image("costume_" + preview), null,
                        new RectF(mirrorX - 17, lootY - 34, mirrorX + 17, lootY), pixel);
            }
        }

        // This block runs only when the reward step changes, so the store lookups and image or
        // drawable loading happen once per step rather than on every frame.
        if (playing && jobRound != rewards.currentStep) {
            jobRound = rewards.currentStep;
            roundJob = jobs == null ? 0 : jobs.activeJob();
            roundSkill = jobs == null ? 0 : jobs.sceneSkill(rewards.currentStep);
            roundRank = jobs == null ? 0 : jobs.rank(roundJob);
            roundExtra = jobs == null ? null : jobs.sceneExtra(rewards.currentStep);
            // Both are cleared first so an extra from an earlier step is not shown again.
            jobLoot = null; jobSupply = null;
            if (roundExtra != null) {
                // A missing style reads as 0 and becomes -1, which selects the egg or supply
                // branch instead of a costume.
                int style = roundExtra.optInt("style") - 1;
                String item = roundExtra.optString("detail");
                if (style >= 0) jobLoot = art.image("costume_" + style);
                else if (item.endsWith("的蛋")) {
                    // The loop checks every catalog name; if none matches, jobLoot stays null and
                    // nothing is drawn in its place.
                    for (int i = 0; i < PetCatalog.COUNT; i++) {
                        if (item.equals(PetCatalog.NAMES[i] + "的蛋")) {
                            jobLoot = PetEggArt.image(getContext(), i);
                        }
                    }
                } else {
                    // Any other detail text, including an empty one, falls through to here: text
                    // containing 點心 gets the food icon and everything else gets the ball icon.
                    boolean food = item.contains("點心");
                    // mutate gives this drawable its own state, so the tint below does not change
                    // other users of the same resource.
                    jobSupply = getContext().getDrawable(
                            food ? R.drawable.ic_pet_food : R.drawable.ic_pet_ball).mutate();
                    jobSupply.setTint(food ? 0xFFEAD297 : 0xFFB8E77D);
                }
            }
        }
        // During playback the hero uses the job captured for the step; when idle it shows the
        // currently active job.
        art.job = playing ? roundJob
                : jobs == null ? 0 : jobs.activeJob();
        int skill = playing ? roundSkill : 0;
        // The window from phase 2800 to 3100 spans several 33 ms frames, and audioRound limits the
        // attack sound to one play per reward step.
        if (active && isShown() && audio != null && playing && scene.phase >= 2800 && scene.phase < 3100
                && audioRound != rewards.currentStep) {
            audioRound = rewards.currentStep;
            int attackSound;
            switch (roundJob) {
                case 2: case 9: case 10: case 21: case 22:
                    attackSound = R.raw.magic; break;
                case 3: case 11: case 23: attackSound = R.raw.bow; break;
                case 4: case 13: case 25: attackSound = R.raw.blessing; break;
                case 5: case 15: case 16: case 27: case 28:
                    attackSound = R.raw.steal; break;
                case 1: case 7: case 8: case 19: case 20:
                    attackSound = R.raw.bash; break;
                default: attackSound = R.raw.strike; break;
            }
            audio.play(attackSound);
            if (mob == 0) audio.play(R.raw.poring_hit);
            else if (mob == 1) audio.play(R.raw.rabbit_hit);
        }
        // Skill 1 throws two porings that fly off with the defeated monster.
        if (playing && skill == 1 && scene.mobVisible) {
            // Uses the same fade curve as the defeated monster, so both sprites disappear
            // together.
            float death = scene.phase >= 2800 ? (scene.phase - 2800) / 700f : 0f;
            pixel.setAlpha((int) (Math.max(0f, 1f - death) * 255f));
            for (int side = 0; side < 2; side++) {
                // The two sprites start 24 units left and 27 units right of the monster, then
                // drift 30 units right and 40 units up as death reaches 1.
                float ghostX = mobStart + (side == 0 ? -24f : 27f) + 30f * death;
                float ghostY = horizon - 8f - side * 8f - 40f * death;
                canvas.drawBitmap(mobs[0][(int) ((rewards.elapsed / 150) % 6)], null,
                        new RectF(ghostX - 25, ghostY - 50, ghostX + 25, ghostY), pixel);
            }
            pixel.setAlpha(255);
        }
        String action = !playing ? "idle"
                : scene.attack ? "attack" : scene.pickup ? "pickup" : "walk";
        // Hero size is 120 units unless the view is short; its box is 192/224 of that wide and
        // centred on x 129, so a size of 120 spans about 77.6 to 180.4.
        float hero = Math.min(120f, height - 48f);
        float heroX = 129f - 96f * hero / 224f;
        art.draw(canvas, action, playing ? scene.frame : 0,
                new RectF(heroX, horizon - hero, 129f + 96f * hero / 224f, horizon),
                wardrobe == null ? new int[]{-1, -1, -1} : wardrobe.equipped);
        if (playing && roundExtra != null && scene.lootVisible) {
            // The extra item sits right after the last loot icon; with three items it is 72 units
            // right of lootX.
            float itemX = scene.lootX() + reward.length * 20f + 12f, itemY = horizon - 3f;
            if (jobLoot != null) { paint.setColor(0x77C1F87A); canvas.drawCircle(itemX, itemY - 13f, 16f, paint); }
            if (jobLoot != null) canvas.drawBitmap(jobLoot, null,
                    new RectF(itemX - 12, itemY - 26, itemX + 12, itemY), pixel);
            else if (jobSupply != null) {
                jobSupply.setBounds((int) itemX - 11, (int) itemY - 25, (int) itemX + 11, (int) itemY - 3);
                jobSupply.draw(canvas);
            }
            paint.setColor(0xFFE6F6BE); paint.setTextSize(8f);
            // The label gets the ×2 suffix only when the detail text contains ×2.
            canvas.drawText(roundExtra.optString("detail").contains("×2") ? "額外×2" : "額外",
                    itemX - 12, itemY + 6, paint);
        }
        if (playing && jobs != null) jobFx.draw(canvas, roundJob, roundRank, skill, scene.phase, horizon, mobStart);

        try {
            // The support pet is drawn only when its mob value is positive; its stage is clamped
            // to 0–3 and its frame cycles through 8 every 180 ms of uptime.
            if (supportPet != null && supportPet.optInt("mob", -1) > 0) {
                if (companionSprites == null) companionSprites = new PetSprites(getContext());
                companionSprites.drawMonsterWithin(canvas, supportPet.optInt("mob"),
                        Math.max(0, Math.min(3, supportPet.optInt("stage"))), "walk", "right",
                        (int) (now / 180) % 8, 22f, horizon, 23f, 1, 1, 0,
                        3, 65, 41, horizon + 1);
            }
        } catch (RuntimeException ignored) {}
        try {
            PetModel companionPet = companion == null ? null : companion.snapshot();
            if (companionPet != null && companionPet.species >= 0) {
                if (companionSprites == null) companionSprites = new PetSprites(getContext());
                companionSprites.drawMonsterWithin(canvas, companion.displayMob(), companion.displayStage(),
                        playing ? "walk" : "idle", "right", playing ? scene.frame : 0,
                        supportPet == null ? 58 : 75, horizon, 30, 1, 1, 0,
                        supportPet == null ? 8 : 44, 36, 108, horizon + 1);
            }
        } catch (RuntimeException ignored) {}

        // Two crossing strokes flash between phase 2740 and 2960, just before the hit window
        // begins.
        if (playing && scene.phase >= 2740 && scene.phase < 2960) {
            paint.setColor(0xFFFFE9A1); paint.setStrokeWidth(3f);
            canvas.drawLine(171, horizon - 42, 199, horizon - 70, paint);
            canvas.drawLine(198, horizon - 43, 174, horizon - 70, paint);
        }

        paint.setColor(0xD0142231);
        canvas.drawRoundRect(10, 9, 174, 32, 6, 6, paint);
        paint.setColor(0xFFD7FF82);
        paint.setTextSize(11f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Shows the scenery the backdrop is heading to, including a queued change that has not
        // started fading yet.
        canvas.drawText(JourneyScenery.NAMES[backdrop.destination()], 18, 25, paint);
        if (backdrop.announcing(now)) {
            paint.setColor(0xE82B463E);
            canvas.drawRoundRect(249, 9, 350, 32, 6, 6, paint);
            paint.setColor(0xFFDBF9AC);
            paint.setTextSize(10f);
            canvas.drawText("進入新的風景", 262, 25, paint);
        }

        paint.setColor(0xD0142231);
        canvas.drawRoundRect(10, height - 25, 350, height - 5, 5, 5, paint);
        paint.setColor(0xFFEFF6FF);
        paint.setTextSize(10f);
        paint.setTypeface(Typeface.DEFAULT);
        // Playback shows the encounter name; otherwise queued steps take priority over the count
        // toward the 20-step threshold.
        String status = playing
                ? "冒險進行中 · " + EncounterProfile.name(mob)
                : rewards.queued > 0L ? "等待同步掉落清單，步數已保留"
                : "冒險準備 " + rewards.remainder + " / 20 步 · 累積滿即出發";
        canvas.drawText(status, 18, height - 11, paint);
        // Matches the save made before the scale, undoing the scale and rounded clip.
        canvas.restore();
        // Schedules the next frame in 33 ms, which keeps the animation running at about 30 frames
        // per second for as long as active stays true.
        if (active) postInvalidateDelayed(33);
    }
}

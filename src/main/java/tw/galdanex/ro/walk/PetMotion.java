/*
 * Turns an action id and the time since it began into a fresh Pose that says where the pet stands,
 * how it is scaled, tilted and lifted, which animation frame and mode to show, and which props or
 * effects to draw. pose() keeps no state: each action has its own timeline keyed on elapsed
 * milliseconds. Idle uses its own clock instead. duration() gives the length of each timeline. Any
 * action without a branch of its own falls through to a walk toward fingerX.
 */
package tw.galdanex.ro.walk;

/**
 * Pet animation poses for the room view.
 */
public final class PetMotion {
    public static final class Pose {
        /**
         * x uses the same units as fingerX. 180 is where the pet stays in any branch that leaves x
         * unchanged. sx and sy of 1 mean no stretch.
         */
        public float x = 180, sx = 1, sy = 1, jump, angle;
        public int frame;
        public String mode = "idle", direction = "front";
        public boolean bubbles, brush, hearts, sleep, ball, food;
    }

    /**
     * Lengths are in milliseconds. FULL and CALL share 2200, and any action not listed returns 0.
     */
    public static long duration(int action) {
        switch (action) {
            case PetModel.FEED: return 4400;
            case PetModel.CLEAN: return 4200;
            case PetModel.STROKE: return 3200;
            case PetModel.PLAY: return 5000;
            case PetModel.REST: return 2600;
            case PetModel.GREET: return 2400;
            case PetModel.FULL:
            case PetModel.CALL: return 2200;
            default: return 0;
        }
    }

    /**
     * Smoothstep: the input is clamped to 0..1, then mapped through 3v²−2v³. For example 0.5 gives
     * 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return value * value * (3f - 2f * value);
    }

    public static Pose pose(int action, long elapsed, long idleElapsed, boolean sleeping, float fingerX) {
        Pose pose = new Pose();
        // Eight frames of 145 ms each, so elapsed 1200 gives 8 % 8 = 0. Negative time is clamped
        // to frame 0.
        pose.frame = (int) ((Math.max(0L, elapsed) / 145L) % 8L);
        float life = Math.max(0L, elapsed);
        // u is the fraction of the action's duration that has passed. The max(1, …) avoids
        // dividing by zero when duration is 0. Only PLAY reads u.
        float u = life / Math.max(1, duration(action));

        if (action == PetModel.IDLE) {
            // floorMod and floorDiv keep the frame in 0..7 even if the idle time is negative. Idle
            // frames are slower, at 230 ms each.
            pose.frame = (int) Math.floorMod(Math.floorDiv(idleElapsed, 230L), 8L);
            if (sleeping) {
                pose.sleep = true;
                // A breathing squash: sy swings between 0.945 and 0.975.
                pose.sy = 0.96f + (float) Math.sin(idleElapsed / 700f) * 0.015f;
            } else {
                // The idle cycle lasts 18 s. For the first 3.8 s the pet eases right from 150 to
                // 210, then it stands at 210 for the rest of the cycle.
                long cycle = Math.floorMod(idleElapsed, 18000);
                if (cycle < 3800) {
                    pose.mode = "walk";
                    pose.direction = "right";
                    pose.x = 150f + 60f * smooth(cycle / 3800f);
                } else pose.x = 210f;
            }
            return pose;
        }

        if (action == PetModel.FEED) {
            // For the first second the pet walks left from 180 to 122. It eats, bobbing by ±3.5%,
            // until 3200 ms, while the food stays visible. After that it hops happily, up to 9
            // units high.
            pose.food = life < 3200;
            float arrive = smooth(life / 1000f);
            pose.x = 180f - 58f * arrive;
            if (life < 1000) { pose.mode = "walk"; pose.direction = "left"; }
            else if (life < 3200) { pose.mode = "eat"; pose.sy = 1f + (float) Math.sin(life / 90f) * .035f; }
            else { pose.mode = "happy"; pose.hearts = true; pose.jump = Math.abs((float) Math.sin((life - 3200f) / 200f)) * 9f; }
            return pose;
        }

        if (action == PetModel.CLEAN) {
            // The timings overlap: special mode until 1200, brush until 2600, a ±6° shake after
            // 2800, bubbles until 3300, and happy with hearts after 3500, which overrides mode.
            pose.bubbles = life < 3300;
            pose.brush = life < 2600;
            pose.angle = life > 2800 ? (float) Math.sin(life / 65f) * 6f : 0f;
            pose.mode = life < 1200 ? "special" : "idle";
            if (life > 3500) { pose.mode = "happy"; pose.hearts = true; }
            return pose;
        }

        if (action == PetModel.STROKE) {
            // The pet eases from 180 toward the finger over 700 ms. With fingerX 260 at 350 ms,
            // smooth(0.5) is 0.5, so x = 220. Hearts start at 500 ms. jump can go negative, so it
            // dips as well as lifts.
            pose.x = 180f + (fingerX - 180f) * smooth(life / 700f);
            pose.mode = life < 700 ? "walk" : "pet";
            pose.hearts = life > 500;
            pose.jump = (float) Math.sin(life / 250f) * 2f;
            return pose;
        }

        if (action == PetModel.PLAY) {
            pose.ball = true;
            // One full sine wave over the whole action swings x by 180±65. The sign of the cosine
            // gives the direction of travel. A single 30-unit leap runs from 1400 to 2800 ms and
            // peaks at 2100.
            double phase = u * Math.PI * 2;
            pose.x = 180f + 65f * (float) Math.sin(phase);
            pose.mode = life < 4000 ? "walk" : "happy";
            pose.direction = life < 4000 ? (Math.cos(phase) >= 0 ? "right" : "left") : "front";
            pose.jump = life > 1400 && life < 2800 ? (float) Math.sin((life - 1400) / 1400f * Math.PI) * 30f : 0f;
            pose.hearts = life > 4000;
            return pose;
        }

        if (action == PetModel.REST) {
            pose.sleep = true;
            // A deeper, faster breath than idle sleep: sy swings between 0.92 and 0.96.
            pose.sy = 0.94f + (float) Math.sin(life / 500f) * 0.02f;
            return pose;
        }

        if (action == PetModel.GREET) {
            pose.mode = life < 900 ? "walk" : "happy";
            // The pet enters from 130 and reaches 180 at 900 ms. After that it bounces up to 13
            // units with hearts.
            pose.x = 130f + 50f * smooth(life / 900f);
            pose.jump = life > 900 ? Math.abs((float) Math.sin((life - 900) / 250f)) * 13f : 0f;
            pose.hearts = life > 900;
            return pose;
        }

        if (action == PetModel.FULL) {
            // The tilt (±5°) and the width wobble (±2%) share one period, so the pet sways in
            // step.
            pose.angle = (float) Math.sin(life / 140f) * 5f;
            pose.sx = 1f + (float) Math.sin(life / 140f) * .02f;
            return pose;
        }

        // Over 1800 ms the pet walks toward fingerX. For CALL this is shorter than its 2200 ms
        // duration, so the pet stands at the target for the rest.
        pose.mode = "walk";
        pose.x = 180f + (fingerX - 180f) * smooth(life / 1800f);
        pose.direction = "front";
        return pose;
    }
}

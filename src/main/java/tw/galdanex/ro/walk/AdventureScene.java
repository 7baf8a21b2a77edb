/*
 * Turns a clock time in milliseconds into one frame of a 6200 ms loop. Each loop runs walk, attack
 * (2500–3100), mob knocked back from 2800, loot sliding from 3100, and pickup (4300–5000). The
 * position methods give the mob and loot coordinates for that moment.
 */
package tw.galdanex.ro.walk;

public final class AdventureScene {
    public static final long CYCLE = 6200L;
    public final long phase, cycle;
    public final boolean moving, attack, pickup, mobVisible, lootVisible;
    public final int frame;

    public AdventureScene(long now) {
        phase = Math.floorMod(now, CYCLE); cycle = now / CYCLE;
        attack = phase >= 2500 && phase < 3100;
        pickup = phase >= 4300 && phase < 5000;
        moving = !attack && !pickup;
        mobVisible = phase < 3500;
        lootVisible = phase >= 3000 && phase < 4650;
        // Attack and pickup each play frames 0..7 across their span, so phase 2800 gives 300*8/600
        // = 4. Walking cycles one frame every 120 ms.
        frame = attack ? Math.min(7, (int) ((phase - 2500) * 8 / 600)) : pickup ? Math.min(7, (int) ((phase - 4300) * 8 / 700)) : (int) ((now / 120) % 8);
    }
    public float mobX() { return phase < 2500 ? 394f - phase / 2500f * 190f : phase < 2800 ? 204f : 204f + Math.min(1f, (phase - 2800) / 700f) * 220f; }
    public float lootX() { return 204f - Math.max(0, Math.min(1f, (phase - 3100) / 1200f)) * 55f; }
    public float mobPosition(float floor) { return phase < 2500 ? 75f + phase / 2500f * (floor - 129f) : phase < 2800 ? floor - 54f : floor - 54f - Math.min(1f, (phase - 2800) / 700f) * 260f; }
    public float lootPosition(float floor) { return floor - 54f + Math.max(0f, Math.min(1f, (phase - 3100) / 1200f)) * 46f; }
}

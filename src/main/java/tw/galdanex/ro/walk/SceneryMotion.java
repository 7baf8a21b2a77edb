package tw.galdanex.ro.walk;

public final class SceneryMotion {
    public static final long FADE_MS = 900;
    private static final float PIXELS_PER_MS = 0.033f;
    private SceneryMotion() {}

    /**
     * Each ms adds 0.033/360 of a tile, so one tile passes in about 10.9 s.
     */
    public static float advance(float travel, long deltaMs) {
        // Clamped like SceneView's delta, so a long pause cannot jump the scenery.
        long safe = Math.max(0, Math.min(80, deltaMs));
        // Travel is measured in backdrop tiles and wraps after two of them.
        return (travel + safe * PIXELS_PER_MS / 360f) % 2f;
    }

    /**
     * Goes 0..1 over FADE_MS and is eased, e.g. 450 ms in gives 0.5.
     */
    public static float blend(long since, long now) {
        float raw = Math.max(0, Math.min(1, (float) (now - since) / FADE_MS));
        // Smoothstep easing.
        return raw * raw * (3 - 2 * raw);
    }
}

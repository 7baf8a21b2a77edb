/*
 * Chooses the species an encounter uses from the unlocked monster indexes, and maps species
 * indexes to display names.
 */
package tw.galdanex.ro.walk;

public final class EncounterProfile {
    /**
     * Rank of each monster index 0–8; indexes with equal ranks form a tier.
     */
    private static final int[] RANK = {0, 0, 1, 1, 2, 3, 3, 4, 5};

    // The highest-ranked unlocked monster decides the encountered species.
    public static int species(int[] unlockedMvps, long session) {
        // Indexes outside 0–8 are ignored, and because the test is strict the earliest entry wins
        // a tie. Unlocked {1, 5, 6} picks 6 (rank 3), which gives species 4.
        int best = -1;

        for (int mvp : unlockedMvps) {
            if (
                    mvp >= 0 &&
                    mvp < RANK.length &&
                    (best < 0 || RANK[mvp] > RANK[best])
            ) {
                best = mvp;
            }
        }

        if (best < 0) {
            return 0;
        }

        if (best == 8) {
            return 6;
        }

        // Monster 7 alternates by session parity: even sessions give 5 and odd sessions give 7.
        if (best == 7) {
            return session % 2 == 0
                    ? 5
                    : 7;
        }

        if (best == 5 || best == 6) {
            return 4;
        }

        if (best == 4) {
            return 3;
        }

        if (best == 0) {
            return 0;
        }

        if (best == 1) {
            return 1;
        }

        return 2;
    }

    /**
     * Accepts indexes 0–7, the range that species returns.
     */
    public static String name(int species) {
        return new String[]{
                "波利",
                "瘋兔",
                "蘑菇",
                "幽靈劍士",
                "深淵騎士",
                "MVP 黃金蟲",
                "MVP 巴風特",
                "MVP 俄塞里斯"
        }[species];
    }
}

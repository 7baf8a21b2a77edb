package tw.galdanex.ro.walk;

/**
 * The 120 costumes and the closet's drop rolls: every 20-step cycle has a 2% chance to drop
 * one item, decided only by the seed and the cycle number.
 */
public final class WardrobeLedger {
    /**
     * Slot per item: 0 頭飾, 1 背飾, 2 飾品. Slot 1 (items 5 and 8..31) is drawn behind the body
     * and has no armed sprites; the other items alternate, even ids 0 and odd ids 2.
     */
    public static final int[] SLOTS = {
        0, 2, 0, 2, 0, 1, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 2, 0, 2, 0, 2, 0, 2,
        0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2,
        0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2,
        0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2,
        0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2};
    /**
     * Indexed like SLOTS: the slot label and the item's number within its slot, e.g. "背飾 1" for
     * item 5.
     */
    public static final String[] NAMES = names();

    public static final class Settlement {
        public final long next; public final int latest;
        Settlement(long next, int latest) {
            this.next = next; this.latest = latest;
        }
    }

    private static String[] names() {
        String[] labels = {"頭飾", "背飾", "飾品"};
        int[] numbers = new int[3];
        String[] out = new String[SLOTS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = labels[SLOTS[i]] + " " + (++numbers[SLOTS[i]]);
        }
        return out;
    }

    /**
     * Cycle c is reached at step 20c, so the cycles up to steps / 20 count as already walked.
     */
    public static long firstCycle(long steps) { return steps / 20L + 1; }

    /**
     * Returns the item dropped in `cycle`, or -1. SplitMix64 mix of the seed and cycle, kept
     * non-negative; 1 value in 50 drops.
     */
    public static int roll(long seed, long cycle) {
        long value = seed + (cycle * 0x9e3779b97f4a7c15L);
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        value = (value ^ (value >>> 31)) >>> 1;
        return value % 50 == 0 ? (int) (value / 50 % NAMES.length) : -1;
    }

    /**
     * Rolls every cycle from `next` through now / 20 and adds the drops to `counts`. For example,
     * next 61 and now 1259 roll cycles 61 and 62 and return next 63.
     */
    public static Settlement settle(long seed, long next, long now, long[] counts) {
        int latest = -1;
        long cycle = next;
        for (; cycle <= now / 20L; cycle++) {
            int item = roll(seed, cycle);
            if (item >= 0) {
                counts[item]++;
                latest = item;
            }
        }
        return new Settlement(cycle, latest);
    }

    /**
     * False for any id outside NAMES, an item of another slot or one not owned.
     */
    public static boolean wearable(int item, int slot, long[] counts) {
        return item >= 0 && item < SLOTS.length && SLOTS[item] == slot && counts[item] > 0;
    }
}

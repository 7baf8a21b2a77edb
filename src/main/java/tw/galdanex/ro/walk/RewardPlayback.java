/*
 * Separates the running totals of earned items and steps from the animation that shows them being
 * collected, one batch per 20 steps. `baseline` resets against current readings, `observe` adds
 * gains to `pending` and counts 20-step boundaries in `queued`, and `advance` plays batches in
 * turn, taking items out of `pending` only at the collection moment. Callers presumably draw
 * `pending` counts through `hidden` while a batch plays.
 */
package tw.galdanex.ro.walk;

/** 將底層累積收益與視覺播幕分離；物品在播放到收取時間點時才從 {@link #pending} 扣減。 */
public final class RewardPlayback {
    /**
     * These are items already earned but not yet shown as collected, indexed by item type.
     */
    public final long[] pending = new long[9];
    /** 最近一次底層讀數；只會往上推進。 */
    private final long[] observed = new long[9];
    private long observedSteps;
    private long nextStep;
    public long currentStep;
    public long queued;
    public boolean playing;
    private boolean collected;
    public long elapsed;
    public long completed;
    public int remainder;
    public int[] currentItems = new int[0];

    public void baseline(long ice, long donut, long eggs, long steps) {
        baseline(new long[]{ice, donut, eggs}, steps);
    }

    public void observe(long ice, long donut, long eggs, long steps) {
        observe(new long[]{ice, donut, eggs}, steps);
    }

    /** 建立基準讀數並重置播放狀態。 */
    public void baseline(long[] inventory, long steps) {
        for (int i = 0; i < pending.length; i++) {
            // The three-value overloads fill only types 0 to 2, and the rest start at zero.
            observed[i] = i < inventory.length ? inventory[i] : 0;
            pending[i] = 0;
        }
        observedSteps = steps;
        // The next batch is labelled with the next multiple of 20 above the baseline: 47 steps
        // gives 60, with a remainder of 7.
        nextStep = (steps / 20 + 1) * 20;
        currentStep = 0;
        remainder = (int) (steps % 20);
        elapsed = 0;
        completed = 0;
        queued = 0;
        collected = false;
        playing = false;
        currentItems = new int[0];
    }

    public void observe(long[] inventory, long steps) {
        for (int i = 0; i < Math.min(inventory.length, pending.length); i++) {
            // A drop in inventory, such as spending items, neither reduces `pending` nor lowers
            // the reading, so only real gains are counted.
            pending[i] += Math.max(0, inventory[i] - observed[i]);
            observed[i] = Math.max(observed[i], inventory[i]);
        }
        if (steps > observedSteps) {
            // This counts the 20-step boundaries crossed. Going from 47 to 85 queues 85/20 − 47/20
            // = 4 − 2 = 2 batches. A step count that does not rise is ignored.
            queued += steps / 20 - observedSteps / 20;
            observedSteps = steps;
            remainder = (int) (steps % 20);
        }
    }

    public long hidden(int type) {
        return type >= 0 && type < pending.length ? pending[type] : 0;
    }

    private long totalPending() {
        long total = 0;
        for (long count : pending) total += count;
        return total;
    }

    private int[] preview() {
        long available = totalPending();
        // A batch shows up to three items when the backlog exceeds two per queued batch, and
        // otherwise two.
        int max = available > queued * 2 ? 3 : 2;
        int count = (int) Math.min(max, available);
        int[] items = new int[count];
        int index = 0;
        // Items are taken from the lowest type first. Pending [5, 0, 1] with one queued batch
        // gives 3 items, all of type 0.
        for (int type = 0; type < pending.length && index < count; type++) {
            for (long copy = 0; copy < pending[type] && index < count; copy++) {
                items[index++] = type;
            }
        }
        return items;
    }

    /** @return 僅於本次推進跨過收取時間點、扣除本批物品時為 true。 */
    public boolean advance(long delta) {
        if (!playing) {
            // A new batch starts only when both steps and items are waiting, and it takes the next
            // 20-step label.
            if (queued <= 0 || totalPending() == 0) return false;
            currentStep = nextStep;
            nextStep += 20;
            currentItems = preview();
            queued--;
            playing = true;
            collected = false;
            elapsed = 0;
        }
        long old = elapsed;
        // Negative deltas count as zero, and `elapsed` never passes the cycle length.
        elapsed = Math.min(AdventureScene.CYCLE, elapsed + Math.max(0, delta));
        boolean collectedNow = false;
        // Collection happens once per batch, on the call that crosses 4,650 ms. A single large
        // delta can both collect and finish the batch.
        if (!collected && old < 4_650 && elapsed >= 4_650) {
            for (int type : currentItems) pending[type]--;
            collected = true;
            collectedNow = true;
        }
        if (elapsed >= AdventureScene.CYCLE) {
            playing = false;
            completed++;
            // Ending the batch lets the next call start the following queued one.
            elapsed = 0;
        }
        return collectedNow;
    }
}

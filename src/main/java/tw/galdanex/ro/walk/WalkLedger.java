/*
 * Keeps a running step total and derives coins, monsters and random reward counts from it. Steps
 * come in through sensor readings, health totals or foreground targets, each adding only a
 * positive difference through add(). add() keeps one reward draw per 10 steps with a seeded
 * xorshift, so rng and rewardDraws must be kept with the counts for the draws to continue the same
 * sequence.
 */
package tw.galdanex.ro.walk;

public final class WalkLedger {
    public long steps;
    public long red;
    public long blue;
    public long jelly;
    public long lastSensor = -1L;
    public long boot = -1L;
    public long rng = 85621649L;
    public long healthStart = -1L;
    public long healthHighWater;
    public long rewardDraws;

    /**
     * For 47 steps: 4 coins, remainder 7, 2 monsters.
     */
    public long coins() { return steps / 10L; }
    public long remainder() { return steps % 10L; }
    public long monsters() { return steps / 20L; }

    public void connectHealth(long total) {
        // Only the first call records the baseline; later calls return while healthStart is set.
        if (healthStart >= 0) {
            return;
        }
        healthStart = total;
        healthHighWater = steps;
    }

    public long importHealth(long total) {
        if (total < 0) {
            return 0L;
        }
        // The total is treated as absolute: with steps 1000 and total 1200 it adds 200, and a
        // smaller total adds nothing.
        long delta = Math.max(0L, total - steps);
        add(delta);
        healthHighWater = Math.max(healthHighWater, total);
        return delta;
    }

    public long foregroundTarget(long baseWalk, long exerciseSteps) {
        // addExact throws ArithmeticException on overflow instead of wrapping.
        long target = Math.addExact(baseWalk, exerciseSteps);
        long delta = Math.max(0L, target - steps);
        add(delta);
        return delta;
    }

    public void resetSensor() {
        lastSensor = -1L;
    }

    public long sensor(long value, long epoch) {
        if (value < 0) {
            return 0L;
        }
        long delta;
        // The first reading after a reset only sets the baseline.
        if (lastSensor < 0) {
            delta = 0L;
        } else {
            // Same boot: 530 after 500 adds 30; a new boot epoch means the counter restarted, so
            // the whole value counts.
            delta = boot == epoch ? Math.max(0L, value - lastSensor) : value;
        }
        lastSensor = value;
        boot = epoch;
        add(delta);
        return delta;
    }

    public void add(long delta) {
        if (delta <= 0) {
            return;
        }
        // Throws on overflow before steps changes.
        steps = Math.addExact(steps, delta);
        ensureRewards();
    }

    // One xorshift draw per 10 steps: 70% red, 20% blue, 10% jelly.
    public void ensureRewards() {
        while (rewardDraws < steps / 10L) {
            rng ^= rng << 13;
            rng ^= rng >>> 7;
            rng ^= rng << 17;
            // Clearing the sign bit keeps the roll in 0 to 99.
            int roll = (int) ((rng & 0x7fffffffffffffffL) % 100L);
            if (roll < 70) {
                red++;
            } else if (roll < 90) {
                blue++;
            } else {
                jelly++;
            }
            rewardDraws++;
        }
    }
}

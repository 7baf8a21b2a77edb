/*
 * Tracks 24 walking achievements in four groups of six, indexed 0 to 23: single-day steps,
 * cumulative steps, streaks of days at 10,000 steps or more, and monthly steps, with NAMES and
 * TARGETS sharing each index. update merges daily step counts into days, raises total, and replays
 * every stored day in date order to record the day each goal was reached, or marks a cumulative
 * goal undated when no day can be found. owned, progress, earnedOn and earnedInMonth read these
 * records, and select keeps up to three owned achievements in showcase.
 */
package tw.galdanex.ro.walk;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class WalkingAchievements {
    public static final String[] NAMES = {
            "踏出足跡", "輕裝出發", "林間漫步", "萬步達成", "遠行之翼", "雙萬足跡",
            "旅程起點", "探路者", "十萬里程", "群山旅人", "百萬足跡", "山境行者",
            "三日同行", "一週節奏", "雙週步調", "三十日足跡", "六十日旅程", "百日同行",
            "月初新芽", "月下小徑", "半程山景", "山月同行", "星月遠行", "山境滿章"
    };
    /**
     * The unit depends on the group: steps for indices 0 to 11 and 18 to 23, days for the streak
     * goals 12 to 17.
     */
    public static final long[] TARGETS = {
            3_000, 5_000, 8_000, 10_000, 15_000, 20_000,
            10_000, 50_000, 100_000, 500_000, 1_000_000, 3_000_000,
            3, 7, 14, 30, 60, 100,
            30_000, 60_000, 90_000, 120_000, 150_000, 180_000
    };

    /**
     * Keys are ISO date text, so TreeMap order is also date order, which the replay in update
     * relies on.
     */
    public final TreeMap<String, Long> days = new TreeMap<>();
    /**
     * One set per achievement of the days it was reached; a non-empty set means the achievement is
     * owned.
     */
    public final ArrayList<TreeSet<String>> dates = new ArrayList<>();
    /**
     * Marks cumulative goals reached within steps that no recorded day accounts for, so no day can
     * be given.
     */
    public final boolean[] undated = new boolean[24];
    /**
     * Lifetime step count; update only ever raises it.
     */
    public long total;
    /**
     * Three showcase slots holding achievement indices, with -1 for an empty slot.
     */
    public int[] showcase = {-1, -1, -1};

    public WalkingAchievements() {
        for (int index = 0; index < 24; index++) dates.add(new TreeSet<>());
    }

    public static String code(int index) {
        // The letter comes from the group and the number from the position within it, so index 13
        // gives C2.
        return String.valueOf((char) ('A' + index / 6)) + (index % 6 + 1);
    }

    public static String resource(int index) {
        return "achievement_" + code(index).toLowerCase(Locale.ROOT);
    }

    public static String condition(int index) {
        if (index < 6) return "單日達到 " + number(TARGETS[index]) + " 步";
        if (index < 12) return "累計達到 " + number(TARGETS[index]) + " 步";
        if (index < 18) return "連續 " + TARGETS[index] + " 天，每天達到 10,000 步";
        return "單月達到 " + number(TARGETS[index]) + " 步";
    }

    public static String number(long value) { return String.format(Locale.TAIWAN, "%,d", value); }

    public boolean owned(int index) { return index >= 0 && index < 24 && (undated[index] || !dates.get(index).isEmpty()); }
    public int count() { int count = 0; for (int index = 0; index < 24; index++) if (owned(index)) count++; return count; }

    public long month(String month) {
        long sum = 0;
        // Matches keys starting with the month text plus a hyphen, so the month is expected as
        // year-month; Math.addExact throws ArithmeticException instead of wrapping on overflow.
        for (Map.Entry<String, Long> entry : days.entrySet()) if (entry.getKey().startsWith(month + "-")) sum = Math.addExact(sum, entry.getValue());
        return sum;
    }

    public int streak(String day) {
        LocalDate cursor = LocalDate.parse(day);
        // Today only counts once it has reached the goal; otherwise start from yesterday.
        if (!days.containsKey(day) || days.get(day) < 10_000) cursor = cursor.minusDays(1);
        int result = 0;
        // For example, with the goal met on the two days before today and today at 4,000 steps,
        // counting starts from yesterday and returns 2.
        while (days.containsKey(cursor.toString()) && days.get(cursor.toString()) >= 10_000) {
            result++;
            cursor = cursor.minusDays(1);
        }
        return result;
    }

    public long progress(int index, String today) {
        if (index < 6) return days.getOrDefault(today, 0L);
        if (index < 12) return total;
        if (index < 18) return streak(today);
        // The first seven characters of today are its year and month.
        return month(today.substring(0, 7));
    }

    public void update(Map<String, Long> source, long minimumTotal, String today) {
        // Parsed only so a malformed today throws before anything changes.
        LocalDate.parse(today);
        for (Map.Entry<String, Long> entry : source.entrySet()) {
            // Entries dated after today or with negative counts are skipped; kept entries
            // overwrite any earlier count for that day.
            if (!LocalDate.parse(entry.getKey()).isAfter(LocalDate.parse(today)) && entry.getValue() >= 0) {
                days.put(entry.getKey(), entry.getValue());
            }
        }
        // total never goes down, and a negative minimum counts as zero.
        total = Math.max(total, Math.max(0, minimumTotal));

        long measured = 0;
        for (long value : days.values()) measured = Math.addExact(measured, value);
        // When the daily records add up to more than total, total cannot be spread over them, so
        // the history counts as incomplete.
        boolean completeHistory = measured <= total;
        // Steps counted in the total but not covered by the daily records.
        long unknown = Math.max(0, total - measured);
        TreeMap<String, Long> months = new TreeMap<>();

        // Cumulative goals already reached without a known day are owned but undated.
        for (int index = 6; index < 12; index++) {
            if ((unknown >= TARGETS[index] || (!completeHistory && total >= TARGETS[index])) && !owned(index)) undated[index] = true;
        }

        LocalDate previous = null;
        int streak = 0;
        for (Map.Entry<String, Long> entry : days.entrySet()) {
            String day = entry.getKey(), month = day.substring(0, 7);
            LocalDate date = LocalDate.parse(day);
            long steps = entry.getValue();
            for (int index = 0; index < 6; index++) if (steps >= TARGETS[index]) dates.get(index).add(day);

            // known is the running total through this day, starting from the steps before the
            // first record; a cumulative goal is dated on the day that carries it across its
            // target. For example, total 60,000 with 20,000 recorded gives unknown 40,000, and a
            // first day of 12,000 reaches 52,000, dating the 50,000 goal there.
            long known = Math.addExact(unknown, steps);
            for (int index = 6; index < 12; index++) {
                if (completeHistory && total >= TARGETS[index] && dates.get(index).isEmpty()
                        && unknown < TARGETS[index] && known >= TARGETS[index]) {
                    dates.get(index).add(day);
                    undated[index] = false;
                }
            }

            if (steps >= 10_000) {
                // A streak continues only when this day follows the previous stored day by exactly
                // one calendar day; a gap in the records restarts it at 1.
                streak = previous != null && previous.plusDays(1).equals(date) ? streak + 1 : 1;
            } else streak = 0;
            for (int index = 12; index < 18; index++) {
                // Because of the owned check, each streak goal keeps only the first day it was
                // reached, even across repeated updates.
                if (streak >= TARGETS[index] && !owned(index)) dates.get(index).add(day);
            }

            // months holds running sums for this replay only, so a monthly goal is dated on the
            // day its month's sum first reaches it.
            long monthSteps = Math.addExact(months.getOrDefault(month, 0L), steps);
            months.put(month, monthSteps);
            // Monthly goals are recorded at most once per month.
            for (int index = 18; index < 24; index++) {
                if (monthSteps >= TARGETS[index] && !dates.get(index).stream().anyMatch(value -> value.startsWith(month + "-"))) {
                    dates.get(index).add(day);
                }
            }
            previous = date;
            // Carries the running total into the next day.
            unknown = known;
        }
    }

    public ArrayList<Integer> earnedOn(String day) {
        ArrayList<Integer> result = new ArrayList<>();
        // Only the highest single-day goal of that day is listed.
        int highestBase = -1;
        // Targets rise with the index, so the last match is the highest.
        for (int index = 0; index < 6; index++) if (dates.get(index).contains(day)) highestBase = index;
        if (highestBase >= 0) result.add(highestBase);
        // Every other goal is listed in index order.
        for (int index = 6; index < 24; index++) if (dates.get(index).contains(day)) result.add(index);
        return result;
    }

    public ArrayList<Integer> earnedInMonth(String month) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int index = 0; index < 24; index++) {
            for (String day : dates.get(index)) {
                if (day.startsWith(month + "-")) {
                    result.add(index);
                    break;
                }
            }
        }
        // Newest first by each achievement's latest day in the month; floor of day 31 finds it
        // because every day of that month sorts at or below that text. Ties put the higher index
        // first.
        Collections.sort(result, (a, b) -> {
            String dayA = dates.get(a).floor(month + "-31");
            String dayB = dates.get(b).floor(month + "-31");
            int compare = dayB.compareTo(dayA);
            return compare == 0 ? Integer.compare(b, a) : compare;
        });
        return result;
    }

    /**
     * Toggles: an index already shown is removed from its slot, otherwise it fills the first empty
     * slot; returns false when not owned or when all three slots are full.
     */
    public boolean select(int index) {
        if (!owned(index)) return false;
        for (int slot = 0; slot < 3; slot++) if (showcase[slot] == index) {
            showcase[slot] = -1;
            return true;
        }
        for (int slot = 0; slot < 3; slot++) if (showcase[slot] < 0) {
            showcase[slot] = index;
            return true;
        }
        return false;
    }
}

/*
 * Tracks a step-driven job progression: per-job unlocks, challenge and proficiency counters,
 * per-day step attribution, and rewards rolled from a seeded hash. advance() turns a new step
 * total into progress by cutting the steps into slices at every point where a rule changes,
 * returning a JSON array of events while adding notes to history and per-day tallies.
 * chooseChallenge, promote and switchJob gate job changes on the counters advance fills, and
 * takeOffer consumes the caravans that advance creates. encode and decode round-trip every field
 * with validation, copy is built on that pair, and merge joins two copies through maxima and
 * unions.
 */
package tw.galdanex.ro.walk;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobModel {
  /**
   * Indexed by job number: tier() puts 0 to 6 in tier 1, 7 to 18 in tier 2 and 19 to 30 in tier 3,
   * and 31 and 32 are the looks that visual() returns.
   */
  public static final String[] NAMES = {"初心者", "劍士", "魔法師", "弓箭手", "服事", "盜賊", "商人", "騎士", "十字軍", "巫師",
      "賢者", "獵人", "詩人", "牧師", "武僧", "刺客", "流氓", "鐵匠", "鍊金術師", "盧恩騎士", "皇家禁衛隊", "咒術士", "妖術師",
      "遊俠", "宮廷樂師", "大主教", "修羅", "十字斬首者", "魅影追蹤者", "機械工匠", "基因學者", "舞孃", "浪姬舞者"};
  /**
   * Parallel to NAMES by index; promote() writes the pair into its history note.
   */
  public static final String[] SKILLS = {"冒險準備", "破陣", "幻裝鍊成", "追蹤", "夥伴祝福", "偷取寶物", "行商奇遇",
      "精英破陣", "守護破陣", "高速鍊成", "靈感鍊成", "獵人補給", "同行樂章", "庇佑同行", "雙路修行", "暗影寶藏", "定向掠奪",
      "精工商隊", "親密培養", "盧恩破陣", "皇家守護", "極速鍊成", "元素鍊成", "荒野補給", "同行樂章", "聖域同行", "雙路修行",
      "暗影寶藏", "定向掠奪", "機械商隊", "親密培養", "同行樂章", "同行樂章"};
  // Jobs with their own progress; the two names past this are only looks of the bard jobs (see visual()).
  public static final int COUNT = 31;
  /**
   * Slot 0 is set by the constructor and decode requires it; merge ORs the two sides, so an unlock
   * is never lost.
   */
  public final boolean[] unlocked = new boolean[COUNT];
  /**
   * cycles and cycleRemainder are indexed by root (0 to 6), progress and goal are read only at
   * roots 2 and 6, challenges by job, and proficiency by both roots and higher-tier jobs in one
   * array; thiefMiss is indexed by thiefTarget.
   */
  public final long[] challenges = new long[COUNT], proficiency = new long[COUNT], cycles = new long[COUNT],
      cycleRemainder = new long[COUNT], progress = new long[COUNT], goal = new long[COUNT], thiefMiss = new long[2];
  /**
   * highwater is the step total already consumed by advance, lifetime feeds tier 1 eligibility,
   * and sequence numbers the offers.
   */
  public long highwater, lifetime, seed, sequence, forgeEarned, forgeSpent, walked, txSerial, swordMiss, caravans,
      musicProgress;
  /**
   * challenge holds -1 when no challenge is chosen; thiefTarget is 0 or 1, matching the two
   * thiefMiss slots.
   */
  public int active, challenge, thiefTarget;
  /**
   * Swaps the look of jobs 12 and 24 in visual(); merge copies it only when the other side counts
   * as newer.
   */
  public boolean dancer;
  public final HashSet<String> forgeClaimed = new HashSet<>();
  /**
   * When set, decode requires an unclaimed id and one to three distinct wardrobe indices under
   * "options".
   */
  public JSONObject forgeChoice;
  /**
   * Keyed by ISO date: steps counted toward the daily 5000 monk cap, and the leftover hundredths
   * of energy below 100.
   */
  public final TreeMap<String, Long> monkUsed = new TreeMap<>(), monkFraction = new TreeMap<>();
  public String origin;
  /**
   * Seven slots per ISO date: dayJobs holds steps per root, dayGains the seven totals in tally()'s
   * parameter order.
   */
  public final TreeMap<String, long[]> dayJobs = new TreeMap<>(), dayGains = new TreeMap<>();
  /**
   * Highest per-day step count already accounted for, so advance attributes only the excess of a
   * day's mark.
   */
  public final TreeMap<String, Long> dayMarks = new TreeMap<>();
  public final TreeMap<String, Long> priestUsed = new TreeMap<>(), priestFraction = new TreeMap<>();
  /**
   * history is newest first and never longer than 80 entries, trimmed in note() and in decode.
   */
  public final ArrayList<JSONObject> offers = new ArrayList<>(), history = new ArrayList<>();
  /**
   * Ids of offers whose picks are used up; takeOffer, decode and merge all refuse or drop offers
   * listed here.
   */
  public final HashSet<String> claimed = new HashSet<>();
  /**
   * goal[2] and goal[6] start at the rank 0 intervals (10000 and 3000); lifetime is raised to the
   * given highwater, so it is never below the steps already consumed.
   */
  public JobModel(long highwater, long lifetime, long seed, String origin, Map<String, Long> marks) {
    unlocked[0] = true;
    challenge = -1;
    goal[2] = 10000;
    goal[6] = 3000;
    this.highwater = Math.max(0, highwater);
    this.lifetime = Math.max(highwater, lifetime);
    this.seed = seed;
    this.origin = origin;
    dayMarks.putAll(marks);
  }
  /**
   * Maps higher jobs back to the tier 1 job they descend from; for job 15, (15 - 7) % 12 = 8, 8 /
   * 2 = 4, plus 1 gives root 5, and job 27 gives the same.
   */
  public static int root(int job) {
    return job == 31 || job == 32 ? 3 : job < 7 ? job : (job - 7) % 12 / 2 + 1;
  }
  /**
   * The tier 2 job and the tier 3 job twelve above it share a branch from 0 to 11 (jobs 9 and 21
   * are branch 2); tier 1 jobs get -1.
   */
  public static int branch(int job) {
    return job == 31 || job == 32 ? 5 : job < 7 || job >= 31 ? -1 : (job - 7) % 12;
  }
  public static int tier(int job) {
    return job == 32 || job >= 19 && job < 31 ? 3 : job == 31 || job >= 7 && job < 19 ? 2 : 1;
  }
  /**
   * Tier 3 jobs point to the tier 2 job twelve below, tier 2 jobs to their root, and tier 1 jobs
   * to themselves.
   */
  public static int parent(int job) {
    return job >= 19 ? job - 12 : root(job);
  }
  /**
   * Challenge steps needed before promote() accepts a job of that tier.
   */
  public static long required(int job) {
    return job < 7 ? 10000 : job < 19 ? 50000 : 150000;
  }
  /**
   * Parent proficiency needed before a challenge or promotion to a tier 2 or tier 3 job.
   */
  public static long eligibility(int job) {
    return job < 7 ? 30000 : job < 19 ? 150000 : 1000000;
  }
  /**
   * Job 0 is never eligible; tier 1 checks lifetime instead of a parent. For job 19 the parent is
   * 7, so unlocked[7] and proficiency[7] >= 1,000,000 are both required.
   */
  public boolean eligible(int job) {
    return job > 0 && job < COUNT
        && (job < 7 ? lifetime >= 30000 : unlocked[parent(job)] && proficiency[parent(job)] >= eligibility(job));
  }
  public int visual() {
    return dancer && active == 12 ? 31 : dancer && active == 24 ? 32 : active;
  }
  /**
   * A tier 3 job reads its tier 2 counter, which advance also feeds during tier 3 steps;
   * proficiency 600,000 gives level 2, and tier 1 jobs are always 0.
   */
  public int cosmetic(int job) {
    int base = job >= 19 && job < 31 ? job - 12 : job;
    long value = proficiency[base];
    return job < 7 ? 0
        : value >= 750000 ? 3 : value >= 500000 ? 2 : value >= 250000 ? 1 : 0;
  }
  /**
   * Reads the root's proficiency whatever job is passed, so all jobs of a line share one rank: 0
   * below 50000, 1 below 150000, 2 from there.
   */
  public int rank(int job) {
    int root = root(job);
    return proficiency[root] >= 150000 ? 2 : proficiency[root] >= 50000 ? 1 : 0;
  }
  /**
   * Steps between forge chances (job 2) or caravans (job 6) for ranks 0 to 2; any other job
   * returns 0.
   */
  public static int interval(int job, int rank) {
    return job == 2 ? new int[] {10000, 9000, 8000}[rank]
        : job == 6 ? new int[] {3000, 2800, 2500}[rank] : 0;
  }
  /**
   * With rank 2 (8000) and an active tier 3 branch 2 job the result is 8000 - 2000 = 6000, the
   * floor the max keeps.
   */
  public int forgeInterval() {
    return Math.max(6000, interval(2, rank(2)) - (branch(active) == 2 ? (tier(active) - 1) * 1000 : 0));
  }
  /**
   * 1 for the tier 2 and 2 for the tier 3 job of branch 4, otherwise 0; every event carries it.
   */
  public int traceMode() {
    return branch(active) == 4 ? tier(active) - 1 : 0;
  }
  public int archerChance() {
    return root(active) == 3 ? new int[] {20, 25, 30}[rank(3)] : 0;
  }
  public long forgeAvailable() {
    return Math.max(0, forgeEarned - forgeSpent);
  }
  /**
   * Rejects unlocked, already completed or ineligible jobs. A new choice replaces the current one,
   * but progress already stored in challenges[] stays.
   */
  public boolean chooseChallenge(int job) {
    if (job < 1 || job >= COUNT || unlocked[job] || challenges[job] >= required(job) || !eligible(job))
      return false;
    challenge = job;
    return true;
  }
  /**
   * Eligibility is checked again here because proficiency or lifetime can change between choosing
   * and completing a challenge.
   */
  public boolean promote(int job) {
    if (job < 1 || job >= COUNT || unlocked[job] || challenges[job] < required(job) || !eligible(job))
      return false;
    unlocked[job] = true;
    active = job;
    if (challenge == job)
      challenge = -1;
    note("轉職完成", NAMES[job] + " · " + SKILLS[job], highwater, job, 0);
    return true;
  }
  /**
   * Only unlocked jobs can become active, so active always stays below COUNT.
   */
  public boolean switchJob(int job) {
    if (job < 0 || job >= COUNT || !unlocked[job])
      return false;
    active = job;
    return true;
  }
  public boolean setThiefTarget(int value) {
    if (value < 0 || value > 1)
      return false;
    thiefTarget = value;
    return true;
  }
  /**
   * advance uses this only when the root is 4: the branch 6 jobs get 8000 or 10000 steps a day,
   * other root 4 jobs 5000. decode's limit of 10000 matches the highest cap.
   */
  public int priestCap() {
    return branch(active) == 6 ? tier(active) == 3 ? 10000 : 8000 : 5000;
  }
  // SplitMix64 mix of the seed and salt, kept non-negative.
  public long random(long salt) {
    long value = seed + (salt * 0x9e3779b97f4a7c15L);
    value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
    value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
    // Unsigned shift by one clears the sign bit, so callers can take % without negative
    // remainders.
    return (value ^ (value >>> 31)) >>> 1;
  }
  /**
   * Prepends the entry, so history stays newest first; the JSON exception is rethrown unchecked so
   * callers without a throws clause can use it.
   */
  public void note(String title, String detail, long at, int job, int style) {
    try {
      history
          .add(0,
              new JSONObject().put("title", title).put("detail", detail).put("at", at).put("job", job).put("style",
                  style).put("time", System.currentTimeMillis()));
      while (history.size() > 80)
        history.remove(history.size() - 1);
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }
  /**
   * Kind codes as used by advance: 0 state or rank change, 1 sword cycle, 3 rally, 4 heal or
   * energy, 5 theft; style and egg are -1 when absent.
   */
  private JSONObject event(long at, int chance, int kind, int food, int mats, int style, int egg, long bonus)
      throws Exception {
    return new JSONObject().put("at", at).put("chance", chance).put("kind", kind).put("food", food).put("mats",
        mats).put("style", style).put("egg", egg).put("bonus", bonus).put("traceMode", traceMode());
  }
  /**
   * target is the new overall step total and marks the per-day totals from the step source; steps
   * not covered by a day's mark go to fallback. visible false disables the daily priest and monk
   * rewards. Each call ends with one final kind 0 event when target > highwater, and returns an
   * empty array otherwise.
   */
  public JSONArray advance(long target, Map<String, Long> marks, String fallback, boolean visible) throws Exception {
    JSONArray result = new JSONArray();
    // Nothing to consume, but marks are still folded in so that later calls do not attribute the
    // same day steps again.
    if (target <= highwater) {
      for (Map.Entry<String, Long> entry : marks.entrySet())
        dayMarks.put(entry.getKey(), Math.max(dayMarks.getOrDefault(entry.getKey(), 0L), entry.getValue()));
      return result;
    }
    // Days are taken in sorted order through the TreeMap copy; with highwater 1000, target 1500,
    // marks {d1: 800, d2: 600} and dayMarks {d1: 700}, d1 gets 100 and d2 the remaining 400.
    long remaining = target - highwater, used;
    TreeMap<String, Long> additions = new TreeMap<>();
    for (Map.Entry<String, Long> entry : new TreeMap<>(marks).entrySet()) {
      used = Math.min(remaining, Math.max(0, entry.getValue() - dayMarks.getOrDefault(entry.getKey(), 0L)));
      if (used > 0) {
        additions.put(entry.getKey(), used);
        remaining -= used;
      }
    }
    // Steps with no day mark to cover them all go to the fallback day.
    if (remaining > 0)
      additions.put(fallback, additions.getOrDefault(fallback, 0L) + remaining);
    // The additions are added first and then raised to the marks, so in the example d2 ends at
    // 600, not 400, and its extra 200 cannot be claimed twice.
    for (Map.Entry<String, Long> entry : additions.entrySet())
      dayMarks.put(entry.getKey(), dayMarks.getOrDefault(entry.getKey(), 0L) + entry.getValue());
    for (Map.Entry<String, Long> entry : marks.entrySet())
      dayMarks.put(entry.getKey(), Math.max(dayMarks.getOrDefault(entry.getKey(), 0L), entry.getValue()));
    for (Map.Entry<String, Long> entry : additions.entrySet()) {
      long steps = entry.getValue();
      String day = entry.getKey();
      while (steps > 0) {
        // Job state is read once per slice; rank is compared again at the end of the slice to
        // detect a rank change.
        int job = active, root = root(job), rank = rank(root), chance = archerChance(), branch = branch(job), level = tier(job),
            appearance = cosmetic(job);
        // Each slice stops at the next cycle, rank, challenge, goal or daily cap boundary.
        long interval = Math.min(steps, 20 - cycleRemainder[root]);
        // Root 0 has no rank cut. With cycleRemainder 15 and proficiency 49990 on root 1, the
        // first slice is 5 steps (cycle end); the next is 5 more, stopping at 50000 where the rank
        // changes.
        if (root > 0)
          interval = Math.min(interval, (proficiency[root] < 50000 ? 50000
              : proficiency[root] < 150000 ? 150000 : Long.MAX_VALUE) - proficiency[root]);
        if (challenge > 0)
          interval = Math.min(interval, required(challenge) - challenges[challenge]);
        if (root == 2 || root == 6)
          interval = Math.min(interval, goal[root] - progress[root]);
        // A cap of 0 left means neither a cut nor a reward; when visible is false both stay 0.
        long priestLeft = root == 4 && visible ? Math.max(0, priestCap() - priestUsed.getOrDefault(day, 0L)) : 0,
            monkLeft = branch == 7 && visible ? Math.max(0, 5000 - monkUsed.getOrDefault(day, 0L)) : 0;
        if (priestLeft > 0)
          interval = Math.min(interval, priestLeft);
        if (monkLeft > 0)
          interval = Math.min(interval, monkLeft);
        // The max(1, ...) keeps the slice positive when musicProgress already exceeds the tier 3
        // target, such as 2700 carried from tier 2 against 2500; the next step then fires the
        // rally.
        int requiredRallyTime = level == 3 ? 2500 : 3000;
        if (branch == 5)
          interval = Math.min(interval, Math.max(1, requiredRallyTime - musicProgress));
        // Any boundary that yields zero would otherwise loop forever, so it fails instead.
        if (interval <= 0)
          throw new IllegalStateException("Invalid job interval");
        steps -= interval;
        highwater += interval;
        walked += interval;
        proficiency[root] += interval;
        // Tier 2 and 3 jobs also build their own counter, and tier 3 feeds its tier 2 parent as
        // well, which is where cosmetic() reads.
        if (job >= 7) {
          proficiency[job] += interval;
          if (level == 3)
            proficiency[job - 12] += interval;
          if (cosmetic(job) > appearance)
            note("職業里程碑", new String[] {"", "解鎖招式光紋", "解鎖職業家徽", "解鎖紀念光環"}[cosmetic(job)],
                highwater, job, 0);
        }
        // Slot index is the root, so every day array has exactly 7 entries, as readArrayMap
        // demands.
        dayJobs.computeIfAbsent(day, ignored -> new long[7])[root] += interval;
        cycleRemainder[root] += interval;
        if (challenge > 0) {
          challenges[challenge] += interval;
          // The slice was cut to the remaining requirement, so this is reached exactly at the
          // required count and the challenge is cleared.
          if (challenges[challenge] >= required(challenge)) {
            note("轉職挑戰達成", NAMES[challenge] + "可完成轉職", highwater, challenge, 0);
            challenge = -1;
          }
        }
        if (root == 2 || root == 6)
          progress[root] += interval;
        if (priestLeft > 0) {
          priestUsed.put(day, priestUsed.getOrDefault(day, 0L) + interval);
          // Hundredths accumulate per day: 37 steps at rank 0 give 370, so 3 are healed and 70 is
          // kept for the next slice.
          long heal = priestFraction.getOrDefault(day, 0L) + interval * new int[] {10, 15, 20}[rank];
          long healed = heal / 100;
          priestFraction.put(day, heal % 100);
          if (healed > 0) {
            result.put(event(highwater, chance, 4, 0, 0, -1, -1, healed));
            tally(day, 0, 0, 0, 0, 0, 0, healed);
          }
        }
        if (monkLeft > 0) {
          monkUsed.put(day, monkUsed.getOrDefault(day, 0L) + interval);
          // Same hundredths scheme with 10 per step (20 at tier 3); the result travels as
          // "alternate" while bonus stays 0, and both rewards are tallied into the seventh gain
          // slot.
          long energy = monkFraction.getOrDefault(day, 0L) + interval * (level == 3 ? 20 : 10);
          long whole = energy / 100;
          monkFraction.put(day, energy % 100);
          if (whole > 0) {
            result.put(event(highwater, chance, 4, 0, 0, -1, -1, 0).put("alternate", whole));
            tally(day, 0, 0, 0, 0, 0, 0, whole);
          }
        }
        if (branch == 5) {
          musicProgress += interval;
          // The slice stopped at the target or one past it, so subtracting keeps any overshoot for
          // the next rally.
          if (musicProgress >= requiredRallyTime) {
            musicProgress -= requiredRallyTime;
            int rally = level == 3 ? 5 : 3;
            result.put(event(highwater, chance, 3, rally, 0, -1, -1, 0).put("affection", rally));
            tally(day, rally, 0, 0, 0, 0, 0, 0);
            note("同行樂章", "目前夥伴親密度 +" + rally + " · 點心 ×" + rally, highwater, active, 0);
          }
        }
        // Each completed 20-step cycle rolls once; the salt combines the cycle count and root, so
        // results are reproducible from the seed and never repeat across roots.
        if (cycleRemainder[root] == 20) {
          cycleRemainder[root] = 0;
          long outcome = random(++cycles[root] * 31 + root * 1_000_000_007L);
          if (root == 1) {
            // Rank sets 10, 12 or 15 percent; branch 1 also succeeds after 10 straight misses (8
            // at tier 3), and the miss counter grows only on root 1 failures.
            boolean success = outcome % 100 < new int[] {10, 12, 15}[rank]
                || branch == 1 && swordMiss >= (level == 3 ? 8 : 10);
            if (success) {
              swordMiss = 0;
              boolean food = random(outcome) % 3 != 0;
              // Branch 0 may turn the win into a wardrobe style, 5 percent (8 at tier 3); the note
              // style is style + 1, so 0 means none.
              int style = branch == 0 && random(outcome + 3) % 100 < (level == 3 ? 8 : 5)
                  ? (int) (random(outcome + 4) % WardrobeLedger.NAMES.length) : -1;
              result.put(event(highwater, chance, 1, food ? 2 : 0, food ? 0 : 1, style, -1, 0));
              tally(day, food ? 2 : 0, food ? 0 : 1, style >= 0 ? 1 : 0, 0, 0, 0, 0);
              note(
                  "破陣",
                  style >= 0
                      ? "精英破陣 · " + WardrobeLedger.NAMES[style]
                      : food ? "擊退魔物群 · 點心 ×2" : "擊退魔物群 · 玩具素材 ×1",
                  highwater, active, style + 1);
            } else {
              swordMiss++;
            }
          }
          // A theft happens on 5, 6 or 7 percent of root 5 cycles by rank; loot 0 is food or
          // materials, 1 a wardrobe style, 2 a pet egg.
          if (root == 5 && outcome % 100 < new int[] {5, 6, 7}[rank]) {
            int roll = (int) (random(outcome + 1) % 100);
            // Branch 8 widens the rare loot: roll 85 gives a style at tier 2 (84 to 95) but common
            // loot elsewhere (below 90).
            int loot = branch == 8 ? roll < (level == 3 ? 80 : 84) ? 0 : roll < (level == 3 ? 95 : 96) ? 1 : 2
                : roll < 90 ? 0 : roll < 98 ? 1 : 2;
            // Branch 9 forces the targeted loot (target 0 gives style, 1 gives egg) once that
            // target's miss counter reaches 10, or 8 at tier 3.
            if (branch == 9 && thiefMiss[thiefTarget] >= (level == 3 ? 8 : 10))
              loot = thiefTarget + 1;
            int food = 0, mats = 0, style = -1, pet = -1;
            if (loot == 0) {
              food = random(outcome + 2) % 2 == 0 ? 2 : 0;
              mats = food == 0 ? 1 : 0;
            } else if (loot == 1) {
              style = (int) (random(outcome + 3) % WardrobeLedger.NAMES.length);
            } else {
              pet = (int) (random(outcome + 4) % PetCatalog.COUNT);
            }
            // A counter resets when its loot kind drops; on branch 9 the targeted one grows
            // otherwise, so misses count per theft, not per cycle.
            for (int i = 0; i < 2; i++)
              if (loot == i + 1)
                thiefMiss[i] = 0;
              else if (branch == 9 && i == thiefTarget)
                thiefMiss[i]++;
            result.put(event(highwater, chance, 5, food, mats, style, pet, 0));
            tally(day, food, mats, style >= 0 ? 1 : 0, pet >= 0 ? 1 : 0, 0, 0, 0);
            note("偷取寶物",
                style >= 0 ? WardrobeLedger.NAMES[style] : pet >= 0 ? PetCatalog.NAMES[pet] + "的蛋" : food > 0 ? "點心 ×2" : "玩具素材 ×1",
                highwater, active, style + 1);
          }
        }
        if (root == 2 || root == 6) {
          // The slice was cut at goal, so progress equals it here and resetting to 0 loses no
          // steps.
          if (progress[root] >= goal[root]) {
            progress[root] = 0;
            if (root == 2) {
              forgeEarned++;
              tally(day, 0, 0, 0, 0, 1, 0, 0);
              note("幻裝鍊成", "獲得鍊成機會 ×1", highwater, active, 0);
            } else {
              offers.add(makeOffer());
              tally(day, 0, 0, 0, 0, 0, 1, 0);
              note("行商奇遇", "商隊已抵達 · 商品已固定", highwater, active, 0);
            }
            // The next goal is computed after the reward, so a rank or active-job change takes
            // effect from the following goal.
            goal[root] = root == 2 ? forgeInterval() : interval(root, rank(root));
          }
        }
        // The slice was cut at the rank boundary, so this kind 0 event marks the exact step where
        // the rank changed.
        if (rank(root) != rank)
          result.put(event(highwater, chance, 0, 0, 0, -1, -1, 0));
      }
    }
    // Carries the current archer chance, which can differ from the per-slice values if the rank
    // changed.
    result.put(event(highwater, archerChance(), 0, 0, 0, -1, -1, 0));
    return result;
  }
  /**
   * Parameter order fixes the slot order of the seven dayGains entries that merge and readArrayMap
   * rely on.
   */
  public void tally(String day, long mealPoints, long materials, long equipment, long eggs, long forge, long offer,
      long music) {
    long[] values = dayGains.computeIfAbsent(day, ignored -> new long[7]);
    long[] gains = {mealPoints, materials, equipment, eggs, forge, offer, music};
    for (int i = 0; i < gains.length; i++)
      values[i] += gains[i];
  }
  private static JSONObject arrayMap(Map<String, long[]> source) throws Exception {
    JSONObject result = new JSONObject();
    for (Map.Entry<String, long[]> entry : source.entrySet())
      result.put(entry.getKey(), new JSONArray(entry.getValue()));
    return result;
  }
  /**
   * Every key must parse as an ISO date, otherwise LocalDate.parse throws; each array must hold 7
   * non-negative values.
   */
  private static void readArrayMap(JSONObject source, Map<String, long[]> target) throws Exception {
    if (source == null)
      return;
    Iterator<String> days = source.keys();
    while (days.hasNext()) {
      String day = days.next();
      LocalDate.parse(day);
      JSONArray values = source.getJSONArray(day);
      require(values.length() == 7);
      long[] result = new long[7];
      for (int i = 0; i < 7; i++) {
        result[i] = values.getLong(i);
        require(result[i] >= 0);
      }
      target.put(day, result);
    }
  }
  /**
   * Salts depend on sequence, so each offer's goods are reproducible from the seed and offer
   * count.
   */
  private JSONObject makeOffer() throws Exception {
    long salt = ++sequence * 43;
    JSONArray goods = new JSONArray();
    goods.put(new JSONObject().put("type", 0).put("value", 10));
    goods.put(new JSONObject().put("type", 1).put("value", 6));
    goods.put(new JSONObject().put("type", 2).put("value", (int) (random(salt) % WardrobeLedger.NAMES.length)));
    // JSONArray.put with an index replaces, so a 10 percent egg takes the place of one of the
    // first three goods and the list stays at three; branch 11 appends a fourth, matching decode's
    // 3 or 4.
    if (random(salt + 1) % 100 < 10)
      goods.put(
          (int) (random(salt + 2) % 3), new JSONObject().put("type", 3).put("value", (int) (random(salt + 3) % PetCatalog.COUNT)));
    int branch = branch(active), level = tier(active);
    caravans++;
    if (branch == 11)
      goods.put(new JSONObject().put("type", 4).put("value", level == 3 ? 8 : 5));
    // Branch 10 grants two picks on every second (tier 3) or third caravan, counted by caravans.
    int picks = branch == 10 && caravans % (level == 3 ? 2 : 3) == 0 ? 2 : 1;
    return new JSONObject().put("id", origin + ":offer:" + sequence).put("goods", goods).put("picks", picks).put(
        "taken", new JSONArray());
  }
  /**
   * Returns null for a claimed, unknown or already taken index, or one outside goods; otherwise
   * records the pick and returns that good.
   */
  public JSONObject takeOffer(String id, int index) throws Exception {
    if (claimed.contains(id))
      return null;
    for (int i = 0; i < offers.size(); i++) {
      JSONObject offer = offers.get(i);
      if (offer.getString("id").equals(id)) {
        JSONArray goods = offer.getJSONArray("goods");
        JSONArray taken = offer.optJSONArray("taken");
        if (taken == null)
          taken = new JSONArray();
        if (index < 0 || index >= goods.length())
          return null;
        for (int old = 0; old < taken.length(); old++)
          if (taken.getInt(old) == index)
            return null;
        // Works on a copy and swaps it in, so the stored offer changes only on success.
        JSONObject updated = new JSONObject(offer.toString());
        JSONArray nextTaken = new JSONArray(taken.toString());
        nextTaken.put(index);
        updated.put("taken", nextTaken);
        // Once the picks are used up the offer moves to claimed, which keeps it from being taken
        // or merged back in.
        if (nextTaken.length() >= offer.optInt("picks", 1)) {
          offers.remove(i);
          claimed.add(id);
        } else {
          offers.set(i, updated);
        }
        return goods.getJSONObject(index);
      }
    }
    return null;
  }
  /**
   * Round-trips through encode and decode, so a state that decode's checks reject makes this
   * throw.
   */
  public JobModel copy() {
    try { return decode(encode()); } catch (Exception error) { throw new IllegalStateException(error); }
  }
  private static JSONObject map(Map<String, Long> source) throws Exception {
    JSONObject result = new JSONObject();
    for (Map.Entry<String, Long> entry : source.entrySet())
      result.put(entry.getKey(), entry.getValue());
    return result;
  }
  /**
   * Writes version 2; the second group of fields goes under "advanced", which decode reads as
   * optional.
   */
  public JSONObject encode() throws Exception {
    return new JSONObject().put("version", 2).put("origin", origin).put("txSerial", txSerial).put("seed", seed).put(
        "highwater", highwater).put("lifetime", lifetime).put("active", active).put("challenge", challenge).put(
        "unlocked", new JSONArray(unlocked)).put("challenges", new JSONArray(challenges)).put("sequence", sequence)
        .put("forgeEarned", forgeEarned).put("forgeSpent", forgeSpent).put("walked", walked).put("proficiency",
            new JSONArray(proficiency)).put("cycles", new JSONArray(cycles)).put("cycleRemainder", new JSONArray(
                cycleRemainder)).put("progress", new JSONArray(progress)).put("goal", new JSONArray(goal)).put(
                    "dayJobs", arrayMap(dayJobs)).put("dayGains", arrayMap(dayGains)).put("dayMarks", map(dayMarks)).put(
                        "priestUsed", map(priestUsed)).put("priestFraction", map(priestFraction)).put(
                            "offers", new JSONArray(offers)).put("claimed", new JSONArray(new TreeSet<>(claimed)))
        .put("history", new JSONArray(history)).put("advanced", advancedEncode());
  }
  private static void require(boolean valid) {
    if (!valid)
      throw new IllegalArgumentException("Invalid profession save");
  }
  private static void readMap(JSONObject source, Map<String, Long> target) throws Exception {
    Iterator<String> keys = source.keys();
    while (keys.hasNext()) {
      String day = keys.next();
      LocalDate.parse(day);
      long value = source.getLong(day);
      require(value >= 0);
      target.put(day, value);
    }
  }
  /**
   * Rebuilds and validates a model, throwing IllegalArgumentException from require or a JSON or
   * date parse error on bad input; only dayJobs, dayGains and "advanced" may be missing.
   */
  public static JobModel decode(JSONObject source) throws Exception {
    require(source.getInt("version") == 1 || source.getInt("version") == 2);
    JobModel result = new JobModel(
        source.getLong("highwater"),
        source.getLong("lifetime"),
        source.getLong("seed"),
        source.getString("origin"),
        new TreeMap<>());
    // origin must be 36 characters of lowercase hex and dashes, since offer ids are built from it.
    require(result.origin.matches("[a-f0-9-]{36}"));
    result.txSerial = source.optLong("txSerial", 0);
    require(result.txSerial >= 0);
    result.sequence = source.getLong("sequence");
    result.forgeEarned = source.getLong("forgeEarned");
    result.forgeSpent = source.getLong("forgeSpent");
    result.walked = source.getLong("walked");
    result.active = source.getInt("active");
    result.challenge = source.getInt("challenge");
    require(result.sequence >= 0 && result.forgeSpent >= 0 && result.forgeEarned >= result.forgeSpent
        && result.walked >= 0 && result.active >= 0 && result.active < COUNT && result.challenge >= -1
        && result.challenge < COUNT);
    String[] keys = {"challenges", "proficiency", "cycles", "cycleRemainder", "progress", "goal"};
    long[][] values = {result.challenges, result.proficiency, result.cycles, result.cycleRemainder, result.progress,
        result.goal};
    for (int key = 0; key < keys.length; key++) {
      JSONArray array = source.getJSONArray(keys[key]);
      // An array may hold only indices 0 to 6; the remaining slots then keep their constructor
      // defaults.
      require(array.length() == 7 || array.length() == COUNT);
      for (int i = 0; i < array.length(); i++) {
        values[key][i] = array.getLong(i);
        require(values[key][i] >= 0);
      }
    }
    JSONArray unlockedValues = source.getJSONArray("unlocked");
    require(unlockedValues.length() == 7 || unlockedValues.length() == COUNT);
    for (int i = 0; i < unlockedValues.length(); i++) {
      result.unlocked[i] = unlockedValues.getBoolean(i);
      // Checked only for indices present in the saved array; cycleRemainder below 20 keeps the
      // 20-step cycle test in advance reachable.
      require(result.challenges[i] <= required(i) && result.cycleRemainder[i] < 20);
    }
    // Goal ranges match the lowest and highest values interval() and forgeInterval() produce, and
    // progress must stay below goal.
    require(result.unlocked[0] && result.unlocked[result.active] && result.goal[2] >= 6000 && result.goal[2] <= 10000
        && result.goal[6] >= 2500 && result.goal[6] <= 3000 && result.progress[2] < result.goal[2]
        && result.progress[6] < result.goal[6]);
    readArrayMap(source.optJSONObject("dayJobs"), result.dayJobs);
    readArrayMap(source.optJSONObject("dayGains"), result.dayGains);
    readMap(source.getJSONObject("dayMarks"), result.dayMarks);
    readMap(source.getJSONObject("priestUsed"), result.priestUsed);
    readMap(source.getJSONObject("priestFraction"), result.priestFraction);
    // 10000 is the largest priestCap(), and fractions are hundredths, so 100 or more would already
    // have paid out.
    for (Long value : result.priestUsed.values())
      require(value <= 10000);
    for (Long value : result.priestFraction.values())
      require(value < 100);
    JSONArray claimedValues = source.getJSONArray("claimed");
    for (int i = 0; i < claimedValues.length(); i++)
      result.claimed.add(claimedValues.getString(i));
    JSONArray offerValues = source.getJSONArray("offers");
    HashSet<String> offerIds = new HashSet<>();
    for (int i = 0; i < offerValues.length(); i++) {
      JSONObject offer = offerValues.getJSONObject(i);
      String id = offer.getString("id");
      // An offer may not repeat or be already claimed.
      require(offerIds.add(id) && !result.claimed.contains(id));
      JSONArray goods = offer.getJSONArray("goods");
      require(goods.length() == 3 || goods.length() == 4);
      JSONArray taken = offer.optJSONArray("taken");
      HashSet<Integer> takenSet = new HashSet<>();
      if (taken != null)
        for (int j = 0; j < taken.length(); j++)
          require(takenSet.add(taken.getInt(j)) && taken.getInt(j) >= 0 && taken.getInt(j) < goods.length());
      // A stored offer must still have a pick left; a fully taken one would have been moved to
      // claimed.
      require(offer.optInt("picks", 1) >= 1 && offer.optInt("picks", 1) <= 2
          && takenSet.size() < offer.optInt("picks", 1));
      for (int j = 0; j < goods.length(); j++) {
        JSONObject good = goods.getJSONObject(j);
        int type = good.getInt("type"), value = good.getInt("value");
        require(type >= 0 && type < 5 && value >= 0 && (type != 2 || value < WardrobeLedger.NAMES.length)
            && (type != 3 || value < PetCatalog.COUNT) && (type != 4 || value == 5 || value == 8));
      }
      result.offers.add(offer);
    }
    JSONArray historyValues = source.getJSONArray("history");
    // Keeps the first 80 entries, which are the newest since note() prepends.
    for (int i = 0; i < Math.min(80, historyValues.length()); i++)
      result.history.add(historyValues.getJSONObject(i));
    // A missing "advanced" object leaves these fields at their defaults.
    result.advancedDecode(source.optJSONObject("advanced"));
    return result;
  }
  private JSONObject advancedEncode() throws Exception {
    return new JSONObject().put("swordMiss", swordMiss).put("thiefMiss", new JSONArray(thiefMiss)).put("target",
        thiefTarget).put("caravans", caravans).put("musicProgress", musicProgress).put("dancer", dancer).put(
            "monkUsed", map(monkUsed)).put("monkFraction", map(monkFraction)).put("forgeChoice",
                forgeChoice == null ? JSONObject.NULL : forgeChoice).put("forgeClaimed", new JSONArray(new TreeSet<>(
                    forgeClaimed)));
  }
  private void advancedDecode(JSONObject source) throws Exception {
    if (source == null)
      return;
    swordMiss = source.getLong("swordMiss");
    caravans = source.getLong("caravans");
    musicProgress = source.getLong("musicProgress");
    thiefTarget = source.getInt("target");
    dancer = source.getBoolean("dancer");
    JSONArray misses = source.getJSONArray("thiefMiss");
    require(misses.length() == 2);
    for (int i = 0; i < 2; i++) {
      thiefMiss[i] = misses.getLong(i);
      require(thiefMiss[i] >= 0);
    }
    // musicProgress stays below 3000, the larger rally target.
    require(swordMiss >= 0 && caravans >= 0 && musicProgress >= 0 && musicProgress < 3000
        && thiefTarget >= 0 && thiefTarget <= 1);
    readMap(source.getJSONObject("monkUsed"), monkUsed);
    readMap(source.getJSONObject("monkFraction"), monkFraction);
    for (Long value : monkUsed.values())
      require(value <= 5000);
    for (Long value : monkFraction.values())
      require(value < 100);
    JSONArray claimed = source.getJSONArray("forgeClaimed");
    for (int i = 0; i < claimed.length(); i++)
      forgeClaimed.add(claimed.getString(i));
    forgeChoice = source.optJSONObject("forgeChoice");
    if (forgeChoice != null) {
      require(!forgeClaimed.contains(forgeChoice.getString("id")));
      JSONArray options = forgeChoice.getJSONArray("options");
      require(options.length() > 0 && options.length() <= 3);
      HashSet<Integer> seen = new HashSet<>();
      for (int i = 0; i < options.length(); i++) {
        int option = options.getInt(i);
        require(option >= 0 && option < WardrobeLedger.NAMES.length && seen.add(option));
      }
    }
  }
  /**
   * Per-root counters are taken from the side with more proficiency on that root (1 sword, 5
   * thief, 3 music), on the view that it saw the later rolls.
   */
  private void mergeAdvanced(JobModel other, boolean newer) throws Exception {
    if (newer || other.proficiency[1] > proficiency[1])
      swordMiss = other.swordMiss;
    if (newer || other.proficiency[5] > proficiency[5]) {
      System.arraycopy(other.thiefMiss, 0, thiefMiss, 0, 2);
      thiefTarget = other.thiefTarget;
    }
    if (newer || other.proficiency[3] > proficiency[3])
      musicProgress = other.musicProgress;
    caravans = Math.max(caravans, other.caravans);
    if (newer)
      dancer = other.dancer;
    // Keeps the larger daily use together with its own fraction; on a tie, the larger fraction.
    for (String key : other.monkUsed.keySet()) {
      long mine = monkUsed.getOrDefault(key, 0L), theirs = other.monkUsed.get(key);
      if (theirs > mine) {
        monkUsed.put(key, theirs);
        monkFraction.put(key, other.monkFraction.getOrDefault(key, 0L));
      } else if (theirs == mine)
        monkFraction.put(key, Math.max(monkFraction.getOrDefault(key, 0L), other.monkFraction.getOrDefault(key, 0L)));
    }
    forgeClaimed.addAll(other.forgeClaimed);
    if (forgeChoice == null && other.forgeChoice != null
        && !forgeClaimed.contains(other.forgeChoice.optString("id")))
      forgeChoice = new JSONObject(other.forgeChoice.toString());
    // Drops a choice whose id is now claimed through either side.
    if (forgeChoice != null && forgeClaimed.contains(forgeChoice.optString("id")))
      forgeChoice = null;
    // For offers on both sides the taken indices are united; a completed offer is only added to
    // claimed here and leaves the list in merge's removeIf.
    for (JSONObject offer : other.offers) {
      for (int i = 0; i < offers.size(); i++) {
        JSONObject current = offers.get(i);
        if (current.optString("id").equals(offer.optString("id"))) {
          JSONObject updated = new JSONObject(current.toString());
          JSONArray taken = new JSONArray();
          HashSet<Integer> indexes = new HashSet<>();
          for (JSONObject source : new JSONObject[] {current, offer}) {
            JSONArray values = source.optJSONArray("taken");
            if (values != null)
              for (int j = 0; j < values.length(); j++)
                indexes.add(values.getInt(j));
          }
          for (Integer value : new TreeSet<>(indexes))
            taken.put(value.intValue());
          updated.put("taken", taken);
          if (taken.length() >= updated.optInt("picks", 1))
            claimed.add(updated.getString("id"));
          else
            offers.set(i, updated);
        }
      }
    }
  }
  /**
   * overlap becomes the new highwater as given (clamped at 0). mergeAdvanced runs first because it
   * reads proficiency before the loop below raises it.
   */
  public void merge(JobModel other, long overlap) {
    // A model that has not walked or spent anything yet takes the other side's state as a whole.
    boolean otherNewer = walked == 0 && sequence == 0 && forgeSpent == 0;
    try {
      mergeAdvanced(other, otherNewer);
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
    if (otherNewer) {
      active = other.active;
      challenge = other.challenge;
      seed = other.seed;
      origin = other.origin;
    }
    for (int i = 0; i < COUNT; i++) {
      // Decided before proficiency is raised, so the cycle and goal state follow the side that
      // walked further on that index.
      boolean newerActivity = otherNewer || other.proficiency[i] > proficiency[i];
      unlocked[i] |= other.unlocked[i];
      challenges[i] = Math.max(challenges[i], other.challenges[i]);
      proficiency[i] = Math.max(proficiency[i], other.proficiency[i]);
      cycles[i] = Math.max(cycles[i], other.cycles[i]);
      if (newerActivity) {
        cycleRemainder[i] = other.cycleRemainder[i];
        progress[i] = other.progress[i];
        goal[i] = other.goal[i];
      }
    }
    txSerial = Math.max(txSerial, other.txSerial);
    sequence = Math.max(sequence, other.sequence);
    forgeEarned = Math.max(forgeEarned, other.forgeEarned);
    forgeSpent = Math.max(forgeSpent, other.forgeSpent);
    walked = Math.max(walked, other.walked);
    lifetime = Math.max(lifetime, other.lifetime);
    // Claimed ids are united before offers are joined, so an offer completed on either side is
    // neither added nor kept.
    claimed.addAll(other.claimed);
    for (JSONObject offer : other.offers) {
      boolean known = false;
      for (JSONObject value : offers)
        known |= value.optString("id").equals(offer.optString("id"));
      if (!known && !claimed.contains(offer.optString("id")))
        offers.add(offer);
    }
    offers.removeIf(offer -> claimed.contains(offer.optString("id")));
    for (String key : other.dayMarks.keySet())
      dayMarks.put(key, Math.max(dayMarks.getOrDefault(key, 0L), other.dayMarks.get(key)));
    for (String key : other.priestUsed.keySet()) {
      long mine = priestUsed.getOrDefault(key, 0L), theirs = other.priestUsed.get(key);
      if (theirs > mine) {
        priestUsed.put(key, theirs);
        priestFraction.put(key, other.priestFraction.getOrDefault(key, 0L));
      } else if (theirs == mine)
        priestFraction.put(
            key, Math.max(priestFraction.getOrDefault(key, 0L), other.priestFraction.getOrDefault(key, 0L)));
    }
    // Elementwise maximum, not sum: both copies may hold the same day's steps, and adding would
    // count them twice.
    for (String key : other.dayJobs.keySet()) {
      long[] values = dayJobs.computeIfAbsent(key, ignored -> new long[7]);
      long[] theirs = other.dayJobs.get(key);
      for (int i = 0; i < values.length; i++)
        values[i] = Math.max(values[i], theirs[i]);
    }
    for (String key : other.dayGains.keySet()) {
      long[] values = dayGains.computeIfAbsent(key, ignored -> new long[7]);
      long[] theirs = other.dayGains.get(key);
      for (int i = 0; i < values.length; i++)
        values[i] = Math.max(values[i], theirs[i]);
    }
    highwater = Math.max(0, overlap);
    // History is replaced only when this side was fresh; otherwise it keeps its own entries.
    if (otherNewer) {
      history.clear();
      history.addAll(other.history);
    }
  }
}

/*
 * Persists walking achievements as JSON in private SharedPreferences under "state", alongside a
 * "carry" step baseline. Each change copies the model through `decode(encode(model))`, changes the
 * copy, commits it, and swaps `model` only after the commit succeeds, so a failed write leaves
 * memory unchanged. A non-empty `error` acts as a latch: after a failed load or update, `observe`,
 * `merge`, `restore`, `select` and `replace` all return early for the life of the object. Mutating
 * methods are synchronized, so calls from the UI and from the history executor run one at a time.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AchievementStore {
  public static final String FILE = "walking_achievements_v1";
  private final SharedPreferences prefs;
  /**
   * Holds the input signature of the last `observe` that merged successfully, so repeated
   * identical snapshots are skipped.
   */
  private String lastInput = "";
  public WalkingAchievements model;
  public String error = "";

  public AchievementStore(Context context) {
    prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    try {
      // A missing state decodes from "{}", which has no version and yields a fresh model.
      model = decode(new JSONObject(prefs.getString("state", "{}")));
    } catch (Exception ignored) {
      model = new WalkingAchievements();
      error = "成就存檔暫時無法讀取；請保留APP資料。健行與RO同步不受影響。";
    }
  }

  /**
   * Returns an ISO yyyy-MM-dd date, so TreeMap keys sort in calendar order.
   */
  public static String today() {
    return LocalDate.now(ZoneId.of("Asia/Taipei")).toString();
  }

  public synchronized void observe(SharedPreferences source, long sessionSteps) {
    if (!error.isEmpty()) return;
    try {
      TreeMap<String, Long> days = new TreeMap<>();
      JSONArray month = new JSONArray(source.getString("healthMonthDays", "[]"));
      for (int index = 0; index < month.length(); index++) {
        JSONObject item = month.getJSONObject(index);
        days.put(item.getString("day"), Math.max(0, item.getLong("steps")));
      }
      // Today and yesterday values are written after the month list, so they overwrite the list's
      // entry for the same day.
      for (String prefix : new String[]{"healthToday", "healthYesterday"}) {
        String day = source.getString(prefix + "Day", "");
        if (!day.isEmpty()) days.put(day, Math.max(0, source.getLong(prefix, 0)));
      }
      // Including today's date means the same steps are merged again once the day changes, and
      // `lastInput` advances only on a successful merge, so a failed merge is retried.
      String signature = days.toString() + sessionSteps + today();
      if (!signature.equals(lastInput) && merge(days, sessionSteps)) lastInput = signature;
    } catch (Exception ignored) {
      error = "成就日期資料暫時無法整理，健行與同步仍可使用。";
    }
  }

  public synchronized boolean merge(Map<String, Long> days, long sessionSteps) {
    if (!error.isEmpty()) return false;
    try {
      WalkingAchievements next = decode(encode(model));
      long carry = prefs.getLong("carry", 0);
      Map<String, Long> merged = new TreeMap<>(days);
      // With a positive carry, each incoming day keeps the larger of the stored and incoming
      // values; a stored 8000 against an incoming 5000 stays 8000, while without carry the 5000 is
      // passed through.
      if (carry > 0) {
        for (Map.Entry<String, Long> entry : days.entrySet()) {
          long existing = next.days.getOrDefault(entry.getKey(), 0L);
          merged.put(entry.getKey(), Math.max(existing, entry.getValue()));
        }
      }
      // `addExact` throws on overflow, which lands in the catch and latches the error.
      next.update(merged, Math.addExact(sessionSteps, carry), today());
      return save(next);
    } catch (Exception ignored) {
      error = "成就暫時無法儲存，健行與同步仍可使用。";
      return false;
    }
  }

  /**
   * Restores a backup by taking the larger value for each day and for the total, joining the date
   * sets, keeping `undated` only where no dates remain, and taking the backup's showcase. A
   * failure here returns false without setting the latch.
   */
  public synchronized boolean restore(JSONObject backup, long currentSessionSteps) {
    if (!error.isEmpty()) return false;
    try {
      WalkingAchievements imported = decode(backup);
      WalkingAchievements next = decode(encode(model));
      for (Map.Entry<String, Long> entry : imported.days.entrySet()) {
        next.days.put(entry.getKey(), Math.max(
            next.days.getOrDefault(entry.getKey(), 0L), entry.getValue()));
      }
      next.total = Math.max(next.total, imported.total);
      for (int index = 0; index < 24; index++) {
        next.dates.get(index).addAll(imported.dates.get(index));
        next.undated[index] = next.dates.get(index).isEmpty()
            && (next.undated[index] || imported.undated[index]);
      }
      next.showcase = imported.showcase.clone();
      // The new baseline is the restored total minus the current session; a total of 500000 with
      // 2000 session steps gives 498000, kept only if it exceeds the stored carry.
      long importedBaseline = Math.max(0, next.total - currentSessionSteps);
      long carry = Math.max(prefs.getLong("carry", 0), importedBaseline);
      // State and carry go in one commit, so neither is written without the other.
      if (!prefs.edit().putString("state", encode(next).toString())
          .putLong("carry", carry).commit()) throw new IllegalStateException();
      model = next;
      // Clearing the signature forces the next `observe` to merge on top of the restored model.
      lastInput = "";
      return true;
    } catch (Exception ignored) { return false; }
  }

  public synchronized boolean select(int id) {
    if (!error.isEmpty()) return false;
    try {
      WalkingAchievements next = decode(encode(model));
      // When `next.select` refuses, nothing is saved and `error` stays empty; the book reads this
      // as a full showcase.
      return next.select(id) && save(next);
    } catch (Exception ignored) {
      error = "成就展示暫時無法儲存，健行仍可使用。";
      return false;
    }
  }

  public synchronized boolean replace(int slot, int id) {
    if (!error.isEmpty() || slot < 0 || slot > 2 || !model.owned(id)) return false;
    try {
      WalkingAchievements next = decode(encode(model));
      // An id already in another slot is rejected, so the showcase keeps unique ids.
      for (int item : next.showcase) if (item == id) return false;
      next.showcase[slot] = id;
      return save(next);
    } catch (Exception ignored) {
      error = "成就展示暫時無法儲存，健行仍可使用。";
      return false;
    }
  }

  /**
   * Commits synchronously and throws on failure so callers' catch blocks latch the error before
   * `model` changes.
   */
  private boolean save(WalkingAchievements next) throws Exception {
    if (!prefs.edit().putString("state", encode(next).toString()).commit())
      throw new IllegalStateException();
    model = next;
    return true;
  }

  /**
   * Writes version 1, the day map, the total, 24 date arrays and 24 undated flags indexed by badge
   * id, and the three showcase ids.
   */
  static JSONObject encode(WalkingAchievements source) throws Exception {
    JSONObject days = new JSONObject();
    for (Map.Entry<String, Long> entry : source.days.entrySet()) days.put(entry.getKey(),
        entry.getValue());
    JSONArray dates = new JSONArray();
    JSONArray undated = new JSONArray();
    JSONArray showcase = new JSONArray();
    for (int index = 0; index < 24; index++) {
      JSONArray values = new JSONArray();
      for (String date : source.dates.get(index)) values.put(date);
      dates.put(values);
      undated.put(source.undated[index]);
    }
    for (int item : source.showcase) showcase.put(item);
    return new JSONObject().put("version", 1).put("days", days).put("total", source.total)
        .put("dates", dates).put("undated", undated).put("showcase", showcase);
  }

  static WalkingAchievements decode(JSONObject source) throws Exception {
    WalkingAchievements result = new WalkingAchievements();
    // A document without a version, such as the default "{}", becomes an empty model rather than
    // an error.
    if (!source.has("version")) return result;
    if (source.getInt("version") != 1) throw new IllegalArgumentException();
    result.total = source.getLong("total");
    if (result.total < 0) throw new IllegalArgumentException();
    JSONObject days = source.getJSONObject("days");
    for (Iterator<String> keys = days.keys(); keys.hasNext(); ) {
      String day = keys.next();
      // The parse is only a check: any key that is not an ISO date throws and rejects the whole
      // document.
      LocalDate.parse(day);
      long value = days.getLong(day);
      if (value < 0) throw new IllegalArgumentException();
      result.days.put(day, value);
    }
    JSONArray dates = source.getJSONArray("dates");
    JSONArray undated = source.getJSONArray("undated");
    for (int index = 0; index < 24; index++) {
      JSONArray values = dates.getJSONArray(index);
      for (int item = 0; item < values.length(); item++) {
        String date = values.getString(item);
        LocalDate.parse(date);
        result.dates.get(index).add(date);
      }
      result.undated[index] = undated.getBoolean(index);
    }
    JSONArray showcase = source.getJSONArray("showcase");
    HashSet<Integer> unique = new HashSet<>();
    for (int slot = 0; slot < 3; slot++) {
      int id = showcase.getInt(slot);
      // A slot keeps its id only if the badge is owned and the id has not appeared in an earlier
      // slot; with badge 3 owned, [3, 3, -1] becomes [3, -1, -1].
      result.showcase[slot] = result.owned(id) && unique.add(id) ? id : -1;
    }
    return result;
  }
}

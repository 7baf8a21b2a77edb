/*
 * Keeps wardrobe organizing state (favorite item ids, the time each item's count last rose, up to
 * six named three-slot outfits, and a baseline of item counts) as one JSON object under the key
 * state in private SharedPreferences. The constructor loads it, and each change method edits the
 * in-memory collections and then calls commit, which writes the whole object and, on failure,
 * reloads the stored copy. error is shared state: once a load or write fails, the change methods
 * refuse to run. observe compares fresh counts with the baseline to update recent, and restore
 * merges a backup object into the current state.
 */
package tw.galdanex.ro.walk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WardrobeOrganizer {
    private final SharedPreferences prefs;
    /**
     * Item ids, each in the range valid accepts.
     */
    public final TreeSet<Integer> favorites = new TreeSet<>();
    /**
     * Item id to the wall-clock time in milliseconds when observe last saw its count rise.
     */
    public final TreeMap<Integer, Long> recent = new TreeMap<>();
    /**
     * names and outfits are parallel lists: entry i of each describes the same outfit, and both
     * hold at most six.
     */
    public final ArrayList<String> names = new ArrayList<>();
    /**
     * Each outfit holds one item id per slot, or -1 for an empty slot.
     */
    public final ArrayList<int[]> outfits = new ArrayList<>();
    public String error = "";
    /**
     * Last counts seen per item; null until the first observe or until a stored seen array is
     * loaded.
     */
    private long[] seen;

    public WardrobeOrganizer(Context context) {
        prefs = context.getSharedPreferences("wardrobe_organizer_v1", Context.MODE_PRIVATE);
        // Any load failure sets error, which stops observe, toggle, saveOutfit, remove and restore,
        // so they cannot overwrite the unreadable stored state.
        try { load(new JSONObject(prefs.getString("state", "{}"))); }
        catch (Exception ignored) { error = "穿搭整理資料暫時無法讀取。"; }
    }

    private boolean valid(int id) { return id >= 0 && id < WardrobeLedger.NAMES.length; }

    private void load(JSONObject root) throws Exception {
        // Collections are cleared first so a reload replaces state; seen is replaced only when the
        // object carries a seen array.
        favorites.clear(); recent.clear(); names.clear(); outfits.clear();
        JSONArray favoriteArray = root.optJSONArray("favorites");
        JSONArray recentArray = root.optJSONArray("recent");
        JSONArray setArray = root.optJSONArray("sets");
        JSONArray seenArray = root.optJSONArray("seen");
        if (favoriteArray != null) for (int i = 0; i < favoriteArray.length(); i++) {
            int id = favoriteArray.getInt(i);
            if (valid(id)) favorites.add(id);
        }
        if (recentArray != null) for (int i = 0; i < recentArray.length(); i++) {
            JSONArray item = recentArray.getJSONArray(i);
            // Each recent entry is an id and time pair; negative times become zero.
            if (valid(item.getInt(0))) recent.put(item.getInt(0), Math.max(0, item.getLong(1)));
        }
        // Only the first six stored entries are read, and skipped invalid ones still count toward
        // the six.
        if (setArray != null) for (int i = 0; i < Math.min(6, setArray.length()); i++) {
            JSONObject object = setArray.getJSONObject(i);
            // getJSONArray and getString throw on a missing field, which fails the whole load.
            JSONArray idArray = object.getJSONArray("ids");
            if (idArray.length() != 3) continue;
            int[] ids = {idArray.getInt(0), idArray.getInt(1), idArray.getInt(2)};
            // Each piece must exist and belong to its slot; -1 leaves the slot empty.
            boolean ok = true;
            for (int slot = 0; slot < 3; slot++) if (ids[slot] != -1
                    && (!valid(ids[slot]) || WardrobeLedger.SLOTS[ids[slot]] != slot)) ok = false;
            if (ok) {
                names.add(PetModel.limitName(object.getString("name")));
                outfits.add(ids);
            }
        }
        if (seenArray != null) {
            seen = new long[WardrobeLedger.NAMES.length];
            // The baseline always has one entry per known item; missing positions read as zero
            // through optLong.
            for (int i = 0; i < seen.length; i++) seen[i] = Math.max(0, seenArray.optLong(i));
        }
    }

    /**
     * Writes the same keys load reads, so a round trip keeps favorites, recent, outfits and the
     * baseline.
     */
    public JSONObject encode() throws Exception {
        JSONArray favoriteArray = new JSONArray(), recentArray = new JSONArray(),
                setArray = new JSONArray(), seenArray = new JSONArray();
        for (int id : favorites) favoriteArray.put(id);
        for (Map.Entry<Integer, Long> entry : recent.entrySet()) recentArray.put(new JSONArray()
                .put(entry.getKey()).put(entry.getValue()));
        for (int i = 0; i < names.size(); i++) {
            JSONArray ids = new JSONArray();
            for (int id : outfits.get(i)) ids.put(id);
            setArray.put(new JSONObject().put("name", names.get(i)).put("ids", ids));
        }
        if (seen != null) for (long count : seen) seenArray.put(count);
        return new JSONObject().put("favorites", favoriteArray).put("recent", recentArray)
                .put("sets", setArray).put("seen", seenArray);
    }

    private boolean commit() {
        try {
            // Editor.commit writes synchronously and returns false when the write fails; that is
            // turned into an exception so both kinds of failure take the same path.
            if (!prefs.edit().putString("state", encode().toString()).commit()) throw new IllegalStateException();
            return true;
        } catch (Exception ignored) {
            // Roll back to the last stored state.
            try { load(new JSONObject(prefs.getString("state", "{}"))); } catch (Exception ignoredAgain) {}
            // error stays set from now on, so observe, toggle, saveOutfit, remove and restore
            // refuse further changes.
            error = "穿搭整理暫時無法儲存。";
            return false;
        }
    }

    public void observe(long[] counts) {
        if (!error.isEmpty()) return;
        if (seen == null) {
            // The first call only records a baseline, so items already held are not marked recent.
            seen = counts.clone();
            commit();
            return;
        }
        boolean changed = false;
        // Only rises mark an item recent; a drop just lowers the baseline. counts is read against
        // seen index by index, so it must not be longer than the baseline.
        for (int i = 0; i < counts.length; i++) if (counts[i] != seen[i]) {
            if (counts[i] > seen[i]) recent.put(i, System.currentTimeMillis());
            seen[i] = counts[i];
            changed = true;
        }
        if (changed) commit();
    }

    public boolean toggle(int id) {
        if (!valid(id) || !error.isEmpty()) return false;
        // remove returns false when the id was absent, in which case it is added instead.
        if (!favorites.remove(id)) favorites.add(id);
        return commit();
    }

    public boolean saveOutfit(String name, int[] ids, long[] counts) {
        if (!error.isEmpty() || names.size() >= 6 || ids.length != 3) return false;
        // Every filled slot must pass WardrobeLedger.wearable against the current counts.
        for (int slot = 0; slot < 3; slot++) if (ids[slot] != -1
                && !WardrobeLedger.wearable(ids[slot], slot, counts)) return false;
        names.add(PetModel.limitName(name));
        // Cloned so later changes to the caller's array cannot alter the saved outfit.
        outfits.add(ids.clone());
        return commit();
    }

    public boolean remove(int index) {
        if (!error.isEmpty() || index < 0 || index >= names.size()) return false;
        names.remove(index);
        outfits.remove(index);
        return commit();
    }

    public boolean restore(JSONObject backup, long[] counts) {
        // The merge commits once; the baseline is then reset to counts and written again, so items
        // gained before the restore are not marked recent by the next observe.
        if (!restore(backup)) return false;
        seen = counts.clone();
        return commit();
    }

    public boolean restore(JSONObject backup) {
        if (!error.isEmpty()) return false;
        try {
            JSONArray savedFavorites = backup.optJSONArray("favorites");
            JSONArray savedRecent = backup.optJSONArray("recent");
            JSONArray savedSets = backup.optJSONArray("sets");
            // Favorites merge as a union, and ids already present stay single in the set.
            if (savedFavorites != null) for (int i = 0; i < savedFavorites.length(); i++) {
                if (valid(savedFavorites.getInt(i))) favorites.add(savedFavorites.getInt(i));
            }
            if (savedRecent != null) for (int i = 0; i < savedRecent.length(); i++) {
                JSONArray item = savedRecent.getJSONArray(i);
                int id = item.getInt(0);
                // The later of the current and backup times is kept, and a negative backup time
                // for a new id is stored as zero.
                if (valid(id)) recent.put(id, Math.max(recent.getOrDefault(id, 0L), item.getLong(1)));
            }
            // Outfits are appended only while fewer than six are held; a backup outfit whose
            // shortened name already exists is skipped, keeping the current one.
            if (savedSets != null) for (int i = 0; i < savedSets.length() && outfits.size() < 6; i++) {
                JSONObject object = savedSets.getJSONObject(i);
                String name = PetModel.limitName(object.getString("name"));
                if (names.contains(name)) continue;
                JSONArray idArray = object.getJSONArray("ids");
                if (idArray.length() != 3) continue;
                int[] ids = {idArray.getInt(0), idArray.getInt(1), idArray.getInt(2)};
                boolean ok = true;
                // Same slot check as load: each filled slot needs a known item that belongs to
                // that slot.
                for (int slot = 0; slot < 3; slot++) if (ids[slot] != -1
                        && (!valid(ids[slot]) || WardrobeLedger.SLOTS[ids[slot]] != slot)) ok = false;
                if (ok) {
                    names.add(name);
                    outfits.add(ids);
                }
            }
            return commit();
        } catch (Exception ignored) {
            // Drop the partial merge by reloading the last stored state; the baseline is kept.
            long[] kept = seen;
            try { load(new JSONObject(prefs.getString("state", "{}"))); } catch (Exception ignoredAgain) {}
            seen = kept;
            return false;
        }
    }
}

/*
 * Lists the reward items and reads their counts from a JSON inventory keyed by item id as text.
 * NAMES has one entry for each IDS entry.
 */
package tw.galdanex.ro.walk;

import org.json.JSONObject;

public final class RewardItems {
    public static final int[] IDS = {901100, 901101, 901102, 901103, 901104, 7620, 7619,
        616, 6635};
    public static final String[] NAMES = {"健行小紅水", "健行小藍水", "健行紅水", "健行藍水",
        "10C兌換券", "濃縮神之金屬", "濃縮鋁", "一般卡冊", "鐵匠的祝福"};

    public static long[] counts(JSONObject inventory) {
        long[] out = new long[IDS.length];
        for (int i = 0; i < out.length; i++) {
            // Missing or non-numeric entries count as 0.
            out[i] = inventory.optLong(String.valueOf(IDS[i]));
        }
        return out;
    }

    public static JSONObject object(String resources) {
        // Malformed or null input yields an empty object, so counts returns all zeros.
        try { return new JSONObject(resources); }
        catch (Exception ignored) { return new JSONObject(); }
    }
}

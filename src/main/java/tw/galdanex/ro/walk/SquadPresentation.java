/*
 * Static helpers that turn team and member JSON into labels, numbers and dates for the squad
 * views. stage drives both the progress nodes and event's choice of text. outfit filters out IDs
 * whose slot does not match in WardrobeLedger.SLOTS. All readers use opt getters, so missing keys
 * fall back to defaults instead of throwing.
 */
package tw.galdanex.ro.walk;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SquadPresentation {
    public static final String[] ROLES = {"尋路", "護衛", "採集"};
    public static final String[] STAGES = {"集合出發", "找到商隊線索", "修復林間斷橋", "抵達魔物巢穴", "山林救援完成"};

    public static int stage(JSONObject team) {
        long steps = team.optLong("steps");
        // A completed team is always stage 4. Otherwise the thresholds are 15000, 30000 and 48000,
        // e.g. 35000 steps gives stage 2.
        return team.optString("state").equals("complete") ? 4 : steps >= 48000 ? 3 : steps >= 30000 ? 2 : steps >= 15000 ? 1 : 0;
    }

    /**
     * Negative values print as 0, and thousands are grouped, e.g. 60000 becomes 60,000.
     */
    public static String number(long value) { return String.format(Locale.TAIWAN, "%,d", Math.max(0, value)); }

    /**
     * Returns the first active team in array order, or null if there is none or no teams array.
     */
    public static JSONObject active(JSONObject snapshot) {
        JSONArray all = snapshot.optJSONArray("teams");
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject team = all.optJSONObject(i);
            if (team != null && team.optString("state").equals("active")) return team;
        }
        return null;
    }

    /**
     * Returns the first completed team in array order, or null.
     */
    public static JSONObject latestComplete(JSONObject snapshot) {
        JSONArray all = snapshot.optJSONArray("teams");
        if (all != null) for (int i = 0; i < all.length(); i++) {
            JSONObject team = all.optJSONObject(i);
            if (team != null && team.optString("state").equals("complete")) return team;
        }
        return null;
    }

    public static long own(JSONObject team) {
        JSONArray roster = team.optJSONArray("members");
        // Returns the steps of the first member flagged as me, or 0 when no member is flagged.
        if (roster != null) for (int i = 0; i < roster.length(); i++) if (roster.optJSONObject(i) != null && roster.optJSONObject(i).optBoolean("me")) return roster.optJSONObject(i).optLong("steps");
        return 0;
    }

    public static String state(JSONObject team) {
        String value = team.optString("state");
        // A missing or unrecognised state falls through to the in-progress label.
        return value.equals("complete") ? "遠征成功" : value.equals("expired") ? "本趟已結束" : value.equals("closed") ? "本趟已收好" : "遠征進行中";
    }

    /** Reads a member's outfit, one ID per slot; -1 marks an empty slot. */
    public static int[] outfit(JSONObject member) {
        int[] result = {-1, -1, -1};
        JSONArray values = member.optJSONArray("outfit");
        // Only the first three entries are read; missing or non-numeric entries count as -1.
        if (values != null) for (int i = 0; i < 3; i++) {
            int id = values.optInt(i, -1);
            // Unknown IDs, or IDs that belong to another slot, stay hidden.
            if (id >= 0 && id < WardrobeLedger.SLOTS.length && WardrobeLedger.SLOTS[id] == i) result[i] = id;
        }
        return result;
    }

    /**
     * Out-of-range roles are clamped into 0..2.
     */
    public static String role(JSONObject member) { return ROLES[Math.max(0, Math.min(2, member.optInt("role")))]; }

    public static String event(JSONObject team) {
        JSONArray members = team.optJSONArray("members");
        String scout = "隊伍", guard = "隊伍", harvest = "隊伍";
        // For each role, the last member who has not left supplies the name; a role with no such
        // member keeps the generic team word.
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null || member.optBoolean("left")) continue;
            int role = Math.max(0, Math.min(2, member.optInt("role")));
            String name = member.optString("name", "旅伴");
            if (role == 0) scout = name;
            else if (role == 1) guard = name;
            else harvest = name;
        }
        int stage = stage(team); int theme = ExpeditionTheme.id(team);
        String action = ExpeditionTheme.EVENTS[theme][stage];
        // Stages 1, 2 and 3 put the scout, harvester and guard name in front of the theme's event
        // text; stages 0 and 4 use the event text alone.
        if (stage == 1) return scout + " " + action;
        if (stage == 2) return harvest + " " + action;
        if (stage == 3) return guard + " " + action;
        return action;
    }

    public static String date(long seconds) {
        // Epoch seconds, with negatives clamped to 0, shown in Taipei time as month/day
        // hour:minute.
        return Instant.ofEpochSecond(Math.max(0, seconds)).atZone(ZoneId.of("Asia/Taipei")).format(DateTimeFormatter.ofPattern("MM/dd HH:mm"));
    }
}

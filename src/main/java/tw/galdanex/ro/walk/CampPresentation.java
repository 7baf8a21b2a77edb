/*
 * Pure helpers that turn the cached community state JSON into display values: the active loan and
 * outing, the user's steps in an outing, friendship tiers, loan state labels and a clamped scene
 * index.
 */
package tw.galdanex.ro.walk;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampPresentation {
    /**
     * SCENES and MAPS are parallel arrays indexed by scene(), which clamps to 0–3, e.g. 7 gives 3
     * and -2 gives 0.
     */
    public static final String[] SCENES = {"陽光郊野", "溪谷營地", "古樹小屋", "城門驛站"};
    public static final int[] MAPS = {6, 1, 2, 8};

    /**
     * Unlike CampClient.support, this ignores the loan's end time and returns the loan object, not
     * its pet.
     */
    public static JSONObject activeLoan(JSONObject state) {
        JSONArray loans = state.optJSONArray("loans");
        if (loans == null) return null;
        for (int i = 0; i < loans.length(); i++) {
            JSONObject loan = loans.optJSONObject(i);
            if (loan != null && loan.optBoolean("borrowed") && loan.optString("state").equals("active"))
                return loan;
        }
        return null;
    }

    public static JSONObject activeOuting(JSONObject state) {
        JSONArray outings = state.optJSONArray("outings");
        if (outings == null) return null;
        for (int i = 0; i < outings.length(); i++) {
            JSONObject outing = outings.optJSONObject(i);
            if (outing != null && outing.optString("state").equals("active")) return outing;
        }
        return null;
    }

    /**
     * Reads steps from the member flagged as me; 0 when there is no such member.
     */
    public static long mine(JSONObject outing) {
        JSONArray members = outing.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member != null && member.optBoolean("me")) return member.optLong("steps");
        }
        return 0;
    }

    /**
     * Tier cut-offs are 3, 10 and 30 points, e.g. 12 points is the second-highest tier.
     */
    public static String friendship(long points) {
        return points >= 30 ? "星光旅伴" : points >= 10 ? "花環旅伴" : points >= 3
                ? "迎賓旅伴" : "初識旅伴";
    }

    /**
     * Gives the next cut-off to reach, e.g. 12 gives 30; at 30 or more it stays 30.
     */
    public static long next(long points) { return points < 3 ? 3 : points < 10 ? 10 : points < 30 ? 30 : 30; }
    public static String loanState(String state) {
        return state.equals("complete") ? "同行完成" : state.equals("active")
                ? "陪伴中" : state.equals("expired") ? "期限已到" : "支援已結束";
    }
    public static int scene(int requested) { return Math.max(0, Math.min(3, requested)); }
}

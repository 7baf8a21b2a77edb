/*
 * Defines three expedition themes as parallel tables indexed 0 to 2, plus static helpers that read
 * a progress JSON object. Collectible items are numbered 0 to 8 as theme * 3 + kind, so item / 3
 * gives the theme and item % 3 gives the kind. The helpers read the "theme", "completed", "owned"
 * and "showcase" keys and fall back to 0, false or -1 when data is missing or out of range.
 */
package tw.galdanex.ro.walk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weekly expedition themes, their stages and collectible items.
 */
public final class ExpeditionTheme {
    public static final String[] NAMES = {"山林救援", "古蹟調查", "商路護送"};
    public static final String[] SUBTITLES = {
            "沿著森林足跡，找回迷路商隊",
            "穿過石柱長廊，記錄古城遺跡",
            "守住晴日商路，護送物資抵達城門"};
    public static final String[] SYMBOLS = {"森之葉", "古城星", "晴日峰"};
    public static final String[] KINDS = {"crest", "banner", "frame"};
    public static final String[] KIND_NAMES = {"紀念徽章", "營地旗幟", "榮譽紀念框"};
    /**
     * Run counts needed to earn each kind of item, indexed by kind rather than theme: one for the
     * crest, three for the banner, five for the frame.
     */
    public static final int[] GOALS = {1, 3, 5};
    public static final int[] BOSSES = {1090, 1312, 1259};
    public static final int[] SCENES = {2, 5, 8};
    public static final int[] COLORS = {0xff88b89a, 0xff90b8cf, 0xffe4ad70};
    public static final int[] DARK = {0xff203e36, 0xff243f54, 0xff513928};
    public static final String[][] STAGES = {
            {"集合出發", "找到商隊線索", "修復林間斷橋", "抵達魔物巢穴", "山林救援完成"},
            {"踏上石板古道", "發現古城碑文", "整理祭壇線索", "迎戰烏龜將軍", "古蹟調查完成"},
            {"郊外與商隊會合", "確認安全路線", "通過河谷石橋", "迎戰獅鷲獸", "商隊平安抵達"}};
    public static final String[][] EVENTS = {
            {"選好分工，各自走路也能一起前進", "找到商隊留下的足跡", "備妥修橋材料，大家一起通過", "掩護隊伍，準備迎戰波利之王", "商隊平安返回 · 每一步都有大家的力量"},
            {"沿著古道出發，尋找失落的石刻", "辨認碑文，找到祭壇方向", "整理調查工具，一起穿過石柱長廊", "掩護隊伍，準備迎戰烏龜將軍", "古城調查完成 · 把新的發現帶回營地"},
            {"與商隊會合，護送補給前往城門", "找到避開險坡的商道", "補齊物資，一起通過河谷石橋", "掩護商隊，準備迎戰獅鷲獸", "商隊抵達城門 · 這條商路有你們守護"}};

    /**
     * Clamps any id into the table range, so 5 becomes 2 and -1 becomes 0.
     */
    public static int safe(int theme) {
        return Math.max(0, Math.min(2, theme));
    }

    /**
     * A missing "theme" object or a missing id both give theme 0, and progress itself must not be
     * null here.
     */
    public static int id(JSONObject progress) {
        JSONObject theme = progress.optJSONObject("theme");
        return theme == null ? 0 : safe(theme.optInt("id"));
    }

    public static boolean themed(JSONObject progress) {
        return progress.optJSONObject("theme") != null;
    }

    public static String title(JSONObject progress) {
        return NAMES[id(progress)];
    }

    /**
     * Reads the completed-run count at the clamped theme index. A null progress, a missing array
     * or a missing entry gives 0, and negative values are raised to 0.
     */
    public static long count(JSONObject progress, int theme) {
        JSONArray completed = progress == null ? null : progress.optJSONArray("completed");
        return completed == null ? 0L : Math.max(0L, completed.optLong(safe(theme), 0L));
    }

    /**
     * Scans linearly for the item id, and ids outside 0 to 8 are rejected before any scan.
     * Non-integer entries read as -1, so they never match.
     */
    public static boolean owned(JSONObject progress, int item) {
        if (item < 0 || item >= 9 || progress == null) return false;
        JSONArray array = progress.optJSONArray("owned");
        if (array == null) return false;
        for (int index = 0; index < array.length(); index++) {
            if (array.optInt(index, -1) == item) return true;
        }
        return false;
    }

    /**
     * The showcase is keyed by kind name, and a stored item counts only if its kind matches. For
     * kind 1 ("banner"), only 1, 4 or 7 are accepted, so a stored 3 gives -1. kind must be 0 to 2
     * because it indexes KINDS.
     */
    public static int selected(JSONObject progress, int kind) {
        JSONObject showcase = progress == null ? null : progress.optJSONObject("showcase");
        int selected = showcase == null ? -1 : showcase.optInt(KINDS[kind], -1);
        return selected >= 0 && selected < 9 && selected % 3 == kind ? selected : -1;
    }

    /**
     * For example, item 5 joins SYMBOLS[1] and KIND_NAMES[2], and item must be 0 to 8.
     */
    public static String itemName(int item) {
        return SYMBOLS[item / 3] + "・" + KIND_NAMES[item % 3];
    }
}

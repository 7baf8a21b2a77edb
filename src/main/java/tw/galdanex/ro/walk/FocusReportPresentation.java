/*
 * Static formatting helpers for the focus-session report: durations, session status, grouped step
 * numbers, and picking the next milestone and style from ExpeditionModel data.
 */
package tw.galdanex.ro.walk;

import java.util.Locale;

/** Pure display formatting for the focus-session report. */
public final class FocusReportPresentation {
    public static String[] NEXT = {"林間足跡", "岔路探索", "夥伴發現", "出發前準備", "抵達營地"};

    /**
     * Whole seconds only, with negatives treated as 0. For example, 999 ms gives "未滿 1 秒", 125000
     * gives "2 分 5 秒", and 120000 gives "2 分鐘".
     */
    public static String duration(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        long minutes = seconds / 60L;
        if (seconds == 0) return "未滿 1 秒";
        if (minutes == 0) return seconds + " 秒";
        return minutes + " 分" + (seconds % 60L == 0 ? "鐘" : " " + (seconds % 60L) + " 秒");
    }

    public static boolean targetReached(ExpeditionModel.Session session) {
        // Counts as reached only once the session has stopped with its end at or past the
        // deadline.
        return !session.running() && session.end >= session.deadline;
    }

    public static String status(ExpeditionModel.Session session) {
        return session.running()
                ? "運動紀錄中"
                : targetReached(session) ? "目標時間達成" : "運動紀錄已保存";
    }

    public static String number(long value) {
        // Negative values, such as the -1 that FocusHealthRead reports, show as pending; for
        // example, 60000 formats as "60,000".
        return value < 0L ? "待更新" : String.format(Locale.TAIWAN, "%,d", value);
    }

    public static int nextIndex(long remainingSteps) {
        for (int index = 0; index < ExpeditionModel.NODES.length; index++) {
            // Returns the first node whose threshold is above the remaining steps, and 4 when none
            // is.
            if (remainingSteps < ExpeditionModel.NODES[index]) return index;
        }
        return 4;
    }

    public static int nextStyle(ExpeditionModel model) {
        // Cycles through the route's three styles by how many have already been granted on that
        // route.
        return ExpeditionModel.STYLES[model.route][(int) (model.stylesGranted[model.route] % 3L)];
    }
}

/*
 * Static helpers that turn a JobModel into the numbers and Chinese labels a job screen shows. Job
 * index 0 is the beginner, 1 to 6 form the first tier, 7 to 18 the second tier, and higher indices
 * the third. Most methods branch on `model.active` in that order and index fixed string or number
 * tables by its rank, root or branch.
 */
package tw.galdanex.ro.walk;

import java.util.Locale;

public final class JobUiData {
    /**
     * Groups thousands with commas, so 1234567 becomes "1,234,567".
     */
    public static String number(long value) {
        return String.format(Locale.TAIWAN, "%,d", value);
    }

    public static int unlockedCount(JobModel model) {
        int count = 0;
        // Counting starts at 1, so the beginner slot at index 0 never adds to the total.
        for (int job = 1; job < JobModel.COUNT; job += 1) if (model.unlocked[job]) count += 1;
        return count;
    }

    public static int next(JobModel model) {
        if (model.active == 0) return 1;
        // Each first-tier job owns two consecutive second-tier slots, so active 3 gives 7 + 2 * 2
        // = 11 (the first of 11 and 12).
        if (model.active < 7) return 7 + (model.active - 1) * 2;
        // A second-tier job moves up by 12, so 7 leads to 19; from 19 on, -1 means there is no
        // further job.
        return model.active < 19 ? model.active + 12 : -1;
    }

    public static long goal(JobModel model) {
        if (model.active == 0) return 30000L;
        if (model.active < 7) return 150000L;
        // Third-tier jobs get 0, matching `next` returning -1.
        return model.active < 19 ? 1000000L : 0L;
    }

    public static long value(JobModel model) {
        // The beginner is measured by lifetime steps, and every other job by its own proficiency
        // counter.
        return model.active == 0 ? model.lifetime : model.proficiency[model.active];
    }

    public static String tier(JobModel model) {
        if (model.active == 0) return "初心者";
        if (model.active < 7) {
            return new String[] {"一轉 · 初階", "一轉 · 熟練", "一轉 · 精通"}
                    // `rank` must be 0, 1 or 2 here, or the three-entry array throws.
                    [model.rank(model.active)];
        }
        return JobModel.tier(model.active) + "轉 · " + JobModel.NAMES[JobModel.root(model.active)] + "系";
    }

    public static String nextTitle(JobModel model) {
        // `next` is read only in the final case, where -1 selects the top-tier text.
        int next = next(model);
        if (model.active == 0) return "選擇第一個職業";
        if (model.active < 7) return JobModel.NAMES[model.active] + "的二轉分支";
        return next < 0 ? "目前最高轉職 · 三轉" : JobModel.NAMES[next];
    }

    public static String brief(int index) {
        int branch = JobModel.branch(index);
        String[] fallback = {
                "累積步數，展開轉職旅程", "擊退魔物群，帶回額外用品", "指定部位，鍊成未擁有時裝",
                "發現線索，選擇想孵化的蛋", "同行祝福，增加培養進度", "偷取額外用品、時裝或蛋",
                "走路遇見商隊，免費挑選商品"
        };
        // With no branch, `index` itself picks one of the seven entries, so it must be 0 to 6.
        if (branch < 0) return fallback[index];
        return new String[] {
                "破陣升級，額外帶回完整時裝", "累積保底，穩定觸發破陣", "縮短週期，更快取得鍊成機會",
                "多款未擁有時裝，由你決定", "蛋、點心或素材，自由選一份", "與夥伴同行，累積親密與點心",
                "延長每日祝福，陪伴更多步", "同一夥伴，兩條路線一起成長", "更容易偷到時裝與寵物蛋",
                "選定目標，保底帶回物資", "指定商隊，帶回兩件商品",
                "指定夥伴，領取親密培養包"
        }[branch];
    }

    public static String metric(JobModel model) {
        int branch = JobModel.branch(model.active), tier = JobModel.tier(model.active);
        int rank = model.rank(model.active), root = JobModel.root(model.active);
        // Base jobs show a root-specific figure, with `rank` picking one of three steps, such as
        // 10, 12 or 15 percent for root 1.
        if (branch < 0) {
            if (root == 0) return "3萬";
            if (root == 1) return new int[] {10, 12, 15}[rank] + "%";
            if (root == 2) return number(model.goal[2]);
            if (root == 3) return new int[] {20, 25, 30}[rank] + "%";
            if (root == 4) return new int[] {10, 15, 20}[rank] + "%";
            if (root == 5) return new int[] {5, 6, 7}[rank] + "%";
            return number(model.goal[6]);
        }
        // Each branch shows its third-tier value when tier is 3 and its second-tier value
        // otherwise, so branch 0 reads "8%" or "5%".
        return new String[] {
                (tier == 3 ? 8 : 5) + "%", (tier == 3 ? 8 : 10) + "輪", "−" + (tier == 3 ? "2千" : "1千"),
                (tier == 3 ? 3 : 2) + "款", (tier == 3 ? 5 : 4) + "項", tier == 3 ? "2,500" : "3,000",
                tier == 3 ? "10,000" : "8,000", (tier == 3 ? 20 : 10) + "%", (tier == 3 ? 15 : 12) + "%",
                (tier == 3 ? 8 : 10) + "次", (tier == 3 ? 2 : 3) + "份", "＋" + (tier == 3 ? 8 : 5)
        }[branch];
    }

    public static String metricCaption(JobModel model) {
        int branch = JobModel.branch(model.active), root = JobModel.root(model.active);
        // Roots 1 and 5 share the same caption, and any root above 4 gets the caravan caption.
        if (branch < 0) return root == 0 ? "一轉資格步數" : root == 1 || root == 5 ? "每20步冒險" :
                root == 2 ? "本輪鍊成步數" : root == 3 ? "尋蛋成功後" : root == 4 ? "培養進度加成" : "本輪商隊步數";
        return new String[] {
                "破陣成功時", "連敗後下輪保底", "鍊成間隔步數", "候選選一款", "每份只選一項", "同行有效步數",
                "每日有效步數", "另一條路線", "成功偷取時裝率", "成功偷取保底", "每隔商隊選兩件",
                "夥伴親密加成"
        }[branch];
    }
}

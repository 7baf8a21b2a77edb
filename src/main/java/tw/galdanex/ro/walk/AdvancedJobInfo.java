/*
 * Builds the description text for an advanced job. JobModel splits the job id into a branch and a
 * tier. The branch picks one of twelve fixed templates, and the tier only swaps the numbers inside
 * that template.
 */
package tw.galdanex.ro.walk;

public final class AdvancedJobInfo {
    public static String detail(JobModel model, int job) {
        final int tier = JobModel.tier(job);
        final int branch = JobModel.branch(job);
        // Only a tier of exactly 3 switches to the second set of values. Every other tier, higher
        // ones included, uses the first set.
        final boolean tier3 = tier == 3;
        switch (branch) {
            case 0:
                return "破陣成功時，" + (tier3 ? 8 : 5) + "%升級為精英破陣，額外獲得一款完整APP時裝。";
            case 1:
                return "連續" + (tier3 ? 8 : 10) + "輪沒有破陣，下一輪保證破陣。保底隨跨日、換職業保留。";
            case 2:
                return "鍊成間隔縮短" + (tier3 ? 2000 : 1000) + "步，最低6,000步。進行中的週期保留，完成後套用新間隔。";
            case 3:
                return "指定部位後，從" + (tier3 ? 3 : 2) + "款未擁有時裝選一。消耗一次機會與一份重複時裝，候選固定保存；尚缺數量不足時顯示剩餘款式。";
            case 4:
                return "追蹤線索可改選點心×10或玩具素材×6" + (tier3 ? "，另可選一款隨機完整APP時裝" : "")
                        + "。每份線索只能領一項，產生時固定選項。";
            case 5:
                // For example, branch 5 at tier 3 gives 2,500 steps, affinity +5 and snacks ×5.
                // Any other tier gives 3,000, +3 and ×3.
                return "每" + (tier3 ? "2,500" : "3,000") + "同行步，目前夥伴親密度＋" + (tier3 ? 5 : 3)
                        + "，並獲得點心×" + (tier3 ? 5 : 3) + "。詩人／舞孃造型共用培養進度。";
            case 6:
                return "夥伴祝福有效範圍延長至每日前" + (tier3 ? "10,000" : "8,000") + "步，依一轉熟練度額外增加10／15／20%培養進度。";
            case 7:
                return "保留每日前5,000步的主路線祝福；同一夥伴另一條路線另獲"
                        + (tier3 ? 20 : 10) + "%培養進度。未選夥伴或路線時不消耗每日額度。";
            case 8:
                return "偷取機率繼承一轉。成功後：用品" + (tier3 ? 80 : 84) + "%、完整APP時裝"
                        + (tier3 ? 15 : 12) + "%、寵物蛋" + (tier3 ? 5 : 4) + "%。";
            case 9:
                return "選擇APP時裝或寵物蛋為目標，連續" + (tier3 ? 8 : 10)
                        + "次成功偷取未獲目標，下次成功保證獲得。兩種目標各自保留計數。";
            case 10:
                return "每第" + (tier3 ? 2 : 3) + "份商隊可從三件商品選兩件不同的商品，其餘商隊選一件。可選件數在抵達時固定，未選完會保留。";
            case 11:
                return "商隊追加親密培養包：指定一位已擁有夥伴，親密度＋"
                        + (tier3 ? 8 : 5) + "、點心×" + (tier3 ? 8 : 5) + "。每份商隊仍只選一件。";
            // Any branch outside 0 to 11 falls back to the generic text saying first-tier skills
            // and proficiency are kept.
            default:
                return "一轉技能與熟練度保留。";
        }
    }
}

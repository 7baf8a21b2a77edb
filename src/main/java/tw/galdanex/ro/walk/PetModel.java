/*
 * Holds one pet's care state and applies step milestones, the passing of time and player actions
 * to it. Steps are counted from baseSteps. settleSteps pays one food per 500 steps and one
 * material per 1000 steps above the base, measured against highestSteps so a falling step count
 * never pays twice. settleTime decays stats per whole hour; act calls it first, then applies one
 * action and returns a Reaction. copy builds a separate instance with every field duplicated.
 */
package tw.galdanex.ro.walk;

/**
 * 寵物培養狀態：步數里程換取食物與材料，每段里程只兌換一次；並處理餵食、清潔等互動。
 */
public final class PetModel {
    /**
     * FULL appears only as a Reaction result. Any action code act does not match, including IDLE
     * and CALL, gets the CALL reply.
     */
    public static final int IDLE = 0, FEED = 1, CLEAN = 2, STROKE = 3, PLAY = 4,
            REST = 5, GREET = 6, FULL = 7, CALL = 8;
    public static final long HOUR = 60L * 60L * 1000L;
    public static final String[] SPECIES = {
            "波利", "瘋兔", "小雞", "群葉貓", "沙漠幼狼",
            "畢帝特飛龍", "大腳熊", "樹精", "果樹龜", "鍬形蟲"
    };

    /**
     * baseSteps is the step count at creation, clamped to 0; milestones are measured from it.
     */
    public long baseSteps;
    /**
     * highestSteps is the peak step count seen, so a lower later reading grants nothing.
     */
    public long highestSteps;
    public long lastCareAt;
    /**
     * foodMilestones and toyMilestones are the 500-step and 1000-step milestones already paid out.
     */
    public long foodMilestones;
    public long toyMilestones;
    /**
     * species -1 means no pet is adopted yet; act refuses and settleTime skips the stat changes.
     */
    public int species = -1, fullness = 65, mood = 70, cleanliness = 80, energy = 80;
    /**
     * toys is a bit set: bit value 2 marks the second toy as unlocked, and it starts at 1.
     */
    public int affection, room, toys = 1, activeToy;
    public long materials, food = 3;
    public String name = "";
    public boolean sleeping;
    public long lastBondAt, interactionCount;
    public PetModel(long currentSteps, long now) {
        baseSteps = highestSteps = Math.max(0, currentSteps); lastCareAt = now;
    }

    public PetModel copy() {
        // The constructor sets highestSteps equal to baseSteps; the real value is copied over
        // below.
        PetModel c = new PetModel(baseSteps, lastCareAt);
        c.species = species; c.fullness = fullness; c.mood = mood;
        c.cleanliness = cleanliness; c.energy = energy; c.affection = affection;
        c.room = room; c.toys = toys; c.activeToy = activeToy; c.food = food;
        c.materials = materials; c.highestSteps = highestSteps;
        c.foodMilestones = foodMilestones; c.toyMilestones = toyMilestones;
        c.lastBondAt = lastBondAt; c.interactionCount = interactionCount;
        c.name = name; c.sleeping = sleeping;
        return c;
    }

    public void settleSteps(long currentSteps) {
        // A negative reading counts as 0, and any reading below the peak changes nothing.
        highestSteps = Math.max(highestSteps, Math.max(0, currentSteps));
        // For example, base 1000 and highest 3600 give 5 food milestones and 2 toy milestones; if
        // 3 food milestones were already paid, 2 food are added.
        long food = (highestSteps - baseSteps) / 500, toy = (highestSteps - baseSteps) / 1000;
        if (food > foodMilestones) { this.food += food - foodMilestones; foodMilestones = food; }
        if (toy > toyMilestones) {
            long delta = toy - toyMilestones; materials += delta;
            // Materials accrue even before adoption, but affection gains only once a species is
            // set, capped at 10 000.
            if (species >= 0) affection = (int) Math.min(10_000, affection + delta);
            toyMilestones = toy;
        }
    }

    public void settleTime(long now) {
        // A clock that stands still or goes backwards changes nothing.
        if (now <= lastCareAt) return;
        long hours = (now - lastCareAt) / HOUR; if (hours == 0) return;
        // Only whole hours are consumed, so after 2.5 hours lastCareAt moves 2 hours and the
        // remaining 30 minutes count next time. Time also advances before the species check, so
        // time spent before adoption is never decayed later.
        lastCareAt += hours * HOUR;
        long capped = Math.min(168, hours);
        // 依經過的整數小時衰減狀態（最多計 168 小時）。
        if (species < 0) return;
        // Ten hours take fullness down by 20 (floor 20), cleanliness and mood down by 10 (floors
        // 25 and 30), and raise energy by 20, or by 80 while sleeping, capped at 100.
        fullness = (int) Math.max(20, fullness - capped * 2);
        cleanliness = (int) Math.max(25, cleanliness - capped);
        mood = (int) Math.max(30, mood - capped);
        energy = (int) Math.min(100, energy + capped * (sleeping ? 8 : 2));
    }

    public boolean adopt(int species, String requestedName) {
        // A pet can be adopted only once; a second call or an out-of-range species returns false.
        if (this.species >= 0 || species < 0 || species >= SPECIES.length) return false;
        this.species = species;
        name = requestedName == null || requestedName.trim().isEmpty()
                ? SPECIES[species] : limitName(requestedName);
        return true;
    }
    public static String limitName(String value) {
        // Control characters are removed, and the name is cut to 12 code points with
        // offsetByCodePoints so surrogate pairs are never split. A name made only of control
        // characters ends up empty, and act then falls back to the species name.
        String safe = value.replaceAll("[\\p{Cntrl}]", "").trim();
        return safe.substring(0, safe.offsetByCodePoints(
                0, Math.min(12, safe.codePointCount(0, safe.length()))));
    }
    /**
     * Affection 0 to 19 gives level 1, and 20 gives level 2.
     */
    public int level() { return affection / 20 + 1; }
    public String bondLabel() {
        return affection >= 100 ? "形影不離" : affection >= 60 ? "親密夥伴"
                : affection >= 20 ? "漸漸熟悉" : "初次相遇";
    }

    private void bond(long now, int points) {
        // Affection from interactions is granted at most once every 180 000 ms; a lastBondAt of 0
        // means no bond has been granted yet.
        if (lastBondAt == 0 || now - lastBondAt >= 180_000) {
            affection = Math.min(10_000, affection + points); lastBondAt = now;
        }
    }

    public Reaction act(int action, long now) {
        // Time is settled first, so decay applies before this action's effects.
        settleTime(now);
        if (species < 0) return new Reaction(IDLE, "先領養一位冒險夥伴吧。", false);
        // The count rises even for refused actions (full, no food, tired), which also moves the
        // stroke message rotation.
        interactionCount++; String n = name.isEmpty() ? SPECIES[species] : name;
        if (action == FEED) {
            // Fullness is checked before stock, so a full pet never uses up food.
            if (fullness >= 92) return new Reaction(FULL, n + "聞了聞食物，輕輕搖頭：已經吃飽啦！", false);
            if (food <= 0) return new Reaction(CALL, n + "望著食盆：一起散步帶點心回來吧。", false);
            food--; fullness = Math.min(100, fullness + 28); mood = Math.min(100, mood + 7);
            sleeping = false; bond(now, 3);
            String r = species == 1 ? n + "靠近食盆，小口咀嚼，耳朵開心地動了動。"
                    : species == 2 ? n + "跑到食盆前，一口一口啄著點心。"
                    : species == 0 ? n + "蹭到食盆前，咕嚕咕嚕地享用點心。"
                    : n + "靠近食盆，開心地享用點心。";
            // Only a successful feed reports consumed = true.
            return new Reaction(FEED, r, true);
        }
        if (action == CLEAN) {
            cleanliness = Math.min(100, cleanliness + 30); mood = Math.min(100, mood + 6);
            sleeping = false; bond(now, 2);
            return new Reaction(CLEAN, n + "先縮了一下，接著甩甩身上的泡泡：好舒服！", false);
        }
        if (action == STROKE) {
            mood = Math.min(100, mood + 8); sleeping = false; bond(now, 2);
            String[] lines = {
                    n + "靠過來蹭蹭你的手，冒出了小愛心。",
                    n + "轉向你，開心地搖晃身體。",
                    n + "舒服地待在你的手邊，捨不得離開。"
            };
            // Messages rotate with the count; a count of 4 picks index 1.
            return new Reaction(STROKE, lines[(int) (interactionCount % lines.length)], false);
        }
        if (action == PLAY) {
            // Below 18 energy play is refused; otherwise it costs 12 energy, floored at 0.
            if (energy < 18) return new Reaction(REST, n + "打了個呵欠：先陪我休息一下吧。", false);
            energy = Math.max(0, energy - 12); mood = Math.min(100, mood + 14);
            sleeping = false; bond(now, 3);
            return new Reaction(PLAY, n + "盯住小球、追上去，跳起來把球碰了回來！", false);
        }
        if (action == REST) {
            // REST toggles sleep: falling asleep adds 5 energy, and waking returns a GREET
            // reaction.
            sleeping = !sleeping;
            if (sleeping) { energy = Math.min(100, energy + 5);
                return new Reaction(REST, n + "在墊子上安頓下來，安心地打起瞌睡。", false); }
            return new Reaction(GREET, n + "伸了個懶腰，準備再陪你冒險。", false);
        }
        if (action == GREET) return new Reaction(GREET, n + (affection >= 20
                ? "認出你了！開心地跳過來迎接。" : "看見你回來，探頭打招呼。"), false);
        return new Reaction(CALL, n + "聽見你的呼喚，朝你靠近。", false);
    }

    public boolean setRoom(int room) {
        // Room 0 is always allowed, room 1 needs 20 affection and room 2 needs 60.
        if (room < 0 || room > 2 || (room == 1 && affection < 20)
                || (room == 2 && affection < 60)) return false;
        this.room = room; return true;
    }

    public boolean selectToy(int toy) {
        if (toy < 0 || toy > 1) return false;
        // Toy 0 is always selectable. Toy 1 first checks the unlock bit, so materials are charged
        // only on the first selection.
        if (toy == 1 && (toys & 2) == 0) {
            if (materials < 3) return false;
            materials -= 3; toys |= 2;   // 第二個玩具以 3 個材料兌換一次。
        }
        activeToy = toy; return true;
    }

    public String need() {
        // Needs are checked in priority order: sleeping, then hunger, low energy and dirtiness,
        // then a line based on affection.
        if (sleeping) return "正在安心休息";
        if (fullness < 45) return "有點餓，想吃點心";
        if (energy < 25) return "玩累了，想休息";
        if (cleanliness < 45) return "身上有點髒，想洗澡";
        return affection >= 20 ? "正等著你一起玩" : "正在熟悉新家";
    }

    /**
     * Immutable result of act. consumed is true only when feeding used up a food item.
     */
    public static final class Reaction {
        public final int action; public final String message; public final boolean consumed;
        Reaction(int action, String message, boolean consumed) {
            this.action = action; this.message = message; this.consumed = consumed;
        }
    }
}

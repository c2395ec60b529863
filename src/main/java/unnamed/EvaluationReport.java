package unnamed;

/**
 * Scores a finished game. Each category fills levels[category] and adds to score. updateBest
 * records in level which category scored weakest, and in bestIndex how far into its band it got.
 */
public final class EvaluationReport
{
    public byte type;
    public int score;
    public int grade;
    public int bestIndex;
    public int threshold;
    public byte level;
    public byte[] levels;
    public String[][] descriptions;
    /**
     * levels[category] indexes straight into descriptions[category]. Each description array is
     * sized to that category's highest level: 7 for categories 0, 1 and 4, 5 for category 2, and 6
     * for categories 3, 5 and 6. Adding a level without adding a string here throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String describe(final int category) {
        return this.descriptions[category][this.levels[category]];
    }
    /**
     * The result is (value - min) * (outMax - outMin + 1) / (max - min + 1) + outMin, using integer
     * division. For example, interpolate(950, 900, 998, 85, 90) is 50 * 6 / 99 + 85 = 3 + 85 = 88.
     */
    public final int interpolate(final int value, final int min, final int max, final int outMin, final int outMax) {
        return (value - min) * (outMax - outMin + 1) / (max - min + 1) + outMin;
    }
    /**
     * Maps value onto the band width times 1000, using integer division. For example, scale(300,
     * 200, 499) is 100 * 1000 / 300 = 333.
     */
    public final int scale(final int value, final int min, final int max) {
        return (value - min) * 1000 / (max - min + 1);
    }
    // Keeps the weakest category: a lower threshold wins, on equal thresholds the lower index wins.
    public final void updateBest(final int value, final int index, final byte newLevel) {
        if (value < this.threshold) {
            this.threshold = value;
            if (value == 1000) {
                this.level = 8;
            }
            else {
                this.level = newLevel;
                this.bestIndex = index;
            }
        }
        else if (value < 1000 && value == this.threshold && index < this.bestIndex) {
            this.level = newLevel;
            this.bestIndex = index;
        }
    }
    /**
     * Shared scoring for categories 0 and 1. Bands are checked from the top down, so the first
     * match wins. index stays 0 in the upper bands and is set by scale only in the lowest three.
     * The value 0 adds nothing to score.
     */
    public final void applyScore(final int value, final int category) {
        int threshold;
        int index = 0;
        if (value >= 999) {
            threshold = 2000;
            this.levels[category] = 6;
            this.score += 100;
        }
        else if (value >= 900) {
            threshold = 2000;
            this.levels[category] = 5;
            this.score += this.interpolate(value, 900, 998, 85, 90);
        }
        else if (value >= 700) {
            threshold = 1000;
            this.levels[category] = 4;
            this.score += this.interpolate(value, 700, 899, 80, 84);
        }
        else if (value >= 500) {
            threshold = 1000;
            this.levels[category] = 3;
            this.score += this.interpolate(value, 500, 699, 60, 79);
        }
        else if (value >= 200) {
            threshold = 750;
            this.levels[category] = 2;
            index = this.scale(value, 200, 499);
            this.score += this.interpolate(value, 200, 499, 30, 59);
        }
        else if (value >= 100) {
            threshold = 500;
            this.levels[category] = 1;
            index = this.scale(value, 100, 199);
            this.score += this.interpolate(value, 100, 199, 1, 29);
        }
        else {
            threshold = 250;
            this.levels[category] = 0;
            index = this.scale(value, 0, 99);
        }
        // The category number is passed as newLevel, so level records which category was weakest,
        // not its level.
        this.updateBest(threshold, index, (byte)category);
    }
    public final void evaluateCategory0() {
        int agriculture = 0;
        // General slots 1 to 36 are summed and divided by 36. Slot 0 is never read.
        for (byte g = 1; g < 37; ++g) {
            agriculture += GameData.cities[g].agriculture;
        }
        agriculture /= 36;
        this.applyScore(agriculture, 0);
    }
    public final void evaluateCategory1() {
        int commerce = 0;
        for (byte g = 1; g < 37; ++g) {
            commerce += GameData.cities[g].commerce;
        }
        commerce /= 36;
        this.applyScore(commerce, 1);
    }
    public final void evaluateCategory2() {
        // This repeats the pattern of applyScore with its own bands and only five levels, which
        // matches the five-entry description array for category 2.
        int thought = 0;
        int index = 0;
        int threshold = 0;
        for (byte g = 1; g < 37; ++g) {
            thought += GameData.cities[g].disasterPrevention;
        }
        thought /= 36;
        if (thought >= 99) {
            threshold = 2000;
            this.levels[2] = 4;
            this.score += 30;
        }
        else if (thought >= 90) {
            threshold = 1000;
            this.levels[2] = 3;
            this.score += this.interpolate(thought, 90, 98, 10, 20);
        }
        else if (thought >= 70) {
            threshold = 1000;
            this.levels[2] = 2;
            this.score += this.interpolate(thought, 70, 89, 5, 9);
        }
        else if (thought >= 50) {
            threshold = 667;
            this.levels[2] = 1;
            index = this.scale(thought, 50, 69);
            this.score += this.interpolate(thought, 50, 69, 1, 4);
        }
        else {
            threshold = 333;
            this.levels[2] = 0;
            index = this.scale(thought, 0, 49);
        }
        this.updateBest(threshold, index, (byte)2);
    }
    public final void evaluateCategory3() {
        int pop = 0;
        int index = 0;
        int threshold = 0;
        for (byte g = 1; g < 37; ++g) {
            pop += GameData.cities[g].population;
        }
        pop /= 36;
        // Population is averaged over the same 36 slots. Only the top band adds a flat 100.
        if (pop >= 990000) {
            threshold = 2000;
            this.levels[3] = 5;
            this.score += 100;
        }
        else if (pop >= 500000) {
            threshold = 2000;
            this.levels[3] = 4;
            this.score += this.interpolate(pop, 500000, 989999, 80, 90);
        }
        else if (pop >= 200000) {
            threshold = 1000;
            this.levels[3] = 3;
            this.score += this.interpolate(pop, 200000, 499999, 70, 79);
        }
        else if (pop >= 100000) {
            threshold = 1000;
            this.levels[3] = 2;
            this.score += this.interpolate(pop, 100000, 199999, 50, 69);
        }
        else if (pop >= 50000) {
            threshold = 667;
            this.levels[3] = 1;
            index = this.scale(pop, 50000, 99999);
            this.score += this.interpolate(pop, 50000, 99999, 1, 49);
        }
        else {
            threshold = 333;
            this.levels[3] = 0;
            index = this.scale(pop, 0, 49999);
        }
        this.updateBest(threshold, index, (byte)3);
    }
    /**
     * The values stored in levels[5] cover 0 to 5, which matches the six-entry array in
     * descriptions[5].
     */
    public final void evaluateCategory5() {
        int absDist = 0;
        int index = 0;
        int threshold = 0;
        for (byte g = 1; g < 37; ++g) {
            absDist += GameData.cities[g].rule;
        }
        absDist /= 36;
        if (absDist >= 99) {
            threshold = 2000;
            this.levels[5] = 5;
            this.score += 70;
        }
        else if (absDist >= 90) {
            threshold = 2000;
            this.levels[5] = 4;
            this.score += this.interpolate(absDist, 90, 98, 40, 60);
        }
        else if (absDist >= 80) {
            threshold = 1000;
            this.levels[5] = 3;
            this.score += this.interpolate(absDist, 80, 89, 30, 39);
        }
        else if (absDist >= 60) {
            threshold = 1000;
            this.levels[5] = 2;
            this.score += this.interpolate(absDist, 60, 79, 10, 29);
        }
        else if (absDist >= 30) {
            threshold = 667;
            this.levels[5] = 1;
            index = this.scale(absDist, 30, 59);
            this.score += this.interpolate(absDist, 30, 59, 1, 9);
        }
        else {
            threshold = 333;
            this.levels[5] = 0;
            index = this.scale(absDist, 0, 29);
        }
        this.updateBest(threshold, index, (byte)5);
    }
    /**
     * totalSoldiers is reused. After averaging it holds the band threshold that is passed to
     * updateBest, not a soldier count.
     */
    public final void evaluateCategory6() {
        int totalSoldiers = 0;
        int index = 0;
        int troops = 0;
        // Only general slots 1 to 35 are read, and unit slot 0 is skipped for each general. The
        // sum is divided by 222.
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                totalSoldiers += GameData.cities[g1].generals[g2].troops;
            }
        }
        troops = totalSoldiers / 222;
        if (troops >= 1000) {
            totalSoldiers = 2000;
            this.levels[6] = 5;
            this.score += 100;
        }
        else if (troops >= 900) {
            totalSoldiers = 2000;
            this.levels[6] = 4;
            this.score += this.interpolate(troops, 900, 999, 60, 80);
        }
        else if (troops >= 800) {
            totalSoldiers = 1000;
            this.levels[6] = 3;
            this.score += this.interpolate(troops, 800, 899, 50, 59);
        }
        else if (troops >= 700) {
            totalSoldiers = 1000;
            this.levels[6] = 2;
            this.score += this.interpolate(troops, 700, 799, 20, 49);
        }
        else if (troops >= 500) {
            totalSoldiers = 667;
            this.levels[6] = 1;
            index = this.scale(troops, 500, 699);
            this.score += this.interpolate(troops, 500, 699, 1, 19);
        }
        else {
            totalSoldiers = 333;
            this.levels[6] = 0;
            index = this.scale(troops, 0, 499);
        }
        this.updateBest(totalSoldiers, index, (byte)6);
    }
    /**
     * The sum starts at -100 and is divided by 221, not 222. totalLoyalty is later reused for the
     * band threshold.
     */
    public final void evaluateCategory4() {
        int totalLoyalty = -100;
        int index = 0;
        int loyalty = 0;
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                totalLoyalty += GameData.cities[g1].generals[g2].loyalty;
            }
        }
        loyalty = totalLoyalty / 221;
        if (loyalty >= 99) {
            totalLoyalty = 2000;
            this.levels[4] = 6;
            this.score += 100;
        }
        else if (loyalty >= 95) {
            totalLoyalty = 2000;
            this.levels[4] = 5;
            this.score += this.interpolate(loyalty, 95, 98, 50, 70);
        }
        else if (loyalty >= 90) {
            totalLoyalty = 1000;
            this.levels[4] = 4;
            this.score += this.interpolate(loyalty, 90, 94, 30, 49);
        }
        else if (loyalty >= 80) {
            totalLoyalty = 1000;
            this.levels[4] = 3;
            this.score += this.interpolate(loyalty, 80, 899, 29, 29);
        }
        else if (loyalty >= 60) {
            totalLoyalty = 750;
            this.levels[4] = 2;
            index = this.scale(loyalty, 60, 79);
            this.score += this.interpolate(loyalty, 60, 79, 10, 19);
        }
        else if (loyalty >= 36) {
            totalLoyalty = 500;
            this.levels[4] = 1;
            index = this.scale(loyalty, 36, 59);
            this.score += this.interpolate(loyalty, 36, 59, 1, 9);
        }
        else {
            totalLoyalty = 250;
            this.levels[4] = 0;
            index = this.scale(loyalty, 0, 35);
        }
        this.updateBest(totalLoyalty, index, (byte)4);
    }
    /**
     * This adds score only and never calls updateBest. It must run after every evaluateCategory
     * call, because it reads level.
     */
    public final void applyGrainBonus() {
        int totalGrain = 0;
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                totalGrain += GameData.cities[g1].generals[g2].rankPoints;
            }
        }
        totalGrain /= 222;
        if (totalGrain >= 30000) {
            this.score += 100;
        }
        else if (totalGrain >= 20000) {
            this.score += this.interpolate(totalGrain, 20000, 29999, 50, 70);
        }
        else if (totalGrain >= 15000) {
            this.score += this.interpolate(totalGrain, 15000, 19999, 30, 49);
        }
        else if (totalGrain >= 10000) {
            this.score += this.interpolate(totalGrain, 10000, 14999, 29, 29);
        }
        else if (totalGrain >= 7000) {
            this.score += this.interpolate(totalGrain, 7000, 9999, 1, 19);
        }
        // When level is still 9, no category fell below the 2000 bands. Grain under 20000 then
        // demotes level to 8 and lowers threshold to 1000, just as updateBest does for a threshold
        // of 1000.
        if (this.level == 9 && totalGrain < 20000) {
            this.level = 8;
            this.threshold = 1000;
        }
    }
    /**
     * skip holds the sum of morale values under 90. avgMorale starts at 222 and counts down once
     * per excluded unit, so it ends as the divisor for the included units. With none included,
     * skip stays 0.
     */
    public final void applyMoraleBonus() {
        int skip = 0;
        int avgMorale = 222;
        // Units with morale of 90 or more are left out of the average.
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                final byte morale = GameData.cities[g1].generals[g2].health;
                if (morale < 90) {
                    skip += morale;
                }
                else {
                    --avgMorale;
                }
            }
        }
        if (avgMorale != 0) {
            skip /= avgMorale;
        }
        // Values 88 and 87 get fixed points between the 89-and-up band and the 86 band. Values 85
        // and below fall through to the ranges further down.
        if (skip >= 89) {
            this.score += 100;
        }
        else if (skip == 88) {
            this.score += 80;
        }
        else if (skip == 87) {
            this.score += 60;
        }
        else if (skip >= 86) {
            this.score += 50;
        }
        else if (skip >= 80) {
            this.score += this.interpolate(skip, 80, 84, 20, 40);
        }
        else if (skip >= 70) {
            this.score += this.interpolate(skip, 70, 79, 1, 19);
        }
        // Same demotion as in applyGrainBonus, with the morale cutoff at 80.
        if (this.level == 9 && skip < 80) {
            this.level = 8;
            this.threshold = 1000;
        }
    }
    public final void applyEventBonus() {
        int totalScore = 0;
        int generalAtUnit = 0;
        // For event types 4, 6 and 7 the counter starts at 1, so only the first two units of type
        // 14 score instead of the first three.
        if (this.type == 4 || this.type == 6 || this.type == 7) {
            ++generalAtUnit;
        }
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                // A unit can score under both unitType and specialType, because the two switch
                // statements are independent.
                switch (GameData.cities[g1].generals[g2].weapon) {
                    case 5: {
                        totalScore += 100;
                        break;
                    }
                    case 6: {
                        totalScore += 100;
                        break;
                    }
                    case 7: {
                        totalScore += 100;
                        break;
                    }
                    case 14: {
                        if (++generalAtUnit <= 3) {
                            totalScore += 100;
                            break;
                        }
                        break;
                    }
                    case 15: {
                        totalScore += 45;
                        break;
                    }
                    case 22: {
                        totalScore += 55;
                        break;
                    }
                    case 23: {
                        totalScore += 45;
                        break;
                    }
                }
                switch (GameData.cities[g1].generals[g2].armor) {
                    case 30: {
                        totalScore += 55;
                        break;
                    }
                    case 31: {
                        totalScore += 100;
                        break;
                    }
                }
            }
        }
        // The raw total is scaled by 100 / 800 using integer division. For example, a total of 800
        // adds 100, and a total of 45 adds 5.
        this.score += totalScore * 100 / 800;
    }
    /**
     * Every category must run before the grain and morale bonuses, because those bonuses test
     * whether level is still 9. The order of the category calls matters only for tie-breaking in
     * updateBest, where a lower index is kept.
     */
    public final void computeTotal() {
        this.evaluateCategory0();
        this.evaluateCategory1();
        this.evaluateCategory2();
        this.evaluateCategory3();
        this.evaluateCategory5();
        this.evaluateCategory6();
        this.evaluateCategory4();
        this.applyGrainBonus();
        this.applyMoraleBonus();
        this.applyEventBonus();
        // grade is taken before the side multiplier, so only score is raised for sides 2 and 3.
        this.grade = this.score / 10;
        if (GameData.mode == 2) {
            this.score = this.score * 3 / 2;
        }
        else if (GameData.mode == 3) {
            this.score *= 3;
        }
    }
    
    /**
     * score starts at 100. level starts at 9 and threshold at 2000 so that the first call to
     * updateBest with a threshold below 2000 replaces them. levels holds one entry per category, 0
     * to 6.
     */
    public EvaluationReport(final byte eventType) {
        this.type = eventType;
        this.score = 100;
        this.level = 9;
        this.threshold = 2000;
        this.levels = new byte[7];
        this.descriptions = new String[7][];
        String[] d0 = new String[7];
        d0[0] = "极度贫瘠的土地, 根本无法生产出粮食,饿殍遍野,百姓苦不堪言";
        d0[1] = "土地资源非常匮乏,粮食收成非常低下,各地百姓饿死现象时有发生,无法继续生活下去";
        d0[2] = "农业发展较为落后,粮食产量仍无法满足百姓的生活,各地田里,地里一片菜色";
        d0[3] = "随着农业地逐步发展,粮食产量基本达到了百姓生活地需求";
        d0[4] = "随着土地地不断开发,粮食产量已较为富裕,百姓吃饭问题已完全解决了";
        d0[5] = "新的农业工具地不断出现,在土地作业中的逐渐普及,各地粮食已极为充裕";
        d0[6] = "农业发展空前,粮食年年丰产,人民衣食无忧";
        this.descriptions[0] = d0;
        String[] d2 = new String[7];
        d2[0] = "极度落后的商业,人们最基本的物品交换都无法进行.国家贫苦不堪";
        d2[1] = "商业资源非常贫乏,人们无法得到最基本的生活用品,生活非常艰辛";
        d2[2] = "商业发展仍较为落后,商务活动较少, 百姓生活水平非常低下";
        d2[3] = "随着商业地逐步发展,商务活动基本达到了百姓生活地需求";
        d2[4] = "随着官府的不断重视,商业发展已较为发达,国家经济状况有了很大改善";
        d2[5] = "与外国的经济往来,使得国家商务发展极度发达,百姓生活在了一个富裕的国家中";
        d2[6] = "国家的经济发展举世罕见, 新的领域的经济往来不断增强本国的经济实力";
        this.descriptions[1] = d2;
        String[] d3 = new String[5];
        d3[0] = "瘟疫,蝗虫,旱涝,各种灾害遍地,民不聊生";
        d3[1] = "瘟疫等这种灾害仍时有发生,百姓灾难深重";
        d3[2] = "由于新国家官府的一定重视,灾害在一定程度上得到了遏制";
        d3[3] = "经过官府的不断努力,灾害防御措施逐渐实施,百姓基本远离了灾害痛苦";
        d3[4] = "大坝建成,各种治理灾害措施井然有序,百姓再无灾害之忧";
        this.descriptions[2] = d3;
        String[] d4 = new String[6];
        d4[0] = "经过多年的战争,各地一片荒芜,各城市人丁稀少,百里难见一人";
        d4[1] = "战后恢复仍没有足够的进行,各城市劳动力资源仍稍显不足";
        d4[2] = "战争的硝烟逐渐远去,各城市人口资源已完全满足了劳动的需求";
        d4[3] = "国家开始重视了城市的建设,城市规模发展稳定,大型城市逐步兴起";
        d4[4] = "经过国家多方面努力,城市向都市化发展开始,各城市欣欣向荣";
        d4[5] = "各地发展平衡,都市化发展完成,国家发展空前,百姓安居乐业";
        this.descriptions[3] = d4;
        String[] d5 = new String[7];
        d5[0] = "部下野心勃勃,叛变,反乱事件层出不穷,国家马上将被颠覆";
        d5[1] = "属下人心浮动,流言四起,某些武将的叛乱似乎已在眼前";
        d5[2] = "大多武将忠于君主,但奸臣当道,叛变的种子仍远未消失";
        d5[3] = "君主赏罚分明,恩威并施,下属武将对国家较为忠诚";
        d5[4] = "君主善于御人之道, 武将们对君主, 国家忠心耿耿";
        d5[5] = "以恩义著称的新君主,得到了属下誓死效忠,各武将绝无二心";
        d5[6] = "经过多年的同生共死,臣僚们用鲜血来发誓,子子孙孙誓死效忠君主";
        this.descriptions[4] = d5;
        String[] d6 = new String[6];
        d6[0] = "新国家的所作所为,百姓深恶痛疾,各地烽烟四起,起义遍地,无法控制";
        d6[1] = "新国家并没有实施仁政,百姓对新国家非常不满, 起义的种子四处萌发";
        d6[2] = "新国家的仁政思想逐渐传播,逐渐使得百姓对新的国家基本上认可了";
        d6[3] = "君主一向以仁政而闻名,国家建立以来,得到了各地百姓的支持和欢迎";
        d6[4] = "君主贤名远播,管理国家政策得当,施以百姓的仁政深入人心";
        d6[5] = "全国百姓坚决拥护新的国家,君主已成为大众的偶像,和精神砥柱";
        this.descriptions[5] = d6;
        String[] d7 = new String[6];
        d7[0] = "多年战争造成国家兵甲极度不足,远远无法抵御外敌侵略,随时有灭国危险";
        d7[1] = "战后兵甲仍然不足,无法抵御匈奴等外敌的大规模进攻,国家岌岌可危";
        d7[2] = "匈奴,外族虎视耽耽,全部兵丁已派往前线,与强大的敌人达成微弱的军事平衡";
        d7[3] = "在战争积累了足够军事经验,国家军事实力稳定,在随后的战争中数次战败外侵略者";
        d7[4] = "武器,阵法的更新,将领的培养,使得军事实力强大,征服了许多周围的小国家";
        d7[5] = "军事实力空前,对周边国家形成了强大的震慑作用.各国纷纷遣使进贡,或从属.强大的帝国已经产生";
        this.descriptions[6] = d7;
    }
}

/*
 * Turns the end-of-game state in GameData into a single score, a grade and a weakest area for one
 * faction. Each evaluateCategory method averages one figure across cities or generals, picks a
 * band, writes that band's index into levels, adds the band's points to score, and reports a
 * threshold and progress to updateWeakest. The three bonus methods then add points from rank
 * points, health and equipment, and the first two may change weakestCategory. computeTotal fixes
 * this order and derives grade. describe looks up the text for a category's current level in
 * descriptions.
 */
package unnamed;

/**
 * Scores a finished game. Each category fills levels[category] and adds to score. updateWeakest
 * records the weakest category in weakestCategory, and in weakestProgress how far into its band.
 */
public final class EvaluationReport
{
    /**
     * Read only by applyEquipmentBonus, where faction 4, 6 or 7 lowers how many type-14 weapons
     * earn points.
     */
    public byte factionId;
    /**
     * Running total that every category and bonus adds to; computeTotal may multiply it by the
     * game mode once grade has been taken from it.
     */
    public int score;
    /**
     * Set only in computeTotal, as score divided by 10 before the mode multiplier, so a score of
     * 742 gives grade 74 in every mode.
     */
    public int grade;
    /**
     * Position from 0 to 999 within the weakest category's band; it is written only when that
     * category's threshold is below 1000.
     */
    public int weakestProgress;
    /**
     * Threshold of the weakest category found so far; lower means weaker, with 2000 for the top
     * bands and 250 for the lowest bands of some categories.
     */
    public int threshold;
    /**
     * Holds a category index from 0 to 6 while a sub-1000 threshold is recorded, 8 once the lowest
     * threshold seen is 1000, and 9 if nothing has fallen below 2000.
     */
    public byte weakestCategory;
    /**
     * Indexed by category; each evaluateCategory method writes its own slot, and describe reads
     * it.
     */
    public byte[] levels;
    public String[][] descriptions;
    /**
     * Shows level 0's text for a category whose evaluateCategory has not run yet, because the
     * levels array starts zeroed.
     */
    public final String describe(final int category) {
        return this.descriptions[category][this.levels[category]];
    }
    /**
     * The result is (value - min) * (outMax - outMin + 1) / (max - min + 1) + outMin, using integer
     * division. For example, interpolate(950, 900, 998, 85, 90) is 50 * 6 / 99 + 85 = 3 + 85 = 88.
     */
    public final int interpolate(final int value, final int min, final int max, final int outMin, final int outMax) {
        // At value == min the result is outMin, and at value == max it reaches outMax; for example
        // interpolate(998, 900, 998, 85, 90) is 98 * 6 / 99 + 85 = 5 + 85 = 90.
        return (value - min) * (outMax - outMin + 1) / (max - min + 1) + outMin;
    }
    /**
     * Maps value onto the band width times 1000, using integer division. For example, scale(300,
     * 200, 499) is 100 * 1000 / 300 = 333.
     */
    public final int scale(final int value, final int min, final int max) {
        // For a value inside [min, max] the result lies between 0 and 999; for example scale(99,
        // 0, 99) is 99000 / 100 = 990.
        return (value - min) * 1000 / (max - min + 1);
    }
    // Keeps the weakest category: a lower threshold wins, on equal thresholds the lower progress wins.
    public final void updateWeakest(final int threshold, final int progress, final byte category) {
        // A strictly lower threshold replaces the current one whatever the progress values are.
        if (threshold < this.threshold) {
            this.threshold = threshold;
            // Every category whose threshold is 1000 is reported as the shared value 8 instead of
            // its own index, and weakestProgress is left as it was.
            if (threshold == 1000) {
                this.weakestCategory = 8;
            }
            else {
                this.weakestCategory = category;
                this.weakestProgress = progress;
            }
        }
        else if (threshold < 1000 && threshold == this.threshold && progress < this.weakestProgress) {
            this.weakestCategory = category;
            this.weakestProgress = progress;
        }
    }
    /**
     * Shared scoring for categories 0 and 1. Bands are checked from the top down, so the first
     * match wins. progress stays 0 in the upper bands and is set by scale only in the lowest three.
     * The value 0 adds nothing to score.
     */
    public final void applyScore(final int value, final int category) {
        int threshold;
        // The upper bands leave progress at 0, but their thresholds are 1000 or more, so
        // updateWeakest does not store that 0.
        int progress = 0;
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
            // For value 350, progress is 150 * 1000 / 300 = 500 and the score adds 150 * 30 / 300
            // + 30 = 45.
            threshold = 750;
            this.levels[category] = 2;
            progress = this.scale(value, 200, 499);
            this.score += this.interpolate(value, 200, 499, 30, 59);
        }
        else if (value >= 100) {
            threshold = 500;
            this.levels[category] = 1;
            progress = this.scale(value, 100, 199);
            this.score += this.interpolate(value, 100, 199, 1, 29);
        }
        else {
            // The lowest band adds no score; progress still records the position, so a value of 50
            // gives 50 * 1000 / 100 = 500.
            threshold = 250;
            this.levels[category] = 0;
            progress = this.scale(value, 0, 99);
        }
        this.updateWeakest(threshold, progress, (byte)category);
    }
    public final void evaluateCategory0() {
        int agriculture = 0;
        // Index 0 is skipped, so exactly cities 1 to 36 are summed, which matches the divisor of
        // 36 below.
        for (byte g = 1; g < 37; ++g) {
            agriculture += GameData.cities[g].agriculture;
        }
        // Integer division truncates, so an average of 899.9 counts as 899 and lands in the 700
        // band.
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
        int disasterProtection = 0;
        int progress = 0;
        int threshold = 0;
        for (byte g = 1; g < 37; ++g) {
            disasterProtection += GameData.cities[g].disasterPrevention;
        }
        disasterProtection /= 36;
        // This category tops out at level 4 with a flat 30 points, fewer than the 100 that
        // categories 0 and 1 can reach.
        if (disasterProtection >= 99) {
            threshold = 2000;
            this.levels[2] = 4;
            this.score += 30;
        }
        else if (disasterProtection >= 90) {
            threshold = 1000;
            this.levels[2] = 3;
            this.score += this.interpolate(disasterProtection, 90, 98, 10, 20);
        }
        else if (disasterProtection >= 70) {
            threshold = 1000;
            this.levels[2] = 2;
            this.score += this.interpolate(disasterProtection, 70, 89, 5, 9);
        }
        else if (disasterProtection >= 50) {
            // The lower bands here use thresholds 667 and 333 rather than applyScore's 750, 500
            // and 250, so a category 0 or 1 in its lowest band (250) outranks this one at level 0
            // (333) as the weakest.
            threshold = 667;
            this.levels[2] = 1;
            progress = this.scale(disasterProtection, 50, 69);
            this.score += this.interpolate(disasterProtection, 50, 69, 1, 4);
        }
        else {
            threshold = 333;
            this.levels[2] = 0;
            progress = this.scale(disasterProtection, 0, 49);
        }
        this.updateWeakest(threshold, progress, (byte)2);
    }
    public final void evaluateCategory3() {
        int pop = 0;
        int progress = 0;
        int threshold = 0;
        for (byte g = 1; g < 37; ++g) {
            pop += GameData.cities[g].population;
        }
        pop /= 36;
        // Population is averaged over the same 36 cities; for an average of 745000, the 500000
        // band adds 245000 * 11 / 490000 + 80 = 5 + 80 = 85.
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
            // Below 100000 the threshold drops under 1000, so this is where category 3 can become
            // weakestCategory with its own index.
            threshold = 667;
            this.levels[3] = 1;
            progress = this.scale(pop, 50000, 99999);
            this.score += this.interpolate(pop, 50000, 99999, 1, 49);
        }
        else {
            threshold = 333;
            this.levels[3] = 0;
            progress = this.scale(pop, 0, 49999);
        }
        this.updateWeakest(threshold, progress, (byte)3);
    }
    public final void evaluateCategory5() {
        int control = 0;
        int progress = 0;
        int threshold = 0;
        for (byte g = 1; g < 37; ++g) {
            control += GameData.cities[g].rule;
        }
        // The rule values of cities 1 to 36 are averaged; the top band at 99 gives a flat 70.
        control /= 36;
        if (control >= 99) {
            threshold = 2000;
            this.levels[5] = 5;
            this.score += 70;
        }
        else if (control >= 90) {
            threshold = 2000;
            this.levels[5] = 4;
            this.score += this.interpolate(control, 90, 98, 40, 60);
        }
        else if (control >= 80) {
            threshold = 1000;
            this.levels[5] = 3;
            this.score += this.interpolate(control, 80, 89, 30, 39);
        }
        else if (control >= 60) {
            threshold = 1000;
            this.levels[5] = 2;
            this.score += this.interpolate(control, 60, 79, 10, 29);
        }
        else if (control >= 30) {
            // From 30 to 59 the threshold is 667 and progress is set; for control 45, progress is
            // 15 * 1000 / 30 = 500 and the score adds 15 * 9 / 30 + 1 = 5.
            threshold = 667;
            this.levels[5] = 1;
            progress = this.scale(control, 30, 59);
            this.score += this.interpolate(control, 30, 59, 1, 9);
        }
        else {
            threshold = 333;
            this.levels[5] = 0;
            progress = this.scale(control, 0, 29);
        }
        this.updateWeakest(threshold, progress, (byte)5);
    }
    /**
     * totalSoldiers is reused. After averaging it holds the band threshold that is passed to
     * updateWeakest, not a soldier count.
     */
    public final void evaluateCategory6() {
        int totalSoldiers = 0;
        int progress = 0;
        int troops = 0;
        // Cities 1 to 35 and generals from slot 1 up to generalCount - 1 are summed, and the total
        // is divided by the fixed 222 rather than by the number of generals visited.
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                totalSoldiers += GameData.cities[g1].generals[g2].troops;
            }
        }
        // A total of 180000 gives troops 810, which lands in the 800 band and adds 10 * 10 / 100 +
        // 50 = 51.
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
            progress = this.scale(troops, 500, 699);
            this.score += this.interpolate(troops, 500, 699, 1, 19);
        }
        else {
            totalSoldiers = 333;
            this.levels[6] = 0;
            progress = this.scale(troops, 0, 499);
        }
        this.updateWeakest(totalSoldiers, progress, (byte)6);
    }
    public final void evaluateCategory4() {
        // The sum starts at -100 and is divided by 221, so a raw loyalty sum of 18000 yields 17900
        // / 221 = 80, which is level 3.
        int totalLoyalty = -100;
        int progress = 0;
        int loyalty = 0;
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                totalLoyalty += GameData.cities[g1].generals[g2].loyalty;
            }
        }
        loyalty = totalLoyalty / 221;
        if (loyalty >= 99) {
            // From here on totalLoyalty is reused as the band threshold passed to updateWeakest.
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
            // With outMin equal to outMax the factor is 1, and (loyalty - 80) / 820 is 0 for
            // loyalty 80 to 89, so this band adds a flat 29.
            this.score += this.interpolate(loyalty, 80, 899, 29, 29);
        }
        else if (loyalty >= 60) {
            // Below 80 the thresholds are 750, 500 and 250, the same as those in applyScore.
            totalLoyalty = 750;
            this.levels[4] = 2;
            progress = this.scale(loyalty, 60, 79);
            this.score += this.interpolate(loyalty, 60, 79, 10, 19);
        }
        else if (loyalty >= 36) {
            totalLoyalty = 500;
            this.levels[4] = 1;
            progress = this.scale(loyalty, 36, 59);
            this.score += this.interpolate(loyalty, 36, 59, 1, 9);
        }
        else {
            totalLoyalty = 250;
            this.levels[4] = 0;
            progress = this.scale(loyalty, 0, 35);
        }
        this.updateWeakest(totalLoyalty, progress, (byte)4);
    }
    /**
     * This adds score only and never calls updateWeakest. It must run after every evaluateCategory
     * call, because it reads weakestCategory.
     */
    public final void applyRankBonus() {
        int totalRankPoints = 0;
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                totalRankPoints += GameData.cities[g1].generals[g2].rankPoints;
            }
        }
        // The sum is averaged over the same fixed 222 as in evaluateCategory6.
        totalRankPoints /= 222;
        if (totalRankPoints >= 30000) {
            this.score += 100;
        }
        else if (totalRankPoints >= 20000) {
            this.score += this.interpolate(totalRankPoints, 20000, 29999, 50, 70);
        }
        else if (totalRankPoints >= 15000) {
            this.score += this.interpolate(totalRankPoints, 15000, 19999, 30, 49);
        }
        else if (totalRankPoints >= 10000) {
            // The factor here is also 1, and (points - 10000) / 5000 is 0 for points below 15000,
            // so this band adds a flat 29.
            this.score += this.interpolate(totalRankPoints, 10000, 14999, 29, 29);
        }
        else if (totalRankPoints >= 7000) {
            // An average below 7000 adds nothing.
            this.score += this.interpolate(totalRankPoints, 7000, 9999, 1, 19);
        }
        // When weakestCategory is still 9, no category fell below the 2000 bands. Rank points under
        // 20000 then demote it to 8 and lower threshold to 1000, as updateWeakest does for a threshold
        // of 1000.
        if (this.weakestCategory == 9 && totalRankPoints < 20000) {
            this.weakestCategory = 8;
            this.threshold = 1000;
        }
    }
    /**
     * averageHealth holds the sum of health values under 90. includedCount starts at 222 and counts
     * down once per excluded unit, so it ends as the divisor for the included units. With none
     * included, averageHealth stays 0.
     */
    public final void applyMoraleBonus() {
        int averageHealth = 0;
        int includedCount = 222;
        // Units with health of 90 or more are left out of the average.
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                final byte health = GameData.cities[g1].generals[g2].health;
                // A general at 90 or above adds nothing to the sum, so the average of the included
                // generals is at most 89.
                if (health < 90) {
                    averageHealth += health;
                }
                else {
                    --includedCount;
                }
            }
        }
        // includedCount reaches 0 only when 222 generals were excluded; skipping the division then
        // avoids dividing by zero.
        if (includedCount != 0) {
            averageHealth /= includedCount;
        }
        if (averageHealth >= 89) {
            this.score += 100;
        }
        else if (averageHealth == 88) {
            this.score += 80;
        }
        else if (averageHealth == 87) {
            this.score += 60;
        }
        else if (averageHealth >= 86) {
            this.score += 50;
        }
        else if (averageHealth >= 80) {
            // For an average of 82 this adds 2 * 21 / 5 + 20 = 8 + 20 = 28.
            this.score += this.interpolate(averageHealth, 80, 84, 20, 40);
        }
        else if (averageHealth >= 70) {
            // An average below 70 adds nothing.
            this.score += this.interpolate(averageHealth, 70, 79, 1, 19);
        }
        // Same demotion as in applyRankBonus, with the health cutoff at 80.
        if (this.weakestCategory == 9 && averageHealth < 80) {
            this.weakestCategory = 8;
            this.threshold = 1000;
        }
    }
    public final void applyEquipmentBonus() {
        // Weapon and armor points are summed here first and scaled down once at the end.
        int totalScore = 0;
        int weapon14Count = 0;
        // For factionId 4, 6 and 7 the counter starts at 1, so only the first two units of type
        // 14 score instead of the first three.
        if (this.factionId == 4 || this.factionId == 6 || this.factionId == 7) {
            ++weapon14Count;
        }
        for (byte g1 = 1; g1 < 36; ++g1) {
            for (byte g2 = 1; g2 < GameData.cities[g1].generalCount; ++g2) {
                // A general can score under both weapon and armor, because the two switch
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
                        // The increment comes before the test, so for other factions the counter
                        // goes 1, 2, 3 and scores, and the fourth type-14 weapon adds nothing.
                        if (++weapon14Count <= 3) {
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
        // Every 800 equipment points add 100 to score, and the division truncates; a total of 455
        // adds 45500 / 800 = 56.
        this.score += totalScore * 100 / 800;
    }
    /**
     * Every category must run before the rank and morale bonuses, because those bonuses test
     * whether weakestCategory is still 9. The order of the category calls matters only for ties in
     * updateWeakest, where a lower progress is kept.
     */
    public final void computeTotal() {
        this.evaluateCategory0();
        this.evaluateCategory1();
        this.evaluateCategory2();
        this.evaluateCategory3();
        this.evaluateCategory5();
        this.evaluateCategory6();
        this.evaluateCategory4();
        this.applyRankBonus();
        this.applyMoraleBonus();
        this.applyEquipmentBonus();
        // grade is taken before the mode multiplier, so it depends only on the unscaled score.
        this.grade = this.score / 10;
        if (GameData.mode == 2) {
            // Mode 2 multiplies by 1.5 with truncation, so 741 becomes 2223 / 2 = 1111; mode 3
            // triples it, and other modes leave the score unchanged.
            this.score = this.score * 3 / 2;
        }
        else if (GameData.mode == 3) {
            this.score *= 3;
        }
    }
    
    /**
     * score starts at 100. weakestCategory starts at 9 and threshold at 2000 so the first call to
     * updateWeakest with a threshold below 2000 replaces them. levels holds one entry per category, 0
     * to 6.
     */
    public EvaluationReport(final byte factionId) {
        this.factionId = factionId;
        this.score = 100;
        this.weakestCategory = 9;
        this.threshold = 2000;
        this.levels = new byte[7];
        // Each row has one text per reachable level, so its length is one more than the highest
        // level the matching evaluateCategory method can write.
        this.descriptions = new String[7][];
        // Category 0 reaches level 6 through applyScore, hence seven texts.
        String[] agricultureTexts = new String[7];
        agricultureTexts[0] = "极度贫瘠的土地, 根本无法生产出粮食,饿殍遍野,百姓苦不堪言";
        agricultureTexts[1] = "土地资源非常匮乏,粮食收成非常低下,各地百姓饿死现象时有发生,无法继续生活下去";
        agricultureTexts[2] = "农业发展较为落后,粮食产量仍无法满足百姓的生活,各地田里,地里一片菜色";
        agricultureTexts[3] = "随着农业地逐步发展,粮食产量基本达到了百姓生活地需求";
        agricultureTexts[4] = "随着土地地不断开发,粮食产量已较为富裕,百姓吃饭问题已完全解决了";
        agricultureTexts[5] = "新的农业工具地不断出现,在土地作业中的逐渐普及,各地粮食已极为充裕";
        agricultureTexts[6] = "农业发展空前,粮食年年丰产,人民衣食无忧";
        this.descriptions[0] = agricultureTexts;
        String[] commerceTexts = new String[7];
        commerceTexts[0] = "极度落后的商业,人们最基本的物品交换都无法进行.国家贫苦不堪";
        commerceTexts[1] = "商业资源非常贫乏,人们无法得到最基本的生活用品,生活非常艰辛";
        commerceTexts[2] = "商业发展仍较为落后,商务活动较少, 百姓生活水平非常低下";
        commerceTexts[3] = "随着商业地逐步发展,商务活动基本达到了百姓生活地需求";
        commerceTexts[4] = "随着官府的不断重视,商业发展已较为发达,国家经济状况有了很大改善";
        commerceTexts[5] = "与外国的经济往来,使得国家商务发展极度发达,百姓生活在了一个富裕的国家中";
        commerceTexts[6] = "国家的经济发展举世罕见, 新的领域的经济往来不断增强本国的经济实力";
        this.descriptions[1] = commerceTexts;
        // evaluateCategory2 writes at most level 4, so five texts cover it.
        String[] disasterTexts = new String[5];
        disasterTexts[0] = "瘟疫,蝗虫,旱涝,各种灾害遍地,民不聊生";
        disasterTexts[1] = "瘟疫等这种灾害仍时有发生,百姓灾难深重";
        disasterTexts[2] = "由于新国家官府的一定重视,灾害在一定程度上得到了遏制";
        disasterTexts[3] = "经过官府的不断努力,灾害防御措施逐渐实施,百姓基本远离了灾害痛苦";
        disasterTexts[4] = "大坝建成,各种治理灾害措施井然有序,百姓再无灾害之忧";
        this.descriptions[2] = disasterTexts;
        // evaluateCategory3 tops out at level 5, so six texts.
        String[] populationTexts = new String[6];
        populationTexts[0] = "经过多年的战争,各地一片荒芜,各城市人丁稀少,百里难见一人";
        populationTexts[1] = "战后恢复仍没有足够的进行,各城市劳动力资源仍稍显不足";
        populationTexts[2] = "战争的硝烟逐渐远去,各城市人口资源已完全满足了劳动的需求";
        populationTexts[3] = "国家开始重视了城市的建设,城市规模发展稳定,大型城市逐步兴起";
        populationTexts[4] = "经过国家多方面努力,城市向都市化发展开始,各城市欣欣向荣";
        populationTexts[5] = "各地发展平衡,都市化发展完成,国家发展空前,百姓安居乐业";
        this.descriptions[3] = populationTexts;
        // evaluateCategory4 reaches level 6, so seven texts.
        String[] loyaltyTexts = new String[7];
        loyaltyTexts[0] = "部下野心勃勃,叛变,反乱事件层出不穷,国家马上将被颠覆";
        loyaltyTexts[1] = "属下人心浮动,流言四起,某些武将的叛乱似乎已在眼前";
        loyaltyTexts[2] = "大多武将忠于君主,但奸臣当道,叛变的种子仍远未消失";
        loyaltyTexts[3] = "君主赏罚分明,恩威并施,下属武将对国家较为忠诚";
        loyaltyTexts[4] = "君主善于御人之道, 武将们对君主, 国家忠心耿耿";
        loyaltyTexts[5] = "以恩义著称的新君主,得到了属下誓死效忠,各武将绝无二心";
        loyaltyTexts[6] = "经过多年的同生共死,臣僚们用鲜血来发誓,子子孙孙誓死效忠君主";
        this.descriptions[4] = loyaltyTexts;
        // Stored at index 5, so describe(5) pairs these six texts with the level that
        // evaluateCategory5 derives from city rule values.
        String[] supportTexts = new String[6];
        supportTexts[0] = "新国家的所作所为,百姓深恶痛疾,各地烽烟四起,起义遍地,无法控制";
        supportTexts[1] = "新国家并没有实施仁政,百姓对新国家非常不满, 起义的种子四处萌发";
        supportTexts[2] = "新国家的仁政思想逐渐传播,逐渐使得百姓对新的国家基本上认可了";
        supportTexts[3] = "君主一向以仁政而闻名,国家建立以来,得到了各地百姓的支持和欢迎";
        supportTexts[4] = "君主贤名远播,管理国家政策得当,施以百姓的仁政深入人心";
        supportTexts[5] = "全国百姓坚决拥护新的国家,君主已成为大众的偶像,和精神砥柱";
        this.descriptions[5] = supportTexts;
        // Stored at index 6 for the troop levels 0 to 5 written by evaluateCategory6.
        String[] militaryTexts = new String[6];
        militaryTexts[0] = "多年战争造成国家兵甲极度不足,远远无法抵御外敌侵略,随时有灭国危险";
        militaryTexts[1] = "战后兵甲仍然不足,无法抵御匈奴等外敌的大规模进攻,国家岌岌可危";
        militaryTexts[2] = "匈奴,外族虎视耽耽,全部兵丁已派往前线,与强大的敌人达成微弱的军事平衡";
        militaryTexts[3] = "在战争积累了足够军事经验,国家军事实力稳定,在随后的战争中数次战败外侵略者";
        militaryTexts[4] = "武器,阵法的更新,将领的培养,使得军事实力强大,征服了许多周围的小国家";
        militaryTexts[5] = "军事实力空前,对周边国家形成了强大的震慑作用.各国纷纷遣使进贡,或从属.强大的帝国已经产生";
        this.descriptions[6] = militaryTexts;
    }
}
